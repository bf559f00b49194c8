package com.google.tv.mediabrowser.oldui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.tv.mediabrowser.host.AppHost;
import com.google.tv.mediabrowser.host.MediaHost;
import com.google.tv.mediabrowser.host.ShadowHostWallpaperManager;
import com.google.tv.mediabrowser.newui.AccountPreferenceActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The View UI's browsing from its start, through the keys of a remote: the tabs and breadcrumbs,
 * opening folders and going back, the filter bar, shelves and "show all", the empty-folder advice
 * and its links, Settings and About, and wallpaper picking. The storage holds the folders Garden
 * (six photos) and Trip and the photo harbour.jpg; the servers serve the sample accounts.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewBrowseTest {
  private static final List<String> GARDEN = Arrays.asList("fern.jpg", "leaves.jpg", "moss.jpg",
      "path.jpg", "pond.jpg", "stone.jpg");

  private final AppHost host = new AppHost();
  private File storage;

  @Before
  public void setUp() throws IOException {
    storage = MediaHost.storage();
    clear(storage);
    for (String photo : GARDEN) {
      MediaHost.writePhoto(new File(storage, "Garden/" + photo), 64, 48);
    }
    MediaHost.writePhoto(new File(storage, "Trip/road.jpg"), 64, 48);
    MediaHost.writePhoto(new File(storage, "harbour.jpg"), 320, 240);
    host.useStorage(storage);
  }

  @After
  public void tearDown() throws IOException {
    host.close();
  }

  private void signIn() throws Exception {
    host.startPicasa(new File("stubs/samples/picasa"));
    host.startFlickr(new File("stubs/samples/flickr"));
  }

  @Test
  public void tabsBreadcrumbsOpenFoldersAndGoBack() throws Exception {
    signIn();
    host.start(AppHost.launcherIntent(AppHost.VIEW_LAUNCHER));
    assertShown("My photos (selected)", "Photostream", "Beach", "Hills", "Holidays");
    assertEquals(Arrays.asList("MY PHOTOS"), crumbs());

    // Up to the tabs, left to Friends: its contacts from both accounts.
    host.press("DPAD_UP", "DPAD_UP", "DPAD_LEFT", "DPAD_CENTER");
    assertShown("Friends (selected)", "* bob (selected)");
    assertEquals(Arrays.asList("FRIENDS"), crumbs());

    host.press("DPAD_CENTER");
    assertEquals(Arrays.asList("FRIENDS", "bob"), crumbs());
    host.press("DPAD_DOWN", "DPAD_CENTER");
    assertEquals(Arrays.asList("FRIENDS", "bob", "Photostream"), crumbs());
    assertShown("[tree]");

    host.press("BACK");
    assertEquals(Arrays.asList("FRIENDS", "bob"), crumbs());
    assertShown("Parks");
    host.press("BACK");
    assertEquals(Arrays.asList("FRIENDS"), crumbs());
    host.press("BACK");
    assertNull(host.top());
  }

  @Test
  public void filterBarShelvesAndShowAll() throws Exception {
    signIn();
    host.start(AppHost.launcherIntent(AppHost.VIEW_LAUNCHER));

    // Sort: Name puts the photostreams first, then orders by address and name; Source: Picasa
    // leaves out the Flickr set.
    host.press("DPAD_UP", "DPAD_CENTER", "DPAD_DOWN", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER");
    assertShown("[x] Name");
    assertEquals(Arrays.asList("Photostream", "Photostream", "Holidays", "Beach", "Hills"),
        gridNames());
    host.press("DPAD_RIGHT", "DPAD_CENTER");
    assertShown("[x] Picasa", "[x] Name");
    assertEquals(Arrays.asList("Photostream", "Beach", "Hills"), gridNames());

    // Local media.
    host.press("BACK", "DPAD_UP", "DPAD_CENTER");
    assertEquals(Arrays.asList("Garden", "Trip", "harbour.jpg"), gridNames());

    // View: List shows a shelf per folder; Garden's "show all" opens it.
    host.press("DPAD_UP", "DPAD_CENTER", "DPAD_DOWN", "DPAD_LEFT", "DPAD_CENTER");
    assertShown("[x] List", "Garden", "6 photos", "fern.jpg", "pond.jpg", "Trip");
    host.press("BACK", "DPAD_DOWN", "DPAD_CENTER");
    assertEquals(Arrays.asList("LOCAL MEDIA", "Garden"), crumbs());
    assertEquals(GARDEN, gridNames());

    // Back to the shelves, which load their photos again.
    host.press("BACK");
    assertEquals(Arrays.asList("LOCAL MEDIA"), crumbs());
    assertShown("6 photos", "fern.jpg", "pond.jpg");
  }

  @Test
  public void emptyFolderAdviceAndItsLinks() throws Exception {
    host.start(AppHost.launcherIntent(AppHost.VIEW_LAUNCHER));
    assertShown("No Picasa or Flickr account is set up.", "* Browse your local media",
        "Add a Picasa or Flickr account");
    host.press("DPAD_DOWN", "DPAD_CENTER");
    assertTrue(host.top() instanceof AccountPreferenceActivity);
    host.press("BACK");

    // Without storage, Local media asks for a USB device.
    clear(storage);
    host.press("DPAD_CENTER");
    assertShown("Local media (selected)", "No storage device is connected.",
        "Connect a USB storage device with photos or videos", "* Browse your online photos");
    host.press("DPAD_CENTER");
    assertShown("My photos (selected)", "No Picasa or Flickr account is set up.");

    // An empty folder offers to go back.
    new File(storage, "Empty").mkdirs();
    host.press("DPAD_CENTER");
    assertShown("Local media (selected)", "* Empty (selected)");
    host.press("DPAD_CENTER");
    assertShown("This folder is empty.", "* Go back");
    host.press("DPAD_CENTER");
    assertEquals(Arrays.asList("LOCAL MEDIA"), crumbs());
    assertShown("* Empty (selected)");
  }

  @Test
  public void settingsAndAbout() throws Exception {
    signIn();
    host.start(AppHost.launcherIntent(AppHost.VIEW_LAUNCHER));
    assertShown("Beach", "Holidays");

    // MENU, About: the dialog's links open their address.
    host.press("MENU", "DPAD_DOWN", "DPAD_CENTER");
    assertShown("Media Browser", "https://www.flickr.com/help/terms");
    host.press("DPAD_CENTER", "DPAD_CENTER");
    assertTrue(host.screen().contains("no activity for Intent { act=android.intent.action.VIEW"
        + " dat=https://policies.google.com/"));
    host.press("DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER");
    assertTrue(host.screen().contains("dat=https://www.flickr.com/"));

    // The action bar's menu, Settings: without the Picasa account the albums reload on return.
    host.press("BACK", "DPAD_UP", "DPAD_UP", "DPAD_RIGHT", "DPAD_CENTER", "DPAD_CENTER");
    assertTrue(host.top() instanceof AccountPreferenceActivity);
    host.press("DPAD_DOWN", "DPAD_CENTER", "BACK");
    assertTrue(host.top() instanceof MainActivity);
    assertEquals(Arrays.asList("Photostream", "Holidays"), gridNames());
  }

  @Test
  public void wallpaperPicking() throws Exception {
    Intent intent = new Intent(Intent.ACTION_SET_WALLPAPER)
        .setClassName(RuntimeEnvironment.getApplication(), AppHost.VIEW_LAUNCHER);
    host.start(intent);
    host.press("DPAD_UP", "DPAD_UP", "DPAD_CENTER");
    assertShown("Local media (selected)", "* Garden (selected)");

    host.press("DPAD_RIGHT", "DPAD_RIGHT");
    assertShown("* harbour.jpg (selected)");
    host.press("DPAD_CENTER");
    assertNull(host.top());
    Bitmap wallpaper = ShadowHostWallpaperManager.wallpaper(
        WallpaperManager.getInstance(RuntimeEnvironment.getApplication()));
    assertNotNull(wallpaper);
    assertEquals(320, wallpaper.getWidth());
    assertEquals(240, wallpaper.getHeight());
  }

  /** Fails unless the screen shows each text (marks as AppHost.texts gives them). */
  private void assertShown(String... texts) {
    List<String> shown = host.texts();
    for (String text : texts) {
      assertTrue(text + " not in " + shown, shown.contains(text) || shown.contains("* " + text)
          || shown.contains(text + " (selected)") || shown.contains("* " + text + " (selected)"));
    }
  }

  /** The breadcrumbs' texts. */
  private List<String> crumbs() {
    List<String> texts = new ArrayList<String>();
    collect(((MainActivity) host.top()).getFragmentBreadCrumbs(), texts);
    return texts;
  }

  /** The names the shown folder grid holds, in order. */
  private List<String> gridNames() {
    View grid = host.top().findViewById(com.google.tv.mediabrowser.R.id.content_fragment)
        .findViewById(com.google.tv.mediabrowser.R.id.folder_grid);
    List<String> names = new ArrayList<String>();
    collect(grid, names);
    return names;
  }

  private static void collect(View view, List<String> texts) {
    if (view.getVisibility() != View.VISIBLE) {
      return;
    } else if (view instanceof TextView) {
      String text = ((TextView) view).getText().toString();
      if (!text.isEmpty()) {
        texts.add(text);
      }
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        collect(((ViewGroup) view).getChildAt(i), texts);
      }
    }
  }

  private static void clear(File folder) throws IOException {
    try (Stream<Path> files = Files.walk(folder.toPath())) {
      files.sorted(Comparator.reverseOrder()).filter(path -> !path.equals(folder.toPath()))
          .forEach(path -> path.toFile().delete());
    }
  }
}
