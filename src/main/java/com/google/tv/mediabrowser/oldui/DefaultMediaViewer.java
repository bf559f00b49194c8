/*
 * Shows the elements of one folder by flipping between two element views, so the next element can
 * load off screen while the current one is displayed. It also holds a loading spinner, a replay
 * screen and a gallery stripe of thumbnails. Callers load an element into the hidden view with
 * loadMediaElement or loadThumbnail, then reveal it with showWithAnimation or showImmediately.
 * Each of these first calls cancelAll, which drops queued callbacks, the out-animation listener
 * and the previous step's pending loads. mCurrentMediaViewIndex tracks which of the two views is
 * in front, and video commands act on that view.
 */
package com.google.tv.mediabrowser.oldui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.TextView;
import android.widget.VideoView;
import android.widget.ViewAnimator;

import com.google.tv.mediabrowser.MyLog;
import com.google.tv.mediabrowser.R;
import com.google.tv.mediabrowser.data.MediaElement;
import com.google.tv.mediabrowser.data.MediaFolder;
import com.google.tv.mediabrowser.gui.MessageQueue;
import com.google.tv.mediabrowser.gui.MessageQueues;

/**
 * Media viewer that alternates between two media element views and also holds a loading
 * spinner, a replay view and a thumbnail stripe, using the {@link VideoView} for videos.
 *
 */
public class DefaultMediaViewer extends ViewAnimator implements MediaViewer {
  private static final String TAG = "DefaultMediaViewer";

  private static final long TRANSITION_TIME = 1000L;

  /**
   * Child order is fixed by the layout: children 0 and 1 are the element views, 2 is the spinner
   * screen and 3 is the replay screen.
   */
  private static final int MEDIA_VIEWS_COUNT = 2;
  private static final int SPINNER_VIEW_INDEX = 2;
  private static final int REPLAY_VIEW_INDEX = 3;

  private final MediaElementView[] mMediaViews = new MediaElementView[MEDIA_VIEWS_COUNT];
  private TextView mLoadingTextView;
  private TextView mLoadingPositionView;
  private VideoView mVideoView;
  private MediaFolder mFolder;

  private Gallery mThumbnailStripe;
  private ThumbnailStripeAdapter mThumbnailStripeAdapter;
  /**
   * Index of the front element view, 0 or 1. It is kept while the spinner or replay screen is
   * displayed, so playback and replay still target the last element view.
   */
  private int mCurrentMediaViewIndex = 0;
  /**
   * The element the thumbnail stripe was last moved to.
   */
  private int mPendingElementIndex;

  /**
   * Queue created for this view and handed to both element views; cancelAll clears it.
   */
  private MessageQueue mQueue;

  public DefaultMediaViewer(Context context) {
    super(context);
    initialize(context);
  }

  public DefaultMediaViewer(Context context, AttributeSet attrs) {
    super(context, attrs);
    initialize(context);
  }

  private void initialize(Context context) {
    mQueue = MessageQueues.createQueueForView(this);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    // Requires the first two children to be MediaElementViews; any other layout fails here with a
    // ClassCastException.
    for (int i = 0; i < mMediaViews.length; i++) {
      mMediaViews[i] = (MediaElementView) getChildAt(i);
      mMediaViews[i].setMessageQueue(mQueue);
    }
    mLoadingTextView = (TextView) findViewById(R.id.loading_text);
    mLoadingPositionView = (TextView) findViewById(R.id.loading_position);
    findViewById(R.id.replay).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        startVideoPlayback(null);
      }
    });
  }

  /**
   * Must be called before setFolder or moveThumbnailStripe, which use the stripe and its adapter.
   */
  public void setThumbnailStripe(Gallery thumbnailStripe) {
    mThumbnailStripe = thumbnailStripe;
    mThumbnailStripeAdapter = new ThumbnailStripeAdapter();
    mThumbnailStripe.setAdapter(mThumbnailStripeAdapter);
  }

  public void setVideoView(VideoView videoView) {
    mVideoView = videoView;
    for (MediaElementView mediaView : mMediaViews) {
      mediaView.setVideoView(videoView);
    }
  }

  @Override
  public void setFolder(MediaFolder folder) {
    mFolder = folder;
    // The stripe's count is read from mFolder, so the adapter must be told when the folder
    // changes.
    mThumbnailStripeAdapter.notifyDataSetChanged();
  }

  @Override
  public void showSpinner(int elementIndex) {
    setDisplayedChild(SPINNER_VIEW_INDEX);
    MediaElement mediaElement = mFolder.getElement(elementIndex);
    String text =
        getResources().getString(R.string.slideshow_loading_photo, mediaElement.getName());
    // Passes a one-based position: index 0 of a 12-element folder is formatted with 1 and 12.
    String position = getResources().getString(R.string.slideshow_loading_position,
        elementIndex + 1, mFolder.getElementCount());
    mLoadingTextView.setText(text);
    mLoadingPositionView.setText(position);
  }

  @Override
  public void loadMediaElement(int elementIndex, Runnable onLoad) {
    cancelAll();
    // Loads into the hidden view, so the element on screen stays visible until a show call flips
    // to it.
    int nextMediaViewIndex = getNextMediaViewIndex();
    MyLog.d(TAG, "About to load element " + elementIndex + " into view " + nextMediaViewIndex);
    mMediaViews[nextMediaViewIndex].loadMediaElement(mFolder.getElement(elementIndex), onLoad);
  }

  @Override
  public void loadThumbnail(int elementIndex, Runnable onLoad) {
    cancelAll();
    int nextMediaViewIndex = getNextMediaViewIndex();
    MyLog.d(TAG, "About to load thumbnail of element " + elementIndex + " into view " +
        nextMediaViewIndex);
    mMediaViews[nextMediaViewIndex].loadThumbnail(mFolder.getElement(elementIndex), onLoad);
  }

  @Override
  public void showWithAnimation(int elementIndex, final Runnable onShow) {
    cancelAll();
    // Compares by identity. If the front view already holds this same element, no flip happens and
    // onShow is delivered through mQueue, so a later cancelAll can still drop it.
    if (getCurrentView() instanceof MediaElementView &&
        ((MediaElementView) getCurrentView()).getMediaElement() == mFolder.getElement(elementIndex)) {
      MyLog.d(TAG, "Element " + elementIndex + " is already shown in view " + getDisplayedChild());
      mQueue.post(MessageQueues.createActionForRunnable(onShow));
      return;
    }
    // The listener is registered before the flip starts, so onShow fires when the out animation
    // ends.
    afterShown(elementIndex, onShow);
    setAnimationDuration(TRANSITION_TIME);
    // The flip uses the full one-second animation, replacing any zero duration left by
    // showImmediately.
    setDisplayedChild(getNextMediaViewIndex());
    moveThumbnailStripe(elementIndex);
  }

  /**
   * Switches immediately to the element that is currently loaded.
   */
  @Override
  public void showImmediately(int elementIndex, boolean canBeThumbnail) {
    cancelAll();
    moveThumbnailStripe(elementIndex);
    MediaElement mediaElement = mFolder.getElement(elementIndex);
    if ((getCurrentView() instanceof MediaElementView)) {
      MediaElementView currentView = (MediaElementView) getCurrentView();
      // With canBeThumbnail false, a front view that holds only the thumbnail does not count as
      // shown, and the full element must be in the next view.
      if (currentView.getMediaElement() == mediaElement &&
          (canBeThumbnail || !currentView.isThumbnailOnly())) {
        MyLog.d(TAG, "Element " + elementIndex + " is already shown in view " +
            getDisplayedChild());
        setAnimationDuration(0L);
        return;
      }
    }
    int nextMediaViewIndex = getNextMediaViewIndex();
    MediaElementView nextView = mMediaViews[nextMediaViewIndex];
    // Precondition: the element must already be loaded into the hidden view; otherwise this throws
    // instead of loading it.
    if (nextView.getMediaElement() != mediaElement ||
        (!canBeThumbnail && nextView.isThumbnailOnly())) {
      throw new IllegalArgumentException("Element " + elementIndex + " is not currently loaded.");
    }
    MyLog.d(TAG, "Immediately switching mMediaViews from " + getDisplayedChild() + " to " +
        nextMediaViewIndex + " to show element " + elementIndex);
    setAnimationDuration(0L);
    setDisplayedChild(nextMediaViewIndex);
    afterShown(elementIndex, null);
  }

  private void afterShown(int elementIndex, final Runnable callback) {
    mFolder.getElement(elementIndex);
    // The callback runs at the end of the out animation; without one, it is posted to run after
    // the current message. cancelAll removes this listener, so a superseded show never calls back.
    Animation anim = getOutAnimation();
    if (anim != null) {
      anim.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {}

        @Override
        public void onAnimationRepeat(Animation animation) {}

        @Override
        public void onAnimationEnd(Animation animation) {
          if (callback != null) callback.run();
        }
      });
    } else if (callback != null) {
      post(callback);
    }
  }

  @Override
  public void setDisplayedChild(int whichChild) {
    int prevDisplayedChild = getDisplayedChild();
    super.setDisplayedChild(whichChild);
    int nextDisplayedChild = getDisplayedChild();
    // Stops video on the newly displayed element view whenever the child actually changes.
    if ((nextDisplayedChild != prevDisplayedChild) &&
        (getCurrentView() instanceof MediaElementView)) {
      ((MediaElementView) getCurrentView()).stopVideoPlayback();
    }
    // Only element views update the front index, so showing child 2 or 3 leaves it pointing at the
    // last element view.
    if (nextDisplayedChild < mMediaViews.length) {
      mCurrentMediaViewIndex = whichChild;
    }
  }

  @Override
  public void startVideoPlayback(final Runnable onFinish) {
    // When playback finishes, the video view is hidden and the replay screen shown. Its button
    // stays invisible for two seconds before it appears and takes focus. onFinish runs right away,
    // not after that delay.
    mMediaViews[mCurrentMediaViewIndex].startVideoPlayback(new Runnable() {
      @Override
      public void run() {
        mVideoView.setVisibility(GONE);
        setDisplayedChild(REPLAY_VIEW_INDEX);
        final View replay = findViewById(R.id.replay);
        replay.setVisibility(INVISIBLE);
        replay.postDelayed(new Runnable() {
          @Override
          public void run() {
            replay.setVisibility(VISIBLE);
            replay.requestFocus();
          }
        }, 2000L);
        if (onFinish != null) {
          onFinish.run();
        }
      }
    });
  }

  @Override
  public void pauseVideoPlayback() {
    mMediaViews[mCurrentMediaViewIndex].pauseVideoPlayback();
  }

  @Override
  public void resumeVideoPlayback() {
    mMediaViews[mCurrentMediaViewIndex].resumeVideoPlayback();
  }

  @Override
  public void cancelAll() {
    mQueue.cancelAll();
    Animation anim = getOutAnimation();
    if (anim != null) {
      anim.setAnimationListener(null);
    }
    for (MediaElementView mediaView : mMediaViews) {
      mediaView.cancelLoading();
    }
  }

  public int getPendingElementIndex() {
    return mPendingElementIndex;
  }

  private int getNextMediaViewIndex() {
    // Alternates between 0 and 1: 0 gives 1, and 1 gives (1+1)%2 = 0.
    return (mCurrentMediaViewIndex + 1) % mMediaViews.length;
  }

  private void setAnimationDuration(long duration) {
    // Applies the same duration to both the in and out animations; 0 makes the next flip instant.
    Animation inAnim = getInAnimation();
    Animation outAnim = getOutAnimation();
    if (inAnim != null) {
      inAnim.setDuration(duration);
    }
    if (outAnim != null) {
      outAnim.setDuration(duration);
    }
  }

  public void moveThumbnailStripe(int elementIndex) {
    mPendingElementIndex = elementIndex;
    // Records the index so getPendingElementIndex can report where the stripe is heading.
    mThumbnailStripe.setSelection(elementIndex, true);
  }

  public void destroy() {
    cancelAll();
    // Free all the drawables
    for (MediaElementView mediaView : mMediaViews) {
      // cancelAll has already stopped pending loads before the views are emptied here.
      mediaView.unloadMediaElement();
    }
  }

  private class ThumbnailStripeAdapter extends BaseAdapter {
    @Override
    public int getCount() {
      // The count is 0 until a folder is set, so the stripe can be attached before setFolder.
      return mFolder != null ? mFolder.getElementCount() : 0;
    }

    @Override
    public Object getItem(int position) {
      return null;
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
      // convertView is never reused. Each position gets a new view that fills in its element only
      // on its first window attach and clears it on every detach.
      ThumbnailStripeMediaElementView view =
          new ThumbnailStripeMediaElementView(getContext()) {
            @Override
            protected void onAttachedToWindow() {
              if (getWindowAttachCount() == 1) { // Load only on the first attachment
                loadThumbnail();
              }
              super.onAttachedToWindow();
            }

            @Override
            protected void onDetachedFromWindow() {
              unloadThumbnail();
              super.onDetachedFromWindow();
            }

            private void loadThumbnail() {
              MediaElement mediaElement = mFolder.getElement(position);
              setMediaElement(mediaElement);
            }

            private void unloadThumbnail() {
              setMediaElement(null);
            }
          };
      view.setLayoutParams(new Gallery.LayoutParams(
          getResources().getDimensionPixelSize(R.dimen.slideshow_thumbnail_width),
          getResources().getDimensionPixelSize(R.dimen.slideshow_thumbnail_height)));
      return view;
    }
  }
}
