package com.google.tv.mediabrowser.photos;

import static com.google.tv.mediabrowser.host.MediaHost.writePhoto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import com.google.tv.mediabrowser.host.AppHost;
import com.google.tv.mediabrowser.host.MediaHost;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The GL UI's local media jobs, on a storage folder each test fills: Local media, the storage
 * mounted and removed, VIEW of a file or content, the empty-folder advice. A tab or folder that
 * loads keeps the focus on its grid.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalMediaJobsTest {
  private static final Pattern CAPTION = Pattern.compile("CaptionElement element=\"(.*)\"");
  private static final File VIDEO = new File("stubs/samples/storage/Trip/drive.mp4");
  private static final String NO_STORAGE = "No storage device is connected.";

  private final Application app = RuntimeEnvironment.getApplication();
  private final AppHost host = new AppHost();
  private File storage;

  @Before
  public void setUp() throws Exception {
    storage = MediaHost.emptyStorage();
  }

  private void openLocalMedia() {
    host.useStorage(storage);
    host.start(AppHost.launcherIntent(AppHost.GL_LAUNCHER));
    host.press("DPAD_LEFT", "DPAD_CENTER");
  }

  /** The names the grid's captions show, in order. */
  private List<String> captions() {
    List<String> names = new ArrayList<String>();
    for (String line : host.scene()) {
      Matcher m = CAPTION.matcher(line);
      if (m.find()) {
        names.add(m.group(1));
      }
    }
    return names;
  }

  /**
   * Asserts that the grid shows each photo's own thumbnail: a row of many colours (the photos are
   * noise), where a thumbnail that failed shows the few of its frame and type icon.
   */
  private void assertThumbnailsShown(String... names) {
    for (String name : names) {
      Bitmap shown = host.loadedBitmap(
          "ThumbnailElementFactory placeholder=false element=\"" + name + "\"");
      Set<Integer> colours = new HashSet<Integer>();
      for (int x = 0; x < shown.getWidth(); x++) {
        colours.add(shown.getPixel(x, shown.getHeight() / 2));
      }
      assertTrue(name + ": " + colours.size() + " colours", colours.size() > 50);
    }
  }

  private void assertSlide(String name) {
    String scene = host.scene().toString();
    assertEquals(SlideshowActivity.class, host.top().getClass());
    assertTrue(host.screen(), scene.contains("SlideshowElement photo=\"" + name + "\"")
        || scene.contains("SlideshowElement currentElement=\"" + name + "\""));
  }

  @After
  public void tearDown() throws Exception {
    host.close();
  }

  @Test
  public void localMediaListsFoldersThenPhotosAndOpensAFolderAndTheSlideshow() throws Exception {
    MediaHost.writeLocalMedia(storage);

    openLocalMedia();
    assertEquals(host.screen(), Arrays.asList("Beach", "apple.jpg", "clip.mp4"), captions());
    assertThumbnailsShown("apple.jpg");
    // The video's thumbnail: the plain frame of the media provider stand-in.
    Bitmap frame =
        host.loadedBitmap("ThumbnailElementFactory placeholder=false element=\"clip.mp4\"");
    assertEquals(Color.DKGRAY, frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2));

    host.press("DPAD_CENTER");
    assertEquals(host.screen(), Arrays.asList("sand.jpg", "sea.jpg"), captions());
    assertThumbnailsShown("sand.jpg", "sea.jpg");

    host.press("DPAD_RIGHT", "DPAD_CENTER");
    assertSlide("sea.jpg");
  }

  @Test
  public void storageMountedShowsAndRemovedClosesItsViews() throws Exception {
    openLocalMedia();
    assertTrue(host.texts().toString(), host.texts().contains(NO_STORAGE));

    File usb = MediaHost.mountUsb(storage);
    host.idle();
    assertEquals(host.screen(), Arrays.asList("usb"), captions());

    host.press("DPAD_CENTER");
    assertEquals(host.screen(), Arrays.asList("photo.jpg"), captions());

    new File(usb, "photo.jpg").delete();
    usb.delete();
    app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BAD_REMOVAL, Uri.fromFile(usb)));
    host.idle();
    assertTrue(host.texts().toString(), host.texts().contains(NO_STORAGE));
    assertFalse(host.texts().toString(), host.texts().contains("usb"));
  }

  @Test
  public void viewOfAFileOrContentShowsItInTheSlideshow() throws Exception {
    for (String name : new String[] {"a.jpg", "b.jpg", "c.jpg"}) {
      writePhoto(new File(storage, "Garden/" + name), 300, 200);
    }
    File photo = writePhoto(new File(storage, "photo.jpg"), 300, 200);
    File video = new File(storage, "clip.mp4");
    Files.copy(VIDEO.toPath(), video.toPath());
    host.useStorage(storage);

    host.start(new Intent(Intent.ACTION_VIEW).setDataAndType(
        Uri.fromFile(new File(storage, "Garden/b.jpg")), "image/jpeg"));
    assertSlide("b.jpg");
    // The slideshow runs over the photo's folder.
    host.press("DPAD_RIGHT");
    assertSlide("c.jpg");

    Uri photoUri = MediaStore.scanFile(app.getContentResolver(), photo);
    host.start(new Intent(Intent.ACTION_VIEW).setDataAndType(photoUri, "image/jpeg"));
    assertSlide(photoUri.toString());
    Uri videoUri = MediaStore.scanFile(app.getContentResolver(), video);
    host.start(new Intent(Intent.ACTION_VIEW).setDataAndType(videoUri, "video/mp4"));
    // The video plays on the surface under the scene, which draws no slide (a video that failed
    // shows its error slide).
    assertEquals(SlideshowActivity.class, host.top().getClass());
    assertFalse(host.screen(), host.scene().toString().contains("SlideshowElement"));
  }

  @Test
  public void anEmptyFolderShowsTheAdvice() throws Exception {
    new File(storage, "Empty").mkdirs();
    openLocalMedia();

    host.press("DPAD_CENTER");
    List<String> texts = host.texts();
    assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Empty", "This folder is empty.",
        "* Go back")));
  }
}
