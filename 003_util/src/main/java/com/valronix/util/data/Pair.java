/*
 * An immutable pair of values.
 */
package com.valronix.util.data;

import java.util.Objects;

public class Pair<A, B> {
  private final A fst;
  private final B snd;

  public Pair(A fst, B snd) {
    this.fst = fst;
    this.snd = snd;
  }

  public A fst() {
    return fst;
  }

  public B snd() {
    return snd;
  }

  @Override
  public boolean equals(Object o) {
    // Both halves are compared with Objects.equals, so null halves match, and type parameters are
    // not checked.
    return o instanceof Pair && Objects.equals(fst, ((Pair<?, ?>) o).fst)
        && Objects.equals(snd, ((Pair<?, ?>) o).snd);
  }

  @Override
  public int hashCode() {
    // Consistent with equals: equal pairs hash alike.
    return Objects.hash(fst, snd);
  }

  @Override
  public String toString() {
    // For example, new Pair<>(1, "a") prints <1,a>.
    return "<" + fst + "," + snd + ">";
  }
}
