/*
 * Sends the same search uri unchanged to each of localfs, picasa and flickr, skipping with a log
 * entry any service whose data source has not been created.
 */
package com.google.tv.mediabrowser.service.aggregate;

import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import com.google.common.collect.Lists;
import com.google.tv.mediabrowser.data.DataSource;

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
  protected List<Pair<String, Uri>> getServiceSpecificUris(Uri aggregateUri) {
    List<Pair<String, Uri>> result = Lists.newArrayList();
    // Order follows the constructor arguments, which fixes the order results are gathered before
    // sorting.
    for (String serviceName : getServiceNames()) {
      DataSource dataSource = getDataSource(serviceName);

      if (dataSource != null) {
        result.add(Pair.create(serviceName, aggregateUri));
      } else {
        Log.e(TAG, "Service " + serviceName + " not initialized");
      }
    }
    return result;
  }
}
