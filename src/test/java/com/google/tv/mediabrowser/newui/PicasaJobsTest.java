/*
 * Drives the GL launcher through an AppHost over a temporary copy of the sample Picasa folder,
 * then checks the shown folder through the content fragment's loaded MediaFolder. setUp copies the
 * samples before starting Picasa on the copy, so a test can delete part of it without touching the
 * shared samples, and tearDown closes the host after each test. The folder, elements and
 * assertThumbnailsShown helpers are package-visible static methods that FlickrJobsTest imports;
 * each reads the content fragment of the host's top activity.
 */
package com.google.tv.mediabrowser.newui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.tv.mediabrowser.R;
import com.google.tv.mediabrowser.data.BasicCallback;
import com.google.tv.mediabrowser.data.ErrorCode;
import com.google.tv.mediabrowser.data.MediaFolder;
import com.google.tv.mediabrowser.host.AppHost;
import com.google.tv.mediabrowser.host.MediaHost;
import com.google.tv.mediabrowser.leonardo.FolderViewFragment;
import com.google.tv.mediabrowser.service.picasa.PicasaPreferences;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Picasa jobs from the GL UI's start: the account settings sign the device's Google accounts
 * in and out, My photos shows the account's albums and an album its photos, Friends the
 * contacts and their albums, on a copy of the sample Picasa folder.
 */
@RunWith(RobolectricTestRunner.class)
public class PicasaJobsTest {
  private static final String ALICE = "alice@example.com";

  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  private final Context app = RuntimeEnvironment.getApplication();
  private AppHost host;
  private File server;

  @Before
  public void setUp() throws Exception {
    host = new AppHost();
    host.useStorage(MediaHost.emptyStorage());
    // copy returns the new "picasa" folder under the temporary root; Picasa must start on this
    // copy, not on the samples, for the deletion in aFolderTheServerDoesNotFindShowsAsEmpty to
    // stay local to one test.
    server = copy(new File("stubs/samples/picasa"), temp.getRoot());
    host.startPicasa(server);
    host.start(AppHost.launcherIntent(AppHost.GL_LAUNCHER));
  }

  @After
  public void tearDown() throws Exception {
    host.close();
  }

  @Test
  public void accountSettingsSignTheGoogleAccountsInAndOut() {
    PicasaPreferences preferences = new PicasaPreferences(app);
    host.press("MENU", "DPAD_CENTER", "DPAD_DOWN");
    assertTrue(host.texts().toString(), host.texts().contains("* " + ALICE + " (selected)"));

    // The first centre press unchecks the account and empties the preferences; the second press
    // below checks it again, so the same row toggles both ways.
    host.press("DPAD_CENTER");
    assertTrue(host.texts().contains("* [ ] (selected)"));
    assertEquals(Collections.emptySet(), preferences.getAccounts());

    host.press("DPAD_CENTER");
    assertTrue(host.texts().contains("* [x] (selected)"));
    assertEquals(Collections.singleton(ALICE), preferences.getAccounts());

    // Add account: the system's flow, where the server's next user signs in.
    host.press("DPAD_UP", "DPAD_CENTER");
    List<String> texts = host.texts();
    // The texts come in screen order; here bob's check mark is the text right after his name.
    assertEquals("[x]", texts.get(texts.indexOf("bob") + 1));
    assertEquals(new HashSet<String>(Arrays.asList(ALICE, "bob")), preferences.getAccounts());
  }

  @Test
  public void myPhotosShowsTheAlbumsAndAnAlbumItsPhotos() {
    host.press("DPAD_LEFT", "DPAD_UP", "DPAD_UP", "DPAD_CENTER");
    // My photos loads an aggregate folder, whose URI authority is "aggregate" rather than a single
    // source's.
    assertEquals("aggregate", folder(host).getUri().getAuthority());
    // The first click opens the sort choices on the current label, and the second picks by name,
    // which puts Photostream before the albums.
    host.click(app.getString(R.string.sort_most_recent_update));
    host.click(app.getString(R.string.sort_by_name));
    assertEquals(Arrays.asList("picasa:Photostream", "picasa:Beach", "picasa:Hills"),
        elements(host));

    host.press("DPAD_RIGHT", "DPAD_CENTER");
    assertEquals(Arrays.asList("picasa:sand.jpg", "picasa:sea.jpg", "picasa:waves.mp4"),
        elements(host));
    assertThumbnailsShown(host);

    host.press("DPAD_CENTER");
    assertTrue(host.scene().toString(),
        host.scene().toString().contains("SlideshowElement photo=\"sand.jpg\""));
  }

  @Test
  public void friendsShowsTheContactsAndOneOpensToTheirAlbums() {
    host.press("DPAD_LEFT", "DPAD_UP", "DPAD_CENTER");
    assertEquals(Arrays.asList("picasa:bob"), elements(host));

    host.press("DPAD_CENTER");
    assertEquals(Arrays.asList("picasa:Lake"), elements(host));
  }

  @Test
  public void aFolderTheServerDoesNotFindShowsAsEmpty() throws Exception {
    host.press("DPAD_LEFT", "DPAD_UP", "DPAD_CENTER");
    // bob has left the server since Friends listed him.
    try (Stream<Path> files = Files.walk(new File(server, "bob").toPath())) {
      // Reverse order deletes each file before the directory that holds it, since File.delete does
      // not remove a directory that still has entries.
      files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
    }
    // Opening bob now finds nothing on the server, so the page shows the empty-folder text and its
    // navigation advice instead of an error.
    host.press("DPAD_CENTER");
    assertTrue(host.texts().toString(), host.texts().containsAll(Arrays.asList(
        app.getString(R.string.folder_is_empty),
        "* " + app.getString(R.string.advice_navigate))));
  }

  /** Copies a folder into another, as a new folder of the same name. */
  private static File copy(File folder, File into) throws Exception {
    Path from = folder.toPath();
    Path to = new File(into, folder.getName()).toPath();
    try (Stream<Path> files = Files.walk(from)) {
      // Files.walk yields the top folder first and each parent before its children, so every
      // directory exists before anything is copied into it. The top folder relativizes to an empty
      // path, which resolves to the target itself.
      for (Path path : (Iterable<Path>) files::iterator) {
        Files.copy(path, to.resolve(from.relativize(path).toString()));
      }
    }
    return to.toFile();
  }

  static MediaFolder folder(AppHost host) {
    return ((FolderViewFragment) host.top().getFragmentManager()
        .findFragmentById(R.id.content_fragment)).getLoadedMediaFolder();
  }

  /** The elements of the folder shown, each as its source and name ("picasa:Beach"). */
  static List<String> elements(AppHost host) {
    MediaFolder folder = folder(host);
    List<String> elements = new ArrayList<String>();
    for (int i = 0; i < folder.getElementCount(); i++) {
      // For example, an album named Beach whose URI authority is picasa gives "picasa:Beach".
      elements.add(folder.getElement(i).getUri().getAuthority() + ":"
          + folder.getElement(i).getName());
    }
    return elements;
  }

  /**
   * Each element of the folder shown is drawn with its thumbnail image, and its thumbnail loads
   * (the image shows an error in its place otherwise).
   */
  static void assertThumbnailsShown(AppHost host) {
    String scene = host.scene().toString();
    MediaFolder folder = folder(host);
    final List<Object> thumbnails = Collections.synchronizedList(new ArrayList<Object>());
    for (int i = 0; i < folder.getElementCount(); i++) {
      // placeholder=false shows that the element is drawn with its thumbnail rather than a
      // placeholder.
      assertTrue(scene, scene.contains("ThumbnailElementFactory placeholder=false element=\""
          + folder.getElement(i).getName() + "\""));
      folder.getElement(i).loadThumbnail(new BasicCallback<Bitmap>() {
        @Override
        public void onSuccess(Bitmap thumbnail) {
          thumbnails.add(thumbnail);
        }

        @Override
        public void onError(ErrorCode error) {
          thumbnails.add(error);
        }
      });
    }
    // idle lets the pending loads answer. Each callback adds exactly one entry, a Bitmap or an
    // ErrorCode, so the size matches the element count only once every load has answered.
    host.idle();
    assertEquals(folder.getElementCount(), thumbnails.size());
    // Any ErrorCode entry fails here, and its text becomes the assertion message.
    for (Object thumbnail : thumbnails) {
      assertTrue(String.valueOf(thumbnail), thumbnail instanceof Bitmap);
    }
  }
}
