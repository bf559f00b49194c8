/*
 * Shows a rotating mosaic of up to six photos on a Leonardo stack, with a focus reticle and
 * delayed captions driven by remote keys or touch. onStart first restores one cached photo from
 * disk and starts the photo provider. Once the provider has at least six photos, it loads the
 * first new image. Each later transition either adds images until six are on screen, or slides the
 * two oldest off and loads two replacements. mImages is the ordered layout list shared by draw,
 * transition, promote and the key listener, and its order decides each photo's slot. Timers for
 * transition, caption and focus hiding are rearmed on every focus move and cancelled on pause or
 * stop, and onPause writes the last fully loaded photo and its bitmap back to the cache file.
 */
package com.google.tv.mediabrowser.home;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.tv.libraries.leonardo.DelayedTask;
import com.google.tv.libraries.leonardo.Image;
import com.google.tv.libraries.leonardo.PaddingElement;
import com.google.tv.libraries.leonardo.StackElement;
import com.google.tv.libraries.leonardo.Task;
import com.google.tv.mediabrowser.MyLog;
import com.google.tv.mediabrowser.R;
import com.google.tv.mediabrowser.data.MediaFolder;
import com.google.tv.mediabrowser.data.Photo;
import com.google.tv.mediabrowser.data.service.ServiceElement;
import com.google.tv.mediabrowser.data.service.ServiceFolder;
import com.google.tv.mediabrowser.data.service.ServicePhoto;
import com.google.tv.mediabrowser.leonardo.ContentFragment;
import com.google.tv.mediabrowser.leonardo.FocusLayer;
import com.google.tv.mediabrowser.leonardo.util.UnitConverter;
import com.google.tv.mediabrowser.photos.DataItemMappingFunction;
import com.google.tv.mediabrowser.photos.MainActivity;
import com.google.tv.mediabrowser.service.DataItem;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Random;

/**
 * The fragment that displays data on the home page
 */
public class HomeFragment extends ContentFragment {

  /** Seconds until home screen transitions to next photo */
  private static final float TRANSITION_PERIOD = 6;
  /** Number of photos displayed in the home screen */
  private static final int PHOTOS_COUNT = 6;
  /** How long in seconds to wait before hiding the focus */
  private static final float FOCUS_TIMEOUT = 5f;
  /** How long in seconds to wait caption of selected photo to appear */
  private static final float CAPTION_DELAY = 1;
  /** How many DPs to pad the reticle with */
  private static final int RETICLE_PADDING = 1;
  /** Name of the cache file */
  private static final String HOME_CACHE_FILE = "home.cache";
  /** Factory for generating caption images */
  private HomePhotoCaptionFactory mCaptionFactory;
  /** File where home screen state is being cahced */
  private File mCacheDir;
  /** Top element containing all the photos */
  private StackElement mStack;
  /** List of all photo elements that are being added to the stack */
  private LinkedList<HomePhotoElement> mImages = Lists.newLinkedList();
  /** Timer which controls transitions of the layout */
  private DelayedTask mTransitionTask;
  /** Create Timer which controls the displaying of caption image */
  private DelayedTask mCaptionShow;
  /** Timer which controls lingering of the focus */
  private DelayedTask mFocusHide;
  /** The view which displays a reticle around focused image */
  private FocusLayer mFocus;
  /** KeyListener which handles intercepts key events */
  private HomeScreenKeyListener mKeyListener;
  /** Last image element which had the focus */
  private HomePhotoElement mLastSelected;
  /** Flag indicating whether first 6 photos have been loaded */
  private boolean mInited;
  /** Provider of the photos that are displayed on this screen */
  private HomePhotoProvider mPhotoProvider;
  /** Initalization task that should not run before service data has finished being refreshed */
  private Task mInitalTask;
  /** Flag indicating whether dimensions have been set */
  private boolean mFirstResize;
  /** Image view which is used to extract photo for saving */
  private HomePhotoElement mImageToSave;
  /** Bitmap which is used for storing the current home screen state */
  private Bitmap mBitmapToSave;
  /** Photo description which is currently being saved in background */
  private SerializablePhoto mPhotoBeingSaved;

  /**
   * Supplies the random boolean handed to each new HomePhotoElement, including the one restored
   * from the cache.
   */
  private Random mRandom = new Random();

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    // Fails early because later code casts getMainActivity() to MainActivity and dereferences it.
    if (getMainActivity() == null) {
      throw new IllegalStateException("Main activity is null");
    }

    // Despite its name, mCacheDir is the path of the single cache file inside the app cache
    // directory; loadState reads it and saveState overwrites it.
    mCacheDir = new File(getActivity().getCacheDir(), HOME_CACHE_FILE);

    mStack = new StackElement(leonardoContext());
    PaddingElement element = new PaddingElement(mStack);
    element.setPaddingLeftTopRightBottom(2, 2, 2, 2);
    setLeonardoElement(element);

    mFocus = new FocusLayer(leonardoContext(), R.drawable.focus_transparent_bg);
    mFocus.setAnimationEnabled(true);
    // The focus layer is added last, and every reset of the stack (onStop, loadStateCallback)
    // re-adds it last, while photos are always inserted with addChildFirst, so mFocus stays the
    // final child.
    mStack.addChildLast(mFocus);

    final LinearLayout mainView = new LinearLayout(getActivity());

    mainView.setFocusable(true);
    // Taking focus at once lets key events reach HomeScreenKeyListener without a first selection.
    mainView.requestFocus();
    mainView.setOnKeyListener(mKeyListener = new HomeScreenKeyListener(this));
    mainView.setOnTouchListener(new View.OnTouchListener() {

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // Only the initial press is hit-tested. The first element containing the point wins, and
        // its parent folder opens positioned at that photo; moves and releases are not consumed.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
          for (HomePhotoElement element : mImages) {
            if (element.isAtPosition((int) event.getX(), (int) event.getY())) {
              openMediaFolder(element.getPhoto().getParentFolder(), element.getPhoto());
              return true;
            }
          }
          return false;
        }
        return false;
      }
    });
    mainView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        // Gaining focus replays a DPAD_RIGHT press through the key listener so the reticle lands
        // on an image. Losing focus hides it but keeps its rectangle, since no reset without
        // animation is requested.
        if (!hasFocus) {
          hideFocus(false);
        } else {
          mKeyListener.onKey(v, KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(
              KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
      }
    });

    mCaptionFactory = new HomePhotoCaptionFactory(leonardoContext());

    return mainView;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // The provider comes from the activity rather than the fragment; onStart requires it to be
    // non-null.
    mPhotoProvider = ((MainActivity) getMainActivity()).getHomePhotoProvider();
  }

  /**
   * Moves focus to the provided photo
   *
   * @param photo the photo we want to focus
   */
  void moveFocus(final HomePhotoElement photo) {

    Rect pos = photo.getPosition();
    // Automatic rotation stops while the user browses and restarts only when mFocusHide fires.
    cancelScheduledTransition();

    // Clear any caption that might be displayed for previous
    // element
    if (mLastSelected != null) {
      mLastSelected.displayCaptionImage(null);
    }

    // When the reticle was hidden, animation is switched off for this move so the reticle appears
    // directly on the photo instead of sliding from its old rectangle; it is switched back on
    // below for later moves.
    if (!mFocus.isReticleVisible()) {
      mFocus.setAnimationEnabled(false);
    }

    mFocus.setReticleVisible(true);

    // Grows the reticle by RETICLE_PADDING dp on each side; if that converts to 2 px, a photo at
    // (100,50,400,250) gets a reticle at (98,48,402,252).
    int r = UnitConverter.dpi2pix(RETICLE_PADDING, getActivity());

    mFocus.setReticleLeftTopRightBottom(pos.left - r, pos.top - r, pos.right + r, pos.bottom + r);

    mFocus.setAnimationEnabled(true);

    // Both timers are replaced on every move, so a caption appears only after the focus rests
    // CAPTION_DELAY seconds on one photo, and the hide countdown restarts from FOCUS_TIMEOUT.
    if (mFocusHide != null) {
      mFocusHide.cancel();
    }

    if (mCaptionShow != null) {
      mCaptionShow.cancel();
    }

    // Neither DelayedTask is started explicitly; constructing it with a delay in seconds arms it,
    // and cancel() is the only way it is stopped here.
    mCaptionShow = new DelayedTask(leonardoContext(), CAPTION_DELAY) {

      @Override
      protected void execute() {
        photo.displayCaptionImage(mCaptionFactory);
      }
    };
    // After FOCUS_TIMEOUT seconds without another move, the reticle and caption disappear and the
    // rotation timer is armed again.
    mFocusHide = new DelayedTask(leonardoContext(), FOCUS_TIMEOUT) {

      @Override
      protected void execute() {
        mFocus.setReticleVisible(false);
        if (mLastSelected != null) {
          mLastSelected.displayCaptionImage(null);
        }
        scheduleTransition();
      }
    };
    // Stored last so that the clearing at the top of the next call targets this photo.
    mLastSelected = photo;
  }

  /**
   * Performs photo layout
   */
  private void draw() {
    // Lays out mImages in order by repeatedly halving the free rectangle, alternating a vertical
    // and a horizontal cut; the last image takes whatever is left. For 1200x600 and three images,
    // the first gets 600x600 (left if isTopOrLeft, else right), the second 600x300 of the other
    // half (top or bottom), and the third the remaining 600x300.
    Preconditions.checkNotNull(getActivity());
    int left = 0;
    int top = 0;
    int right = leonardoWidth();
    int bottom = leonardoHeight();

    boolean topToBottom = true;
    HomePhotoElement last = mImages.peekLast();

    for (HomePhotoElement image : mImages) {
      if (topToBottom) {
        int height = bottom - top;
        // The last image divides by 1, so it fills the rest and no space stays empty.
        int width = (right - left) / (image == last ? 1 : 2);
        if (image == last || image.isTopOrLeft()) {
          image.setLeftTopRightBottom(left, top, left + width, top + height);
          left += width;
        } else {
          image.setLeftTopRightBottom(left + width, top, right, top + height);
          right -= width;
        }
      } else {
        int height = (bottom - top) / (image == last ? 1 : 2);
        int width = right - left;
        if (image == last || image.isTopOrLeft()) {
          image.setLeftTopRightBottom(left, top, left + width, top + height);
          top += height;
        } else {
          image.setLeftTopRightBottom(left, top + height, right, bottom);
          bottom -= height;
        }
      }
      // A selected photo that is moving would leave the reticle and caption at its old spot, so
      // both are hidden while it animates.
      if (mLastSelected == image && mFocus.isReticleVisible() && image.isAnimating()) {
        mFocus.setReticleVisible(false);
        image.displayCaptionImage(null);
      }
      topToBottom = !topToBottom;
    }
  }

  /**
   * Schedules timed task, that controls transition of layout.
   */
  private void scheduleTransition() {
    // Cancels first so only one transition timer is ever pending; without an activity nothing is
    // armed and the rotation stops.
    cancelScheduledTransition();
    if (getActivity() != null) {
      mTransitionTask = new DelayedTask(leonardoContext(), TRANSITION_PERIOD) {

        @Override
        protected void execute() {
          transition();
        }
      };
    }
  }

  /**
   * Removes one or two Photo Elements from the stack and replaces them with a new element. On
   * animation completion new images are loaded in(if needed).
   */
  private void transition() {
    // Focus is cleared without animation because the photos under it are about to move.
    hideFocus(true);

    // diff is how far the list is above (positive) or below (negative) PHOTOS_COUNT.
    final int diff = mImages.size() - PHOTOS_COUNT;
    // With no images, nothing loads and no timer is set, so the rotation stops until something
    // else schedules it; a single image gets one more.
    if (mImages.size() < 2) {
      if (mImages.size() == 1) {
        loadImage(1);
      }
      return;
    }

    // Below six, images are added rather than replaced. An odd deficit adds one landscape image,
    // and an even one adds a portrait followed by a landscape; with 3 images, diff -3 adds one
    // (4), and the next transition, at diff -2, adds two (6).
    if (diff < 0) {
      if (-diff % 2 == 1) {
        loadImage(1);
      } else {
        loadImage(2);
      }
      return;
    }

    // New images are appended, so the head of the list holds the pair shown longest, and those two
    // leave.
    final HomePhotoElement first = mImages.removeFirst();
    final HomePhotoElement second = mImages.removeFirst();

    // Offsets start as photos are removed and end when removed ones are off the screen
    int deltaX = leonardoWidth() / 2;
    int deltaY = leonardoHeight() / 2;
    // Both removed images share one offset of half the screen; deltaX is negative when the first
    // isTopOrLeft and deltaY when the second does. On 1920x1080 with both top/left, each slides by
    // (-960,-540).
    if (first.isTopOrLeft()) {
      deltaX = -deltaX;
    }

    if (second.isTopOrLeft()) {
      deltaY = -deltaY;
    }
    first.setOffset(deltaX, deltaY);
    second.setOffset(deltaX, deltaY);

    // Reset listeners.
    first.setOnAnimationFinish(null);
    second.setOnAnimationFinish(null);
    // Earlier finish callbacks, such as the transitionFinished one set by loadImage(1), are
    // dropped so they cannot rearm the timer; only the first element's callback drives the next
    // step.
    first.setOnAnimationFinish(new Runnable() {

      @Override
      public void run() {
        // The containsChild checks avoid removing an element the stack no longer holds, since
        // onStop and loadStateCallback clear the stack wholesale.
        if (mStack.containsChild(first)) {
          mStack.removeChild(first);
        }
        if (mStack.containsChild(second)) {
          mStack.removeChild(second);
        }
        // Above six, another transition is armed to keep trimming. At exactly six, two
        // replacements load, and the last of them (count 1) rearms the timer when its animation
        // ends.
        if (diff > 0) {
          scheduleTransition();
        } else {
          loadImage(2);
        }
      }
    });

    // Lays out the remaining images in new slots; the removed pair is no longer in mImages, so
    // only their offsets move them.
    draw();
  }

  /**
   * Hides focus and optionally resets the reticle without animation.
   *
   * @param noAnimation whether the reticle is reset without animation
   */
  private void hideFocus(boolean noAnimation) {
    mFocus.setReticleVisible(false);
    if (noAnimation) {
      mFocus.setAnimationEnabled(false);
      // Collapses the reticle to an empty rectangle with animation off, so the next show does not
      // slide in from the old photo.
      mFocus.setReticleLeftTopRightBottom(0, 0, 0, 0);
      mFocus.setAnimationEnabled(true);
    }
    // Resets the key listener so the next key press starts navigation afresh.
    mKeyListener.reset();
    if (mLastSelected != null) {
      mLastSelected.displayCaptionImage(null);
    }
  }

  /**
   * Loads an image into layout.
   *
   * @param count number of images to load after just loaded image
   */
  private void loadImage(final int count) {
    final boolean topToBottom = mRandom.nextBoolean();

    // Count 1 asks for a landscape photo and larger counts for a portrait, so a two-image batch is
    // one portrait then one landscape.
    HomePhotoProvider.Orientation orientation = count == 1 ? HomePhotoProvider.Orientation.LANDSCAPE
        : HomePhotoProvider.Orientation.PORTRAIT;

    Photo photo = mPhotoProvider.getNextPhoto(orientation);

    // With no photo available, only a retry timer is armed and nothing is added.
    if (photo == null) {
      scheduleTransition();
      return;
    }

    final HomePhotoElement newElement = new HomePhotoElement(leonardoContext(), photo, topToBottom);
    // Only the last image of a batch (count 1) reports the end of its animation, which rearms the
    // transition timer.
    if (count <= 1) {
      newElement.setOnAnimationFinish(new Runnable() {

        @Override
        public void run() {
          transitionFinished();
          newElement.setOnAnimationFinish(null);
        }
      });
    }
    final HomePhotoImage img = new HomePhotoImage(mPhotoProvider, leonardoContext(), photo) {

      @Override
      protected void onLoad() {
        // Loads chain one after another: each image's onLoad starts the next with count-1. For
        // count 2, layout waits until the second image arrives; counts of 1 or above 2 lay out
        // now. setLoading(false) clears the loading indicator on the first success.
        if (count > 2) {
          loadImage(count - 1);
          draw();
        } else if (count > 1) {
          loadImage(count - 1);
        } else {
          draw();
        }
        setLoading(false);
      }

      @Override
      protected void onError() {
        // A failed image is dropped from both lists, and the same count is retried with the next
        // photo, so a batch still ends with its count-1 image.
        mImages.remove(newElement);
        if (mStack.containsChild(newElement)) {
          mStack.removeChild(newElement);
        }
        if (count > 0) {
          loadImage(count);
        }
      }

      @Override
      protected void photoBitmapLoaded(Bitmap bitmap) {
        // Remembers the most recently loaded photo and bitmap for saveState; each later load
        // overwrites them.
        mImageToSave = newElement;
        mBitmapToSave = bitmap;
      }
    };
    img.setFilter(Image.Filter.TRILINEAR);
    newElement.setImage(img);
    mStack.addChildFirst(newElement);
    // Appended to mImages, so draw gives it the final slot and transition removes it last.
    mImages.addLast(newElement);
  }

  /**
   * Handler for transition finished callback
   */
  protected void transitionFinished() {
    // Runs when the last image of a batch stops animating; while paused nothing is armed, and
    // onResume arms the timer instead.
    if (isResumed()) {
      scheduleTransition();
    }
  }

  @Override
  protected void onLeonardoResize() {
    super.onLeonardoResize();
    // Only the first resize triggers a layout; later size changes wait for the next draw from a
    // transition, load, shuffle or promote.
    if (!mFirstResize) {
      draw();
      mFirstResize = true;
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    Preconditions.checkNotNull(mPhotoProvider);
    Preconditions.checkNotNull(getActivity());
    // The loading indicator stays until the first HomePhotoImage onLoad clears it.
    setLoading(true);
    // Reset so the callback below starts the first load once per start.
    mInited = false;
    getActivity().findViewById(R.id.top_bar).setVisibility(View.GONE);

    // Restores the cached photo first, so it is shown while the provider loads.
    loadState();

    // Initializes first 6 photos of the home screen
    mPhotoProvider.runWhenPhotosAreLoaded(new Runnable() {

      @Override
      public void run() {
        // The start is deferred into a Task. It loads a single image only when at least six photos
        // exist, and each following transition adds more until six are shown.
        mInitalTask = new Task(leonardoContext()) {

          @Override
          protected void execute() {
            if (mPhotoProvider.getPhotoCount() >= PHOTOS_COUNT && !mInited) {
              mInited = true;
              loadImage(1);
            }
          }
        };
      }
    });
    mPhotoProvider.setOnFinishedPhotoLoading(new Runnable() {

      @Override
      public void run() {
        // With fewer than six photos the mosaic cannot fill, so the navigation bar moves to item
        // 1, but only while this fragment is resumed.
        if (mPhotoProvider.getPhotoCount() < PHOTOS_COUNT) {
          new Task(leonardoContext()) {

            @Override
            protected void execute() {
              if (isResumed()) {
                getMainActivity().getNavBar().setSelectedNavigationItem(1);
              }
            }
          };
        }
      }
    });

    final Activity activity = getActivity();
    // The activity is captured here rather than looked up when the callback fires, and the work is
    // posted with runOnUiThread.
    mPhotoProvider.setOnNoPhotos(new Runnable() {

      @Override
      public void run() {
        activity.runOnUiThread(new Runnable() {

          @Override
          public void run() {
            if (isResumed()) {
              getMainActivity().getNavBar().setSelectedNavigationItem(1);
            }
          }
        });
      }
    });
    // All provider callbacks are registered before loading starts.
    mPhotoProvider.startLoadingPhotos();
  }

  @Override
  public void onResume() {
    super.onResume();
    scheduleTransition();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Saves before cancelling, so the photo shown last is the one restored on the next start.
    saveState();
    cancelScheduledTransition();
  }

  @Override
  public void onStop() {
    super.onStop();
    if (mFocusHide != null) {
      mFocusHide.cancel();
    }

    if (mCaptionShow != null) {
      mCaptionShow.cancel();
    }

    if (mInitalTask != null) {
      mInitalTask.cancel();
      mInitalTask = null;
    }

    // Drops all photo elements and re-adds only the focus layer, matching the stack's state after
    // onCreateView.
    mImages.clear();
    mStack.removeAllChildren();
    mStack.addChildLast(mFocus);
    getActivity().getActionBar();
    getActivity().findViewById(R.id.top_bar).setVisibility(View.VISIBLE);
    // Clears the callbacks registered in onStart so they no longer act on a stopped fragment.
    mPhotoProvider.runWhenPhotosAreLoaded(null);
    mPhotoProvider.setOnNoPhotos(null);
    mPhotoProvider.stopLoadingPhotos();
  }

  @Override
  public void onDestroyView() {
    mPhotoProvider.setOnNoPhotos(null);
    mPhotoProvider.runWhenPhotosAreLoaded(null);
    super.onDestroyView();
  }

  /**
   * Cancels scheduled transition, if its scheduled
   */
  void cancelScheduledTransition() {
    if (mTransitionTask != null) {
      mTransitionTask.cancel();
    }
  }

  /**
   * Gets number of currently visible images
   *
   * @return number of currently visible images.
   */
  int getImagesCount() {
    return mImages.size();
  }

  /**
   * Gets the image at position.
   *
   * @param index
   * @return image at position.
   */
  HomePhotoElement getImage(int index) {
    // Indexes follow layout order in mImages; LinkedList.get throws for indexes out of range.
    return mImages.get(index);
  }

  /**
   * Hides the focus and opens the provided folder at the provided photo.
   *
   * @param folder the folder to open
   * @param photo the photo to show in the folder
   */
  public void openMediaFolder(MediaFolder folder, Photo photo) {
    MainActivity activity = (MainActivity) getMainActivity();
    // Focus is hidden first so no reticle or caption remains on return.
    hideFocus(false);
    activity.openMediaFolder(folder, photo);
  }

  /**
   * Reloads entire layout
   */
  public void reload() {
    // Restarts the provider; the callbacks registered in onStart stay in place.
    mPhotoProvider.stopLoadingPhotos();
    mPhotoProvider.startLoadingPhotos();
  }

  /**
   * Tries to load cached screen state from disk
   */
  private void loadState() {
    // If the save from onPause is still writing, the in-memory copy is used instead of the file
    // being written.
    if (mPhotoBeingSaved != null) {
      loadStateCallback(mPhotoBeingSaved);
    } else {
      // Reading, deserializing and generateBitmap run on a plain thread; only the result is handed
      // to a Task on the Leonardo context.
      new Thread() {

        @Override
        public void run() {
          try {
            ObjectInputStream objectStream;
            FileInputStream fileStream = new FileInputStream(mCacheDir);
            try {
              objectStream = new ObjectInputStream(fileStream);
            } catch (IOException e) {
              safeClose(fileStream);
              throw e;
            }
            try {
              final SerializablePhoto item = (SerializablePhoto) objectStream.readObject();
              item.generateBitmap();
              // isResumed is checked before posting and again inside the Task, since the fragment
              // may pause in between; a stale result is dropped.
              if (isResumed()) {
                new Task(leonardoContext()) {

                  @Override
                  protected void execute() {
                    if (isResumed()) {
                      loadStateCallback(item);
                    }
                  }
                };
              }
            } finally {
              safeClose(objectStream);
            }
          } catch (StreamCorruptedException e) {
            MyLog.w(this, "Unable to deserialize home screen state: " + e.getMessage());
          } catch (ClassNotFoundException e) {
            MyLog.w(this, "Unable to deserialize home screen state: " + e.getMessage());
          } catch (IOException e) {
            // A missing cache file raises FileNotFoundException, an IOException, so a first run
            // only logs a warning.
            MyLog.w(this, "Unable to deserialize home screen state: " + e.getMessage());
          }
        }
      }.start();
    }
  }

  /**
   * A callback that will be triggered once serializable photo has been loaded from cache.
   *
   * @param serializablePhoto data
   */
  private void loadStateCallback(final SerializablePhoto serializablePhoto) {
    // DataItemMappingFunction, given null, turns the stored DataItems back into ServicePhoto and
    // MediaFolder objects.
    final Function<DataItem, ServiceElement> decoder = new DataItemMappingFunction(null);
    // Replaces whatever is shown with exactly one element, so draw gives it the whole area.
    mImages.clear();
    mStack.removeAllChildren();
    mStack.addChildLast(mFocus);

    ServicePhoto photo = (ServicePhoto) decoder.apply(serializablePhoto.getPhoto());
    photo.setMediaFolder((MediaFolder) decoder.apply(serializablePhoto.getParentFolder()));
    HomePhotoElement homePhoto = new HomePhotoElement(leonardoContext(), photo, mRandom
        .nextBoolean());
    // The cached bitmap is passed in directly; this onLoad only clears the loading indicator and
    // starts no further loads.
    homePhoto.setImage(new HomePhotoImage(mPhotoProvider, leonardoContext(), photo,
          serializablePhoto.toBitmap()) {

        @Override
        protected void onLoad() {
          setLoading(false);
        }
    });
    mImages.add(homePhoto);
    mStack.addChildFirst(homePhoto);
    draw();
  }

  /**
   * Saves home screen state to disk in the background.
   */
  private void saveState() {
    // At most one save runs at a time; while one is in flight the call does nothing.
    if (mPhotoBeingSaved == null) {
      SerializablePhoto val = null;
      // Needs both the photo and the bitmap from photoBitmapLoaded. They are cleared once
      // captured, so a second pause without a newer load writes nothing; the casts expect
      // service-backed photo and folder objects.
      if (mImageToSave != null && mBitmapToSave != null) {
        ServicePhoto photo = (ServicePhoto) mImageToSave.getPhoto();
        ServiceFolder parent = (ServiceFolder) photo.getParentFolder();
        DataItem photoItem = photo.getDataItem();
        DataItem parentFolder = parent.getDataItem();
        val = new SerializablePhoto(photoItem, parentFolder, mBitmapToSave);
        mImageToSave = null;
        mBitmapToSave = null;
      }
      if (val != null) {
        // Set before the background write so loadState uses it meanwhile; onPostExecute clears it
        // whether the write succeeded or failed.
        mPhotoBeingSaved = val;
        final SerializablePhoto finalPhoto = val;
        new AsyncTask<Void, Void, Void>() {

          @Override
          protected Void doInBackground(Void... params) {
            ObjectOutputStream objectStream;
            try {
              objectStream = new ObjectOutputStream(new FileOutputStream(mCacheDir));
              try {
                objectStream.writeObject(finalPhoto);
              } finally {
                safeClose(objectStream);
              }
            } catch (IOException e) {
              MyLog.e(this, "Unable to serialize home screen state", e);
            }
            return null;
          }

          @Override
          protected void onPostExecute(Void result) {
            mPhotoBeingSaved = null;
          }
        }.execute();
      }
    }
  }

  /**
   * Shuffles images inside of the stack.
   */
  public void shuffle() {
    // The reticle is reset without animation because every photo may change slot.
    hideFocus(true);
    cancelScheduledTransition();
    Collections.shuffle(mImages);
    draw();
    scheduleTransition();
  }

  /**
   * Promotes the currently selected item to the head of the queue
   *
   * @param currentElement
   */
  public void promote(HomePhotoElement currentElement) {
    // Swaps the element with the head of the list: [A,B,C] promoting C gives [A,B,A] after set,
    // [B,A] after removeFirst, then [C,B,A]. The head takes the first slot in draw and is in the
    // next pair transition removes.
    int pos = mImages.indexOf(currentElement);
    mImages.set(pos, mImages.peekFirst());
    mImages.removeFirst();
    mImages.addFirst(currentElement);
    draw();
    scheduleTransition();
  }

  private void safeClose(Closeable stream) {
    try {
      // Close failures are only logged, so they never replace the outcome of the read or write.
      stream.close();
    } catch (IOException e) {
      MyLog.w(this, "Unable close stream: " + e.getMessage());
    }
  }
}
