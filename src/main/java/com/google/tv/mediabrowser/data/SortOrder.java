package com.google.tv.mediabrowser.data;

/**
 * Describes an order of media elements delivered.
 */
public enum SortOrder {
  /**
   * No defined order of result (normally, this is assumed to be insertion order
   * of remote data source unless you can imagine a better method of getting
   * results fast).
   */
  UNSORTED,
  /** Order by modification date, oldest first. */
  UPDATE_DATE_ASCENDING,
  /** Order by modification date, newest first. */
  UPDATE_DATE_DESCENDING,
  /** Order by publishing date, oldest first. */
  PUBLISH_DATE_ASCENDING,
  /** Order by publishing date, newest first. */
  PUBLISH_DATE_DESCENDING,
  /** Order alphabetical ascending by display name. */
  ALPHABETICAL
}
