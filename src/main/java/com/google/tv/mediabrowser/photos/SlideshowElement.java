/*
 * Shows a full-screen slideshow of photos and videos, with a horizontal thumbnail stripe that
 * slides up from below the screen. The constructor wraps each media element in an Item that holds
 * its slide and its thumbnail. It then builds the element tree: the slide area sits under an
 * offset stripe made of a background, a scroller and a focus reticle. Two indices are kept apart:
 * currentThumbnailIndex moves at once on next/previous, while currentSlideIndex follows only when
 * the delayed slide updater fires, so fast navigation doesn't load every slide in between.
 * Thumbnail loading is driven by an ItemLoader whose viewport and buffer follow the scroller
 * position. Subclasses hook in through onReady, showMessage and the other empty protected methods.
 */
package com.google.tv.mediabrowser.photos;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.google.tv.libraries.leonardo.CustomElement;
import com.google.tv.libraries.leonardo.FrameElement;
import com.google.tv.libraries.leonardo.Image;
import com.google.tv.libraries.leonardo.Images;
import com.google.tv.libraries.leonardo.LeonardoContext;
import com.google.tv.libraries.leonardo.ListElement;
import com.google.tv.libraries.leonardo.OffsetElement;
import com.google.tv.libraries.leonardo.SolidElement;
import com.google.tv.libraries.leonardo.StackElement;
import com.google.tv.libraries.leonardo.Transition;
import com.google.tv.libraries.leonardo.common.Size;
import com.google.tv.mediabrowser.MyLog;
import com.google.tv.mediabrowser.R;
import com.google.tv.mediabrowser.data.Callback;
import com.google.tv.mediabrowser.data.ErrorCode;
import com.google.tv.mediabrowser.data.MediaElement;
import com.google.tv.mediabrowser.data.Photo;
import com.google.tv.mediabrowser.data.Request;
import com.google.tv.mediabrowser.data.Video;
import com.google.tv.mediabrowser.leonardo.Configuration;
import com.google.tv.mediabrowser.leonardo.DelayedUpdater;
import com.google.tv.mediabrowser.leonardo.Fitter;
import com.google.tv.mediabrowser.leonardo.FocusLayer;
import com.google.tv.mediabrowser.leonardo.FolderLayout;
import com.google.tv.mediabrowser.leonardo.LeonardoDataSourceRequest;
import com.google.tv.mediabrowser.leonardo.Scroller;
import com.google.tv.mediabrowser.leonardo.ThumbnailElement;
import com.google.tv.mediabrowser.leonardo.ThumbnailElementFactory;
import com.google.tv.mediabrowser.leonardo.util.ItemLoader;

import java.util.List;

public class SlideshowElement extends CustomElement {
  /**
   * Extra pixels below the bottom edge for the hidden stripe, so none of it shows: the hidden
   * offset is size.height + 20.
   */
  private static final int HIDE_THUMBNAILS_MARGIN = 20;
  /**
   * Number of thumbnails kept loaded beyond the visible columns on each side; see
   * updateThumbnailsLoaderViewportAndBuffer.
   */
  private static final int PRELOADED_THUMBNAIL_COUNT_RIGHT = 15;
  private static final int PRELOADED_THUMBNAIL_COUNT_LEFT = 15;
  /**
   * Padding added around the focus reticle; at 0 the reticle covers exactly one thumbnail cell.
   */
  private static final int FOCUS_PADDING = 0;

  private final SlideElement slideElement;
  private final Size size = new Size();
  private final List<Item> items = Lists.newArrayList();
  private final ThumbnailElementFactory thumbnailElementFactory;
  private final ItemLoader thumbnailsLoader;
  private final DelayedUpdater delayedLoadedThumbnailsUpdater;
  private final ListElement thumbnailsPanel;
  private final Scroller thumbnailsScroller;
  private final SolidElement thumbnailsBackground;
  private final FrameElement thumbnailsBackgroundFrame;
  private final FocusLayer focusLayer;
  private final StackElement thumbnailsStripe;
  private final Transition thumbnailsAppearTransition;
  private final OffsetElement thumbnailsAppearOffset;
  private final StackElement thumbnailsPanel2;

  /**
   * Stripe height, taken from the initial element's thumbnail; it sets both the shown offset of
   * the stripe and the reticle height.
   */
  private final int thumbnailsHeight;
  /**
   * True from navigateTo until the delayed slide update fires; while it is set, a finishing slide
   * doesn't advance playback.
   */
  private boolean isNavigating;
  private boolean isPlaying;
  private boolean areThumbnailsPersistent;
  private boolean areThumbnailsShown;
  /**
   * Index of the thumbnail under the reticle; during navigation it can run ahead of
   * currentSlideIndex.
   */
  private int currentThumbnailIndex;
  private int currentSlideIndex;
  private DelayedUpdater delayedSlideUpdater;
  private boolean showsThumbnailsDuringNavigation;
  private boolean didReportOnReady;
  private boolean autoplay;
  private boolean playHintShown;

  private View errorView;

  public SlideshowElement(Context androidContext, LeonardoContext leonardoContext,
      List<MediaElement> mediaElements, MediaElement initialMediaElement, int width, int height,
      Configuration configuration, SurfaceHolder videoSurfaceHolder, boolean autoplay) {
    super(leonardoContext);
    size.set(width, height);

    thumbnailElementFactory = new ThumbnailElementFactory(
        leonardoContext, FolderLayout.STRIPE, configuration,
        configuration.getColumnCount() + 2);
    thumbnailsHeight = thumbnailElementFactory.heightOf(initialMediaElement);

    int mediaElementCount = mediaElements.size();
    // Every loader callback maps an index into items and keeps the load state on that Item. Items
    // are filled by the loop below, before updateThumbnailsLoaderViewportAndBuffer first drives
    // the loader at the end of the constructor.
    thumbnailsLoader = new ItemLoader() {
      @Override protected ItemLoader.ItemState itemState(int itemIndex) {
        return items.get(itemIndex).itemLoaderItemState;
      }

      @Override protected void setItemState(int itemIndex, ItemLoader.ItemState itemState) {
        items.get(itemIndex).itemLoaderItemState = itemState;
      }

      @Override protected void pauseLoadingItem(int itemIndex) {
        items.get(itemIndex).pauseLoading();
      }

      @Override protected void resumeLoadingItem(int itemIndex) {
        items.get(itemIndex).resumeLoading();
      }

      @Override protected void startLoadingItem(int itemIndex) {
        items.get(itemIndex).startLoading();
      }

      @Override protected void cancelLoadingItem(int itemIndex) {
        items.get(itemIndex).cancelLoading();
      }

      @Override protected void unloadItem(int itemIndex) {
        items.get(itemIndex).unload();
      }
    };

    // create slideElement
    slideElement = new SlideElement(leonardoContext, videoSurfaceHolder) {
      @Override protected void willStartShowingSlide() { // called before slide content change
        // The first slide about to be shown triggers onReady, once.
        reportOnReadyIfNotReportedYet();
        willStartShowingSlideSE();
      }
      @Override protected void didShowSlide() { // after slide content change
        // Requests garbage collection right after the content switch, when the previous slide's
        // content is no longer on screen.
        System.gc();
        // Preloads the following slide, wrapping to index 0 after the last, so it is ready when
        // this one finishes.
        slideElement.setPreloadedSlide(nextSlide());
        // Hides the stripe only if the slide just shown is still the selected one; if navigation
        // changed currentSlideIndex meanwhile, the stripe stays.
        if (currentSlide() == slide()) {
          hideThumbnails();
        }
        // Videos start playing as soon as they are shown, even while the slideshow itself is
        // paused.
        if (currentSlide() instanceof VideoSlide) {
          slideElement.setPaused(false);
        }
        showPlayHintIfNotShownYet();
      }
      // On a load failure, the current slide is replaced by an image drawn from the inflated error
      // view, so it still finishes and advances like a normal image slide.
      @Override protected void onSlideLoadError() {
        final MediaElement currentElement = currentMediaElement();
        MyLog.d(this, "Error loading photo: " + currentElement.getUri());
        Image errorImage = new Images.FromView(context(), errorView) {
          @Override protected void prepareView() {
            TextView textView = ((TextView) errorView.findViewById(R.id.error_message));
            // Picks the video or photo string by the element's type and formats the element's name
            // into it.
            int errorMessageId = (currentElement instanceof Video) ?
                R.string.slideshow_error_video : R.string.slideshow_error_photo;
            String errorMessage = context().context().getString(errorMessageId, currentElement.getName());
            textView.setText(errorMessage);
            // Measured exactly at the slideshow size, so the error message fills the whole slide
            // area.
            int widthSpec = View.MeasureSpec.makeMeasureSpec(SlideshowElement.this.size.width,
                View.MeasureSpec.EXACTLY);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(SlideshowElement.this.size.height,
                View.MeasureSpec.EXACTLY);
            errorView.measure(widthSpec, heightSpec);
            errorView.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
          }
        };
        Slide errorSlide = new ImageSlide(slideElement, errorImage) {
          @Override protected void onFinish() {
            onSlideFinish(this);
          }
        };
        slideElement.setSlide(errorSlide);
      }
      @Override protected void didHidSlide() {
        didHideSlied();
      }
    };
    slideElement.setSize(width, height);

    // create items
    for (int i = 0; i < mediaElementCount; ++i) {
      final int index = i;

      // create slide
      final MediaElement mediaElement = mediaElements.get(i);
      final SlideElement.Slide slide;
      if (mediaElement instanceof Photo) {
        final Photo photo = (Photo) mediaElement;
        // Image whose bitmap is loaded from the data source only when the slide element asks for
        // it.
        Image image = new Image(context()) {
          private LeonardoDataSourceRequest<Bitmap> request;

          @Override protected void startLoadingBitmap() {
            request = new LeonardoDataSourceRequest<Bitmap>(context()) {
              @Override protected void onSuccess(Bitmap bitmap) {
                // scale down if needed
                Fitter fitter = new Fitter();
                fitter.containerSize.set(SlideshowElement.this.size);
                fitter.elementSize.set(bitmap.getWidth(), bitmap.getHeight());
                fitter.fit();
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap,
                    (int) fitter.fittingElementSize.width,
                    (int) fitter.fittingElementSize.height, true);
                // When scaling produced a different bitmap, the original is recycled to free its
                // memory and the scaled copy is passed on; otherwise the original is kept.
                if (!bitmap.sameAs(scaledBitmap)) {
                  bitmap.recycle();
                  bitmap = scaledBitmap;
                }
                // notify image
                bitmapLoaded(bitmap);
              }

              @Override protected void onError(ErrorCode errorCode) {
                bitmapLoadError();
              }

              @Override protected Request executeOnDataSource(
                  Callback<Bitmap> callback) {
                return photo.loadPhoto(callback);
              }
            };
          }

          @Override protected void cancelLoadingBitmap() {
            request.cancel();
            request = null;
          }

          // The bitmap is recycled on unload, so this Image owns every bitmap it delivered.
          @Override protected void unloadBitmap(Bitmap bitmap) {
            bitmap.recycle();
          }
        };
        slide = new SlideElement.ImageSlide(slideElement, image) {
          @Override protected void onFinish() {
            onSlideFinish(this);
          }

          // Names the slide by item index and URI for logging.
          @Override public String toString() {
            return "ImageSlide(" + index + ", " + photo.getUri() + ")";
          }
        };
      } else if (mediaElement instanceof Video) {
        final Video video = (Video) mediaElement;
        slide = new SlideElement.VideoSlide(androidContext, slideElement, video.getStreamLocation()) {
          @Override protected void onFinish() {
            onSlideFinish(this);
          }

          @Override public String toString() {
            return "VideoSlide(" + index + ", " + video.getPath() + ")";
          }
        };
      } else {
        // Any other MediaElement type aborts construction.
        throw new IllegalArgumentException(
            "SlideshowElement supports Photos only... at least for now.");
      }

      // create item, thumbnails
      Item item = new Item(mediaElement, slide, i);
      // Thumbnails start inactive; the loader activates them only as they enter its buffer.
      item.thumbnailElement.setActive(false);

      // Matched by identity; if initialMediaElement isn't in the list, both indices stay 0 and the
      // first item is shown.
      if (mediaElement == initialMediaElement) {
        currentThumbnailIndex = items.size();
        currentSlideIndex = items.size();
      }
      items.add(item);

    } // for

    // Inflated once and reused for every load error.
    errorView = LayoutInflater.from(leonardoContext.context()).inflate(R.layout.slideshow_error, null);

    // create delayed updaters
    delayedLoadedThumbnailsUpdater = new DelayedUpdater(leonardoContext) {
      @Override protected void update() {
        updateLoadedThumbnails();
      }
    };
    // Fires once navigation settles: shows the slide under the reticle and ends navigation, which
    // lets playback advance again.
    delayedSlideUpdater = new DelayedUpdater(leonardoContext) {
      @Override protected void update() {
        setSlideIndex(currentThumbnailIndex);
        isNavigating = false;
      }
    };

    // create thumbnail stripe elements
    thumbnailsPanel = new ListElement(leonardoContext);
    thumbnailsPanel.setOrientation(ListElement.Orientation.HORIZONTAL);
    // Thumbnails are laid out edge to edge: item i spans i*itemWidth to (i+1)*itemWidth; with
    // itemWidth 200, item 3 spans 600 to 800.
    int x = 0;
    for (Item item : items) {
      com.google.tv.libraries.leonardo.ListElement.Item thumbnailElementItem =
          new com.google.tv.libraries.leonardo.ListElement.Item(item.thumbnailElement);
      thumbnailElementItem.setStart(x);
      x += thumbnailElementFactory.itemWidth();
      thumbnailElementItem.setEnd(x);
      thumbnailsPanel.addLast(thumbnailElementItem);
    }

    thumbnailsScroller = new Scroller(leonardoContext);
    thumbnailsScroller.setWidth(size.width);
    // Content width is the whole stripe, which sets the range the scroller can scroll over.
    thumbnailsScroller.setElementWidth(mediaElements.size() * thumbnailElementFactory.itemWidth());
    thumbnailsScroller.setElement(thumbnailsPanel);

    thumbnailsBackground = new SolidElement(leonardoContext);
    thumbnailsBackground.setColor(
        leonardoContext.context().getResources().getColor(R.color.main_window_bg));

    thumbnailsBackgroundFrame = new FrameElement(leonardoContext);
    thumbnailsBackgroundFrame.setElement(thumbnailsBackground);
    thumbnailsBackgroundFrame.setFrameLeftTopRightBottom(0, 0, size.width, thumbnailsHeight);

    focusLayer = new FocusLayer(leonardoContext);
    focusLayer.setReticleVisible(true);

    // Stack order puts the background at the back, the thumbnails in the middle and the reticle on
    // top.
    thumbnailsStripe = new StackElement(leonardoContext);
    thumbnailsStripe.addLast(thumbnailsBackgroundFrame);
    thumbnailsStripe.addLast(thumbnailsScroller);
    thumbnailsStripe.addLast(focusLayer);

    thumbnailsAppearTransition = new Transition(leonardoContext);
    thumbnailsAppearTransition.setDuration(0.4f);
    thumbnailsAppearTransition.setTiming(Transition.Timing.EASE_OUT);

    thumbnailsAppearOffset = new OffsetElement(leonardoContext);
    thumbnailsAppearOffset.setElement(thumbnailsStripe);
    // Starts the stripe below the screen, i.e. hidden; showThumbnails moves it to size.height -
    // thumbnailsHeight.
    thumbnailsAppearOffset.setOffsetY(size.height + HIDE_THUMBNAILS_MARGIN);

    // The slide is at the back, with the stripe drawn over it.
    thumbnailsPanel2 = new StackElement(leonardoContext);
    thumbnailsPanel2.addLast(slideElement);
    thumbnailsPanel2.addLast(thumbnailsAppearOffset);

    // set thumbnail and slide indices
    setThumbnailIndex(currentThumbnailIndex);
    setSlideIndex(currentSlideIndex);
    updateThumbnailsLoaderViewportAndBuffer();

    // enable animations
    focusLayer.setAnimationEnabled(true);
    thumbnailsAppearOffset.setOffsetYAnimation(thumbnailsAppearTransition);
    thumbnailsScroller.setScrollLeftAnimationEnabled(true);

    setContentElement(thumbnailsPanel2);
    this.autoplay = autoplay;
    // play() sees autoplay still true here, so autoplay starts without the "started" message.
    if (autoplay) {
      play();
    }
  }

  public final void releaseVideo() {
    slideElement.releaseVideo();
  }

  /**
   * Guards so that onReady is called at most once.
   */
  private void reportOnReadyIfNotReportedYet() {
    if (!didReportOnReady) {
      didReportOnReady = true;
      onReady();
    }
  }

  /**
   * The play hint is considered only once, on the first slide shown, and appears only if that
   * slide is an image and the slideshow is not playing.
   */
  private void showPlayHintIfNotShownYet() {
    if (!playHintShown) {
      playHintShown = true;
      if (!isPlaying && (currentSlide() instanceof SlideElement.ImageSlide)) {
        showMessage(context().context().getString(R.string.slideshow_play_hint));
      }
    }
  }

  protected void onReady() {
  }

  protected void willStartShowingSlideSE() {
  }

  protected void didHideSlied() {
  }

  /**
   * Null when currentSlideIndex is out of range, e.g. with an empty list.
   */
  public final MediaElement currentMediaElement() {
    return currentSlideIndex < items.size() ? items.get(currentSlideIndex).mediaElement : null ;
  }

  /**
   * Called when a slide finishes. While playing and not navigating, advances to the next item,
   * wrapping from the last to 0 (with 5 items, index 4 goes to 0), and refreshes thumbnails only
   * if the stripe is visible. When paused and a video ends, the stripe is shown instead.
   */
  private final void onSlideFinish(SlideElement.Slide slide) {
    if (isPlaying) {
      if (!isNavigating) {
        int slideIndex = (currentSlideIndex + 1) % items.size();
        setThumbnailIndex(slideIndex);
        setSlideIndex(slideIndex);
        if (areThumbnailsShown || areThumbnailsPersistent) {
          updateLoadedThumbnailsDelayed();
        }
      }
    } else if (currentSlide() instanceof SlideElement.VideoSlide) {
      updateLoadedThumbnails();
      showThumbnails();
    }
  }

  public final void play() {
    // The message appears only on a real switch from paused, not for autoplay or on a video;
    // autoplay is cleared so that later calls do show it.
    if (!isPlaying && !autoplay && !(currentSlide() instanceof SlideElement.VideoSlide)) {
      showMessage(context().context().getString(R.string.slideshow_started));
    }
    autoplay = false;
    isPlaying = true;
    slideElement.setPaused(false);
    hideThumbnails();
  }

  /**
   * Resumes the slide element without changing isPlaying or showing a message.
   */
  public final void replay() {
    slideElement.setPaused(false);
    hideThumbnails();
  }

  public final void pause() {
    // The paused message appears only when playing stops on a non-video slide.
    if (isPlaying && !(currentSlide() instanceof SlideElement.VideoSlide)) {
      showMessage(context().context().getString(R.string.slideshow_paused));
    }
    isPlaying = false;
    slideElement.setPaused(true);
  }

  public final boolean isPlaying() {
    return isPlaying;
  }

  /**
   * Moving past the last thumbnail does not wrap; it reveals the stripe instead. With 10 items at
   * index 9, index becomes 10 == size and the thumbnails are shown.
   */
  public final void next() {
    int index = currentThumbnailIndex + 1;
    if (index < items.size()) {
      navigateTo(index);
    } else if (index == items.size()) {
      showThumbnails();
    }
  }

  /**
   * Same at the left end: moving back from index 0 gives -1 and shows the stripe.
   */
  public final void previous() {
    int index = currentThumbnailIndex - 1;
    if (index >= 0) {
      navigateTo(index);
    } else if (index == -1) {
      showThumbnails();
    }
  }

  public final void setSlideDurationSeconds(float slideDurationSeconds) {
    slideElement.setImageSlideDuration(slideDurationSeconds);
  }

  /**
   * In persistent mode the stripe stays on screen, because hideThumbnails then only clears the
   * flag; turning the mode off hides the stripe at once.
   */
  public final void setThumbnailsPersistent(boolean areThumbnailsPersistent) {
    this.areThumbnailsPersistent = areThumbnailsPersistent;
    if (this.areThumbnailsPersistent) {
      if (!areThumbnailsShown) {
        showThumbnails();
      }
    } else {
      hideThumbnails();
    }
  }

  public final boolean areThumbnailsPersistent() {
    return areThumbnailsPersistent;
  }

  /**
   * Moves the stripe so its bottom meets the screen bottom. Loads thumbnails at once unless a
   * delayed load is already pending, which will do it.
   */
  public final void showThumbnails() {
    areThumbnailsShown = true;
    thumbnailsAppearOffset.setOffsetY(size.height - thumbnailsHeight);
    if (!delayedLoadedThumbnailsUpdater.isDelayedUpdateScheduled()) {
      updateLoadedThumbnails();
    }
  }

  /**
   * areThumbnailsShown is cleared even in persistent mode, where the stripe itself stays on
   * screen.
   */
  public final void hideThumbnails() {
    areThumbnailsShown = false;
    if (!areThumbnailsPersistent) {
      thumbnailsAppearOffset.setOffsetY(size.height + HIDE_THUMBNAILS_MARGIN);
    }
  }

  public final boolean areThumbnailsShown() {
    return areThumbnailsShown;
  }

  public final void setShowsThumbnailsDuringNavigation(boolean showsThumbnailsDuringNavigation) {
    this.showsThumbnailsDuringNavigation = showsThumbnailsDuringNavigation;
  }

  public final boolean showsThumbnailsDuringNavigation() {
    return showsThumbnailsDuringNavigation;
  }

  protected void showMessage(String message) {
  }

  /**
   * Moves only the reticle right away; the slide change and full thumbnail loading are deferred to
   * the delayed updaters. The preloaded slide is dropped because the target slide may not be the
   * one that follows.
   */
  private final void navigateTo(int index) {
    if (index != currentThumbnailIndex) {
      isNavigating = true;
      slideElement.setPreloadedSlide(null);
      setThumbnailIndex(index);
      updateLoadedThumbnailsDelayed();
      delayedSlideUpdater.requestDelayedUpdate();
      if (showsThumbnailsDuringNavigation) {
        showThumbnails();
      }
    }
  }

  private final void setThumbnailIndex(int index) {
    currentThumbnailIndex = index;
    updateThumbnailsScroller();
  }

  private final void setSlideIndex(int index) {
    currentSlideIndex = index;
    slideElement.setSlide(currentSlide());
  }

  /**
   * Converts the scroll position into column ranges. E.g. scrollLeft 1000, width 1920, itemWidth
   * 200 gives viewport columns 5 to 14 (2920 / 200) and buffer columns 0 to 29, all clamped to
   * 0..items.size().
   */
  private void updateThumbnailsLoaderViewportAndBuffer() {
    int scrollLeft = thumbnailsScroller.scrollLeft();
    int startViewportX = scrollLeft;
    int endViewportX = startViewportX + size.width;
    int itemWidth = thumbnailElementFactory.itemWidth();
    int startViewportColumn = Math.max(0, startViewportX / itemWidth);
    int endViewportColumn = Math.min(items.size(), endViewportX / itemWidth);
    int startBufferColumn = Math.max(0, startViewportColumn - PRELOADED_THUMBNAIL_COUNT_LEFT);
    int endBufferColumn = Math.min(items.size(), endViewportColumn + PRELOADED_THUMBNAIL_COUNT_RIGHT);
    thumbnailsLoader.setViewportStartIndex(startViewportColumn);
    thumbnailsLoader.setViewportEndIndex(endViewportColumn);
    thumbnailsLoader.setBufferStartIndex(startBufferColumn);
    thumbnailsLoader.setBufferEndIndex(endBufferColumn);
  }

  /**
   * Pauses the loader and applies that at once, so thumbnails still loading are held until the
   * delayed update resumes loading with the new viewport.
   */
  private void updateLoadedThumbnailsDelayed() {
    thumbnailsLoader.setPaused(true);
    thumbnailsLoader.updateItems();
    delayedLoadedThumbnailsUpdater.requestDelayedUpdate();
  }

  /**
   * Recomputes the viewport from the current scroll position, unpauses the loader and applies the
   * new ranges.
   */
  private void updateLoadedThumbnails() {
    updateThumbnailsLoaderViewportAndBuffer();
    thumbnailsLoader.setPaused(false);
    thumbnailsLoader.updateItems();
  }

  /**
   * Centres the target scroll on the middle of the current cell: index 3 with itemWidth 200
   * targets x = 700. The reticle's x is the cell's x minus scrollLeft, which places it over the
   * cell on screen.
   */
  private void updateThumbnailsScroller() {
    thumbnailsScroller.centerTargetScrollLeftTo((currentThumbnailIndex *
        thumbnailElementFactory.itemWidth()) + (thumbnailElementFactory.itemWidth() / 2));
    int scrollLeft = thumbnailsScroller.scrollLeft();
    int reticleLeft = (currentThumbnailIndex * thumbnailElementFactory.itemWidth()) - scrollLeft +
        FOCUS_PADDING;
    int reticleTop = 0 + FOCUS_PADDING;
    int reticleRight = reticleLeft + thumbnailElementFactory.itemWidth() + FOCUS_PADDING;
    int reticleBottom = reticleTop + thumbnailsHeight + FOCUS_PADDING;
    focusLayer.setReticleLeftTopRightBottom(reticleLeft, reticleTop, reticleRight, reticleBottom);
  }

  /**
   * Wraps to the first item after the last.
   */
  private SlideElement.Slide nextSlide() {
    int nextSlideIndex = (currentSlideIndex + 1) % items.size();
    return items.get(nextSlideIndex).slide;
  }

  private SlideElement.Slide currentSlide() {
    return items.get(currentSlideIndex).slide;
  }

  /**
   * Ties a media element to its slide and thumbnail, and holds the loader state that the
   * ItemLoader reads and writes through itemState and setItemState.
   */
  private class Item {
    public final ThumbnailElement thumbnailElement;
    public final MediaElement mediaElement;
    public final SlideElement.Slide slide;

    private final int index;
    private ItemLoader.ItemState itemLoaderItemState = ItemLoader.ItemState.NOT_LOADED;

    public Item(MediaElement mediaElement, SlideElement.Slide slide, int index) {
      this.index = index;
      this.mediaElement = mediaElement;
      this.slide = slide;
      this.thumbnailElement = new ThumbnailElement(thumbnailElementFactory, mediaElement) {
        // Reports completion only if the thumbnail becomes ready while the loader still counts it
        // as LOADING, so readiness after a cancel or unload is ignored.
        @Override protected void onReadyChange() {
          if (isReady()) {
            if (itemLoaderItemState == ItemLoader.ItemState.LOADING) {
              thumbnailsLoader.didLoadItem(index);
            }
          }
        }
      };
    }

    /**
     * A thumbnail that is already ready is reported at once, since no ready change may follow the
     * activation.
     */
    private void startLoading() {
      thumbnailElement.setActive(true);
      if (thumbnailElement.isReady()) {
        thumbnailsLoader.didLoadItem(index);
      }
    }

    /**
     * A thumbnail that is already ready stays active; only unfinished ones are deactivated.
     */
    private void pauseLoading() {
      if (!thumbnailElement.isReady()) {
        thumbnailElement.setActive(false);
      }
    }

    private void resumeLoading() {
      thumbnailElement.setActive(true);
      if (thumbnailElement.isReady()) {
        thumbnailsLoader.didLoadItem(index);
      }
    }

    /**
     * Cancelling and unloading both just deactivate the thumbnail.
     */
    private void cancelLoading() {
      thumbnailElement.setActive(false);
    }

    private void unload() {
      thumbnailElement.setActive(false);
    }
  }
}
