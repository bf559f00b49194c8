/*
 * Checks that the content data service wraps a single media provider item as a one-child folder. A
 * photo's content uri prefixed with img_ and a video's prefixed with vid_ are requested through
 * ServiceClient. The child keeps the content uri; the photo's thumbnail comes back at full width,
 * and the video's uri becomes its stream.
 */
package com.google.tv.mediabrowser.service.content;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.google.tv.mediabrowser.host.MediaHost;
import com.google.tv.mediabrowser.service.DataItem;
import com.google.tv.mediabrowser.service.ServiceClient;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContentDataServiceTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void showsOneContentImageOrVideoAsAFolder() throws Exception {
    File photo = MediaHost.writePhoto(tmp.newFile("photo.jpg"), 300, 200);
    File video = tmp.newFile("clip.mp4");
    // Ten zero bytes are enough here: the test reads only the item's metadata and never plays the
    // video.
    Files.write(video.toPath(), new byte[10]);
    MediaHost.registerMediaProvider(tmp.getRoot());
    ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    Uri photoUri = MediaStore.scanFile(resolver, photo);
    Uri videoUri = MediaStore.scanFile(resolver, video);
    ServiceClient content = new ServiceClient(ContentDataService.class);

    // The slideshow asks with the content uri behind an img_ or vid_ prefix.
    DataItem folder = content.requestItems(Uri.parse("img_" + photoUri));
    // Type 2 is the folder wrapping the item; its only child is type 3 for the photo and type 4
    // for the video.
    assertEquals(2, folder.getType());
    DataItem shown = folder.getChildren()[0];
    assertEquals(3, shown.getType());
    assertEquals(photoUri, shown.getUri());
    // A width of 300 for a 100 by 100 request shows that the source bitmap comes back at its own
    // size.
    assertEquals(300, ((Bitmap) content.requestThumbnail(shown, 100, 100)).getWidth());

    shown = content.requestItems(Uri.parse("vid_" + videoUri)).getChildren()[0];
    assertEquals(4, shown.getType());
    assertEquals(videoUri.toString(), shown.getMetadata().get("vstream"));
  }
}
