package com.google.tv.mediabrowser.oldui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import com.google.tv.mediabrowser.ApplicationConstants;
import com.google.tv.mediabrowser.R;
import com.google.tv.mediabrowser.UriHelper;
import com.google.tv.mediabrowser.host.AppHost;
import com.google.tv.mediabrowser.host.MediaHost;
import com.google.tv.mediabrowser.host.ShadowHostWallpaperManager;
import com.google.tv.mediabrowser.host.Start;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

/**
 * The View UI's slideshow from its start, on the sample data: photos and videos, the thumbnail
 * stripe, the D-pad and media keys, Back, its settings, and a folder that fails to load.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewSlideshowTest {
  private AppHost host;
  /**
   * What the slideshow's viewer showed at its draws, in order: an element's name, with
   * " thumbnail" while only its thumbnail is in.
   */
  private final List<String> shown = new ArrayList<String>();
  /** When each entry of {@link #shown} was first drawn. */
  private final List<Long> shownAt = new ArrayList<Long>();

  @Before
  public void setUp() throws Exception {
    host = Start.host();
    RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(
        new Application.ActivityLifecycleCallbacks() {
          @Override public void onActivityStarted(Activity activity) {
            DefaultMediaViewer viewer = (DefaultMediaViewer) activity.findViewById(R.id.viewer);
            if (viewer != null) {
              activity.getWindow().getDecorView().getViewTreeObserver()
                  .addOnPreDrawListener(() -> record(viewer));
            }
          }
          @Override public void onActivityCreated(Activity activity, Bundle state) {}
          @Override public void onActivityResumed(Activity activity) {}
          @Override public void onActivityPaused(Activity activity) {}
          @Override public void onActivityStopped(Activity activity) {}
          @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
          @Override public void onActivityDestroyed(Activity activity) {}
        });
  }

  @After
  public void tearDown() throws Exception {
    host.close();
  }

  private boolean record(DefaultMediaViewer viewer) {
    if (viewer.getCurrentView() instanceof MediaElementView) {
      MediaElementView view = (MediaElementView) viewer.getCurrentView();
      if (view.getMediaElement() != null) {
        String now =
            view.getMediaElement().getName() + (view.isThumbnailOnly() ? " thumbnail" : "");
        if (shown.isEmpty() || !now.equals(last())) {
          shown.add(now);
          shownAt.add(SystemClock.uptimeMillis());
        }
      }
    }
    return true;
  }

  private String last() {
    return shown.get(shown.size() - 1);
  }

  private void assertScreen(String text) {
    String screen = host.screen();
    assertTrue(screen, screen.contains(text));
  }

  @Test
  public void photosWithTheStripeDpadPlayPauseAndBack() {
    host.start(AppHost.launcherIntent(AppHost.VIEW_LAUNCHER));
    host.press("DPAD_UP", "DPAD_UP", "DPAD_CENTER", "DPAD_CENTER", "DPAD_CENTER");
    assertTrue(host.top() instanceof SlideshowActivity);
    assertScreen("toast Press PLAY to start the slideshow");
    // The chosen photo, its thumbnail first.
    assertEquals(Arrays.asList("fern.jpg thumbnail", "fern.jpg"), shown);

    // Down shows the stripe, each item with its thumbnail; up hides it.
    host.press("DPAD_DOWN");
    assertEquals(Arrays.asList("[fern.jpg]", "[fern.jpg]", "[leaves.jpg]", "[path.jpg]",
        "[pond.jpg]"), host.texts());
    ViewGroup stripe = (ViewGroup) host.top().findViewById(R.id.thumbnail_stripe);
    for (int i = 0; i < stripe.getChildCount(); i++) {
      assertNotNull(((ImageView) stripe.getChildAt(i)
          .findViewById(R.id.slideshow_thumbnail_image_view)).getDrawable());
    }
    host.press("DPAD_UP");
    assertEquals(Arrays.asList("[fern.jpg]"), host.texts());

    // Left and right move through the items (the stripe shown or not) and stop at the ends.
    host.press("DPAD_LEFT");
    assertScreen("toast This is the first item");
    host.press("DPAD_DOWN", "DPAD_RIGHT");
    assertEquals("leaves.jpg", last());
    host.press("DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT");
    assertScreen("toast This is the last item");
    assertEquals("pond.jpg", last());

    // Play goes on past the last photo to the first; pause stays.
    host.press("MEDIA_PLAY");
    assertScreen("toast Slideshow started");
    host.runFor(6000);
    assertEquals("fern.jpg", shown.get(shown.lastIndexOf("pond.jpg") + 1));
    host.press("MEDIA_PAUSE");
    assertScreen("toast Slideshow paused");
    int count = shown.size();
    host.runFor(12000);
    assertEquals(count, shown.size());

    // Back hides the stripe first, then goes back to the folder.
    host.press("DPAD_DOWN", "BACK");
    assertEquals(Arrays.asList("[" + last() + "]"), host.texts());
    host.press("BACK");
    assertTrue(host.texts().toString(), host.texts().contains("* fern.jpg (selected)"));
  }

  @Test
  public void videoPlaysPausesAndMovesOnWhenItEnds() {
    host.start(AppHost.launcherIntent(AppHost.VIEW_LAUNCHER));
    host.press("DPAD_UP", "DPAD_UP", "DPAD_CENTER", "DPAD_RIGHT", "DPAD_CENTER", "MEDIA_PLAY");
    assertTrue(host.top() instanceof SlideshowActivity);
    VideoView video = (VideoView) host.top().findViewById(R.id.video);
    ShadowVideoView player = shadowOf(video);
    // A video shows no thumbnail first and plays at once.
    assertEquals(Arrays.asList("drive.mp4"), shown);
    assertEquals(View.VISIBLE, video.getVisibility());
    assertTrue(player.getVideoPath(), player.getVideoPath().endsWith("Trip/drive.mp4"));
    assertEquals(ShadowVideoView.START, player.getCurrentVideoState());

    host.press("MEDIA_PAUSE");
    assertScreen("toast Slideshow paused");
    assertEquals(ShadowVideoView.PAUSE, player.getCurrentVideoState());
    host.press("MEDIA_PLAY");
    assertScreen("toast Slideshow resumed");
    assertEquals(ShadowVideoView.START, player.getCurrentVideoState());

    // The player reaches the end: the next item follows.
    player.getOnCompletionListener().onCompletion(null);
    host.idle();
    assertEquals("dunes.jpg", shown.get(1));
    assertEquals(View.GONE, video.getVisibility());
  }

  @Test
  public void menuSettingsDurationWallpaperAndLicence() {
    host.start(AppHost.launcherIntent(AppHost.VIEW_LAUNCHER));
    // My photos: the Picasa album Beach, its first photo.
    host.press("DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER", "DPAD_DOWN", "DPAD_CENTER");
    assertEquals("sand.jpg", last());

    host.press("MENU");
    assertEquals(Arrays.asList("* Slide duration (selected)", "* 5 seconds (selected)",
        "Set as wallpaper", "Use the current photo as the wallpaper", "Show license",
        "Unknown license"), host.texts().subList(0, 6));
    host.press("DPAD_DOWN", "DPAD_CENTER");
    assertTrue(host.top() instanceof SlideshowActivity);
    Bitmap wallpaper = ShadowHostWallpaperManager.wallpaper(
        WallpaperManager.getInstance(RuntimeEnvironment.getApplication()));
    assertEquals(800, wallpaper.getWidth());
    assertEquals(600, wallpaper.getHeight());

    // A licence without an address: it says there is none.
    host.press("MENU", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER");
    assertScreen("toast No license information for this item");

    // 3 seconds a slide: the next photo comes 3 s after the one before.
    host.press("MENU", "DPAD_CENTER", "DPAD_UP", "DPAD_CENTER");
    assertTrue(host.texts().toString(), host.texts().contains("* 3 seconds (selected)"));
    host.press("BACK", "MEDIA_PLAY");
    host.runFor(8000);
    assertEquals(Arrays.asList("sea.jpg", "waves.mp4"), shown.subList(shown.size() - 2,
        shown.size()));
    long slide = shownAt.get(shown.size() - 1) - shownAt.get(shown.size() - 2);
    assertTrue("slide of " + slide + " ms", slide >= 3000 && slide < 3100);

    // A licence with an address opens it: the Flickr set Holidays, its photo.
    host.press("BACK", "BACK", "DPAD_LEFT", "DPAD_CENTER", "DPAD_CENTER");
    assertEquals("beach", last());
    host.press("MENU");
    assertTrue(host.texts().toString(), host.texts().contains("Attribution License"));
    host.press("DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER");
    assertScreen("no activity for Intent { act=android.intent.action.VIEW"
        + " dat=http://creativecommons.org/");
  }

  @Test
  public void folderThatFailsToLoadShowsTheCriticalError() {
    Intent intent = new Intent(ApplicationConstants.ACTION_SLIDESHOW,
        UriHelper.buildDataUriFromLocalPath("localfs",
            new File(MediaHost.storage(), "Missing").getAbsolutePath()));
    host.start(intent);
    List<String> texts = host.texts();
    assertEquals(Arrays.asList("Error", "java.lang.IllegalArgumentException: Path doesn't exist",
        "* OK"), texts.subList(texts.size() - 3, texts.size()));
    // The television's dialog has its buttons in a scroll view, which takes the focus first: the
    // first key moves it on to OK.
    host.press("DPAD_CENTER", "DPAD_CENTER");
    assertNull(host.screen(), host.top());
  }
}
