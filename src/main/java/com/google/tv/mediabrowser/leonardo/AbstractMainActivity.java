/*
 * Runs a tabbed media browser: a left navigation bar of top-level tabs, each putting a folder-view
 * fragment into the content container, over a Leonardo drawing surface whose content is pushed
 * down by the visible top bar and collapsed filter bar. Selecting a media element dispatches on
 * its type: covers fire a view intent, photos and videos set the wallpaper or start a slideshow,
 * and folders push a folder fragment onto the back stack. Folders opened from the shelf first push
 * an invisible intermediary entry. Its transaction id goes into a shared set, and a back-stack
 * listener pops that entry whenever it reaches the top. Fragment transactions and slideshow
 * launches are skipped between onSaveInstanceState and the next onResume.
 */
package com.google.tv.mediabrowser.leonardo;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentBreadCrumbs;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ViewSwitcher;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.google.tv.libraries.leonardo.Element;
import com.google.tv.libraries.leonardo.Leonardo;
import com.google.tv.libraries.leonardo.LeonardoContext;
import com.google.tv.libraries.leonardo.OffsetElement;
import com.google.tv.mediabrowser.ApplicationConstants;
import com.google.tv.mediabrowser.EventLogProxy;
import com.google.tv.mediabrowser.Intents;
import com.google.tv.mediabrowser.MyLog;
import com.google.tv.mediabrowser.R;
import com.google.tv.mediabrowser.ServiceBoundActivity;
import com.google.tv.mediabrowser.data.Contact;
import com.google.tv.mediabrowser.data.MediaElement;
import com.google.tv.mediabrowser.data.MediaFolder;
import com.google.tv.mediabrowser.data.MovieCover;
import com.google.tv.mediabrowser.data.Photo;
import com.google.tv.mediabrowser.data.SeriesCover;
import com.google.tv.mediabrowser.data.SortOrder;
import com.google.tv.mediabrowser.data.Video;
import com.google.tv.mediabrowser.data.service.ServiceElement;
import com.google.tv.mediabrowser.leonardo.filterbar.FilterBar;
import com.google.tv.mediabrowser.newui.MediaElementUtils;
import com.google.tv.mediabrowser.newui.bar.LeftNavBar;
import com.google.tv.mediabrowser.service.helper.ProblemBroadcastReceiver;

import java.util.List;
import java.util.Set;

public abstract class AbstractMainActivity extends ServiceBoundActivity {
  /**
   * Empty fragment that exists only to own a back-stack entry. Removing its id on destroy keeps
   * the set of auto-popped entries from holding ids that no longer exist.
   */
  public static class IntermediaryFragment extends Fragment {

    public int transactionId;

    @Override
    public void onDestroy() {
      ((AbstractMainActivity) getActivity()).mIntermediaryBackStackEntries.remove(transactionId);
      super.onDestroy();
    }
  }

  /**
   * One listener per tab. Selecting a tab pops the whole back stack so earlier folder navigation
   * does not carry over, swaps in a fresh top-level fragment, resets the breadcrumb parent to the
   * tab label, and saves the tab name for the next launch.
   */
  private class FragmentSwitcher implements ActionBar.TabListener {
    private final TopLevelFragmentType mFragmentType;

    public FragmentSwitcher(TopLevelFragmentType fragmentType) {
      mFragmentType = fragmentType;
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
      clearFragmentBackStack();
      ContentFragment newFragment = getTopLevelFragment(mFragmentType);
      ft.replace(R.id.content_fragment, newFragment);
      setFragmentBreadCrumbsParentTitle(tab.getText());

      // Show top bar.
      mTopBar.setVisibility(View.VISIBLE);

      // Store this as the last active tab.
      mPreferences.edit().putString(LAST_TAB_PREF, mFragmentType.getName()).apply();
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
      // mCurrentFragment stays null until the first contentFragmentStarted call, hence the check.
      if (mCurrentFragment != null) {
        ft.remove(mCurrentFragment);
      }
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
      // Do nothing.
    }
  }

  // Used to clear the fragment back stack on a click.
  private static class ClearBackStackListener implements View.OnClickListener {

    private final AbstractMainActivity mMainActivity;

    public ClearBackStackListener(AbstractMainActivity mainActivity) {
      mMainActivity = mainActivity;
    }

    @Override
    public void onClick(View v) {
      mMainActivity.clearFragmentBackStack();
    }
  }

  /**
   * Folder view whose arguments carry the folder uri, the layout ordinal under "vt", an optional
   * child to focus under "elem_id", and the id of the intermediary transaction that precedes it.
   * An id of -1 means there is no intermediary.
   */
  public static class ItermediaryFolderViewFragment extends FolderViewFragment {
    private static final String TRANSACTION_ID_KEY = "transactionid";

    // Default constructor required by the FragmentManager to instantiate Fragments.
    public ItermediaryFolderViewFragment() {
    }

    public ItermediaryFolderViewFragment(Uri mediaFolderUri, int intermediaryTransactionId,
        FolderLayout layout) {
      Bundle arguments = new Bundle();
      arguments.putString("uri", mediaFolderUri.toString());
      arguments.putInt(TRANSACTION_ID_KEY, intermediaryTransactionId);
      arguments.putInt("vt", layout.ordinal());
      setArguments(arguments);
    }

    public ItermediaryFolderViewFragment(Uri mediaFolderUri, int intermediaryTransactionId,
        FolderLayout layout, String childId) {
      Bundle arguments = new Bundle();
      arguments.putString("uri", mediaFolderUri.toString());
      arguments.putInt(TRANSACTION_ID_KEY, intermediaryTransactionId);
      arguments.putInt("vt", layout.ordinal());
      arguments.putString("elem_id", childId);
      setArguments(arguments);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The arguments survive fragment recreation, so the id is added again then. The set drops
      // the duplicate.
      int intermediaryTransactionId = getArguments().getInt(TRANSACTION_ID_KEY);
      // Only need to keep track of intermediary fragments that exist as a result of popping an item
      // from the shelf.
      if (intermediaryTransactionId >= 0) {
        ((AbstractMainActivity) getActivity()).mIntermediaryBackStackEntries
            .add(intermediaryTransactionId);
      }
    }
  }

  /**
   * Stores the TopLevelFragmentType name of the last selected tab.
   */
  private static final String LAST_TAB_PREF = "last_actionbar_tab";
  private static final String LOG_TAG = "AbstractMainActivity";

  private FragmentBreadCrumbs mFragmentBreadCrumbs;
  private LeftNavBar mActionBar;
  private FilterBar mFilterBar;
  private ViewSwitcher mContentViewSwitcher;
  private View mMainView;
  private View mFilterBarView;
  private View mRefreshView;
  private View mTopBar;
  private SharedPreferences mPreferences;
  private ClearBackStackListener mClearBackStackListener;
  protected ContentFragment mCurrentFragment;
  private Leonardo leonardo;
  private OffsetElement leonardoOffsetElement;
  private Configuration mConfiguration;
  /**
   * Ids returned by FragmentTransaction.commit for intermediary entries. Folder fragments add
   * them, and IntermediaryFragment removes them on destroy.
   */
  private final Set<Integer> mIntermediaryBackStackEntries = Sets.newHashSet();
  private ProblemBroadcastReceiver mProblemReceiver;

  /**
   * True from onSaveInstanceState until the next onResume. Committing a fragment transaction in
   * that window throws IllegalStateException, so navigation methods check this flag first.
   */
  private boolean mOnSaveInstanceStateCalled;
  private long mStartTimeMillis;

  /**
   * Pixels reserved at the top of the Leonardo view for the bars. It is recomputed by
   * updateLeonardoLayout.
   */
  private int leonardoElementOffset;
  /**
   * True when the activity was launched with ACTION_SET_WALLPAPER. Selecting a photo or video then
   * sets the wallpaper instead of starting a slideshow.
   */
  private boolean mPickingWallpaper;

  /**
   * Order gives the tab order. The first entry is the default when no tab is saved, so the list
   * must not be empty.
   */
  abstract public ImmutableList<TopLevelFragmentType> getActionBarTabs();

  public Configuration getConfiguration() {
    return mConfiguration;
  }

  protected void setConfiguration(Configuration configuration) {
    mConfiguration = configuration;
  }

  protected final LeonardoContext leonardoContext() {
    return leonardo.context();
  }

  protected final void setLeonardoElement(Element element) {
    leonardoOffsetElement.setElement(element);
  }

  protected final int leonardoWidth() {
    return leonardo.view().getWidth();
  }

  protected final int leonardoHeight() {
    // Subtracts the reserved top offset. For example, a 720 px view with a 48 px top bar and a 56
    // px collapsed filter bar gives 720 - 104 = 616.
    return leonardo.view().getHeight() - leonardoElementOffset;
  }

  /**
   * Only a resumed fragment is told about the resize. contentFragmentStarted gives a newly started
   * fragment its first sizing call.
   */
  private void onLeonardoResize() {
    if (mCurrentFragment != null && mCurrentFragment.isResumed()) {
      mCurrentFragment.onLeonardoResize();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Load the default preferences when not already set
    PreferenceManager.setDefaultValues(getApplicationContext(), R.xml.slideshow_preferences, true);

    mPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    mPickingWallpaper = Intent.ACTION_SET_WALLPAPER.equals(getIntent().getAction());

    // Set up Leonardo
    leonardo = new Leonardo(this) {
      @Override
      protected void onResize() {
        AbstractMainActivity.this.onLeonardoResize();
      }
    };
    leonardo.setSkipsOffscreenElements(true);
    leonardo.setBackgroundColor(getResources().getColor(R.color.main_window_bg));

    // All content sits inside one OffsetElement. Subclasses replace the inner element through
    // setLeonardoElement, and the vertical offset stays in place.
    leonardoOffsetElement = new OffsetElement(leonardo.context());
    leonardo.setContentElement(leonardoOffsetElement);

    // Load real view
    mMainView = getLayoutInflater().inflate(R.layout.leonardo_main_view, null);

    // Add our Leonardo instance.
    FrameLayout leonardoLayer = (FrameLayout) mMainView.findViewById(R.id.leonardo_layer);
    leonardoLayer.addView(leonardo.view());

    mTopBar = mMainView.findViewById(R.id.top_bar);

    setContentView(new RootView(this, mMainView));

    // Initialize the fragment back stack handling.
    mClearBackStackListener = new ClearBackStackListener(this);
    mFragmentBreadCrumbs = (FragmentBreadCrumbs) findViewById(R.id.bread_crumbs);
    // Every relayout of the main view recomputes the top offset, because the bar heights or
    // visibility may have changed.
    mMainView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

      @Override
      public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
          int oldTop, int oldRight, int oldBottom) {
        updateLeonardoLayout();
      }
    });
    mFragmentBreadCrumbs.setActivity(this);
    mFragmentBreadCrumbs.setMaxVisible(10);
    mFilterBarView = findViewById(R.id.filterbar);
    mFilterBar = new FilterBar(mFilterBarView);

    // Get the loading/content view switcher.
    mContentViewSwitcher = (ViewSwitcher) findViewById(R.id.content_view_switcher);
    mRefreshView = findViewById(R.id.refresh);

    // Initialize the action bar with tabs.
    mActionBar = new LeftNavBar(this);
    mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
    mActionBar.setDisplayOptions(192, 201);
    List<TopLevelFragmentType> tabs = getActionBarTabs();
    // Uses the saved tab name, or the first tab's name if none is saved. If the saved name matches
    // no current tab, this loop selects nothing.
    String defaultTabName = mPreferences.getString(LAST_TAB_PREF, tabs.get(0).getName());
    for (TopLevelFragmentType fragmentType : tabs) {
      mActionBar.addTab(mActionBar.newTab().setIcon(fragmentType.getIconId())
          .setText(fragmentType.getLabelResource()).setTabListener(
              new FragmentSwitcher(fragmentType)));
      if (fragmentType.getName().equals(defaultTabName)) {
        // The tab was just appended, so its index is the count minus one.
        mActionBar.setSelectedNavigationItem(mActionBar.getNavigationItemCount() - 1);
      }
    }
    // A folder to view, such as a search suggestion's results, opens over the selected tab.
    if (ApplicationConstants.ACTION_VIEW_FOLDER.equals(getIntent().getAction())) {
      getFragmentManager().beginTransaction().replace(R.id.content_fragment,
          createFolderViewFragment(getIntent().getData(), -1, FolderLayout.GRID))
          .addToBackStack(null).commit();
    }

    // Skip intermediary back stack entries when they end up on top of the back stack.
    getFragmentManager().addOnBackStackChangedListener(
        new FragmentManager.OnBackStackChangedListener() {
      @Override
      public void onBackStackChanged() {
        FragmentManager fragmentManager = getFragmentManager();
        // Only the top entry is checked. For example, with a stack of [A, intermediary 5, folder],
        // pressing back pops the folder; entry 5 is now on top and in the set, so it is popped as
        // well and one press returns to A.
        int stackCount = fragmentManager.getBackStackEntryCount();
        if (stackCount > 0) {
          FragmentManager.BackStackEntry currentBackStackEntry =
              fragmentManager.getBackStackEntryAt(stackCount - 1);
          if (mIntermediaryBackStackEntries.contains(currentBackStackEntry.getId())) {
            fragmentManager.popBackStack();
          }
        }
      }
    });
    mProblemReceiver = new ProblemBroadcastReceiver();
    // Paired with the unregister call in onDestroy.
    mProblemReceiver.register(this);

    updateLeonardoLayout();
    EventLogProxy.started();
  }

  @Override
  protected void onStart() {
    super.onStart();
    // onStop reports the time since this moment as the browse duration. elapsedRealtime is
    // monotonic, so clock changes do not skew it.
    mStartTimeMillis = SystemClock.elapsedRealtime();
    hideRefresh();
  }

  @Override
  protected void onStop() {
    EventLogProxy.timeInBrowse(SystemClock.elapsedRealtime() - mStartTimeMillis);
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    mProblemReceiver.unregister();
    super.onDestroy();
  }

  @Override
  protected void onResume() {
    super.onResume();

    mOnSaveInstanceStateCalled = false;
  }

  public boolean isOnSaveInstanceCalled() {
    return mOnSaveInstanceStateCalled;
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    mOnSaveInstanceStateCalled = true;
    super.onSaveInstanceState(outState);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.main_activity_menu, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean rc = true;

    // When the superclass does not handle the item, the home item jumps to the first tab and any
    // other item reports false.
    if (!super.onOptionsItemSelected(item)) {
      if (item.getItemId() == android.R.id.home) {
        mActionBar.setSelectedNavigationItem(0);
      } else {
        rc = false;
      }
    }

    return rc;
  }

  @Override
  public void onBackPressed() {
    // Back first collapses an expanded filter bar. Only a collapsed bar lets back reach the
    // fragment stack.
    if (mFilterBar.isExpanded()) {
      mFilterBar.collapse();
    } else {
      super.onBackPressed();
    }
  }

  protected void setFragmentBreadCrumbsParentTitle(CharSequence parentTitle) {
    // Clicking the parent breadcrumb clears the whole back stack through mClearBackStackListener.
    mFragmentBreadCrumbs.setParentTitle(parentTitle, parentTitle, mClearBackStackListener);
  }

  private void clearFragmentBackStack() {
    // The count is read once. popBackStack only queues a pop, so the count does not change while
    // the loop runs, and one pop is queued for each entry.
    int backStackCount = getFragmentManager().getBackStackEntryCount();
    for (int i = 0; i < backStackCount; i++) {
      getFragmentManager().popBackStack();
    }
  }

  private ContentFragment createFolderViewFragment(Uri uri, int intermediaryTransactionId,
      FolderLayout folderLayout) {
    return new ItermediaryFolderViewFragment(uri, intermediaryTransactionId, folderLayout);
  }

  private ContentFragment createFolderViewFragment(Uri uri, int intermediaryTransactionId,
      FolderLayout folderLayout, String childId) {
    return new ItermediaryFolderViewFragment(uri, intermediaryTransactionId, folderLayout, childId);
  }

  /**
   * Top-level fragments pass -1, so they never register an intermediary entry.
   */
  protected ContentFragment getTopLevelFragment(TopLevelFragmentType topLevelFragmentType) {
    return createFolderViewFragment(topLevelFragmentType.getUri(), -1,
        topLevelFragmentType.getFolderLayout());
  }

  // Override in subclasses to provide a home fragment.
  public ContentFragment getHome() {
    return null;
  }

  private void startSlideshow(MediaFolder mediaFolder, MediaElement startingElement,
      SortOrder sortOrder, boolean play) {
    if (!isOnSaveInstanceCalled()) {
      Intent slideshowIntent =
          Intents.newLeonardoSlideshowIntent(this, mediaFolder, startingElement, sortOrder, play);
      startActivity(slideshowIntent);
    }
  }

  /**
   * With openFromShelf set, parent must be non-null because its name becomes the intermediary's
   * breadcrumb title. Two transactions are committed: the intermediary, whose commit id is handed
   * to the folder fragment, and then the folder itself. The breadcrumbs then show the parent
   * between the tab and the folder, while back skips straight past it.
   */
  public void openMediaFolder(MediaFolder folder, MediaFolder parent, boolean openFromShelf) {
    if (!isOnSaveInstanceCalled()) {
      int intermediaryTransactionId = -1;

      if (openFromShelf) {
        IntermediaryFragment intermediary = new IntermediaryFragment();

        intermediaryTransactionId =
            getFragmentManager().beginTransaction().add(intermediary, null).addToBackStack(null)
                .setBreadCrumbTitle(parent.getName()).commit();
        // The id is assigned after commit. The fragment reads it only in onDestroy.
        intermediary.transactionId = intermediaryTransactionId;
      }

      ContentFragment newFragment =
          createFolderViewFragment(folder.getUri(), intermediaryTransactionId, FolderLayout.GRID);
      getFragmentManager().beginTransaction().replace(R.id.content_fragment, newFragment)
          .addToBackStack(null).setBreadCrumbTitle(folder.getName()).commit();
    }
  }

  /**
   * Open a folder in context, ie so the selected element is the current item.
   *
   * @param folder the folder to open
   * @param child the child to focus on in this folder
   */
  public void openMediaFolder(MediaFolder folder, MediaElement child) {
    // Opens the folder in place: no intermediary entry is made, and the child's id tells the
    // folder view which item to focus.
    if (!isOnSaveInstanceCalled()) {
      int intermediaryTransactionId = -1;

      ContentFragment newFragment =
          createFolderViewFragment(folder.getUri(), intermediaryTransactionId, FolderLayout.GRID,
              child.getId());
      getFragmentManager().beginTransaction().replace(R.id.content_fragment, newFragment)
          .addToBackStack(null).setBreadCrumbTitle(folder.getName()).commit();
    }
  }

  /**
   * Records the fragment that receives later resize callbacks and sizes it immediately.
   */
  protected final void contentFragmentStarted(ContentFragment contentFragment) {
    mCurrentFragment = contentFragment;

    // Configure the views for the selected fragment.
    mCurrentFragment.onLeonardoResize();
  }

  void onMediaElementSelect(MediaElement mediaElement, MediaFolder parentMediaFolder,
      boolean openFromShelf, SortOrder sortOrder, boolean play) {
    // Covers are launched by viewing the string stored under "alfuri" in the element's metadata.
    // This assumes the element is a ServiceElement.
    if ((mediaElement instanceof MovieCover) || (mediaElement instanceof SeriesCover)) {
      // View the movie's URI.
      Intent intent =
          new Intent(Intent.ACTION_VIEW, Uri.parse((String) ((ServiceElement) mediaElement)
              .getDataItem().getMetadata().get("alfuri")));
      startActivity(intent);
    } else if ((mediaElement instanceof Photo) || (mediaElement instanceof Video)) {
      // When a photo is selected, if we're picking a wallpaper, set it as the wallpaper.
      // Otherwise, start the slideshow for this photo's album.
      if (mPickingWallpaper) {
        // After the wallpaper is set, the callback finishes the activity, ending the picking flow.
        MediaElementUtils.setWallpaper(this, mediaElement, new Runnable() {
          @Override
          public void run() {
            finish();
          }
        });
      } else if (parentMediaFolder != null) {
        startSlideshow(parentMediaFolder, mediaElement, sortOrder, play);
      } else {
        MyLog.d(LOG_TAG, "Unhandled media element: " + mediaElement);
      }
    } else if (mediaElement instanceof MediaFolder) {
      // Without play, the folder is navigated into. With play, a slideshow starts from the
      // folder's start, unsorted. A Contact with play does nothing.
      if (!play) {
        openMediaFolder((MediaFolder) mediaElement, parentMediaFolder, openFromShelf);
      } else if (!(mediaElement instanceof Contact)) {
        // Don't start a slideshow if the user clicked on a contact
        startSlideshow((MediaFolder) mediaElement, null, SortOrder.UNSORTED, true);
      }
    } else {
      MyLog.d(LOG_TAG, "Unhandled media element: " + mediaElement);
    }
  }

  public FragmentBreadCrumbs getFragmentBreadCrumbs() {
    return mFragmentBreadCrumbs;
  }

  protected FilterBar getFilterBar() {
    return mFilterBar;
  }

  public void showRefresh() {
    // Some layouts may not contain the refresh view, so it may be null.
    if (mRefreshView != null) {
      mRefreshView.setVisibility(View.VISIBLE);
    }
  }

  public void hideRefresh() {
    if (mRefreshView != null) {
      mRefreshView.setVisibility(View.GONE);
    }
  }

  /**
   * Enable loading state.
   * 
   * @param isLoading true to show the loading view, false to show the content
   */
  protected void setLoading(boolean isLoading) {
    // The switcher is driven by child index, so the chosen child is looked up by id and its index
    // is displayed.
    int id = isLoading ? R.id.loading_view : R.id.content_fragment;
    View childView = mContentViewSwitcher.findViewById(id);
    int childViewIndex = mContentViewSwitcher.indexOfChild(childView);
    mContentViewSwitcher.setDisplayedChild(childViewIndex);
  }

  protected void setFilterBarVisible(boolean visible) {
    mFilterBarView.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  /**
   * Measures the bars with unspecified specs to get their natural height, whatever their current
   * layout. Only the collapsed filter bar view counts, so expanding the filter bar does not shift
   * the content.
   */
  private void updateLeonardoLayout() {
    leonardoElementOffset = 0;
    if (mTopBar.getVisibility() == View.VISIBLE) {
      mTopBar.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
          View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
      leonardoElementOffset += mTopBar.getMeasuredHeight();
    }
    if (mFilterBarView.getVisibility() == View.VISIBLE) {
      View filterBarCollapsedView = mMainView.findViewById(R.id.filterbar_collapsed);
      filterBarCollapsedView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
          View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
      leonardoElementOffset += filterBarCollapsedView.getMeasuredHeight();
    }
    leonardoOffsetElement.setOffsetY(leonardoElementOffset);
    onLeonardoResize();
  }

  public ActionBar getNavBar() {
    return mActionBar;
  }
}
