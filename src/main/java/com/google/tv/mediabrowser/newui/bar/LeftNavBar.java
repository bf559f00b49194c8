/*
 * Adapts the platform ActionBar API to a vertical tab list held in an ordinary view of the
 * activity. The activity gets a NavTab from newTab, fills in its icon, text and listener, then
 * adds it; addTab keeps mTabs and the child order of mTabsView in step at the same position. A
 * click on a tab's view, select, setSelectedNavigationItem and any addTab that asks for selection
 * all lead to selectTab, which moves the views' selected state and calls the tab listeners with
 * one shared fragment transaction. mSelectedTab is the only selection state; display options and
 * navigation mode are stored and read back but change nothing on screen.
 */
package com.google.tv.mediabrowser.newui.bar;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.google.tv.mediabrowser.R;
import com.google.tv.mediabrowser.leonardo.util.UnitConverter;

import java.util.ArrayList;
import java.util.List;

/**
 * Action bar that shows its tabs as a vertical list of icon and label inside the activity's
 * R.id.left_nav view, so it must be built after setContentView. Each tab is focusable and chosen
 * with the D-pad and the centre key. The first tab added is selected. Only tab navigation is
 * drawn; the members of ActionBar that the left navigation has no use for are there only because
 * the type demands them.
 */
public class LeftNavBar extends ActionBar {

    /**
     * One entry of the list; its view is a TextView with the icon on its left.
     */
    private class NavTab extends ActionBar.Tab {
        /**
         * The row shown in mTabsView; icon, text and content description are written straight into
         * it, so the tab's getters and its view stay in agreement.
         */
        private final TextView mView;
        private Drawable mIcon;
        private CharSequence mText;
        private Object mTag;
        private TabListener mTabListener;

        /**
         * The 8 dp value serves both as the padding on all four sides and as the gap between icon
         * and label; focusable lets the D-pad reach the row, and the platform turns the centre key
         * on a focused clickable view into the click below.
         */
        NavTab() {
            mView = new TextView(mActivity);
            int padding = UnitConverter.dpi2pix(8, mActivity);
            mView.setPadding(padding, padding, padding, padding);
            mView.setCompoundDrawablePadding(padding);
            mView.setGravity(Gravity.CENTER_VERTICAL);
            mView.setFocusable(true);
            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    select();
                }
            });
        }

        @Override
        public int getPosition() {
            // Returns -1 until the tab has been added, since indexOf finds no match.
            return mTabs.indexOf(this);
        }

        @Override
        public Drawable getIcon() {
            return mIcon;
        }

        @Override
        public CharSequence getText() {
            return mText;
        }

        @Override
        public Tab setIcon(Drawable icon) {
            mIcon = icon;
            // Intrinsic bounds size the drawable by its own dimensions, and a null icon removes
            // the left drawable.
            mView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            return this;
        }

        @Override
        public Tab setIcon(int resId) {
            return setIcon(mActivity.getDrawable(resId));
        }

        @Override
        public Tab setText(CharSequence text) {
            mText = text;
            mView.setText(text);
            return this;
        }

        @Override
        public Tab setText(int resId) {
            return setText(mActivity.getText(resId));
        }

        /**
         * A tab's view is always the TextView built in the constructor, so replacing it is
         * refused.
         */
        @Override
        public Tab setCustomView(View view) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Tab setCustomView(int layoutResId) {
            throw new UnsupportedOperationException();
        }

        @Override
        public View getCustomView() {
            return null;
        }

        @Override
        public Tab setTag(Object obj) {
            mTag = obj;
            return this;
        }

        @Override
        public Object getTag() {
            return mTag;
        }

        @Override
        public Tab setTabListener(TabListener listener) {
            mTabListener = listener;
            return this;
        }

        @Override
        public void select() {
            selectTab(this);
        }

        @Override
        public Tab setContentDescription(int resId) {
            return setContentDescription(mActivity.getText(resId));
        }

        @Override
        public Tab setContentDescription(CharSequence contentDesc) {
            mView.setContentDescription(contentDesc);
            return this;
        }

        @Override
        public CharSequence getContentDescription() {
            return mView.getContentDescription();
        }
    }

    private final Activity mActivity;
    private final LinearLayout mTabsView;
    /**
     * Same order as the children of mTabsView; getTabAt, setSelectedNavigationItem and
     * getSelectedNavigationIndex all index into this list.
     */
    private final List<NavTab> mTabs = new ArrayList<NavTab>();
    /**
     * Null until the first selection.
     */
    private NavTab mSelectedTab;
    private int mNavigationMode = NAVIGATION_MODE_STANDARD;
    private int mDisplayOptions;

    /**
     * The R.id.left_nav view has to be a ViewGroup, as it is cast to one before the tab list is
     * added to it.
     */
    public LeftNavBar(Activity activity) {
        mActivity = activity;
        mTabsView = new LinearLayout(activity);
        mTabsView.setOrientation(LinearLayout.VERTICAL);
        ((ViewGroup) activity.findViewById(R.id.left_nav)).addView(mTabsView);
    }

    @Override
    public Tab newTab() {
        return new NavTab();
    }

    @Override
    public void addTab(Tab tab) {
        addTab(tab, mTabs.size());
    }

    @Override
    public void addTab(Tab tab, boolean setSelected) {
        addTab(tab, mTabs.size(), setSelected);
    }

    @Override
    public void addTab(Tab tab, int position) {
        // An empty list means this is the first tab, so it gets selected; every later tab is added
        // unselected unless the caller asks otherwise.
        addTab(tab, position, mTabs.isEmpty());
    }

    @Override
    public void addTab(Tab tab, int position, boolean setSelected) {
        // A tab that did not come from newTab fails this cast.
        NavTab navTab = (NavTab) tab;
        // The list is updated first, so a position outside 0..size throws here before the view is
        // touched.
        mTabs.add(position, navTab);
        mTabsView.addView(navTab.mView, position);
        if (setSelected) {
            selectTab(navTab);
        }
    }

    /**
     * Runs the listeners of the old and the new tab in one fragment transaction of the activity,
     * which is committed when they put anything in it.
     */
    @Override
    public void selectTab(Tab tab) {
        // Each listener adds to the same transaction, so their fragment changes happen together
        // and none of them go on the back stack.
        FragmentTransaction ft = mActivity.getFragmentManager().beginTransaction()
                .disallowAddToBackStack();
        // Selecting the current tab again calls only onTabReselected; with nothing selected,
        // selecting null does nothing. Each tab's listener must be set before it is selected,
        // because it is called without a check.
        if (mSelectedTab == tab) {
            if (mSelectedTab != null) {
                mSelectedTab.mTabListener.onTabReselected(mSelectedTab, ft);
            }
        } else {
            // The old tab is unselected before the new one becomes selected, so listeners see this
            // order; passing null clears the selection after unselecting the old tab.
            if (mSelectedTab != null) {
                mSelectedTab.mView.setSelected(false);
                mSelectedTab.mTabListener.onTabUnselected(mSelectedTab, ft);
            }
            mSelectedTab = (NavTab) tab;
            if (mSelectedTab != null) {
                mSelectedTab.mView.setSelected(true);
                mSelectedTab.mTabListener.onTabSelected(mSelectedTab, ft);
            }
        }
        // Commit only when a listener added an operation; an empty transaction is simply dropped.
        if (!ft.isEmpty()) {
            ft.commit();
        }
    }

    @Override
    public Tab getSelectedTab() {
        return mSelectedTab;
    }

    @Override
    public Tab getTabAt(int index) {
        return mTabs.get(index);
    }

    @Override
    public int getTabCount() {
        return mTabs.size();
    }

    @Override
    public void setSelectedNavigationItem(int position) {
        selectTab(mTabs.get(position));
    }

    @Override
    public int getSelectedNavigationIndex() {
        // Gives -1 when no tab is selected.
        return mTabs.indexOf(mSelectedTab);
    }

    @Override
    public int getNavigationItemCount() {
        return mTabs.size();
    }

    @Override
    public void setNavigationMode(int mode) {
        // Only stored; tabs are drawn whatever the mode.
        mNavigationMode = mode;
    }

    @Override
    public int getNavigationMode() {
        return mNavigationMode;
    }

    @Override
    public void setDisplayOptions(int options) {
        mDisplayOptions = options;
    }

    @Override
    public void setDisplayOptions(int options, int mask) {
        // Only the bits in mask change. For example, with options 0b1010, new options 0b0001 and
        // mask 0b0011, this gives (0b1010 & ~0b0011) | 0b0001 = 0b1001.
        mDisplayOptions = (mDisplayOptions & ~mask) | (options & mask);
    }

    @Override
    public int getDisplayOptions() {
        return mDisplayOptions;
    }

    @Override
    public void setDisplayUseLogoEnabled(boolean useLogo) {
        // Each of these setters changes just its own flag through the masked form and leaves the
        // others as they were.
        setDisplayOptions(useLogo ? DISPLAY_USE_LOGO : 0, DISPLAY_USE_LOGO);
    }

    @Override
    public void setDisplayShowHomeEnabled(boolean showHome) {
        setDisplayOptions(showHome ? DISPLAY_SHOW_HOME : 0, DISPLAY_SHOW_HOME);
    }

    @Override
    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        setDisplayOptions(showHomeAsUp ? DISPLAY_HOME_AS_UP : 0, DISPLAY_HOME_AS_UP);
    }

    @Override
    public void setDisplayShowTitleEnabled(boolean showTitle) {
        setDisplayOptions(showTitle ? DISPLAY_SHOW_TITLE : 0, DISPLAY_SHOW_TITLE);
    }

    @Override
    public void setDisplayShowCustomEnabled(boolean showCustom) {
        setDisplayOptions(showCustom ? DISPLAY_SHOW_CUSTOM : 0, DISPLAY_SHOW_CUSTOM);
    }

    @Override
    public int getHeight() {
        // The list's laid-out height, which the platform reports as 0 before the first layout.
        return mTabsView.getHeight();
    }

    @Override
    public void show() {
        mTabsView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hide() {
        // GONE, not INVISIBLE, so the list also gives up its room in the layout; isShowing is true
        // only while it is VISIBLE.
        mTabsView.setVisibility(View.GONE);
    }

    @Override
    public boolean isShowing() {
        return mTabsView.getVisibility() == View.VISIBLE;
    }

    // The left navigation shows no title, icon, logo, background, custom view or list
    // navigation, and has no menu.

    @Override
    public void setCustomView(View view) {
        // The custom-view and list-navigation setters throw, while the icon, logo, title, subtitle
        // and background setters below are silently ignored.
        throw new UnsupportedOperationException();
    }

    @Override
    public void setCustomView(View view, LayoutParams layoutParams) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setCustomView(int resId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public View getCustomView() {
        return null;
    }

    @Override
    public void setListNavigationCallbacks(SpinnerAdapter adapter,
            OnNavigationListener callback) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setIcon(int resId) {
    }

    @Override
    public void setIcon(Drawable icon) {
    }

    @Override
    public void setLogo(int resId) {
    }

    @Override
    public void setLogo(Drawable logo) {
    }

    @Override
    public void setTitle(CharSequence title) {
    }

    @Override
    public void setTitle(int resId) {
    }

    @Override
    public CharSequence getTitle() {
        return null;
    }

    @Override
    public void setSubtitle(CharSequence subtitle) {
    }

    @Override
    public void setSubtitle(int resId) {
    }

    @Override
    public CharSequence getSubtitle() {
        return null;
    }

    @Override
    public void setBackgroundDrawable(Drawable d) {
    }

    /**
     * Tabs can only be added, so positions stay fixed once assigned.
     */
    @Override
    public void removeTab(Tab tab) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeTabAt(int position) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeAllTabs() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addOnMenuVisibilityListener(OnMenuVisibilityListener listener) {
    }

    @Override
    public void removeOnMenuVisibilityListener(OnMenuVisibilityListener listener) {
    }
}
