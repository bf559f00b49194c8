package com.google.tv.mediabrowser.leonardo.filterbar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;

import com.google.tv.mediabrowser.R;

/**
 * An option of a Filter.
 */
public class FilterOption {

  public FilterOption(Filter parentFilter) {
    mParentFilter = parentFilter;
    LayoutInflater layoutInflater = LayoutInflater.from(getContext());
    mRadioButton =
        (RadioButton)layoutInflater.inflate(R.layout.leonardo_filter_option, null);
    mRadioButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override public void onFocusChange(View v, boolean hasFocus) {
        FilterBar parentFilterBar = mParentFilter.mParentFilterBar;
        if (hasFocus) {
          // Moving focus to another option cancels the collapse that the previous option scheduled
          // when it lost focus.
          parentFilterBar.cancelDelayedAction();
        } else {
          // Focus leaving an option schedules a collapse; if focus lands on another option within
          // the delay, the collapse is cancelled.
          parentFilterBar.collapseDelayed();
        }
      }
    });

    parentFilter.addOption(this);
  }

  public FilterOption(Filter parentFilter, String tag) {
    this(parentFilter);
    mTag = tag;
  }

  /**
   * Sets the label displayed in the FilterBar for this option.
   *
   * @param label The string shown in the filter bar for this option.
   */
  public final void setLabel(String label) {
    mLabel = label;
    mRadioButton.setText(mLabel);
    // If this option is the current selection, the collapsed summary text is updated to match the
    // new label.
    if (this == mParentFilter.mSelectedOption) {
      mParentFilter.mCollapsedSelectedOptionView.setText(label);
    }
  }

  /**
   * Gives focus to this option's radio button.
   */
  public final void requestFocus() {
    mRadioButton.requestFocus();
  }

  /**
   * Returns this option's label as last set, or defaults to the empty string.
   */
  public final String getLabel() {
    return mLabel;
  }

  /**
   * Gets the tag associated with this option.
   */
  public final String getTag() {
    return mTag;
  }

  final Context getContext() {
    return mParentFilter.getContext();
  }

  String mLabel = "";
  String mTag;
  final Filter mParentFilter;
  final RadioButton mRadioButton;
}
