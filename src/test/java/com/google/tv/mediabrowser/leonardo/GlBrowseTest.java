package com.google.tv.mediabrowser.leonardo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.tv.mediabrowser.R;
import com.google.tv.mediabrowser.data.MediaFolder;
import com.google.tv.mediabrowser.host.AppHost;
import com.google.tv.mediabrowser.host.GlHostTest;
import com.google.tv.mediabrowser.host.MediaHost;
import com.google.tv.mediabrowser.newui.AccountPreferenceActivity;
import com.google.tv.mediabrowser.photos.SlideshowActivity;
import com.google.tv.mediabrowser.service.flickr.FlickrApi;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The GL UI's browsing, from the start: folders in a grid and in shelves, the filter bar, a
 * shelf's "show all", Back and the breadcrumbs; the empty-folder advice; the problem toast.
 */
@RunWith(RobolectricTestRunner.class)
public class GlBrowseTest extends GlHostTest {
  @Rule
  public final TemporaryFolder folder = new TemporaryFolder();

  /**
   * My photos of a Picasa account (Beach, and Trip updated last with more photos than a shelf
   * shows) and the Flickr sample: each load leaves the focus on the folder, so the keys go on
   * where the user left off.
   */
  @Test
  public void browsesMyPhotosWithTheFilterBar() throws Exception {
    copy(new File("stubs/samples/picasa/alice@example.com/Beach"),
        folder.newFolder("alice@example.com", "Beach"));
    File trip = folder.newFolder("alice@example.com", "Trip");
    copy(new File("stubs/samples/storage/Trip"), trip);
    copy(new File("stubs/samples/storage/Garden"), trip);
    for (File photo : trip.listFiles()) {
      photo.setLastModified(System.currentTimeMillis() + 60000);
    }
    host.useStorage(MediaHost.emptyStorage());
    host.startPicasa(folder.getRoot());
    host.startFlickr(new File("stubs/samples/flickr"));
    startGl();

    host.press("DPAD_LEFT", "DPAD_UP", "DPAD_UP", "DPAD_CENTER");
    assertEquals(Arrays.asList("Photostream", "Photostream", "Trip", "Beach", "Holidays"), names(host));
    assertFolderFocused("MY PHOTOS");
    // The nav bar's labels are whole.
    ViewGroup tabs = (ViewGroup) ((ViewGroup) host.top().findViewById(R.id.left_nav)).getChildAt(0);
    for (int i = 0; i < tabs.getChildCount(); i++) {
      assertEquals(1, ((TextView) tabs.getChildAt(i)).getLineCount());
    }
    // Source: Picasa.
    host.press("DPAD_UP", "DPAD_CENTER", "DPAD_RIGHT", "DPAD_CENTER");
    assertEquals(Arrays.asList("Photostream", "Trip", "Beach"), names(host));
    // Sort: by name (photostreams first).
    host.press("DPAD_UP", "DPAD_CENTER", "DPAD_DOWN", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER");
    assertEquals(Arrays.asList("Photostream", "Beach", "Trip"), names(host));
    assertFolderFocused("MY PHOTOS");

    // Trip from the grid, and its first item in the slideshow.
    host.press("DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER");
    assertEquals(9, names(host).size());
    assertFolderFocused("MY PHOTOS", "Trip");
    host.press("DPAD_CENTER");
    assertTrue(host.top() instanceof SlideshowActivity);
    host.press("BACK");
    assertFolderFocused("MY PHOTOS", "Trip");
    host.press("BACK");
    assertFolderFocused("MY PHOTOS");

    // View: list, the shelves; Trip's "show all".
    host.press("DPAD_UP", "DPAD_CENTER", "DPAD_DOWN", "DPAD_DOWN", "DPAD_LEFT", "DPAD_CENTER");
    String scene = host.scene().toString();
    assertTrue(scene, scene.contains("Header: Beach") && scene.contains("Header: Trip"));
    host.press("DPAD_DOWN", "DPAD_DOWN", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT",
        "DPAD_RIGHT", "DPAD_CENTER");
    assertEquals(9, names(host).size());
    assertFolderFocused("MY PHOTOS", "Trip");
    host.press("BACK");
    assertEquals(Arrays.asList("Photostream", "Beach", "Trip"), names(host));
    assertFolderFocused("MY PHOTOS");
  }

  /**
   * No account and no storage device: Home moves to My photos, which advises adding an account or
   * browsing the local media; Local media advises browsing the online photos; a folder of the
   * storage with nothing in it advises going back. Each link does what it says.
   */
  @Test
  public void emptyFoldersAdviseAndTheirLinksWork() throws Exception {
    File storage = MediaHost.emptyStorage();
    host.useStorage(storage);
    startGl();
    assertTrue(host.texts().toString(), host.texts().containsAll(Arrays.asList(
        "My photos (selected)", "No Picasa or Flickr account is set up.",
        "* Browse your local media", "Add a Picasa or Flickr account")));

    host.press("DPAD_CENTER");
    assertTrue(host.texts().toString(), host.texts().containsAll(Arrays.asList(
        "Local media (selected)", "No storage device is connected.",
        "* Browse your online photos")));
    host.press("DPAD_CENTER");
    assertTrue(host.texts().toString(), host.texts().containsAll(Arrays.asList(
        "My photos (selected)", "* Browse your local media")));

    // A storage device with an empty folder.
    new File(storage, "Empty").mkdir();
    host.press("DPAD_CENTER", "DPAD_CENTER");
    assertTrue(host.texts().toString(), host.texts().containsAll(Arrays.asList(
        "Local media (selected)", "This folder is empty.", "* Go back")));
    host.press("DPAD_CENTER");
    assertEquals(Arrays.asList("Empty"), names(host));
    assertFolderFocused("LOCAL MEDIA");

    host.press("DPAD_LEFT", "DPAD_UP", "DPAD_UP", "DPAD_CENTER", "DPAD_DOWN", "DPAD_CENTER");
    assertTrue(host.top().toString(), host.top() instanceof AccountPreferenceActivity);
  }

  /** Picasa answers and Flickr doesn't: My photos shows Picasa's albums and the problem's toast. */
  @Test
  public void aSourceThatFailsWhileOthersAnswerShowsItsToast() throws Exception {
    host.useStorage(MediaHost.emptyStorage());
    host.startPicasa(new File("stubs/samples/picasa"));
    host.startFlickr(new File("stubs/samples/flickr"));
    int closedPort;
    try (ServerSocket socket = new ServerSocket(0)) {
      closedPort = socket.getLocalPort();
    }
    System.setProperty(FlickrApi.BASE_PROPERTY, "http://127.0.0.1:" + closedPort);
    startGl();
    host.press("DPAD_LEFT", "DPAD_UP", "DPAD_UP", "DPAD_CENTER");

    assertEquals(new HashSet<String>(Arrays.asList("Photostream", "Hills", "Beach")),
        new HashSet<String>(names(host)));
    assertEquals(host.top().getString(R.string.aggregate_error),
        ShadowToast.getTextOfLatestToast());
  }

  /** The breadcrumbs read {@code crumbs} in readable text, and the folder page has the focus. */
  private void assertFolderFocused(String... crumbs) {
    ViewGroup container =
        (ViewGroup) ((ViewGroup) host.top().findViewById(R.id.bread_crumbs)).getChildAt(0);
    List<String> shown = new ArrayList<String>();
    for (int i = 0; i < container.getChildCount(); i++) {
      TextView crumb = (TextView) container.getChildAt(i).findViewById(android.R.id.title);
      assertEquals(0xff, Color.alpha(crumb.getCurrentTextColor()));
      shown.add(crumb.getText().toString());
    }
    assertEquals(Arrays.asList(crumbs), shown);
    assertTrue(host.texts().toString(), host.texts().contains("* [View]"));
  }

  /** The names of the elements of the folder shown. */
  public static List<String> names(AppHost host) {
    MediaFolder loaded = ((FolderViewFragment) host.top().getFragmentManager()
        .findFragmentById(R.id.content_fragment)).getLoadedMediaFolder();
    List<String> names = new ArrayList<String>();
    for (int i = 0; i < loaded.getElementCount(); i++) {
      names.add(loaded.getElement(i).getName());
    }
    return names;
  }

  private static void copy(File from, File to) throws IOException {
    for (File file : from.listFiles(File::isFile)) {
      Files.copy(file.toPath(), new File(to, file.getName()).toPath());
    }
  }
}
