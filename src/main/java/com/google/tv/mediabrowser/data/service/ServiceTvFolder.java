/*
 * Folder whose elements can be replaced one slot at a time.
 */
package com.google.tv.mediabrowser.data.service;

import com.google.tv.mediabrowser.data.ChangableMediaElement;
import com.google.tv.mediabrowser.data.DataSource;
import com.google.tv.mediabrowser.data.MediaElement;
import com.google.tv.mediabrowser.service.DataItem;

public class ServiceTvFolder extends ServiceFolder implements ChangableMediaElement {

  public ServiceTvFolder(DataItem dataItem, ServiceElement[] elements, DataSource dataSource) {
    super(dataItem, elements, dataSource);
  }

  @Override
  public void setElement(int pos, MediaElement element) {
    // Writes into the current array in place. A non-ServiceElement fails the cast, and a null
    // array or an out-of-range position throws.
    elements[pos] = (ServiceElement) element;
  }
}
