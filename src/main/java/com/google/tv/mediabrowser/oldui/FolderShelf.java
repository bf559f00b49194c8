/*
 * Shows up to five elements of one media folder as a shelf with a title, an icon, a count subtitle
 * and a show-all action when the folder holds more. setMediaFolder resets the shelf and puts it on
 * its loading screen; a later load() call fetches the elements first from a cache and then from
 * the service, and each result goes through setElementsFolder, which fills the item views. All
 * requests go through three abstract methods that a subclass supplies. Item views are inflated
 * once per slot, kept in mElementViews and carry their MediaElementItem in the view tag.
 */
package com.google.tv.mediabrowser.oldui;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;

import com.google.tv.mediabrowser.EventLogProxy;
import com.google.tv.mediabrowser.MyLog;
import com.google.tv.mediabrowser.R;
import com.google.tv.mediabrowser.RequestTrace;
import com.google.tv.mediabrowser.data.BasicCallback;
import com.google.tv.mediabrowser.data.Callback;
import com.google.tv.mediabrowser.data.ErrorCode;
import com.google.tv.mediabrowser.data.MediaElement;
import com.google.tv.mediabrowser.data.MediaFolder;
import com.google.tv.mediabrowser.data.Photo;
import com.google.tv.mediabrowser.data.Request;
import com.google.tv.mediabrowser.data.Video;
import com.google.tv.mediabrowser.data.service.ServiceElement;
import com.google.tv.mediabrowser.data.service.ServiceFolder;
import com.google.tv.mediabrowser.data.service.ServicePhotoFolder;
import com.google.tv.mediabrowser.newui.MediaElementItem;
import com.google.tv.mediabrowser.newui.MediaElementUtils;
import com.google.tv.mediabrowser.service.DataItem;

import java.util.HashMap;

/**
 * Shelf of media elements within a media folder.
 */
public abstract class FolderShelf {
  private static final String LOG_TAG = FolderShelf.class.getSimpleName();
  /**
   * Number of item slots; setElementsFolder also compares the element count against it to turn on
   * show-all.
   */
  private static final int SHELF_CAPACITY = 5;

  final View mView;
  final LayoutInflater mInflater;
  final Shelf mShelf;

  /**
   * Used only for the URI in click logging, so it must be set before any item is selected.
   */
  protected MediaFolder mMasterParentFolder; // Folder items are inside, possibly all the way down.

  /**
   * Stays -1 until setShelfNumber is called; passed to RequestTrace and EventLogProxy to tag this
   * shelf's requests and clicks.
   */
  private int mShelfNumber = -1;

  /**
   * Item callbacks read elements from this field when they fire, so a reused item always follows
   * the folder loaded most recently.
   */
  protected MediaFolder mElementsFolder; // Folder of loaded media items.
  /**
   * Set by every setMediaFolder and cleared by the first load() after it, so each folder
   * assignment triggers only one load.
   */
  private boolean mNeedsLoading;

  MediaFolder mMediaFolder; // Art and name of folder, do not contain media items.

  /**
   * Holds only the latest request, which is the one setMediaFolder cancels.
   */
  Request mElementsRequest;

  /**
   * Slot i holds the view for element i; a slot stays null until it is first filled, and after
   * that the view is reused for every later folder.
   */
  final View[] mElementViews; // Reused views for media items.

  public FolderShelf(View view) {
    mView = view;
    mInflater = LayoutInflater.from(view.getContext());
    mElementViews = new View[SHELF_CAPACITY];
    // Show-all opens the shelf's own folder, with no parent folder and both flags false.
    mShelf = new Shelf(view, SHELF_CAPACITY) {
      @Override protected void onShowAll() {
        onMediaElementSelect(mMediaFolder, null, false, false);
      }
    };
  }

  public final void setMediaFolder(MediaFolder mediaFolder) {
    mNeedsLoading = true;
    // Cancelling first stops a late result for the previous folder from refilling the shelf.
    if (mElementsRequest != null) {
      mElementsRequest.cancel();
      mElementsRequest = null;
    }

    // Clear the current elements from the shelf.
    mElementsFolder = null;
    // Items drop their elements before their views are removed.
    clearAll();
    mShelf.removeAllItemViews();
    mShelf.setShowAllEnabled(false);

    // Store the art and name for this new folder, reject old loads.
    mMediaFolder = mediaFolder;
    if (mMediaFolder != null) {
      // Placeholder images
      boolean showCaptions = MediaElementUtils.showElementCaptions(mMediaFolder);
      // The scheme depends on whether the folder shows captions, and every element built below
      // uses it.
      String uriScheme = showCaptions ? "dummy://dummy_showcaption" : "dummy://dummy";
      DataItem dataItem = new DataItem(3, "Dummy", Uri.parse(uriScheme),
          null, new HashMap<>());
      ServiceElement element = new ServiceElement(dataItem, null);
      DataItem dataITem2 = new DataItem(2, "Dummy", Uri.parse(uriScheme),
          null, new HashMap<>());
      // The same element appears three times, so the shelf fills three slots at once, before any
      // data arrives.
      ServicePhotoFolder photoFolder = new ServicePhotoFolder(
          dataITem2,
          new ServiceElement[] {element, element, element},
          null);

      // This sets a subtitle of 3 and the ITEMS screen, but the block below then switches to
      // LOADING and clears the subtitle.
      setElementsFolder(photoFolder);
    }

    if (mMediaFolder != null) {
      // Set the loading header instead of the shelf items.
      mShelf.setScreen(Shelf.Screen.LOADING);

      // Show the folder name.
      mShelf.setTitle(mMediaFolder.getName());
      // Clears the subtitle that the three-element folder above just set.
      mShelf.setSubtitle(null);

      // A value of -1 means no icon; setting null also removes the previous folder's icon.
      int iconResourceId = MediaElementUtils.getIconResourceId(mMediaFolder);
      if (iconResourceId != -1) {
        Drawable icon = mView.getResources().getDrawable(iconResourceId);
        mShelf.setIcon(icon);
      } else {
        mShelf.setIcon(null);
      }
    }
  }

  /**
   * Every non-null slot view must carry a MediaElementItem tag, which setElementsFolder sets when
   * it inflates the view.
   */
  private void clearAll() {
    for (int i = 0; i < mElementViews.length; i++) {
      View elementView = mElementViews[i];
      if (elementView != null) {
        MediaElementItem elementItem = (MediaElementItem) elementView.getTag();
        elementItem.setMediaElement(null);
      }
    }
  }

  /**
   * To be called by list views after they stabilize to load the media folder's elements.
   */
  public void load() {
    // Does nothing for a null folder, and does nothing on repeat calls until setMediaFolder runs
    // again.
    if (mNeedsLoading && mMediaFolder != null) {
      mNeedsLoading = false;

      final int id = RequestTrace.elemStarted(mMediaFolder.getUri(), mShelfNumber);
      // Load the elements from the service cache.
      mElementsRequest = requestElementsFromCache(mMediaFolder, new BasicCallback<MediaFolder>() {
          @Override public void onSuccess(MediaFolder elementsFolder) {
            // An empty cache result keeps the three items already shown instead of showing an
            // empty shelf.
            if (elementsFolder.getElementCount() > 0) {
              setElementsFolder(elementsFolder);
            }
            RequestTrace.success(id);
            // Runs after both success and error, so a cache lookup is always followed by a service
            // request.
            loadFinal();
          }
          @Override public void onError(ErrorCode errorCode) {
            RequestTrace.error(id);
            MyLog.d(LOG_TAG, "Error loading folder from cache: " + mMediaFolder);
            loadFinal();
          }
        });
      RequestTrace.setRequest(id, mElementsRequest);
    }
  }

  /**
   * Loads the elements from the service, replacing the shown ones if they differ.
   */
  private void loadFinal() {
    final int id = RequestTrace.elemStarted(mMediaFolder.getUri(), mShelfNumber);
    // Replacing mElementsRequest lets setMediaFolder cancel this service request as well.
    mElementsRequest = requestElements(mMediaFolder, new BasicCallback<MediaFolder>() {
      @Override public void onSuccess(MediaFolder elementsFolder) {
        ServiceFolder oldElementsFolder = (ServiceFolder) mElementsFolder;
        ServiceFolder newElementsFolder = (ServiceFolder) elementsFolder;
        // Repaints when nothing has been shown yet or the data differs roughly; matching data
        // leaves the items already bound in place.
        if (oldElementsFolder == null || !oldElementsFolder.getDataItem().roughEquals(
            newElementsFolder.getDataItem())) {
          setElementsFolder(elementsFolder);
        }
        RequestTrace.success(id);
      }
      @Override public void onError(ErrorCode errorCode) {
        RequestTrace.error(id);
        MyLog.d(LOG_TAG, "Error loading folder: " + mMediaFolder);
        // Leave the previously-displayed elements in place (possibly empty).
      }
    });
  }

  public void setShelfNumber(int shelfNumber) {
    mShelfNumber = shelfNumber;
  }

  public void setMasterParentFolder(MediaFolder parentFolder) {
    mMasterParentFolder = parentFolder;
  }

  protected void onMediaElementSelect(MediaElement mediaElement, MediaFolder parentFolder,
      boolean matchingFolderArtFocused, boolean play) {
  }

  /**
   * @param elementsFolder includes the child MediaFolder or Media.
   */
  private void setElementsFolder(MediaFolder elementsFolder) {
    mElementsFolder = elementsFolder;

    // For 12 elements the subtitle gets quantity 12, five slots are filled and show-all is turned
    // on; for 3 elements, three slots are filled and the rest are trimmed.
    int elementCount = elementsFolder.getElementCount();

    int quantityPluralId = getQuantityPlural();
    mShelf.setSubtitle(
      mView.getResources().getQuantityString(quantityPluralId, elementCount, elementCount));

    int shelfElementCount = Math.min(SHELF_CAPACITY, elementCount);

    // Clear the elements for all shelf items.
    clearAll();
    // Removes slots left over from a previous, larger folder.
    mShelf.trimItemViewsTo(shelfElementCount);

    // Populate visible child elements for the shelf.
    for (int i = 0; i < shelfElementCount; i++) {
      // A final copy so the anonymous item can capture the slot index.
      final int elementIndex = i;
      MediaElement mediaElement = mElementsFolder.getElement(elementIndex);
      View elementView = mElementViews[i];
      final MediaElementItem elementItem;
      if (elementView != null) {
        elementItem = (MediaElementItem) elementView.getTag();
      } else {
        elementView = mInflater.inflate(R.layout.media_element_item, null);
        elementItem = new MediaElementItem(elementView) {
          @Override protected void onSelect(boolean play) {
            // Logs the click against the master parent folder, this shelf's number and the slot.
            EventLogProxy.listItemClicked(mMasterParentFolder.getUri(), mShelfNumber, elementIndex);
            // Looks the element up again at click time instead of using the one captured at
            // inflation, because the view may since have been rebound.
            MediaElement mediaElement = mElementsFolder.getElement(elementIndex);
            FolderShelf.this.onMediaElementSelect(mediaElement, mElementsFolder, true, play);
          }
          @Override protected Request requestThumbnail(Callback<Bitmap> callback) {
            MediaElement mediaElement = mElementsFolder.getElement(elementIndex);
            int id = RequestTrace.thumbStarted(mediaElement.getUri(), mShelfNumber);
            Request request = FolderShelf.this.requestThumbnail(mediaElement, callback);
            RequestTrace.setRequest(id, request);
            return request;
          }
        };
        // The view is stored and tagged only once, when it is first inflated; later folders reuse
        // it through the branch above.
        mElementViews[i] = elementView;
        elementView.setTag(elementItem);
      }
      elementItem.setMediaElement(mediaElement);

      elementItem.setServiceIconVisible(false);
      // Every filled item is selectable, with the service icon hidden.
      elementItem.setSelectable(true);

      mShelf.setItemView(i, elementView);
    }

    // Show-all is needed only when some elements did not fit, for example 6 or more.
    mShelf.setShowAllEnabled(elementCount > SHELF_CAPACITY);

    // Replaces the loading screen set by setMediaFolder.
    mShelf.setScreen(Shelf.Screen.ITEMS);
  }

  // Picks the subtitle plural based on the child element types.
  private int getQuantityPlural() {
    // This default also covers an empty folder, since the loop then never runs.
    int quantityPluralId = R.plurals.shelf_view_num_photos;
    boolean foundPhoto = false;
    boolean foundVideo = false;
    boolean foundFolder = false;
    for (int i = 0; i < mElementsFolder.getElementCount(); i++) {
      MediaElement element = mElementsFolder.getElement(i);
      if (element instanceof Photo) {
        foundPhoto = true;
      } else if (element instanceof Video) {
        foundVideo = true;
      } else if (element instanceof MediaFolder) {
        foundFolder = true;
      } else {
        // Any element that is not a photo, video or folder gets the generic plural straight away.
        return R.plurals.shelf_view_num_subelements;
      }
      // Stops as soon as folders are mixed with media: for a video followed by a folder, the
      // second pass returns the generic plural.
      if (foundPhoto || foundVideo) {
        if (foundFolder) {
          return R.plurals.shelf_view_num_subelements;
        }
      }
    }
    // Folder does not mix folders with photos or videos.
    if (foundPhoto) {
      if (foundVideo) {
        // Example: a photo and a video give the photos-and-videos plural.
        quantityPluralId = R.plurals.shelf_view_num_photos_and_videos;
      }
      // else already defaults to R.plurals.shelf_view_num_photos;
    } else if (foundVideo) {
      quantityPluralId = R.plurals.shelf_view_num_videos;
    } else if (foundFolder) {
      quantityPluralId = R.plurals.shelf_view_num_albums;
    }
    return quantityPluralId;
  }

  /**
   * Each shelf request goes through these hooks; the cache and service variants must deliver
   * ServiceFolder instances, because loadFinal casts to that type.
   */
  protected abstract Request requestThumbnail(MediaElement mediaElement,
      Callback<Bitmap> thumbnailCallback);

  protected abstract Request requestElementsFromCache(MediaFolder mediaElement,
      Callback<MediaFolder> elementsCallback);

  protected abstract Request requestElements(MediaFolder mediaElement,
      Callback<MediaFolder> elementsCallback);

}
