package com.google.tv.mediabrowser.service.flickr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.tv.mediabrowser.service.DataItem;
import com.google.tv.mediabrowser.service.ServiceClient;
import com.google.tv.mediabrowser.service.helper.PooledHttpClientFactory;
import com.google.tv.mediabrowser.stubs.flickr.FlickrServer;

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

  @Test
  public void answersSetsThumbnailsAndContacts() throws Exception {
    server = FlickrApiTest.startServer(folder.getRoot());
    Context context = RuntimeEnvironment.getApplication();
    FlickrApi api = new FlickrApi(context, new PooledHttpClientFactory(5000));
    new FlickrPreferences(context).addAccount(FlickrApiTest.signIn(api));
    api.shutdown();

    ServiceClient client = new ServiceClient(FlickrDataService.class);
    DataItem sets =
        client.requestItems(new FlickrAggregationInfo(context).getPhotoUris().get(0));
    assertEquals(2, sets.getChildren().length);
    DataItem photostream = sets.getChildren()[0];
    assertEquals("1", photostream.getMetadata().get("isps"));
    assertEquals("stream", photostream.getUri().getPathSegments().get(0));
    DataItem holidays = sets.getChildren()[1];
    assertEquals("Holidays", holidays.getName());

    assertTrue(((byte[]) client.requestThumbnail(holidays, 100, 100)).length > 0);
    // The photostream's thumbnail is its latest photo's.
    assertTrue(((byte[]) client.requestThumbnail(photostream, 100, 100)).length > 0);

    // Friends: the contacts, each with the time of its latest upload.
    DataItem bob = client.requestItems(
        new FlickrAggregationInfo(context).getContactUris().get(0)).getChildren()[0];
    assertEquals("bob", bob.getName());
    assertTrue(Long.parseLong(bob.getMetadata().get("updated")) > 0);
  }
}
