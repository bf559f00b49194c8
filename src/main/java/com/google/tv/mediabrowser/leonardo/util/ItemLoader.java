package com.google.tv.mediabrowser.leonardo.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Loads the items of a scrolling list by index. The owner keeps each item's state and does the
 * loading through the hooks; the loader decides which items load, pause, resume, cancel and unload.
 * The setters only store; updateItems applies them. Ends are exclusive.
 */
public abstract class ItemLoader {
  public enum ItemState {
    NOT_LOADED,
    LOADING,
    PAUSED,
    LOADED
  }

  /**
   * Indices whose state this loader has moved away from NOT_LOADED.
   */
  private final Set<Integer> mTouchedIndices = new HashSet<Integer>();
  private int mViewportStartIndex;
  private int mViewportEndIndex;
  private int mBufferStartIndex;
  private int mBufferEndIndex;
  private boolean mPaused;

  protected abstract ItemState itemState(int index);

  protected abstract void setItemState(int index, ItemState itemState);

  protected abstract void startLoadingItem(int index);

  protected abstract void pauseLoadingItem(int index);

  protected abstract void resumeLoadingItem(int index);

  protected abstract void cancelLoadingItem(int index);

  protected abstract void unloadItem(int index);

  /**
   * Reports that an item finished loading; only an item still LOADING becomes LOADED.
   */
  public void didLoadItem(int index) {
    if (itemState(index) == ItemState.LOADING) {
      setItemState(index, ItemState.LOADED);
    }
  }

  public void setViewportStartIndex(int index) {
    mViewportStartIndex = index;
  }

  public void setViewportEndIndex(int index) {
    mViewportEndIndex = index;
  }

  public void setBufferStartIndex(int index) {
    mBufferStartIndex = index;
  }

  public void setBufferEndIndex(int index) {
    mBufferEndIndex = index;
  }

  public void setPaused(boolean paused) {
    mPaused = paused;
  }

  /**
   * Cancels or unloads the touched items outside the buffer. Inside it, pauses the loading items
   * while paused; otherwise resumes the paused ones and starts the rest, the viewport first, then
   * the buffer nearest the viewport first. Loads run side by side, so an item that never reports
   * holds no other back.
   */
  public void updateItems() {
    for (int index : new ArrayList<Integer>(mTouchedIndices)) {
      if (index < mBufferStartIndex || index >= mBufferEndIndex) {
        ItemState itemState = itemState(index);
        mTouchedIndices.remove(index);
        setItemState(index, ItemState.NOT_LOADED);
        if (itemState == ItemState.LOADING || itemState == ItemState.PAUSED) {
          cancelLoadingItem(index);
        } else if (itemState == ItemState.LOADED) {
          unloadItem(index);
        }
      }
    }

    for (int index : bufferIndicesInLoadOrder()) {
      ItemState itemState = itemState(index);
      if (mPaused) {
        if (itemState == ItemState.LOADING) {
          setItemState(index, ItemState.PAUSED);
          pauseLoadingItem(index);
        }
      } else if (itemState == ItemState.PAUSED) {
        setItemState(index, ItemState.LOADING);
        resumeLoadingItem(index);
      } else if (itemState == ItemState.NOT_LOADED) {
        mTouchedIndices.add(index);
        setItemState(index, ItemState.LOADING);
        startLoadingItem(index);
      }
    }
  }

  /**
   * The viewport's indices in order, then the buffer's others by distance from the viewport, the
   * one after it before the one before it. Only indices inside the buffer are given.
   */
  private List<Integer> bufferIndicesInLoadOrder() {
    List<Integer> indices = new ArrayList<Integer>();
    int start = Math.max(mViewportStartIndex, mBufferStartIndex);
    int end = Math.min(mViewportEndIndex, mBufferEndIndex);
    if (start >= end) {
      // No viewport inside the buffer: the buffer loads from its start.
      start = mBufferStartIndex;
      end = mBufferStartIndex;
    }
    for (int index = start; index < end; index++) {
      indices.add(index);
    }
    for (int after = end, before = start - 1;
        after < mBufferEndIndex || before >= mBufferStartIndex; after++, before--) {
      if (after < mBufferEndIndex) {
        indices.add(after);
      }
      if (before >= mBufferStartIndex) {
        indices.add(before);
      }
    }
    return indices;
  }
}
