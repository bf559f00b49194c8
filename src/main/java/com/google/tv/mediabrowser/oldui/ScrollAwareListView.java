/*
 * A ListView that keeps its selection at a fixed offset from the top and reports when scrolling
 * has settled. Every scroll callback or up/down key press records the time and reposts one delayed
 * check. When the check runs, it notifies the listener only if the quiet period has passed since
 * the last recorded scroll. setOnScrollListener is overridden so the internal listener always
 * stays installed and the caller's listener is just forwarded to.
 */
package com.google.tv.mediabrowser.oldui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.AbsListView;
import android.widget.ListView;

public class ScrollAwareListView extends ListView {

  public interface OnScrollStabilizedListener {
    public void onScrollStabilized();
  };

  private Runnable onScrollStabilizedRunnable;
  /**
   * Quiet period in milliseconds: both the delay of the posted check and the age the last scroll
   * must exceed.
   */
  private static final long KEY_TIMEOUT = 750;
  /**
   * Time of the last scroll callback or up/down key press.
   */
  private volatile long scrollTimeInMillis;

  private OnScrollStabilizedListener mOnScrollStabilizedListener;
  private AbsListView.OnScrollListener mWrappedOnScrollListener;
  /**
   * Distance from the list's top, in dp, at which scrollToCenter places the selection.
   */
  private static final int FOCUS_OFFSET_IN_DPI = 190;

  /**
   * Every scroll callback restarts the stability timer before forwarding to the caller's listener.
   */
  private AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
      onScrollStarted();
      // forward it to the wrapped listener.
      if (mWrappedOnScrollListener != null) {
        mWrappedOnScrollListener.onScrollStateChanged(view, scrollState);
      }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
        int totalItemCount) {
      onScrollStarted();
      // forward it to the wrapped listener.
      if (mWrappedOnScrollListener != null) {
        mWrappedOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
      }
    }
  };

  public ScrollAwareListView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  public ScrollAwareListView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public ScrollAwareListView(Context context) {
    super(context);
    init();
  }

  private void init() {
    // Installs the internal listener with no wrapped one yet.
    setOnScrollListener(null);
    onScrollStabilizedRunnable = new Runnable() {
      @Override
      public void run() {
        onScrollStabilized();
      }
    };
  }

  public void setOnScrollStabilizedListener(OnScrollStabilizedListener listener) {
    mOnScrollStabilizedListener = listener;
  }

  public boolean isScrollStabilized() {
    // Strictly greater: a scroll at t=1000 counts as stable from t=1751.
    return System.currentTimeMillis() > scrollTimeInMillis + KEY_TIMEOUT;
  }

  @Override
  public void setOnScrollListener(OnScrollListener l) {
    mWrappedOnScrollListener = l;
    // The framework always receives mScrollListener; passing null removes forwarding but keeps
    // stability tracking.
    super.setOnScrollListener(mScrollListener);
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // Clicking on the DPad/arrow keys will cause scrolling - initiate a check
    // for when it is stable.
    if (event.getAction() == KeyEvent.ACTION_DOWN
        && (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN)) {
      // Recenters using the selection as it was before super handles the key, then restarts the
      // timer.
      scrollToCenter();
      onScrollStarted();
    }
    return super.dispatchKeyEvent(event);
  }

  public void scrollToCenter() {
    float density = getContext().getResources().getDisplayMetrics().density;
    // Example: at density 1.5 the selection sits 285 px from the top.
    int offsetPx = (int) (FOCUS_OFFSET_IN_DPI * density);
    setSelectionFromTop(getSelectedItemPosition(), offsetPx);
  }

  private void postCheck() {
    // Removing first leaves a single pending check, so a burst of scrolls yields one check
    // KEY_TIMEOUT after the last.
    removeCallbacks(onScrollStabilizedRunnable);
    postDelayed(onScrollStabilizedRunnable, KEY_TIMEOUT);
  }

  protected void onScrollStabilized() {
    // The time check skips the notification if a scroll was recorded after this check was posted.
    if (mOnScrollStabilizedListener != null) {
      if (isScrollStabilized()) {
        mOnScrollStabilizedListener.onScrollStabilized();
      } else {
        // Ran at or before the end of the quiet period: check again once it has passed.
        postDelayed(onScrollStabilizedRunnable,
            scrollTimeInMillis + KEY_TIMEOUT + 1 - System.currentTimeMillis());
      }
    }
  }

  protected void onScrollStarted() {
    // cancel pending check, set a new one
    postCheck();
    scrollTimeInMillis = System.currentTimeMillis();
  }

  private boolean onMeasureRunOnce;

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Only the first pass measures children; later passes take the spec sizes as they are,
    // whatever the spec mode.
    if (!onMeasureRunOnce) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      // measure normally only the first time
      onMeasureRunOnce = true;
    } else {
      int specWidth = MeasureSpec.getSize(widthMeasureSpec);
      int specHeight = MeasureSpec.getSize(heightMeasureSpec);
      setMeasuredDimension(specWidth, specHeight);
    }
  }

}
