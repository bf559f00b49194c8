package com.google.tv.mediabrowser.dexter.ui;

/**
 * Generic UI for showing length of a playing video.  Supports
 * showing start time and stop time.
 */
public interface TimeWidget {

  public void setVisibility(int visibility);

  /**
   * Both times are in whole seconds.
   */
  public void setStartAndEndTime(int startTimeInSecs, int endTimeInSecs);

  public int getStartTimeInSecs();

  public int getEndTimeInSecs();

}
