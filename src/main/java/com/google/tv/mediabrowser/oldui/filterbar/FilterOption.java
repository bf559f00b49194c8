/*
 * Represents one choice within a Filter as an inflated radio button. Constructing an option
 * registers it with its parent filter, which adds the button to the filter's radio group. The
 * button's focus listener tells the FilterBar to cancel a pending collapse when the button gains
 * focus and to schedule a delayed collapse when it loses focus, so the bar closes only once focus
 * has left all options. The button's typeface follows its checked state: bold when checked, thin
 * otherwise.
 */
package com.google.tv.mediabrowser.oldui.filterbar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.google.tv.mediabrowser.R;
import com.google.tv.mediabrowser.newui.Typefaces;

public class FilterOption {
    final RadioButton mRadioButton;
    final Filter mParentFilter;
    /**
     * Starts empty, so an option selected before setLabel shows an empty string in the collapsed
     * view.
     */
    String mLabel = "";


    public FilterOption(Filter parentFilter) {
        mParentFilter = parentFilter;

        Context context = getContext();
        mRadioButton = (RadioButton) LayoutInflater.from(context).inflate(
                R.layout.filter_option, null);

        mRadioButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                FilterBar parentFilterBar = mParentFilter.mParentFilterBar;

                if (hasFocus) {
                    parentFilterBar.cancelDelayedAction();
                } else {
                    parentFilterBar.collapseDelayed();
                }
            }
        });

        mRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateTextShader();
            }
        });

        mRadioButton.setTypeface(Typefaces.bold(context));
        // Applies the typeface for the current checked state, which can replace the bold one set
        // just above.
        updateTextShader();

        parentFilter.addOption(this);
    }


    /**
     * Sets the label of the option.
     */
    public final void setLabel(String label) {
        mLabel = label;
        mRadioButton.setText(label);

        // Keeps the collapsed view's selected-option text in step when the current selection is
        // relabelled.
        if (this == mParentFilter.mSelectedOption) {
            mParentFilter.mCollapsedSelectedOptionView.setText(label);
        }
    }


    /**
     * Gets the label of the option.
     */
    public final String getLabel() {
        return mLabel;
    }


    /**
     * Gives focus to this mode option.
     */
    public final void requestFocus() {
        mRadioButton.requestFocus();
    }


    /**
     * @return the context
     */
    final Context getContext() {
        return mParentFilter.getContext();
    }


    /** Modifies the shader of the text according to whether the mode option is selected or not. */
    private void updateTextShader() {
        if (mRadioButton.isChecked()) {
            mRadioButton.setTypeface(Typefaces.bold(getContext()));
        } else {
            mRadioButton.setTypeface(Typefaces.thin(getContext()));
        }
    }
}
