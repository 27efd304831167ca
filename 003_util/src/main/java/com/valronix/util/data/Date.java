/*
 * A calendar date given as day, month and year, ordered in time.
 */
package com.valronix.util.data;

import java.time.LocalDate;

public final class Date implements Comparable<Date> {
  /** A date before every other. */
  public static final Date MIN_VALUE = new Date(1, 1, 1);

  private final LocalDate date;

  public Date(int day, int month, int year) {
    this.date = LocalDate.of(year, month, day);
  }

  /** The date as yyyy-MM-dd. */
  public String toIsoDate() {
    return date.toString();
  }

  @Override
  public int compareTo(Date other) {
    return date.compareTo(other.date);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Date && date.equals(((Date) o).date);
  }

  @Override
  public int hashCode() {
    return date.hashCode();
  }

  @Override
  public String toString() {
    return toIsoDate();
  }
}
