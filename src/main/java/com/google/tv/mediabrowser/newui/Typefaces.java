/*
 * Hands out three typefaces, cached the first time any accessor is called. thin is the platform
 * default, while normal and bold are both the default bold face, so text styled as normal also
 * renders bold.
 */
package com.google.tv.mediabrowser.newui;

import android.content.Context;
import android.graphics.Typeface;

public class Typefaces {

	private static final boolean useCustomTypeface = false;

	private static boolean isInitialized;

	private static Typeface thin;
	private static Typeface normal;
	private static Typeface bold;

	private static void ensureInitialized(Context context) {
		if (!isInitialized) {
			context.getAssets();
			context.getResources();
			thin = Typeface.DEFAULT;
			normal = Typeface.DEFAULT_BOLD;
			bold = Typeface.DEFAULT_BOLD;
			isInitialized = true;
		}
	}

	public static Typeface thin(Context context) {
		ensureInitialized(context);
		return thin;
	}

	public static Typeface normal(Context context) {
		ensureInitialized(context);
		return normal;
	}

	public static Typeface bold(Context context) {
		ensureInitialized(context);
		return bold;
	}

}
