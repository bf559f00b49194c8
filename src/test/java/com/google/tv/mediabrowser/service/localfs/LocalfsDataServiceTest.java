/*
 * Tests the local file system data service under Robolectric. Each test builds files in a
 * temporary storage folder, registers that folder with MediaHost as the media provider, and
 * queries the service through a ServiceClient with localfs data uris. The cases cover listing
 * order and filtering, thumbnails from the media store or decoded, the allphotos listing with its
 * limit and grouping, and a date range search. Most tests write their files before registering the
 * provider. The thumbnail test registers first and writes its photo afterwards, which is what lets
 * the held background thread keep that photo out of the media store.
 */
package com.google.tv.mediabrowser.service.localfs;

import static com.google.tv.mediabrowser.host.MediaHost.writePhoto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.net.Uri;

import com.android.internal.os.BackgroundThread;
import com.google.tv.mediabrowser.UriHelper;
import com.google.tv.mediabrowser.host.MediaHost;
import com.google.tv.mediabrowser.service.DataItem;
import com.google.tv.mediabrowser.service.ServiceClient;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalfsDataServiceTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private File storage;
  private ServiceClient localfs;

  @Before
  public void setUp() throws Exception {
    // setUp runs before each test, so every test gets its own empty storage folder and a fresh
    // client.
    storage = tmp.newFolder("storage");
    localfs = new ServiceClient(LocalfsDataService.class);
  }

  /**
   * Builds the localfs data uri for a file's path; the tests use it to open folders.
   */
  private static Uri localfsUri(File file) {
    return UriHelper.buildDataUriFromLocalPath("localfs", file.getPath());
  }

  @Test
  public void listsFoldersFirstThenPhotosAndVideos() throws Exception {
    new File(storage, "b").mkdirs();
    writePhoto(new File(storage, "A/inside.jpg"), 30, 20);
    writePhoto(new File(storage, "photo.png"), 30, 20);
    Files.write(new File(storage, "clip.mp4").toPath(), new byte[10]);
    Files.write(new File(storage, "notes.txt").toPath(), new byte[10]);
    MediaHost.registerMediaProvider(storage);

    DataItem[] children = localfs.requestItems(localfsUri(storage)).getChildren();
    List<String> listed = new ArrayList<>();
    for (DataItem child : children) {
      listed.add(child.getName() + " " + child.getType());
    }
    // Folders (type 1) come first. clip.mp4 (type 4) precedes photo.png (type 3), so files are not
    // ordered by type number. notes.txt, neither photo nor video, is left out.
    assertEquals(Arrays.asList("A 1", "b 1", "clip.mp4 4", "photo.png 3"), listed);
    // A folder opens by its item's uri.
    assertEquals("inside.jpg",
        localfs.requestItems(children[0].getUri()).getChildren()[0].getName());
  }

  @Test
  public void thumbnailsComeFromTheMediaStoreOrAreDecodedWhenItHasNone() throws Exception {
    MediaHost.registerMediaProvider(storage);
    File folder = new File(storage, "new");
    writePhoto(new File(folder, "photo.png"), 960, 640);
    // While the scanner is held, the scan that the listing starts can't index the new photo.
    CountDownLatch scanner = new CountDownLatch(1);
    // Tasks on this executor run in turn, so this blocking task keeps anything queued behind it
    // waiting until the latch opens.
    BackgroundThread.getExecutor().execute(() -> {
      try {
        scanner.await();
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    });
    // Listing the folder starts the scan, which stays queued, so the first thumbnail request finds
    // no media store entry for the photo.
    DataItem photo = localfs.requestItems(localfsUri(folder)).getChildren()[0];
    Bitmap decoded = (Bitmap) localfs.requestThumbnail(photo, 100, 100);
    // The latch is released only after the first thumbnail, so the two requests see the photo
    // before and after it can be indexed.
    scanner.countDown();
    Bitmap stored = (Bitmap) localfs.requestThumbnail(photo, 100, 100);

    // The service decodes with one side still at two thirds of the size asked for; the media store
    // gives the micro thumbnail, which fits 96x96.
    assertEquals(Arrays.asList(120, 80), Arrays.asList(decoded.getWidth(), decoded.getHeight()));
    // 960x640 scaled into 96x96 keeps its 3:2 shape: width 96, height 96*640/960 = 64. The decoded
    // 120x80 above is the photo divided by 8.
    assertEquals(Arrays.asList(96, 64), Arrays.asList(stored.getWidth(), stored.getHeight()));
  }

  @Test
  public void allPhotosAnswersAtMostTheLimitGroupedByFolder() throws Exception {
    writePhoto(new File(storage, "one/a.png"), 300, 200);
    writePhoto(new File(storage, "one/b.png"), 300, 200);
    writePhoto(new File(storage, "one/icon.png"), 16, 16);
    writePhoto(new File(storage, "two/c.png"), 300, 200);
    MediaHost.registerMediaProvider(storage);
    // The allphotos uri takes its size cap from a limit query parameter.
    Uri allPhotos = UriHelper.buildDataUri("localfs", "allphotos");

    // With a limit of 2 the answer holds two photos, though three qualify, whichever folders they
    // come from.
    Set<String> photos = photosByFolder(
        localfs.requestItems(allPhotos.buildUpon().appendQueryParameter("limit", "2").build()));
    assertEquals(2, photos.size());
    // A limit of 5 is above the three photos that qualify, so the limit cuts none of them.
    DataItem all = localfs.requestItems(
        allPhotos.buildUpon().appendQueryParameter("limit", "5").build());
    // Icons and other images under 100 KiB are left out.
    assertEquals(new HashSet<>(Arrays.asList("one/a.png 300x200", "one/b.png 300x200",
        "two/c.png 300x200")), photosByFolder(all));
    // Home opens a photo's folder focused on the photo, which it finds there by id.
    for (DataItem folder : all.getChildren()) {
      // Collects the ids from the folder's own listing, which each grouped photo's id is then
      // checked against.
      List<String> ids = new ArrayList<>();
      for (DataItem listed : localfs.requestItems(folder.getUri()).getChildren()) {
        ids.add(listed.getMetadata().get("id"));
      }
      for (DataItem photo : folder.getChildren()) {
        assertTrue(ids.contains(photo.getMetadata().get("id")));
      }
    }
  }

  /**
   * Flattens an allphotos answer into "folder/photo WxH" strings. Along the way it checks that
   * each photo's fspath lies directly in its folder's fspath. The set makes the comparisons ignore
   * order.
   */
  private static Set<String> photosByFolder(DataItem allPhotos) {
    Set<String> photos = new HashSet<>();
    for (DataItem folder : allPhotos.getChildren()) {
      for (DataItem photo : folder.getChildren()) {
        File file = new File(photo.getMetadata().get("fspath"));
        assertEquals(folder.getMetadata().get("fspath"), file.getParent());
        photos.add(folder.getName() + "/" + photo.getName() + " "
            + photo.getMetadata().get("photo_width") + "x"
            + photo.getMetadata().get("photo_height"));
      }
    }
    return photos;
  }

  @Test
  public void dateSearchFindsThePhotosTakenInTheRange() throws Exception {
    // One day in milliseconds: 24*3600*1000 = 86,400,000.
    long day = 24 * 3600 * 1000L;
    long time = 1300000000000L;
    writePhoto(new File(storage, "before.jpg"), 30, 20).setLastModified(time - day);
    writePhoto(new File(storage, "a/taken.jpg"), 30, 20).setLastModified(time);
    writePhoto(new File(storage, "after.jpg"), 30, 20).setLastModified(time + day);
    MediaHost.registerMediaProvider(storage);

    // The range runs from one second before to one second after the middle photo's time. The
    // photos differ only in their modification times, so the ones a day either side fall outside:
    // before.jpg is 86,399 seconds before the start.
    DataItem results = localfs.requestItems(new Uri.Builder().scheme("mediabrowser")
        .authority("search")
        .appendQueryParameter("start_date", Long.toString(time - 1000))
        .appendQueryParameter("end_date", Long.toString(time + 1000)).build());
    assertEquals(1, results.getChildren().length);
    assertEquals("taken.jpg", results.getChildren()[0].getName());
  }
}
