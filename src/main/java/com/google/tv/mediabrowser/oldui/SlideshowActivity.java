/*
 * Runs a full-screen slideshow over one media folder named by the intent's data URI. onCreate
 * shows the loading view and asks a PersistentDataSource for the folder. Its callback keeps only
 * photos and videos, builds a Slideshow on the media viewer, starts it at the element from saved
 * state or the "start" extra, and plays or pauses depending on the "play" extra. D-pad left and
 * right move the thumbnail stripe's selection at once, but the slideshow is only seeked after the
 * keys are released and a delay passes. Lifecycle methods pause and restore playback, and two
 * broadcast receivers finish the activity on a service problem or when the folder goes away.
 */
package com.google.tv.mediabrowser.oldui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.Toast;
import android.widget.VideoView;
import android.widget.ViewSwitcher;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.tv.mediabrowser.ActivityHelper;
import com.google.tv.mediabrowser.EventLogProxy;
import com.google.tv.mediabrowser.MyLog;
import com.google.tv.mediabrowser.R;
import com.google.tv.mediabrowser.ServiceBoundActivity;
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
import com.google.tv.mediabrowser.data.service.ServiceElement;
import com.google.tv.mediabrowser.data.service.ServiceFolder;
import com.google.tv.mediabrowser.gui.Clock;
import com.google.tv.mediabrowser.gui.MessageQueues;
import com.google.tv.mediabrowser.newui.DataSourceRequest;
import com.google.tv.mediabrowser.newui.MediaElementUtils;
import com.google.tv.mediabrowser.photos.SlideshowPreferenceActivity;
import com.google.tv.mediabrowser.service.helper.FolderChangeBroadcastReceiver;
import com.google.tv.mediabrowser.service.helper.ProblemBroadcastReceiver;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Controller class for slideshows. This class is responsible for displaying a
 * sequence of images from a media folder given a sort order.
 */

public class SlideshowActivity extends ServiceBoundActivity {

    /**
     * Request code for the preference screen; onActivityResult reacts only to results that carry
     * it.
     */
    private static final int SETTINGS_REQUEST = 1;
    private static final String HIDE_LICENSE_PREF = "hide_copyright_info";
    /**
     * Holds the slide duration as a string of whole seconds, read by
     * updateSettingsFromPreferences.
     */
    private static final String SLIDE_DURATION_PREF = "slide_duration";
    private static final long INITIAL_STRIPE_HIDE_DELAY = 5000;
    /**
     * Milliseconds the stripe stays up after a down key, or after the last seek key is released,
     * before stripeHider hides it.
     */
    private static final long STRIPE_HIDE_DELAY = 5000;
    /**
     * Milliseconds after a left or right key is released before the slideshow is seeked to the
     * stripe's selection, so quick repeated presses cause a single seek.
     */
    private static final long PHOTO_LOAD_DELAY = 1000;

    private FolderChangeBroadcastReceiver mFolderChangeReceiver;
    private ProblemBroadcastReceiver mProblemReceiver;

    /** The media viewer currently in use. */
    private DefaultMediaViewer mediaViewer;

    /** The slideshow displaying the contents of the folder currently being viewed. */
    private Slideshow slideshow;
    
    /** Shared preferences holding the slideshow settings. */
    private SharedPreferences mPreferences;
    

    /** Switcher between the main view and a loading view. */
    private ViewSwitcher mSwitcherView;
    /**
     * Child indices inside mSwitcherView; the loading child is shown until the folder request
     * answers, whether it succeeds or fails.
     */
    private static final int MAIN_VIEW_INDEX = 0;
    private static final int LOADING_VIEW_INDEX = 1;

    /** Starting point. Extracted from a saved bundle. */
    private String elementFromBundle;
    
    private Gallery thumbnailStripe;

    /**
     * Set once playback has started, either from the "play" extra or from a first play key, so
     * later play presses report resumed rather than started.
     */
    private boolean pressedPlayBefore;
    /**
     * Track whether a seek key is held; syncing the slideshow with the stripe and hiding the
     * stripe both wait until both flags are false.
     */
    private boolean leftPressed;
    private boolean rightPressed;
    private Toast statusToast;
    private View video;
    /**
     * Created in onCreate, so its delayed syncs run on the looper of the thread that created the
     * activity.
     */
    private Handler mScheduledSyncHandler;
    private PersistentDataSource mDataSource;
    /**
     * Kept so onDestroy can cancel the folder request.
     */
    private Request mPendingMediaFolderRequest;
    /**
     * Set in onStart; onStop logs the time elapsed since then.
     */
    private long mSlideshowStartTime;
    /**
     * Whether the slideshow was paused when the activity last paused. Because it starts true,
     * onResume resumes nothing until an onPause has recorded a real playing state.
     */
    private boolean mRemainPaused = true;

    // Seeks the slideshow to the item selected in the stripe, on the UI thread.
    private final Runnable mScheduledSyncRunnable = new Runnable() {
        // Posted by seekEnd and removed by every seekStart, so it fires only when no seek key has
        // been pressed for PHOTO_LOAD_DELAY.
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    syncSlideshowWithStripe();
                };
            });
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mScheduledSyncHandler = new Handler();

        // Views are looked up through parent, the inflated layout, which RootView wraps before it
        // becomes the content view.
        View parent = getLayoutInflater().inflate(R.layout.slideshow, null);
        RootView view = new RootView(this, parent);
        setContentView(view);
        mSwitcherView = (ViewSwitcher) parent.findViewById(R.id.switcher);
        
        mediaViewer = (DefaultMediaViewer) parent.findViewById(R.id.viewer);
        thumbnailStripe = ((Gallery) parent.findViewById(R.id.thumbnail_stripe));
        mediaViewer.setThumbnailStripe(thumbnailStripe);
        mediaViewer.setVideoView((VideoView) parent.findViewById(R.id.video));
        video = parent.findViewById(R.id.video);
        statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        // The stripe starts hidden; only the down key shows it.
        thumbnailStripe.setVisibility(View.GONE);
        
        Uri folderUri = getIntent().getData();
        // A missing data URI fails here with a NullPointerException before anything is loaded. Its
        // authority then selects the service the data source talks to.
        Preconditions.checkNotNull(folderUri, "Uri in the intent must be not null");

        String serviceName =  folderUri.getAuthority();

        if (savedInstanceState != null) {
            elementFromBundle = savedInstanceState.getString("start");
        } else {
            elementFromBundle = null;
        }

        mSwitcherView.setDisplayedChild(LOADING_VIEW_INDEX);

        mDataSource = new PersistentDataSource(this, serviceName);
        String elementFromIntent = getIntent().getStringExtra("start");
        // A start element restored from saved state wins over the "start" extra; both may be null.
        final String startElement = elementFromBundle != null ? elementFromBundle
                : elementFromIntent;
        ViewGroup main = (ViewGroup) findViewById(R.id.main);
        BasicCallback<MediaFolder> callback = new BasicCallback<MediaFolder>() {
            @Override
            public void onSuccess(MediaFolder receivedfolder) {
                // Filtering happens before the Slideshow is built, so slideshow indices refer to
                // the filtered list only.
                MediaFolder folder = rewriteFolder(receivedfolder);
                mSwitcherView.setDisplayedChild(MAIN_VIEW_INDEX);
                // Any failure while building or starting the slideshow is logged and reported
                // through onError as an internal error. This includes the IllegalStateException
                // thrown for a missing duration preference.
                try {
                    slideshow = new Slideshow(Clock.SYSTEM_CLOCK,
                                              MessageQueues.createQueueForView(main),
                                              mediaViewer,
                                              folder); 
                    // Must run after slideshow is assigned, because the duration is only applied
                    // when slideshow is non-null.
                    updateSettingsFromPreferences();
                    slideshow.start(startElement);
                    mediaViewer.showSpinner(slideshow.getCurrentElementIndex());
                    // Without the "play" extra the slideshow opens paused and a hint toast
                    // explains how to start it.
                    if (getIntent().getBooleanExtra("play", false)) {
                        slideshow.resume();
                        pressedPlayBefore = true;
                    } else {
                        slideshow.pause();
                        showStatusToast(R.string.slideshow_play_hint);
                    }
                } catch (Throwable e) {
                    MyLog.e(this, "ERROR", e);
                    onError(new ErrorCode(ErrorCode.ErrorType.INTERNAL, e.toString()));
                }
            }
            @Override
            public void onError(ErrorCode errorCode) {
                // Leaves the loading view before showing the error dialog, so the dialog sits over
                // the main view.
                mSwitcherView.setDisplayedChild(MAIN_VIEW_INDEX);
                ActivityHelper.buildCriticalErrorDialog(
                        SlideshowActivity.this, R.string.dialog_critical_error_title,
                        R.string.reason_message, errorCode.getMessage()).show();
                return;
            }
        };
        final String strSortOrder = getIntent().getStringExtra("sort");
        // A missing "sort" extra means UNSORTED. Any other value must be the exact name of a
        // SortOrder constant, or valueOf throws IllegalArgumentException.
        final SortOrder order = strSortOrder == null
                ? SortOrder.UNSORTED : SortOrder.valueOf(strSortOrder);

        mPendingMediaFolderRequest = new DataSourceRequest<MediaFolder>(this, callback) {
            @Override
            protected Request execute(Callback<MediaFolder> callback) {
                // Asks for the folder's items in the requested order, querying the service only if
                // the cached copy is not fresh.
                return mDataSource.requestDataItems(folderUri, null, order,
                                             CacheStrategy.QUERY_IF_NOT_FRESH, callback);
            }
        };
        // Any problem broadcast from the service closes the slideshow.
        mProblemReceiver = new ProblemBroadcastReceiver() {
            @Override
            protected void onProblem(String errorMessage) {
                finish();
            }
        };
        mProblemReceiver.register(this);
        mFolderChangeReceiver = new FolderChangeBroadcastReceiver() {
            @Override
            public void onMediaElementGone(Uri removedElementUri) {
                // Closes the slideshow when UriHelper.isEqualOrDescendantOf matches the viewed
                // folder against the removed element's URI.
                if (UriHelper.isEqualOrDescendantOf(folderUri, removedElementUri)) {
                    finish();
                }
            }
            // Newly found elements are ignored, so the running slideshow keeps its original list.
            @Override
            public void onMediaElementFound(Uri foundElementUri, Uri folderUri) {
            }
            
        };
        mFolderChangeReceiver.register(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handled keys return true; all others go to the superclass.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                hideThumbnailStripe();
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // showThumbnailStripe first cancels any earlier hide, then a fresh hide is
                // scheduled STRIPE_HIDE_DELAY later.
                showThumbnailStripe();
                hideThumbnailStripeAfter(STRIPE_HIDE_DELAY);
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // With the stripe hidden, the video view is taken off screen before moving.
                if (thumbnailStripe.getVisibility() != View.VISIBLE) {
                    video.setVisibility(View.GONE);
                }
                MyLog.d(this, "Switching to previous photo");
                // Every key-down, including auto-repeats, moves one item; the flag stays set until
                // the matching key-up.
                leftPressed = true;
                seekStart(-1, event);
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (thumbnailStripe.getVisibility() != View.VISIBLE) {
                    video.setVisibility(View.GONE);
                }
                MyLog.d(this, "Switching to next photo");
                rightPressed = true;
                seekStart(1, event);
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                MyLog.d(this, "Resuming the slideshow");
                // A toast appears only when resume returns true; before the folder has loaded,
                // slideshow is null and the key does nothing.
                if (slideshow != null && slideshow.resume()) {
                    if (pressedPlayBefore) {
                        showStatusToast(R.string.slideshow_resumed);
                    } else {
                        showStatusToast(R.string.slideshow_started);
                        pressedPlayBefore = true;
                    }
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                MyLog.d(this, "Pausing the slideshow");
                if (slideshow != null && slideshow.pause()) {
                    showStatusToast(R.string.slideshow_paused);
                }
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Clearing the flag before seekEnd lets seekEnd see whether the other seek key is still
        // held.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                leftPressed = false;
                seekEnd();
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                rightPressed = false;
                seekEnd();
                break;
            default:
                return super.onKeyUp(keyCode, event);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back first closes a visible stripe; only a second back leaves the activity.
        if (isThumbnailStripeVisible()) {
            hideThumbnailStripe();
        } else {
            super.onBackPressed();
        }
    }
    
    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Opening the options menu launches the slideshow preference screen in place of a menu,
        // and returning true reports it handled.
        Intent intent = new Intent(getApplicationContext(), SlideshowPreferenceActivity.class);

        // license_name is sent only when the current element has one. allow_wallpaper is true only
        // for photos. Neither extra is sent before there is a current element.
        if (slideshow != null && slideshow.getCurrent() != null) {
            MediaElement currentElement = slideshow.getCurrent();
            if (currentElement.getLicenseName() != null) {
                intent.putExtra("license_name", 
                        currentElement.getLicenseName());
            }
            intent.putExtra("allow_wallpaper", 
                            currentElement instanceof Photo);
        }

        startActivityForResult(intent, SETTINGS_REQUEST);
        return true;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SETTINGS_REQUEST) {
            // Settings are reapplied on every result from the preference screen, including a
            // cancel.
            updateSettingsFromPreferences();
            // Result code 1 sets the wallpaper and 2 shows the license; any other code only
            // reapplies settings.
            switch (resultCode) {
                case 1:
                    setWallpaper();
                    break;
                case 2:
                    showLicense();
                    break;
                default:
                    break;
            }
        }
    }
    
    /**
     * Call when the user chooses to set the current image as the wallpaper.
     */
    private void setWallpaper() {
        if (slideshow != null) {
            MediaElementUtils.setWallpaper(this, slideshow.getCurrent(), null);
        }
    }
    
    /**
     * Call when the user chooses to view the license information for the current image.
     */
    private void showLicense() {
        if (slideshow != null) {
            MediaElement element = slideshow.getCurrent();
            // Without a license URI, a long toast says so; otherwise the URI is opened with
            // ACTION_VIEW by whichever activity handles it.
            Uri uri = element.getLicenseUri();
            if (uri == null) {
                Toast.makeText(this, R.string.slideshow_no_license, Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        }
    }

    private void updateSettingsFromPreferences() {
        // A missing duration throws even when no slideshow exists yet, so the preference must have
        // a value before this is called.
        String slideDuration = mPreferences.getString(SLIDE_DURATION_PREF, null);
        
        if (slideDuration == null) {
            throw new IllegalStateException("Slide duration preference not set");
        }
        
        if (slideshow != null) {
            // The stored string is in whole seconds: "5" becomes 5000 ms. A non-numeric value
            // makes parseInt throw NumberFormatException.
            int duration = Integer.parseInt(slideDuration);
            slideshow.setSlideDurationMs(TimeUnit.SECONDS.toMillis(duration));
        }
        

        mPreferences.getBoolean(HIDE_LICENSE_PREF, false);
    }

    private void seekStart(int step, KeyEvent event) {
        if (slideshow != null) {
            // Any seek pauses playback; the toast appears only when pause returns true.
            if (slideshow.pause()) {
                showStatusToast(R.string.slideshow_paused);
            }
            // On the first press of a hold, a pending auto-hide is cancelled so the visible stripe
            // stays up while browsing; auto-repeats skip this.
            if (event.getRepeatCount() == 0 && isThumbnailStripeVisible()) {
                thumbnailStripe.removeCallbacks(stripeHider);
            }
            // Stepping starts from the stripe's selection, not the slideshow's current element, so
            // repeated presses add up before any seek happens.
            int startIndex = thumbnailStripe.getSelectedItemPosition();
            int index = slideshow.getNextDisplayableElementIndex(startIndex, step);
            // An index that did not move in the step's direction means there is no further
            // displayable item. With the stripe at 7 and step 1, a result of 7 shows the last-item
            // toast and nothing moves.
            if (step > 0 && index <= startIndex) {
                showStatusToast(R.string.slideshow_on_last_item);
            } else if (step < 0 && index >= startIndex) {
                showStatusToast(R.string.slideshow_on_first_item);
            } else {
                // prepareSeek receives the target now, while the actual seek waits for
                // syncSlideshowWithStripe; the flag passed is true when the stripe is hidden.
                slideshow.prepareSeek(index, !isThumbnailStripeVisible());
                thumbnailStripe.setSelection(index, true);
            }
            // Cancels any sync scheduled by an earlier release, so the slideshow does not jump
            // while a key is held.
            mScheduledSyncHandler.removeCallbacks(mScheduledSyncRunnable);
        }
    }

    private void seekEnd() {
        if (slideshow != null) {
            // The stripe auto-hide is scheduled only when neither seek key is still down.
            if (!leftPressed && !rightPressed) {
                hideThumbnailStripeAfter(STRIPE_HIDE_DELAY);
            }
            // Removing before posting keeps at most one sync pending. Releases at 0 s and 0.4 s
            // therefore yield a single seek at about 1.4 s.
            mScheduledSyncHandler.removeCallbacks(mScheduledSyncRunnable);
            mScheduledSyncHandler.postDelayed(mScheduledSyncRunnable, PHOTO_LOAD_DELAY);
        }
    }

    private boolean isThumbnailStripeVisible() {
        return thumbnailStripe.getVisibility() == View.VISIBLE;
    }

    /**
     * A single shared instance, so removeCallbacks can cancel any hide already posted on the
     * stripe.
     */
    private final Runnable stripeHider = new Runnable() {
        public void run() {
            thumbnailStripe.setVisibility(View.GONE);
        }
    };

    private void hideThumbnailStripeAfter(long delay) {
        // Posts on the stripe's own queue; hides posted earlier stay pending as well.
        thumbnailStripe.postDelayed(stripeHider, delay);
    }

    private void showThumbnailStripe() {
        // Pending hides are cancelled first so a stripe that was just shown is not hidden by an
        // older timer.
        thumbnailStripe.removeCallbacks(stripeHider);
        thumbnailStripe.setVisibility(View.VISIBLE);
    }

    private void hideThumbnailStripe() {
        thumbnailStripe.removeCallbacks(stripeHider);
        thumbnailStripe.setVisibility(View.GONE);
    }

    private void syncSlideshowWithStripe() {
        // The key flags are checked again when the sync fires. If a seek key is down again, the
        // seek is skipped and the next release schedules a new one.
        if (!leftPressed && !rightPressed) {
            slideshow.seek(thumbnailStripe.getSelectedItemPosition());
        }
    }

    private void showStatusToast(int resId) {
        // Reuses the single toast created in onCreate, changing only its text.
        statusToast.setText(resId);
        statusToast.show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mSlideshowStartTime = System.currentTimeMillis();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes only if the slideshow was playing when the activity last paused.
        if (!mRemainPaused) {
            if (slideshow != null) {
                slideshow.resume();
            }
        }
    }

    @Override
    protected void onPause() {
        if (slideshow != null) {
            // Records the play state before pausing, so onResume can tell a pause the user chose
            // from this lifecycle pause.
            mRemainPaused = slideshow.isPaused();
            slideshow.pause();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Logs the time since onStart against the service authority; every start-stop pair is
        // logged as its own interval.
        EventLogProxy.timeInSlideshow(getIntent().getData().getAuthority(),
                System.currentTimeMillis() - mSlideshowStartTime);
    }

    @Override
    protected void onDestroy() {
        // Cancels the folder request if one is still referenced, then drops the reference.
        if (mPendingMediaFolderRequest != null) {
            mPendingMediaFolderRequest.cancel();
            mPendingMediaFolderRequest = null;
        }

        mScheduledSyncHandler.removeCallbacks(mScheduledSyncRunnable);
        // Releases the viewer, the data source and both receivers registered in onCreate.
        mediaViewer.destroy();
        mDataSource.destroy();
        mDataSource = null;
        mProblemReceiver.unregister();
        mFolderChangeReceiver.unregister();
        super.onDestroy();
    }

    /**
     * Removes non-images and non-videos from the folder contents.
     */
    private MediaFolder rewriteFolder(MediaFolder folder) {
        // Keeps only Video and Photo elements, in their original order: [photo, document, video]
        // becomes [photo, video]. Every element must be a ServiceElement and the folder a
        // ServiceFolder, or the casts throw ClassCastException.
        List<ServiceElement> elements = Lists.newArrayList();
        for (int i = 0; i < folder.getElementCount(); ++i) {
            ServiceElement element = (ServiceElement) folder.getElement(i);
            if (element instanceof Video || element instanceof Photo) {
                elements.add(element);
            }
        }
        ServiceFolder serviceFolder = (ServiceFolder) folder;
        // The new folder reuses the original's data item and data source, so only its element list
        // differs.
        return new ServiceFolder(
                serviceFolder.getDataItem(), elements.toArray(new ServiceElement[elements.size()]),
                folder.getDataSource());
    }
}
