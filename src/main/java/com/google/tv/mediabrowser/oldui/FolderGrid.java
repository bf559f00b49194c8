/*
 * Shows a MediaFolder's elements in a SmartGridView and delays loading the full detail of each
 * cell until scrolling settles. Each inflated cell carries a MediaElementItem as its tag.
 * mItemElements maps that item to the element currently bound to it, so a thumbnail request can
 * find its element. The key and generic-motion listeners record when the last input arrived.
 * isStabilized compares that time with the current time to choose a short or a long delay.
 * Subclasses supply thumbnails and react to selection. setMediaFolder swaps the data and reloads
 * the adapter.
 */
package com.google.tv.mediabrowser.oldui;

import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import com.google.common.collect.Maps;
import com.google.tv.mediabrowser.EventLogProxy;
import com.google.tv.mediabrowser.R;
import com.google.tv.mediabrowser.data.Callback;
import com.google.tv.mediabrowser.data.MediaElement;
import com.google.tv.mediabrowser.data.MediaFolder;
import com.google.tv.mediabrowser.data.Request;
import com.google.tv.mediabrowser.newui.MediaElementItem;
import com.google.tv.mediabrowser.newui.MediaElementUtils;

import java.util.Map;

public abstract class FolderGrid {



  /**
   * Adapts the current mMediaFolder to the grid. It reads that folder on every call, so it must be
   * reloaded whenever the folder changes.
   */
  final class SmartGridAdapter extends SmartAdapter {

    /**
     * Not read or written by the adapter's own methods.
     */
    final Map<MediaElementItem, Callback<Bitmap>> mThumbnailCallbacks = Maps.newHashMap();

    @Override
    protected int getCount() {
      // With no folder the grid shows nothing, which is how setMediaFolder(null) empties it.
      return mMediaFolder == null ? 0 : mMediaFolder.getElementCount();
    }

    @Override
    protected View newView() {
      final View view = mInflater.inflate(R.layout.media_element_item, null);
      final MediaElementItem item = new MediaElementItem(view) {
        @Override
        protected Request requestThumbnail(Callback<Bitmap> callback) {
          // The element is looked up when the thumbnail is requested, not when the view is
          // created, so the item always asks for whatever element it is bound to at that moment.
          MediaElement element = mItemElements.get(this);
          return FolderGrid.this.requestThumbnail(element, callback);
        }
      };
      item.setSelectable(false);
      // The service-icon flag is applied only when a view is created. Bound views keep the value
      // they were created with.
      item.setServiceIconVisible(mShowServiceIcons);
      view.setTag(item);
      return view;
    }

    @Override
    protected void onBind(final View view, final int position) {
      final MediaElement mediaElement =  mMediaFolder.getElement(position);
      final MediaElementItem item = (MediaElementItem) view.getTag();
      mItemElements.put(item, mediaElement);
      // Sets a lightweight version of the element at once. The full setMediaElement runs later in
      // the delayed task.
      item.setMediaElementSimple(mediaElement);
      // Leaves user time to scroll
      mGridView.postDelayed(
          new Runnable() {
            @Override
            public void run() {
              // The full element is applied only if the view's R.id.content tag still equals the
              // position it was bound for. A view rebound to another row during the delay is
              // therefore not overwritten with a stale element.
              if (Integer.valueOf(position).equals(view.getTag(R.id.content))) {
                item.setMediaElement(mediaElement);
              }
            }
          },
          isStabilized() ? NON_SCROLL_DELAY : SCROLL_DELAY);
    }

    @Override
    protected void onUnbind(View view) {
      MediaElementItem item = (MediaElementItem) view.getTag();
      item.setMediaElement(null);
      // Dropping the mapping keeps the map limited to items that are currently bound.
      mItemElements.remove(item);
    }

    @Override
    protected int getItemType(int position) {
      MediaElement mediaElement = mMediaFolder.getElement(position);
      // Two view types: 1 for elements whose captions are shown, 0 for the rest.
      return MediaElementUtils.showElementCaptions(mediaElement) ? 1 : 0;
    }
  }

  private static final long NON_SCROLL_DELAY = 150L;
  private static final long SCROLL_DELAY = 750L;

  private static final long STABILIZATION_TIME = 500L;

  final Map<MediaElementItem, MediaElement> mItemElements = Maps.newHashMap();

  final SmartGridView mGridView;

  final LayoutInflater mInflater;

  final SmartGridAdapter mSmartGridAdapter;
  MediaFolder mMediaFolder;
  boolean mShowServiceIcons;
  /**
   * Written from input listeners and read in isStabilized. It starts at 0, so a new grid counts as
   * stabilized.
   */
  private volatile long mScrollTimeInMillis;

  public FolderGrid(View view) {
    mGridView = (SmartGridView) view;
    mGridView.setOnGenericMotionListener(new View.OnGenericMotionListener() {
      @Override
      public boolean onGenericMotion(View v, MotionEvent event) {
        mScrollTimeInMillis = System.currentTimeMillis();
        // Returning false only records the time and leaves scrolling to the grid.
        return false;
      }
    });
    mInflater = LayoutInflater.from(mGridView.getContext());
    mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        EventLogProxy.gridItemClicked(mMediaFolder.getUri(), position);

        MediaElement mediaElement = mMediaFolder.getElement(position);
        onMediaElementSelect(mediaElement, false);
      }
    });

    mGridView.setOnKeyListener(new View.OnKeyListener() {

      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        mScrollTimeInMillis = System.currentTimeMillis();
        boolean eventHandled = false;
        int position = mGridView.getSelectedItemPosition();
        if (position != AdapterView.INVALID_POSITION) {
          MediaElement mediaElement = mMediaFolder.getElement(position);
          // Only the ACTION_DOWN of MEDIA_PLAY on a selected item is consumed, as play. Every
          // other key returns false so the grid still handles it.
          if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
              case KeyEvent.KEYCODE_MEDIA_PLAY:
                onMediaElementSelect(mediaElement, true);
                eventHandled = true;
                break;
              default:
                break;
            }
          }
        }
        return eventHandled;
      }
    });

    mSmartGridAdapter = new SmartGridAdapter();
    mGridView.setAdapter(mSmartGridAdapter.getListAdapter());
  }

  public final void setMediaFolder(MediaFolder mediaFolder) {
    mMediaFolder = mediaFolder;
    if (mMediaFolder != null) {
      // The service-icon flag changes only for a non-null folder. A null folder leaves the
      // previous value in place.
      mShowServiceIcons = MediaElementUtils.showElementIcons(mMediaFolder);
    }
    mSmartGridAdapter.reload();
  }

  protected abstract Request requestThumbnail(MediaElement mediaElement, Callback<Bitmap> callback);

  protected void onMediaElementSelect(MediaElement mediaElement, boolean startPlay) {
    // default no-op
  }

  /**
   * Returns whether no scroll or key input happened within the stabilization time.
   *
   * @return whether the grid has stopped scrolling
   */
  private boolean isStabilized() {
    long currentTimeInMs = System.currentTimeMillis();
    return currentTimeInMs > mScrollTimeInMillis + STABILIZATION_TIME;
  }

}
