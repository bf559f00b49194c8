/*
 * Tests the View UI's local media screen under Robolectric, driving the app through an AppHost
 * with remote-control key presses. Each test fills an empty storage folder, opens Local media,
 * then checks the folder grid, the slideshow, or how the app reacts to storage eject broadcasts.
 * items() walks the grid's view tree to list what it shows, marking items whose thumbnail has
 * loaded. The host is closed after every test.
 */
package com.google.tv.mediabrowser.oldui;

import static com.google.tv.mediabrowser.host.MediaHost.writePhoto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.tv.mediabrowser.R;
import com.google.tv.mediabrowser.host.AppHost;
import com.google.tv.mediabrowser.host.MediaHost;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The View UI's local media jobs, on a storage folder each test fills. */
@RunWith(RobolectricTestRunner.class)
public class LocalMediaJobsTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final AppHost host = new AppHost();
  private File storage;

  @Before
  public void setUp() throws Exception {
    // A fresh empty folder per test, so files one test writes never show up in another's grid.
    storage = MediaHost.emptyStorage();
  }

  private void openLocalMedia() {
    // The storage is set before the launcher intent starts the activity; the two ups reach the tab
    // row and center opens Local media.
    host.useStorage(storage);
    host.start(AppHost.launcherIntent(AppHost.VIEW_LAUNCHER));
    host.press("DPAD_UP", "DPAD_UP", "DPAD_CENTER");
  }

  /** The grid's items, by name, with "+" after each that shows its thumbnail. */
  private List<String> items() {
    List<String> items = new ArrayList<String>();
    items(host.top().findViewById(R.id.folder_grid), items);
    return items;
  }

  /**
   * Depth-first in child order, so the list keeps the grid's order; a shelf item is not descended
   * into further.
   */
  private static void items(View view, List<String> items) {
    if (view.getId() == R.id.shelf_item) {
      ImageView image = (ImageView) view.findViewById(R.id.image);
      // Only a BitmapDrawable with a bitmap counts as a shown thumbnail; any other drawable, or
      // none, leaves the name without "+".
      boolean shown = image.getDrawable() instanceof BitmapDrawable
          && ((BitmapDrawable) image.getDrawable()).getBitmap() != null;
      items.add(((TextView) view.findViewById(R.id.label)).getText() + (shown ? "+" : ""));
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        items(((ViewGroup) view).getChildAt(i), items);
      }
    }
  }

  @After
  public void tearDown() throws Exception {
    host.close();
  }

  @Test
  public void localMediaListsFoldersThenPhotosAndOpensAFolderAndTheSlideshow() throws Exception {
    MediaHost.writeLocalMedia(storage);

    openLocalMedia();
    // Folders such as Beach get no "+", while photos and videos whose thumbnail loaded do;
    // host.screen() is only the failure message.
    assertEquals(host.screen(), Arrays.asList("Beach", "apple.jpg+", "clip.mp4+"), items());

    host.press("DPAD_CENTER");
    assertEquals(host.screen(), Arrays.asList("sand.jpg+", "sea.jpg+"), items());

    host.press("DPAD_RIGHT", "DPAD_CENTER");
    assertEquals(SlideshowActivity.class, host.top().getClass());
    assertTrue(host.texts().toString(), host.texts().contains("[sea.jpg]"));
  }

  @Test
  public void slideshowGoesPastAPhotoThatFailsToLoad() throws Exception {
    writePhoto(new File(storage, "a.jpg"), 300, 200);
    // Plain text under a .jpg name, so decoding this photo fails.
    Files.write(new File(storage, "b.jpg").toPath(), "not a photo".getBytes());
    writePhoto(new File(storage, "c.jpg"), 300, 200);
    openLocalMedia();

    host.press("DPAD_CENTER");
    Set<String> shown = new HashSet<String>();
    DefaultMediaViewer viewer = (DefaultMediaViewer) host.top().findViewById(R.id.viewer);
    // Records the name of each element the viewer is about to draw; returning true lets the draw
    // go ahead.
    viewer.getViewTreeObserver().addOnPreDrawListener(() -> {
      View view = viewer.getCurrentView();
      if (view instanceof MediaElementView && ((MediaElementView) view).getMediaElement() != null) {
        shown.add(((MediaElementView) view).getMediaElement().getName());
      }
      return true;
    });
    // a.jpg, then b.jpg, whose photo doesn't load, then c.jpg, 5 s each.
    host.press("MEDIA_PLAY");
    // At 5 s a slide, c.jpg is due at about 10 s, inside the 12 s run, only if the slideshow moves
    // past b.jpg.
    host.runFor(12000);
    assertTrue(shown.toString(), shown.contains("c.jpg"));
  }

  @Test
  public void storageMountedShowsAndRemovedClosesItsViews() throws Exception {
    writePhoto(new File(storage, "Beach/sand.jpg"), 300, 200);
    openLocalMedia();

    // After the mount the grid lists the new usb folder next to Beach.
    File usb = MediaHost.mountUsb(storage);
    host.idle();
    assertEquals(host.screen(), Arrays.asList("Beach", "usb"), items());

    // Right selects usb, the first center opens it and the second opens its photo.jpg in the
    // slideshow.
    host.press("DPAD_RIGHT", "DPAD_CENTER", "DPAD_CENTER");
    assertEquals(SlideshowActivity.class, host.top().getClass());
    assertTrue(host.texts().toString(), host.texts().contains("[photo.jpg]"));

    // The files go first, so the reload after the eject no longer finds usb.
    new File(usb, "photo.jpg").delete();
    usb.delete();
    app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.fromFile(usb)));
    host.idle();
    // The slideshow and the folder view inside the storage closed; the view above it reloaded.
    assertEquals(MainActivity.class, host.top().getClass());
    assertEquals(host.screen(), Arrays.asList("Beach"), items());
    assertFalse(host.texts().toString(), host.texts().contains("usb"));

    // The storage itself removed, with no view left to go back to: the tab's view stays.
    app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.fromFile(storage)));
    host.idle();
    assertEquals(host.screen(), Arrays.asList("Beach"), items());
  }
}
