/*
 * Expands an aggregate uri into one entry per account uri of the picasa and flickr services, as
 * reported by their aggregation info objects. The first path segment selects the feed: "data"
 * takes photo uris and "contacts" takes contact uris, and each uri is paired with its own
 * authority as the service key. The account counts are logged before expansion.
 */
package com.google.tv.mediabrowser.service.aggregate;

import android.net.Uri;
import android.util.Pair;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.tv.mediabrowser.EventLogProxy;
import com.google.tv.mediabrowser.service.AggregationInfo;
import com.google.tv.mediabrowser.service.flickr.FlickrAggregationInfo;
import com.google.tv.mediabrowser.service.picasa.PicasaAggregationInfo;

import java.util.List;

/**
 * Aggregate data service that supports multiple instances of a
 * service type (e.g. Picasa, Flickr), according to the account preferences.
 */
public class PreferencesAggregateDataService extends AbstractAggregateDataService {

  public PreferencesAggregateDataService() {
    super("picasa", "flickr");
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  protected synchronized List<Pair<String, Uri>> getServiceSpecificUris(Uri aggregateUri) {
    List<Pair<String, Uri>> result = Lists.newArrayList();

    PicasaAggregationInfo picasaAggregationInfo = new PicasaAggregationInfo(this);
    FlickrAggregationInfo flickrAggregationInfo = new FlickrAggregationInfo(this);

    // Requires at least one path segment; an empty path fails here with an index error from the
    // list.
    String feedType = aggregateUri.getPathSegments().get(0);

    // Logs photo uri counts even when the feed type is "contacts".
    EventLogProxy.aggregateAccounts(feedType, picasaAggregationInfo.getPhotoUris().size(),
        flickrAggregationInfo.getPhotoUris().size());

    // Calculate the desired subUri for each aggregationInfo.
    for (AggregationInfo aggregationInfo :
        ImmutableList.of(picasaAggregationInfo, flickrAggregationInfo)) {

      List<Uri> uriList;
      if (feedType.equals("data")) {
        uriList = aggregationInfo.getPhotoUris();
      } else if (feedType.equals("contacts")) {
        uriList = aggregationInfo.getContactUris();
      } else {
        // Any other feed type aborts the whole expansion, so no partial list is returned.
        throw new IllegalArgumentException("Uri not recognized: " + aggregateUri);
      }

      // Process all uris for this service type individually.
      for (Uri uri : uriList) {
        result.add(Pair.create(uri.getAuthority(), uri));
      }
    }
    return result;
  }
}
