/*
 * Shows one slide at a time, either an image or a video, and cross-fades between slides using a
 * small tree of Leonardo elements. Each Slide moves through a state machine driven by final
 * template methods. Each of these checks the current state, updates it and calls a subclass hook.
 * SlideElement tracks three slides: the target slide, a preloaded one and the displayed one. It
 * chains transitions so that the displayed slide fully hides before the target starts showing.
 * Completion flows back through the two Transitions' onFinish, which call didShow or didHide, and
 * through Slide callbacks into the private didPrepare, preparationFailed, didShow and didHide
 * methods.
 */
package com.google.tv.mediabrowser.photos;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.google.common.base.Preconditions;
import com.google.tv.libraries.leonardo.AlphaElement;
import com.google.tv.libraries.leonardo.BrightnessElement;
import com.google.tv.libraries.leonardo.ColorElement;
import com.google.tv.libraries.leonardo.CustomElement;
import com.google.tv.libraries.leonardo.DelayedTask;
import com.google.tv.libraries.leonardo.FrameElement;
import com.google.tv.libraries.leonardo.Image;
import com.google.tv.libraries.leonardo.ImageElement;
import com.google.tv.libraries.leonardo.LeonardoContext;
import com.google.tv.libraries.leonardo.OffsetElement;
import com.google.tv.libraries.leonardo.SolidElement;
import com.google.tv.libraries.leonardo.Transition;
import com.google.tv.libraries.leonardo.VisibilityElement;
import com.google.tv.libraries.leonardo.common.Size;
import com.google.tv.mediabrowser.MyLog;
import com.google.tv.mediabrowser.leonardo.Fitter;

import java.io.IOException;

/**
 * Base class for muxing the displaying of images and videos in cross-fade
 * transitions.
 */
public class SlideElement extends CustomElement {
  /**
   * Duration given to both the brightness and the alpha transition, so image fades and video fades
   * take equally long.
   */
  public static final float TRANSITION_DURATION = 0.4F;

  //
  // Inner data types
  ///

  private enum SlideState {
    /**
     * Legal moves are INITIAL to PREPARING; PREPARING to PREPARED, PREPARATION_ERROR, or back to
     * INITIAL on cancel; PREPARED to SHOWING to SHOWN to HIDING and back to PREPARED; and PREPARED
     * or PREPARATION_ERROR to INITIAL on unprepare. Each move is guarded by a checkState in Slide.
     */
    INITIAL, // not yet prepared to show
    PREPARING,
    PREPARED, // ready to show
    PREPARATION_ERROR,
    SHOWING, // transitioning to shown
    SHOWN, // on screen
    HIDING // transitioning to hidden
  }

  /**
   * Implements ability to show a slide on the SlideElement.
   */
  public static abstract class Slide {

    /**
     * Package-private so SlideElement can switch on it directly; only the final methods of Slide
     * change it.
     */
    SlideState state = SlideState.INITIAL;
    /**
     * Owner that receives every state callback and whose shared elements, pause flag and video
     * flag the subclasses use.
     */
    final SlideElement slideElement;

    public Slide(SlideElement slideElement) {
      this.slideElement = slideElement;
    }

    //
    // SlideElement interface
    ///

    /**
     * Subclasses call this method to notify the {@link SlideElement} that the
     * slide prepared successfully.
     */
    final void didPrepare() {
      MyLog.v(this, this + ".didPrepare()");
      // Throws IllegalStateException if a subclass reports success twice or after cancelPreparing,
      // so subclasses must detach their load callbacks when cancelled.
      Preconditions.checkState(state == SlideState.PREPARING);
      state = SlideState.PREPARED;
      // The state is set before notifying the owner because SlideElement.didPrepare checks for
      // PREPARED and may call startShowing at once, which requires it.
      slideElement.didPrepare(this);
    }

    /**
     * Subclasses call this method if preparing fails.
     */
    final void preparationFailed() {
      Preconditions.checkState(state == SlideState.PREPARING);
      state = SlideState.PREPARATION_ERROR;
      // The owner raises onSlideLoadError only if this is the target slide and nothing is
      // displayed; otherwise the error is picked up later when the slide becomes the target.
      slideElement.preparationFailed(this);
    }

    /**
     * Called once the showing animation has finished; moves the slide to the
     * Shown state.
     */
    final void didShow() {
      MyLog.v(this, this + ".didShow()");
      Preconditions.checkState(state == SlideState.SHOWING);
      state = SlideState.SHOWN;
      // onShow runs before the owner is told, so for example an ImageSlide's timer is already
      // running when didShowSlide fires.
      onShow();

      // Every slide reports being shown to the SlideElement here.
      slideElement.didShow(this);
    }

    /**
     * Called once the hiding animation has finished; moves the slide back to
     * the Prepared state.
     */
    final void didHide() {
      MyLog.v(this, this + ".didHide()");
      Preconditions.checkState(state == SlideState.HIDING);
      // A hidden slide returns to PREPARED, not INITIAL, so it can be shown again without
      // reloading; the owner unprepares it only when nothing references it.
      state = SlideState.PREPARED;
      onHide();
      // The owner clears displayedSlide and may start showing the next slide within this call.
      slideElement.didHide(this);
    }

    /**
     * Start preparing this slide. Completion is reported via
     * {@link #didPrepare()} or {@link #preparationFailed()}.
     */
    final void startPreparing() {
      MyLog.v(this, this + ".startPreparing()");
      Preconditions.checkState(state == SlideState.INITIAL);
      state = SlideState.PREPARING;
      // doStartPreparing may report completion synchronously, e.g. an already loaded image calls
      // didPrepare before this returns, so the state must be PREPARING first.
      doStartPreparing();
    }

    final void cancelPreparing () {
      MyLog.v(this, this + ".cancelPreparing()");
      Preconditions.checkState(state == SlideState.PREPARING);
      state = SlideState.INITIAL;
      doCancelPreparing();
    }

    /**
     * Starts laying out this slide when the subclass is ready.
     */
    final void layout() {
      MyLog.v(this, this + ".layout()");
      // No state check: SlideElement calls this right before startShowing and on every setSize
      // while this slide is displayed.
      doLayout();
    }

    /**
     * Start the process of showing this slide. Completion is reported via
     * {@link #didShow()}.
     */
    final void startShowing() {
      MyLog.v(this, this + ".startShowing()");

      Preconditions.checkState(state == SlideState.PREPARED);
      state = SlideState.SHOWING;
      // The hook fires before the subclass starts its fade, so an overriding SlideElement sees the
      // slide in SHOWING before any animation.
      slideElement.willStartShowingSlide();
      doStartShowing();
    }

    /**
     * Start the process of hiding this slide. Completion is reported via
     * {@link #didHide()}.
     */
    final void startHiding() {
      MyLog.v(this, this + ".startHiding()");
      Preconditions.checkState(state == SlideState.SHOWN);
      state = SlideState.HIDING;
      doStartHiding();
    }

    final void unprepare() {
      MyLog.v(this, this + ".unprepare()");
      // A slide that is SHOWING, SHOWN or HIDING cannot be unprepared; SlideElement only
      // unprepares slides it is not displaying.
      Preconditions.checkState(state == SlideState.PREPARED ||
          state == SlideState.PREPARATION_ERROR);
      state = SlideState.INITIAL;
      doUnprepare();
    }

    //
    // Subclass interface
    ///

    /**
     * Subclass implementation of {@link #cancelPreparing()}.
     */
    abstract void doCancelPreparing();

    /**
     * Method triggered by {@link #layout()}. It may either resize assets that
     * don't auto-resize or issue new assets.
     */
    abstract void doLayout();

    /**
     * Subclass implementation of {@link #startHiding()}.
     */
    abstract void doStartHiding();

    /**
     * Subclass implementation of {@link #startPreparing()}.
     */
    abstract void doStartPreparing();

    /**
     * Subclass implementation of {@link #startShowing()}.
     */
    abstract void doStartShowing();

    /**
     * Subclass implementation of {@link #unprepare()}.
     */
    abstract void doUnprepare();

    /*
     * Triggered when a slide has been hidden.
     */
    abstract void onHide();

    /**
     * Triggered when the paused state of the SlideElement changes.
     */
    abstract void onPausedChange();

    /**
     * Triggered when a slide has been fully shown.
     */
    abstract void onShow();

    //
    // Helper methods
    ///

    /**
     * Redirects to the {@link #slideElement}.
     */
    final boolean isPaused() {
      // Reads the owner's flag, which starts true until setPaused(false) is called.
      return slideElement.isPaused;
    }

    /**
     * Called when an image's duration timer fires or a video completes; it does nothing here, so
     * advancing the slideshow is left to overrides.
     */
    protected void onFinish() { }

    final boolean isVideoReleased() {
      return slideElement.isVideoReleased;
    }

    /**
     * Empty by default; VideoSlide overrides it to free its player when SlideElement.releaseVideo
     * runs.
     */
    void onVideoRelease() { }

    /**
     * Returns the image that should be waited for before loading, null if
     * none.
     */
    Image imageToPreloadIfAny() {
      // ImageSlide overrides this to return its image.
      return null;
    }
  }

  /**
   * Encapsulates a photo slide for {@link SlideElement}.
   */
  public static class ImageSlide extends Slide {
    private final Image image;
    /**
     * Non-null exactly while the display timer is pending; execute and cancelDurationTask both
     * reset it to null.
     */
    private DelayedTask durationTask;
    /**
     * Wraps the image and moves between the hidden offscreenElement and the visible
     * imageFrameElement; it stays in the tree from doStartPreparing until unprepare or cancel.
     */
    private final ImageElement imageElement;
    private final Runnable didPrepareRunnable;
    private final Runnable preparationFailedRunnable;

    public ImageSlide(SlideElement slideElement, Image image) {
      super(slideElement);
      Preconditions.checkNotNull(image);
      this.image = image;
      imageElement = new ImageElement(image);

      // Both runnables replace the image's load and error handlers with null before reporting, so
      // only one of them takes effect and neither fires a second time.
      didPrepareRunnable = new Runnable() {
        @Override
        public void run() {
          image.onLoad(null);
          image.onError(null);
          didPrepare();
        }
      };
      preparationFailedRunnable = new Runnable() {
        @Override
        public void run() {
          image.onLoad(null);
          image.onError(null);
          preparationFailed();
        }
      };
    }

    @Override
    void doStartPreparing() {
      // The Image elements must be added to the tree so they can be loaded
      // before they are displayed, and therefore before calling didPrepare().
      slideElement.offscreenElement.addChildLast(imageElement);
      // NOT_LOADED waits for the handlers; LOADED and LOAD_ERROR report synchronously, inside
      // startPreparing.
      switch (image.state()) {
      case NOT_LOADED:
        image.onLoad(didPrepareRunnable);
        image.onError(preparationFailedRunnable);
        break;
      case LOADED:
        didPrepare();
        break;
      case LOAD_ERROR:
        preparationFailed();
        break;
      }
    }

    @Override
    void doCancelPreparing() {
      // Removing the element and clearing both handlers means a load that finishes later cannot
      // call didPrepare on a slide back in INITIAL, where checkState would throw.
      slideElement.offscreenElement.removeChild(imageElement);
      image.onLoad(null);
      image.onError(null);
    }

    @Override
    void doLayout() {
      // Layout depends only on the image's own pixel size; see layoutForImageSize for the fitting
      // and centring.
      slideElement.layoutForImageSize(
          image.width(), image.height());
    }

    @Override
    void doStartShowing() {
      // The element is taken out of the offscreen container before being set as the frame's child,
      // since it moves between these two parents.
      slideElement.offscreenElement.removeChild(imageElement);

      slideElement.imageFrameElement.setChild(imageElement);
      // brightnessTransition animates this change to 1; when it finishes, its onFinish sees
      // SHOWING and calls didShow.
      slideElement.imageSlideBrightnessElement.setBrightness(1.0F);
    }

    @Override
    void onShow() {
      // Start the timer, as long as the slideshow isn't paused.
      if (!isPaused())
        startDurationTask();
    }

    @Override
    void doStartHiding() {
      // Fades the image to black through brightnessTransition, whose finish sees HIDING and calls
      // didHide.
      slideElement.imageSlideBrightnessElement.setBrightness(0.0F);

      // Cancelling keeps onFinish from firing after the slide has started to leave.
      if (isDurationTaskRunning())
        cancelDurationTask();
    }

    @Override
    void onHide() {
      // For smooth cross transitions we keep imageElement in the tree until
      // the slide has faded out.
      slideElement.imageFrameElement.setChild(null);
      // Returning the element to the hidden container keeps it in the tree while the slide stays
      // PREPARED, so it can be shown again without reloading.
      slideElement.offscreenElement.addChildLast(imageElement);
    }

    @Override
    void doUnprepare() {
      // Only the element needs removing: in PREPARED or PREPARATION_ERROR the load handlers are
      // already cleared or were never set.
      slideElement.offscreenElement.removeChild(imageElement);
    }

    @Override
    void onPausedChange() {
      // If we're paused, there shouldn't be a duration task running.
      if (isPaused()) {
        if (isDurationTaskRunning())
          cancelDurationTask();
      } else {
        // Otherwise, there can be a duration task running only if the slide is
        // currently in the SHOWN state.
        if (state == SlideState.SHOWN) {
          // If there already is a duration task running because we were just
          // paused, cancel it.
          if (isDurationTaskRunning())
            cancelDurationTask();
          // A resume always gets a full duration: with imageSlideDuration 5, a slide paused after
          // 3 units of display waits a fresh 5 after resuming, not the remaining 2.
          startDurationTask();
        }
      }
    }

    private void startDurationTask() {
      // Guards against two overlapping timers, which would call onFinish twice.
      Preconditions.checkState(durationTask == null);

      // The duration is read now, so setImageSlideDuration only affects timers started afterwards.
      durationTask = new DelayedTask(slideElement.context(),
          slideElement.imageSlideDuration) {
        @Override
        protected void execute() {
          // Cleared before onFinish so that if an override changes slides and doStartHiding runs,
          // it sees no running task and does not cancel.
          durationTask = null;
          onFinish();
        }
      };
    }

    private void cancelDurationTask() {
      Preconditions.checkState(durationTask != null);
      durationTask.cancel();
      durationTask = null;
    }

    private boolean isDurationTaskRunning() {
      return durationTask != null;
    }

    @Override
    final Image imageToPreloadIfAny() {
      return image;
    }
  }

  /**
   * Plays a Video Slide
   */
  public static class VideoSlide extends Slide {
    private final String videoPath;
    /**
     * Null until doStartPreparing, and null again after cancel, unprepare or onVideoRelease.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Non-null only while doStartShowing is waiting for the surface to be created.
     */
    private SurfaceHolder.Callback surfaceHolderCallback;
    private Context context;

    public VideoSlide(Context context, SlideElement slideElement,
        String videoPath) {
      super(slideElement);
      this.context = context;
      Preconditions.checkNotNull(videoPath);
      this.videoPath = videoPath;
    }

    @Override
    void doStartPreparing() {
      // Once video is released no player is created; the slide fails synchronously, so the owner
      // can report onSlideLoadError straight away.
      if (isVideoReleased()) {
        preparationFailed();
      } else {
        mediaPlayer = new MediaPlayer();
        try {
          Uri videoUri = Uri.parse(videoPath);
          // Content URIs go through the Context overload so the content resolver can open them;
          // any other string is passed to MediaPlayer as a path.
          if ("content".equals(videoUri.getScheme())) {
            mediaPlayer.setDataSource(context, videoUri);
          } else {
            mediaPlayer.setDataSource(videoPath);
          }
        } catch (IllegalArgumentException e) {
          // A setDataSource failure ends preparation; the return skips listener setup and
          // prepareAsync.
          preparationFailed();
          return;
        } catch (IllegalStateException e) {
          preparationFailed();
          return;
        } catch (IOException e) {
          preparationFailed();
          return;
        }

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
          @Override
          public void onPrepared(MediaPlayer mp) {
            // Dropping the error listener once prepared keeps a later playback error from calling
            // preparationFailed, which would throw because the state is no longer PREPARING.
            mediaPlayer.setOnErrorListener(null);
            didPrepare();
          }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
          @Override
          public boolean onError(MediaPlayer mp, int what, int extra) {
            mediaPlayer.setOnErrorListener(null);
            preparationFailed();
            // Returning true tells MediaPlayer the error was handled, so it does not also call an
            // OnCompletionListener.
            return true;
          }
        });
        // One of the two listeners above later reports the outcome on the player's callback.
        mediaPlayer.prepareAsync();
      }
    }

    @Override
    final void doCancelPreparing() {
      if (!isVideoReleased()) {
        // After releaseVideo, onVideoRelease has already released and nulled the player, so the
        // player is left alone here.
        mediaPlayer.release();
        mediaPlayer = null;
      }
    }

    @Override
    void doLayout() {
      // TODO: actually do the layout
    }

    @Override
    final void doStartShowing() {
      if (!isVideoReleased()) {
        Surface surface = slideElement.videoSurfaceHolder.getSurface();
        // Playback needs a valid surface; if the holder has none yet, starting is deferred to the
        // callback below.
        if (surface != null && surface.isValid()) {
          try {
            mediaPlayer.setDisplay(slideElement.videoSurfaceHolder);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
              @Override
              public void onCompletion(MediaPlayer mp) {
                onFinish();
              }
            });
            // Playback begins here, during the fade, unless the slideshow is paused.
            if (!isPaused())
              mediaPlayer.start();
          } catch (IllegalArgumentException e) {
            // The failure is only logged; the slide still fades in and reaches SHOWN.
            MyLog.v(this, this + ".doStartShowing() failed: " + e.getMessage());
          }
        } else {
          // Wait for the surface to be created before starting playback.
          surfaceHolderCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
              // The callback removes itself first so it fires once, then doStartShowing runs again
              // with the surface now valid.
              slideElement.videoSurfaceHolder.removeCallback(
                  surfaceHolderCallback);
              surfaceHolderCallback = null;
              doStartShowing();
            }

            @Override
            public void surfaceChanged(
                SurfaceHolder holder, int format, int width, int height) {}

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {}
          };
          slideElement.videoSurfaceHolder.addCallback(surfaceHolderCallback);
        }
      }
      // Runs on every path, so the black layer fades from 1 to 0 through alphaTransition even
      // while waiting for the surface; that transition's finish then calls didShow.
      slideElement.videoSlideAlphaElement.setAlpha(0.0F);
    }

    @Override
    final void onShow() {
      // Start playing immediately after the transition is done.
      // Except if the slideshow was launched paused.
      if (!isPaused() && !isVideoReleased())
        mediaPlayer.start();
    }

    @Override
    final void doStartHiding() {
      if (!isVideoReleased()) {
        // Clearing the completion listener keeps onFinish from firing while the slide fades out or
        // sits PREPARED.
        mediaPlayer.setOnCompletionListener(null);
        mediaPlayer.pause();
      }
      // Fades the black layer back to opaque through alphaTransition; its finish sees HIDING and
      // calls didHide.
      slideElement.videoSlideAlphaElement.setAlpha(1.0F);
    }

    @Override
    final void onHide() {
      if (!isVideoReleased())
        mediaPlayer.setDisplay(null);
    }

    @Override
    final void doUnprepare() {
      if (!isVideoReleased()) {
        mediaPlayer.release();
        mediaPlayer = null;
      }
    }

    @Override
    void onPausedChange() {
      // Pause or start the video if the slide is currently shown.
      if (state == SlideState.SHOWN && !isVideoReleased()) {
        // If we're paused.
        if (isPaused()) {
          // Only a SHOWN slide reacts; a slide still fading in is not paused here.
          mediaPlayer.pause();
        } else {
          mediaPlayer.start();
        }
      }
    }

    @Override
    void onVideoRelease() {
      // The player may already be null if preparation was cancelled or the slide was unprepared.
      if (mediaPlayer != null) {
        mediaPlayer.release();
        mediaPlayer = null;
      }
      if (surfaceHolderCallback != null)
        slideElement.videoSurfaceHolder.removeCallback(surfaceHolderCallback);
    }
  }

  //
  // Implementation
  ///

  private final FrameElement imageFrameElement;
  /**
   * Animates imageSlideBrightnessElement. Its onFinish and that of alphaTransition use the same
   * dispatch on displayedSlide's state.
   */
  private final Transition brightnessTransition;
  private final Transition alphaTransition;
  private final OffsetElement centerElement;
  /**
   * Opacity of the solid black layer: 1 covers what lies beneath it, 0 reveals it. VideoSlide
   * animates it.
   */
  private final AlphaElement videoSlideAlphaElement;
  /**
   * Brightness of the image frame, starting at 0; ImageSlide animates it between 0 and 1.
   */
  private final BrightnessElement imageSlideBrightnessElement;
  /**
   * Last size passed to setSize, used as the container for fitting and centring.
   */
  private final Size size = new Size();
  private final Fitter fitter;
  /**
   * Set to null by releaseVideo after the slides have dropped their callbacks.
   */
  private SurfaceHolder videoSurfaceHolder;

  private boolean isVideoReleased;
  /**
   * Starts true, so image timers do not run until setPaused(false).
   */
  private boolean isPaused = true;
  private float imageSlideDuration = 5.0F;
  /**
   * Target slide requested by setSlide, the one the element settles on once transitions finish.
   */
  private Slide slide;
  /**
   * Slide being prepared ahead of time; checkSlideStates requires it never to be INITIAL.
   */
  private Slide preloadedSlide;
  /**
   * The one slide that is SHOWING, SHOWN or HIDING, or null between a finished hide and the next
   * show.
   */
  private Slide displayedSlide;
  /**
   * Hidden container that keeps image elements in the tree so they load while not visible.
   */
  private final VisibilityElement offscreenElement;

  /**
   * Create a slide that crossfades with other slides using Leonardo
   * elements and transitions.
   */
  public SlideElement(LeonardoContext ctx, SurfaceHolder surfaceHolder) {
    super(ctx);

    videoSurfaceHolder = surfaceHolder;

    imageFrameElement = new FrameElement(ctx);

    brightnessTransition = new Transition(ctx) {
      {
        setTiming(Transition.Timing.EASE_IN_OUT);
        setDuration(TRANSITION_DURATION);
      }

      @Override
      protected void onFinish() {
        Preconditions.checkState(displayedSlide != null);
        // Any state other than SHOWING or HIDING throws, so this transition may only run for a
        // fade started by startShowing or startHiding.
        switch (displayedSlide.state) {
        case SHOWING:
          displayedSlide.didShow();
          break;
        case HIDING:
          displayedSlide.didHide();
          break;
        default:
          throw new IllegalStateException();
        }
      }
    };
    alphaTransition = new Transition(ctx) {
      {
        setTiming(Transition.Timing.EASE_IN_OUT);
        setDuration(TRANSITION_DURATION);
      }

      @Override
      protected void onFinish() {
        Preconditions.checkState(displayedSlide != null);
        switch (displayedSlide.state) {
        case SHOWING:
          displayedSlide.didShow();
          break;
        case HIDING:
          displayedSlide.didHide();
          break;
        default:
          throw new IllegalStateException();
        }
      }
    };

    // The frame is offset to the container centre by centerElement, and the brightness element
    // wraps both.
    centerElement = new OffsetElement(imageFrameElement);
    imageSlideBrightnessElement = new BrightnessElement(centerElement, 0);
    imageSlideBrightnessElement.setBrightnessAnimation(brightnessTransition);

    fitter = new Fitter();

    SolidElement solidElement = new SolidElement(ctx);
    ColorElement solidBlackElement = new ColorElement(solidElement, 0xFF000000);
    // The black layer starts fully opaque, hiding what is beneath it until a video slide fades it
    // out.
    videoSlideAlphaElement = new AlphaElement(solidBlackElement, 1);

    videoSlideAlphaElement.setAlphaAnimation(alphaTransition);

    offscreenElement = new VisibilityElement(ctx);
    // Being HIDDEN, this container loads its children without drawing them.
    offscreenElement.setVisibility(VisibilityElement.Visibility.HIDDEN);
    addCustomChildLast(offscreenElement);

    // imageSlideBrightnessElement is added last for cross-fading over opaque video slides.
    addCustomChildLast(videoSlideAlphaElement);
    // Added last so images draw over the black layer and can cross-fade over video.
    addCustomChildLast(imageSlideBrightnessElement);
  }
  
  public final void releaseVideo() { 
    // A second call throws.
    Preconditions.checkState(!isVideoReleased);
    
    // The flag is set first so every later video step checks it and skips the player.
    isVideoReleased = true;
    
    if (displayedSlide != null) {
      displayedSlide.onVideoRelease();
    }
    // The check avoids releasing the same slide twice when it is both displayed and preloaded.
    if (preloadedSlide != null && preloadedSlide != displayedSlide) {
      preloadedSlide.onVideoRelease();
    }
    if (slide != null && slide != displayedSlide && slide != preloadedSlide) {
      slide.onVideoRelease();
    }
    // Nulled only after the slides have used the holder to remove any pending callback.
    videoSurfaceHolder = null;
  }

  /**
   * Adjust our width and height. The slide is centered and resized to fit
   * within this area.
   */
  public final void setSize(int width, int height) {

    size.width = width;
    size.height = height;
    // Only the displayed slide is laid out now; others are laid out right before startShowing.
    if (displayedSlide != null)
      displayedSlide.layout();
  }

  //
  // Public Interface
  ///

  /**
   * Prevents videos from playing and stops the slide duration for images.
   */
  public final void setPaused(boolean isPaused) {
    this.isPaused = isPaused;
    if (displayedSlide != null) {
      // Only the displayed slide reacts; other slides read isPaused when they are shown.
      displayedSlide.onPausedChange();
    }
  }

  public final boolean isPaused() {
    return isPaused;
  }

  /**
   * Specify the duration for each image slide.
   */
  public final void setImageSlideDuration(float duration) {
    imageSlideDuration = duration;
  }

  public final Slide slide() {
    return slide;
  }

  /**
   * Set the slide for the element to show and unprepare the preexisting
   * slide. If the next slide is already prepared, make the switch
   * immediate. Otherwise, show only when prepared. Provide no slide to fade to
   * nothing. The displayed slide fades out before the next one fades in.
   * Slides are always automatically resized and centered within the size of
   * SlideElement.
   */
  public final void setSlide(Slide newSlide) {
    // Setting the same slide again only runs the invariant check.
    if (newSlide != slide) {
      Slide oldSlide = slide;
      if (oldSlide != null &&
          oldSlide != displayedSlide && oldSlide != preloadedSlide) {
        switch (oldSlide.state) {
        case INITIAL:
          break;
        case PREPARING:
          oldSlide.cancelPreparing();
          break;
        case PREPARED:
        case PREPARATION_ERROR:
          oldSlide.unprepare();
          break;
        // SHOWING, SHOWN or HIDING cannot occur here, since only displayedSlide is in those
        // states.
        default:
          throw new IllegalStateException();
        }
      }

      slide = newSlide;
      if (slide != null || displayedSlide != null) {
        if (displayedSlide == null) {
          // The displayed slide is the one we end up with after all slides
          // have finished transitioning.
          switch (slide.state) {
          case INITIAL:
            // startPreparing may synchronously reach didPrepare, which shows the slide before this
            // returns.
            slide.startPreparing();
            break;
          // didPrepare shows it once ready.
          case PREPARING:
            // This is the null case.
            break;
          case PREPARED:
            // An already prepared slide, such as a preloaded one, is shown at once.
            displayedSlide = slide;
            slide.layout();
            slide.startShowing();
            break;
          case PREPARATION_ERROR:
            onSlideLoadError();
            break;
          default:
            throw new IllegalStateException();
          }
        } else {
          // If the displayed slide is still transitioning, we let it finish
          // its transition and schedule its transition to be followed by the
          // preparation of the proposed slide.
          //
          // Therefore, it's only if the previous animation is done that we start
          // hiding the displayed slide and start displaying this new one.
          switch (displayedSlide.state) {
          // When the current fade ends, didShow hides a slide that is no longer the target, and
          // didHide then brings in the new target.
          case SHOWING:
          case HIDING:
            // This is the null case
            break;
          case SHOWN:
            // The hide's finish calls didHide, which prepares or shows the new target.
            displayedSlide.startHiding();
            break;
          default:
            throw new IllegalStateException();
          }
        }
      }
    }
    checkSlideStates();
  }

  //
  // Events
  //

  /**
   * Triggered from {@link #didShow(Slide)} once the current slide has been
   * fully shown.
   */
  protected void didShowSlide() {
  }

  /**
   * Triggered from {@link Slide#startShowing()} right before the slide
   * transitioning animation is applied on it.
   */
  protected void willStartShowingSlide() {
  }

  /**
   * Triggered from {@link #didHide(Slide)} after the slide was hidden.
   */
  protected void didHidSlide() {
  }

  /**
   * Triggered when the slide we wanted to display failed to prepare.
   */
  protected void onSlideLoadError() {
  }

  /**
   * Set the slide element tree for the slide that is the next candidate to show
   * given user inputs and existing state. This element will prepare itself so
   * that a slide change will show up nearly instantaneously.
   */
  public final void setPreloadedSlide(Slide newPreloadedSlide) {
    if (preloadedSlide != newPreloadedSlide) {
      // The old preloaded slide is torn down only if it is neither displayed nor the target.
      if (preloadedSlide != null &&
          preloadedSlide != displayedSlide && preloadedSlide != slide)
        switch (preloadedSlide.state) {
        case PREPARING:
          preloadedSlide.cancelPreparing();
          break;
        case PREPARED:
        case PREPARATION_ERROR:
          preloadedSlide.unprepare();
          break;
        default:
          // INITIAL cannot occur here because checkSlideStates forbids it for a preloaded slide.
          throw new IllegalStateException();
        }
      preloadedSlide = newPreloadedSlide;
      // A slide that is already preparing or prepared is kept as it is.
      if (preloadedSlide != null)
        if (preloadedSlide.state == SlideState.INITIAL)
          preloadedSlide.startPreparing();
    }
    checkSlideStates();
  }

  final void layoutForImageSize(int width, int height) {
    fitter.containerSize.set(size);
    fitter.elementSize.set(width, height);
    fitter.fit();
    // Half of the fitted size, used to centre the frame on its origin.
    int x1 = (int) (fitter.fittingElementSize.width / 2);
    int y1 = (int) (fitter.fittingElementSize.height / 2);
    // Example: if the fit gives 800x600 in a 1920x1080 container, x1 is 400 and y1 is 300, so the
    // frame is (-400, -300, 400, 300).
    imageFrameElement.setFrameLeftTopRightBottom(
        -x1,
        -y1,
        -x1 + (int) fitter.fittingElementSize.width,
        -y1 + (int) fitter.fittingElementSize.height);
    // Continuing the example, the offset is (960, 540), so the image spans 560 to 1360
    // horizontally and 240 to 840 vertically.
    centerElement.setOffsetXY(size.width/2, size.height/2);
  }

  //
  // Internal slide state
  ///

  /**
   * Brings slide into foreground if it's ready. Called from
   * {@link Slide#didPrepare()}
   * @param preparedSlide Newly prepared slide
   */
  private void didPrepare(Slide preparedSlide) {
    Preconditions.checkNotNull(preparedSlide);
    Preconditions.checkState(preparedSlide.state == SlideState.PREPARED);

    // A preloaded slide that finishes preparing stays PREPARED until setSlide makes it the target.
    if (preparedSlide == slide && displayedSlide == null) {
      displayedSlide = slide;
      slide.layout();
      slide.startShowing();
    }

    checkSlideStates();
  }

  /**
   * Triggered by {@link Slide#preparationFailed()}.
   */
  private void preparationFailed(Slide failedSlide) {
    Preconditions.checkNotNull(failedSlide);
    Preconditions.checkState(failedSlide.state == SlideState.PREPARATION_ERROR);

    // Errors on the preloaded slide are reported later, when setSlide or didHide finds the target
    // in PREPARATION_ERROR.
    if (failedSlide == slide && displayedSlide == null)
      onSlideLoadError();
    checkSlideStates();
  }

  /**
   * Triggered when a slide has been fully made visible. Immediately
   * starts the hiding process when the newly visible slide is
   * not the next one in line to show, which could be only the 
   * {@link #slide}.
   */
  private void didShow(Slide shownSlide) {
    Preconditions.checkNotNull(shownSlide);
    Preconditions.checkState(shownSlide == displayedSlide);

    // A slide replaced during its fade-in is hidden immediately, and only the target triggers
    // didShowSlide.
    if (shownSlide != slide)
      shownSlide.startHiding();
    else
      didShowSlide();
    checkSlideStates();
  }

  /**
   * Triggered when a slide has been fully hidden.
   */
  private void didHide(Slide hiddenSlide) {
    Preconditions.checkNotNull(hiddenSlide);
    Preconditions.checkState(hiddenSlide == displayedSlide);

    // Cleared first so the target can become displayedSlide below.
    displayedSlide = null;

    // Unprepare the slide if it's not preloaded or the active one.
    if (hiddenSlide != slide && hiddenSlide != preloadedSlide)
      hiddenSlide.unprepare();

    // The hook runs after any unprepare and before the next slide starts.
    didHidSlide();

    if (slide != null)
      switch (slide.state) {
      // startPreparing may show the slide synchronously through didPrepare.
      case INITIAL:
        slide.startPreparing();
        break;
      case PREPARING:
        // Wait for later state.
        break;
      case PREPARED:
        displayedSlide = slide;
        slide.layout();
        slide.startShowing();
        break;
      case PREPARATION_ERROR:
        onSlideLoadError();
        break;
      default:
        throw new IllegalStateException();
      }

    checkSlideStates();
  }

  /**
   * Enforces three invariants: the preloaded slide is never INITIAL; the displayed slide is never
   * INITIAL, PREPARING or PREPARATION_ERROR; and when nothing is displayed the target is not
   * INITIAL.
   */
  private void checkSlideStates() {
    if (preloadedSlide != null)
      Preconditions.checkState(preloadedSlide.state != SlideState.INITIAL);

    if (displayedSlide != null)
      Preconditions.checkState(displayedSlide.state != SlideState.INITIAL &&
          displayedSlide.state != SlideState.PREPARING &&
          displayedSlide.state != SlideState.PREPARATION_ERROR);

    if (slide != null && displayedSlide == null)
      Preconditions.checkState(slide.state != SlideState.INITIAL);
  }
}
