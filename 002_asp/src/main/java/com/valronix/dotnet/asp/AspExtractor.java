/*
 * Walks the segments that Jericho parses from an ASP.NET page and writes a TRAP element row for
 * each one it recognises, holding a kind code, a location and usually a trimmed body. extract
 * builds the extractor, which opens and parses the file as UTF-8 in its constructor, then runs
 * extractDocument and only then emitNumLines, because emitNumLines reads the lastLocation set
 * during the walk. A segment that starts inside the span of an already emitted segment is skipped
 * through lastSegmentEnd. Start tags go by tag type to kind-specific emitters, and all of them
 * write through emitAspElement.
 */
package com.valronix.dotnet.asp;

import com.valronix.util.exception.ResourceError;
import com.valronix.util.files.FileUtil;
import com.valronix.util.trap.TrapWriter;
import com.valronix.util.trap.TrapWriter.Label;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import net.htmlparser.jericho.Attribute;
import net.htmlparser.jericho.EndTag;
import net.htmlparser.jericho.RowColumnVector;
import net.htmlparser.jericho.Segment;
import net.htmlparser.jericho.Source;
import net.htmlparser.jericho.StartTag;
import net.htmlparser.jericho.StartTagType;
import net.htmlparser.jericho.StartTagTypeGenericImplementation;
import net.htmlparser.jericho.TagType;

public class AspExtractor {
  /**
   * These integer kind codes are written into the second column of each ASP_ELEMENTS row.
   */
  private static final int KIND_ASP_CLOSE_TAG = 0;
  private static final int KIND_ASP_CODE = 1;
  private static final int KIND_ASP_COMMENT = 2;
  private static final int KIND_ASP_DATA_BINDING = 3;
  private static final int KIND_ASP_DIRECTIVE = 4;
  private static final int KIND_ASP_OPEN_TAG = 5;
  private static final int KIND_ASP_QUOTED_STRING = 6;
  private static final int KIND_ASP_TEXT = 7;
  private static final int KIND_ASP_XML_DIRECTIVE = 8;

  /**
   * Tag type for "<%@ ... %>", which emitStartTag picks out by comparing a tag's type against
   * INSTANCE; the static block registers it with Jericho before any Source is built.
   */
  private static class AspDirectiveTag extends StartTagTypeGenericImplementation {
    static final AspDirectiveTag INSTANCE = new AspDirectiveTag();

    private AspDirectiveTag() {
      super("ASP directive", "<%@ ", "%>", null, true, true, true);
    }
  }

  /**
   * The call order matters: emitNumLines takes the line count from the lastLocation that
   * extractDocument leaves behind.
   */
  public static void extract(File inputFile, TrapWriter trapWriter) {
    AspExtractor aspxExtractor = new AspExtractor(inputFile, trapWriter);
    aspxExtractor.extractDocument();
    aspxExtractor.emitNumLines();
  }

  static {
    AspDirectiveTag.INSTANCE.register();
  }

  private static final Charset UTF8 = Charset.forName("UTF-8");
  private final File inputFile;

  private final InputStreamReader inputReader;
  private final Source jerichoSource;
  /**
   * Location of the last segment visited, including skipped ones; it stays null only when the
   * document yields no segments.
   */
  private AspLocation lastLocation;
  /**
   * Character offset just past the last emitted segment; it starts at -1, so the first segment is
   * never skipped.
   */
  private int lastSegmentEnd = -1;
  private final TrapWriter trapWriter;

  /**
   * The whole file is parsed here, and an IOException from opening or parsing is rethrown as a
   * ResourceError naming the file.
   */
  private AspExtractor(File inputFile, TrapWriter trapWriter) {
    this.inputFile = inputFile;
    this.trapWriter = trapWriter;
    try {
      this.inputReader = new InputStreamReader(new FileInputStream(inputFile), UTF8);
      this.jerichoSource = new Source(inputReader);
    } catch (IOException ex) {
      throw new ResourceError("Unable to read '" + inputFile + "'", ex);
    }
  }

  /**
   * Attributes with no value, or with an unquoted value, are skipped, and the index counts only
   * emitted attributes, so the indices stay consecutive from 0.
   */
  private void emitAspDirective(StartTag startTag) {
    Label tagLabel = emitAspElement(KIND_ASP_DIRECTIVE, startTag, null);
    // This drops the first three characters of the name segment; for segment text "<%@Page" the
    // result would be "Page".
    String name = startTag.getNameSegment().toString().substring(3);
    this.emitTuple(AspTable.ASP_DIRECTIVE_NAME, tagLabel, name);
    int attribs = 0;
    for (Attribute attrib : startTag.getAttributes()) {
      String key = attrib.getName();
      Segment value = attrib.getValueSegmentIncludingQuotes();
      if (value == null) {
        continue;
      }
      String valueSource = value.toString();
      if (!(valueSource.startsWith("\"") || valueSource.startsWith("'"))) {
        continue;
      }
      Label valueLabel = emitQuotedString(value);
      this.emitTuple(AspTable.ASP_DIRECTIVE_ATTRIBUTE, tagLabel, attribs++, key, valueLabel);
    }
  }

  /**
   * Strips fixed delimiter lengths from the segment text; for example "<% x %>" with trims 2 and 2
   * becomes " x ".
   */
  private Label emitAspElement(
      int elementKind, Segment token, int trimFromStart, int trimFromEnd) {
    String text = token.subSequence(trimFromStart, token.length() - trimFromEnd).toString();
    return emitAspElement(elementKind, token, text);
  }

  /**
   * Writes the location rows, a fresh element label and its ASP_ELEMENTS row; a body row is added
   * only when text is non-null, so normal start tags and directives, which pass null, get none.
   */
  private Label emitAspElement(int elementKind, Segment token, String text) {
    AspLocation loc = locationFrom(token);
    Label locationLabel = emitLocation(loc);
    Label elementLabel = trapWriter.freshLabel();
    emitTuple(AspTable.ASP_ELEMENTS, elementLabel, elementKind, locationLabel);
    if (text != null) {
      emitTuple(AspTable.ASP_ELEMENT_BODY, elementLabel, text);
    }
    return elementLabel;
  }

  private void emitCdata(Segment cdata) {
    // Nine characters for "<![CDATA[" and three for "]]>".
    emitAspElement(KIND_ASP_TEXT, cdata, 9, 3);
  }

  private void emitCloseTag(EndTag token) {
    emitAspElement(KIND_ASP_CLOSE_TAG, token, token.getNameSegment().toString());
  }

  private Label emitCode(Segment token) {
    // Two characters for "<%" and two for "%>"; this also handles attribute values that start with
    // a plain "<%".
    return emitAspElement(KIND_ASP_CODE, token, 2, 2);
  }

  private void emitComment(Segment token) {
    // Four characters for "<!--" and three for "-->".
    emitAspElement(KIND_ASP_COMMENT, token, 4, 3);
  }

  private Label emitDataBinding(Segment token) {
    // Three characters for "<%#" and two for "%>".
    return emitAspElement(KIND_ASP_DATA_BINDING, token, 3, 2);
  }

  private Label emitInlineCode(Segment token) {
    // Same trims as data binding ("<%=" and "%>"), but the element keeps the code kind and gets an
    // extra ASP_CODE_INLINE marker row.
    Label elementLabel = emitAspElement(KIND_ASP_CODE, token, 3, 2);
    emitTuple(AspTable.ASP_CODE_INLINE, elementLabel);
    return elementLabel;
  }

  /**
   * Each call writes a location tuple for the range, besides asking the trap writer for its label.
   */
  private Label emitLocation(AspLocation location) {
    Label fileLabel = trapWriter.populateFile(new File(location.fileName));
    Label locationLabel =
        trapWriter.location(
            fileLabel, location.startLine, location.startColumn, location.endLine, location.endColumn);
    emitTuple(
        AspTable.LOCATIONS_DEFAULT,
        locationLabel,
        fileLabel,
        location.startLine,
        location.startColumn,
        location.endLine,
        location.endColumn);
    return locationLabel;
  }

  /**
   * Attribute values are classified by their leading characters; the "<%#" and "<%=" checks must
   * come before the bare "<%" check, since that prefix matches all three.
   */
  private void emitNormalStartTag(StartTag startTag) {
    Label tagLabel = emitAspElement(KIND_ASP_OPEN_TAG, startTag, null);
    this.emitTuple(AspTable.ASP_TAG_NAME, tagLabel, startTag.getNameSegment().toString());
    if (startTag.isSyntacticalEmptyElementTag()) {
      this.emitTuple(AspTable.ASP_TAG_ISEMPTY, tagLabel);
    }
    int attribs = 0;
    for (Attribute attrib : startTag.getAttributes()) {
      String key = attrib.getName();
      Segment value = attrib.getValueSegmentIncludingQuotes();
      if (value == null) {
        continue;
      }
      String valueSource = value.toString();
      Label valueLabel;
      if (valueSource.startsWith("\"") || valueSource.startsWith("'")) {
        valueLabel = emitQuotedString(value);
      } else if (valueSource.startsWith("<%#")) {
        valueLabel = emitDataBinding(value);
      } else if (valueSource.startsWith("<%=")) {
        valueLabel = emitInlineCode(value);
      } else if (valueSource.startsWith("<%")) {
        valueLabel = emitCode(value);
      } else {
        continue;
      }
      this.emitTuple(AspTable.ASP_TAG_ATTRIBUTE, tagLabel, attribs++, key, valueLabel);
    }
  }

  /**
   * The end line of the last segment serves as the line count and fills both count columns, with 0
   * in the last column.
   */
  private void emitNumLines() {
    if (lastLocation == null) {
      // File didn't contain any segments, so it was empty.
      return;
    }
    Label fileLabel = trapWriter.populateFile(inputFile);
    emitTuple(AspTable.NUMLINES, fileLabel, lastLocation.endLine, lastLocation.endLine, 0);
  }

  private Label emitQuotedString(Segment quoted) {
    return emitAspElement(KIND_ASP_QUOTED_STRING, quoted, 1, 1);
  }

  private void emitSegment(Segment segment) {
    // With a previous segment covering offsets 10 to 50, a segment starting at 20 is dropped,
    // while one starting at 50 is kept.
    if (segment.getBegin() < lastSegmentEnd) {
      return;
    }
    lastSegmentEnd = segment.getEnd();
    if (segment instanceof StartTag) {
      emitStartTag((StartTag) segment);
    } else if (segment instanceof EndTag) {
      emitCloseTag((EndTag) segment);
    } else {
      emitText(segment);
    }
  }

  private void emitServerComment(Segment token) {
    Label elementLabel = emitAspElement(KIND_ASP_COMMENT, token, 4, 4);
    emitTuple(AspTable.ASP_COMMENT_SERVER, elementLabel);
  }

  /**
   * A start tag whose type matches none of these branches produces no element at all.
   */
  private void emitStartTag(StartTag startTag) {
    TagType tagType = startTag.getTagType();
    if (tagType == StartTagType.NORMAL) {
      emitNormalStartTag(startTag);
    } else if (tagType == StartTagType.CDATA_SECTION) {
      emitCdata(startTag);
    } else if (tagType == StartTagType.COMMENT) {
      emitComment(startTag);
    } else if (tagType == StartTagType.DOCTYPE_DECLARATION) {
      emitXmlDirective(startTag);
    } else if (tagType == StartTagType.XML_DECLARATION) {
      emitXmlDirective(startTag);
    } else if (tagType == StartTagType.XML_PROCESSING_INSTRUCTION) {
      emitXmlDirective(startTag);
    } else if (tagType == StartTagType.SERVER_COMMON_COMMENT) {
      emitServerComment(startTag);
    } else if (tagType == AspDirectiveTag.INSTANCE) {
      emitAspDirective(startTag);
    } else if (tagType == StartTagType.SERVER_COMMON) {
      // Generic server tags are told apart by prefix, with the longer "<%#" and "<%=" tested
      // before falling back to plain code.
      String tagContent = startTag.toString();
      if (tagContent.startsWith("<%#")) {
        emitDataBinding(startTag);
      } else if (tagContent.startsWith("<%=")) {
        emitInlineCode(startTag);
      } else {
        emitCode(startTag);
      }
    }
  }

  private void emitText(Segment token) {
    emitAspElement(KIND_ASP_TEXT, token, 0, 0);
  }

  private void emitTuple(AspTable table, Object... args) {
    trapWriter.addTuple(table, args);
  }

  private void emitXmlDirective(Segment token) {
    emitAspElement(KIND_ASP_XML_DIRECTIVE, token, 0, 0);
  }

  /**
   * lastLocation is updated before the overlap check, so a skipped nested segment can still set
   * the final line count; the reader is closed only after the full iteration.
   */
  private void extractDocument() {
    for (Segment segment : jerichoSource) {
      lastLocation = locationFrom(segment);
      emitSegment(segment);
    }
    FileUtil.close(inputReader);
  }

  /**
   * The start row and column come from Jericho, and the end position is worked out from the
   * segment's own text.
   */
  private AspLocation locationFrom(Segment token) {
    RowColumnVector vector = token.getRowColumnVector();
    return AspLocation.forTextStartingAt(
        token.toString(), inputFile.getPath(), vector.getRow(), vector.getColumn());
  }
}
