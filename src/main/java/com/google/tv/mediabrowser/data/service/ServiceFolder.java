/*
 * Media folder backed by a service data item plus an array of child elements; a null array is
 * treated as empty.
 */
package com.google.tv.mediabrowser.data.service;

import com.google.tv.mediabrowser.data.DataSource;
import com.google.tv.mediabrowser.data.MediaFolder;
import com.google.tv.mediabrowser.service.DataItem;

import java.util.Arrays;

public class ServiceFolder extends ServiceElement implements MediaFolder {
  /**
   * Volatile so that the replacement array from trimTo is seen by other threads that read
   * elements.
   */
  protected volatile ServiceElement[] elements;

  public ServiceFolder(DataItem dataItem, ServiceElement[] elements, DataSource dataSource) {
    super(dataItem, dataSource);
    this.elements = elements;
  }

  @Override
  public ServiceElement getElement(int position) {
    // Indexes the array directly, so a position outside 0 to count-1 throws
    // ArrayIndexOutOfBoundsException.
    return elements != null ? elements[position] : null;
  }

  @Override
  public int getElementCount() {
    return elements != null ? elements.length : 0;
  }

  /**
   * Trim the result to specified size.
   */
  public void trimTo(int maxResults) {
    if (elements != null) {
      int size = Math.min(maxResults, elements.length);
      // Replaces the array with a copy of its first min(maxResults, length) entries. Ten elements
      // trimmed to 4 keep 4, and trimmed to 20 keep all 10. A negative maxResults makes
      // copyOfRange throw.
      elements = Arrays.copyOfRange(elements, 0, size);
    }
  }
}
