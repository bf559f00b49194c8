/*
 * Drives the folder page. A ViewAnimator shows one of three children: the media grid, an
 * empty-folder panel or an error panel. A LeonardoFolder draws the grid inside the grid child. Its
 * hooks for selection, installing the element and size are forwarded to this class's own abstract
 * or overridable methods, so a subclass supplies them in one place. setMediaFolder decides which
 * child is shown. saveState and loadState carry the grid position through a Bundle. A restored
 * element id waits in mSelectedElement until a folder that has elements arrives.
 */
package com.google.tv.mediabrowser.leonardo;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.google.tv.libraries.leonardo.Element;
import com.google.tv.libraries.leonardo.LeonardoContext;
import com.google.tv.mediabrowser.R;
import com.google.tv.mediabrowser.data.Callback;
import com.google.tv.mediabrowser.data.MediaElement;
import com.google.tv.mediabrowser.data.MediaFolder;
import com.google.tv.mediabrowser.data.Request;

/**
 * Manages user interaction on the "Folder" page, which is the main page on which the grid of media
 * elements within a folder is displayed.
 */
public abstract class FolderPage {

  protected final AbstractMainActivity mActivity;
  /**
   * Cast without a check. The view passed in must be a ViewAnimator that contains the
   * folder_non_empty, folder_error and folder_empty children, whose positions become the three
   * index fields.
   */
  protected final ViewAnimator mView;
  protected final LeonardoFolder mLeonardoFolder;
  protected final int mErrorViewIndex;
  protected final int mEmptyViewIndex;
  private final View mNonEmptyView;
  protected final int mNonEmptyViewIndex;
  private final Configuration mConfiguration;
  private final EmptyFolderAdviceConfigurator mEmptyFolderAdvices;
  /**
   * Bundle keys shared by saveState and loadState. Changing either string makes state saved under
   * the old key unreadable.
   */
  private final String FOLDER_PAGE_ROW = "fp_row";
  private final String FOLDER_PAGE_COLUMN = "fp_col";

  public FolderPage(AbstractMainActivity activity, LeonardoContext leonardoContext, View view) {
    mActivity = activity;
    mView = (ViewAnimator) view;

    mConfiguration = mActivity.getConfiguration();
    // Looked up before LeonardoFolder is built, because that object installs its focus, motion,
    // click and key listeners on this view.
    mNonEmptyView = mView.findViewById(R.id.folder_non_empty);
    mNonEmptyViewIndex = mView.indexOfChild(mNonEmptyView);
    mLeonardoFolder = new LeonardoFolder(leonardoContext, mNonEmptyView, mConfiguration) {
      @Override
      protected void onMediaElementSelect(
          MediaElement mediaElement, MediaFolder elementFolder, boolean openFromShelf, boolean play) {
        FolderPage.this.onMediaElementSelect(mediaElement, elementFolder, openFromShelf, play);
      }
      @Override
      protected void setLeonardoElement(Element element) {
        FolderPage.this.setLeonardoElement(element);
      }
      @Override
      protected int leonardoWidth() {
        return FolderPage.this.leonardoWidth();
      }
      @Override
      protected int leonardoHeight() {
        return FolderPage.this.leonardoHeight();
      }
    };

    mErrorViewIndex = mView.indexOfChild(mView.findViewById(R.id.folder_error));
    mEmptyViewIndex = mView.indexOfChild(mView.findViewById(R.id.folder_empty));
    mEmptyFolderAdvices = mConfiguration.getEmptyFolderAdvicePresenter();
  }

  // Configuration methods to be called by the subclass.

  public final void setLayout(FolderLayout layout) {
    mLeonardoFolder.setLayout(layout);
  }

  protected abstract int leonardoWidth();

  protected abstract int leonardoHeight();

  // Public methods for use by subclasses.

  public final void setMediaFolder(MediaFolder mediaFolder) {
    // Stored before the refresh because updateFolderView reads the field rather than taking a
    // parameter.
    this.mMediaFolder = mediaFolder;
    updateFolderView();
  }

  // Methods for use by the LeonardoFolder callback interface.

  protected abstract void setLeonardoElement(Element element);

  protected abstract Request requestElements(
      MediaFolder mediaFolder, Callback<MediaFolder> callback);

  protected abstract Request requestThumbnail(MediaElement mediaElement, Callback<Bitmap> callback);

  protected void onMediaElementSelect(
      MediaElement mediaElement, MediaFolder elementFolder,
      boolean openFromShelf, boolean play) {
  }

  // Event handlers

  /**
   * Callback method for whenever the Leonardo view in this FolderPage is resized.
   */
  protected final void onLeonardoResize() {
    mLeonardoFolder.onLeonardoResize();
  }

  public AbstractMainActivity getActivity() {
    return mActivity;
  }

  // utils
  protected abstract boolean isViewFiltered();

  private MediaFolder mMediaFolder;
  private String mSelectedElement;

  public void saveState(Bundle outState) {
    // Both values come from the grid element and are 0 when no folder is shown, so saving an empty
    // page stores position 0,0.
    outState.putInt(FOLDER_PAGE_COLUMN, mLeonardoFolder.getColumn());
    outState.putInt(FOLDER_PAGE_ROW, mLeonardoFolder.getRow());
  }

  public void loadState(Bundle state) {
    // Position is restored only when both keys are present. It takes effect only if the grid
    // already holds a folder, since LeonardoFolder ignores it otherwise.
    if (state.containsKey(FOLDER_PAGE_COLUMN) && state.containsKey(FOLDER_PAGE_ROW)) {
      int column = state.getInt(FOLDER_PAGE_COLUMN, 0);
      int row = state.getInt(FOLDER_PAGE_ROW, 0);
      mLeonardoFolder.setRowAndColumn(row, column);
    }
    if (state.containsKey("elem_id")) {
      // Kept as well as applied at once. If no folder is showing yet the immediate call does
      // nothing, and updateFolderView applies the stored id when a folder with elements arrives.
      mSelectedElement = state.getString("elem_id");
      mLeonardoFolder.setFocusOnElement(mSelectedElement);
    }
  }

  // Unimplemented methods required to be implemented

  public abstract void switchToTab(int defaultTabId);

  public abstract void focusOnAllSources();

  public abstract void showSettings();

  // Helper methods

  private void updateFolderView() {
    // A null folder and a folder with no elements both take the empty branch. For example, a
    // folder whose getElementCount() is 0 shows the empty panel, not an empty grid.
    if ((mMediaFolder != null) && (mMediaFolder.getElementCount() > 0)) {
      mLeonardoFolder.setMediaFolder(mMediaFolder);
      if (mSelectedElement != null) {
        mLeonardoFolder.setFocusOnElement(mSelectedElement);
        // Cleared so the restored focus is applied only once, and later folder changes keep the
        // user's own selection.
        mSelectedElement = null;
      }
      mView.setDisplayedChild(mNonEmptyViewIndex);
    } else {
      // Dropping the folder also hands a null element to setLeonardoElement, so no stale grid
      // remains behind the empty panel.
      mLeonardoFolder.setMediaFolder(null);
      mView.setDisplayedChild(mEmptyViewIndex);
      TextView header = (TextView) mView.findViewById(R.id.folder_is_empty_header);
      // Header and container are looked up from the animator on every call, so both must exist
      // somewhere in its view tree.
      ViewGroup container = (ViewGroup) mView.findViewById(R.id.advice_container);
      mEmptyFolderAdvices.show(mMediaFolder != null ? mMediaFolder.getUri() : null,
          isViewFiltered(), mView.getContext(), header, container, this);
    }
  }

  void switchToError() {
    // The grid is dropped first so the error panel is not backed by the previous folder's element.
    // Focus then goes to the animator itself because the grid child is hidden.
    mLeonardoFolder.setMediaFolder(null);
    mView.setDisplayedChild(mErrorViewIndex);
    mView.requestFocus();
  }

  public final void requestFocus() {
    // Targets the grid child, whose focus listener switches whether the selection is drawn.
    mNonEmptyView.requestFocus();
  }
}
