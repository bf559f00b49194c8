package com.google.tv.mediabrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.tv.libraries.leonardo.GLThreadDriver;
import com.google.tv.mediabrowser.data.MediaFolder;
import com.google.tv.mediabrowser.data.SortOrder;
import com.google.tv.mediabrowser.data.service.ServiceElement;
import com.google.tv.mediabrowser.data.service.ServicePhoto;
import com.google.tv.mediabrowser.data.service.ServicePhotoFolder;
import com.google.tv.mediabrowser.host.MediaHost;
import com.google.tv.mediabrowser.leonardo.filterbar.Filter;
import com.google.tv.mediabrowser.leonardo.filterbar.FilterBar;
import com.google.tv.mediabrowser.leonardo.filterbar.FilterOption;
import com.google.tv.mediabrowser.newui.AccountPreferenceActivity;
import com.google.tv.mediabrowser.oldui.Shelf;
import com.google.tv.mediabrowser.photos.SlideshowPreferenceActivity;
import com.google.tv.mediabrowser.service.DataItem;
import com.google.tv.mediabrowser.service.IDataService;
import com.google.tv.mediabrowser.service.ServiceClient;
import com.google.tv.mediabrowser.service.flickr.FlickrApi;
import com.google.tv.mediabrowser.service.flickr.FlickrLoginActivity;
import com.google.tv.mediabrowser.service.localfs.LocalfsDataService;
import com.google.tv.mediabrowser.stubs.flickr.FlickrServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The manifest's components and the resources their code looks up.
 */
@RunWith(RobolectricTestRunner.class)
public class ManifestTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private final Context context = RuntimeEnvironment.getApplication();
  private FlickrServer flickr;

  @After
  public void tearDown() {
    if (flickr != null) {
      flickr.stop();
      System.clearProperty(FlickrApi.BASE_PROPERTY);
    }
  }

  @Test
  public void dataServicesBindFromTheirActions() throws Exception {
    String[][] services = {
        {"localfs", "service.localfs.LocalfsDataService"},
        {"picasa", "service.picasa.PicasaDataService"},
        {"flickr", "service.flickr.FlickrDataService"},
        {"content", "service.content.ContentDataService"},
        {"aggregate", "service.aggregate.PreferencesAggregateDataService"},
        {"search", "service.aggregate.SearchDataService"}};
    // Bound as PersistentDataSource binds them: by action, with the app's package.
    final Map<String, IBinder> binders = new HashMap<String, IBinder>();
    for (String[] service : services) {
      final String action = ApplicationConstants.ACTION_SERVICE_PREFIX + service[0];
      Intent intent = new Intent(action).setPackage(context.getPackageName());
      assertEquals("com.google.tv.mediabrowser." + service[1],
          context.getPackageManager().resolveService(intent, 0).serviceInfo.name);
      assertTrue(context.bindService(intent, new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
          binders.put(action, service);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
      }, Context.BIND_AUTO_CREATE));
    }
    ShadowLooper.idleMainLooper();
    assertEquals(services.length, binders.size());
    // Each answers to its own name; search answers to another until it names itself.
    for (int i = 0; i < services.length - 1; i++) {
      assertEquals(services[i][0], IDataService.Stub.asInterface(
          binders.get(ApplicationConstants.ACTION_SERVICE_PREFIX + services[i][0])).getName());
    }
  }

  /**
   * Every activity opens from the intents its callers send, resolved as the system resolves them,
   * and shows what it was asked for once its services have answered and its frames have run, with
   * no error: the launchers from the home screen and the wallpaper picker, the slideshows from a
   * folder and from an image file or a media store video, the settings and the Flickr sign-in from
   * the screens that open them.
   */
  @Test
  @Config(qualifiers = "w1280dp-h720dp-land-television")
  public void activitiesOpenFromTheirCallersIntents() throws Exception {
    File album = tmp.newFolder("album");
    File photo = MediaHost.writePhoto(new File(album, "photo.png"), 30, 20);
    File clip = new File(album, "clip.mp4");
    Files.write(clip.toPath(), new byte[10]);
    MediaHost.registerMediaProvider(album);
    flickr = new FlickrServer(tmp.newFolder("flickr"), 0, "alice");
    flickr.start();
    System.setProperty(FlickrApi.BASE_PROPERTY, "http://127.0.0.1:" + flickr.getPort());

    // The folder and the photo as the browser hands them on, listed by the local media service.
    DataItem listed = new ServiceClient(LocalfsDataService.class).requestItems(
        UriHelper.buildDataUriFromLocalPath("localfs", album.getPath()));
    MediaFolder folder = new ServicePhotoFolder(listed, new ServiceElement[0], null);
    ServicePhoto first = new ServicePhoto(listed.getChildren()[1], null);
    Intents.SlideshowSettingsOptions settings = new Intents.SlideshowSettingsOptions();
    settings.context = context;
    settings.currentMediaElement = first;
    Object[][] callers = {
        {new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            "newui.MainActivity", "oldui.MainActivity"},
        {new Intent(Intent.ACTION_SET_WALLPAPER), "newui.MainActivity", "oldui.MainActivity"},
        {new Intent(context, com.google.tv.mediabrowser.photos.MainActivity.class),
            "photos.MainActivity"},
        {Intents.newLeonardoSlideshowIntent(context, folder, null, SortOrder.UNSORTED, true),
            "photos.SlideshowActivity"},
        {new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(photo), "image/png"),
            "photos.SlideshowActivity"},
        {new Intent(Intent.ACTION_VIEW).setDataAndType(mediaStoreVideo(clip), "video/mp4"),
            "photos.SlideshowActivity"},
        {Intents.newSlideshowIntent(context, folder, first, SortOrder.UNSORTED, false),
            "oldui.SlideshowActivity"},
        {Intents.create(settings), "photos.SlideshowPreferenceActivity"},
        {new Intent(context, AccountPreferenceActivity.class), "newui.AccountPreferenceActivity"},
        {new Intent(context, FlickrLoginActivity.class), "service.flickr.FlickrLoginActivity"}};
    for (Object[] caller : callers) {
      Intent intent = (Intent) caller[0];
      List<ResolveInfo> resolved = context.getPackageManager().queryIntentActivities(intent,
          intent.hasCategory(Intent.CATEGORY_LAUNCHER) ? 0 : PackageManager.MATCH_DEFAULT_ONLY);
      assertEquals(intent.toString(), caller.length - 1, resolved.size());
      for (int i = 1; i < caller.length; i++) {
        String name = resolved.get(i - 1).activityInfo.name;
        assertEquals("com.google.tv.mediabrowser." + caller[i], name);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
            Class.forName(name).asSubclass(Activity.class),
            new Intent(intent).setClassName(context, name)).setup();
        Activity activity = controller.get();
        settle(activity);

        assertFalse(name, activity.isFinishing());
        View loading = activity.findViewById(R.id.loading_view);
        assertTrue(name, loading == null || !loading.isShown());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(name, dialog == null || !dialog.isShowing());
        if (activity instanceof SlideshowPreferenceActivity) {
          // The default duration is one of the values, and its name is shown.
          assertEquals("5 seconds", ((PreferenceFragment) activity.getFragmentManager()
              .findFragmentById(android.R.id.content)).findPreference("slide_duration")
              .getSummary());
        }
        controller.pause().stop().destroy();
      }
    }
  }

  /** Runs four seconds of frames (or of the main looper), giving the services time to answer. */
  private static void settle(Activity activity) throws InterruptedException {
    GLSurfaceView view = glView(activity.getWindow().getDecorView());
    GLThreadDriver gl = new GLThreadDriver();
    if (view != null) {
      gl.attach(view, view.getWidth(), view.getHeight());
    }
    for (int i = 0; i < 250; i++) {
      Thread.sleep(5);
      if (view != null) {
        gl.runFrames(1);
      } else {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(GLThreadDriver.FRAME_MILLIS));
      }
    }
  }

  private static GLSurfaceView glView(View view) {
    if (view instanceof GLSurfaceView) {
      return (GLSurfaceView) view;
    }
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      GLSurfaceView found = glView(((ViewGroup) view).getChildAt(i));
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  private Uri mediaStoreVideo(File file) {
    Uri table = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    try (Cursor cursor = context.getContentResolver().query(table, new String[] {"_id"},
        "_data = ?", new String[] {file.getPath()}, null)) {
      assertTrue(cursor.moveToNext());
      return Uri.withAppendedPath(table, cursor.getString(0));
    }
  }

  @Test
  public void suggestionProviderAnswersItsAuthority() {
    Cursor cursor = context.getContentResolver().query(Uri.parse(
        "content://com.google.tv.mediabrowser.search/search_suggest_query/christmas 2010"),
        null, null, null, null);
    List<String> texts = new ArrayList<String>();
    while (cursor.moveToNext()) {
      texts.add(cursor.getString(1));
    }
    assertTrue(texts.toString(), texts.contains("Photos with \"christmas 2010\""));
    assertTrue(texts.toString(), texts.contains(
        "Photos taken between Dec 24, 2010 and Dec 26, 2010"));
  }

  @Test
  public void layoutsHoldTheViewsTheirCodeLooksUp() {
    LayoutInflater inflater = LayoutInflater.from(context);
    View main = inflater.inflate(R.layout.leonardo_main_view, null);
    FilterBar filterBar = new FilterBar(main);
    Filter filter = new Filter(filterBar);
    filter.setLabel("Sort");
    FilterOption first = new FilterOption(filter);
    first.setLabel("Name");
    FilterOption second = new FilterOption(filter);
    second.setLabel("Date");
    filter.setSelectedOption(second);
    TextView selected = (TextView) main.findViewById(R.id.filter_collapsed_selected_option);
    assertEquals("Date", selected.getText().toString());

    new Shelf(inflater.inflate(R.layout.shelf, null), 5);
  }
}
