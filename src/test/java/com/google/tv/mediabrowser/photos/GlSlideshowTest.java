package com.google.tv.mediabrowser.photos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import com.google.tv.mediabrowser.R;
import com.google.tv.mediabrowser.data.MediaFolder;
import com.google.tv.mediabrowser.host.GlHostTest;
import com.google.tv.mediabrowser.host.ShadowHostWallpaperManager;
import com.google.tv.mediabrowser.host.Start;
import com.google.tv.mediabrowser.leonardo.FolderViewFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The GL UI's slideshow from its start, on the sample data: played with PLAY from a photo of a
 * folder, past its video; opened from a photo and a video; next, previous, the stripe, play and
 * pause; its settings' slide duration, wallpaper and licence.
 */
@RunWith(RobolectricTestRunner.class)
public class GlSlideshowTest extends GlHostTest {
  /** Time for a slide change to settle: the navigation delay, the fade out and the fade in. */
  private static final long SETTLE_MILLIS = 1500;
  private static final Pattern SCENE_LINE =
      Pattern.compile("\\[(-?\\d+),(-?\\d+)\\]\\[(-?\\d+),(-?\\d+)\\] (.*)");
  private static final Pattern ELEMENT = Pattern.compile("element=\"(.*?)\"");

  public GlSlideshowTest() throws Exception {
    super(Start.host());
  }

  @Test
  public void opensFromAFolderWithPlayAPhotoAndAVideo() {
    startGl();
    host.press("DPAD_LEFT", "DPAD_CENTER");
    select("Trip");
    host.press("DPAD_CENTER");
    select("sky.jpg");
    // PLAY on a photo plays the folder's slideshow from it. Five seconds on, the show goes round
    // to the first item, a video of two seconds, which plays on the surface under the scene; the
    // photo after it follows when it ends (a video that failed would show its error for five).
    host.press("MEDIA_PLAY");
    assertTrue(host.top() instanceof SlideshowActivity);
    assertEquals("SlideshowElement photo=\"sky.jpg\"", slide());
    host.runFor(9000);
    assertEquals("SlideshowElement photo=\"dunes.jpg\"", slide());

    host.press("BACK");
    select("dunes.jpg");
    host.press("DPAD_CENTER");
    assertEquals("SlideshowElement photo=\"dunes.jpg\"", slide());
    navigate("DPAD_RIGHT");
    assertEquals("SlideshowElement photo=\"dusk.jpg\"", slide());
    navigate("DPAD_LEFT");
    assertEquals("SlideshowElement photo=\"dunes.jpg\"", slide());

    // UP and DOWN show and hide the stripe of all the slides' thumbnails.
    host.press("DPAD_UP");
    String scene = host.scene().toString();
    for (String name : new String[] {"drive.mp4", "dunes.jpg", "dusk.jpg", "road.jpg", "sky.jpg"}) {
      assertTrue(scene, scene.contains("ThumbnailElementFactory placeholder=false element=\""
          + name + "\""));
    }
    host.press("DPAD_DOWN");
    assertFalse(host.scene().toString().contains("ThumbnailElementFactory"));

    host.press("MEDIA_PLAY");
    assertEquals("Slideshow started", ShadowToast.getTextOfLatestToast());
    host.runFor(6000);
    assertEquals("SlideshowElement photo=\"dusk.jpg\"", slide());
    host.press("MEDIA_PAUSE");
    assertEquals("Slideshow paused", ShadowToast.getTextOfLatestToast());
    host.runFor(8000);
    assertEquals("SlideshowElement photo=\"dusk.jpg\"", slide());

    host.press("BACK");
    select("drive.mp4");
    host.press("DPAD_CENTER");
    assertTrue(host.top() instanceof SlideshowActivity);
    // Opened on its own, the video plays to its end, and then the stripe of thumbnails shows.
    host.runFor(2000);
    assertTrue(host.screen(), host.scene().toString().contains(
        "ThumbnailElementFactory placeholder=false element=\"drive.mp4\""));
  }

  @Test
  public void settingsChangeThePaceSetTheWallpaperAndShowTheLicence() {
    startGl();
    host.press("DPAD_LEFT", "DPAD_UP", "DPAD_UP", "DPAD_CENTER");
    select("Beach");
    host.press("DPAD_CENTER");
    select("sand.jpg");
    host.press("DPAD_CENTER");
    assertEquals("SlideshowElement photo=\"sand.jpg\"", slide());

    // A Picasa photo without licence: the settings name none, and showing it says so.
    host.press("MENU");
    assertTrue(host.top() instanceof SlideshowPreferenceActivity);
    assertTrue(host.texts().toString(), host.texts().containsAll(
        Arrays.asList("Set as wallpaper", "Show license", "Unknown license")));
    host.press("DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER");
    assertTrue(host.top() instanceof SlideshowActivity);
    assertTrue(ShadowToast.showedToast("No license information for this item"));

    // Ten seconds a slide: after six seconds of play the slide is still there (five seconds, the
    // default, would have passed it on), after eleven the next one shows.
    host.press("MENU", "DPAD_CENTER", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER");
    assertTrue(host.texts().toString(), host.texts().contains("* 10 seconds (selected)"));
    host.press("BACK", "MEDIA_PLAY");
    host.runFor(6000);
    assertEquals("SlideshowElement photo=\"sand.jpg\"", slide());
    host.runFor(5000);
    assertEquals("SlideshowElement photo=\"sea.jpg\"", slide());

    host.press("MENU", "DPAD_DOWN", "DPAD_CENTER");
    Bitmap wallpaper = ShadowHostWallpaperManager.wallpaper(
        WallpaperManager.getInstance(RuntimeEnvironment.getApplication()));
    Bitmap sea = BitmapFactory.decodeFile("stubs/samples/picasa/alice@example.com/Beach/sea.jpg");
    assertEquals(sea.getWidth(), wallpaper.getWidth());
    assertEquals(sea.getPixel(400, 300), wallpaper.getPixel(400, 300));

    // A licence with an address opens it: the Flickr set Holidays, its photo.
    host.press("BACK", "BACK");
    select("Holidays");
    host.press("DPAD_CENTER");
    select("beach");
    host.press("DPAD_CENTER", "MENU");
    assertTrue(host.texts().toString(), host.texts().contains("Attribution License"));
    host.press("DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER");
    String screen = host.screen();
    assertTrue(screen, screen.contains(
        "no activity for Intent { act=android.intent.action.VIEW dat=http://creativecommons.org/"));
  }

  /** Moves the grid's selection to the element named {@code name} of the folder shown. */
  private void select(String name) {
    MediaFolder folder = ((FolderViewFragment) host.top().getFragmentManager()
        .findFragmentById(R.id.content_fragment)).getLoadedMediaFolder();
    List<String> names = new ArrayList<String>();
    for (int i = 0; i < folder.getElementCount(); i++) {
      names.add(folder.getElement(i).getName());
    }
    int move = names.indexOf(name) - names.indexOf(selected());
    assertTrue(names + " " + selected(), names.contains(name) && names.contains(selected()));
    for (int i = 0; i < Math.abs(move); i++) {
      host.press(move > 0 ? "DPAD_RIGHT" : "DPAD_LEFT");
    }
  }

  /** The name of the grid's element inside the focus reticle. */
  private String selected() {
    Rect focus = new Rect();
    for (String line : host.scene()) {
      Matcher m = SCENE_LINE.matcher(line);
      if (m.matches() && m.group(5).equals("focus")) {
        focus = rect(m);
      }
    }
    for (String line : host.scene()) {
      Matcher m = SCENE_LINE.matcher(line);
      Matcher element = ELEMENT.matcher(line);
      if (m.matches() && element.find() && focus.contains(rect(m))) {
        return element.group(1);
      }
    }
    return null;
  }

  private static Rect rect(Matcher m) {
    return new Rect(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
        Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)));
  }

  /** Presses a key that changes the slide, and waits for the change to settle. */
  private void navigate(String key) {
    host.press(key);
    host.runFor(SETTLE_MILLIS);
  }

  /**
   * The slide shown, as the scene names its image. Waits up to three seconds for it: the host
   * may take a service's work just handed over, or a video playing under the scene, for quiet.
   */
  private String slide() {
    for (int i = 0; i < 30 && slideImage() == null; i++) {
      host.runFor(100);
    }
    return slideImage();
  }

  private String slideImage() {
    for (String line : host.scene()) {
      int at = line.indexOf("SlideshowElement ");
      if (at >= 0) {
        return line.substring(at);
      }
    }
    return null;
  }
}
