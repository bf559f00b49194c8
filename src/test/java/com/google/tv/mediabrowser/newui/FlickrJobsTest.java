package com.google.tv.mediabrowser.newui;

import static com.google.tv.mediabrowser.newui.PicasaJobsTest.assertThumbnailsShown;
import static com.google.tv.mediabrowser.newui.PicasaJobsTest.elements;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.WebView;

import com.google.tv.mediabrowser.R;
import com.google.tv.mediabrowser.host.AppHost;
import com.google.tv.mediabrowser.host.MediaHost;
import com.google.tv.mediabrowser.service.flickr.FlickrLoginActivity;
import com.google.tv.mediabrowser.service.flickr.FlickrPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Flickr jobs from the GL UI's start, beside a Picasa account: signing in from the account
 * settings through the sign-in page (and a sign-in the server refuses), the sets in My photos
 * told apart from Picasa's albums by the source filter, a set's photos, and the contacts in
 * Friends; on the sample folders.
 */
@RunWith(RobolectricTestRunner.class)
public class FlickrJobsTest {
  private final Context app = RuntimeEnvironment.getApplication();
  private AppHost host;

  @Before
  public void setUp() throws Exception {
    host = new AppHost();
    host.useStorage(MediaHost.emptyStorage());
    host.startPicasa(new File("stubs/samples/picasa"));
    host.startFlickr(new File("stubs/samples/flickr"));
    host.start(AppHost.launcherIntent(AppHost.GL_LAUNCHER));
  }

  @After
  public void tearDown() throws Exception {
    host.close();
  }

  @Test
  public void signInFromAccountSettingsListsTheAccountAndUncheckingDeletesIt() throws Exception {
    FlickrPreferences preferences = new FlickrPreferences(app);
    host.press("MENU", "DPAD_CENTER", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN");
    assertTrue(host.texts().toString(), host.texts().contains("* alice (selected)"));

    host.press("DPAD_CENTER");
    assertFalse(host.texts().contains("alice"));
    assertEquals(Collections.emptySet(), preferences.getAccounts());

    // Add account: the sign-in page, which sends the browser on to the app's callback.
    host.press("DPAD_CENTER");
    assertTrue(host.top() instanceof AccountPreferenceActivity);
    List<String> texts = host.texts();
    assertEquals("[x]", texts.get(texts.indexOf("alice") + 2));
    assertEquals(Collections.singleton("alice"), preferences.getAccounts());
  }

  @Test
  public void aSignInTheServerRefusesShowsTheError() {
    // The sign-in, started beside the host's activities, so that no browser plays its page: it
    // comes to the callback with a verifier the server never gave.
    FlickrLoginActivity login =
        Robolectric.buildActivity(FlickrLoginActivity.class).setup().get();
    host.idle();
    WebView view = (WebView) login.findViewById(R.id.web_view);
    shadowOf(view).getWebViewClient().onPageStarted(view,
        "mediabrowser://127.0.0.1/flickr?oauth_verifier=forged", null);
    host.idle();
    assertTrue(host.texts().toString(),
        host.texts().contains(app.getString(R.string.flickr_login_error)));

    // The first key moves the focus from the dialog's scroll view of buttons on to OK.
    host.press("DPAD_CENTER", "DPAD_CENTER");
    assertTrue(login.isFinishing());
  }

  @Test
  public void myPhotosShowsTheSetsBesidePicasaAlbumsAndTheSourceFilterTellsThemApart() {
    host.press("DPAD_LEFT", "DPAD_UP", "DPAD_UP", "DPAD_CENTER");
    assertEquals(Arrays.asList("flickr:Holidays", "flickr:Photostream", "picasa:Beach",
        "picasa:Hills", "picasa:Photostream"), sorted(elements(host)));

    host.click(app.getString(R.string.all));
    host.click(app.getString(R.string.picasa));
    assertEquals(Arrays.asList("picasa:Beach", "picasa:Hills", "picasa:Photostream"),
        sorted(elements(host)));
    host.click(app.getString(R.string.picasa));
    host.click(app.getString(R.string.flickr));
    assertEquals(Arrays.asList("flickr:Holidays", "flickr:Photostream"), sorted(elements(host)));

    host.click(app.getString(R.string.sort_most_recent_update));
    host.click(app.getString(R.string.sort_by_name));
    assertEquals(Arrays.asList("flickr:Photostream", "flickr:Holidays"), elements(host));
    host.press("DPAD_RIGHT", "DPAD_CENTER");
    assertEquals(Arrays.asList("flickr:beach", "flickr:clip"), elements(host));
    assertThumbnailsShown(host);

    host.press("DPAD_CENTER");
    assertTrue(host.scene().toString(),
        host.scene().toString().contains("SlideshowElement photo=\"beach\""));
  }

  @Test
  public void friendsShowsTheFlickrContactsBesidePicasaOnes() {
    host.press("DPAD_LEFT", "DPAD_UP", "DPAD_CENTER");
    assertEquals(Arrays.asList("flickr:bob", "picasa:bob"), sorted(elements(host)));
  }

  private static List<String> sorted(List<String> list) {
    List<String> sorted = new ArrayList<String>(list);
    Collections.sort(sorted);
    return sorted;
  }
}
