package com.google.tv.mediabrowser.service.flickr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.google.tv.mediabrowser.data.CacheStrategy;
import com.google.tv.mediabrowser.data.ErrorCode;
import com.google.tv.mediabrowser.service.AuthenticationToken;
import com.google.tv.mediabrowser.service.DataItem;
import com.google.tv.mediabrowser.service.DataItemRequest;
import com.google.tv.mediabrowser.service.IDataService;
import com.google.tv.mediabrowser.service.IResultCallback;
import com.google.tv.mediabrowser.service.helper.PooledHttpClientFactory;
import com.google.tv.mediabrowser.stubs.flickr.FlickrServer;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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

  /** Hands each answer of the service to the test thread. */
  private static class Answers extends IResultCallback.Stub {
    final BlockingQueue<Object> queue = new ArrayBlockingQueue<Object>(10);

    @Override
    public void receivedDataItem(int id, DataItem data) {
      queue.add(data);
    }

    @Override
    public void receivedByteArray(int id, byte[] data) {
      queue.add(data);
    }

    @Override
    public void receivedBitmap(int id, Bitmap data) {
      queue.add(data);
    }

    @Override
    public void receivedAuthenticationToken(int id, AuthenticationToken data) {
      queue.add(data);
    }

    @Override
    public void receivedBoolean(int id, boolean result) {
      queue.add(result);
    }

    @Override
    public void errorOccured(int requestID, ErrorCode error) {
      queue.add(error);
    }

    Object next() throws InterruptedException {
      return queue.poll(20, TimeUnit.SECONDS);
    }
  }

  @Test
  public void answersSetsThumbnailsAndContacts() throws Exception {
    server = FlickrApiTest.startServer(folder.getRoot());
    Context context = RuntimeEnvironment.getApplication();
    FlickrApi api = new FlickrApi(context, new PooledHttpClientFactory(5000));
    new FlickrPreferences(context).addAccount(FlickrApiTest.signIn(api));
    api.shutdown();

    FlickrDataService service = Robolectric.buildService(FlickrDataService.class).create().get();
    IDataService binder = IDataService.Stub.asInterface(service.onBind(new Intent()));
    DataItemRequest request = new DataItemRequest();
    request.id = 1;
    request.uri = new FlickrAggregationInfo(context).getPhotoUris().get(0);
    request.cacheStrategy = CacheStrategy.QUERY_IF_NOT_FRESH;
    Answers answers = new Answers();
    binder.requestItems(request, answers);

    DataItem sets = (DataItem) answers.next();
    assertEquals(2, sets.getChildren().length);
    DataItem photostream = sets.getChildren()[0];
    assertEquals("1", photostream.getMetadata().get("isps"));
    assertEquals("stream", photostream.getUri().getPathSegments().get(0));
    DataItem holidays = sets.getChildren()[1];
    assertEquals("Holidays", holidays.getName());

    binder.requestThumbnail(holidays, 100, 100, 2, answers);
    assertTrue(((byte[]) answers.next()).length > 0);
    // The photostream's thumbnail is its latest photo's.
    binder.requestThumbnail(photostream, 100, 100, 3, answers);
    assertTrue(((byte[]) answers.next()).length > 0);

    // Friends: the contacts, each with the time of its latest upload.
    request.id = 4;
    request.uri = new FlickrAggregationInfo(context).getContactUris().get(0);
    binder.requestItems(request, answers);
    DataItem bob = ((DataItem) answers.next()).getChildren()[0];
    assertEquals("bob", bob.getName());
    assertTrue(Long.parseLong(bob.getMetadata().get("updated")) > 0);
  }
}
