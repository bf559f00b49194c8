/*
 * Checks, under Robolectric, that each set the Flickr data service lists under the first photo uri
 * gets a thumbnail with its photo's proportions. The test starts a FlickrServer on a temporary
 * folder, signs in through FlickrApi and saves the account in FlickrPreferences. It then lists the
 * sets and fetches their thumbnails through a ServiceClient. tearDown stops the server and clears
 * the FlickrApi.BASE_PROPERTY system property.
 */
package com.google.tv.mediabrowser.service.flickr;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.google.tv.mediabrowser.service.DataItem;
import com.google.tv.mediabrowser.service.ServiceClient;
import com.google.tv.mediabrowser.service.helper.PooledHttpClientFactory;
import com.google.tv.mediabrowser.stubs.flickr.FlickrServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FlickrDataServiceTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  private FlickrServer server;

  @After
  public void tearDown() {
    server.stop();
    System.clearProperty(FlickrApi.BASE_PROPERTY);
  }

  /**
   * A set's thumbnail is its first photo's and the photostream's its latest photo's: both are the
   * beach photo's (800x600), as the clip beside it is older.
   */
  @Test
  public void setAndPhotostreamThumbnailsAreTheirPhotos() throws Exception {
    server = FlickrApiTest.startServer(folder.getRoot());
    // Time 0 is the epoch, so the clip can't be the latest item whatever modification time the
    // photo has.
    new File(folder.getRoot(), "alice/Holidays/clip.mp4").setLastModified(0);
    Context context = RuntimeEnvironment.getApplication();
    FlickrApi api = new FlickrApi(context, new PooledHttpClientFactory(5000));
    new FlickrPreferences(context).addAccount(FlickrApiTest.signIn(api));
    api.shutdown();

    ServiceClient client = new ServiceClient(FlickrDataService.class);
    DataItem sets =
        client.requestItems(new FlickrAggregationInfo(context).getPhotoUris().get(0));
    // The photostream and Holidays.
    assertEquals(2, sets.getChildren().length);
    for (DataItem set : sets.getChildren()) {
      BufferedImage thumbnail = ImageIO.read(
          new ByteArrayInputStream((byte[]) client.requestThumbnail(set, 100, 100)));
      // This compares cross products, so the check holds at any thumbnail size: 800x600 scaled to
      // 100x75 gives 800*75 = 600*100 = 60000. The set's name labels any failure.
      assertEquals(set.getName(), 800 * thumbnail.getHeight(), 600 * thumbnail.getWidth());
    }
  }
}
