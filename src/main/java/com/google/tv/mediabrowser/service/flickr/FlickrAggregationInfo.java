/*
 * Builds lists of Flickr URIs, one entry per account stored in FlickrPreferences. Photo URIs come
 * from each account's stored authentication token, using its username and nsid. Contact URIs need
 * only the account string, so no token is read. Both lists follow the order in which getAccounts
 * returns accounts.
 */
package com.google.tv.mediabrowser.service.flickr;

import android.content.Context;
import android.net.Uri;

import com.google.common.collect.Lists;
import com.google.tv.mediabrowser.UriHelper;
import com.google.tv.mediabrowser.service.AggregationInfo;
import com.google.tv.mediabrowser.service.AuthenticationToken;

import java.util.List;

/**
 * Aggregation information for flickr.
 */
public class FlickrAggregationInfo implements AggregationInfo {

  private final FlickrPreferences preferences;

  public FlickrAggregationInfo(Context context) {
    preferences = new FlickrPreferences(context);
  }

  @Override
  public List<Uri> getPhotoUris() {
    List<Uri> uris = Lists.newArrayList();
    for (String account : preferences.getAccounts()) {
      AuthenticationToken token = preferences.getAuthenticationToken(account);
      // The nsid comes from the token's extra values, under the same key FlickrDataService uses to
      // tell whether content is the user's own.
      String nsid = token.getExtraValues().get(FlickrDataService.NSID);
      uris.add(UriHelper.buildAccountDataUri(FlickrDataService.SERVICE_NAME, token.getUsername(),
          nsid));
    }
    return uris;
  }

  @Override
  public List<Uri> getContactUris() {
    List<Uri> uris = Lists.newArrayList();
    for (String account : preferences.getAccounts()) {
      uris.add(UriHelper.buildContactUri(FlickrDataService.SERVICE_NAME, account));
    }
    return uris;
  }

}
