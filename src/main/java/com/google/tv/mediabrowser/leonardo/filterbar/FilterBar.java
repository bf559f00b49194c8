/*
 * Switches a bar between a collapsed and an expanded view, with one container of each kind holding
 * every Filter's matching view. Clicking the collapsed row expands after a short delay, while
 * clicking the icon expands at once. Delayed actions share one pending-runnable field: each new
 * request replaces it and cancelDelayedAction clears it, so only the latest posted runnable acts
 * when it runs. FilterOption focus changes drive this: losing focus schedules a collapse and
 * gaining focus cancels it.
 */
package com.google.tv.mediabrowser.leonardo.filterbar;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.common.collect.Lists;
import com.google.tv.mediabrowser.R;

import java.util.List;

/**
 * A bar of filters that can be expanded and collapsed.
 */
public class FilterBar {
  /**
   * The same delay is used for both delayed expand and delayed collapse.
   */
  public static final int EXPAND_COLLAPSE_DELAY_MILLIS = 100;

  public FilterBar(View rootView) {
    mView = (FrameLayout) rootView.findViewById(R.id.filterbar);
    mCollapsedView = rootView.findViewById(R.id.filterbar_collapsed);
    mExpandedView = rootView.findViewById(R.id.filterbar_expanded);

    mCollapsedContainer =
        (ViewGroup) rootView.findViewById(R.id.filter_container_collapsed);
    mExpandedContainer =
        (ViewGroup) rootView.findViewById(R.id.filter_container_expanded);

    mCollapsedIcon = rootView.findViewById(R.id.filter_icon_collapsed);

    mCollapsedView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        expandDelayed();
      }
    });

    mCollapsedIcon.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        expand();
      }
    });
  }

  /**
   * Removes all filters and their views from this FilterBar.
   */
  public final void removeAllOptions() {
    mCollapsedContainer.removeAllViews();
    mExpandedContainer.removeAllViews();
    // Filters are dropped from the list, but each Filter's own option list is left as is.
    mFilterList.clear();
  }

  public final void expand() {
    if (!mIsExpanded) {
      mCollapsedView.setVisibility(View.GONE);
      mExpandedView.setVisibility(View.VISIBLE);
      // Focus lands on the first option's radio button, whose focus listener cancels any pending
      // delayed action.
      requestFocusOnFirstFilterOption();
      mIsExpanded = true;
    }
  }

  public final void collapse() {
    if (mIsExpanded) {
      mCollapsedView.setVisibility(View.VISIBLE);
      mExpandedView.setVisibility(View.GONE);
      mIsExpanded = false;
    }
  }

  public void setVisibility(int visibility) {
    mView.setVisibility(visibility);
  }

  public final boolean isExpanded() {
    return mIsExpanded;
  }

  final void expandDelayed() {
    mPendingRunnable = new Runnable() {
      @Override public void run() {
        // A runnable that was replaced or cancelled still runs but does nothing. For example, if
        // focus leaves option A, a collapse is posted; if focus reaches option B within 100 ms,
        // the field is nulled and that collapse is skipped.
        if (this == mPendingRunnable) {
          expand();
          mPendingRunnable = null;
        }
      }
    };
    mView.postDelayed(mPendingRunnable, EXPAND_COLLAPSE_DELAY_MILLIS);
  }

  final void collapseDelayed() {
    mPendingRunnable = new Runnable() {
      @Override public void run() {
        if (this == mPendingRunnable) {
          collapse();
          mPendingRunnable = null;
        }
      }
    };
    mView.postDelayed(mPendingRunnable, EXPAND_COLLAPSE_DELAY_MILLIS);
  }

  final void cancelDelayedAction() {
    mPendingRunnable = null;
  }

  final void addFilter(Filter filter) {
    mCollapsedContainer.addView(filter.mCollapsedView);
    mExpandedContainer.addView(filter.mExpandedView);
    mFilterList.add(filter);
  }

  final void requestFocusOnFirstFilterOption() {
    // With no filters, or a first filter with no options, nothing receives focus.
    if (!mFilterList.isEmpty()) {
      Filter filter = mFilterList.get(0);
      if (!filter.mFilterOptions.isEmpty()) {
        FilterOption filterOption = filter.mFilterOptions.get(0);
        filterOption.mRadioButton.requestFocus(View.FOCUS_UP);
      }
    }
  }

  final Context getContext() {
    return mView.getContext();
  }

  final FrameLayout mView;

  final View mCollapsedView;
  final View mExpandedView;

  final ViewGroup mCollapsedContainer;
  final ViewGroup mExpandedContainer;

  final View mCollapsedIcon;

  /**
   * At most one delayed action is live, because only the runnable held here acts.
   */
  Runnable mPendingRunnable;

  final List<Filter> mFilterList = Lists.newArrayList();

  boolean mIsExpanded = false;
}
