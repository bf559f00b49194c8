package com.google.tv.mediabrowser.dexter.ui;

/**
 * UI element for the overlay rating display.
 */
public interface RatingBar {

  /**
   * Values accepted by setDirection.
   */
  public static final int DIR_RIGHT = 0;
  public static final int DIR_LEFT = 1;

  public void setVisibility(int visibility);

  public void setDirection(int direction);

  /**
   * The rating is a count of stars.
   */
  public void setRating(int starRating);

  public int getRating();

}
