/*
 * Shows one media folder, named by a URI, in a FolderPage view and builds a filter bar from the
 * loaded data. On resume, if no folder is held, startLoadingMediaFolder starts a load. For
 * "localfs" that is an immediate final request; otherwise a cache-only request runs first, and its
 * callback schedules a query-if-not-fresh final request 3 s later, or at once on error.
 * isLoadingMediaFolder treats a non-null mPendingMediaFolderRequest as a load in flight, and the
 * handler holds only a "taking longer than expected" toast that final results clear.
 * setLoadedMediaFolder pushes the folder into the page and rebuilds the filter bar, whose
 * selections change sourceId, sortOrder, layout or URI query parameters and mostly call reload.
 */
package com.google.tv.mediabrowser.leonardo;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.common.base.Preconditions;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.ImmutableSet;
import com.google.tv.libraries.leonardo.Element;
import com.google.tv.mediabrowser.EventLogProxy;
import com.google.tv.mediabrowser.MyLog;
import com.google.tv.mediabrowser.R;
import com.google.tv.mediabrowser.UriHelper;
import com.google.tv.mediabrowser.data.BasicCallback;
import com.google.tv.mediabrowser.data.CacheStrategy;
import com.google.tv.mediabrowser.data.Callback;
import com.google.tv.mediabrowser.data.ErrorCode;
import com.google.tv.mediabrowser.data.MediaElement;
import com.google.tv.mediabrowser.data.MediaFolder;
import com.google.tv.mediabrowser.data.Request;
import com.google.tv.mediabrowser.data.SortOrder;
import com.google.tv.mediabrowser.data.persistent.PersistentDataSource;
import com.google.tv.mediabrowser.data.service.ServiceFolder;
import com.google.tv.mediabrowser.leonardo.filterbar.Filter;
import com.google.tv.mediabrowser.leonardo.filterbar.FilterBar;
import com.google.tv.mediabrowser.leonardo.filterbar.FilterOption;
import com.google.tv.mediabrowser.newui.AccountPreferenceActivity;
import com.google.tv.mediabrowser.newui.DataSourceRequest;
import com.google.tv.mediabrowser.service.helper.AbstractBroadcastReceiver;

import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * A fragment that handles displaying a {@link MediaFolder}.
 */
public class FolderViewFragment extends ContentFragment {
  /**
   * Keys for arguments and saved state; the layout key is read from both the arguments and the
   * saved-instance bundle, and the element id from the arguments into the page-state bundle.
   */
  protected static final String BUNDLE_URI_KEY = "uri";
  protected static final String BUNDLE_LAYOUT_KEY = "vt";
  protected static final String BUNDLE_SOURCE_ID_KEY = "sid";
  protected static final String BUNDLE_SORT_ORDER_KEY = "so";
  protected static final String BUNDLE_FOLDER_PAGE_STATE_KEY = "fps";
  protected static final String BUNDLE_COLUMN = "col";
  protected static final String BUNDLE_ROW = "row";
  protected static final String BUNDLE_ELEMENT_ID = "elem_id";
  /**
   * Request code for the settings activity; onActivityResult reloads the folder when it returns.
   */
  protected static final int SETTINGS_REQUEST = 1;

  private static final String LOG_TAG = FolderViewFragment.class.getSimpleName();

  /**
   * Delay between showing cached data and running the final request: 3000 ms.
   */
  private static final long FRESH_DATA_DELAY = TimeUnit.SECONDS.toMillis(3);
  /**
   * 3000 + 9000 = 12000 ms after a final request is created, the too-long toast shows unless a
   * final result has cleared the handler first.
   */
  private static final long REQUEST_TOO_LONG_MS = FRESH_DATA_DELAY + TimeUnit.SECONDS.toMillis(9);

  /**
   * The URI of the displayed folder.
   */
  Uri mMediaFolderUri;

  /**
   * The displayed folder.
   */
  ServiceFolder mLoadedMediaFolder;

  /**
   * The currently displayed layout.
   */
  FolderLayout mLayout = FolderLayout.GRID;

  /**
   * The folder page view.
   */
  View mFolderPageView;

  /**
   * The visual being displayed by this fragment.
   */
  FolderPage mFolderPage;

  /**
   * The pending request for the folder. Null if there is no pending request.
   */
  DataSourceRequest<MediaFolder> mPendingMediaFolderRequest;

  /** The data source used to load folder data. */
  PersistentDataSource mDataSource;

  /**
   * Source restriction; null means all sources, and getAllowedSources turns it into either null or
   * a one-element set.
   */
  String sourceId = null;

  /**
   * Sort order passed to every folder request; set in onCreate when not restored and changed by
   * the sort filter.
   */
  SortOrder sortOrder;

  /**
   * Query-parameter names and values for the "dexter" price and quality filters; ALL_FILTER is
   * also the fallback when preferences hold no value.
   */
  private static final String ALL_FILTER = "all";
  private static final String PRICE_FILTER = "price";
  private static final String PRICE_FREE = "free";
  private static final String QUALITY_FILTER = "quality";
  private static final String QUALITY_HD = "hd";

  /**
   * Created in onCreate; it only ever holds the too-long toast runnable, so
   * removeCallbacksAndMessages(null) cancels just that toast.
   */
  private volatile Handler mHandler;

  /**
   * Unregistered in onDestroy when set.
   */
  AbstractBroadcastReceiver mRatingBroadcast;

  /**
   * The "all" option of the source filter, kept so focusOnAllSources can focus it; null until a
   * source filter has been built.
   */
  private FilterOption mAllSourcesOption;

  /**
   * Page state captured in onPause, written to outState, and applied to each new FolderPage in
   * onCreateView.
   */
  private Bundle mSavedFolderPageState;

  /**
   * Public no-argument constructor used when the framework re-creates the fragment; state then
   * comes from the arguments and saved bundle.
   */
  public FolderViewFragment() {
    super();
  }

  /**
   * The URI is stored as a string and the layout as its ordinal, so onCreate can read both back
   * even after re-creation.
   */
  public FolderViewFragment(Uri mediaFolderUri, FolderLayout layout) {
    Bundle bundle = new Bundle();
    bundle.putString(BUNDLE_URI_KEY, mediaFolderUri.toString());
    bundle.putInt(BUNDLE_LAYOUT_KEY, layout.ordinal());

    setArguments(bundle);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mHandler = new Handler();
    Bundle args = getArguments();
    if (args != null) {
      mMediaFolderUri = Uri.parse(args.getString(BUNDLE_URI_KEY));
      // For the "dexter" service, missing price and quality parameters are filled from preferences
      // and present ones are saved, before the data source is built from the URI.
      if ("dexter".equals(UriHelper.getServiceName(mMediaFolderUri))) {
        mMediaFolderUri = storeFilters(mMediaFolderUri);
      }
      int layoutIndex = args.getInt(BUNDLE_LAYOUT_KEY);
      // Layouts are stored by ordinal, so reordering FolderLayout constants changes which layout a
      // stored index restores.
      mLayout = FolderLayout.values()[layoutIndex];
    }
    // Saved state overrides the layout from the arguments and restores the chosen source and sort
    // order.
    if (savedInstanceState != null) {
      sourceId = savedInstanceState.getString(BUNDLE_SOURCE_ID_KEY);
      int sortOrderIndex = savedInstanceState.getInt(BUNDLE_SORT_ORDER_KEY);
      sortOrder = SortOrder.values()[sortOrderIndex];
      int layoutIndex = savedInstanceState.getInt(BUNDLE_LAYOUT_KEY);
      mLayout = FolderLayout.values()[layoutIndex];
      // A page state still held in the field from onPause takes precedence over the saved bundle's
      // copy.
      if (mSavedFolderPageState == null) {
        mSavedFolderPageState = savedInstanceState.getBundle(BUNDLE_FOLDER_PAGE_STATE_KEY);
      }
    }
    // A folder opened in context hands the child to focus on to the page state.
    if (mSavedFolderPageState == null && args != null && args.containsKey(BUNDLE_ELEMENT_ID)) {
      // The element id is copied under the same key so FolderPage.loadState can focus that child.
      mSavedFolderPageState = new Bundle();
      mSavedFolderPageState.putString(BUNDLE_ELEMENT_ID, args.getString(BUNDLE_ELEMENT_ID));
    }
    // The data source is bound to the service named by the URI and released in onDestroy.
    mDataSource = new PersistentDataSource(getActivity(),
        UriHelper.getServiceName(mMediaFolderUri));

    // Runs after the saved-state restore and applies only when no sort order was restored:
    // aggregate folders get update-date descending, others unsorted.
    if (sortOrder == null) {
      if (isAggregate()) {
        sortOrder = SortOrder.UPDATE_DATE_DESCENDING;
      } else {
        sortOrder = SortOrder.UNSORTED;
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    // The page view is inflated without a parent and returned as the fragment's view.
    mFolderPageView = inflater.inflate(R.layout.leonardo_folder_page, null);

    // The anonymous page routes element selection, thumbnail and child loading, settings, focus
    // and tab changes back to this fragment or its activity.
    mFolderPage = new FolderPage((AbstractMainActivity) getActivity(), leonardoContext(),
      mFolderPageView) {
      @Override
      protected void onMediaElementSelect(MediaElement mediaElement, MediaFolder parentFolder,
        boolean openFromShelf, boolean play) {
        // Elements opened from a shelf are passed UNSORTED; any other selection inherits the
        // current sort order.
        FolderViewFragment.this.onMediaElementSelect(mediaElement, parentFolder, openFromShelf,
          openFromShelf ? SortOrder.UNSORTED: sortOrder, play);
      }

      @Override
      protected Request requestThumbnail(final MediaElement mediaElement,
      Callback<Bitmap> callback) {
        return new DataSourceRequest<Bitmap>(getActivity(), callback) {
          @Override
          protected Request execute(Callback<Bitmap> callback) {
            // Executed through a DataSourceRequest bound to the activity, which returns the
            // Request for the page to hold.
            return mediaElement.loadThumbnail(callback);
          }
        };
      }

      @Override
      protected Request requestElements(final MediaFolder mediaFolder,
      Callback<MediaFolder> callback) {
        return new DataSourceRequest<MediaFolder>(getActivity(), callback) {
          @Override
          protected Request execute(Callback<MediaFolder> callback) {
            // Child folders are queried through their own data source with no source restriction
            // but with this fragment's current sort order.
            return mediaFolder.getDataSource().requestDataItems(mediaFolder.getUri(),
              null, sortOrder, CacheStrategy.QUERY_IF_NOT_FRESH, callback);
          }
        };
      }

      @Override
      protected boolean isViewFiltered() {
        // The page counts as filtered only for aggregate folders with a specific source chosen.
        return shouldShowSourceOption() && sourceId != null;
      }

      @Override
      public void showSettings() {
        startActivityForResult(new Intent(getActivity(), AccountPreferenceActivity.class),
          SETTINGS_REQUEST);
      }

      @Override
      public void focusOnAllSources() {
        // Does nothing when no source filter was built.
        if (mAllSourcesOption != null) {
          getFilterBar().expand();
          mAllSourcesOption.requestFocus();
        }
      }

      @Override
      public void switchToTab(int index) {
        ActionBar actionBar = getMainActivity().getNavBar();
        actionBar.selectTab(actionBar.getTabAt(index));
      }

      @Override
      protected void setLeonardoElement(Element element) {
        FolderViewFragment.this.setLeonardoElement(element);
      }

      @Override
      protected int leonardoWidth() {
        return FolderViewFragment.this.leonardoWidth();
      }

      @Override
      protected int leonardoHeight() {
        return FolderViewFragment.this.leonardoHeight();
      }
    };
    mFolderPage.setLayout(mLayout);
    // A folder kept from before the view was destroyed is shown at once, without a new request.
    if (mLoadedMediaFolder != null) {
      mFolderPage.setMediaFolder(mLoadedMediaFolder);
    }

    mFolderPageView.requestFocus();

    hideRefresh();

    // Restores the page's saved position, or focuses the element id handed in through the
    // arguments.
    if (mSavedFolderPageState != null) {
      mFolderPage.loadState(mSavedFolderPageState);
    }
    return mFolderPageView;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Hides the bar while no folder is loaded; it is rebuilt each time setLoadedMediaFolder runs.
    updateFilterBar();
  }

  @Override
  public void onResume() {
    // onPause cancels any pending request, so none may exist when resuming.
    Preconditions.checkState(!isLoadingMediaFolder());
    super.onResume();
    // A folder that is already loaded is kept across pause and resume rather than fetched again.
    if (mLoadedMediaFolder == null) {
      // If we haven't yet loaded this folder, start a new request.
      startLoadingMediaFolder();
    }
  }

  @Override
  public void onPause() {
    // State is captured here so it survives both view destruction and onSaveInstanceState.
    mSavedFolderPageState = new Bundle();
    mFolderPage.saveState(mSavedFolderPageState);
    // Drops the pending too-long toast.
    mHandler.removeCallbacksAndMessages(null);
    // Cancelling keeps callbacks from landing while paused and keeps the onResume precondition
    // true.
    if (isLoadingMediaFolder()) {
      cancelLoadingMediaFolder();
    }
    super.onPause();
  }

  @Override
  public void onStart() {
    super.onStart();
    // onCreateView must have built the page before the fragment starts.
    Preconditions.checkState(mFolderPage != null);
    mFolderPage.requestFocus();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    outState.putString(BUNDLE_SOURCE_ID_KEY, sourceId);
    // sortOrder is always set by the end of onCreate, so it is non-null here.
    outState.putInt(BUNDLE_SORT_ORDER_KEY, sortOrder.ordinal());
    outState.putInt(BUNDLE_LAYOUT_KEY, mLayout.ordinal());
    outState.putBundle(BUNDLE_FOLDER_PAGE_STATE_KEY, mSavedFolderPageState);
  }

  @Override
  public void onDestroyView() {
    // Detaches the folder from the page but keeps it in mLoadedMediaFolder, so a re-created view
    // can reuse it.
    mFolderPage.setMediaFolder(null);
    mFolderPage = null;
    mFolderPageView = null;
    super.onDestroyView();
  }

  @Override
  public void onDestroy() {
    mLoadedMediaFolder = null;
    // Releases the data source; no further loads are expected after this.
    mDataSource.destroy();
    if (mRatingBroadcast != null) {
      mRatingBroadcast.unregister();
    }
    super.onDestroy();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case SETTINGS_REQUEST:
        // Reloads on return from settings whatever the result code.
        reload();
        break;
    }
  }

  /**
   * Forces reloading the content by discarding the existing folder, canceling any pending requests,
   * and starting a new request.
   */
  public void reload() {
    // Clearing the folder also hides the filter bar; if not resumed, onResume starts the load
    // later because the folder is now null.
    setLoadedMediaFolder(null);
    if (isResumed()) {
      // Cancelling first keeps the precondition in startLoadingMediaFolder.
      if (isLoadingMediaFolder()) {
        cancelLoadingMediaFolder();
      }

      startLoadingMediaFolder();
    }
  }

  public Uri getMediaFolderUri() {
    return mMediaFolderUri;
  }

  public MediaFolder getLoadedMediaFolder() {
    return mLoadedMediaFolder;
  }

  /**
   * Single setter that keeps the page and the filter bar in step with the folder; null hides the
   * bar.
   */
  private void setLoadedMediaFolder(ServiceFolder mediaFolder) {
    mLoadedMediaFolder = mediaFolder;
    if (mFolderPage != null) {
      mFolderPage.setMediaFolder(mLoadedMediaFolder);
    }
    updateFilterBar();
  }

  private Set<String> getAllowedSources() {
    // Null places no restriction on sources.
    return (sourceId == null) ? null : ImmutableSet.of(sourceId);
  }

  private Callback<MediaFolder> newFinalCallback() {
    // Handles the final request's result.
    return new BasicCallback<MediaFolder>() {
      @Override
      public void onSuccess(MediaFolder mediaFolder) {
        // A result has arrived, so the too-long toast is cancelled.
        mHandler.removeCallbacksAndMessages(null);

        ServiceFolder newFolder = (ServiceFolder) mediaFolder;

        // Only replace the displayed folder if nothing is loaded yet or its data has changed.
        if (mLoadedMediaFolder == null
          || !mLoadedMediaFolder.getDataItem().roughEquals(newFolder.getDataItem())) {
          setLoadedMediaFolder(newFolder);
        }
        // Loading ends even when the existing folder is kept.
        setLoading(false);

        hideRefresh();
      }

      @Override
      public void onError(ErrorCode errorCode) {
        mHandler.removeCallbacksAndMessages(null);

        MyLog.d(LOG_TAG, "Error loading media folder: " + errorCode);

        setLoading(false);

        hideRefresh();
        // The page switches to its error display after the spinner and refresh indicator are
        // cleared.
        mFolderPage.switchToError();
      }
    };
  }

  /**
   * The toast is skipped if the fragment has lost its activity or that activity is finishing.
   */
  private Runnable createShowTooLong() {
    return new Runnable() {
      @Override
      public void run() {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
          return;
        }
        Toast.makeText(getActivity(),
          getString(R.string.aggregate_longer_than_expected), Toast.LENGTH_SHORT).show();
      }
    };
  }

  /**
   * Returns null when detached, which leaves mPendingMediaFolderRequest null so
   * isLoadingMediaFolder reports false.
   */
  private DataSourceRequest<MediaFolder> newFinalRequest(long delay) {
    Activity activity = getActivity();
    // If the activity has been removed, we can't show anything anyways.
    if (activity == null) {
      return null;
    }
    // Any earlier toast timer is replaced, so at most one is pending.
    mHandler.removeCallbacksAndMessages(null);
    mHandler.postDelayed(createShowTooLong(), REQUEST_TOO_LONG_MS);
    // The delay is passed to the request; FRESH_DATA_DELAY after cached data, or 0 for "localfs"
    // and cache failures.
    return new DataSourceRequest<MediaFolder>(getActivity(), newFinalCallback(), delay) {
      @Override
      protected Request execute(Callback<MediaFolder> callback) {
        MyLog.v(LOG_TAG, "Requesting final folder data for " + mMediaFolderUri);
        // getAllowedSources and sortOrder are read when the request executes, so they reflect the
        // current filter values.
        return mDataSource.requestDataItems(mMediaFolderUri, getAllowedSources(), sortOrder,
          CacheStrategy.QUERY_IF_NOT_FRESH, callback);
      }
    };
  }

  private Callback<MediaFolder> newCachedContentCallback() {
    // Logged when the callback is created, which happens as the cache request is built.
    MyLog.v(LOG_TAG, "Requesting cached folder data for " + mMediaFolderUri);
    return new BasicCallback<MediaFolder>() {
      @Override
      public void onSuccess(MediaFolder mediaFolder) {
        // Null or empty cache results leave the loading state on; non-empty ones are shown at once
        // with the refresh indicator, since fresher data follows.
        if (mediaFolder != null && mediaFolder.getElementCount() > 0) {
          setLoadedMediaFolder((ServiceFolder) mediaFolder);
          setLoading(false);

          showRefresh();
        }

        // Request the final data after a delay.
        mPendingMediaFolderRequest = newFinalRequest(FRESH_DATA_DELAY);
      }

      @Override
      public void onError(ErrorCode errorCode) {
        MyLog.d(LOG_TAG, "Error loading media folder: " + errorCode);

        // Request final data immediately.
        mPendingMediaFolderRequest = newFinalRequest(0);
      }
    };
  }

  private DataSourceRequest<MediaFolder> newCacheRequest() {
    return new DataSourceRequest<MediaFolder>(getActivity(), newCachedContentCallback()) {
      @Override
      protected Request execute(Callback<MediaFolder> callback) {
        // CACHE_ONLY reads stored data without querying the service.
        return mDataSource.requestDataItems(mMediaFolderUri, getAllowedSources(), sortOrder,
          CacheStrategy.CACHE_ONLY, callback);
      }
    };
  }

  /**
   * Prepares and starts a new data request for the folder. This call assumes that there is not
   * already a pending request and that there is no existing loaded folder. Additionally, it will
   * start the progress animation and set the local loading state to loading.
   */
  private void startLoadingMediaFolder() {
    // Callers must cancel any pending request and clear the folder first, as reload and onResume
    // do.
    Preconditions.checkState(!isLoadingMediaFolder());
    Preconditions.checkState(mLoadedMediaFolder == null);

    setLoading(true);

    // "localfs" folders skip the cache stage and go straight to the final request.
    if (UriHelper.getServiceName(mMediaFolderUri).equals("localfs")) {
      mPendingMediaFolderRequest = newFinalRequest(0);
    } else {
      mPendingMediaFolderRequest = newCacheRequest();
    }
  }

  /**
   * Cancels the pending request for the folder.
   */
  private void cancelLoadingMediaFolder() {
    // Callers check isLoadingMediaFolder before cancelling.
    Preconditions.checkState(mPendingMediaFolderRequest != null);

    MyLog.v(LOG_TAG, "Canceling pending request for " + mMediaFolderUri);

    mPendingMediaFolderRequest.cancel();
    mPendingMediaFolderRequest = null;
  }

  /**
   * @return Returns true if the folder has a pending request that hasn't finished, false otherwise.
   */
  private boolean isLoadingMediaFolder() {
    return mPendingMediaFolderRequest != null;
  }

  /**
   * Updates whether the filter bar is visible and what filters are shown.
   */
  private void updateFilterBar() {
    FilterBar filterBar = getFilterBar();
    if (filterBar != null) {
      // Options are rebuilt from scratch on every call.
      filterBar.removeAllOptions();
    }

    if (mLoadedMediaFolder == null) {
      setFilterBarVisible(false);
    } else {
      // Show filters if there is loaded folder data.
      setFilterBarVisible(true);

      // "dexter" URIs get price and quality filters instead of the source, sort and view filters.
      if (UriHelper.isDexter(mMediaFolderUri)) {
        setDexterFilters();
      } else {
        if (shouldShowSourceOption()) {
          // The BiMap maps options to values both ways: forward on selection, inverse to preselect
          // the option for the current value; the "all" option maps to null, so a null sourceId
          // selects it.
          final BiMap<FilterOption, String> mapping = HashBiMap.create();
          final Filter filter = new Filter(filterBar) {
            @Override
            protected void onOptionSelection() {
              // A new source reloads the folder, which rebuilds this bar once it loads.
              sourceId = mapping.get(getSelectedOption());
              EventLogProxy.filterChanged(mMediaFolderUri, "source", sourceId);
              reload();
            }
          };
          filter.setLabel(getString(R.string.source));

          mAllSourcesOption = new FilterOption(filter);
          mAllSourcesOption.setLabel(getResources().getString(R.string.all));
          mapping.put(mAllSourcesOption, null);

          FilterOption sourceOption = new FilterOption(filter);
          sourceOption.setLabel(getResources().getString(R.string.picasa));
          mapping.put(sourceOption, "picasa");

          sourceOption = new FilterOption(filter);
          sourceOption.setLabel(getResources().getString(R.string.flickr));
          mapping.put(sourceOption, "flickr");

          filter.setSelectedOption(mapping.inverse().get(sourceId));
        }

        if (shouldShowSortOrderOption()) {
          // Each sort option maps to one SortOrder; the first built is update-date descending.
          final BiMap<FilterOption, SortOrder> mapping = HashBiMap.create();
          final Filter filter = new Filter(filterBar) {
            @Override
            protected void onOptionSelection() {
              sortOrder = mapping.get(getSelectedOption());
              EventLogProxy.filterChanged(mMediaFolderUri, "sortOrder", sortOrder.name());
              reload();
            }
          };
          filter.setLabel(getString(R.string.sort_order));

          FilterOption sortBy = new FilterOption(filter);
          sortBy.setLabel(getResources().getString(R.string.sort_most_recent_update));
          mapping.put(sortBy, SortOrder.UPDATE_DATE_DESCENDING);

          // Publish-date order is offered only for aggregate data folders; for example, such a
          // folder gets update, publish and name options.
          if (isData() && isAggregate()) {
            sortBy = new FilterOption(filter);
            sortBy.setLabel(getResources().getString(R.string.sort_most_recent_publish));
            mapping.put(sortBy, SortOrder.PUBLISH_DATE_DESCENDING);
          }

          sortBy = new FilterOption(filter);
          sortBy.setLabel(getResources().getString(R.string.sort_by_name));
          mapping.put(sortBy, SortOrder.ALPHABETICAL);

          // Unsorted is offered only for non-aggregate folders, matching onCreate's default of
          // UNSORTED for them.
          if (!isAggregate()) {
            sortBy = new FilterOption(filter);
            sortBy.setLabel(getResources().getString(R.string.sort_unsorted));
            mapping.put(sortBy, SortOrder.UNSORTED);
          }

          filter.setSelectedOption(mapping.inverse().get(sortOrder));
        }

        if (shouldShowViewFilter()) {
          final BiMap<FilterOption, FolderLayout> mapping = HashBiMap.create();

          final Filter filter = new Filter(filterBar) {
            @Override
            protected void onOptionSelection() {
              // Layout changes apply to the page directly without reloading data.
              mLayout = mapping.get(getSelectedOption());
              mFolderPage.setLayout(mLayout);
              EventLogProxy.filterChanged(mMediaFolderUri, "layout",
                getSelectedOption().getLabel());
            }
          };
          filter.setLabel(getString(R.string.view));

          FilterOption layoutOption = new FilterOption(filter);
          layoutOption.setLabel(getString(R.string.list));
          // The "list" label maps to the SHELVES layout.
          mapping.put(layoutOption, FolderLayout.SHELVES);

          layoutOption = new FilterOption(filter);
          layoutOption.setLabel(getString(R.string.grid));
          mapping.put(layoutOption, FolderLayout.GRID);

          filter.setSelectedOption(mapping.inverse().get(mLayout));
        }
      }
    }
  }

  private boolean isAggregate() {
    return UriHelper.isAggregate(mMediaFolderUri);
  }

  private boolean isData() {
    return UriHelper.isData(mMediaFolderUri);
  }

  /**
   * Determine if we should have the sort order filter turned on.
   */
  private boolean shouldShowSortOrderOption() {
    return true;
  }

  /**
   * Determine if we should have the source filter turned on.
   */
  private boolean shouldShowSourceOption() {
    return isAggregate();
  }

  /**
   * Determine if we should show the grid / list view filter.
   */
  private boolean shouldShowViewFilter() {
    // Called only from updateFilterBar with a loaded folder; returns true at the first child that
    // is itself a folder.
    int count = mLoadedMediaFolder.getElementCount();

    for (int i = 0; i < count; i++) {
      MediaElement currentElement = mLoadedMediaFolder.getElement(i);
      if (currentElement instanceof MediaFolder) {
        return true;
      }
    }

    return false;
  }

  @Override
  protected void onLeonardoResize() {
    // The page is null between onDestroyView and the next onCreateView.
    if (mFolderPage != null) {
      mFolderPage.onLeonardoResize();
    }
  }

  // / DEXTER
  /**
   * Stores the filters present in the uri in the preferences, and fills in missing filters from
   * the preferences.
   *
   * @param uri the folder uri
   * @return uri with updated filter information
   */
  private Uri storeFilters(Uri uri) {
    // Preferences are stored per last path segment under tag_price and tag_quality. Example: a URI
    // ending "movies?price=free" saves movies_price=free, and a later "movies" URI without price
    // gets price=free added.
    SharedPreferences prefs = getActivity().getSharedPreferences(
        "dexter", Context.MODE_PRIVATE);
    String tag = uri.getPathSegments().get(
        uri.getPathSegments().size() - 1);
    String priceFilter =
        uri.getQueryParameter(PRICE_FILTER);
    String qualityFilter =
        uri.getQueryParameter(QUALITY_FILTER);

    SharedPreferences.Editor edit = prefs.edit();

    if (priceFilter == null) {
      String name = tag + "_price";
      uri =
          UriHelper.replaceParameter(uri, PRICE_FILTER,
              prefs.getString(name, ALL_FILTER));
    } else {
      edit.putString(tag + "_price", priceFilter);
      // Present parameters are saved, each with its own commit.
      edit.commit();
    }
    if (qualityFilter == null) {
      String name = tag + "_quality";
      uri =
          UriHelper.replaceParameter(uri,
              QUALITY_FILTER,
              prefs.getString(name, ALL_FILTER));
    } else {
      edit.putString(tag + "_quality", qualityFilter);
      edit.commit();
    }

    return uri;
  }

  private void setDexterFilters() {
    FilterBar filterBar = getFilterBar();
    filterBar.removeAllOptions();
    // A second path segment of "saved" hides the bar and builds no filters.
    if (mMediaFolderUri.getPathSegments().size() > 1
        && "saved".equals(mMediaFolderUri
            .getPathSegments().get(1))) {
      // Saved items show no filters.
      filterBar.setVisibility(View.GONE);
    } else {
      filterBar.setVisibility(View.VISIBLE);
      // Runs storeFilters again so a parameter changed by a selection is saved and missing ones
      // are filled.
      mMediaFolderUri = storeFilters(mMediaFolderUri);
      Filter priceFilter = new Filter(filterBar) {
        @Override
        protected void onOptionSelection() {
          // The selected option's tag, ALL_FILTER or PRICE_FREE, becomes the price query value;
          // reload then refetches with the new URI.
          mMediaFolderUri =
              UriHelper.replaceParameter(mMediaFolderUri,
                  PRICE_FILTER, getSelectedOption().getTag());
          reload();
        }

      };
      priceFilter.setLabel(getResources().getString(R.string.dexter_filter_price));
      FilterOption priceAll = new FilterOption(priceFilter, ALL_FILTER);
      priceAll.setLabel(getResources().getString(R.string.dexter_filter_price_all));
      FilterOption priceFree = new FilterOption(priceFilter, PRICE_FREE);
      priceFree.setLabel(getResources().getString(R.string.dexter_filter_price_free));

      // Any price value other than "free" selects the "all" option.
      if (PRICE_FREE.equals(mMediaFolderUri
          .getQueryParameter(PRICE_FILTER))) {
        priceFilter.setSelectedOption(priceFree);
      } else {
        priceFilter.setSelectedOption(priceAll);
      }

      Filter qualityFilter = new Filter(filterBar) {
        @Override
        protected void onOptionSelection() {
          // Same as the price filter, using ALL_FILTER or QUALITY_HD as the quality value.
          mMediaFolderUri =
              UriHelper.replaceParameter(mMediaFolderUri,
                  QUALITY_FILTER, getSelectedOption().getTag());
          reload();
        }

      };
      qualityFilter.setLabel(getResources().getString(R.string.dexter_filter_quality));
      FilterOption qualityAll = new FilterOption(qualityFilter, ALL_FILTER);
      qualityAll.setLabel(getResources().getString(R.string.dexter_filter_quality_all));
      FilterOption qualityHd = new FilterOption(qualityFilter, QUALITY_HD);
      qualityHd.setLabel(getResources().getString(R.string.dexter_filter_quality_hd));

      mMediaFolderUri
          .getQueryParameter(QUALITY_FILTER);

      // Any quality value other than "hd" selects the "all" option.
      if (QUALITY_HD.equals(mMediaFolderUri
          .getQueryParameter(QUALITY_FILTER))) {
        qualityFilter.setSelectedOption(qualityHd);
      } else {
        qualityFilter.setSelectedOption(qualityAll);
      }
    }
  }

  private void hideRefresh() {
    // Acts only while attached and expects the activity to be an AbstractMainActivity.
    if (getActivity() != null) {
      ((AbstractMainActivity) getActivity()).hideRefresh();
    }
  }

  private void showRefresh() {
    // Same attachment check as hideRefresh; shown while cached data waits for the final result.
    if (getActivity() != null) {
      ((AbstractMainActivity) getActivity()).showRefresh();
    }
  }
}
