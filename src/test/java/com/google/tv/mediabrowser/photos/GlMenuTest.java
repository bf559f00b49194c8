package com.google.tv.mediabrowser.photos;

import static com.google.tv.mediabrowser.leonardo.GlBrowseTest.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.tv.mediabrowser.host.GlHostTest;
import com.google.tv.mediabrowser.host.Start;
import com.google.tv.mediabrowser.newui.AccountPreferenceActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The GL UI's options menu from its start: Settings opens the account settings and the view
 * reloads on return; About shows the version and opens its links. The platform's options panel
 * opens once an activity (closing it drops its content, which nothing refreshes), so each item
 * has its own start.
 */
@RunWith(RobolectricTestRunner.class)
public class GlMenuTest extends GlHostTest {
  public GlMenuTest() throws Exception {
    super(Start.host());
  }

  @Test
  public void settingsOpenTheAccountsAndTheViewReloadsOnReturn() {
    startGl();
    host.press("DPAD_LEFT", "DPAD_UP", "DPAD_UP", "DPAD_CENTER");
    assertEquals(Arrays.asList("Photostream", "Photostream", "Holidays", "Beach", "Hills"),
        names(host));

    // Picasa's account unchecked in the settings: My photos shows Flickr's albums alone.
    host.press("MENU", "DPAD_CENTER");
    assertTrue(host.top() instanceof AccountPreferenceActivity);
    host.press("DPAD_DOWN", "DPAD_CENTER", "BACK");
    assertEquals(Arrays.asList("Photostream", "Holidays"), names(host));
  }

  @Test
  public void aboutShowsTheVersionAndOpensItsLinks() {
    startGl();
    host.press("MENU", "DPAD_DOWN", "DPAD_CENTER");
    assertTrue(host.texts().toString(), host.texts().contains("* Version 1.0 (1)"));
    for (String link : new String[] {"https://policies.google.com/", "https://legal.yahoo.com/",
        "https://www.flickr.com/", "https://www.apache.org/", "https://opensource.org/"}) {
      host.press("DPAD_DOWN", "DPAD_CENTER");
      String screen = host.screen();
      assertTrue(screen, screen.contains(
          "no activity for Intent { act=android.intent.action.VIEW dat=" + link));
    }
  }
}
