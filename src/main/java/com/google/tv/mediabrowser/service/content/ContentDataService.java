package com.google.tv.mediabrowser.service.content;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.google.common.io.Closeables;
import com.google.tv.mediabrowser.service.AbstractDataService;
import com.google.tv.mediabrowser.service.DataItem;
import com.google.tv.mediabrowser.service.DataItemRequest;

import java.io.InputStream;
import java.util.HashMap;

/**
 * Service for browsing local content.
 */
public class ContentDataService extends AbstractDataService {

  private static final String TAG = "ContentDataService";
  private static final String SERVICE_NAME = "content";
  private static final int SMALL_TASK_THREAD_COUNT = 4;

  public ContentDataService() {
    super(SMALL_TASK_THREAD_COUNT);
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public String getName() {
    return SERVICE_NAME;
  }

  @Override
  public DataItem getDataItem(DataItemRequest request) throws Exception {
    // The request uri carries a four-character routing prefix in front of the
    // real content uri; strip it off.
    Uri uri = Uri.parse(request.uri.toString().substring(4));

    HashMap<String, String> metadata = new HashMap<String, String>();
    // 3 = photo item.
    int type = 3;
    // If it is a video uri, mark it as a video item and add the stream metadata.
    String scheme = request.uri.getScheme();
    // Only the scheme decides the item type; the four characters cut from the uri above are not
    // checked. Any scheme starting with "vid_" gives a video item whose "vstream" is the stripped
    // uri, and every other scheme stays a photo.
    if (scheme.startsWith("vid_")) {
      // 4 = video item.
      type = 4;
      metadata.put("vstream", uri.toString());
    }

    // The detail item takes the stripped uri as both its title and its uri, and the folder
    // returned below wraps it as its only child.
    DataItem detailItem = new DataItem(type, uri.toString(), uri, null, metadata);

    // 2 = folder item.
    DataItem rootItem = new DataItem(2, SERVICE_NAME, uri,
        new DataItem[] { detailItem }, null);

    return rootItem;
  }

  @Override
  public Bitmap getPhoto(DataItem dataItem, int desiredWidth, int desiredHeight) throws Exception {
    switch (dataItem.getType()) {
      case 3:
        // Only photo items (type 3) are decoded; video and folder items fall to null. The desired
        // size is ignored, so the full image is decoded.
        InputStream in = getContentResolver().openInputStream(dataItem.getUri());
        try {
          return BitmapFactory.decodeStream(in, null, null);
        } finally {
          Closeables.closeQuietly(in);
        }

      default:
        return null;
    }
  }

  @Override
  public Object getThumbnail(DataItem dataItem, int desiredWidth, int desiredHeight)
      throws Exception {
    // Thumbnails are the full decoded photo, so a video item has no thumbnail.
    return getPhoto(dataItem, desiredWidth, desiredHeight);
  }
}
