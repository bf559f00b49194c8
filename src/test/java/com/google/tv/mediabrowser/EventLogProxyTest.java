package com.google.tv.mediabrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.util.EventLog;

import com.google.android.tv.settings.TvSettings;
import com.google.tv.mediabrowser.host.GlHostTest;
import com.google.tv.mediabrowser.host.MediaHost;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Usage events, from the GL UI's start, reach the event log while usage logging is on. */
@RunWith(RobolectricTestRunner.class)
public class EventLogProxyTest extends GlHostTest {
  private static final int STARTED = 1291202;
  private static final int ITEMS_IN_ALBUM = 1291206;
  private static final int FILTER_BAR_CHANGE = 1291211;

  /**
   * On: the start and the albums Home loads are logged, each album as its service, whether it is
   * the user's own (1) and its item count. Off: a filter change is not.
   */
  @Test
  public void usageEventsAreLoggedWhileUsageLoggingIsOn() throws Exception {
    setUsageLogging(1);
    host.useStorage(MediaHost.emptyStorage());
    host.startPicasa(new File("stubs/samples/picasa"));
    startGl();

    assertEquals(1, events(STARTED).size());
    List<List<Object>> albums = new ArrayList<List<Object>>();
    for (EventLog.Event event : events(ITEMS_IN_ALBUM)) {
      albums.add(Arrays.asList((Object[]) event.getData()));
    }
    // Beach holds two photos and a video, Hills a photo.
    assertTrue(albums.toString(), albums.contains(Arrays.<Object>asList("picasa", 1, 3))
        && albums.contains(Arrays.<Object>asList("picasa", 1, 1)) && albums.size() == 2);

    setUsageLogging(0);
    // My photos, Sort: by name.
    host.press("DPAD_LEFT", "DPAD_UP", "DPAD_UP", "DPAD_CENTER");
    host.press("DPAD_UP", "DPAD_CENTER", "DPAD_DOWN", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER");
    assertTrue(host.texts().toString(), host.texts().contains("Name"));
    assertTrue(events(FILTER_BAR_CHANGE).isEmpty());
  }

  private static void setUsageLogging(int on) {
    Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
        TvSettings.Secure.CHECKIN_USAGE_LOGGING_ENABLED, on);
  }

  private static List<EventLog.Event> events(int tag) throws IOException {
    List<EventLog.Event> events = new ArrayList<EventLog.Event>();
    EventLog.readEvents(new int[] {tag}, events);
    return events;
  }
}
