/*
 * Converts a DataItem tree into ServiceElement objects bound to the DataSource given at
 * construction. apply picks the ServiceElement subclass from dataItem.getType(). For types 1, 2,
 * 5 and 9 it first converts the item's children recursively, so each container receives an already
 * converted child array. Conversion is depth first: a container's whole subtree is built before
 * the container itself.
 */
package com.google.tv.mediabrowser.photos;

import com.google.common.base.Function;
import com.google.tv.mediabrowser.data.DataSource;
import com.google.tv.mediabrowser.data.service.ServiceComment;
import com.google.tv.mediabrowser.data.service.ServiceContact;
import com.google.tv.mediabrowser.data.service.ServiceElement;
import com.google.tv.mediabrowser.data.service.ServiceFolder;
import com.google.tv.mediabrowser.data.service.ServiceMovieCover;
import com.google.tv.mediabrowser.data.service.ServicePhoto;
import com.google.tv.mediabrowser.data.service.ServicePhotoFolder;
import com.google.tv.mediabrowser.data.service.ServiceSeriesCover;
import com.google.tv.mediabrowser.data.service.ServiceTvFolder;
import com.google.tv.mediabrowser.data.service.ServiceVideo;
import com.google.tv.mediabrowser.service.DataItem;

/**
 * The functor that is used to map DataItem's to ServiceElement's.
 */
public class DataItemMappingFunction implements Function<DataItem, ServiceElement> {
  /**
   * Passed unchanged to every element created, including the recursively converted children.
   */
  private DataSource mTargetDataSource;

  public DataItemMappingFunction(DataSource targetDataSource) {
    mTargetDataSource = targetDataSource;
  }

    @Override
  public ServiceElement apply(DataItem dataItem) {
    ServiceElement serviceItem = null;

    // Stays null for other types and when a container item has no children, so those constructors
    // may receive null.
    ServiceElement[] children = null;
    // Only folder, photo folder, contact and TV folder items have their children mapped.
    if (dataItem.getType() == 1
        || dataItem.getType() == 2
        || dataItem.getType() == 5
        || dataItem.getType() == 9) {
      if (dataItem.getChildren() != null) {
        DataItem[] dataItems = dataItem.getChildren();
        children = new ServiceElement[dataItems.length];
        // The children array keeps the length and order of getChildren(). Each entry is whatever
        // apply returns for that child, including null.
        for (int i = 0; i < children.length; ++i) {
          children[i] = this.apply(dataItems[i]);
        }
      }
    }

    // A type outside 0 to 9 matches no case, which leaves serviceItem null, and apply returns
    // null.
    switch(dataItem.getType()) {
      case 0:
        serviceItem = new ServiceElement(dataItem, mTargetDataSource);
        break;
      case 1:
        serviceItem = new ServiceFolder(dataItem, children, mTargetDataSource);
        break;
      case 2:
        serviceItem = new ServicePhotoFolder(dataItem, children, mTargetDataSource);
        break;
      case 3:
        serviceItem = new ServicePhoto(dataItem, mTargetDataSource);
        break;
      case 4:
        serviceItem = new ServiceVideo(dataItem, mTargetDataSource);
        break;
      case 5:
        serviceItem = new ServiceContact(dataItem, children, mTargetDataSource);
        break;
      case 6:
        serviceItem = new ServiceComment(dataItem, mTargetDataSource);
        break;
      case 7:
        serviceItem = new ServiceMovieCover(dataItem, mTargetDataSource);
        break;
      case 8:
        serviceItem = new ServiceSeriesCover(dataItem, mTargetDataSource);
        break;
      case 9:
        serviceItem = new ServiceTvFolder(dataItem, children, mTargetDataSource);
        break;
    }
    return serviceItem;
  }
}
