package com.google.tv.mediabrowser.leonardo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;

import com.google.tv.libraries.leonardo.GLThreadDriver;
import com.google.tv.libraries.leonardo.Leonardo;
import com.google.tv.mediabrowser.data.Callback;
import com.google.tv.mediabrowser.data.CacheStrategy;
import com.google.tv.mediabrowser.data.DataSource;
import com.google.tv.mediabrowser.data.MediaElement;
import com.google.tv.mediabrowser.data.MediaFolder;
import com.google.tv.mediabrowser.data.Photo;
import com.google.tv.mediabrowser.data.Request;
import com.google.tv.mediabrowser.data.SortOrder;
import com.google.tv.mediabrowser.data.service.ServiceElement;
import com.google.tv.mediabrowser.data.service.ServicePhoto;
import com.google.tv.mediabrowser.data.service.ServicePhotoFolder;
import com.google.tv.mediabrowser.leonardo.FolderElement;
import com.google.tv.mediabrowser.leonardo.FolderLayout;
import com.google.tv.mediabrowser.leonardo.FolderLayoutElement.MoveDir;
import com.google.tv.mediabrowser.photos.PhotosConfigurationFactory;
import com.google.tv.mediabrowser.service.DataItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The item loader's rules, through the photo grid of a local album of 40 photos in 5 columns (8
 * rows), whose captions show while their item is in the buffer. The grid is one pixel high, so the
 * viewport is the selected row and the buffer reaches 3 rows above and below it. The album's data
 * source records each thumbnail request and cancel and answers only when told.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemLoaderTest {

  private final GLThreadDriver gl = new GLThreadDriver();
  /** Indices of requested thumbnails, in request order. */
  private final List<Integer> requested = new ArrayList<Integer>();
  private final Set<Integer> cancelled = new TreeSet<Integer>();
  private final Map<Integer, Callback<Bitmap>> pending = new HashMap<Integer, Callback<Bitmap>>();
  private Leonardo leonardo;
  private FolderElement folder;

  @Before
  public void setUp() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    leonardo = new Leonardo(activity);
    activity.setContentView(leonardo.view());
    gl.attach(leonardo.view(), 320, 240);

    DataSource dataSource = new AlbumDataSource();
    ServiceElement[] photos = new ServiceElement[40];
    for (int i = 0; i < photos.length; i++) {
      photos[i] = new ServicePhoto(new DataItem(DataItem.TYPE_PHOTO, "photo " + i,
          Uri.parse("mediabrowser://localfs/album/" + i), null,
          new HashMap<String, String>()), dataSource);
    }
    MediaFolder album = new ServicePhotoFolder(new DataItem(DataItem.TYPE_PHOTO_FOLDER, "album",
        Uri.parse("mediabrowser://localfs/album"), null,
        new HashMap<String, String>()), photos, dataSource);
    folder = new FolderElement(leonardo.context(), album, 1, null,
        PhotosConfigurationFactory.build());
    folder.setLayout(FolderLayout.GRID);
    folder.setWidth(320);
  }

  @Test
  public void loadsViewportFirstPausesResumesAndDropsWhatLeavesTheBuffer() {
    // Row 0 selected: viewport 0..4, buffer 0..19, whose captions show at once.
    leonardo.setContentElement(folder);
    gl.runFrames(2);
    assertEquals(range(0, 20), new TreeSet<Integer>(requested));
    int bitmapCount = leonardo.loadedImageBitmapCount();
    for (int i = 0; i < 5; i++) {
      pending.remove(i).onSuccess(Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888));
    }
    gl.runFrames(2);
    assertEquals(bitmapCount + 5, leonardo.loadedImageBitmapCount());

    // A move pauses the loads still running until the selection settles; loaded ones stay.
    requested.clear();
    folder.moveSelectedMediaElement(MoveDir.RIGHT);
    gl.runFrames(2);
    assertEquals(range(5, 20), cancelled);
    assertEquals("[]", requested.toString());
    // Settled, they resume.
    gl.runFor(1000);
    assertEquals("[5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19]", requested.toString());
    assertEquals(bitmapCount + 5, leonardo.loadedImageBitmapCount());

    // Row 4 selected: viewport 20..24 first, then the buffer 5..39 nearest it first. 0..4 have
    // left the buffer: their thumbnails and captions are unloaded, and 20..39 show captions.
    requested.clear();
    folder.setRowAndColumn(4, 0);
    gl.runFor(1000);
    assertEquals("[20, 21, 22, 23, 24]", requested.subList(0, 5).toString());
    assertNearestFirst(requested.subList(5, requested.size()), 20, 25);
    assertEquals(range(5, 40), new TreeSet<Integer>(requested));
    assertEquals(bitmapCount + 15, leonardo.loadedImageBitmapCount());

    // Row 0 again: the loads of 20..39, paused by the move, are cancelled with their captions
    // and not asked for again.
    requested.clear();
    cancelled.clear();
    folder.setRowAndColumn(0, 0);
    gl.runFor(1000);
    assertEquals(range(5, 40), cancelled);
    assertEquals("[0, 1, 2, 3, 4]", requested.subList(0, 5).toString());
    assertEquals(range(0, 20), new TreeSet<Integer>(requested));
    assertEquals(bitmapCount, leonardo.loadedImageBitmapCount());
  }

  /** Each index is no nearer to the viewport [start, end) than the one before it. */
  private static void assertNearestFirst(List<Integer> indices, int start, int end) {
    int last = 0;
    for (int index : indices) {
      int distance = index < start ? start - index : index - end + 1;
      assertTrue(indices.toString(), distance >= last);
      last = distance;
    }
  }

  private static Set<Integer> range(int start, int end) {
    Set<Integer> range = new TreeSet<Integer>();
    for (int i = start; i < end; i++) {
      range.add(i);
    }
    return range;
  }

  /** The album's source: thumbnail requests are recorded and held until answered. */
  private class AlbumDataSource implements DataSource {
    @Override public String getName() {
      return "album";
    }

    @Override public Request requestThumbnail(MediaElement element, Callback<Bitmap> callback) {
      final int index = Integer.parseInt(element.getUri().getLastPathSegment());
      requested.add(index);
      pending.put(index, callback);
      return new Request() {
        @Override public void cancel() {
          cancelled.add(index);
          pending.remove(index);
        }
      };
    }

    @Override public Request requestPhoto(Photo photo, Callback<Bitmap> callback) {
      throw new UnsupportedOperationException();
    }

    @Override public Request requestDataItems(Uri uri, Set<String> metadataKeys,
        SortOrder sortOrder, CacheStrategy cacheLevel, Callback<MediaFolder> callback) {
      throw new UnsupportedOperationException();
    }

    @Override public Request updateDataItem(MediaElement mediaElement, Map<String, String> values,
        Callback<MediaElement> callback) {
      throw new UnsupportedOperationException();
    }
  }
}
