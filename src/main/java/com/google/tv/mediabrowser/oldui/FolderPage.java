/*
 * Presents one MediaFolder inside a ViewAnimator whose children are a grid, shelves, an error view
 * and an empty view. The page shows one child at a time by the child indexes found at
 * construction. updateFolderView gives the folder to whichever of FolderGrid or FolderShelves
 * matches mLayout and passes null to the other, so only one of them holds data. An empty or null
 * folder shows the empty view, and updateAdvices picks advice rows from the folder's URI, the
 * configured accounts and the filter source. Thumbnail, element loading and selection requests
 * from both children go to abstract methods that the subclass implements. onStop clears both
 * children and onStart reapplies the stored folder.
 */
package com.google.tv.mediabrowser.oldui;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.google.common.collect.Sets;
import com.google.tv.mediabrowser.InternalApi;
import com.google.tv.mediabrowser.R;
import com.google.tv.mediabrowser.UriHelper;
import com.google.tv.mediabrowser.data.Callback;
import com.google.tv.mediabrowser.data.MediaElement;
import com.google.tv.mediabrowser.data.MediaFolder;
import com.google.tv.mediabrowser.data.Request;
import com.google.tv.mediabrowser.service.flickr.FlickrPreferences;
import com.google.tv.mediabrowser.service.picasa.PicasaPreferences;

import java.io.File;
import java.util.Set;

/**
 * Shows a media folder as a grid or as shelves, with advice when the folder is empty.
 */
public abstract class FolderPage {

  public enum Layout { GRID, SHELVES }

  /**
   * A new page starts in grid layout until setLayout is called.
   */
  Layout mLayout = Layout.GRID;
  MediaFolder mMediaFolder;

  /**
   * Set through setFilterSourceId. It is read only to hide the ask-to-share advice when its value
   * is "flickr".
   */
  private String mFilterSource;

  /**
   * Child positions inside the ViewAnimator, looked up by view id so setDisplayedChild can switch
   * between them.
   */
  final int mGridViewIndex;
  final FolderGrid mFolderGrid;
  final int mShelvesViewIndex;

  final FolderShelves mFolderShelves;
  final int mErrorViewIndex;
  final int mEmptyViewIndex;
  final ViewGroup mAdviceContainer;
  final TextView mFolderIsEmptyHeader;
  final MainActivity mActivity;
  final ViewAnimator mView;

  public FolderPage(View view, MainActivity activity) {
    mView = (ViewAnimator) view;
    mActivity = activity;

    View gridView = mView.findViewById(R.id.folder_grid);
    mGridViewIndex = mView.indexOfChild(gridView);
    mFolderGrid = new FolderGrid(gridView) {

    @Override
      protected void onMediaElementSelect(MediaElement mediaElement, boolean play) {
        // The grid reports its own folder as the parent, and openFromShelf is always false here.
        FolderPage.this.onMediaElementSelect(mediaElement, mMediaFolder, false, play);
      }
      @Override
      protected Request requestThumbnail(MediaElement mediaElement, Callback<Bitmap> callback) {
        return FolderPage.this.requestThumbnail(mediaElement, callback);
      }
    };

    View shelvesView = mView.findViewById(R.id.folder_shelves);
    mShelvesViewIndex = mView.indexOfChild(shelvesView);

    mFolderShelves = new FolderShelves(shelvesView) {

      @Override
      protected void onMediaElementSelect(
          MediaElement mediaElement, MediaFolder parentFolder, boolean openFromShelf, boolean play) {
        FolderPage.this.onMediaElementSelect(mediaElement, parentFolder, openFromShelf, play);
      }

      @Override
      protected Request requestThumbnail(MediaElement mediaElement, Callback<Bitmap> callback) {
        return FolderPage.this.requestThumbnail(mediaElement, callback);
      }

      @Override
      protected Request requestElementsFromCache(MediaFolder mediaFolder, Callback<MediaFolder> callback) {
        return FolderPage.this.requestElementsFromCache(mediaFolder, callback);
      }

      @Override
      protected Request requestElements(MediaFolder mediaFolder, Callback<MediaFolder> callback) {
        return FolderPage.this.requestElements(mediaFolder, callback);
      }
    };

    mErrorViewIndex = mView.indexOfChild(mView.findViewById(R.id.folder_error));

    mEmptyViewIndex = mView.indexOfChild(mView.findViewById(R.id.folder_empty));
    mAdviceContainer = (ViewGroup) mView.findViewById(R.id.advice_container);

    mFolderIsEmptyHeader = (TextView) mView.findViewById(R.id.folder_is_empty_header);

    // These links sit inside the empty-state advice rows and hand the action to the subclass.
    mView.findViewById(R.id.add_account_link)
        .setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            showSettings();
          }
        });
    mView.findViewById(R.id.use_filter_bar_link)
        .setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            focusOnAllSources();
          }
        });
    mView.findViewById(R.id.switch_to_local_link)
        .setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v){
            switchToLocal();
          }
        });
    mView.findViewById(R.id.switch_to_network_link)
        .setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            switchToNetwork();
          }
        });
    mView.findViewById(R.id.switch_to_network_link)
        .setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            switchToNetwork();
          }
        });
    mView.findViewById(R.id.advice_navigate_link)
        .setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // The navigate advice goes back through the activity's back handling.
            mActivity.onBackPressed();
          }
        });
  }

  public final void setLayout(Layout layout) {
    mLayout = layout;
    updateFolderView();
  }

  public final void setMediaFolder(MediaFolder mediaFolder) {
    mMediaFolder = mediaFolder;
    updateFolderView();
  }

  private void updateFolderView() {
    // The children get the folder only when it has at least one element. A null folder or a count
    // of 0 falls to the empty view and its advice.
    if(mMediaFolder != null && mMediaFolder.getElementCount() > 0) {
      switch(mLayout) {
        case GRID:
          mFolderGrid.setMediaFolder(mMediaFolder);
          // Clearing the hidden child keeps it from binding views for a layout that is not on
          // screen.
          mFolderShelves.setMediaFolder(null);
          mView.setDisplayedChild(mGridViewIndex);
          break;
        case SHELVES:
          mFolderGrid.setMediaFolder(null);
          mFolderShelves.setMediaFolder(mMediaFolder);
          mView.setDisplayedChild(mShelvesViewIndex);
          break;
        default:
          break;
      }
    } else {
      mFolderGrid.setMediaFolder(null);
      mFolderShelves.setMediaFolder(null);
      mView.setDisplayedChild(mEmptyViewIndex);
      updateAdvices();
    }
  }

  void switchToError() {
    mFolderGrid.setMediaFolder(null);
    mFolderShelves.setMediaFolder(null);
    mView.setDisplayedChild(mErrorViewIndex);
    // Focus moves to the animator so key input reaches the page while the error view is shown.
    mView.requestFocus();
  }

  private void updateAdvices() {
    // Holds the ids of advice views to show. Every child of mAdviceContainer whose id is absent is
    // hidden below.
    Set<Integer> visibleAdvices = Sets.newHashSet();
    // The header is reset first so that a more specific header from an earlier folder does not
    // carry over.
    mFolderIsEmptyHeader.setText(R.string.folder_is_empty);
    if (mMediaFolder != null) {
      Uri folderUri = mMediaFolder.getUri();
      if ("localfs".equals(UriHelper.getServiceName(folderUri))) {
        File localDir = new File(UriHelper.getLocalResourcePath(folderUri));
        // Only the media storage root counts as missing USB storage. Any other local directory
        // just offers navigation.
        if (new File(InternalApi.getMediaStoragePath()).equals(localDir)) {
          mFolderIsEmptyHeader.setText(R.string.advice_no_usb);
          visibleAdvices.add(R.id.advice_insert_usb);
          visibleAdvices.add(R.id.advice_switch_to_network);
        } else {
          visibleAdvices.add(R.id.advice_navigate);
        }
      } else {
        // Network service
        Set<String> picasaAccountList = new PicasaPreferences(mActivity).getAccounts();
        Set<String> flickrAccountList = new FlickrPreferences(mActivity).getAccounts();
        // Counts as having no account only when both the Picasa and the Flickr account sets are
        // empty.
        boolean noAccount = picasaAccountList.size() == 0 && flickrAccountList.size() == 0;

        // For an aggregate URI with accounts whose resource type is neither "contacts" nor "data",
        // no advice is added and the generic header stays.
        if (UriHelper.isAggregate(folderUri)) {
          if (noAccount) {
            mFolderIsEmptyHeader.setText(R.string.advice_no_accounts);
            visibleAdvices.add(R.id.advice_add_account);
            visibleAdvices.add(R.id.advice_switch_to_local);
          } else if ("contacts".equals(UriHelper.getResourceType(folderUri))) {
            mFolderIsEmptyHeader.setText(R.string.advice_no_friends);
            if (!"flickr".equals(mFilterSource)) {
              visibleAdvices.add(R.id.advice_ask_to_share);
            }
            visibleAdvices.add(R.id.advice_add_account);
            visibleAdvices.add(R.id.advice_follow);
            mFolderIsEmptyHeader.setText(R.string.advice_no_friends);
          } else if ("data".equals(UriHelper.getResourceType(folderUri))) {
            mFolderIsEmptyHeader.setText(R.string.advice_no_albums);
            visibleAdvices.add(R.id.advice_add_account);
            visibleAdvices.add(R.id.advice_switch_to_local);
          }
        } else {
          visibleAdvices.add(R.id.advice_navigate);
          // The filter-bar advice appears only when the subclass reports the view as filtered.
          if (isViewFiltered()) {
            visibleAdvices.add(R.id.advice_use_filter_bar);
          }
        }
      }

      // The advice header appears only when some advice does. With a null folder the set stays
      // empty, so every advice row is hidden.
      if (!visibleAdvices.isEmpty()) {
        visibleAdvices.add(R.id.advice_header);
      }
    }

    for (int i = 0; i < mAdviceContainer.getChildCount(); i++) {
      View advice = mAdviceContainer.getChildAt(i);
      advice.setVisibility(visibleAdvices.contains(advice.getId()) ? View.VISIBLE : View.GONE);
    }
  }

  public void onStop() {
    // Releases both children's folders so their adapters report zero items while the page is
    // stopped.
    mFolderGrid.setMediaFolder(null);
    mFolderShelves.setMediaFolder(null);
  }

  public void onStart() {
    // Goes through setMediaFolder so the stored folder is shown again in the current layout after
    // onStop cleared the children.
    setMediaFolder(mMediaFolder);
  }

  protected abstract void focusOnAllSources();
  protected abstract void showSettings();
  protected abstract void switchToLocal();
  protected abstract void switchToNetwork();

  protected abstract boolean isViewFiltered();

  protected abstract Request requestThumbnail(MediaElement mediaElement, Callback<Bitmap> callback);
  protected abstract Request requestElements(MediaFolder folder, Callback<MediaFolder> callback);
  protected abstract Request requestElementsFromCache(MediaFolder folder, Callback<MediaFolder> callback);
  protected void onMediaElementSelect(MediaElement mediaElement, MediaFolder parentFolder, boolean openFromShelf, boolean startPlay) {
    // default no-op
  };

  /**
   * Takes effect the next time updateAdvices runs, that is, on the next empty-folder update.
   */
  protected void setFilterSourceId(String sourceId) {
    mFilterSource = sourceId;
  }
}
