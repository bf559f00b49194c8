/*
 * Restyles the framework breadcrumb bar after each call that can change its crumbs: activity
 * attach, title and parent title changes, and back stack changes. Each override calls the
 * superclass first and then applyStyling. applyStyling walks the crumb views and reapplies the
 * divider, colour, single-line ellipsis and typeface, so crumbs the superclass has just added or
 * changed get the same look.
 */
package com.google.tv.mediabrowser.newui;

import android.app.Activity;
import android.app.FragmentBreadCrumbs;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.tv.mediabrowser.R;

public class StyledBreadCrumbs extends FragmentBreadCrumbs {

	public StyledBreadCrumbs(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setActivity(Activity a) {
		super.setActivity(a);
		applyStyling();
	}
	
	@Override
	public void setTitle(CharSequence title, CharSequence shortTitle) {
		super.setTitle(title, shortTitle);
		applyStyling();
	}

	@Override
	public void onBackStackChanged() {
		super.onBackStackChanged();
		applyStyling();
	}
	
	@Override
	public void setParentTitle(CharSequence title, CharSequence shortTitle,
			OnClickListener listener) {
		super.setParentTitle(title, shortTitle, listener);
		applyStyling();
	}

	private void applyStyling() {
		Typeface tf = Typefaces.bold(getContext());
		// the root crumb (index 0) hides its divider and is shown bold in upper case
		Typeface tf2 = Typefaces.normal(getContext());
		// Assumes the first child holds the crumbs and each crumb is a ViewGroup with a TextView
		// and an ImageView divider. If a crumb has several of either, the last one found is
		// styled.
		ViewGroup innerContainer = (ViewGroup) getChildAt(0);
		int numViews = innerContainer.getChildCount();
		for (int i = 0; i < numViews; i++) {
			View v = innerContainer.getChildAt(i);
			if (v instanceof ViewGroup) {
				TextView tv = null;
				ImageView iv = null;
				ViewGroup vg = (ViewGroup) v;
				for (int j = 0; j < vg.getChildCount(); j++) {
					View v2 = vg.getChildAt(j);
					if (v2 instanceof TextView) {
						tv = (TextView) v2;
					}
					if (v2 instanceof ImageView) {
						iv = (ImageView) v2;
					}
				}
				if (iv != null) {
					iv.setImageResource(R.drawable.breadcrumb_divider);
					iv.setVisibility((i == 0) ? View.INVISIBLE : View.VISIBLE);
				}
				if (tv != null) {
					// A single line with an end ellipsis keeps a long title from wrapping and
					// growing the bar.
					tv.setSingleLine(true);
					tv.setEllipsize(TextUtils.TruncateAt.END);
					tv.setTextColor(getResources().getColor(R.color.breadcrumbs_font));
					if (i == 0) {
						tv.setTypeface(tf);						
						tv.setText(tv.getText().toString().toUpperCase());
					} else {
						tv.setTypeface(tf2);
					}				}
			}
		}
	}
	
}
