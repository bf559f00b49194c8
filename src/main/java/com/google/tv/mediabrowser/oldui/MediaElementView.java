/*
 * Shows one photo or video inside a FrameLayout whose layout is inflated on construction. Photos
 * and thumbnails are fetched as bitmaps through DataSourceRequest objects and shown in the
 * inflated ImageView. Videos only record their stream location here and later play in a VideoView
 * supplied from outside. Every load first calls unloadMediaElement, which cancels pending
 * requests, stops playback and hides both views. So setVideoView must be called before any load,
 * and setMessageQueue must be called before loading a video with a callback.
 */
package com.google.tv.mediabrowser.oldui;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import com.google.tv.mediabrowser.MyLog;
import com.google.tv.mediabrowser.R;
import com.google.tv.mediabrowser.data.BasicCallback;
import com.google.tv.mediabrowser.data.Callback;
import com.google.tv.mediabrowser.data.ErrorCode;
import com.google.tv.mediabrowser.data.MediaElement;
import com.google.tv.mediabrowser.data.Photo;
import com.google.tv.mediabrowser.data.Request;
import com.google.tv.mediabrowser.data.Video;
import com.google.tv.mediabrowser.gui.MessageQueue;
import com.google.tv.mediabrowser.newui.DataSourceRequest;

/**
 * View for a single media element (photo or video).
 */
public class MediaElementView extends FrameLayout {
  /**
   * Found in the inflated layout; shows photos and thumbnails and stays hidden while a video is
   * current.
   */
  private ImageView photoView;

  /**
   * Captured by loadVideo and handed to the VideoView only when startVideoPlayback runs.
   */
  private String videoLocation;
  /**
   * Not inflated here: it is set through setVideoView and must be set before any load or unload,
   * since unloadMediaElement stops and hides it.
   */
  private VideoView videoView;
  private MediaElement mMediaElement;
  /**
   * Set true once a thumbnail load finishes, on success or on error; loadMediaElement clears it.
   */
  private boolean thumbnailOnly;

  /**
   * Used only by loadVideo to post the caller's callback.
   */
  private MessageQueue queue;

  /**
   * Kept so cancelLoading can cancel the pending fetch and drop the reference.
   */
  private DataSourceRequest<Bitmap> mThumbnailRequest;
  private DataSourceRequest<Bitmap> mPhotoRequest;

  public MediaElementView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initialize(context);
  }

  public MediaElementView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initialize(context);
  }

  public MediaElementView(Context context) {
    super(context);
    initialize(context);
  }

  private void initialize(Context context) {
    LayoutInflater.from(context).inflate(R.layout.media_element_view, this, true);
    photoView = (ImageView) findViewById(R.id.photo);
  }

  public synchronized void setMessageQueue(MessageQueue queue) {
    this.queue = queue;
  }

  public void setVideoView(VideoView videoView) {
    this.videoView = videoView;
  }

  public synchronized MediaElement getMediaElement() {
    return mMediaElement;
  }

  public synchronized boolean isThumbnailOnly() {
    return thumbnailOnly;
  }

  /**
   * Dispatches on the runtime type; any other MediaElement subclass throws
   * IllegalArgumentException.
   */
  public synchronized void loadMediaElement(MediaElement mediaElement, Runnable callback) {
    if (mediaElement instanceof Photo) {
      loadPhoto((Photo) mediaElement, callback);
    } else if (mediaElement instanceof Video) {
      loadVideo((Video) mediaElement, callback);
    } else {
      throw new IllegalArgumentException("Invalid media element: "
          + mediaElement.getClass().getName());
    }
    // Cleared at once, even though a photo's bitmap may arrive later through its callback.
    thumbnailOnly = false;
  }

  public synchronized void loadThumbnail(final MediaElement mediaElement, final Runnable callback) {
    unloadMediaElement();
    photoView.setVisibility(VISIBLE);

    // Both outcomes set the element and thumbnailOnly and run the callback, so callers carry on
    // the same way after an error.
    Callback<Bitmap> bitmapCallback = new BasicCallback<Bitmap>() {
      @Override
      public void onSuccess(Bitmap result) {
        photoView.setImageBitmap(result);
        // The element is recorded only when the result arrives, so until then getMediaElement
        // returns the null left by unloadMediaElement.
        mMediaElement = mediaElement;
        thumbnailOnly = true;
        if (callback != null) {
          callback.run();
        }
      }

      @Override
      public void onError(ErrorCode error) {
        MyLog.d(MediaElementView.this, "Error loading thumbnail: " + error);
        photoView.setImageBitmap(null);
        mMediaElement = mediaElement;
        thumbnailOnly = true;
        if (callback != null) {
          callback.run();
        }
      }
    };
    // execute supplies the actual fetch through the element's loadThumbnail; the result goes to
    // bitmapCallback above.
    mThumbnailRequest = new DataSourceRequest<Bitmap>(getContext(), bitmapCallback) {
      @Override
      protected Request execute(Callback<Bitmap> callback) {
        return mediaElement.loadThumbnail(callback);
      }
    };
  }

  public synchronized void loadPhoto(final Photo photo, final Runnable callback) {
    unloadMediaElement();
    photoView.setVisibility(VISIBLE);

    Callback<Bitmap> bitmapCallback = new BasicCallback<Bitmap>() {
      @Override
      public void onSuccess(Bitmap result) {
        photoView.setImageBitmap(result);
        mMediaElement = photo;
        if (callback != null) {
          callback.run();
        }
      }

      @Override
      public void onError(ErrorCode error) {
        // Logs, records the element and runs the callback so callers carry on after an error.
        MyLog.d(this, "Error loading photo: " + error);
        mMediaElement = photo;
        if (callback != null) {
          callback.run();
        }
      }
    };
    mPhotoRequest = new DataSourceRequest<Bitmap>(getContext(), bitmapCallback) {
      @Override
      protected Request execute(Callback<Bitmap> callback) {
        return photo.loadPhoto(callback);
      }

    };
  }

  /**
   * Nothing is fetched here. The element and stream location are recorded, and the callback is
   * posted to the queue instead of run inline; if the action is cancelled, the callback is
   * dropped.
   */
  private synchronized void loadVideo(Video video, final Runnable callback) {
    unloadMediaElement();
    mMediaElement = video;
    videoLocation = video.getStreamLocation();
    MyLog.d(this, "Loading video from " + videoLocation);
    if (callback != null) {
      queue.post(new MessageQueue.Action() {

        @Override
        public void execute() {
          callback.run();
        }

        @Override
        public void onCancel() {
          // do nothing
        }
      });
    }
  }

  public synchronized void cancelLoading() {
    if (mThumbnailRequest != null) {
      mThumbnailRequest.cancel();
      mThumbnailRequest = null;
    }
    if (mPhotoRequest != null) {
      mPhotoRequest.cancel();
      mPhotoRequest = null;
    }
  }

  public synchronized void unloadMediaElement() {
    // Pending requests are cancelled before the views are cleared and hidden.
    cancelLoading();

    photoView.setImageBitmap(null);
    videoView.stopPlayback();
    videoView.setVisibility(GONE);
    photoView.setVisibility(GONE);
    mMediaElement = null;
  }

  /**
   * Does nothing unless the current element is a video; the callback runs when playback completes,
   * so it must be non-null.
   */
  public synchronized void startVideoPlayback(final Runnable callback) {
    if (mMediaElement instanceof Video) {
      videoView.setVisibility(VISIBLE);
      videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer vp) {
          callback.run();
        }
      });
      MyLog.v(this, "Loading video");
      videoView.setVideoPath(videoLocation);
      MyLog.v(this, "Starting video");
      videoView.start();
    }
  }

  /**
   * Stops the player and hides it again; photo elements are ignored.
   */
  public synchronized void stopVideoPlayback() {
    if (mMediaElement instanceof Video) {
      videoView.stopPlayback();
      videoView.setVisibility(GONE);
    }
  }

  public synchronized void pauseVideoPlayback() {
    if (mMediaElement instanceof Video) {
      videoView.pause();
    }
  }

  public synchronized void resumeVideoPlayback() {
    if (mMediaElement instanceof Video) {
      videoView.start();
    }
  }
}
