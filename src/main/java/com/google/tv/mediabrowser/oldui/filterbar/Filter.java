/*
 * Builds one filter of the filter bar: a collapsed view that shows the filter label and the chosen
 * option, and an expanded view that holds the options as radio buttons. Options add themselves
 * through addOption, which records each radio button against its FilterOption so that a check in
 * the radio group can be mapped back to an option. When the user checks a button, the listener
 * updates mSelectedOption and the collapsed text, then calls onOptionSelection, which subclasses
 * override. setSelectedOption makes the same state change without that callback.
 */
package com.google.tv.mediabrowser.oldui.filterbar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.tv.mediabrowser.R;
import com.google.tv.mediabrowser.newui.Typefaces;

import java.util.List;
import java.util.Map;

public class Filter {
    /**
     * Raised only while setSelectedOption's check call runs, so the group listener skips its
     * update during a programmatic check.
     */
    boolean mIsOnOptionSelectionDisabled;  // True if onOptionSelection event should not be triggered
    FilterOption mSelectedOption;

    final List<FilterOption> mFilterOptions = Lists.newArrayList();
    /**
     * Filled only by addOption. The group listener looks up the checked button here, so a lookup
     * for a button added by any other route returns null.
     */
    final Map<RadioButton, FilterOption> mRadioButtonToFilterOptionMap = Maps.newHashMap();
    final FilterBar mParentFilterBar;

    final View mCollapsedView;
    final View mExpandedView;

    final TextView mCollapsedLabelView;
    final TextView mCollapsedSelectedOptionView;
    final TextView mExpandedLabelView;
    final RadioGroup mOptionsRadioGroup;


    public Filter(FilterBar parentFilterBar) {
        mParentFilterBar = parentFilterBar;

        Context context = mParentFilterBar.mView.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        // Both views are inflated without a parent. FilterBar.addFilter attaches them to its
        // collapsed and expanded containers at the end of this constructor.
        mCollapsedView = inflater.inflate(R.layout.filter_collapsed, null);
        mExpandedView = inflater.inflate(R.layout.filter_expanded, null);

        mCollapsedLabelView = (TextView) mCollapsedView.findViewById(R.id.filter_collapsed_label);
        mCollapsedSelectedOptionView = (TextView) mCollapsedView.findViewById(
                R.id.filter_collapsed_selected_option);
        mExpandedLabelView = (TextView) mExpandedView.findViewById(R.id.filter_expanded_label);
        mOptionsRadioGroup = (RadioGroup) mExpandedView.findViewById(R.id.filter_options);

        mCollapsedLabelView.setTypeface(Typefaces.thin(context));
        mCollapsedSelectedOptionView.setTypeface(Typefaces.bold(context));
        mExpandedLabelView.setTypeface(Typefaces.thin(context));

        mOptionsRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // When the flag is set, setSelectedOption updates the selection and label itself,
                // so nothing happens here and onOptionSelection is not called.
                if (!mIsOnOptionSelectionDisabled) {
                  RadioButton radioButton = (RadioButton) radioGroup.findViewById(checkedId);
                  mSelectedOption = mRadioButtonToFilterOptionMap.get(radioButton);
                  mCollapsedSelectedOptionView.setText(mSelectedOption.mLabel);
                  onOptionSelection();
                }
            }
        });

        // Registration comes last so the bar receives fully set-up views. Being in the bar's list
        // also makes this filter the candidate for first focus on expand if it was added first.
        parentFilterBar.addFilter(this);
    }


    /**
     * Sets the label of the filter.
     */
    public final void setLabel(String s) {
        // The collapsed label gets a trailing space so that the selected option text placed after
        // it is separated from it. The expanded label ends at the colon.
        mCollapsedLabelView.setText(s + ": ");
        mExpandedLabelView.setText(s + ":");
    }


    /**
     * Removes all options from the filter.
     */
    public final void removeAllOptions() {
        mFilterOptions.clear();
        mOptionsRadioGroup.removeAllViews();
        mRadioButtonToFilterOptionMap.clear();
        mSelectedOption = null;
    }


    /**
     * Gets the currently selected option for this filter. Returns null if no option
     * is currently selected for this filter.
     */
    public final FilterOption getSelectedOption() {
        return mSelectedOption;
    }


    /**
     * Programatically sets an option to be selected.
     */
    public final void setSelectedOption(FilterOption option) {
        // RadioGroup.check notifies the group's listener straight away, and the flag makes that
        // listener skip, so onOptionSelection is reached only from user checks. The option must be
        // non-null and already added, because its button id is used.
        mIsOnOptionSelectionDisabled = true;
        mOptionsRadioGroup.check(option.mRadioButton.getId());
        mIsOnOptionSelectionDisabled = false;
        mCollapsedSelectedOptionView.setText(option.mLabel);
        mSelectedOption = option;
    }


    /**
     * Hook called after a user check has updated mSelectedOption and the collapsed text. The
     * default does nothing.
     */
    protected void onOptionSelection() {
        // subclass implementation
    }


    final void addOption(FilterOption filterOption) {
        mFilterOptions.add(filterOption);
        mOptionsRadioGroup.addView(filterOption.mRadioButton);
        mRadioButtonToFilterOptionMap.put(filterOption.mRadioButton, filterOption);
    }


    final Context getContext() {
        return mParentFilterBar.getContext();
    }
}
