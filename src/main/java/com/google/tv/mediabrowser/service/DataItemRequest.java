/*
 * Holds the parameters of one data item request as public mutable fields: id, Uri, an optional set
 * of allowed service names, sort order and cache strategy. It carries them across processes as a
 * Parcelable. writeToParcel and the CREATOR must keep the same field order.
 */
package com.google.tv.mediabrowser.service;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.collect.ImmutableSet;
import com.google.tv.mediabrowser.data.CacheStrategy;
import com.google.tv.mediabrowser.data.SortOrder;

import java.util.Set;

/**
 * Stores information which should be available during data item request
 * processing.
 */
public class DataItemRequest implements Parcelable {
  public int id;
  public Uri uri;
  /*
   * Services which are allowed to return DataItems; may be null.
   */
  public Set<String> allowedServices;
  public SortOrder sortOrder = SortOrder.UNSORTED;
  public CacheStrategy cacheStrategy;

  public static final Parcelable.Creator<DataItemRequest> CREATOR =
      new Parcelable.Creator<DataItemRequest>() {
        // An absent service array stays null; otherwise it becomes an immutable set. Both enums
        // are rebuilt from their names with valueOf, which throws IllegalArgumentException for an
        // unknown name.
        @Override
        public DataItemRequest createFromParcel(Parcel source) {
          DataItemRequest request = new DataItemRequest();
          request.id = source.readInt();
          request.uri = source.readParcelable(null);
          String[] services = source.createStringArray();
          if (services != null) {
            request.allowedServices = ImmutableSet.copyOf(services);
          }
          request.sortOrder = SortOrder.valueOf(source.readString());
          request.cacheStrategy =
              CacheStrategy.valueOf(source.readString());
          return request;
        }

        @Override
        public DataItemRequest[] newArray(int size) {
          return new DataItemRequest[size];
        }
      };

  @Override
  public String toString() {
    return "DataItemRequest(" + "id=" + id + ", " + "uri=" + uri + ", "
        + "allowedServices=" + allowedServices + ", " + "sortOrder="
        + sortOrder + ", " + "cacheStrategy=" + cacheStrategy + ")";
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * sortOrder and cacheStrategy must be non-null before writing, since their names are taken here.
   * A null allowedServices is written as a null string array, which createStringArray reads back
   * as null.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(id);
    dest.writeParcelable(uri, 0);
    String[] services = null;
    if (allowedServices != null) {
      services = allowedServices.toArray(new String[0]);
    }
    dest.writeStringArray(services);
    dest.writeString(sortOrder.name());
    dest.writeString(cacheStrategy.name());
  }
}
