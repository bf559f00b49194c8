/*
 * Hosts the content view and draws a separate focus box view over the focused view when its id is
 * in a fixed set. A global focus listener records the newly focused view and invalidates. A
 * pre-draw listener then calls updateFocusBox, which compares that view's rectangle, in this
 * view's coordinates, with the stored one. When anything changed, it shows or hides the box and
 * requests a layout, and onLayout places the box around mFocusRect grown by the padding. Focus
 * that lands on the collapsed filter bar while no box is shown is moved to the content switcher
 * instead.
 */
package com.google.tv.mediabrowser.leonardo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.tv.mediabrowser.R;

public final class RootView extends ViewGroup {
    final Rect mFocusRect;
    View mFocusedView;
    
    /**
     * Only views with these ids get the focus box; focus on any other view hides it.
     */
    private final ImmutableSet<Integer> showFocusBoxViewIds = ImmutableSet.of(
        R.id.use_filter_bar_link,
        R.id.add_account_link,
        R.id.switch_to_network_link,
        R.id.switch_to_local_link,        
        R.id.advice_navigate_link);
    
    boolean mFocusVisible = false;
    private final View mContentView;
    private final View mFocusBoxView;
    final Drawable mDefaultFocusBoxDrawable;
    final Drawable mAlbumFocusBoxDrawable;
    final Drawable mPhotosFocusBoxDrawable;
    private Drawable mCurrentFocusBoxDrawable;
    final int mDefaultFocusBoxPaddingPx;
    final int mAlbumFocusBoxPaddingPx;
    private int mCurrentFocusBoxPaddingPx;
    
	public RootView(Context context, View contentView) {
		super(context);

		mFocusRect = new Rect();
		
		mContentView = contentView;        
		addView(mContentView);

		mContentView.getViewTreeObserver().addOnGlobalFocusChangeListener(new ViewTreeObserver.OnGlobalFocusChangeListener() {
			@Override public void onGlobalFocusChanged(View oldFocus, View newFocus) {
				// A redirected change is not recorded, since focusRedirected has already asked for
				// focus to move elsewhere.
				if (!focusRedirected(oldFocus, newFocus)) {
					if (newFocus != mFocusedView) {
						mFocusedView = newFocus;
						invalidate();
					}
				}
			}
		});

		mContentView.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {

					@Override
					public boolean onPreDraw() {
						boolean fvpd = updateFocusBox();
						if (fvpd) {
							// Returning false cancels this draw pass; the layout requested by
							// updateFocusBox then places the box before the next pass draws it.
							return false;
						} else {
							return true;
						}
					}

				});

		mDefaultFocusBoxDrawable = getResources().getDrawable(R.drawable.item_glow);
		mAlbumFocusBoxDrawable = getResources().getDrawable(R.drawable.focus_bg);
		mPhotosFocusBoxDrawable = getResources().getDrawable(R.drawable.focus_bg);
                mCurrentFocusBoxDrawable = mDefaultFocusBoxDrawable;
		mDefaultFocusBoxPaddingPx = getResources().getDimensionPixelSize(
				R.dimen.item_glow_padding);
		mAlbumFocusBoxPaddingPx = getResources().getDimensionPixelSize(
		    R.dimen.album_glow_padding);
		mCurrentFocusBoxPaddingPx = mDefaultFocusBoxPaddingPx;

		mFocusBoxView = new View(context) {
			@Override protected void onDraw(Canvas canvas) {
				mCurrentFocusBoxDrawable.setBounds(0, 0, getWidth(),
						getHeight());

				mCurrentFocusBoxDrawable.draw(canvas);
			}
		};
		mFocusBoxView.setVisibility(View.GONE);
		// Added after the content view, so it is drawn on top of it.
		addView(mFocusBoxView);
	}

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mContentView.measure(widthMeasureSpec, heightMeasureSpec);
        // This view takes exactly its content's measured size; the focus box plays no part in
        // measurement.
        setMeasuredDimension(mContentView.getMeasuredWidth(), mContentView.getMeasuredHeight());
    }

    protected boolean focusRedirected(View oldFocus, View newFocus) {
        boolean redirected = false;
        if (newFocus != null) {
            if (newFocus.getId() == R.id.filterbar_collapsed) {
                // Redirects only while no focus box is shown; with a box visible the filter bar
                // keeps focus.
                if (!mFocusVisible) {
                    View contentView = mContentView.findViewById(R.id.content_view_switcher);
                    contentView.requestFocus();
                    redirected = true;
                }
            }
        }
        return redirected;
    }

    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        mContentView.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
        // Example: a focus rect of (10, 20, 110, 70) with 8 px padding lays the box out at (2, 12,
        // 118, 78), so the glow extends past the focused view on every side.
        mFocusBoxView.layout(mFocusRect.left - mCurrentFocusBoxPaddingPx,
            mFocusRect.top - mCurrentFocusBoxPaddingPx,
            mFocusRect.right + mCurrentFocusBoxPaddingPx,
            mFocusRect.bottom + mCurrentFocusBoxPaddingPx);
    }

    /**
     * @return True if the focus box was not up to date and was
     * updated as a result of calling this method.
     */
    boolean updateFocusBox() {
        View targetView = null;
        if (mFocusedView != null) {
            // The default drawable and padding are reapplied on every focus update, so they are
            // the only pair this method selects.
            mCurrentFocusBoxDrawable = mDefaultFocusBoxDrawable;
            mCurrentFocusBoxPaddingPx = mDefaultFocusBoxPaddingPx;
                if (showFocusBoxViewIds.contains(mFocusedView.getId())) {
                    targetView = mFocusedView;
                }
        }

        boolean focusVisible;
        Rect newFocusRect = new Rect();
        // A focused view outside this hierarchy is handled like having no focus, and the box is
        // hidden.
        if (targetView != null && isMyDescendant(targetView)) {
            focusVisible = true;
            newFocusRect = new Rect(0, 0, targetView.getWidth(), targetView.getHeight());
            offsetDescendantRectToMyCoords(targetView, newFocusRect);
        } else {
            focusVisible = false;
        }

        boolean modified;
        if (focusVisible != mFocusVisible
        || (focusVisible && !newFocusRect.equals(mFocusRect))) {
            mFocusVisible = focusVisible;
            mFocusRect.set(newFocusRect);
            mFocusBoxView.setVisibility(mFocusVisible ? View.VISIBLE : View.GONE);
            requestLayout();
            modified = true;
        } else {
            modified = false;
        }
        return modified;
    }

    /**
     * Returns whether {@code view} is a descendant of this view.
     *
     * @param view {@code View} to be tested
     * @return {@code true} if {@code view} is a descendant of this view or is this view,
     *     or {@code false} otherwise
     */
    private boolean isMyDescendant(View view) {
        boolean result;
        Preconditions.checkNotNull(view, "View must not be null");
        if (view == this) {
            result = true;
        } else {
            result = false;
            // Walks parent links upward; reaching null without meeting this view means the view is
            // not inside this hierarchy.
            for (ViewParent parent = view.getParent(); parent != null; parent = parent.getParent()) {
                if (parent == this) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }
}
