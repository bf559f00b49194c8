/*
 * Controls a bar that switches between a collapsed view and an expanded view holding the views of
 * every registered Filter. Filters register through addFilter, which puts each filter's two views
 * into the matching containers. Expansion and collapse can run at once or after
 * EXPAND_COLLAPSE_DELAY_MILLIS. A delayed action runs only if it is still the one held in
 * mPendingRunnable, so a later delayed call or cancelDelayedAction overrides an earlier one.
 * FilterOption focus changes drive this: losing focus schedules a collapse and gaining focus
 * cancels it.
 */
package com.google.tv.mediabrowser.oldui.filterbar;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.common.collect.Lists;
import com.google.tv.mediabrowser.R;

import java.util.List;

public class FilterBar {
    /**
     * Delay in milliseconds used by both expandDelayed and collapseDelayed.
     */
    public static final int EXPAND_COLLAPSE_DELAY_MILLIS = 100;

    /**
     * Token for the latest delayed action. Each posted runnable compares itself to this before
     * acting, so replacing or nulling the token disables any runnable already posted.
     */
    Runnable mPendingRunnable;

    final List<Filter> mFilterList = Lists.newArrayList();
    final FrameLayout mView;
    final View mCollapsedView;
    final View mExpandedView;
    final View mCollapsedIcon;

    final ViewGroup mCollapsedContainer;
    final ViewGroup mExpandedContainer;

    /**
     * Guards expand and collapse so that repeated calls make no view changes.
     */
    boolean mIsExpanded = false;


    public FilterBar(View contentView) {
        mView = (FrameLayout) contentView.findViewById(R.id.filterbar);
        mCollapsedView = contentView.findViewById(R.id.filterbar_collapsed);
        mExpandedView = contentView.findViewById(R.id.filterbar_expanded);
        mCollapsedIcon = contentView.findViewById(R.id.filter_icon_collapsed);

        mCollapsedContainer = (ViewGroup) contentView.findViewById(R.id.filter_container_collapsed);
        mExpandedContainer = (ViewGroup) contentView.findViewById(R.id.filter_container_expanded);

        mCollapsedView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Clicks on the collapsed area take the delayed path, so a cancel or a later
                // delayed action within the delay can stop this expansion. The icon below expands
                // at once.
                expandDelayed();
            }
        });

        mCollapsedIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                expand();
            }
        });
    }


    /** Removes all the filters from the FilterBar. */
    public final void removeAllOptions() {
        mCollapsedContainer.removeAllViews();
        mExpandedContainer.removeAllViews();
        mFilterList.clear();
    }


    /**
     * Returns true if the view is expanded, which is indicated by the filter options being shown
     * and the focus being on one of those options.
     */
    public final boolean isExpanded() {
        return mIsExpanded;
    }


    /** Expands the bar after a short delay, unless another delayed action replaces it. */
    final void expandDelayed() {
        mPendingRunnable = new Runnable() {

            @Override
            public void run() {
                // A runnable that was replaced by a later delayed call, or cancelled, fails this
                // check and does nothing.
                if (this == mPendingRunnable) {
                    expand();
                    mPendingRunnable = null;
                }
            }
        };

        mView.postDelayed(mPendingRunnable, EXPAND_COLLAPSE_DELAY_MILLIS);
    }


    /** Collapses the bar after a short delay, unless another delayed action replaces it. */
    final void collapseDelayed() {
        mPendingRunnable = new Runnable() {

            @Override
            public void run() {
                // Example: focus leaves one option, which posts a collapse. Within 100 ms the next
                // option gains focus and cancelDelayedAction nulls the token. When this runnable
                // runs, the check fails and the bar stays expanded.
                if (this == mPendingRunnable) {
                    collapse();
                    mPendingRunnable = null;
                }
            }
        };

        mView.postDelayed(mPendingRunnable, EXPAND_COLLAPSE_DELAY_MILLIS);
    }


    /** Cancels the last call to {@link #expandDelayed()} or {@link #collapseDelayed()}. */
    final void cancelDelayedAction() {
        // The posted runnable stays queued, but it does nothing because it no longer matches the
        // token.
        mPendingRunnable = null;
    }


    final void addFilter(Filter filter) {
        mCollapsedContainer.addView(filter.mCollapsedView);
        mExpandedContainer.addView(filter.mExpandedView);
        mFilterList.add(filter);
    }


    final Context getContext() {
        return mView.getContext();
    }


    /** Shows the filters and puts focus on the first option in the first filter. */
    public final void expand() {
        if (!mIsExpanded) {
            mCollapsedView.setVisibility(View.GONE);
            mExpandedView.setVisibility(View.VISIBLE);
            // Focusing an option triggers its focus listener, which calls cancelDelayedAction, so
            // any pending delayed action is dropped once the bar expands.
            requestFocusOnFirstFilterOption();
            mIsExpanded = true;
        }
    }


    /** Shows the collapsed view, hiding the filters. */
    public final void collapse() {
        if (mIsExpanded) {
            mCollapsedView.setVisibility(View.VISIBLE);
            mExpandedView.setVisibility(View.GONE);
            mIsExpanded = false;
        }
    }


    /** Puts focus on the first option in the first filter. */
    final void requestFocusOnFirstFilterOption() {
        // If there are no filters, or the first filter has no options, no focus is requested.
        if (!mFilterList.isEmpty()) {
            Filter firstFilter = mFilterList.get(0);

            if (!firstFilter.mFilterOptions.isEmpty()) {
                FilterOption firstModeOption = firstFilter.mFilterOptions.get(0);
                firstModeOption.mRadioButton.requestFocus(View.FOCUS_UP);
            }
        }
    }
}
