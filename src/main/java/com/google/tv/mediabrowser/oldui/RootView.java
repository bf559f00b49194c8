/*
 * Hosts a single content view and draws a focus highlight above it as a second child. A global
 * focus listener recenters any enclosing ScrollAwareListView. It may redirect focus away from the
 * collapsed filter bar, and otherwise records the newly focused view and invalidates. Before each
 * draw, updateFocusBox works out which view should carry the box and its rectangle in RootView
 * coordinates. When the box changes, it requests a layout and the draw is cancelled, so onLayout
 * places the box view, padded per drawable, before it is painted.
 */
package com.google.tv.mediabrowser.oldui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.Gallery;
import android.widget.GridView;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.tv.mediabrowser.R;
import com.google.tv.mediabrowser.data.MediaFolder;
import com.google.tv.mediabrowser.newui.MediaElementItem;

/**
 * Hosts content in the app and scrolls focused list views to their center.
 * <p>
 * Renders the custom focus boxes for both album and media item selection.
 */
public final class RootView extends ViewGroup {

  /**
   * The only real content child; RootView takes on its measured size.
   */
  private final View mContentView;
  /**
   * Paints the current drawable across its own bounds; onLayout positions it around mFocusRect
   * plus the current padding.
   */
  private final View mFocusBoxView;
  /**
   * Views that should bypass showing a focus box.
   */
  private final ImmutableSet<Integer> noFocusBoxViewIds = ImmutableSet.of(R.id.loading_view,
      R.id.filter_icon_collapsed, R.id.folder_error);

  /**
   * Last focus reported by the global focus listener; updateFocusBox derives the box from it.
   */
  View mFocusedView;
  /**
   * Whether the box is currently shown; focusRedirected also reads it.
   */
  boolean mFocusVisible = false;
  /**
   * Box rectangle in RootView coordinates, before padding is added.
   */
  final Rect mFocusRect = new Rect();

  final Drawable mDefaultFocusBoxDrawable;
  final Drawable mAlbumFocusBoxDrawable;
  final Drawable mPhotosFocusBoxDrawable;
  
  /**
   * Chosen anew on each updateFocusBox: the default first, possibly replaced by
   * focusMediaItemView.
   */
  private Drawable mCurrentFocusBoxDrawable;

  final int mDefaultFocusBoxPaddingPx;
  final int mAlbumFocusBoxPaddingPx;
  
  private int mCurrentFocusBoxPaddingPx;
  

  public RootView(Context context, View contentView) {
    super(context);

    mContentView = contentView;
    addView(mContentView);

    mContentView.getViewTreeObserver().addOnGlobalFocusChangeListener(
        new ViewTreeObserver.OnGlobalFocusChangeListener() {

          @Override
          public void onGlobalFocusChanged(View oldFocus, View newFocus) {
            if (newFocus != null) {
              fixScrolling(newFocus);
            }
            // After a redirect, mFocusedView is left unchanged, and the requestFocus call produces
            // its own focus change.
            if (!focusRedirected(oldFocus, newFocus)) {
              // focus did not need redirecting
              if (newFocus != mFocusedView) {
                // focus changed, move the focus box.
                mFocusedView = newFocus;
                // Invalidating triggers a draw pass and with it the pre-draw listener that
                // recomputes the box.
                invalidate();
              }
            }
          }
        });

    mContentView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

      @Override
      public boolean onPreDraw() {
        boolean changed = updateFocusBox();
        // Returning false when the box changed cancels this draw, so the layout requested by
        // updateFocusBox positions the box before it is painted.
        return !changed;
      }
    });

    mDefaultFocusBoxDrawable = getResources().getDrawable(R.drawable.item_glow);
    mAlbumFocusBoxDrawable = getResources().getDrawable(R.drawable.focus_bg);
    // Same resource as the album box; both media-item cases also use the album padding.
    mPhotosFocusBoxDrawable = getResources().getDrawable(R.drawable.focus_bg);
    
    mCurrentFocusBoxDrawable = mDefaultFocusBoxDrawable;
    mDefaultFocusBoxPaddingPx = getResources().getDimensionPixelSize(R.dimen.item_glow_padding);
    mAlbumFocusBoxPaddingPx = getResources().getDimensionPixelSize(R.dimen.album_glow_padding);
    
    mCurrentFocusBoxPaddingPx = mDefaultFocusBoxPaddingPx;

    mFocusBoxView = new View(context) {

      @Override
      protected void onDraw(Canvas canvas) {
        mCurrentFocusBoxDrawable.setBounds(0, 0, getWidth(), getHeight());
        mCurrentFocusBoxDrawable.draw(canvas);
      }
    };
    mFocusBoxView.setVisibility(GONE);
    addView(mFocusBoxView);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Measured with RootView's own specs; the focus box is never measured, only laid out in
    // onLayout.
    mContentView.measure(widthMeasureSpec, heightMeasureSpec);
    setMeasuredDimension(mContentView.getMeasuredWidth(), mContentView.getMeasuredHeight());
  }

  protected boolean focusRedirected(View oldFocus, View newFocus) {
    boolean focusRedirected = false;

    if (newFocus != null && newFocus.getId() == R.id.filterbar_collapsed && !mFocusVisible) {
      // focus moved to the collapsed filterbar while no focus box was shown,
      // so redirect it to the content switcher.
      View content = mContentView.findViewById(R.id.content_view_switcher);
      content.requestFocus();
      focusRedirected = true;
    }
    return focusRedirected;
  }

  /**
   * Scrolls the given view and its parents that are {@link ScrollAwareListView}s
   * so their selection is centered.
   */
  protected void fixScrolling(View view) {
    if (view != null) {
      if (view instanceof ScrollAwareListView) {
        ScrollAwareListView listView = (ScrollAwareListView) view;
        listView.scrollToCenter();
      }

      // recursive
      if (view.getParent() != null && view.getParent() instanceof View) {
        fixScrolling((View) view.getParent());
      }
    }
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    mContentView.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
    // Example: a focus rect of (100,50)-(300,200) with 10 px padding lays the box out at
    // (90,40)-(310,210).
    mFocusBoxView.layout(mFocusRect.left - mCurrentFocusBoxPaddingPx, mFocusRect.top - mCurrentFocusBoxPaddingPx, mFocusRect.right + mCurrentFocusBoxPaddingPx,
        mFocusRect.bottom + mCurrentFocusBoxPaddingPx);
  }

  boolean updateFocusBox() {
    boolean needsLayout = false;

    View focusView = null;

    if (mFocusedView != null) {
      // Reset on every pass; focusMediaItemView overrides these for media items.
      mCurrentFocusBoxDrawable = mDefaultFocusBoxDrawable;
      mCurrentFocusBoxPaddingPx = mDefaultFocusBoxPaddingPx;
      // Get the focus box to draw itself around whatever we think is focused.
      if (mFocusedView.getId() == R.id.folder_grid) {
        // grabbing focus box from GridView.
        final GridView grid = (GridView) mFocusedView;
        // For the grid, the box goes around its selected cell rather than the grid itself; no
        // selection means no box.
        focusView = focusMediaItemView(grid.getSelectedView());
      } else if (mFocusedView.getId() == R.id.shelf_item) {
        // no special handling of shelf items, just treat them as media items
        focusView = focusMediaItemView(mFocusedView);
      }
      // in slideshow the focus box should be around the selected thumbnail
      else if (findViewById(R.id.thumbnail_stripe) != null) {
        // This branch catches any other focused view whenever a thumbnail stripe exists in the
        // hierarchy; if the stripe is hidden or has no selection, no box is shown.
        Gallery thumbnailStripe = (Gallery) findViewById(R.id.thumbnail_stripe);
        if (thumbnailStripe.getVisibility() == VISIBLE) {
          View selectedView = thumbnailStripe.getSelectedView();
          if (selectedView != null) {
            focusView = selectedView.findViewById(R.id.slideshow_thumbnail_image_view);
          }
        }
      }
      // don't draw a focus box around "dumb" views that don't make sense to
      // focus
      else if (noFocusBoxViewIds.contains(mFocusedView.getId())) {
        focusView = null;
        // don't draw a focus box around the shelf or its "show all" button
      } else if (mFocusedView.getId() == R.id.shelf_show_all || mFocusedView.getId() == R.id.shelf) {
        focusView = null;
      }

      else {
        // default view is just the view that is focused
        focusView = mFocusedView;
      }
    }

    // Stays empty when no box is shown, so mFocusRect becomes empty whenever the box is hidden.
    Rect newRect = new Rect();

    final boolean focusVisible;
    // A view outside this hierarchy gets no box, since offsetDescendantRectToMyCoords accepts only
    // descendants.
    if (focusView != null && isMyDescendant(focusView)) {
      // Focus view is a descendant of the root, so we can display a focus box
      // around it.
      focusVisible = true;
      newRect = new Rect(0, 0, focusView.getWidth(), focusView.getHeight());
      offsetDescendantRectToMyCoords(focusView, newRect);
    } else {
      focusVisible = false;
    }

    boolean deltaInFocusVisibility = focusVisible != mFocusVisible;

    // Layout is requested only on change: a hidden box ignores rect changes, and an unchanged
    // visible box returns false so the draw proceeds.
    if (deltaInFocusVisibility || (focusVisible && !newRect.equals(mFocusRect))) {
      mFocusVisible = focusVisible;
      mFocusRect.set(newRect);

      mFocusBoxView.setVisibility(mFocusVisible ? VISIBLE : GONE);
      requestLayout();
      needsLayout = true;
    }

    return needsLayout;
  }

  /**
   * Render the right glow stuff around media items (including photo shelf).
   * 
   * @param focusedView the toplevel view for this media item, or null
   * @return the view to draw the focus box around, or null
   */
  private View focusMediaItemView(View focusedView) {
    View focusView;
    if (focusedView == null) {
      focusView = null;
    } else {
      focusView = focusedView;
      MediaElementItem mediaItemController = MediaElementItem.fromView(focusedView);
      // Items with no MediaElementItem get no box; folders get the album drawable, and other
      // elements get the photos drawable.
      if (mediaItemController == null) {
        focusView = null;
      } else if (mediaItemController.getMediaElement() instanceof MediaFolder) {
        // Folder items in album view should act like folders.
        mCurrentFocusBoxDrawable = mAlbumFocusBoxDrawable;
        mCurrentFocusBoxPaddingPx = mAlbumFocusBoxPaddingPx;
      }
      else {
        mCurrentFocusBoxDrawable = mPhotosFocusBoxDrawable;
        mCurrentFocusBoxPaddingPx = mAlbumFocusBoxPaddingPx;
      }
    }
    return focusView;
  }

  /**
   * @return true if the given view is the transitive child of this
   *         {@link RootView}.
   */
  private boolean isMyDescendant(View childView) {
    // A null view throws NullPointerException; updateFocusBox checks for null before calling.
    Preconditions.checkNotNull(childView, "View must not be null");
    if (childView == this) {
      return true;
    }
    ViewParent parentView = childView.getParent();
    // Climbs until the top of the tree, where getParent returns null.
    while (parentView != null) {
      if (parentView == this) {
        return true;
      }
      parentView = parentView.getParent();
    }
    return false;
  }

}
