/*
 * Declares one operation for updating a rating from a MediaElement.
 */
package com.google.tv.mediabrowser.dexter.ui;

import com.google.tv.mediabrowser.data.MediaElement;

public interface Ratingable {

  void updateRating(MediaElement element);

}
