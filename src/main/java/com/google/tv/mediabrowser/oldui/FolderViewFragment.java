/*
 * Loads one media folder from a PersistentDataSource and hands it to a FolderPage for display,
 * then builds a filter bar whose source, sort-order and layout choices change how the folder is
 * fetched or shown. Except for the "localfs" service, loading runs in two stages: a cache-only
 * read fills the page quickly, then a delayed fresh query replaces it if the data changed.
 * mPendingMediaFolderRequest marks that a load has been issued, and mLoadedMediaFolder holds the
 * result across view re-creation. The lifecycle order matters: onCreate sets the URI, sort order
 * and data source, onCreateView builds the page, onResume starts a load when nothing is cached,
 * and onPause cancels any pending request.
 */
package com.google.tv.mediabrowser.oldui;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Preconditions;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.ImmutableSet;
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
import com.google.tv.mediabrowser.newui.DataSourceRequest;
import com.google.tv.mediabrowser.oldui.filterbar.Filter;
import com.google.tv.mediabrowser.oldui.filterbar.FilterBar;
import com.google.tv.mediabrowser.oldui.filterbar.FilterOption;

import java.util.Set;
import java.util.concurrent.TimeUnit;

/** 
 * A fragment representing a single {@link MediaFolder}.
 * 
 * This class is responsible for loading a media folder from a data source and passing it to a 
 * {@link FolderPage} to be displayed.
 *
 */
public class FolderViewFragment extends ContentFragment {

    /**
     * Request code for launching the settings activity.
     */
    protected static final int SETTINGS_REQUEST = 1;
    private static final String LOG_TAG = FolderViewFragment.class.getSimpleName();
    
    /**
     * Sort order and layout are saved as enum ordinals, so reordering the constants of SortOrder
     * or FolderPage.Layout changes what a saved state restores to.
     */
    protected static final String BUNDLE_SORT_ORDER_KEY = "so";
    /**
     * Used only in the fragment arguments, not in the saved instance state.
     */
    protected static final String BUNDLE_URI_KEY = "uri";
    protected static final String BUNDLE_SOURCE_ID_KEY = "sid";
    protected static final String BUNDLE_LAYOUT_KEY = "vt";
    
    /**
     * Delay before the final (fresh) folder data is requested.
     */
    private static final long FRESH_DATA_DELAY = TimeUnit.SECONDS.toMillis(3);
    
    /**
     * Parsed from the arguments in onCreate; every data request, the data source's service name
     * and the aggregate/data checks all derive from it.
     */
    Uri mMediaFolderUri;
    FolderPage mFolderPage;
    View mFolderPageView;
    /**
     * Set only when the source filter is built, so it stays null for folders where
     * shouldShowSourceOption is false.
     */
    private FilterOption mAllSourcesOption;
    /**
     * Null means no source restriction; getAllowedSources turns null into a null set and any other
     * value into a one-element set.
     */
    String sourceId = null;
    /**
     * Null until onCreate restores it or picks a default; read at request execution time, so a
     * change followed by reload takes effect.
     */
    SortOrder sortOrder;
    /**
     * Kept when the view is destroyed and cleared in onDestroy or by reload; onResume only starts
     * a load while it is null.
     */
    ServiceFolder mLoadedMediaFolder;
    /**
     * Applied to every new FolderPage in onCreateView and changed by the view filter without
     * reloading.
     */
    FolderPage.Layout mLayout = FolderPage.Layout.GRID;
    /**
     * Cleared only by cancelLoadingMediaFolder, so it stays non-null after a load completes until
     * onPause cancels it; this is what keeps the precondition in onResume true.
     */
    DataSourceRequest<MediaFolder> mPendingMediaFolderRequest;
    /**
     * One data source per fragment instance, named after the folder URI's service and destroyed in
     * onDestroy.
     */
    PersistentDataSource mDataSource;
    
    
    /**
     * Default constructor, required for automatic state restoration.
     */
    public FolderViewFragment() {
    }
    
    /**
     * Constructs a fragment for the given folder.
     */
    public FolderViewFragment(Uri mediaFolderUri) {
        // Storing the URI in the arguments lets the framework re-create the fragment through the
        // no-argument constructor and still find the folder in onCreate.
        Bundle args = new Bundle();
        args.putString(BUNDLE_URI_KEY, mediaFolderUri.toString());
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Bundle args = getArguments();
        if (args != null) {
            mMediaFolderUri = Uri.parse(args.getString(BUNDLE_URI_KEY));
        }
        
        // Bundle.getInt returns 0 for a missing key, so a bundle without these entries would
        // restore the first enum constant of each type.
        if (savedInstanceState != null) {
            sourceId = savedInstanceState.getString(BUNDLE_SOURCE_ID_KEY);
            int sortOrderOrdinal = savedInstanceState.getInt(BUNDLE_SORT_ORDER_KEY);
            sortOrder = SortOrder.values()[sortOrderOrdinal];
            int layoutOrdinal = savedInstanceState.getInt(BUNDLE_LAYOUT_KEY);
            mLayout = FolderPage.Layout.values()[layoutOrdinal];
        }
        
        // The data source is bound to the service named in the folder URI, so the URI must already
        // be parsed here.
        mDataSource = new PersistentDataSource(getActivity(),
                UriHelper.getServiceName(mMediaFolderUri));

        // Only apply the default order if none was restored.
        if (sortOrder == null) {
            // Aggregate folders get a date order because the filter bar offers UNSORTED only for
            // non-aggregate folders, keeping the default among the selectable options.
            if (isAggregate()) {
                sortOrder = SortOrder.UPDATE_DATE_DESCENDING;
            } else {
                sortOrder = SortOrder.UNSORTED;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        
        // Inflated without a parent; the view is returned to the framework, which attaches it.
        mFolderPageView = inflater.inflate(R.layout.folder_page, null);
        
        // The anonymous FolderPage forwards its callbacks to this fragment and reads sortOrder and
        // sourceId each time, so filter changes reach later requests.
        mFolderPage = new FolderPage(mFolderPageView, (MainActivity) getActivity()) {

            @Override
            protected void onMediaElementSelect(MediaElement mediaElement, MediaFolder parentFolder,
                    boolean openFromShelf, boolean play) {
                // Passes the fragment's current sortOrder so the selected element is opened with
                // the same ordering the page shows.
                FolderViewFragment.this.onMediaElementSelect(mediaElement, parentFolder,
                        openFromShelf, sortOrder, play);
            }

            @Override
            protected Request requestThumbnail(final MediaElement mediaElement,
                    Callback<Bitmap> callback) {
                return new DataSourceRequest<Bitmap>(FolderViewFragment.this.getActivity(), callback) {
                    @Override
                    protected Request execute(Callback<Bitmap> callback) {
                        return mediaElement.loadThumbnail(callback);
                    }
                };
            }

            @Override
            protected Request requestElementsFromCache(final MediaFolder mediaFolder,
                    Callback<MediaFolder> callback) {
                // Cache-only fetch with null allowed sources, the same value getAllowedSources
                // yields when no source is selected.
                return new DataSourceRequest<MediaFolder>(FolderViewFragment.this.getActivity(), callback) {
                    @Override
                    protected Request execute(Callback<MediaFolder> callback) {
                        return mediaFolder.getDataSource().requestDataItems(mediaFolder.getUri(),
                                null /*allowedSources*/, sortOrder, CacheStrategy.CACHE_ONLY, callback);
                    }
                };
            }

            @Override
            protected Request requestElements(final MediaFolder mediaFolder,
                    Callback<MediaFolder> callback) {
                // Uses the three-argument constructor with FRESH_DATA_DELAY, the same form
                // newFinalRequest uses, and allows a query when the cached copy is not fresh.
                return new DataSourceRequest<MediaFolder>(FolderViewFragment.this.getActivity(), callback,
                        FRESH_DATA_DELAY) {
                    @Override
                    protected Request execute(Callback<MediaFolder> callback) {
                        return mediaFolder.getDataSource().requestDataItems(mediaFolder.getUri(),
                                null /*allowedSources*/, sortOrder, CacheStrategy.QUERY_IF_NOT_FRESH, callback);
                    }
                };
            }

            @Override
            protected boolean isViewFiltered() {
                // Reports a filtered view only for aggregate folders with a specific source
                // chosen; for example sourceId "flickr" on a non-aggregate folder still yields
                // false.
                return shouldShowSourceOption() && sourceId != null;
            }

            @Override
            protected void showSettings() {
                getMainActivity().startSettings();
            }

            @Override
            protected void focusOnAllSources() {
                // Skipped when no source filter exists, so this does nothing on non-aggregate
                // folders or before a folder has loaded.
                if (mAllSourcesOption != null) {
                    getFilterBar().expand();
                    mAllSourcesOption.requestFocus();
                }
            }

            @Override
            protected void switchToLocal() {
                // Switches the activity's action bar to the tab at index 2; switchToNetwork below
                // does the same with index 0.
                ActionBar actionBar = ((MainActivity) FolderViewFragment.this.getActivity()).getActionBar();
                ActionBar.Tab activeTab = actionBar.getTabAt(2);
                actionBar.selectTab(activeTab);
            }

            @Override
            protected void switchToNetwork() {
                ActionBar actionBar = getMainActivity().getActionBar();
                ActionBar.Tab activeTab = actionBar.getTabAt(0);
                actionBar.selectTab(activeTab);
            }
        };
        
        // The layout is set before any folder is attached, so restored content is laid out in the
        // saved mode from the start.
        mFolderPage.setLayout(mLayout);
        
        // Reattaches a folder loaded before the view was destroyed, so returning to the fragment
        // needs no fetch.
        if (mLoadedMediaFolder != null) {
            mFolderPage.setMediaFolder(mLoadedMediaFolder);
        }
        
        mFolderPageView.requestFocus();
        hideRefresh();
        
        return mFolderPageView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Rebuilds the filter bar once the activity exists; with no loaded folder yet this only
        // hides the bar.
        updateFilterBar();
    }
    
    @Override
    public void onResume() {
        // Holds because onPause always cancels and clears any pending request before the fragment
        // can resume again.
        Preconditions.checkState(!isLoadingMediaFolder());
        super.onResume();
        hideRefresh();
        if (mLoadedMediaFolder == null)  {
            startLoadingMediaFolder();
        }
    }

    @Override
    public void onPause() {
        if (isLoadingMediaFolder()) {
            cancelLoadingMediaFolder();
        }
        // Drops a reveal posted by onStart that has not run yet, so it cannot fire while the
        // fragment is paused.
        mFolderPageView.removeCallbacks(mViewRevealer);
        super.onPause();
    }
    
    @Override
    public void onStop() {
        if (mFolderPage != null) {
            mFolderPage.onStop();
        }
        
        /* 
         * The shelves layout is hidden while stopped; it is revealed again in onStart.
         */
        if (mLayout == FolderPage.Layout.SHELVES) {
            mFolderPageView.setVisibility(View.GONE);
        }
        super.onStop();
    }
    
    @Override
    public void onStart() {
        super.onStart();
        if (mFolderPage != null) {
            mFolderPage.onStart();
        }
        // Posts mViewRevealer after a short delay; it undoes the GONE set in onStop for the
        // shelves layout and refocuses the page.
        mFolderPageView.postDelayed(mViewRevealer, 100);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // sourceId may be null; getString on restore then returns null again, meaning all sources.
        outState.putString(BUNDLE_SOURCE_ID_KEY, sourceId);
        outState.putInt(BUNDLE_SORT_ORDER_KEY, sortOrder.ordinal());
        outState.putInt(BUNDLE_LAYOUT_KEY, mLayout.ordinal());
    }
    
    @Override
    public void onDestroyView() {
        // Detaches the folder from the page before the references are dropped; mLoadedMediaFolder
        // itself is kept for the next view.
        mFolderPage.setMediaFolder(null);
        mFolderPage = null;
        mFolderPageView = null;
        super.onDestroyView();
    }
    
    @Override
    public void onDestroy() {
        mLoadedMediaFolder = null;
        // After this the fragment's data source can no longer serve requests; a new instance
        // creates its own in onCreate.
        mDataSource.destroy();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every other request code is ignored; returning from settings discards the folder and
        // fetches it again.
        if (requestCode == SETTINGS_REQUEST) {
            reload();
        }
    }
    
    /**
     * Reloads the data.
     * 
     * If we are currently viewing a media folder, we will start loading it again. Otherwise we will
     * just reset the cached copy so that the next time the fragment becomes resumed we will load
     * the folder.
     */
    public void reload() {
        // Clearing first satisfies startLoadingMediaFolder's precondition that no folder is
        // loaded, and hides the filter bar through updateFilterBar.
        setLoadedMediaFolder(null);
        // When not resumed, nothing is fetched now; onResume will start the load because the
        // folder is now null.
        if (isResumed()) {
            if (isLoadingMediaFolder()) {
                cancelLoadingMediaFolder();
            }
            startLoadingMediaFolder();
        }
    }
    
    /**
     * Returns the URI of the folder being displayed.
     */
    public Uri getMediaFolderUri() {
        return mMediaFolderUri;
    }
    
    /**
     * Returns the loaded media folder, if load has completed.
     * 
     * @return The media folder, or null if it hasn't been loaded yet.
     */
    public MediaFolder getLoadedMediaFolder() {
        return mLoadedMediaFolder;
    }
    
    /**
     * Called when we have received the data corresponding to the folder.
     */
    private void setLoadedMediaFolder(ServiceFolder mediaFolder) {
        // The filter bar is rebuilt on every change because the view filter depends on the
        // folder's elements.
        mLoadedMediaFolder = mediaFolder;
        if (mFolderPage != null) {
            mFolderPage.setMediaFolder(mLoadedMediaFolder);
        }
        updateFilterBar();
    }
    
    private Set<String> getAllowedSources() {
        // For example sourceId "picasa" gives a set holding just "picasa"; null gives null rather
        // than an empty set.
        return sourceId == null ? null : ImmutableSet.of(sourceId);
    }
    
    /**
     * Handles the last stage of a load: it either replaces the shown folder with fresh data or
     * switches the page to its error state.
     */
    private Callback<MediaFolder> newFinalCallback() {
        return new BasicCallback<MediaFolder>() {
            @Override
            public void onSuccess(MediaFolder mediaFolder) {
                ((MainActivity) getActivity()).hideRefresh();
                // The cast assumes the data source returns ServiceFolder instances; any other
                // MediaFolder type throws ClassCastException here.
                ServiceFolder newFolder = (ServiceFolder) mediaFolder;
                // Only replace the folder (and rebuild the filter bar) if its data changed.
                if (mLoadedMediaFolder == null || !mLoadedMediaFolder.getDataItem().roughEquals(
                        newFolder.getDataItem())) {
                    setLoadedMediaFolder(newFolder);
                }
                setLoading(false);
                hideRefresh();
            }

            @Override
            public void onError(ErrorCode errorCode) {
                ((MainActivity) getActivity()).hideRefresh();
                MyLog.d(LOG_TAG, "Error loading media folder: " + errorCode);
                setLoading(false);
                // Only this final stage shows the error page; a failed cache read falls through to
                // a fresh request instead.
                mFolderPage.switchToError();
                hideRefresh();
            }
        };
    }
    
    /**
     * The long goes in the same constructor position where requestElements passes
     * FRESH_DATA_DELAY, and the caller passes either FRESH_DATA_DELAY or 0.
     */
    private DataSourceRequest<MediaFolder> newFinalRequest(long acceptMaxAgeDate,
            final boolean newCachedContentReceived) {
        MainActivity activity = (MainActivity) getActivity();
        // Returns null once the fragment is detached; the caller stores that null, so
        // isLoadingMediaFolder then reports false.
        if (activity == null) {
            return null;
        }
        // The refresh indicator is shown only when cached content is already on screen, signalling
        // that newer data is still coming.
        if (newCachedContentReceived) {
            activity.showRefresh();
        }
        return new DataSourceRequest<MediaFolder>(getActivity(), newFinalCallback(), acceptMaxAgeDate) {
            @Override
            protected Request execute(Callback<MediaFolder> callback) {
                MyLog.v(LOG_TAG, "Requesting final folder data for " + mMediaFolderUri);
                // Source and sort order are read when the request executes, not when it is built.
                return mDataSource.requestDataItems(mMediaFolderUri, getAllowedSources(), sortOrder,
                        CacheStrategy.QUERY_IF_NOT_FRESH, callback);
            }
        };
    }
    
    /**
     * First stage for services other than "localfs": it shows cached data if there is any, then
     * schedules the fresh request.
     */
    private Callback<MediaFolder> newCachedContentCallback() {
        MyLog.v(LOG_TAG, "Requesting cached folder data for " + mMediaFolderUri);
        return new BasicCallback<MediaFolder>() {
            @Override
            public void onSuccess(MediaFolder mediaFolder) {
                boolean newCachedContentReceived = false;
                // An empty cached folder counts as a miss: the page stays loading and, for
                // example, zero elements leads to newFinalRequest(FRESH_DATA_DELAY, false) with no
                // refresh indicator.
                if (mediaFolder.getElementCount() > 0) {
                    setLoadedMediaFolder((ServiceFolder) mediaFolder);
                    setLoading(false);
                    newCachedContentReceived = true;
                }
                // Replacing the pending request means a later cancel targets the fresh request,
                // not the finished cache read.
                mPendingMediaFolderRequest = newFinalRequest(FRESH_DATA_DELAY, newCachedContentReceived);
            }

            @Override
            public void onError(ErrorCode errorCode) {
                MyLog.d(LOG_TAG, "Error loading media folder: " + errorCode);
                // A cache error skips the delay and asks for fresh data at once.
                mPendingMediaFolderRequest = newFinalRequest(0, false);
            }
        };
    }
    
    private void startLoadingMediaFolder() {
        // Callers must cancel any pending request and clear the loaded folder first, as reload
        // does.
        Preconditions.checkState(!isLoadingMediaFolder());
        Preconditions.checkState(mLoadedMediaFolder == null);
        
        setLoading(true);
        // Tells the page which source filter is active before data arrives.
        mFolderPage.setFilterSourceId(sourceId);
        
        Callback<MediaFolder> requestCallback;
        final CacheStrategy strategy;


        // Local-filesystem folders always query directly and use the final callback, so they have
        // a single stage and never show a refresh indicator.
        if (UriHelper.getServiceName(mMediaFolderUri).equals("localfs")) {
            requestCallback = newFinalCallback();
            strategy = CacheStrategy.ALWAYS_QUERY;
        } else {
            requestCallback = newCachedContentCallback();
            strategy = CacheStrategy.CACHE_ONLY;
        }
        // Storing the request marks the fragment as loading; the cache callback later swaps in the
        // fresh request.
        mPendingMediaFolderRequest = new DataSourceRequest<MediaFolder>(getActivity(),
                requestCallback) {
            @Override
            protected Request execute(Callback<MediaFolder> callback) {
                return mDataSource.requestDataItems(mMediaFolderUri, getAllowedSources(),
                        sortOrder, strategy, callback);
            }
        };
    }
    
    private void cancelLoadingMediaFolder() {
        // Only valid while a request is pending; onPause and reload check isLoadingMediaFolder
        // before calling this.
        Preconditions.checkState(mPendingMediaFolderRequest != null);
        MyLog.v(LOG_TAG, "Canceling pending request for " + mMediaFolderUri);
        mPendingMediaFolderRequest.cancel();
        mPendingMediaFolderRequest = null;
    }
    
    private boolean isLoadingMediaFolder() {
        return mPendingMediaFolderRequest != null;
    }
    
    /**
     * Discards all options and rebuilds them from the loaded folder and current settings, so it is
     * safe to call after every folder change.
     */
    private void updateFilterBar() {
        FilterBar filterBar = getFilterBar();
        if (filterBar != null) {
            filterBar.removeAllOptions();
        }
        
        // Without a folder the bar stays hidden; this also guards shouldShowViewFilter, which
        // reads the folder's elements.
        if (mLoadedMediaFolder == null) {
            setFilterBarVisible(false);
            return;
        }
        
        setFilterBarVisible(true);
        
        if (shouldShowSourceOption()) {
            // A BiMap maps a selected option to its source and back, so the current sourceId can
            // preselect an option; null maps to the all-sources option.
            final BiMap<FilterOption, String> mapping = HashBiMap.create();
            
            Filter sourceFilter = new Filter(filterBar) {
                @Override
                protected void onOptionSelection() {
                    // Selecting an option stores the new source and reloads, which clears the
                    // folder and fetches it with the new allowed sources.
                    sourceId = mapping.get(getSelectedOption());
                    EventLogProxy.filterChanged(mMediaFolderUri, 
                            "source", sourceId);
                    reload();
                }
            };
            sourceFilter.setLabel(getString(R.string.source));
            
            mAllSourcesOption = new FilterOption(sourceFilter);
            mAllSourcesOption.setLabel(getResources().getString(R.string.all));
            mapping.put(mAllSourcesOption, null);
            
            FilterOption picasaSourceOption = new FilterOption(sourceFilter);
            picasaSourceOption.setLabel(getResources().getString(R.string.picasa));
            mapping.put(picasaSourceOption, "picasa");
            
            FilterOption flickrSourceOption = new FilterOption(sourceFilter);
            flickrSourceOption.setLabel(getResources().getString(R.string.flickr));
            mapping.put(flickrSourceOption, "flickr");
            
            // Preselects the option that matches sourceId; for example a null sourceId selects the
            // all-sources option.
            sourceFilter.setSelectedOption(mapping.inverse().get(sourceId));
        }
        
        if (shouldShowSortOrderOption()) {
            final BiMap<FilterOption, SortOrder> mapping = HashBiMap.create();
            
            Filter sortOrderFilter = new Filter(filterBar) {
                @Override
                protected void onOptionSelection() {
                    // A sort change also goes through reload, since ordering is applied by the
                    // data source request.
                    sortOrder = mapping.get(getSelectedOption());
                    EventLogProxy.filterChanged(mMediaFolderUri, 
                            "sortOrder", sortOrder.name());
                    reload();
                }
            };
            sortOrderFilter.setLabel(getString(R.string.sort_order));
            
            FilterOption updateDateOption = new FilterOption(sortOrderFilter);
            updateDateOption.setLabel(getResources().getString(R.string.sort_most_recent_update));
            mapping.put(updateDateOption, SortOrder.UPDATE_DATE_DESCENDING);
            // The publish-date order is offered only for folders whose URI is both data and
            // aggregate.
            if (isData() && isAggregate()) {
                FilterOption publishDateOption = new FilterOption(sortOrderFilter);
                publishDateOption.setLabel(getResources().getString(R.string.sort_most_recent_publish));
                mapping.put(publishDateOption, SortOrder.PUBLISH_DATE_DESCENDING);
            }
            FilterOption nameOption = new FilterOption(sortOrderFilter);
            nameOption.setLabel(getResources().getString(R.string.sort_by_name));
            mapping.put(nameOption, SortOrder.ALPHABETICAL);
            
            if (!isAggregate()) {
                /* Non-aggregate folders also offer the unsorted order. */
                FilterOption unsorted = new FilterOption(sortOrderFilter);
                unsorted.setLabel(getResources().getString(R.string.sort_unsorted));
                mapping.put(unsorted, SortOrder.UNSORTED);
            }
            
            // Preselects the option whose order matches the current sortOrder.
            sortOrderFilter.setSelectedOption(mapping.inverse().get(sortOrder));
        }
        // The layout choice is offered only when the folder contains at least one subfolder.
        if (shouldShowViewFilter()) {
            final BiMap<FilterOption, FolderPage.Layout> mapping 
                    = HashBiMap.create();
            Filter viewFilter = new Filter(filterBar) {
                @Override
                protected void onOptionSelection() {
                    // A layout change only re-lays the current page; no data is requested again.
                    mLayout = mapping.get(getSelectedOption());
                    mFolderPage.setLayout(mLayout);
                    EventLogProxy.filterChanged(mMediaFolderUri, 
                            "layout", getSelectedOption().getLabel());
                }
            };
            viewFilter.setLabel(getString(R.string.view));
            FilterOption listOption = new FilterOption(viewFilter);
            listOption.setLabel(getString(R.string.list));
            // The option labelled "list" selects the SHELVES layout.
            mapping.put(listOption, FolderPage.Layout.SHELVES);
            FilterOption gridOption = new FilterOption(viewFilter);
            gridOption.setLabel(getString(R.string.grid));
            mapping.put(gridOption, FolderPage.Layout.GRID);
            // Preselects the option for the current layout so the bar matches what onCreateView
            // applied.
            viewFilter.setSelectedOption(mapping.inverse().get(mLayout));
        }
    }
    
    private boolean isAggregate() {
        return UriHelper.isAggregate(mMediaFolderUri);
    }
    
    private boolean isData(){
        return UriHelper.isData(mMediaFolderUri);
    }
    
    /**
     * Always true, so the sort-order filter appears for every loaded folder.
     */
    private boolean shouldShowSortOrderOption() {
        return true;
    }
    
    private boolean shouldShowSourceOption() {
        // The source filter exists only for aggregate folders, which is also what isViewFiltered
        // requires.
        return isAggregate();
    }
    
    private void hideRefresh() {
        // getMainActivity may be null while detached, in which case nothing is hidden.
        MainActivity activity = getMainActivity();
        if (activity != null) {
            activity.hideRefresh();
        }
    }
    
    private boolean shouldShowViewFilter() {
        boolean showOption = false;
        // Returns true at the first element that is a MediaFolder; an empty folder or one holding
        // only items yields false.
        final int count = mLoadedMediaFolder.getElementCount();
        for (int i = 0; i < count; ++i) {
            final MediaElement element = mLoadedMediaFolder.getElement(i);
            if (element instanceof MediaFolder) {
                return true;
            }
        }
        return showOption;
    }
    
    /**
     * Posted by onStart and removed in onPause; it shows the page view again and gives it focus.
     */
    private Runnable mViewRevealer = new Runnable() {
        
        @Override
        public void run() {
            // The view is cleared in onDestroyView, so a late run must do nothing.
            if (mFolderPageView != null) {
                mFolderPageView.setVisibility(View.VISIBLE);
                mFolderPageView.requestFocus();
            }
        }
    };
}
