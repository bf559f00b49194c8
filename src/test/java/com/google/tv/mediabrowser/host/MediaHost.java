package com.google.tv.mediabrowser.host;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.google.tv.mediabrowser.stubs.media.MediaStoreProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part for local media: the storage folder and the media provider over it.
 */
public final class MediaHost {
  /** The sample folders of the start and the tests. */
  private static final File SAMPLES = new File("stubs/samples");
  /** The time of the first sample: 2020-01-01 00:00 UTC. */
  private static final long SAMPLES_TIME = 1577836800000L;

  private MediaHost() {}

  /**
   * Gives the samples their times, which a checkout doesn't keep (the servers and the media
   * provider date a file by its time, and order by date): in the order of their paths, each a
   * minute older than the one before.
   */
  public static void dateSamples() throws IOException {
    List<Path> paths;
    try (Stream<Path> walk = Files.walk(SAMPLES.toPath())) {
      paths = walk.sorted().collect(Collectors.toList());
    }
    for (int i = 0; i < paths.size(); i++) {
      paths.get(i).toFile().setLastModified(SAMPLES_TIME - i * 60000L);
    }
  }

  /**
   * The storage folder the app browses. InternalApi reads it from the SECONDARY_STORAGE
   * environment variable, which Java cannot set: whatever starts the JVM sets it (surefire's
   * environmentVariables for the tests, the start's command for the app).
   */
  public static File storage() {
    String path = System.getenv("SECONDARY_STORAGE");
    if (path == null) {
      throw new IllegalStateException("SECONDARY_STORAGE must name the storage folder");
    }
    File storage = new File(path);
    storage.mkdirs();
    return storage;
  }

  /** The storage folder emptied, for a test that fills it. */
  public static File emptyStorage() throws IOException {
    File storage = storage();
    try (Stream<Path> old = Files.walk(storage.toPath())) {
      old.sorted(Comparator.reverseOrder()).filter(path -> !path.equals(storage.toPath()))
          .forEach(path -> path.toFile().delete());
    }
    return storage;
  }

  /**
   * Fills the storage as the local media tests do: the folder Beach with sand.jpg and sea.jpg, the
   * photo apple.jpg and the video clip.mp4.
   */
  public static void writeLocalMedia(File storage) throws IOException {
    writePhoto(new File(storage, "Beach/sand.jpg"), 300, 200);
    writePhoto(new File(storage, "Beach/sea.jpg"), 300, 200);
    writePhoto(new File(storage, "apple.jpg"), 300, 200);
    Files.copy(new File(SAMPLES, "storage/Trip/drive.mp4").toPath(),
        new File(storage, "clip.mp4").toPath());
  }

  /**
   * Mounts a storage device as the folder usb of the storage, holding photo.jpg: the media provider
   * scans it and the app hears that it is mounted.
   */
  public static File mountUsb(File storage) throws IOException {
    File usb = new File(storage, "usb");
    writePhoto(new File(usb, "photo.jpg"), 300, 200);
    Application app = RuntimeEnvironment.getApplication();
    MediaStore.scanFile(app.getContentResolver(), usb);
    app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(usb)));
    return usb;
  }

  /**
   * Registers the media provider stand-in for the authority media and has it scan the storage
   * folder, as the device does when the storage is mounted.
   */
  public static void registerMediaProvider(File storage) {
    Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    MediaStore.scanFile(RuntimeEnvironment.getApplication().getContentResolver(), storage);
  }

  /**
   * Writes a photo of random pixels, as PNG or, for a .jpg name, JPEG; a PNG of 300x200 is over
   * the 100 KiB under which All Photos skips an image.
   */
  public static File writePhoto(File file, int width, int height) throws IOException {
    int[] pixels = new int[width * height];
    Random random = new Random(file.getName().hashCode());
    for (int i = 0; i < pixels.length; i++) {
      pixels[i] = random.nextInt() | 0xff000000;
    }
    file.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(file)) {
      Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).compress(
          file.getName().endsWith(".jpg") ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG,
          90, out);
    }
    return file;
  }
}
