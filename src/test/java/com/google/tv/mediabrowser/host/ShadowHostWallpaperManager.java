package com.google.tv.mediabrowser.host;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * The host's wallpaper service: it keeps the bitmap last set. Robolectric's own shadow of
 * WallpaperManager names a class that SDK 35 lacks and can't load there.
 */
@Implements(WallpaperManager.class)
public class ShadowHostWallpaperManager {
  private Bitmap bitmap;
  private int wallpaperId;

  @Implementation
  protected int setBitmap(Bitmap fullImage, Rect visibleCropHint, boolean allowBackup,
      int which) {
    bitmap = fullImage;
    return ++wallpaperId;
  }

  /** The bitmap last set as the wallpaper, or null. */
  public static Bitmap wallpaper(WallpaperManager manager) {
    return ((ShadowHostWallpaperManager) Shadow.extract(manager)).bitmap;
  }
}
