/*
 * Wraps an already-inflated shelf layout, looking up its icon, title, subtitle, show-all button
 * and a ViewSwitcher that toggles between a loading screen and the items layout. The constructor
 * adds a fixed number of equal-weight FrameLayout slots to the items layout. Each slot holds at
 * most one item view, replaced through setItemView and cleared by the remove and trim methods.
 * Clicks on show-all go to onShowAll, which subclasses override. The shelf starts on the items
 * screen.
 */
package com.google.tv.mediabrowser.oldui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.common.base.Preconditions;
import com.google.tv.mediabrowser.R;
import com.google.tv.mediabrowser.newui.Typefaces;

/**
 * Represents a "shelf" of related photo items.
 * <p>
 * The user can click "show all" to see a more detailed page of all the photos
 * in the shelf.
 */
public class Shelf {
  final ImageView mIconImageView;
  final TextView mTitleTextView;
  final TextView mSubtitleTextView;
  final ImageButton mShowAllButton;
  final ViewSwitcher mScreenSwitcher;
  final View mLoadingScreen;
  final LinearLayout mItemsView;
  /**
   * Slots are created once; item views come and go, but the slots themselves stay, so the layout
   * keeps its spacing.
   */
  final FrameLayout[] mItemContainers;

  public Shelf(View shelfRootView, int maxItemCount) {
    Context context = shelfRootView.getContext();

    this.mItemContainers = new FrameLayout[maxItemCount];

    this.mIconImageView = (ImageView) shelfRootView.findViewById(R.id.shelf_icon);
    this.mTitleTextView = (TextView) shelfRootView.findViewById(R.id.shelf_title);
    this.mSubtitleTextView = (TextView) shelfRootView.findViewById(R.id.shelf_subtitle);
    // Applied once here; setTitle only changes the text.
    mTitleTextView.setTypeface(Typefaces.bold(context));

    this.mShowAllButton = (ImageButton) shelfRootView.findViewById(R.id.shelf_show_all);
    mShowAllButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onShowAll();
      }
    });

    this.mScreenSwitcher = (ViewSwitcher) shelfRootView.findViewById(R.id.screen_switcher);
    this.mLoadingScreen = shelfRootView.findViewById(R.id.loading_screen);
    this.mItemsView = (LinearLayout) shelfRootView.findViewById(R.id.shelf_items);

    for (int i = 0; i < maxItemCount; i++) {
      mItemContainers[i] = new FrameLayout(shelfRootView.getContext());
      // Lets each slot reflect its child's drawable state, such as focus or press.
      mItemContainers[i].setAddStatesFromChildren(true);
      // Every slot gets weight 1.0, so they share the layout's space evenly.
      mItemsView.addView(mItemContainers[i], 
          new LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.FILL_PARENT,
              LinearLayout.LayoutParams.WRAP_CONTENT,
              1.0f));
    }
    setScreen(Screen.ITEMS);
  }

  /**
   * Set the icon for this shelf, or null for no icon.
   */
  public final void setIcon(Drawable icon) {
    mIconImageView.setImageDrawable(icon);
    // INVISIBLE rather than GONE keeps the icon's space, so the title does not shift.
    mIconImageView.setVisibility((icon != null) ? View.VISIBLE : View.INVISIBLE);
  }

  /**
   * Set the title of this shelf (must set a title).
   */
  public final void setTitle(String title) {
    Preconditions.checkNotNull(title);
    mTitleTextView.setText(title);
  }

  /**
   * Set the subtitle of this shelf, or null for no subtitle.
   */
  public final void setSubtitle(String subtitle) {
    // Null hides the subtitle and frees its space; the text is also emptied.
    if (subtitle == null) {
      mSubtitleTextView.setVisibility(View.GONE);
      mSubtitleTextView.setText("");
    } else {
      mSubtitleTextView.setVisibility(View.VISIBLE);
      mSubtitleTextView.setText(subtitle);
    }
  }

  /**
   * Set the specific view for a shelf item. The index must stay within the
   * capacity of this shelf.
   */
  public final void setItemView(int itemIndex, View itemView) {
    // Out-of-range indexes throw IllegalArgumentException before any view is touched.
    Preconditions.checkArgument(itemIndex >= 0);
    Preconditions.checkArgument(itemIndex < mItemContainers.length);
    // Clearing first means the slot holds only the newest view.
    this.mItemContainers[itemIndex].removeAllViews();
    this.mItemContainers[itemIndex].addView(itemView);
  }
  
  public final void removeAllItemViews() {
    for (int i=0; i< this.mItemContainers.length; i++) {
      this.mItemContainers[i].removeAllViews();
    }
  }

  /**
   * Removes the item views at positions equal to or greater than {@code count},
   * up to the capacity of this shelf. If {@code count} is greater than the
   * capacity, this method will not do anything.
   */
  public final void trimItemViewsTo(int count) {
    // Example: with 5 slots and count 3, slots 3 and 4 are emptied; a count of 5 or more leaves
    // the loop empty.
    for (int i=count; i< this.mItemContainers.length; i++) {
      this.mItemContainers[i].removeAllViews();
    }
  }

  /**
   * Enable or disable the "show all" button for this shelf.
   */
  public final void setShowAllEnabled(final boolean enabled) {
    // INVISIBLE keeps the button's place in the layout.
    mShowAllButton.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
  }

  /**
   * Select the current "screen" being displayed for this shelf.
   */
  public final void setScreen(Screen screen) {
    View targetView;
    switch (screen) {
    case LOADING:
      targetView = mLoadingScreen;
      break;

    case ITEMS:
      targetView = mItemsView;
      break;

    default:
      throw new IllegalArgumentException();
    }
    // The screen is looked up by child index, so the order of the switcher's children does not
    // matter.
    int viewIndex = mScreenSwitcher.indexOfChild(targetView);
    mScreenSwitcher.setDisplayedChild(viewIndex);
  }

  /** Override me to catch clicks to the "show all" button. */
  protected void onShowAll() {
    // no callback by default.
  }

  /**
   * Screens (view groups) that can be displayed at any one time.
   */
  public enum Screen {
    /**
     * setScreen maps these to the loading view and the items layout.
     */
    LOADING, ITEMS,
  }
}
