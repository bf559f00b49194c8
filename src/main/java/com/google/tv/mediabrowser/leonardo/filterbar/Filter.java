/*
 * Builds one filter's two views, a collapsed row showing its label and chosen option and an
 * expanded row holding a radio group of options, and attaches both to the owning FilterBar.
 * Options join through addOption, which records each radio button in a list and a button-to-option
 * map. When the user checks a button, the listener looks up its option, shows that label in the
 * collapsed row, collapses the bar and then posts onOptionSelection. setSelectedOption checks a
 * button in code with the listener muted, so it neither collapses the bar nor fires the callback.
 */
package com.google.tv.mediabrowser.leonardo.filterbar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.tv.mediabrowser.R;

import java.util.List;
import java.util.Map;

/**
 * One filter in a FilterBar.
 */
public class Filter {

  /**
   * Associates this Filter with its parent FilterBar, and adds this filter
   * to parentFilterBar.
   */
  public Filter(FilterBar parentFilterBar) {
    mParentFilterBar = parentFilterBar;
    // The parent bar's mView must already be set, since its context drives inflation here.
    LayoutInflater inflater = LayoutInflater.from(mParentFilterBar.mView.getContext());

    mCollapsedView = inflater.inflate(R.layout.leonardo_filter_collapsed, null);
    mExpandedView = inflater.inflate(R.layout.leonardo_filter_expanded, null);

    mCollapsedLabelView =
        (TextView) mCollapsedView.findViewById(R.id.filter_collapsed_label);
    mCollapsedSelectedOptionView =
        (TextView) mCollapsedView.findViewById(R.id.filter_collapsed_selected_option);

    mExpandedLabelView = (TextView)mExpandedView.findViewById(R.id.filter_expanded_label);

    mOptionsRadioGroup = (RadioGroup)mExpandedView.findViewById(R.id.filter_options);
    mOptionsRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(RadioGroup group, int checkedId) {
        // This flag is true only inside setSelectedOption, so a check made in code skips the
        // collapse and the callback.
        if (!mIsOnOptionSelectionDisabled) {
          RadioButton radioButton = (RadioButton)group.findViewById(checkedId);
          // The checked button is the key stored by addOption, so this maps it back to its
          // FilterOption.
          mSelectedOption = mRadioButtonToFilterOptionMap.get(radioButton);
          mCollapsedSelectedOptionView.setText(mSelectedOption.mLabel);
          mParentFilterBar.collapse();

          // Post the selection callback so that it runs after the collapse.
          mCollapsedView.post(new Runnable() {
            @Override public void run() {
              onOptionSelection();
            }
          });
        }
      }
    });

    // This runs last so that both views exist before addFilter places them in the bar's
    // containers.
    parentFilterBar.addFilter(this);
  }

  /**
   * Sets this filter's label.
   */
  public final void setLabel(String str) {
    // For example, setLabel("Genre") gives "Genre: " in the collapsed row and "Genre:" in the
    // expanded row.
    mCollapsedLabelView.setText(str + ": ");
    mExpandedLabelView.setText(str + ":");
  }

  /**
   * Removes the radio buttons from mOptionsRadioGroup and resets the bookkeeping and the
   * selection.
   */
  public final void removeAllOptions() {
    mOptionsRadioGroup.removeAllViews();
    mFilterOptions.clear();
    mRadioButtonToFilterOptionMap.clear();
    // After this, getSelectedOption returns null until an option is picked or set again.
    mSelectedOption = null;
  }

  /**
   * May return null.
   */
  public final FilterOption getSelectedOption() {
    return mSelectedOption;
  }

  public final void setSelectedOption(FilterOption filterOption) {
    mIsOnOptionSelectionDisabled = true;
    mOptionsRadioGroup.check(filterOption.mRadioButton.getId());
    // The flag is cleared right after check, so later user clicks notify again.
    mIsOnOptionSelectionDisabled = false;

    // This mirrors the listener's text update but leaves the bar's expanded state unchanged.
    mCollapsedSelectedOptionView.setText(filterOption.mLabel);
    mSelectedOption = filterOption;
  }

  final void addOption(FilterOption option) {
    // List order is insertion order, and FilterBar focuses index 0 on expand.
    mFilterOptions.add(option);
    mOptionsRadioGroup.addView(option.mRadioButton);
    mRadioButtonToFilterOptionMap.put(option.mRadioButton, option);
  }

  final Context getContext() {
    return mParentFilterBar.getContext();
  }

  /**
   * Override to be notified that a new option has been selected.
   * To get the newly selected option, use {@link #getSelectedOption}.
   */
  protected void onOptionSelection() {}

  boolean mIsOnOptionSelectionDisabled;

  final TextView mCollapsedLabelView;
  final TextView mCollapsedSelectedOptionView;

  final TextView mExpandedLabelView;

  final View mCollapsedView;
  final View mExpandedView;

  final RadioGroup mOptionsRadioGroup;

  /**
   * This is null until an option is chosen or set, and again after removeAllOptions.
   */
  FilterOption mSelectedOption;
  final FilterBar mParentFilterBar;
  final List<FilterOption> mFilterOptions = Lists.newArrayList();
  final Map<RadioButton, FilterOption> mRadioButtonToFilterOptionMap =
      Maps.newHashMap();
}
