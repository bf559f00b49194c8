/*
 * Shows a full-screen slideshow of the photos and videos in the folder named by the launching
 * intent's data URI. It draws with a Leonardo renderer placed over a SurfaceView that plays video.
 * onCreate rewrites the URI and picks the data-source service: a file path becomes a localfs
 * folder URI with the file as start slide, and a content URI gets an img_ or vid_ prefix chosen by
 * MIME type. The request set up in onStart keeps only Photo and Video items and picks the start
 * slide. The SlideshowElement is built only after the data has arrived and the view has a nonzero
 * width, so whichever of onSuccess and onResize comes last builds it. Keys drive navigation and
 * playback, the menu opens a settings activity whose result code can set the wallpaper or open a
 * license, and onStop tears everything down.
 */
package com.google.tv.mediabrowser.photos;

import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.tv.libraries.leonardo.Leonardo;
import com.google.tv.libraries.leonardo.LeonardoActivity;
import com.google.tv.mediabrowser.ActivityHelper;
import com.google.tv.mediabrowser.EventLogProxy;
import com.google.tv.mediabrowser.InflateHelper;
import com.google.tv.mediabrowser.Intents;
import com.google.tv.mediabrowser.MyLog;
import com.google.tv.mediabrowser.R;
import com.google.tv.mediabrowser.UriHelper;
import com.google.tv.mediabrowser.data.BasicCallback;
import com.google.tv.mediabrowser.data.CacheStrategy;
import com.google.tv.mediabrowser.data.Callback;
import com.google.tv.mediabrowser.data.ErrorCode;
import com.google.tv.mediabrowser.data.MediaElement;
import com.google.tv.mediabrowser.data.MediaFolder;
import com.google.tv.mediabrowser.data.Photo;
import com.google.tv.mediabrowser.data.Request;
import com.google.tv.mediabrowser.data.SortOrder;
import com.google.tv.mediabrowser.data.Video;
import com.google.tv.mediabrowser.data.persistent.PersistentDataSource;
import com.google.tv.mediabrowser.leonardo.KeyEvents;
import com.google.tv.mediabrowser.leonardo.LeonardoDataSourceRequest;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Slideshow activity.
 */
public class SlideshowActivity extends LeonardoActivity {

  public static final String IMAGE_SCHEME_PREFIX = "img_";
  public static final String VIDEO_SCHEME_PREFIX = "vid_";
  /**
   * Both prefixes are four characters long, so this length strips either "img_" or "vid_" from a
   * prefixed URI string.
   */
  public static final int CONTENT_SCHEME_PREFIX_LENGTH = IMAGE_SCHEME_PREFIX.length();
  /**
   * Request code that onActivityResult matches to recognize the settings activity's result.
   */
  private static final int SETTINGS_REQUEST = 1;
  private static final String VIDEO_TYPE = "video";
  private static final String FILE_SCHEME = "file";
  /**
   * Service name passed to UriHelper.buildDataUri when a file URI is turned into a folder URI.
   */
  private static final String FILE_SCHEME_SERVICE = "localfs";
  /**
   * Used when the slide_duration preference is missing or does not parse as an integer.
   */
  private static final float DEFAULT_SLIDE_DURATION_SECONDS = 5.0f; // reasonable default value

  private static final String TAG = SlideshowActivity.class.getSimpleName();

  /**
   * Rewritten in onCreate for file and content URIs; the rewritten value is what the data source
   * is queried with.
   */
  private Uri mMediaFolderUri;
  /**
   * When true, startElement is compared with element ids in onSuccess; when false, with element
   * names.
   */
  private boolean doesStartElementById;
  private String startElement;
  private boolean autoplay;
  private SortOrder sortOrder;
  private PersistentDataSource mDataSource;
  protected List<MediaElement> slideshowMediaElements;
  /**
   * Set in onSuccess once a non-empty list exists and cleared in onStop, so onResize cannot build
   * a slideshow before there is data.
   */
  private boolean readyToCreateSlideshowElement;
  /**
   * Stays null until both data and view size are available; onKeyDown handles slideshow keys only
   * while it is non-null.
   */
  private SlideshowElement slideshowElement;
  protected MediaElement slideshowStartElement;
  private LeonardoDataSourceRequest<MediaFolder> mDataSourceRequest;
  private View mLoading;
  /**
   * Monotonic start time; onStop subtracts it to log how long the slideshow was open.
   */
  private long mStartTimeMillis;
  private SharedPreferences preferences;
  /**
   * Added first to the FrameLayout so it sits beneath the Leonardo view; its holder is handed to
   * SlideshowElement for video.
   */
  private SurfaceView videoSurfaceView;

  /**
   * Handles on-screen Toast messages.
   */
  private Toast toast;

  /**
   * The user can interact in two manner with the slideshow:
   *   - by using the navigation buttons, which will move to next/prev slide and show the thumbs
   *     If the user navigates more than one slide in 2 seconds, it will show the thumbs every time
   *   - by using the up/down buttons, which will not navigate the slideshow but only toggle the
   *     thumbs.
   * We differentiate these two by registering the interaction time for every key interaction and if
   * two interactions occur at a maximum 2 seconds time delay, we set a flag that we should show the
   * thumbs.
   *
   * Only the navigation keys will make use of this field.
   */
  private volatile long mLastKeyTime;

  /** Maximum delay between 2 navigation events in order to assume the user wants to show thumbs */
  private static final long MULTIPLE_INTERACTION_TIME = TimeUnit.SECONDS.toMillis(2);

  /** Delay between the end of slide transition until we show the spinner */
  private static final int SPINNER_DELAY = 1500; // millis

  /** Time for the spinner to fade in, starting from SPINNER_DELAY after slide transition end. */
  private static final int SPINNER_FADE_IN_TIME = 0; // millis

  /* For storing the current active element to help with setting the wallpaper */
  private MediaElement currentMediaElementForMenu;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Child order sets stacking: the video surface at the bottom, the Leonardo view above it, and
    // the loading view on top.
    videoSurfaceView = new SurfaceView(this);
    // Colour 0 is fully transparent ARGB, so video on the surface underneath shows through the
    // renderer.
    leonardo().setBackgroundColor(0);
    FrameLayout frameLayout = new FrameLayout(this);
    frameLayout.addView(videoSurfaceView);
    frameLayout.addView(leonardo().view());

    mLoading = new InflateHelper(this, null).loadView(R.layout.loading_view);
    frameLayout.addView(mLoading);
    setContentView(frameLayout);

    preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

    Intent intent = getIntent();
    mMediaFolderUri = intent.getData();
    // A launch without a data URI throws here and the activity fails to start.
    Preconditions.checkNotNull(mMediaFolderUri, "Uri in the intent must be not null");

    // By default, the start value is truly the start id of the element
    doesStartElementById = true;
    // Grab the value of the start element attribute, if it exists
    startElement = intent.getStringExtra("start");
    // Grab the autoplay attribute, if it exists
    autoplay = intent.getBooleanExtra("play", false);

    // If the uri scme is file, it means that we need to construct a data uri for popular it with
    // the requested data
    if (FILE_SCHEME.equals(mMediaFolderUri.getScheme())) {
      // Segments are read before mMediaFolderUri is replaced below.
      List<String> pathSegments = mMediaFolderUri.getPathSegments();
      doesStartElementById = false;
      // This full file path is treated as the startElement if no start element is explicitly set
      startElement = mMediaFolderUri.getLastPathSegment();
      // Set the path of the folder containing this follder as blob uri
      mMediaFolderUri = UriHelper.buildDataUri(FILE_SCHEME_SERVICE,
          Joiner.on("/").join(pathSegments.subList(0, pathSegments.size() - 1)));
    }

    String sortOrderString = getIntent().getStringExtra("sort");
    if (sortOrderString == null) {
      sortOrder = SortOrder.UNSORTED;
    } else {
      // The extra must be the exact name of a SortOrder constant; otherwise valueOf throws
      // IllegalArgumentException.
      sortOrder = SortOrder.valueOf(sortOrderString);
    }

    // A single Toast is reused by showMessage, so a new message replaces the text on screen
    // instead of queuing another toast.
    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

    String serviceName = mMediaFolderUri.getAuthority();
    if (ContentResolver.SCHEME_CONTENT.equals(mMediaFolderUri.getScheme())) {
      serviceName = ContentResolver.SCHEME_CONTENT;
      String intentMimeType = intent.getType();
      if (intentMimeType != null && intentMimeType.startsWith(VIDEO_TYPE)) {
        mMediaFolderUri = Uri.parse(VIDEO_SCHEME_PREFIX + mMediaFolderUri.toString());
      } else {
        mMediaFolderUri = Uri.parse(IMAGE_SCHEME_PREFIX + mMediaFolderUri.toString());
      }
    }

    // Created once per activity instance and released in onDestroy, so it lives across stop and
    // start cycles.
    mDataSource = new PersistentDataSource(this, serviceName);
  }

  @Override protected boolean shouldSetLeonardoContentView() {
    // onCreate installs its own FrameLayout, which holds the Leonardo view, instead of letting the
    // base class set it.
    return false;
  }

  @Override protected Leonardo createLeonardo() {
    return new Leonardo(this) {
      {
        // We need to SkipsOffScreenElements so that the decors that are animated off the screen do
        // not make the slideshow view view a lot of memory (the top and bottom decors can take
        // lots of memory.
        setSkipsOffscreenElements(true);
      }
        // Covers the case where data arrived before layout: the first resize that gives a nonzero
        // width builds the slideshow. createSlideshowElement ignores later resizes once the
        // element exists.
        @Override protected void onResize() {
          if (leonardo().view().getWidth() != 0 && readyToCreateSlideshowElement) {
            createSlideshowElement();
          }
        }
      };
  }

  @Override protected void onStart() {
    super.onStart();
    mStartTimeMillis = SystemClock.elapsedRealtime();

    // Request the slideshow media elements
    mDataSourceRequest = new LeonardoDataSourceRequest<MediaFolder>(leonardo().context()) {
      @Override protected void onSuccess(MediaFolder result) {
        MyLog.v(this, "Loaded media folder");
        slideshowMediaElements = Lists.newArrayList();
        slideshowStartElement = null;
        // Start-slide trace with elements A, B, C and an id matching B: at A nothing matches, so
        // the fallback picks A; at B the match replaces it with B; at C nothing matches and B
        // stays. An exact match beats the fallback, and if several elements match, the last one
        // wins.
        for (int i = 0, elementCount = result.getElementCount(); i < elementCount; i++) {
          MediaElement e = result.getElement(i);
          if (e instanceof Photo || e instanceof Video) {
            slideshowMediaElements.add(e);
            if (startElement != null) {
              if (doesStartElementById) {
                // First match given element by id, as it is the more exact match
                if (startElement.equals(e.getId())) {
                  slideshowStartElement = e;
                }
              } else {
                if (startElement.equals(e.getName())) {
                  slideshowStartElement = e;
                }
              }
              // Use the first slide if no slide with matching name is found while iterating through
              // all slides
              if (slideshowStartElement == null) {
                slideshowStartElement = e;
              }
            }
          }
        }

        // The whole content view, including the video surface and renderer, is replaced by the
        // empty layout. readyToCreateSlideshowElement stays false, so onResize builds nothing.
        if (slideshowMediaElements.isEmpty()) {
          mLoading.setVisibility(View.GONE);

          // Show friendly message to indicate that no photos can be found.
          View emptyView = LayoutInflater.from(SlideshowActivity.this)
              .inflate(R.layout.slideshow_empty, null);
          Button backButton = (Button) emptyView.findViewById(R.id.slideshow_back);
          backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
              // Finish activity on click which will return to the previous intent's activity.
              finish();
            }
          });
          // Focus goes to the back button so the D-pad select key activates it at once.
          backButton.requestFocus();
          setContentView(emptyView);
        } else {
          if (slideshowStartElement == null) {
            // If no element matches the given element by id or name, start with the first element
            // in slideshow
            slideshowStartElement = slideshowMediaElements.get(0);
          }
          readyToCreateSlideshowElement = true;
          // If the view is already laid out, build now; otherwise onResize builds the slideshow
          // when the size arrives.
          if (leonardo().view().getWidth() != 0) {
            createSlideshowElement();
          }
        }
      }

      @Override protected void onError(ErrorCode errorCode) {
        MyLog.d(this, "Error loading media folder");
        // The toast is skipped if the activity is already finishing, but finish is called either
        // way.
        if (!isFinishing()) {
          Toast.makeText(SlideshowActivity.this, R.string.slideshow_start_error, Toast.LENGTH_SHORT)
              .show();
        }
        // We can't do much more than finish without the data
        finish();
      }

      @Override protected Request executeOnDataSource(Callback<MediaFolder> callback) {
        // Queries the rewritten folder URI with the chosen sort order, reusing cached data unless
        // it is no longer fresh.
        return mDataSource.requestDataItems(mMediaFolderUri, null, sortOrder,
            CacheStrategy.QUERY_IF_NOT_FRESH, callback);
      }
    };
  }

  /**
   * Answers true if the user has interacted with the naviagtion keys
   * more than 1 time in the MULTIPLE_INTERACTION_TIME number of milliseconds
   */
  private boolean isMultipleIteractions() {
    // Wall-clock time, matching the clock used in onKeyDown's finally block. For example, with the
    // last key at 10,000 and now at 11,500, 11,500 < 12,000 gives true. Because mLastKeyTime
    // starts at 0, the first press gives false.
    long consecutiveInteractionTime = System.currentTimeMillis();
    return consecutiveInteractionTime < mLastKeyTime + MULTIPLE_INTERACTION_TIME;
  }

  /**
   * The finally block records the time after every key, whether handled, skipped or passed on, so
   * isMultipleIteractions always compares against the previous key. Pressing up and then right
   * within two seconds therefore also shows thumbnails.
   */
  @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
    try {
      if (slideshowElement != null) {
        switch (event.getKeyCode()) {
          // Slide navigation
          case KeyEvent.KEYCODE_DPAD_RIGHT:
          case KeyEvent.KEYCODE_MEDIA_NEXT:
          case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            // Events that KeyEvents says to skip are still consumed so the system does not act on
            // them.
            if (KeyEvents.shouldSkipNavigationEvent(event)) {
              return true;
            }
            slideshowElement.setShowsThumbnailsDuringNavigation(isMultipleIteractions());
            slideshowElement.next();
            return true;

          case KeyEvent.KEYCODE_DPAD_LEFT:
          case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
          case KeyEvent.KEYCODE_MEDIA_REWIND:
            if (KeyEvents.shouldSkipNavigationEvent(event)) {
              return true;
            }
            slideshowElement.setShowsThumbnailsDuringNavigation(isMultipleIteractions());
            slideshowElement.previous();
            return true;

          case KeyEvent.KEYCODE_DPAD_UP:
          case KeyEvent.KEYCODE_DPAD_DOWN:
            // Only the first event of a held key toggles, so auto-repeat does not make the
            // thumbnails flicker.
            if (event.getRepeatCount() == 0) {
              slideshowElement.setThumbnailsPersistent(!slideshowElement.areThumbnailsPersistent());
            }
            return true;

          // Select replays the current slide.
          case KeyEvent.KEYCODE_DPAD_CENTER:
            if (event.getRepeatCount() == 0) {
              slideshowElement.replay();
            }
            return true;

          // Slide playing
          case KeyEvent.KEYCODE_MEDIA_PLAY:
            if (event.getRepeatCount() == 0) {
              slideshowElement.play();
            }
            return true;

          case KeyEvent.KEYCODE_MEDIA_PAUSE:
            if (event.getRepeatCount() == 0) {
              slideshowElement.pause();
            }
            return true;

          case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            if (event.getRepeatCount() == 0) {
              if (slideshowElement.isPlaying()) {
                slideshowElement.pause();
                showMessage(R.string.slideshow_paused);
              } else {
                slideshowElement.play();
                showMessage(R.string.slideshow_started);
              }
            }
            return true;

          // Diagnostic key that logs the renderer's loaded image count and byte total.
          case KeyEvent.KEYCODE_L:
            if (event.getRepeatCount() == 0) {
              MyLog.d(TAG, "Loaded images: " + leonardo().context().loadedImagesCount());
              MyLog.d(TAG, "Loaded image bytes: " + leonardo().context().loadedImagesByteCount());
            }
            return true;
          default:
            // Nothing to do here, let Android handle any other keys
        }
      }

      // Reached for unhandled keys and for every key while no slideshow exists, so keys such as
      // back keep their default behaviour.
      return super.onKeyDown(keyCode, event);
    } finally {
      // Make sure we save the time at the end
      mLastKeyTime = System.currentTimeMillis();
    }
  }

  @Override public boolean onMenuOpened(int featureId, Menu menu) {
    Intents.SlideshowSettingsOptions options = new Intents.SlideshowSettingsOptions();
    options.context = SlideshowActivity.this.getApplicationContext();

    if (slideshowElement != null) {
      // Captured when the menu opens, so a later wallpaper or license action applies to the slide
      // shown at that moment even if the slideshow moves on.
      currentMediaElementForMenu = slideshowElement.currentMediaElement();
      options.currentMediaElement = currentMediaElementForMenu;

    }

    Intent intent = Intents.create(options);
    SlideshowActivity.this.startActivityForResult(intent, SETTINGS_REQUEST);

    // Return true to stop Android from showing system menu.
    return true;
  }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    if (request == SETTINGS_REQUEST) {
      // Preferences are re-read for every settings result, including a cancel, before the result
      // code is acted on.
      updateSettingsFromPreferences();
      switch(result) {
        // Result code 1 asks for the captured slide to become the wallpaper, and 2 asks for its
        // license.
        case 1 :
          setWallpaper();
          break;
        case 2 :
          showLicense();
          break;
        default:
          break;
      }
    }
  }

  private void setWallpaper() {
    final MediaElement mediaElement = currentMediaElementForMenu;

    if (mediaElement != null) {
      // Videos cannot be used as wallpaper, so an error dialog is shown. Photos are loaded
      // asynchronously behind a progress dialog, which every callback path dismisses.
      if (mediaElement instanceof Video) {
        ActivityHelper.buildRecoverableErrorDialog(this,
                                                   R.string.app_name,
                                                   R.string.slideshow_video_wallpaper_error).show();
      } else if (mediaElement instanceof Photo) {
        Photo photo = (Photo) mediaElement;
        final ProgressDialog progress = ActivityHelper.buildProgress(
          SlideshowActivity.this, getString(R.string.slideshow_setting_wallpaper));
        progress.show();

        photo.loadPhoto(new BasicCallback<Bitmap>() {
          @Override public void onSuccess(Bitmap resource) {
            WallpaperManager manager = WallpaperManager.getInstance(SlideshowActivity.this);
            try {
              // WallpaperManager.setBitmap can throw IOException; any exception is caught and
              // reported in a dialog.
              manager.setBitmap(resource);
              progress.dismiss();
            } catch(Exception e) {
              progress.dismiss();
              MyLog.e(this, "Wallpaper setBitmap failed:", e);
              showWallpaperError();
            }
          }

          @Override public void onError(ErrorCode errorCode) {
            MyLog.w(this, "Failed to get photo: " + errorCode.getMessage());
            progress.dismiss();
            showWallpaperError();
          }
        });
      }
    }
  }

  /**
   * Shows the wallpaper error on the main thread: the photo's callbacks come on the data service's
   * thread.
   */
  private void showWallpaperError() {
    runOnUiThread(new Runnable() {
      @Override public void run() {
        ActivityHelper.buildRecoverableErrorDialog(SlideshowActivity.this,
                                                   R.string.app_name,
                                                   R.string.slideshow_wallpaper_error).show();
      }
    });
  }

  private void showLicense() {
    final MediaElement mediaElement = currentMediaElementForMenu;

    if (mediaElement != null) {
      Uri licenseUri = mediaElement.getLicenseUri();
      // With no license URI a long toast is shown; otherwise the URI is opened with ACTION_VIEW.
      if (licenseUri == null) {
        Toast.makeText(this, R.string.slideshow_no_license, Toast.LENGTH_LONG).show();
      } else {
        startActivity(new Intent(Intent.ACTION_VIEW, licenseUri));
      }
    }
  }

  private void updateSettingsFromPreferences() {
    // Does nothing before the slideshow exists, because createSlideshowElement reads the
    // preference itself when it builds the element.
    if (slideshowElement != null) {
      slideshowElement.setSlideDurationSeconds(slideDurationSeconds());
    }
  }

  private static final String SLIDE_DURATION_PREF = "slide_duration";

  private float slideDurationSeconds() {
    String slideDurationValue = preferences.getString(SLIDE_DURATION_PREF, null);
    float seconds = DEFAULT_SLIDE_DURATION_SECONDS;
    if (slideDurationValue == null) {
      MyLog.w(this, "Missing value for slideDuration preference, using default");
    } else {
      try {
        // Parsed as an integer, so "7" gives 7.0 seconds, while "7.5" throws NumberFormatException
        // and keeps the 5.0 default.
        seconds = Integer.parseInt(slideDurationValue);
      } catch (NumberFormatException e) {
        MyLog.w(this, "Invalid value for slideDuration preference: " + slideDurationValue);
      }
    }
    return seconds;
  }

  @Override
  protected void onStop() {
    // onStart always runs before onStop, so the request exists here.
    mDataSourceRequest.cancel();
    slideshowMediaElements = null;
    slideshowStartElement = null;
    readyToCreateSlideshowElement = false;
    // The content element is detached from the renderer before its video is released and the
    // reference is dropped.
    leonardo().setContentElement(null);
    if (slideshowElement != null) {
      slideshowElement.releaseVideo();
      slideshowElement = null;
    }
    // Logs under the authority of the intent's original URI, not the rewritten mMediaFolderUri.
    EventLogProxy.timeInSlideshow(getIntent().getData().getAuthority(),
        SystemClock.elapsedRealtime() - mStartTimeMillis);
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    // Paired with the creation in onCreate rather than onStop, so the source survives stop and
    // start cycles.
    mDataSource.destroy();
    super.onDestroy();
  }

  private void createSlideshowElement() {
    // Guard needed because both onSuccess and onResize call this method.
    if (slideshowElement == null) {
      slideshowElement = new SlideshowElement(
          SlideshowActivity.this,
          leonardo().context(),
          slideshowMediaElements,                           // media to display
          slideshowStartElement,                            // first media element to display
          leonardo().view().getWidth(),
          leonardo().view().getHeight(),
          PhotosConfigurationFactory.build(),
          videoSurfaceView.getHolder(),
          autoplay) {

        @Override protected void showMessage(String text) {
          SlideshowActivity.this.showMessage(text);
        }

        @Override
        public void onReady() {
          hideLoading();
        }

        // Together with didHideSlied, this brackets slide transitions. The spinner is scheduled
        // when a slide hides and cancelled when the next one starts, so it appears only if loading
        // takes longer than SPINNER_DELAY.
        @Override protected void willStartShowingSlideSE() {
          // Always hide the loading spinner when a new slide is displayed
          hideLoading();
        }

        @Override protected void didHideSlied() {
          showLoadingDelayed();
        }
      };
      slideshowElement.setSlideDurationSeconds(slideDurationSeconds());
      leonardo().setContentElement(slideshowElement);
    }
  }
  /**
   * Hide the loading view with no animations.
   */
  private void hideLoading() {
    // Clearing the animation first stops a pending delayed fade-in from keeping the spinner drawn.
    mLoading.setAnimation(null);
    mLoading.setVisibility(View.GONE);
  }

  /**
   * Show the loading view if after a delay of <code>SPINNER_DELAY</code> millis the loading is
   * still needed.
   */
  private void showLoadingDelayed() {
    // The view is visible at once, but the alpha animation starts from zero, so the spinner
    // appears only when the fade begins after the SPINNER_DELAY offset. fillAfter keeps it opaque
    // afterwards.
    mLoading.setVisibility(View.VISIBLE);

    Animation spinnerAnimation = new AlphaAnimation(0, 1);
    spinnerAnimation.setStartOffset(SPINNER_DELAY);
    spinnerAnimation.setDuration(SPINNER_FADE_IN_TIME);
    spinnerAnimation.setFillAfter(true);

    AnimationSet animationSet = new AnimationSet(true);
    animationSet.addAnimation(spinnerAnimation);
    animationSet.setDuration(SPINNER_DELAY);
    animationSet.setFillAfter(true);
    mLoading.setAnimation(animationSet);
  }

  /**
   * Displays a message in a Toast.
   */
  private void showMessage(String message) {
    toast.setText(message);
    // Messages under 25 characters get the short duration and longer ones get the long duration.
    toast.setDuration(message.length() < 25 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
    toast.show();
  }

  /**
   * Displays a message in a Toast.
   */
  private void showMessage(int stringResource) {
    // Resolves the string resource and reuses the shared toast through the String overload.
    showMessage(getResources().getString(stringResource));
  }

}
