/*
 * Builds the photo and contact URIs to aggregate, one per account stored in PicasaPreferences,
 * each under the "picasa" key; the preferences object is created once in the constructor and read
 * again on every call, so accounts added later are picked up.
 */
package com.google.tv.mediabrowser.service.picasa;

import android.content.Context;
import android.net.Uri;

import com.google.common.collect.Lists;
import com.google.tv.mediabrowser.UriHelper;
import com.google.tv.mediabrowser.service.AggregationInfo;

import java.util.List;

/** {@link AggregationInfo} implementation for Picasa. */
public class PicasaAggregationInfo implements AggregationInfo {

	private final PicasaPreferences preferences;

	public PicasaAggregationInfo(Context context) {
		super();
		this.preferences = new PicasaPreferences(context);
	}

	@Override
	public List<Uri> getPhotoUris() {
		List<Uri> uris = Lists.newArrayList();
		for (String account : preferences.getAccounts()) {
			// The account name fills both account arguments of the data URI.
			uris.add(UriHelper.buildAccountDataUri("picasa", account, account));
		}
		return uris;
	}

	@Override
	public List<Uri> getContactUris() {
		List<Uri> uris = Lists.newArrayList();
		for (String account : preferences.getAccounts()) {
			uris.add(UriHelper.buildContactUri("picasa", account));
		}
		return uris;
	}

}
