/*
 * Hosts the media browser's main screen: three action-bar tabs each swap a folder-view fragment
 * into the content area, and selecting items either pushes another folder fragment onto the back
 * stack, starts a slideshow or, when launched to set wallpaper, applies the item and finishes. A
 * folder opened from the shelf is preceded by a separate back-stack entry whose id is recorded in
 * a shared set; a back-stack listener pops any such entry as soon as it reaches the top, so Back
 * skips it. Folder add and remove broadcasts are queued until fragment transactions are allowed,
 * which runs from onStart/onResume until onSaveInstanceState, and are then replayed in arrival
 * order.
 */
package com.google.tv.mediabrowser.oldui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentBreadCrumbs;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.tv.mediabrowser.EventLogProxy;
import com.google.tv.mediabrowser.InflateHelper;
import com.google.tv.mediabrowser.Intents;
import com.google.tv.mediabrowser.InternalApi;
import com.google.tv.mediabrowser.MyLog;
import com.google.tv.mediabrowser.R;
import com.google.tv.mediabrowser.ServiceBoundActivity;
import com.google.tv.mediabrowser.UriHelper;
import com.google.tv.mediabrowser.data.BasicCallback;
import com.google.tv.mediabrowser.data.CacheStrategy;
import com.google.tv.mediabrowser.data.ErrorCode;
import com.google.tv.mediabrowser.data.MediaElement;
import com.google.tv.mediabrowser.data.MediaFolder;
import com.google.tv.mediabrowser.data.Photo;
import com.google.tv.mediabrowser.data.SortOrder;
import com.google.tv.mediabrowser.data.Video;
import com.google.tv.mediabrowser.data.persistent.PersistentDataSource;
import com.google.tv.mediabrowser.newui.AccountPreferenceActivity;
import com.google.tv.mediabrowser.newui.ActionBarSpan;
import com.google.tv.mediabrowser.newui.MediaElementUtils;
import com.google.tv.mediabrowser.newui.Shaders;
import com.google.tv.mediabrowser.newui.Typefaces;
import com.google.tv.mediabrowser.oldui.filterbar.FilterBar;
import com.google.tv.mediabrowser.service.helper.FolderChangeBroadcastReceiver;
import com.google.tv.mediabrowser.service.helper.ProblemBroadcastReceiver;

import java.util.Queue;
import java.util.Set;

/**
 * The main MediaBrowser activity. This is the place where the user can browse
 * their media collection.
 */
public class MainActivity extends ServiceBoundActivity {

  /**
   * Tab types in declaration order; onCreate adds one tab per constant in this order, so each
   * ordinal is also its tab index.
   */
  static enum TopLevelFragmentType {
    MY_PHOTOS(Uri.parse("mediabrowser://aggregate/data"), R.drawable.my_photos, R.string.button_my_photos),
    FRIENDS(Uri.parse("mediabrowser://aggregate/contacts"), R.drawable.friends, R.string.button_friends),
    /**
     * Local media is addressed through the "localfs" data source at the device's media storage
     * path, unlike the two aggregate URIs.
     */
    LOCAL_MEDIA(UriHelper.buildDataUriFromLocalPath("localfs",
    		InternalApi.getMediaStoragePath()),
        R.drawable.local_media, R.string.button_local_media);

    public final Uri uri;
    public final int iconId;
    public final int labelResource;

    TopLevelFragmentType(Uri uri, int iconId, int labelResource) {
      this.uri = uri;
      this.iconId = iconId;
      this.labelResource = labelResource;
    }
  }

  private static final String LOG_TAG = "MainActivity";
  /**
   * A preference key that will store a flag that indicates if MediaBrowser
   * has already run.
   */
  private static final String NOT_A_FIRST_RUN_PREFERENCE = "not_a_first_run";

  private static final int SETTINGS_REQUEST = 1;

  /** Indices of the top-level tabs. */
  protected static final int MY_PHOTOS_TAB = 0;
  /**
   * Tab indices equal the ordinals of MY_PHOTOS and LOCAL_MEDIA in TopLevelFragmentType, so
   * reordering the enum must update these.
   */
  protected static final int LOCAL_MEDIA_TAB = 2;

  /**
   * Holds the loading view and the content fragment container; setLoading picks which of the two
   * is displayed.
   */
  private ViewSwitcher mContentViewSwitcher;
  private View mRefreshView;
  private RootView mFocusView;
  private FilterBar mFilterBar;
  private View mFilterBarView;
  private FragmentBreadCrumbs mFragmentBreadCrumbs;
  /**
   * Attached to the breadcrumb parent title, so clicking it empties the whole fragment back stack.
   */
  private ClearBackStackListener mClearBackStackListener;
  private LinearLayout mMainView;
  /**
   * Both data sources are created in onCreate and must be destroyed in onDestroy.
   */
  private PersistentDataSource mAggregateDataSource;
  private PersistentDataSource mLocalDataSource;
  private ProblemBroadcastReceiver mProblemReceiver;
  private FolderChangeBroadcastReceiver mFolderChangeReceiver;

  // A set of "intermediary" fragment transaction IDs.
  // These are the fragments that hide folders that are logically
  // from past one or more fragments. E.g., this is the case of one
  // folder is opened from another, from the filter bar.
  private final Set<Integer> mIntermediaryBackStackEntries = Sets.newHashSet();

  // Keeps track of when the browser was opened so we can measure it's impression time.
  private long mBrowseStartTime;
  
  // Should the exit dialog be shown?
  private final boolean mShowExitDialog = false;
  
  // Is the Activity currently picking the wallpaper?
  private boolean mPickingWallpaper = false;

  /**
   * Passes -1 so the top-level folder fragment never registers an intermediary back-stack entry.
   */
  private ContentFragment newTopLevelFragment(TopLevelFragmentType fragmentType) {
    // This is a top-level Friends, My Photos or Local Media fragment.
    // Create a FolderViewFragment here.
    return createFolderViewFragment(
        fragmentType.uri, -1);
  }

  /**
   * Allows us to easily implement back button functionality for intermediary
   * fragments.
   */
  public static class IntermediaryFragment extends Fragment {
    /**
     * The back-stack entry id returned by commit in openMediaFolder; assigned after the
     * transaction is committed.
     */
    public int transactionId;

    @Override
    public void onDestroy() {
      // Dropping the id when the placeholder is destroyed keeps the set limited to entries that
      // can still appear on the stack.
      ((MainActivity) getActivity()).mIntermediaryBackStackEntries.remove(transactionId);
      super.onDestroy();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    PreferenceManager.setDefaultValues(getApplicationContext(), R.xml.slideshow_preferences, true);
    // When started with ACTION_SET_WALLPAPER, choosing a photo or video sets it as wallpaper
    // instead of opening a slideshow.
    mPickingWallpaper = Intent.ACTION_SET_WALLPAPER.equals(getIntent().getAction());
    
    mMainView = (LinearLayout) getLayoutInflater().inflate(R.layout.main_view, null);
    // The inflated main layout is wrapped in a RootView, which becomes the actual content view.
    mFocusView = new RootView(this, mMainView);
    setContentView(mFocusView);
    mClearBackStackListener = new ClearBackStackListener(this);
    mFragmentBreadCrumbs = (FragmentBreadCrumbs) findViewById(R.id.bread_crumbs);
    mFragmentBreadCrumbs.setActivity(this);
    mFragmentBreadCrumbs.setMaxVisible(10);

    
    mFilterBarView = findViewById(R.id.filterbar);
    mFilterBar = new FilterBar(mFilterBarView);
    mRefreshView = findViewById(R.id.refresh);
    mContentViewSwitcher = (ViewSwitcher) findViewById(R.id.content_view_switcher);
    
    ActionBar actionBar = getActionBar();
    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
    actionBar.setDisplayOptions(192, 201);
    
    // Add tabs.
    for (TopLevelFragmentType fragmentType : TopLevelFragmentType.values()) {
      // The tab text ends up as the styled span from newActionBarSpannableString, and each tab
      // gets its own FragmentSwitcher bound to its type.
      actionBar.addTab(actionBar.newTab()
        .setIcon(fragmentType.iconId)
        .setText(fragmentType.labelResource)
        .setText(newActionBarSpannableString(fragmentType.labelResource))
        .setTabListener(new FragmentSwitcher(fragmentType))
      );
    }

    // Reset intermediary back stack entries if they get changed.
    getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
      @Override
      public void onBackStackChanged() {
        FragmentManager fragmentManager = getFragmentManager();
        int stackCount = fragmentManager.getBackStackEntryCount();
        // Runs after every back-stack change; an empty stack needs no check.
        if (stackCount > 0) {
          FragmentManager.BackStackEntry currentBackStackEntry = fragmentManager.getBackStackEntryAt(
              stackCount - 1);
          // If the entry now on top is a registered intermediary, popping it again makes one Back
          // press skip it; e.g. stack [folder A, intermediary 5, folder B] becomes [folder A]
          // after Back.
          if (mIntermediaryBackStackEntries.contains(currentBackStackEntry.getId())) {
            fragmentManager.popBackStack();
          }
        }
      }
    });

    mAggregateDataSource = new PersistentDataSource(this, "aggregate");
    mLocalDataSource = new PersistentDataSource(this, "localfs");

    // Warms the Friends folder cache at startup; the result is only logged and nothing else reads
    // it here.
    mAggregateDataSource.requestDataItems(
        TopLevelFragmentType.FRIENDS.uri,
        null,
        SortOrder.UNSORTED,
        CacheStrategy.QUERY_IF_NOT_FRESH,
        new BasicCallback<MediaFolder>() {

      @Override
      public void onSuccess(MediaFolder result) {
        MyLog.d(LOG_TAG, "Contacts precaching successfull");
      }

      @Override
      public void onError(ErrorCode errorCode) {
        MyLog.d(LOG_TAG, errorCode.getMessage());
      }
    });

    mProblemReceiver = new ProblemBroadcastReceiver();
    mProblemReceiver.register(this);
    // Broadcast callbacks can arrive after state is saved, so the fragment-changing work is routed
    // through the deferral queue.
    mFolderChangeReceiver = new FolderChangeBroadcastReceiver() {
      @Override
      public void onMediaElementFound(final Uri uri, final Uri parentUri) {
        runAsSoonAsMayChangeFragments(new Runnable() {
          @Override
          public void run() {
            MainActivity.this.onMediaElementFound(uri, parentUri);
          }
        });
      }
      @Override
      public void onMediaElementGone(final Uri uri) {
        runAsSoonAsMayChangeFragments(new Runnable() {
          @Override
          public void run() {
            MainActivity.this.onMediaElementGone(uri);
          }
        });
      }
    };
    mFolderChangeReceiver.register(this);

    EventLogProxy.started();
  }

  @Override
  protected void onStart() {
    super.onStart(); 
    mBrowseStartTime = System.currentTimeMillis();
    // Re-enables fragment changes and replays anything queued while the activity was stopped.
    runPendingFragmentActions();
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    runPendingFragmentActions();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Fragment commits after state is saved throw IllegalStateException, so later folder-change
    // actions are queued until the next onStart or onResume.
    mMayChangeFragments = false;
  }
  
  @Override
  protected void onStop() {
    // Reports the time elapsed since the matching onStart.
    EventLogProxy.timeInBrowse(System.currentTimeMillis() - mBrowseStartTime);
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    // Releases the data sources and unregisters both receivers that onCreate set up.
    mAggregateDataSource.destroy();
    mLocalDataSource.destroy();
    mProblemReceiver.unregister();
    mFolderChangeReceiver.unregister();
    super.onDestroy();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.main_activity_menu, menu);
    return true;
  }
  
  public void startSettings() {
    // Uses the same request code as the Settings menu item, so onActivityResult reloads the
    // current folder in both cases.
    startActivityForResult(new Intent(this, AccountPreferenceActivity.class), SETTINGS_REQUEST);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;

    switch (item.getItemId()) {
    // Respond to the action bar's Up/Home button
    case android.R.id.home:
      // Selecting the first tab runs its FragmentSwitcher, which clears the back stack and shows
      // the top-level My Photos folder.
      getActionBar().setSelectedNavigationItem(MY_PHOTOS_TAB);
      break;
    case R.id.settings:
      startActivityForResult(new Intent(this, AccountPreferenceActivity.class), SETTINGS_REQUEST);
      break;
    case R.id.about:
      showAbout();
      break;
    default:
      handled = false;
      break;
    }
    return handled;
  }
  
  @Override
  public void onBackPressed() {
    // An expanded filter bar consumes the Back press; only a collapsed bar lets Back pop fragments
    // or leave.
    if (mFilterBar.isExpanded()) {
      mFilterBar.collapse();
    } else {
      super.onBackPressed();
    }
  }
  
  /**
   * False until the first onStart, so actions that arrive earlier are buffered.
   */
  private boolean mMayChangeFragments = false;
  /**
   * FIFO queue of deferred fragment actions; order is kept because later removals and additions
   * may depend on earlier ones.
   */
  private final Queue<Runnable> mFragmentActionsBuffer = Lists.newLinkedList();
  
  /**
   * Temporary solution to workaround the 'can not perform this action after onSaveInstance state'
   * problem.
   */
  private void runAsSoonAsMayChangeFragments(Runnable r) {
    // Runs immediately while transactions are allowed, otherwise defers until
    // runPendingFragmentActions.
    if (mMayChangeFragments) {
      r.run();
    } else {
      mFragmentActionsBuffer.add(r);
      Log.d(LOG_TAG, "Added a fragment action. Buffer size: " + mFragmentActionsBuffer.size());
    }
  }
  
  private void runPendingFragmentActions() {
    // Set before draining, so an action queued while the buffer is draining runs at once instead
    // of waiting.
    mMayChangeFragments = true;
    if (!mFragmentActionsBuffer.isEmpty()) {
      Log.d(LOG_TAG, "About to run " + mFragmentActionsBuffer.size() + " cached fragment actions");
    }
    while (!mFragmentActionsBuffer.isEmpty()) {
      mFragmentActionsBuffer.remove().run();
    }
  }
  
  /**
   * Shows a dialog with three clickable terms links, each opening its URL in a viewer activity.
   */
  private void showAbout() {
    // Ensures that the resulting alert dialog will have the right size for the focus frame of the
    // Media Browser root view.
    InflateHelper inflateHelper = new InflateHelper(this, null);
    View aboutView = inflateHelper.loadView(R.layout.about);
    addLink(aboutView, R.id.about_picasa_terms, R.string.about_picasa_terms);
    addLink(aboutView, R.id.about_yahoo_terms, R.string.about_yahoo_terms);
    addLink(aboutView, R.id.about_flickr_terms, R.string.about_flickr_terms);
    AlertDialog dialog = new AlertDialog.Builder(this)
        .setView(new RootView(this, aboutView))
        .create();
    dialog.show();
  }
  
  /**
   * linkLocation is a string resource id; it is resolved and parsed into a URI only when the view
   * is clicked.
   */
  private void addLink(View view, int linkId, final int linkLocation) {
    view.findViewById(linkId).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(linkLocation)));
        startActivity(intent);
      }
    });
  }
  
  private static class ClearBackStackListener implements View.OnClickListener {
    
    private final MainActivity mMainActivity;

    public ClearBackStackListener(MainActivity mainActivity) {
      mMainActivity = mainActivity;
    }

    @Override
    public void onClick(View v) {
      // Holds the activity directly so the listener can be built once in onCreate and reused for
      // every breadcrumb title.
      mMainActivity.clearFragmentBackStack();
    }
  }
  
  void setFragmentBreadCrumbsParentTitle(CharSequence parentTitle) {
    // The tab text is used as both the title and short title of the breadcrumb root.
    mFragmentBreadCrumbs.setParentTitle(parentTitle, parentTitle, mClearBackStackListener);
  }

  private void clearFragmentBackStack() {
    // popBackStack is asynchronous and does not change the count right away, so the count is read
    // once and that many pops are queued.
    int backStackCount = getFragmentManager().getBackStackEntryCount();
    for (int i = 0; i < backStackCount; i++) {
      getFragmentManager().popBackStack();
    }
  }

  /**
   * Folder fragment that can carry an intermediary transaction id in its arguments and registers
   * it with the activity when created.
   */
  public static class ItermediaryFolderViewFragment extends FolderViewFragment {
    private static final String TRANSACTION_ID_KEY = "transactionid";

    // An empty constructor is needed for reflection.
    public ItermediaryFolderViewFragment() {
    }

    public ItermediaryFolderViewFragment(Uri mediaFolderUri,
        int intermediaryTransactionId) {
      // Storing the values as arguments lets them survive recreation through the empty
      // constructor.
      Bundle arguments = new Bundle();
      arguments.putString("uri", mediaFolderUri.toString());
      arguments.putInt(TRANSACTION_ID_KEY, intermediaryTransactionId);
      setArguments(arguments);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Register the transaction ID.
      int intermediaryTransactionId = getArguments().getInt(TRANSACTION_ID_KEY);
      // A negative id (-1 from top-level and non-shelf opens) means no intermediary entry precedes
      // this fragment.
      if (intermediaryTransactionId >= 0) {
        ((MainActivity) getActivity()).mIntermediaryBackStackEntries.add(
            intermediaryTransactionId);
      }
    }
  }

  
  private ContentFragment createFolderViewFragment(Uri uri, int intermediaryTransactionId) {
    return new ItermediaryFolderViewFragment(uri, intermediaryTransactionId);
  }

  private void startSlideshow(MediaFolder mediaFolder, MediaElement startingElement,
      SortOrder sortOrder, boolean play) {
    Intent slideshowIntent = Intents.newSlideshowIntent(this, mediaFolder, startingElement,
        sortOrder, play);
    startActivity(slideshowIntent);
  }

  /**
   * When openFromShelf is set, parent must be non-null because its name becomes the breadcrumb
   * title of the placeholder entry.
   */
  private void openMediaFolder(MediaFolder folder, MediaFolder parent, boolean openFromShelf) {
    int intermediaryTransactionId = -1;

    if (openFromShelf) {
      // This folder is opened from the shelf.
      // If we have backwards navigation, this needs to be wrapped in an intermediary
      // fragment.
      IntermediaryFragment intermediary = new IntermediaryFragment();
      // A placeholder with no view is committed as its own back-stack entry so the parent folder's
      // title appears in the breadcrumbs; the returned id identifies that entry.
      intermediaryTransactionId = getFragmentManager().beginTransaction().
          add(intermediary, null).addToBackStack(null).
          setBreadCrumbTitle(parent.getName()).commit();
      intermediary.transactionId = intermediaryTransactionId;
    }

    // If clicking on anything else, just create the content fragment.
    ContentFragment newFragment = createFolderViewFragment(folder.getUri(),
        intermediaryTransactionId);
    // The folder fragment replaces the content area as a second entry; its onCreate registers the
    // placeholder's id, so the listener pops the placeholder when Back removes this entry.
    getFragmentManager().beginTransaction().
        replace(R.id.content_fragment, newFragment).
        addToBackStack(null).
        setBreadCrumbTitle(folder.getName()).
        commit();
  }

  void onMediaElementSelect(
      MediaElement mediaElement, MediaFolder parentMediaFolder, boolean openFromShelf,
      SortOrder sortOrder, boolean play) {
    // Photos and videos either become wallpaper or open a slideshow of their parent folder;
    // without a parent they are only logged.
    if (mediaElement instanceof Photo || mediaElement instanceof Video) {
      if (mPickingWallpaper) {
        MediaElementUtils.setWallpaper(this, mediaElement, new Runnable() {
          @Override
          public void run() {
            finish();
          }
        });
      } else if (parentMediaFolder != null) {
        // Start the slide show activity.
        startSlideshow(parentMediaFolder, mediaElement, sortOrder, play);
      } else {
        MyLog.d(LOG_TAG, "Unhandled media element: " + mediaElement);
      }
    } else if (mediaElement instanceof MediaFolder) {
      openMediaFolder((MediaFolder) mediaElement, parentMediaFolder, openFromShelf);
    } else {
      MyLog.d(LOG_TAG, "Unhandled media element: " + mediaElement);
    }
  }

  /**
   * Only the currently displayed folder is refreshed, and only if it is the parent of the new
   * element; other fragments pick it up when shown again.
   */
  private void onMediaElementFound(Uri uri, Uri parentUri) {
    MyLog.d(LOG_TAG, "Detected new media element: " + uri + " in "
        + parentUri);

    // Get the current fragment.
    Fragment f = getFragmentManager().findFragmentById(R.id.content_fragment);
    if (f instanceof FolderViewFragment) {
      FolderViewFragment fragment = (FolderViewFragment) f;

      // If the fragment is for the parent of the modified folder,
      // reload it.
      Uri currentUri = fragment.getMediaFolderUri();
      if (parentUri.equals(currentUri)) {
        MyLog.v(LOG_TAG, "Reloading fragment " + currentUri);
        fragment.reload();
      }
    }
  }

  private void onMediaElementGone(Uri uri) {
    MyLog.d(LOG_TAG, "Detected media element removal: "
        + uri);

    // Start by popping the fragment stack, as long as we're either
    // in any descendent of the removed URI.
    FragmentManager fragmentManager = getFragmentManager();
    // Pops while the displayed folder is the removed URI or lies beneath it; e.g. removing /a
    // while viewing /a/b pops /a/b, then /a, stopping at the first folder outside /a.
    while (true) {
      Fragment f = fragmentManager.findFragmentById(R.id.content_fragment);
      FolderViewFragment fragment = (f instanceof FolderViewFragment) ? (FolderViewFragment) f : null;
      boolean keepGoing = fragment != null && UriHelper.isEqualOrDescendantOf(fragment.getMediaFolderUri(), uri);
      if (keepGoing) {
        // The immediate pop is needed so findFragmentById sees the new top fragment on the next
        // pass.
        if (!fragmentManager.popBackStackImmediate()) {
          break;
        }
        MyLog.v(LOG_TAG, "Popping fragment " + fragment.getMediaFolderUri());
      } else {
        break;
      }
    }

    Fragment current = fragmentManager.findFragmentById(R.id.content_fragment);
    FolderViewFragment fragment = (current instanceof FolderViewFragment)
        ? (FolderViewFragment) current : null;

    if (fragment != null) {
      fragment.getMediaFolderUri();
      MediaFolder mediaFolder = fragment.getLoadedMediaFolder();
      // A loaded folder reloads only if the removed URI is one of its direct children, and reloads
      // at most once.
      if (mediaFolder != null) {
        // Check if one of its children are being deleted.
        for (int i = 0; i < mediaFolder.getElementCount(); i++) {
          if (uri.equals(mediaFolder.getElement(i).getUri())) {
            MyLog.v(LOG_TAG, "Reloading fragment " + fragment.getMediaFolderUri()
                + " because it contains " + mediaFolder.getElement(i).getUri());
            fragment.reload();
            break;
          }
        }
      } else {
        // The current media folder is not loaded.
        // If we currently have no backstack, this could just
        // mean the user has taken an item out of that folder.
        // Simply reload.
        fragment.reload();
      }
    }
  }

  public FragmentBreadCrumbs getFragmentBreadCrumbs() {
    return mFragmentBreadCrumbs;
  }

  public void showRefresh() {
    if (null != mRefreshView) {
      mRefreshView.setVisibility(View.VISIBLE);
    }
  }

  public void hideRefresh() {
    if (null != mRefreshView) {
      mRefreshView.setVisibility(View.GONE);
    }
  }

  FilterBar getFilterBar() {
    return mFilterBar;
  }

  void setLoading(boolean isLoading) {
    View childView =
        mContentViewSwitcher.findViewById(isLoading ? R.id.loading_view : R.id.content_fragment);
    int displayedChild = mContentViewSwitcher.indexOfChild(childView);
    mContentViewSwitcher.setDisplayedChild(displayedChild);
    // If the filter bar was focused, it disappears now so switch the focus
    if (!mMainView.hasFocus()) {
      childView.requestFocus();
    }
    if (isLoading) {
      // The loading text is hidden whenever the loading view is shown; the call tolerates layouts
      // without that view.
      View loadingText = findViewById(R.id.loading_text);
      if (loadingText != null) {
        loadingText.setVisibility(View.GONE);
      }
    }
  }
  
  void setFilterBarVisible(boolean visible) {
    mFilterBarView.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  /**
   * Set only when a tab is selected, so it does not follow folders opened deeper in the back
   * stack.
   */
  ContentFragment mCurrentFragment;

  private class FragmentSwitcher implements ActionBar.TabListener {
    
    private final TopLevelFragmentType mFragmentType;
    
    public FragmentSwitcher(TopLevelFragmentType fragmentType) {
      mFragmentType = fragmentType;
    }
    
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
      // Clears any folders opened under the previous tab before the new top-level folder replaces
      // the content.
      clearFragmentBackStack();
      ContentFragment newFragment = newTopLevelFragment(mFragmentType);
      // The action bar supplies and commits this transaction, so no explicit commit is made here.
      ft.replace(R.id.content_fragment, newFragment);
      setFragmentBreadCrumbsParentTitle(tab.getText());
      mCurrentFragment = newFragment;
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) { }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
      // Reselecting the current tab returns to its top-level folder by popping all pushed folders.
      clearFragmentBackStack();
    }
  };

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Reloads regardless of resultCode, since account changes in settings can change the folder's
    // contents.
    if (requestCode == SETTINGS_REQUEST) {
      // If something has been selected while the account picker was open
      if (mCurrentFragment instanceof FolderViewFragment) {
        ((FolderViewFragment)mCurrentFragment).reload();
      }
    }
  }
  
  private SpannableString newActionBarSpannableString(int stringId) {
    Typeface typeface = Typefaces.thin(this);
    Shader shader = Shaders.lightTextGradient(this);
    
    ActionBarSpan actionBarSpan = new ActionBarSpan(typeface, shader);
    
    String string = getResources().getString(stringId);
    SpannableString spannableString = new SpannableString(string);
    // The span covers the whole label, giving every character the thin typeface and gradient
    // shader.
    spannableString.setSpan(actionBarSpan, 0, string.length(), 0);
    
    return spannableString;
  }
  
}
