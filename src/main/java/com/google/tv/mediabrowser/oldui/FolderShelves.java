/*
 * Turns one media folder into a scrolling list of FolderShelf rows: each subfolder gets its own
 * shelf, and the folder's non-folder elements share one last shelf. setMediaFolder regroups the
 * children and reloads the adapter. The inner adapter creates the shelves, binds each row to its
 * folder and forwards selections and requests to this class's abstract methods. Shelves start
 * loading only when the list reports that scrolling has stabilized, either at bind time or through
 * the scroll listener.
 */
package com.google.tv.mediabrowser.oldui;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;

import com.google.common.collect.Lists;
import com.google.tv.mediabrowser.R;
import com.google.tv.mediabrowser.data.Callback;
import com.google.tv.mediabrowser.data.MediaElement;
import com.google.tv.mediabrowser.data.MediaFolder;
import com.google.tv.mediabrowser.data.Request;
import com.google.tv.mediabrowser.newui.MediaElementUtils;

import java.util.List;

public abstract class FolderShelves {

  final SmartShelvesAdapter mSmartShelvesAdapter;
  final ScrollAwareListView mShelvesView;

  MediaFolder mMediaFolder;
  /**
   * Number of list rows: the subfolders, plus one when there are loose files.
   */
  int mShelfCount;
  final List<MediaFolder> mSubfolders = Lists.newArrayList();
  final List<MediaElement> mFiles = Lists.newArrayList();

  final LayoutInflater mInflater;

  public FolderShelves(View view) {
    mShelvesView = (ScrollAwareListView) view;
    mInflater = LayoutInflater.from(mShelvesView.getContext());

    mSmartShelvesAdapter = new SmartShelvesAdapter();
    mShelvesView.setAdapter(mSmartShelvesAdapter.getListAdapter());

    mShelvesView.setItemsCanFocus(true);

    // Each visible row's tag must be a FolderShelf; calling load on a shelf that is already loaded
    // does nothing.
    mShelvesView.setOnScrollStabilizedListener(new ScrollAwareListView.OnScrollStabilizedListener() {
        @Override public void onScrollStabilized() {
          for (int i = 0; i < mShelvesView.getChildCount(); i++) {
            View view = mShelvesView.getChildAt(i);
            FolderShelf shelf = (FolderShelf) view.getTag();
            shelf.load();
          }
        }
      });
  }

  public final void setMediaFolder(MediaFolder mediaFolder) {
    mMediaFolder = mediaFolder;
    mShelvesView.onScrollStabilized();
    // Clearing before grouping stops the lists and count from growing across calls; a null folder
    // leaves zero rows.
    clearShelfFolders();
    if (mMediaFolder != null) {
      groupShelfFolders();
    }
    // Reloads only after mShelfCount is final, since getCount reads it.
    mSmartShelvesAdapter.reload();
  }

  protected void onMediaElementSelect(MediaElement mediaElement, MediaFolder parentFolder,
      boolean matchingFolderArtFocused, boolean matchingFolderArtLongPressed) {
  }

  private void clearShelfFolders() {
    mSubfolders.clear();
    mFiles.clear();
    mSmartShelvesAdapter.clear();
    mShelfCount = 0;
  }

  /**
   * Separate the folder into subfolders and non-folder elements.
   * Put the non-folder elements into one shelf, unless there are none.
   */
  private void groupShelfFolders() {
    // Subfolders keep their order in the parent and become shelves 0 to n-1.
    for (int i = 0; i < mMediaFolder.getElementCount(); i++) {
      MediaElement child = mMediaFolder.getElement(i);
      if (child instanceof MediaFolder) {
        mSubfolders.add((MediaFolder) child);
      } else {
        mFiles.add(child);
      }
    }
    // Example: three subfolders and two files give four shelves; with no files, only three.
    if (mFiles.isEmpty()) {
      mShelfCount = mSubfolders.size();
    } else {
      mShelfCount = mSubfolders.size() + 1;
    }
  }

  private MediaFolder getShelfFolder(int shelfNumber) {
    // Shelf numbers past the subfolders map to the parent itself; for the example above, shelf 3
    // shows mMediaFolder.
    if (shelfNumber < mSubfolders.size()) {
      return mSubfolders.get(shelfNumber);
    }
    return mMediaFolder; // Shelf of the files directly within the parent folder.
  }

  protected abstract Request requestThumbnail(MediaElement mediaElement,
      Callback<Bitmap> thumbnailCallback);

  protected abstract Request requestElementsFromCache(MediaFolder mediaElement,
      Callback<MediaFolder> elementsCallback);

  protected abstract Request requestElements(MediaFolder mediaElement,
      Callback<MediaFolder> elementsCallback);

  private class SmartShelvesAdapter extends SmartAdapter {
    @Override protected int getCount() {
      return mShelfCount;
    }

    @Override protected View newView() {
      View shelfView = mInflater.inflate(R.layout.shelf, null);
      // Each shelf forwards its hooks to this object, so every row shares one source of requests
      // and selections.
      FolderShelf shelf  = new FolderShelf(shelfView) {
        @Override protected void onMediaElementSelect(MediaElement mediaElement,
            MediaFolder parentFolder, boolean matchingFolderArtFocused,
            boolean matchingFolderArtLongPressed) {
          FolderShelves.this.onMediaElementSelect(mediaElement, parentFolder,
              matchingFolderArtFocused, matchingFolderArtLongPressed);
        }
        @Override protected Request requestThumbnail(MediaElement mediaElement,
            Callback<Bitmap> callback) {
          return FolderShelves.this.requestThumbnail(mediaElement, callback);
        }
        @Override protected Request requestElementsFromCache(MediaFolder mediaElement,
            Callback<MediaFolder> callback) {
          return FolderShelves.this.requestElementsFromCache(mediaElement, callback);
        }
        @Override protected Request requestElements(MediaFolder mediaFolder,
            Callback<MediaFolder> callback) {
          return FolderShelves.this.requestElements(mediaFolder, callback);
        }
      };
      shelfView.setTag(shelf);
      return shelfView;
    }

    @Override protected void onBind(View view, int position) {
      MediaFolder shelfFolder = getShelfFolder(position);
      FolderShelf shelf = (FolderShelf) view.getTag();
      // Number and parent are set before setMediaFolder so that a load started right after can tag
      // its trace and clicks correctly.
      shelf.setShelfNumber(position);
      shelf.setMasterParentFolder(mMediaFolder);
      shelf.setMediaFolder(shelfFolder);
      // While scrolling, loading waits for the stabilized callback in the listener above.
      if (mShelvesView.isScrollStabilized()) {
        shelf.load();
      }
    }

    @Override protected void onUnbind(View view) {
      FolderShelf shelf = (FolderShelf) view.getTag();
      // Setting null cancels the shelf's pending request and clears its items.
      shelf.setMediaFolder(null);
    }

    @Override protected int getItemType(int position) {
      MediaFolder shelfFolder = getShelfFolder(position);
      // Shelves with and without captions get different item types, 1 and 0.
      return MediaElementUtils.showElementCaptions(shelfFolder) ? 1 : 0;
    }
  }
}
