/*
 * Turns the media element found and gone broadcasts into calls on two abstract callbacks that
 * subclasses implement. The uri extra is read for both actions, and parent_uri only for found,
 * matching the extras that ServiceHelper puts on those intents. Intents with any other action are
 * ignored.
 */
package com.google.tv.mediabrowser.service.helper;

import android.content.Intent;
import android.net.Uri;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

public abstract class FolderChangeBroadcastReceiver extends AbstractBroadcastReceiver {

  private static final Set<String> ACTIONS = ImmutableSet.of(
      "com.google.tv.mediabrowser.broadcast.MEDIA_ELEMENT_FOUND",
      "com.google.tv.mediabrowser.broadcast.MEDIA_ELEMENT_GONE");

  @Override
  protected Set<String> getActions() {
    return ACTIONS;
  }

  @Override
  protected void onReceiveInternal(Intent intent) {
    Uri uri = intent.getParcelableExtra("uri");
    if ("com.google.tv.mediabrowser.broadcast.MEDIA_ELEMENT_FOUND".equals(intent.getAction())) {
      Uri parentUri = intent.getParcelableExtra("parent_uri");
      onMediaElementFound(uri,parentUri);
    } else if ("com.google.tv.mediabrowser.broadcast.MEDIA_ELEMENT_GONE".equals(intent.getAction())) {
      onMediaElementGone(uri);
    }
  }

  public abstract void onMediaElementFound(Uri uri, Uri parentUri);

  public abstract void onMediaElementGone(Uri uri);
}
