/*
 * Marks a photo folder as a contact; it adds no behavior and passes its data item, child elements
 * and data source straight to ServicePhotoFolder.
 */
package com.google.tv.mediabrowser.data.service;

import com.google.tv.mediabrowser.data.Contact;
import com.google.tv.mediabrowser.data.DataSource;
import com.google.tv.mediabrowser.service.DataItem;

public class ServiceContact extends ServicePhotoFolder implements Contact {

  public ServiceContact(
      DataItem dataItem, ServiceElement[] elements, DataSource dataSource) {
    super(dataItem, elements, dataSource);
  }
}
