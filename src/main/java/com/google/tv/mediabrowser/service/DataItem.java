/*
 * Describes one node in a tree of media items: a type code, a name, a Uri, an optional string
 * metadata map, and optional child items, each linked back to its parent. Instances cross process
 * boundaries through the CREATOR and writeToParcel pair. They can also be stored through Java
 * serialization, where the Uri and metadata are written by hand. roughEquals compares two trees
 * cheaply by identity fields, child count and thumbnail URL, not by full content.
 */
package com.google.tv.mediabrowser.service;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Class to transfer information about data items.
 */
public class DataItem implements Parcelable, Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * Type codes travel as a plain int in both the parcel and the serialized form, so the stored
   * number is what identifies a type; nothing here checks that a type lies in the range 0 to 9.
   */
  public static final int TYPE_FILE = 0;
  public static final int TYPE_FOLDER = 1;
  public static final int TYPE_PHOTO_FOLDER = 2;
  public static final int TYPE_PHOTO = 3;
  public static final int TYPE_VIDEO = 4;
  public static final int TYPE_CONTACT = 5;
  public static final int TYPE_COMMENT = 6;
  public static final int TYPE_MOVIE_COVER = 7;
  public static final int TYPE_SERIES_COVER = 8;
  public static final int TYPE_TV_FOLDER = 9;

  // Shelf
  public static final String SHELF_GENRE_FIELD = "shelf_genre";

  // Video
  public static final String TIMESTAMP_FIELD = "timestamp";

  public static final String FS_PATH = "fspath";
  public static final String ENTITY_TYPE = "entity_type";

  // Common keys
  public static final String ID_FIELD = "id";
  public static final String UUID_FIELD = "uuid";
  public static final String THUMBNAIL_URL_FIELD = "turl";
  public static final String ITEM_COUNT_FIELD = "item_count";
  public static final String START_TIME_FIELD = "start_time";
  public static final String END_TIME_FIELD = "end_time";

  // Photo album fields
  public static final String PUBLISHED_FIELD = "published";
  public static final String UPDATED_FIELD = "updated";
  public static final String ACCOUNT_FIELD = "account";
  public static final String AUTHORNAME_FIELD = "authorname";

  // Photos
  public static final String ALF_URI_FIELD = "alfuri";
  public static final String PHOTO_URL_FIELD = "purl";
  public static final String PHOTO_HEIGHT_FIELD = "photo_height";
  public static final String PHOTO_WIDTH_FIELD = "photo_width";
  public static final String IS_PHOTOSTREAM = "isps";

  // Videos
  public static final String VIDEO_STREAM_FIELD = "vstream";

  public static final String POSSIBLY_BETTER_PHOTO_URL_FIELD = "pbpurl";

  // Content Provider User Info
  public static final String ASSIGNED_DATE_FIELD = "adate";
  public static final String SUBNAME_FIELD = "subname";
  public static final String ALBUM_TYPE_FIELD = "atype";
  public static final String CHANNEL_FIELD = "channel";
  public static final String COMMENT_FIELD = "comment";
  public static final String COMMENTS_URI = "curi";

  // Video metadata
  public static final String ITEM_TITLE = "it";
  public static final String ITEM_DESCRIPTION = "descr";
  public static final String LICENSE_NAME_FIELD = "licname";
  public static final String LICENSE_URL_FIELD = "licurl";
  public static final String RELEASED_YEAR_FIELD = "year";
  public static final String USER_RATING_FIELD = "user_rating";

  /**
   * Reads fields in exactly the order writeToParcel writes them: type, name, Uri string, child
   * array, metadata map. readArray yields an Object[], so the elements are copied into a
   * DataItem[]. Each child is itself built through this CREATOR, and the constructor then links it
   * to the new parent, so parent links are rebuilt without being written.
   */
  public static final Parcelable.Creator<DataItem> CREATOR =
      new Parcelable.Creator<DataItem>() {
        @Override
        public DataItem createFromParcel(Parcel source) {
          int type = source.readInt();
          String name = source.readString();
          Uri uri = Uri.parse(source.readString());
          Object[] tmp = source.readArray(DataItem.class.getClassLoader());
          DataItem[] children = null;
          if (tmp != null) {
            children = new DataItem[tmp.length];
            System.arraycopy(tmp, 0, children, 0, tmp.length);
          }
          @SuppressWarnings("unchecked")
          HashMap<String, String> metadata =
              source.readHashMap(DataItem.class.getClassLoader());
          return new DataItem(type, name, uri, children, metadata);
        }

        @Override
        public DataItem[] newArray(int size) {
          return new DataItem[size];
        }
      };

  private final int type;
  private final String name;
  /**
   * Transient because writeObject and readObject write and read them by hand; not final because
   * readObject assigns them after default deserialization.
   */
  private transient volatile Uri uri;
  private transient volatile HashMap<String, String> metadata;
  private final DataItem[] children;
  /**
   * Set only by a parent's constructor; stays null for a root item.
   */
  private DataItem parent;

  /**
   * name and uri must be non-null, or checkNotNull throws NullPointerException. The children array
   * is kept as given, not copied, and every element must be non-null. Each child's parent is
   * overwritten, so an item placed under two parents points to the one built last.
   */
  public DataItem(int type, String name, Uri uri, DataItem[] children,
      Map<String, String> metadata) {
    Preconditions.checkNotNull(name);
    Preconditions.checkNotNull(uri);
    this.type = type;
    this.name = name;
    this.uri = uri;
    this.metadata = (metadata == null || metadata instanceof HashMap)
        ? (HashMap<String, String>) metadata
        : new HashMap<String, String>(metadata);
    this.children = children;
    if (children != null) {
      for (DataItem childItem : this.children) {
        childItem.parent = this;
      }
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(type);
    dest.writeString(name);
    // The Uri goes out as its string form and is rebuilt with Uri.parse on the reading side.
    dest.writeString(uri.toString());
    dest.writeArray(children);
    dest.writeMap(metadata);
  }

  public int getType() {
    return type;
  }

  public String getName() {
    return name;
  }

  public String getPath() {
    return uri.getPath();
  }

  public Uri getUri() {
    return uri;
  }

  public HashMap<String, String> getMetadata() {
    return metadata;
  }

  public DataItem[] getChildren() {
    return children;
  }

  /**
   * Compares this item and other with roughEqualsShallow, then compares their children pairwise,
   * one level down only; other must be non-null. Example: two folders with the same name, type and
   * Uri, each holding three children that match shallowly, count as equal even if a grandchild
   * differs or any metadata other than the thumbnail URL differs.
   */
  public boolean roughEquals(DataItem other) {
    if (roughEqualsShallow(this, other)) {
      if (children != null) {
        // So far so good. In fact we demand that both the name and the URI
        // must match, so things can't get much worse unless the URI is
        // broken.
        // Let's check the children.
        DataItem[] otherChildren = other.getChildren();
        // Indexing otherChildren stays in bounds because roughEqualsShallow already required both
        // child arrays to be non-null with equal length.
        for (int i = 0; i < children.length; ++i) {
          if (!roughEqualsShallow(children[i], otherChildren[i])) {
            return false;
          }
        }
      }
      return true;
    } else {
      return false;
    }
  }

  /**
   * Applies three checks in turn. First: name, type and Uri. Second: child arrays both null, or
   * both non-null with equal length. Third: metadata maps both null, or both non-null with equal
   * thumbnail URL values; two absent entries count as equal through Objects.equal. Both arguments
   * must be non-null.
   */
  private static boolean roughEqualsShallow(DataItem lhs, DataItem rhs) {
    boolean areEqual =
        lhs.getName().equals(rhs.getName())
        && lhs.getType() == rhs.getType()
        && lhs.getUri().equals(rhs.getUri());

    if (!areEqual) {
      return false;
    }

    areEqual = bothOrNoneNull(lhs.getChildren(), rhs.getChildren())
        && (lhs.getChildren() == null
            || lhs.getChildren().length == rhs.getChildren().length);

    if (!areEqual) {
      return false;
    }

    areEqual = bothOrNoneNull(lhs.getMetadata(), rhs.getMetadata())
        && (lhs.getMetadata() == null
            || Objects.equal(lhs.getMetadata().get(THUMBNAIL_URL_FIELD),
                rhs.getMetadata().get(DataItem.THUMBNAIL_URL_FIELD)));

    return areEqual;
  }

  private static boolean bothOrNoneNull(Object lhs, Object rhs) {
    return (lhs == null) == (rhs == null);
  }

  /**
   * Writes this object to an {@link ObjectOutputStream}.
   *
   * The transient {@link Uri} and metadata fields are written manually after
   * the default fields.
   *
   * @param outputStream used to write this object's serialized state to.
   * @throws IOException if a problem occurs while running this method.
   */
  @SuppressWarnings("unused")
  private void writeObject(ObjectOutputStream outputStream) throws IOException {
    // After the default fields (type, name, children, parent), writes the Uri string, then the
    // entry count, then key/value pairs in map iteration order; a null map is written as count 0.
    outputStream.defaultWriteObject();
    int metadataSize = (metadata != null) ? metadata.size() : 0;
    outputStream.writeUTF(uri.toString());
    outputStream.writeInt(metadataSize);
    if (metadataSize > 0) {
      for (Map.Entry<String, String> e : metadata.entrySet()) {
        outputStream.writeUTF(e.getKey());
        outputStream.writeUTF(e.getValue());
      }
    }
  }

  /**
   * Constructs this object from an {@link ObjectInputStream}.
   *
   * The transient {@link Uri} and metadata fields are read manually after
   * the default fields.
   *
   * @param inputStream used to read this object's serialized data.
   * @throws IOException if a problem occurs while running this method.
   * @throws ClassNotFoundException if {@link DataItem} cannot be found.
   */
  @SuppressWarnings("unused")
  private void readObject(ObjectInputStream inputStream) throws IOException,
      ClassNotFoundException {
    // Reads in the same order writeObject wrote. metadata is always a new map here, so an item
    // whose metadata was null comes back with an empty map instead of null.
    inputStream.defaultReadObject();
    uri = Uri.parse(inputStream.readUTF());
    int metadataSize = inputStream.readInt();
    metadata = new HashMap<String, String>();
    if (metadataSize > 0) {
      for (int i = 0; i < metadataSize; ++i) {
        metadata.put(inputStream.readUTF(), inputStream.readUTF());
      }
    }
  }

  public DataItem getParent() {
    return parent;
  }
}
