package com.google.tv.mediabrowser.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.tv.mediabrowser.R;
import com.google.tv.mediabrowser.data.MediaFolder;
import com.google.tv.mediabrowser.leonardo.FolderViewFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start's path for each launcher, on the sample data: the UI starts, and the keys that open
 * Local media show that tab's folders and photos.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
  private static final List<String> LOCAL_MEDIA = Arrays.asList("Garden", "Trip", "harbour.jpg");

  private AppHost host;

  @Before
  public void setUp() throws Exception {
    host = Start.host();
  }

  @After
  public void tearDown() throws Exception {
    host.close();
  }

  @Test
  public void glLauncherOpensLocalMedia() {
    host.start(AppHost.launcherIntent(AppHost.GL_LAUNCHER));
    host.press("DPAD_LEFT", "DPAD_CENTER");

    assertTrue(host.texts().toString(), host.texts().contains("Local media (selected)"));
    MediaFolder folder = ((FolderViewFragment) host.top().getFragmentManager()
        .findFragmentById(R.id.content_fragment)).getLoadedMediaFolder();
    List<String> names = new ArrayList<String>();
    for (int i = 0; i < folder.getElementCount(); i++) {
      names.add(folder.getElement(i).getName());
    }
    assertEquals(LOCAL_MEDIA, names);
    // Each element's caption is drawn, and the photo's own thumbnail.
    String scene = host.scene().toString();
    for (String name : names) {
      assertTrue(scene, scene.contains("CaptionElement element=\"" + name + "\""));
    }
    assertTrue(scene,
        scene.contains("ThumbnailElementFactory placeholder=false element=\"harbour.jpg\""));
  }

  @Test
  public void viewLauncherOpensLocalMedia() {
    host.start(AppHost.launcherIntent(AppHost.VIEW_LAUNCHER));
    host.press("DPAD_UP", "DPAD_UP", "DPAD_CENTER");

    List<String> texts = host.texts();
    assertTrue(texts.toString(), texts.contains("Local media (selected)"));
    assertTrue(texts.toString(), texts.containsAll(Arrays.asList("LOCAL MEDIA", "Trip",
        "harbour.jpg")));
    assertTrue(texts.toString(), texts.contains("* Garden (selected)"));
  }
}
