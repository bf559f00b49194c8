/*
 * Wraps a service DataItem as a media element. Name, path and URI come straight from the item,
 * while the id, license and update time come from its metadata map. Every metadata read here
 * tolerates a missing map, and the license URI is parsed once at construction.
 */
package com.google.tv.mediabrowser.data.service;

import android.graphics.Bitmap;
import android.net.Uri;

import com.google.tv.mediabrowser.data.Callback;
import com.google.tv.mediabrowser.data.DataSource;
import com.google.tv.mediabrowser.data.MediaElement;
import com.google.tv.mediabrowser.data.Request;
import com.google.tv.mediabrowser.service.DataItem;

import java.util.Map;

public class ServiceElement implements MediaElement {
  /**
   * Package-visible so ServiceDataSource can pass the raw item back to the service.
   */
  final DataItem dataItem;
  private final DataSource dataSource;
  final Uri licenseUri;

  public ServiceElement(DataItem dataItem, DataSource dataSource) {
    this.dataItem = dataItem;
    this.dataSource = dataSource;
    Map<String, String> metadata = dataItem.getMetadata();
    if (metadata != null) {
      String licur = metadata.get("licurl");
      // A missing licurl value and an empty one both give a null license URI.
      licenseUri = licur == null || "".equals(licur) ? null : Uri.parse(licur);
    } else {
      licenseUri = null;
    }
  }

  @Override
  public DataSource getDataSource() {
    return dataSource;
  }

  @Override
  public String getName() {
    return dataItem.getName();
  }

  @Override
  public String getPath() {
    return dataItem.getPath();
  }

  @Override
  public String getId() {
    String id = dataItem.getMetadata() == null ? null : dataItem.getMetadata().get("id");
    // Falls back to the name when the map or its "id" key is absent.
    return id != null ? id : getName();
  }

  @Override
  public Uri getUri() {
    return dataItem.getUri();
  }

  @Override
  public String getLicenseName() {
    return dataItem.getMetadata() == null ? null : dataItem.getMetadata().get("licname");
  }

  @Override
  public Uri getLicenseUri() {
    return licenseUri;
  }

  @Override
  public Request loadThumbnail(Callback<Bitmap> callback) {
    // The base element has no thumbnail. It reports null at once and returns no Request, so
    // callers must accept a null Request. Subclasses that have images override this.
    callback.onSuccess(null);
    return null;
  }

  public DataItem getDataItem() {
    return dataItem;
  }

  @Override
  public long getUpdatedTime() {
    // Like getId, this tolerates absent metadata; a missing map or key gives 0, a non-numeric value
    // throws.
    String updatedTime = getDataItem().getMetadata() == null
        ? null : getDataItem().getMetadata().get("updated");
    return updatedTime != null ? Long.parseLong(updatedTime) : 0;
  }
}
