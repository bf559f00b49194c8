/*
 * Exercises FlickrApi against a local Flickr test server built from a folder tree. User folders
 * hold sets as subfolders, with side files for comments, contacts and licence. setUp starts the
 * server and points the api at it through a system property. The tests sign in through the
 * request-token, authorize and access-token steps, then read contacts, sets, photos, comments and
 * a video stream. The last test checks that a bad verifier and an unknown set come back as
 * ServiceException. tearDown shuts the api down before stopping the server and clearing the
 * property.
 */
package com.google.tv.mediabrowser.service.flickr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;
import android.util.Pair;

import com.google.tv.mediabrowser.service.AuthenticationToken;
import com.google.tv.mediabrowser.service.DataItem;
import com.google.tv.mediabrowser.service.ServiceException;
import com.google.tv.mediabrowser.service.helper.PooledHttpClientFactory;
import com.google.tv.mediabrowser.service.helper.ServiceHelper;
import com.google.tv.mediabrowser.service.metadata.ItemInfo;
import com.google.tv.mediabrowser.service.metadata.ItemKey;
import com.google.tv.mediabrowser.stubs.flickr.FlickrServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FlickrApiTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  private FlickrServer server;
  private FlickrApi api;

  /**
   * Alice has the set Holidays (a photo with a comment, and a video), licence 4 and the contact
   * bob; bob has one photo outside any set. The server signs alice in.
   */
  static FlickrServer startServer(File root) throws Exception {
    // Images are written as blank RGB JPEGs, so their real pixel size, 800 by 600 here, is what
    // the set's photo metadata must report.
    writeImage(new File(root, "alice/Holidays/beach.jpg"), 800, 600);
    write(new File(root, "alice/Holidays/beach.jpg.comments"), "bob: Nice!\n");
    write(new File(root, "alice/Holidays/clip.mp4"), "video bytes");
    write(new File(root, "alice/contacts"), "bob\n");
    // The licence id the server reports for the user's photos; setsAndTheirPhotos checks the name
    // and link the api gives for it.
    write(new File(root, "alice/license"), "4\n");
    writeImage(new File(root, "bob/dog.jpg"), 300, 200);
    // Port 0 lets the server pick a free port, read back through getPort; the last argument is the
    // user the server signs in.
    FlickrServer server = new FlickrServer(root, 0, "alice");
    server.start();
    System.setProperty(FlickrApi.BASE_PROPERTY, "http://127.0.0.1:" + server.getPort());
    return server;
  }

  /** Signs in as the host's web view would: the authorize page sends it on to the callback. */
  static AuthenticationToken signIn(FlickrApi api) throws Exception {
    Pair<String, String> requestToken = api.getRequestToken();
    return api.getToken(requestToken, authorize(api, requestToken).getQueryParameter(
        "oauth_verifier"));
  }

  private static Uri authorize(FlickrApi api, Pair<String, String> requestToken)
      throws Exception {
    HttpURLConnection page =
        (HttpURLConnection) new URL(api.getLoginUrl(requestToken)).openConnection();
    // Not following the redirect keeps the callback uri, with its oauth_verifier, readable in the
    // Location header.
    page.setInstanceFollowRedirects(false);
    return Uri.parse(page.getHeaderField("Location"));
  }

  private static void write(File file, String text) throws Exception {
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes("UTF-8"));
  }

  private static void writeImage(File file, int width, int height) throws Exception {
    file.getParentFile().mkdirs();
    ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
  }

  @Before
  public void setUp() throws Exception {
    server = startServer(folder.getRoot());
    // A fresh api is built for each test, after the base property points at this test's server.
    api = new FlickrApi(RuntimeEnvironment.getApplication(), new PooledHttpClientFactory(5000));
  }

  @After
  public void tearDown() {
    // The api is shut down before the server stops, and the property is cleared so that the next
    // test's server port replaces it.
    api.shutdown();
    server.stop();
    System.clearProperty(FlickrApi.BASE_PROPERTY);
  }

  @Test
  public void signInThenContacts() throws Exception {
    AuthenticationToken token = signIn(api);
    assertEquals("alice", token.getUsername());
    // Looks up the contact's user id from a profile url, to compare it with the id the contacts
    // answer carries.
    String bob = api.findUserByUrl("http://www.flickr.com/photos/bob/");

    DataItem contacts = api.getContacts(token);
    assertEquals(1, contacts.getChildren().length);
    DataItem contact = contacts.getChildren()[0];
    // Type 5 is a contact item; its uri is data followed by the user id, and its account metadata
    // names the signed-in user it was listed for.
    assertEquals(5, contact.getType());
    assertEquals("bob", contact.getName());
    assertEquals(bob, contact.getMetadata().get("id"));
    assertEquals("alice", contact.getMetadata().get("account"));
    assertEquals(Arrays.asList("data", bob), contact.getUri().getPathSegments());

    List<Pair<ItemKey, ItemInfo>> infos = api.getContactInfo(token);
    assertEquals(1, infos.size());
    // Contact info is keyed by the contact's id together with the account that listed it.
    assertEquals(new ItemKey(bob, "alice"), infos.get(0).first);
  }

  @Test
  public void setsAndTheirPhotos() throws Exception {
    AuthenticationToken token = signIn(api);
    // The signed-in user's id comes back among the token's extra values and serves as a path
    // segment of each set uri.
    String nsid = token.getExtraValues().get(FlickrDataService.NSID);

    DataItem sets = api.getAllPhotosets(nsid, token);
    assertEquals("alice", sets.getName());
    assertEquals(1, sets.getChildren().length);
    DataItem holidays = sets.getChildren()[0];
    assertEquals("Holidays", holidays.getName());
    String setId = holidays.getMetadata().get("id");
    assertEquals(Arrays.asList("data", nsid, setId), holidays.getUri().getPathSegments());
    assertEquals("alice", holidays.getUri().getQueryParameter("account"));

    DataItem set = api.getPhotoset(nsid, setId, token);
    // The set holds the photo first and then the video.
    assertEquals(2, set.getChildren().length);
    DataItem beach = set.getChildren()[0];
    Map<String, String> metadata = beach.getMetadata();
    assertEquals(3, beach.getType());
    assertEquals("beach", beach.getName());
    assertEquals("800", metadata.get("photo_width"));
    assertEquals("600", metadata.get("photo_height"));
    assertEquals("Attribution License", metadata.get("licname"));
    assertEquals("http://creativecommons.org/licenses/by/2.0/", metadata.get("licurl"));
    assertEquals("alice", metadata.get("account"));
    // updated is in milliseconds and published in seconds, so the two agree once updated is
    // divided by 1000; integer division drops any sub-second part.
    assertTrue(Long.parseLong(metadata.get("updated")) / 1000
        == Long.parseLong(metadata.get("published")));

    // The comments uri carries the photo's id as its second path segment.
    Uri comments = Uri.parse(metadata.get("curi"));
    assertEquals(metadata.get("id"), comments.getPathSegments().get(1));
    DataItem comment = api.getComments(metadata.get("id"), token).getChildren()[0];
    assertEquals("Nice!", comment.getName());
    assertEquals("bob", comment.getMetadata().get("authorname"));

    DataItem clip = set.getChildren()[1];
    assertEquals(4, clip.getType());
    // The video stream is fetched through the api's own query method, and the stub's bytes come
    // back exactly as written.
    assertEquals("video bytes", new String(ServiceHelper.readAllFromStream(
        api.executeQuery(clip.getMetadata().get("vstream"))), "UTF-8"));
  }

  @Test
  public void refusalsBecomeServiceExceptions() throws Exception {
    Pair<String, String> requestToken = api.getRequestToken();
    // The authorize step runs first, so the request token is valid and only the verifier is wrong.
    authorize(api, requestToken);
    try {
      // A verifier the server did not issue must be refused with a ServiceException instead of
      // being returned as a token.
      api.getToken(requestToken, "wrong verifier");
      fail();
    } catch (ServiceException expected) {
    }

    AuthenticationToken token = signIn(api);
    try {
      // An unknown set id raises a ServiceException whose message carries the server's error text.
      api.getPhotoset(token.getExtraValues().get(FlickrDataService.NSID), "404", token);
      fail();
    } catch (ServiceException expected) {
      assertTrue(expected.getMessage(), expected.getMessage().contains("Photoset not found"));
    }
  }
}
