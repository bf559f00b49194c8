/*
 * Runs the search data service end to end against local storage, a Picasa test server and a Flickr
 * test server. setUp writes photos to each source, signs an account in to both servers and points
 * the app at them through system properties; tearDown stops the servers and clears those
 * properties. Each test takes a suggestion row from the suggestion provider and hands its intent
 * data to the bound search service. It then compares the set of photos found, loading each
 * thumbnail so that a source failing to serve one fails the test.
 */
package com.google.tv.mediabrowser.service.aggregate;

import static com.google.tv.mediabrowser.host.MediaHost.writePhoto;
import static org.junit.Assert.assertEquals;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.util.Pair;

import com.google.tv.mediabrowser.ApplicationConstants;
import com.google.tv.mediabrowser.host.MediaHost;
import com.google.tv.mediabrowser.service.DataItem;
import com.google.tv.mediabrowser.service.ServiceClient;
import com.google.tv.mediabrowser.service.flickr.FlickrApi;
import com.google.tv.mediabrowser.service.flickr.FlickrPreferences;
import com.google.tv.mediabrowser.service.helper.PooledHttpClientFactory;
import com.google.tv.mediabrowser.service.picasa.PicasaPreferences;
import com.google.tv.mediabrowser.service.picasa.ShadowGoogleAccountManager;
import com.google.tv.mediabrowser.stubs.flickr.FlickrServer;
import com.google.tv.mediabrowser.stubs.picasa.PicasaServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SearchDataServiceTest {
  private static final String PICASA_HOST = "com.google.tv.mediabrowser.picasa.host";
  private static final String ACCOUNT = "alice@example.com";

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private final Context context = RuntimeEnvironment.getApplication();
  private PicasaServer picasa;
  private FlickrServer flickr;

  /**
   * Beach photos taken in March 2011 in the storage and on Flickr, one on Picasa; other photos
   * taken now. A Picasa account and a Flickr account are signed in.
   */
  @Before
  public void setUp() throws Exception {
    // The time set on the matching storage and Flickr files, which the date suggestion's month
    // range must include; the other files keep the time they were written.
    long march = new GregorianCalendar(2011, Calendar.MARCH, 10).getTimeInMillis();
    File storage = tmp.newFolder("storage");
    writePhoto(new File(storage, "beach/sand.png"), 30, 20).setLastModified(march);
    writePhoto(new File(storage, "town.png"), 30, 20);
    MediaHost.registerMediaProvider(storage);

    File picasaRoot = tmp.newFolder("picasa");
    writePhoto(new File(picasaRoot, ACCOUNT + "/Beach/sea.jpg"), 30, 20);
    writePhoto(new File(picasaRoot, ACCOUNT + "/Hills/top.jpg"), 30, 20);
    PicasaServer.trustCertificate();
    picasa = new PicasaServer(picasaRoot);
    picasa.start();
    // Points the app's Picasa host at the test server through this system property, which tearDown
    // clears again.
    System.setProperty(PICASA_HOST, picasa.getAuthority());
    ShadowGoogleAccountManager.addAccount(context, ACCOUNT);
    new PicasaPreferences(context).addAccount(ACCOUNT);

    File flickrRoot = tmp.newFolder("flickr");
    writePhoto(new File(flickrRoot, "alice/Holidays/beach.jpg"), 30, 20).setLastModified(march);
    writePhoto(new File(flickrRoot, "alice/street.jpg"), 30, 20);
    flickr = new FlickrServer(flickrRoot, 0, "alice");
    flickr.start();
    // Flickr calls go to the test server's port on the loopback address.
    System.setProperty(FlickrApi.BASE_PROPERTY, "http://127.0.0.1:" + flickr.getPort());
    FlickrApi api = new FlickrApi(context, new PooledHttpClientFactory(5000));
    Pair<String, String> requestToken = api.getRequestToken();
    HttpURLConnection authorize =
        (HttpURLConnection) new URL(api.getLoginUrl(requestToken)).openConnection();
    // Redirects are not followed, so the callback uri stays readable in the Location header
    // instead of being fetched.
    authorize.setInstanceFollowRedirects(false);
    // The authorize page sends the browser on to the callback with the verifier.
    new FlickrPreferences(context).addAccount(api.getToken(requestToken,
        Uri.parse(authorize.getHeaderField("Location")).getQueryParameter("oauth_verifier")));
    // This api is only needed for sign-in, so it is shut down once the token is stored.
    api.shutdown();
  }

  @After
  public void tearDown() throws Exception {
    picasa.stop();
    flickr.stop();
    // Clearing the properties keeps later tests in the same JVM from reaching servers that are
    // already stopped.
    System.clearProperty(PICASA_HOST);
    System.clearProperty(FlickrApi.BASE_PROPERTY);
  }

  /** The data of the suggestion in the given row, for the given text. */
  private Uri suggestion(String text, int row) {
    Cursor cursor = context.getContentResolver().query(Uri.parse(
        "content://com.google.tv.mediabrowser.search/search_suggest_query/" + Uri.encode(text)),
        null, null, null, null);
    // Row 0 is the text suggestion for your own photos and row 1 the date one, in the order
    // SuggestionProviderTest expects.
    cursor.moveToPosition(row);
    Uri data = Uri.parse(cursor.getString(
        cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA)));
    cursor.close();
    return data;
  }

  /** Binds the search service by its action, as the app does; it binds its sources as it starts. */
  private ServiceClient bindSearch() {
    // A one-element array lets the anonymous connection hand the binder back to this method.
    final IBinder[] binder = new IBinder[1];
    context.bindService(new Intent(ApplicationConstants.ACTION_SERVICE_PREFIX + "search")
        .setPackage(context.getPackageName()), new ServiceConnection() {
          @Override
          public void onServiceConnected(ComponentName name, IBinder service) {
            binder[0] = service;
          }

          @Override
          public void onServiceDisconnected(ComponentName name) {
          }
        }, Context.BIND_AUTO_CREATE);
    // The connection is delivered on the main looper, so it is idled before the binder is read;
    // without that, binder[0] would still be null.
    ShadowLooper.idleMainLooper();
    return new ServiceClient(binder[0]);
  }

  /** Each photo found as "service name", whose thumbnail loads. */
  private static Set<String> found(ServiceClient search, DataItem results) throws Exception {
    // A TreeSet makes the comparison independent of the order in which the sources answer, and it
    // also collapses duplicates.
    Set<String> found = new TreeSet<String>();
    for (DataItem photo : results.getChildren()) {
      // The uri authority names the source, so the storage photo sand.png becomes "localfs
      // sand.png".
      found.add(photo.getUri().getAuthority() + " " + photo.getName());
      // The answer is discarded: the call only fails the test, through ServiceClient, if the
      // source reports an error or never answers.
      search.requestThumbnail(photo, 100, 100);
    }
    return found;
  }

  @Test
  public void suggestionFindsTheMatchingPhotosOfStorageAndServers() throws Exception {
    ServiceClient search = bindSearch();
    // The text suggestion for your own photos.
    DataItem results = search.requestItems(suggestion("beach", 0));
    // One beach photo per source matches: the storage folder, the Picasa album and the Flickr set.
    // The town, Hills and street photos stay out.
    assertEquals(new TreeSet<String>(Arrays.asList(
        "localfs sand.png", "picasa sea.jpg", "flickr beach")), found(search, results));
  }

  @Test
  public void dateSuggestionFindsThePhotosTakenInItsRange() throws Exception {
    ServiceClient search = bindSearch();
    // The date suggestion for your own photos; Picasa's search takes no dates.
    DataItem results = search.requestItems(suggestion("march 2011", 1));
    // The photos written without a set time carry the current time, so they fall outside the
    // month's range.
    assertEquals(new TreeSet<String>(Arrays.asList("localfs sand.png", "flickr beach")),
        found(search, results));
  }
}
