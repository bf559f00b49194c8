/*
 * Account preferences for Picasa, created by passing the context and the fixed key "picasa" to
 * AbstractAccountPreferences.
 */
package com.google.tv.mediabrowser.service.picasa;

import android.content.Context;

import com.google.tv.mediabrowser.service.helper.AbstractAccountPreferences;

/** {@link AbstractAccountPreferences} implementation for Picasa. */
public class PicasaPreferences extends AbstractAccountPreferences {

	public PicasaPreferences(Context context) {
		super(context, "picasa");
	}

}
