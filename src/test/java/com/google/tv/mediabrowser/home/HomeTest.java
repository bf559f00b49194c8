package com.google.tv.mediabrowser.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import com.google.tv.mediabrowser.R;
import com.google.tv.mediabrowser.host.GlHostTest;
import com.google.tv.mediabrowser.host.MediaHost;
import com.google.tv.mediabrowser.leonardo.FolderViewFragment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Home, the GL UI's first tab, from the start: the mosaic of photos from the accounts and the
 * storage, the reticle and caption, the photo's folder opened from it, and My photos instead when
 * there are too few photos.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends GlHostTest {
  /** A line of the scene: an image's frame, then what it shows. */
  private static final Pattern DRAWN =
      Pattern.compile("\\[(-?\\d+),(-?\\d+)\\]\\[(-?\\d+),(-?\\d+)\\] (.*)");
  private static final Pattern CAPTION = Pattern.compile("HomePhotoCaptionFactory .*photo=\"(.*)\"$");

  @Rule
  public final TemporaryFolder folder = new TemporaryFolder();

  /**
   * Three photos in the storage, which answers before the account: the mosaic still fills with six
   * photos of both and rotates; the D-pad puts the reticle and the caption on a photo, and the
   * centre key opens its folder with that photo focused. Each folder starts with an item that Home
   * leaves out (a small photo, a video), so the focused photo is never the folder's first.
   */
  @Test
  public void mosaicFillsRotatesAndOpensThePhotosFolder() throws Exception {
    File garden = new File(MediaHost.emptyStorage(), "Garden");
    garden.mkdirs();
    copy(new File("stubs/samples/storage/Garden"), garden, "path.jpg", "a.jpg");
    File beach = folder.newFolder("alice@example.com", "Beach");
    copy(new File("stubs/samples/picasa/alice@example.com/Beach"), beach, "waves.mp4", "a.mp4");
    // The newest item comes first in the photostream too.
    new File(beach, "a.mp4").setLastModified(System.currentTimeMillis() + 60000);
    host.useStorage(garden.getParentFile());
    host.startPicasa(folder.getRoot());
    startGl();

    Set<String> sources = new HashSet<String>();
    List<HomePhotoElement> full = null;
    boolean rotated = false;
    for (int i = 0; i < 20 && !(rotated && sources.size() > 1); i++) {
      host.runFor(5000);
      assertTrue(host.texts().toString(), host.texts().contains("Home (selected)"));
      List<HomePhotoElement> shown = new ArrayList<HomePhotoElement>();
      for (int j = 0; j < home().getImagesCount(); j++) {
        shown.add(home().getImage(j));
        sources.add(home().getImage(j).getPhoto().getUri().getAuthority());
      }
      if (full == null && shown.size() == 6) {
        full = shown;
      } else if (full != null && !shown.containsAll(full)) {
        rotated = true;
      }
    }
    assertTrue("never six photos", full != null);
    assertTrue("no rotation", rotated);
    assertTrue(sources.toString(), sources.contains("localfs") && sources.size() > 1);

    // A still mosaic, as the user sees it between two turns, then the D-pad.
    for (int i = 0; i < 20 && !still(); i++) {
      host.runFor(500);
    }
    host.press("DPAD_RIGHT");
    String caption = null;
    Rect captionFrame = null;
    Rect reticle = null;
    for (String line : host.scene()) {
      Matcher drawn = DRAWN.matcher(line);
      Matcher captionMatcher = CAPTION.matcher(line);
      if (captionMatcher.find() && drawn.matches()) {
        caption = captionMatcher.group(1);
        captionFrame = frame(drawn);
      } else if (line.endsWith(" focus") && drawn.matches()) {
        reticle = frame(drawn);
      }
    }
    // The reticle frames the photo, whose caption spans its width at its foot.
    assertTrue(host.scene().toString(), caption != null && reticle.left >= captionFrame.left - 10
        && reticle.right <= captionFrame.right + 10 && reticle.bottom >= captionFrame.bottom);

    host.press("DPAD_CENTER");
    assertTrue(host.texts().toString(), host.texts().contains("HOME"));
    assertEquals(caption, focusedThumbnail());
  }

  /**
   * No photo in the storage and two in the accounts: the mosaic cannot fill, so the nav bar moves
   * to My photos once the accounts have answered.
   */
  @Test
  public void fewerThanSixPhotosMoveToMyPhotos() throws Exception {
    File hills = folder.newFolder("alice@example.com", "Hills");
    copy(new File("stubs/samples/picasa/alice@example.com/Hills"), hills, null, null);
    host.useStorage(MediaHost.emptyStorage());
    host.startPicasa(folder.getRoot());
    startGl();
    host.runFor(5000);

    assertTrue(host.texts().toString(), host.texts().contains("My photos (selected)"));
  }

  /** Copies the files of {@code from}, giving the one named {@code first} the name {@code as}. */
  private static void copy(File from, File to, String first, String as) throws IOException {
    for (File file : from.listFiles(File::isFile)) {
      String name = file.getName().equals(first) ? as : file.getName();
      Files.copy(file.toPath(), new File(to, name).toPath());
    }
  }

  private HomeFragment home() {
    return (HomeFragment) host.top().getFragmentManager()
        .findFragmentById(R.id.content_fragment);
  }

  /** Six photos laid out and none moving. */
  private boolean still() {
    if (home().getImagesCount() != 6) {
      return false;
    }
    for (int i = 0; i < 6; i++) {
      if (home().getImage(i).isAnimating() || !home().getImage(i).isPositioned()) {
        return false;
      }
    }
    return true;
  }

  /** The folder page's element whose thumbnail lies inside the focus frame. */
  private String focusedThumbnail() {
    List<Matcher> lines = new ArrayList<Matcher>();
    Rect focus = null;
    for (String line : host.scene()) {
      Matcher drawn = DRAWN.matcher(line);
      if (drawn.matches()) {
        lines.add(drawn);
        focus = drawn.group(5).equals("focus") ? frame(drawn) : focus;
      }
    }
    Pattern thumbnail = Pattern.compile("ThumbnailElementFactory placeholder=false element=\"(.*)\"");
    for (Matcher drawn : lines) {
      Matcher element = thumbnail.matcher(drawn.group(5));
      if (element.matches() && focus.contains(frame(drawn))) {
        return element.group(1);
      }
    }
    return null;
  }

  private static Rect frame(Matcher drawn) {
    return new Rect(Integer.parseInt(drawn.group(1)), Integer.parseInt(drawn.group(2)),
        Integer.parseInt(drawn.group(3)), Integer.parseInt(drawn.group(4)));
  }
}
