/*
 * Main activity of the photos browser. It supplies the action-bar tabs, keeps one HomeFragment
 * instance for the home tab, and owns two PersistentDataSource instances and a folder change
 * receiver for its lifetime. Folder change broadcasts drive the visible content: an added element
 * reloads the visible folder if it was added there. A removed element pops every folder fragment
 * inside the removed URI and reloads the one left showing when needed. Removals that arrive while
 * paused are queued and replayed in onResume. Menu items open account settings, whose result
 * reloads the current fragment, or an about dialog.
 */
package com.google.tv.mediabrowser.photos;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.android.tv.settings.TvSettings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.tv.mediabrowser.InflateHelper;
import com.google.tv.mediabrowser.MyLog;
import com.google.tv.mediabrowser.R;
import com.google.tv.mediabrowser.UriHelper;
import com.google.tv.mediabrowser.data.BasicCallback;
import com.google.tv.mediabrowser.data.CacheStrategy;
import com.google.tv.mediabrowser.data.ErrorCode;
import com.google.tv.mediabrowser.data.MediaFolder;
import com.google.tv.mediabrowser.data.SortOrder;
import com.google.tv.mediabrowser.data.persistent.PersistentDataSource;
import com.google.tv.mediabrowser.home.HomeFragment;
import com.google.tv.mediabrowser.home.HomePhotoProvider;
import com.google.tv.mediabrowser.leonardo.AbstractMainActivity;
import com.google.tv.mediabrowser.leonardo.ContentFragment;
import com.google.tv.mediabrowser.leonardo.FolderViewFragment;
import com.google.tv.mediabrowser.leonardo.TopLevelFragmentType;
import com.google.tv.mediabrowser.newui.AccountPreferenceActivity;
import com.google.tv.mediabrowser.oldui.RootView;
import com.google.tv.mediabrowser.service.helper.FolderChangeBroadcastReceiver;

import java.util.List;

public class MainActivity extends AbstractMainActivity {
  /**
   * Request code to be passed into startActivityForResult() to
   * launch the settings page.
   */
  private static final int SETTINGS_REQUEST = 1;

  private static final String LOG_TAG = MainActivity.class.getSimpleName();

  private PersistentDataSource mAggregateDataSource;
  private PersistentDataSource mLocalDataSource;
  private ContentFragment mHomeFragment;
  private HomePhotoProvider mHomePhotoProvider;

  @Override
  public ImmutableList<TopLevelFragmentType> getActionBarTabs() {
    return ImmutableList.of(PhotosUiConstants.HOME, PhotosUiConstants.MY_PHOTOS,
        PhotosUiConstants.FRIENDS, PhotosUiConstants.LOCAL_MEDIA);
  }

  @Override
  protected ContentFragment getTopLevelFragment(TopLevelFragmentType fragmentType) {
    ContentFragment fragment;
    if (fragmentType == PhotosUiConstants.HOME) {
      // Created once and reused, so returning to the home tab gives back the same fragment instead
      // of a new one.
      if (mHomeFragment == null) {
        mHomeFragment = new HomeFragment();
      }
      fragment = mHomeFragment;
    } else {
      fragment = super.getTopLevelFragment(fragmentType);
    }

    return fragment;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setConfiguration(PhotosConfigurationFactory.build());

    // Both sources are created here and destroyed in onDestroy.
    mAggregateDataSource = new PersistentDataSource(this, "aggregate");
    mLocalDataSource = new PersistentDataSource(this, "localfs");

    // Requests the friends folder ahead of use. QUERY_IF_NOT_FRESH avoids fetching again when a
    // fresh cached copy exists. The result is only logged and the returned folder is not kept.
    mAggregateDataSource.requestDataItems(PhotosUiConstants.FRIENDS.getUri(), null,
      SortOrder.UNSORTED, CacheStrategy.QUERY_IF_NOT_FRESH,
      new BasicCallback<MediaFolder>() {
        @Override public void onSuccess(MediaFolder mediaFolder) {
          MyLog.d(LOG_TAG, "Contacts precaching successfull");
        }

        @Override public void onError(ErrorCode errorCode) {
          MyLog.d(LOG_TAG, errorCode.getMessage());
        }
      });

    // The receiver's callbacks forward to this activity's private handlers. It is registered here
    // and unregistered in onDestroy.
    mFolderChangeReceiver = new FolderChangeBroadcastReceiver() {
      @Override public void onMediaElementFound(Uri mediaFolderUri, Uri uriAddedTo) {
        MainActivity.this.onMediaElementFound(mediaFolderUri, uriAddedTo);
      }

      @Override public void onMediaElementGone(Uri contentsRemoved) {
        MainActivity.this.onMediaElementGone(contentsRemoved);
      };
    };
    mFolderChangeReceiver.register(this);

    mHomePhotoProvider = new HomePhotoProvider(this);

    // Only starts the setup activity; onCreate carries on without waiting for it.
    if (!TvSettings.Secure.isPrivacySetupAlreadyDone(getContentResolver())) {
      startActivity(new Intent("android.intent.action.PRIVACY_SETUP"));
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // While this is false, onMediaElementGone queues URIs instead of changing fragments.
    isRunning = false;
  }

  @Override
  protected void onResume() {
    super.onResume();
    isRunning = true;
    // Replays the removals queued while paused. isRunning is already true, so each is handled
    // directly. Clearing the list afterwards means none is applied twice.
    for (Uri uri : mGoneUrisToRemoveOnResume) {
      onMediaElementGone(uri);
    }
    mGoneUrisToRemoveOnResume.clear();
  }

  @Override
  protected void onDestroy() {
    // Owned resources are released here before super.onDestroy.
    if (mAggregateDataSource != null) {
      mAggregateDataSource.destroy();
    }
    if (mLocalDataSource != null) {
      mLocalDataSource.destroy();
    }
    if (mFolderChangeReceiver != null) {
      mFolderChangeReceiver.unregister();
    }
    mHomePhotoProvider.shutdown();
    super.onDestroy();
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    // The superclass gets the first chance. This class handles settings and about only when the
    // superclass declines, and returns false for any other item.
    if (!super.onOptionsItemSelected(item)) {
      switch (item.getItemId()) {
        case R.id.settings:
          startActivityForResult(new Intent(this, AccountPreferenceActivity.class),
                  SETTINGS_REQUEST);
          break;
        case R.id.about:
          showAbout();
          break;
        default:
          return false;
      }
    }
    return true;
  }

  private void showAbout() {
    InflateHelper ih = new InflateHelper(this, null);
    View view = ih.loadView(R.layout.about);
    TextView versionText = (TextView) view.findViewById(R.id.about_version);

    String packageName = getApplicationInfo().packageName;
    try {
      PackageManager packageManager = getPackageManager();
      PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
      if (packageInfo != null) {
        // Fills the version pattern with the version name and the version code as a string. If the
        // package lookup fails, the text view keeps its layout text.
        versionText.setText(
            getString(R.string.about_version_pattern,
                      packageInfo.versionName,
                      Integer.toString(packageInfo.versionCode)));
      }
    } catch (PackageManager.NameNotFoundException e) {
      MyLog.e(LOG_TAG, "Failed to get package info", e);
    }

    // Each link's string resource is resolved and parsed as a URI only when the link is clicked.
    addLink(view, R.id.about_picasa_terms, R.string.about_picasa_terms);
    addLink(view, R.id.about_yahoo_terms, R.string.about_yahoo_terms);
    addLink(view, R.id.about_flickr_terms, R.string.about_flickr_terms);
    addLink(view, R.id.about_guava_license, R.string.about_guava_license);
    addLink(view, R.id.about_jsr305_license, R.string.about_jsr305_license);

    // The about view is wrapped in a RootView before it becomes the dialog content.
    new AlertDialog.Builder(this)
            .setView(new RootView(this, view))
            .create()
            .show();
  }

  private void addLink(View view, int viewId, final int linkLocation) {
    View linkView = view.findViewById(viewId);
    linkView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent loadWebpage = new Intent(Intent.ACTION_VIEW,
            Uri.parse(getString(linkLocation)));
        startActivity(loadWebpage);
      }
    });
  }

  private void onMediaElementFound(Uri mediaFolderUri, Uri uriAddedTo) {
    MyLog.d(LOG_TAG, "Detected new media element: " + mediaFolderUri + " in " + uriAddedTo);

    Fragment f = getFragmentManager().findFragmentById(R.id.content_fragment);
    if (f instanceof FolderViewFragment) {
      FolderViewFragment fragment = (FolderViewFragment) f;
      Uri currentUri = fragment.getMediaFolderUri();
      // Only the folder the element was added to is compared. A new element in any other folder
      // leaves the visible fragment as it is.
      if (uriAddedTo.equals(currentUri)) {
        MyLog.v(LOG_TAG, "Reloading fragment " + currentUri);
        fragment.reload();
      }
    }
  }

  private void onMediaElementGone(Uri contentsRemoved) {
    // Deferred while paused; onResume replays the queued URI.
    if (!isRunning) {
      mGoneUrisToRemoveOnResume.add(contentsRemoved);
      return;
    }
    MyLog.d(LOG_TAG, "Detected media element removal: " + contentsRemoved);

    // Walk up the stack and pop all fragments whose media folder is in contentsRemoved.
    FolderViewFragment fragment;
    FragmentManager fm = getFragmentManager();
    boolean isMyFragment;
    // Each pass looks at the current top content fragment. If it is a FolderViewFragment showing
    // the removed URI or a descendant, it is popped and the loop repeats. The loop stops at the
    // first fragment that is unaffected or not a FolderViewFragment, or when popBackStackImmediate
    // reports nothing to pop. Example: with folders /a, /a/b and /a/b/c stacked and /a/b removed,
    // /a/b/c and /a/b are popped and /a ends the loop.
    do {
      isMyFragment = false;
      Fragment f = fm.findFragmentById(R.id.content_fragment);
      fragment = (f instanceof FolderViewFragment) ? (FolderViewFragment) f : null;

      if (fragment != null && UriHelper.isEqualOrDescendantOf(fragment.getMediaFolderUri(),
          contentsRemoved)) {
        isMyFragment = true;
      }

      if (isMyFragment) {
        if (!fm.popBackStackImmediate()) {
          break;
        }
        MyLog.v(LOG_TAG, "Popping fragment " + fragment.getMediaFolderUri());
      }
    } while (isMyFragment);

    // If fragment is no longer in the stack then it was destroyed.  Otherwise check
    // whether it was invalidated and reload it.
    if (fragment != null) {
      @SuppressWarnings("unused")
      Uri currentUri = fragment.getMediaFolderUri();
      // Reload if nothing is loaded yet, or if the loaded folder contains the removed element.

      MediaFolder loadedFolder = fragment.getLoadedMediaFolder();
      // At this point fragment is the one that ended the loop, so it is unaffected unless popping
      // failed. In the example, /a is reloaded if its loaded folder lists /a/b as a direct
      // element. Only direct elements are compared, and the method returns after the first match,
      // so at most one reload happens.
      if (loadedFolder == null) {
        fragment.reload();
      } else {
        for (int i = 0; i < loadedFolder.getElementCount(); ++i) {
          if (contentsRemoved.equals(loadedFolder.getElement(i).getUri())) {
            MyLog.v(LOG_TAG, "Reloading fragment " + fragment.getMediaFolderUri() +
                " because it contains " + loadedFolder.getElement(i).getUri());
            fragment.reload();
            return;
          }
        }
      }
    }
  }

  // Handle previously displayed activity's results.
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Any other request code is ignored, and the result code is never checked.
    if (requestCode == SETTINGS_REQUEST) {
      // Re-load current fragment just in case new accounts were added or old ones removed.
      if (mCurrentFragment instanceof FolderViewFragment) {
        ((FolderViewFragment) mCurrentFragment).reload();
      }
      // Reloading Home screen for widget changes.
      if (mCurrentFragment instanceof HomeFragment) {
        ((HomeFragment) mCurrentFragment).reload();
      }
    }
  }

  /**
   * URIs from removal broadcasts received while paused, kept in arrival order for onResume.
   */
  private final List<Uri> mGoneUrisToRemoveOnResume = Lists.newArrayList();
  private boolean isRunning;
  private FolderChangeBroadcastReceiver mFolderChangeReceiver;

  public HomePhotoProvider getHomePhotoProvider() {
    return mHomePhotoProvider;
  }
}
