/*
 * Sends the search uri to each of localfs, picasa and flickr, and again to picasa and flickr for
 * each of their signed-in accounts with that account's parameter, skipping with a log entry any
 * service whose data source has not been created.
 */
package com.google.tv.mediabrowser.service.aggregate;

import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import com.google.common.collect.Lists;
import com.google.tv.mediabrowser.UriHelper;
import com.google.tv.mediabrowser.data.DataSource;
import com.google.tv.mediabrowser.service.flickr.FlickrAggregationInfo;
import com.google.tv.mediabrowser.service.picasa.PicasaAggregationInfo;

import java.util.List;

/**
 * Aggregate Service for Search results
 */
public class SearchDataService extends AbstractAggregateDataService {
  private static final String TAG = "AbstractAggregateDataService";

  public SearchDataService() {
    super("localfs", "picasa", "flickr");
  }

  @Override
  public String getName() {
    return "search";
  }

  @Override
  protected List<Pair<String, Uri>> getServiceSpecificUris(Uri aggregateUri) {
    List<Pair<String, Uri>> result = Lists.newArrayList();
    // A service searches an account's photos and contacts only with that account's token.
    List<Uri> accountUris = Lists.newArrayList(new PicasaAggregationInfo(this).getPhotoUris());
    accountUris.addAll(new FlickrAggregationInfo(this).getPhotoUris());
    // Order follows the constructor arguments, which fixes the order results are gathered before
    // sorting.
    for (String serviceName : getServiceNames()) {
      DataSource dataSource = getDataSource(serviceName);

      if (dataSource != null) {
        result.add(Pair.create(serviceName, aggregateUri));
        for (Uri accountUri : accountUris) {
          if (serviceName.equals(accountUri.getAuthority())) {
            result.add(Pair.create(serviceName, UriHelper.replaceParameter(aggregateUri,
                UriHelper.ACCOUNT_URI_PARAMETER, UriHelper.getAccount(accountUri))));
          }
        }
      } else {
        Log.e(TAG, "Service " + serviceName + " not initialized");
      }
    }
    return result;
  }
}
