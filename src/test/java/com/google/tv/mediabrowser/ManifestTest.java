package com.google.tv.mediabrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.tv.mediabrowser.leonardo.filterbar.Filter;
import com.google.tv.mediabrowser.leonardo.filterbar.FilterBar;
import com.google.tv.mediabrowser.leonardo.filterbar.FilterOption;
import com.google.tv.mediabrowser.oldui.Shelf;
import com.google.tv.mediabrowser.photos.SlideshowPreferenceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * The manifest's components and the resources their code looks up.
 */
@RunWith(RobolectricTestRunner.class)
public class ManifestTest {
  private final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void dataServicesAnswerTheirActions() {
    String[][] services = {
        {"localfs", "service.localfs.LocalfsDataService"},
        {"picasa", "service.picasa.PicasaDataService"},
        {"flickr", "service.flickr.FlickrDataService"},
        {"content", "service.content.ContentDataService"},
        {"aggregate", "service.aggregate.PreferencesAggregateDataService"},
        {"search", "service.aggregate.SearchDataService"}};
    for (String[] service : services) {
      Intent intent = new Intent(ApplicationConstants.ACTION_SERVICE_PREFIX + service[0]);
      assertEquals("com.google.tv.mediabrowser." + service[1],
          context.getPackageManager().resolveService(intent, 0).serviceInfo.name);
    }

    // Bound by their actions, those in the build start and hand out a binder. The platform binds
    // only an intent that names its package.
    final List<IBinder> binders = new ArrayList<IBinder>();
    for (String name : new String[] {"localfs", "picasa", "content"}) {
      Intent intent = new Intent(ApplicationConstants.ACTION_SERVICE_PREFIX + name)
          .setPackage(context.getPackageName());
      assertTrue(context.bindService(intent, new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
          binders.add(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
      }, Context.BIND_AUTO_CREATE));
    }
    ShadowLooper.idleMainLooper();
    assertEquals(3, binders.size());
    for (IBinder binder : binders) {
      assertNotNull(binder);
    }
  }

  @Test
  public void slideshowSettingsOpenFromTheSlideshowsIntent() {
    Intents.SlideshowSettingsOptions options = new Intents.SlideshowSettingsOptions();
    options.context = context;
    Activity activity = Robolectric.buildActivity(SlideshowPreferenceActivity.class,
        Intents.create(options)).setup().get();

    PreferenceFragment fragment =
        (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    // The default duration is one of the values, and its name is shown.
    assertEquals("5 seconds", fragment.findPreference("slide_duration").getSummary());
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

    new com.google.tv.mediabrowser.oldui.filterbar.FilterBar(
        inflater.inflate(R.layout.main_view, null));
    new Shelf(inflater.inflate(R.layout.shelf, null), 5);
    // DefaultMediaViewer takes its children when inflated.
    assertNotNull(inflater.inflate(R.layout.slideshow, null).findViewById(R.id.viewer));
  }
}
