package com.google.tv.mediabrowser.service.picasa;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;

/**
 * A point in time read from an RFC 3339 date, as the Picasa feeds write them.
 */
public final class DateTime {
  /**
   * Milliseconds since the epoch, UTC.
   */
  public final long value;

  private DateTime(long value) {
    this.value = value;
  }

  /**
   * Parses a date-time such as "2011-02-03T04:05:06.789Z" or "2011-02-03T04:05:06+01:00", or a
   * date alone such as "2011-02-03", taken as its start in UTC.
   *
   * @throws NumberFormatException if the text is not an RFC 3339 date
   */
  public static DateTime parseRfc3339(String text) {
    try {
      if (text.indexOf('T') == -1 && text.indexOf('t') == -1) {
        return new DateTime(
            LocalDate.parse(text).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli());
      }
      return new DateTime(OffsetDateTime.parse(text.toUpperCase()).toInstant().toEpochMilli());
    } catch (DateTimeParseException e) {
      throw new NumberFormatException("Invalid date/time format: " + text);
    }
  }
}
