/*
 * Immutable description of one top-level fragment: its name, uri, icon and label resource ids, and
 * the folder layout it uses. Every field is set once by the constructor and only read through the
 * getters.
 */
package com.google.tv.mediabrowser.leonardo;

import android.net.Uri;

/**
 * Generic top-level fragment description bundle.
 *
 */
public class TopLevelFragmentType {

  /**
   * The friendly name for this type.
   */
  private final String mName;
  private final Uri mUri;
  private final int mIconId;
  private final int mLabelResource;
  private final FolderLayout mFolderLayout;


  public TopLevelFragmentType(String name, Uri uri, int iconId, int labelResource,
                              FolderLayout folderLayout) {
    this.mName = name;
    this.mUri = uri;
    this.mIconId = iconId;
    this.mLabelResource = labelResource;
    this.mFolderLayout = folderLayout;
  }

  public String getName() {
    return mName;
  }

  public Uri getUri() {
    return mUri;
  }

  public int getIconId() {
    return mIconId;
  }

  public int getLabelResource() {
    return mLabelResource;
  }

  public FolderLayout getFolderLayout() {
    return mFolderLayout;
  }
}
