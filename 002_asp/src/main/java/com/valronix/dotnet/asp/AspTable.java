/*
 * Names the TRAP relations the extractor writes, each with its column count; getName lowercases
 * the constant, so ASP_ELEMENTS becomes asp_elements, and validate accepts any values.
 */
package com.valronix.dotnet.asp;

import com.valronix.util.data.StringUtil;
import com.valronix.util.trap.TrapWriter;

enum AspTable implements TrapWriter.Table {
  ASP_CODE_INLINE(1),
  ASP_COMMENT_SERVER(1),
  ASP_DIRECTIVE_ATTRIBUTE(4),
  ASP_DIRECTIVE_NAME(2),
  ASP_ELEMENT_BODY(2),
  ASP_ELEMENTS(3),
  ASP_TAG_ATTRIBUTE(4),
  ASP_TAG_ISEMPTY(1),
  ASP_TAG_NAME(2),
  LOCATIONS_DEFAULT(6),
  NUMLINES(4);

  private final int arity;

  private AspTable(int arity) {
    this.arity = arity;
  }

  @Override
  public int getArity() {
    return arity;
  }

  @Override
  public String getName() {
    return StringUtil.lc(name());
  }

  @Override
  public boolean validate(Object... values) {
    return true;
  }
}
