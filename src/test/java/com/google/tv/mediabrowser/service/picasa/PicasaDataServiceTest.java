/*
 * Tests the Picasa data service by binding it under Robolectric and sending requests through its
 * IDataService binder interface. setUp writes one 800x600 photo with a comments file under the
 * account's folder and starts a PicasaServer over that folder. It then sets the picasa host system
 * property to the server's authority and adds the Google account. tearDown clears the property and
 * stops the server. Each request goes through items, which waits for whatever the callback puts on
 * the results queue and fails the test on an ErrorCode.
 */
package com.google.tv.mediabrowser.service.picasa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.google.tv.mediabrowser.UriHelper;
import com.google.tv.mediabrowser.data.CacheStrategy;
import com.google.tv.mediabrowser.data.ErrorCode;
import com.google.tv.mediabrowser.service.AuthenticationToken;
import com.google.tv.mediabrowser.service.DataItem;
import com.google.tv.mediabrowser.service.DataItemRequest;
import com.google.tv.mediabrowser.service.IDataService;
import com.google.tv.mediabrowser.service.IResultCallback;
import com.google.tv.mediabrowser.stubs.picasa.PicasaServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PicasaDataServiceTest {
  /**
   * The same name is the device account and the top folder on the server, so it forms both the
   * file paths and the album uris.
   */
  private static final String ACCOUNT = "alice@example.com";

  @Rule public TemporaryFolder folder = new TemporaryFolder();

  private PicasaServer server;
  private IDataService service;
  /**
   * Every callback method adds its result here in the order received; next takes them out one at a
   * time.
   */
  private final BlockingQueue<Object> results = new LinkedBlockingQueue<Object>();
  /**
   * Request ids are ignored. Each request in these tests is answered before the next is sent, so
   * queue order pairs answers with requests.
   */
  private final IResultCallback callback = new IResultCallback.Stub() {
    @Override public void receivedDataItem(int id, DataItem data) {
      results.add(data);
    }

    @Override public void receivedByteArray(int id, byte[] data) {
      results.add(data);
    }

    @Override public void receivedBitmap(int id, Bitmap data) {
      results.add(data);
    }

    @Override public void receivedAuthenticationToken(int id, AuthenticationToken data) {
      results.add(data);
    }

    @Override public void receivedBoolean(int id, boolean result) {
      results.add(result);
    }

    @Override public void errorOccured(int requestID, ErrorCode error) {
      // Errors share the queue with results, and next turns them into a test failure.
      results.add(error);
    }
  };

  @Before
  public void setUp() throws Exception {
    File root = folder.getRoot();
    writeImage(new File(root, ACCOUNT + "/Beach/sea.jpg"), 800, 600);
    // Its single line holds author bob and text What a view, which photoHasItsComments reads back.
    write(new File(root, ACCOUNT + "/Beach/sea.jpg.comments"), "bob What a view\n");
    PicasaServer.trustCertificate();
    server = new PicasaServer(root);
    server.start();
    System.setProperty("com.google.tv.mediabrowser.picasa.host", server.getAuthority());
    ShadowGoogleAccountManager.addAccount(RuntimeEnvironment.getApplication(), ACCOUNT);
    // Binds the service as a client would: create it, take the binder from onBind and wrap it as
    // IDataService.
    service = IDataService.Stub.asInterface(Robolectric.buildService(PicasaDataService.class)
        .create().get().onBind(new Intent()));
  }

  @After
  public void tearDown() throws Exception {
    System.clearProperty("com.google.tv.mediabrowser.picasa.host");
    server.stop();
  }

  @Test
  public void photoHasItsComments() throws Exception {
    DataItem photo =
        items(UriHelper.buildAccountDataUri("picasa", ACCOUNT, ACCOUNT, "Beach")).getChildren()[0];
    // The photo's curi metadata holds the uri of its comments listing.
    DataItem comments = items(Uri.parse(photo.getMetadata().get("curi")));
    DataItem comment = comments.getChildren()[0];
    assertEquals("What a view", comment.getName());
    assertEquals("bob", comment.getMetadata().get("authorname"));
  }

  @Test
  public void searchFindsTheAccountsPhotosAndNothingWithoutAccount() throws Exception {
    Uri search = Uri.parse("mediabrowser://picasa/search?text=sea");
    // Without an account parameter the search answers with an empty item rather than an error,
    // since next would throw on an ErrorCode.
    assertEquals(0, items(search).getChildren().length);
    DataItem found = items(search.buildUpon().appendQueryParameter("account", ACCOUNT).build());
    assertEquals(1, found.getChildren().length);
    assertEquals("sea.jpg", found.getChildren()[0].getName());
  }

  @Test
  public void unknownAlbumBecomesAnErrorLabel() throws Exception {
    // A missing album still answers with a DataItem, not an ErrorCode, so items returns it instead
    // of failing.
    DataItem label = items(UriHelper.buildAccountDataUri("picasa", ACCOUNT, ACCOUNT, "Nowhere"));
    assertEquals(DataItem.TYPE_FOLDER, label.getType());
    assertEquals("Not Found", label.getName());
    assertNull(label.getChildren());
  }

  private DataItem items(Uri uri) throws Exception {
    DataItemRequest request = new DataItemRequest();
    request.id = 1;
    request.uri = uri;
    request.cacheStrategy = CacheStrategy.QUERY_IF_NOT_FRESH;
    service.requestItems(request, callback);
    // Blocks until the callback answers; an answer that is not a DataItem fails this cast.
    return (DataItem) next();
  }

  private Object next() throws InterruptedException {
    // Waits up to 30 seconds; on timeout poll gives null, which callers then receive as their
    // result.
    Object result = results.poll(30, TimeUnit.SECONDS);
    if (result instanceof ErrorCode) {
      throw new AssertionError(result.toString());
    }
    return result;
  }

  private static void writeImage(File file, int width, int height) throws Exception {
    // Creates the account and album folders the file sits in.
    file.getParentFile().mkdirs();
    // TYPE_INT_RGB has no alpha channel, which ImageIO's JPEG writer can't store; the pixels are
    // left black.
    ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
  }

  private static void write(File file, String text) throws Exception {
    file.getParentFile().mkdirs();
    // Writes the UTF-8 bytes, replacing any existing file.
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }
}
