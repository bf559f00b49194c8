package com.google.tv.mediabrowser.leonardo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.tv.mediabrowser.R;
import com.google.tv.mediabrowser.host.AppHost;
import com.google.tv.mediabrowser.host.GlHostTest;
import com.google.tv.mediabrowser.host.MediaHost;
import com.google.tv.mediabrowser.host.ShadowHostWallpaperManager;
import com.google.tv.mediabrowser.host.Start;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Wallpaper picking from its start: the GL UI started with SET_WALLPAPER sets the photo selected
 * as the wallpaper, and finishes; a photo that can't be loaded shows the error.
 */
@RunWith(RobolectricTestRunner.class)
public class GlWallpaperTest extends GlHostTest {
  public GlWallpaperTest() throws Exception {
    super(Start.host());
  }

  @Test
  public void selectingAPhotoSetsItAndFinishes() {
    pickFromLocalMedia();
    // Local media: Garden, Trip, harbour.jpg.
    host.press("DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER");

    assertNull(host.top());
    Bitmap wallpaper = ShadowHostWallpaperManager.wallpaper(
        WallpaperManager.getInstance(RuntimeEnvironment.getApplication()));
    Bitmap harbour = BitmapFactory.decodeFile("stubs/samples/storage/harbour.jpg");
    assertEquals(harbour.getWidth(), wallpaper.getWidth());
    assertEquals(harbour.getPixel(320, 240), wallpaper.getPixel(320, 240));
  }

  @Test
  public void aPhotoThatCannotBeLoadedShowsTheError() throws Exception {
    Files.write(new File(MediaHost.storage(), "broken.jpg").toPath(), "not an image".getBytes());
    pickFromLocalMedia();
    // Local media: Garden, Trip, broken.jpg, harbour.jpg.
    host.press("DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER");

    assertTrue(host.texts().toString(), host.texts().contains(
        RuntimeEnvironment.getApplication().getString(R.string.wallpaper_error)));
  }

  /** Starts the GL UI with SET_WALLPAPER, and opens Local media. */
  private void pickFromLocalMedia() {
    host.start(new Intent(Intent.ACTION_SET_WALLPAPER).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        .setClassName(RuntimeEnvironment.getApplication(), AppHost.GL_LAUNCHER));
    host.press("DPAD_LEFT", "DPAD_CENTER");
  }
}
