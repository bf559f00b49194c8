/*
 * Static helpers shared by services: reading streams, formatting stack traces, choosing bitmap
 * downscale factors, and adding children to a DataItem. It also sends the problem and media
 * element broadcasts that the receivers in this package consume.
 */
package com.google.tv.mediabrowser.service.helper;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.google.tv.mediabrowser.R;
import com.google.tv.mediabrowser.UriHelper;
import com.google.tv.mediabrowser.service.DataItem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

/**
 * A helper class for services. This class provides some simple utility functions
 * common for most services.
 */
public class ServiceHelper {
  /**
   * Reads in 128-byte chunks until read returns no data, and closes the stream even when reading
   * throws.
   */
  public static byte[] readAllFromStream(InputStream in) throws IOException {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[128];
      int totalRead = 0;
      while (true) {
        int read = in.read(buffer);
        if (read <= 0) break;
        out.write(buffer, 0, read);
        totalRead += read;
      }
      return out.toByteArray();
    } finally {
      in.close();
    }
  }

  /**
   * Fills an array of exactly length bytes. The loop stops once the array is full, because a
   * zero-length read returns 0, or at end of stream, in which case the remaining bytes stay zero.
   * The stream is always closed.
   */
  public static byte[] readFromStream(InputStream in, int length) throws IOException {
    try {
      byte[] bytes = new byte[length];
      int totalRead = 0;
      while (true) {
        int read = in.read(bytes, totalRead, length - totalRead);
        if (read <= 0) break;
        totalRead += read;
      }
      return bytes;
    } finally {
      in.close();
    }
  }

  public static String getStrackTrace(Exception e) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream print = new PrintStream(out);
    e.printStackTrace(print);
    print.close();
    return out.toString();
  }

  /**
   * Returns the largest power of two that still keeps at least one decoded dimension at or above
   * the requested size. Example: a 1000x800 image requested at 200x200 goes from 1 to 2 (500
   * fits), then to 4 (250 fits), and stops there because 125 and 100 are both below 200, so the
   * result is 4.
   */
  public static int getSampleSize(BitmapFactory.Options options, int requestedWidth,
      int requestedHeight) {
    int sampleSize = 1;
    while (options.outHeight / (2 * sampleSize) >= requestedHeight ||
        options.outWidth / (2 * sampleSize) >= requestedWidth) {
      sampleSize *= 2;
    }
    return sampleSize;
  }

  public static void broadcastProblem(Context context, String message, Uri problemUri) {
    Intent intent = new Intent("com.google.tv.mediabrowser.broadcast.PROBLEM");
    intent.putExtra("problem", message);
    if (problemUri != null) {
      intent.putExtra("problem_uri", problemUri);
    }
    // Sent with a permission, so only receivers holding that permission get the broadcast.
    context.sendBroadcast(intent, "com.google.tv.mediabrowser.CAN_RECEIVE_BROADCASTS");
  }

  public static void broadcastMediaElementFound(Context context, Uri uri, Uri parentUri) {
    Intent intent = new Intent("com.google.tv.mediabrowser.broadcast.MEDIA_ELEMENT_FOUND");
    intent.putExtra("uri", uri);
    intent.putExtra("parent_uri", parentUri);
    context.sendBroadcast(intent, "com.google.tv.mediabrowser.CAN_RECEIVE_BROADCASTS");
  }

  public static void broadcastMediaElementGone(Context context, Uri uri) {
    Intent intent = new Intent("com.google.tv.mediabrowser.broadcast.MEDIA_ELEMENT_GONE");
    intent.putExtra("uri", uri);
    context.sendBroadcast(intent, "com.google.tv.mediabrowser.CAN_RECEIVE_BROADCASTS");
  }
  
  /**
   * The additions come first, in the given order, followed by the earlier children; for example,
   * children [a, b] plus c give [c, a, b]. origItem must already have a non-null children array.
   */
  public static DataItem addChildren(DataItem origItem, DataItem... additions) {
    DataItem[] earlierChildren = origItem.getChildren();
    DataItem[] newChildren = new DataItem[earlierChildren.length + additions.length];
    System.arraycopy(earlierChildren, 0, newChildren, additions.length, earlierChildren.length);
    for (int i = 0; i < additions.length; i ++) {
      newChildren[i] = additions[i];
    }
    return new DataItem(origItem.getType(), origItem.getName(), origItem.getUri(),
        newChildren, origItem.getMetadata());
  }

  /**
   * Return a new data item with a contacts item added as first child.
   */
  public static DataItem addContacts(Context context, DataItem origItem, String service,
      String account) {
    // Type 1 is the list item type.
    DataItem contactItem = new DataItem(1, context.getString(R.string.contacts_name,
        account), UriHelper.buildContactUri(service, account), null, null);
    return addChildren(origItem, contactItem);
  }
}
