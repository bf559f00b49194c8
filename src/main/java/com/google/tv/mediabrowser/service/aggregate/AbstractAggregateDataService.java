/*
 * Serves media data items by either forwarding a request to the one source named by the uri's
 * authority, or fanning it out to every configured source and merging what comes back. Sources are
 * kept in a map keyed by service name, built either from injected services at construction or as
 * persistent sources in onCreate, and dropped in onDestroy. Every callback-based source call is
 * bridged to a blocking answer through a SettableFuture that holds either the result or an
 * ErrorCode. Subclasses decide which per-service uris an aggregate uri expands to and may
 * post-process the merged list.
 */
package com.google.tv.mediabrowser.service.aggregate;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.SettableFuture;
import com.google.tv.mediabrowser.MyLog;
import com.google.tv.mediabrowser.R;
import com.google.tv.mediabrowser.data.BasicCallback;
import com.google.tv.mediabrowser.data.DataSource;
import com.google.tv.mediabrowser.data.ErrorCode;
import com.google.tv.mediabrowser.data.MediaFolder;
import com.google.tv.mediabrowser.data.Request;
import com.google.tv.mediabrowser.data.persistent.PersistentDataSource;
import com.google.tv.mediabrowser.data.service.ServiceDataSource;
import com.google.tv.mediabrowser.data.service.ServiceElement;
import com.google.tv.mediabrowser.data.service.ServiceFolder;
import com.google.tv.mediabrowser.service.AbstractDataService;
import com.google.tv.mediabrowser.service.DataItem;
import com.google.tv.mediabrowser.service.DataItemRequest;
import com.google.tv.mediabrowser.service.IDataService;
import com.google.tv.mediabrowser.service.ServiceException;
import com.google.tv.mediabrowser.service.helper.DataItemSorter;
import com.google.tv.mediabrowser.service.helper.ServiceHelper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class AbstractAggregateDataService extends AbstractDataService {
  private static final String TAG = "AbstractAggregateDataService";
  private static final int THREADS = 10;
  /**
   * Number of waiting rounds for fan-out results; a request still pending is cancelled only when
   * it times out in the last round.
   */
  private static final int NUMBER_ATTEMPTS = 3;
  /**
   * Time budget of each round, 13000 ms, shared by all results still pending in that round rather
   * than given to each one.
   */
  private static final long RESPONSE_TIME_LIMIT = TimeUnit.SECONDS.toMillis(13);

  private final List<String> serviceNames;
  /**
   * Keyed by service name; null between the public constructor and onCreate, and again after
   * onDestroy.
   */
  private Map<String, DataSource> dataSources;

  /**
   * Only records the names; the persistent sources for them are created in onCreate.
   */
  public AbstractAggregateDataService(String... services) {
    super(THREADS);
    serviceNames = ImmutableList.copyOf(services);
  }

  /**
   * Wraps each given service in a ServiceDataSource at once, so onCreate finds the map set and
   * keeps it; names follow the map's key iteration order.
   */
  AbstractAggregateDataService(Map<String, IDataService> services) {
    super(THREADS);
    ImmutableList.Builder<String> serviceNamesBuilder = ImmutableList.builder();
    ImmutableMap.Builder<String, DataSource> dataSourcesBuilder = ImmutableMap.builder();

    for (String serviceName : services.keySet()) {
      serviceNamesBuilder.add(serviceName);

      IDataService dataService = services.get(serviceName);
      dataSourcesBuilder.put(serviceName, new ServiceDataSource(dataService));
    }

    serviceNames = serviceNamesBuilder.build();
    dataSources = dataSourcesBuilder.build();
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Skipped when the package-private constructor already supplied the sources.
    if (dataSources == null) {
      ImmutableMap.Builder<String, DataSource> dataSourcesBuilder = ImmutableMap.builder();
      for (String serviceName : serviceNames) {
        PersistentDataSource persistentDataSource = new PersistentDataSource(this, serviceName);
        dataSourcesBuilder.put(serviceName, persistentDataSource);
      }
      dataSources = dataSourcesBuilder.build();
    }
  }

  @Override
  public void onDestroy() {
    // Only persistent sources are destroyed; sources wrapping services are just dropped with the
    // map.
    for (DataSource dataSource : dataSources.values()) {
      if (dataSource instanceof PersistentDataSource) {
        ((PersistentDataSource) dataSource).destroy();
      }
    }
    dataSources = null;
    super.onDestroy();
  }

  @Override
  public String getName() {
    return "aggregate";
  }

  /**
   * There are two possible scenarios here:
   * The uri belongs to a specific service -> the request is forwarded directly to that service.
   * The uri belongs to this aggregate service -> the results of all services are collected
   * and merged.
   */
  @Override
  public DataItem getDataItem(DataItemRequest dataItemRequest) throws Exception {
    // A uri whose authority is not "aggregate" is routed to the single source with that name.
    if (!dataItemRequest.uri.getAuthority().equals(getName())) {
      // 1. This is a specific service uri: directly forward the request
      final SettableFuture<Object> valueToReturn = SettableFuture.create();
      Uri uri = dataItemRequest.uri;
      DataSource dataSource = dataSources.get(uri.getAuthority());
      // The callback stores either the folder's item or the error code, and handleValueToReturn
      // blocks until one of them arrives.
      dataSource.requestDataItems(uri, dataItemRequest.allowedServices,
          dataItemRequest.sortOrder, dataItemRequest.cacheStrategy,
          new BasicCallback<MediaFolder>() {
            @Override
            public void onError(ErrorCode errorCode) {
              valueToReturn.set(errorCode);
            }

            @Override
            public void onSuccess(MediaFolder folder) {
              valueToReturn.set(((ServiceFolder) folder).getDataItem());
            }
          });
      return (DataItem) handleValueToReturn(valueToReturn);
    } else {
      // 2. Aggregate uri: aggregate the content of all services
      List<SettableFuture<Object>> results = Lists.newArrayList();
      List<Request> requests = Lists.newArrayList();

      // Builds one future and one request per expanded uri, in the same order, so index j in
      // results matches index j in requests.
      for (Pair<String, Uri> serviceAndUri : getServiceSpecificUris(dataItemRequest.uri)) {
        String service = serviceAndUri.first;
        // A null allowedServices list lets every service take part.
        if (dataItemRequest.allowedServices != null
            && !dataItemRequest.allowedServices.contains(service)) {
          continue;
        }
        DataSource dataSource = dataSources.get(service);

        Uri serviceSpecificUri = serviceAndUri.second;
        final SettableFuture<Object> result = SettableFuture.create();
        results.add(result);
        Request request = dataSource.requestDataItems(serviceSpecificUri,
            dataItemRequest.allowedServices, dataItemRequest.sortOrder,
            dataItemRequest.cacheStrategy, new BasicCallback<MediaFolder>() {

              @Override
              public void onError(ErrorCode errorCode) {
                // NOT_AVAILABLE counts as an empty answer: the result completes with null, adding
                // no items and not flagging an error.
                if (errorCode.getType() != ErrorCode.ErrorType.NOT_AVAILABLE) {
                  result.set(errorCode);
                } else {
                  result.set(null);
                }
              }

              @Override
              public void onSuccess(MediaFolder folder) {
                result.set(folder);
              }
            });
        requests.add(request);
      }

      List<DataItem> dataItems = Lists.newArrayList();
      boolean hadException = false;

      // Each round waits on all pending results against one deadline; results that answer are
      // merged and removed, and the rest carry over to the next round.
      for (int i = 1; i <= NUMBER_ATTEMPTS; ++i) {
        long timeStart = System.currentTimeMillis();
        List<SettableFuture<Object>> completed = Lists.newArrayList();
        List<Request> completedRequests = Lists.newArrayList();
        for (int j = 0; j < results.size(); j++) {
          SettableFuture<Object> result = results.get(j);
          try {
            // The wait is whatever is left of the round's budget; for example, if the first result
            // arrives after 4000 ms, the next waits at most 13000 - 4000 = 9000 ms, and once the
            // budget is spent the wait is 0, so only results already set are taken.
            Object obj = result.get(Math.max(
                RESPONSE_TIME_LIMIT + timeStart - System.currentTimeMillis(), 0),
                TimeUnit.MILLISECONDS);
            if (result.isDone()) {
              completed.add(result);
              completedRequests.add(requests.get(j));
            }
            if (obj != null) {
              if (obj instanceof MediaFolder) {
                MediaFolder folder = (MediaFolder) obj;
                for (int k = 0; k < folder.getElementCount(); ++k) {
                  // Every element of a returned folder is treated as a ServiceElement and
                  // flattened into the merged list.
                  dataItems.add(((ServiceElement) folder.getElement(k)).getDataItem());
                }
              } else if (obj instanceof ErrorCode) {
                hadException = true;
              }
            }
          } catch (TimeoutException e) {
            Log.e(TAG, "Timeout exception");
            // In earlier rounds a timed-out request is left running so a later round can still
            // collect it.
            if (i == NUMBER_ATTEMPTS) {
              requests.get(j).cancel();
            }
          }
        }
        results.removeAll(completed);
        // Keep the pending requests aligned with the pending results
        requests.removeAll(completedRequests);
        if (results.size() == 0) {
          MyLog.d(TAG, "All requests conpleted in time.");
        }
      }

      // Partial results are still returned with a broadcast problem notice; only when nothing at
      // all was collected does a pending or failed source turn into a NOT_AVAILABLE exception.
      if (results.size() > 0 || hadException) {
        if (dataItems.size() > 0) {
          ServiceHelper.broadcastProblem(this,
              getString(R.string.aggregate_error), dataItemRequest.uri);
        } else {
          throw new ServiceException(ErrorCode.ErrorType.NOT_AVAILABLE, "No content but exception");
        }
      }

      dataItems = postProcessDataItems(dataItems);

      // The merged items become children of one item with id 1 and the aggregate uri, then are
      // sorted by the requested order.
      DataItem aggregatedItem = new DataItem(1, "Search results", dataItemRequest.uri,
          dataItems.toArray(new DataItem[dataItems.size()]), null);
      return DataItemSorter.sort(aggregatedItem, dataItemRequest.sortOrder);
    }
  }

  /**
   * No-op implementation. Override needed. E.g. to dedup.
   */
  protected List<DataItem> postProcessDataItems(List<DataItem> dataItems) {
    return dataItems;
  }

  /**
   * Returns the names given at construction, whether or not a source exists for each yet.
   */
  protected List<String> getServiceNames() {
    return serviceNames;
  }

  protected DataSource getDataSource(String serviceName) {
    return dataSources.get(serviceName);
  }

  protected void onServiceConnected(String name, IDataService dataService) {
    Log.i(TAG, "Service conencted: " + name);
  }

  /**
   * Returns the list of service-specific uris for all the accounts this aggregationservice
   * supports, based on the AggregationInfo supported by each account. The aggregationService's
   * desired result type (data, contacts, etc...) can be extracted from the aggregateUri.
   */
  protected abstract List<Pair<String, Uri>> getServiceSpecificUris(Uri aggregateUri);

  @Override
  public Object getPhoto(DataItem photoDataItem, int imageWidth, int imageHeight)
      throws Exception {
    final SettableFuture<Object> valueToReturn = SettableFuture.create();

    // The request runs in the anonymous subclass's constructor, sending the photo load to the
    // source named by the item's uri authority; the call then blocks until the callback fills the
    // future.
    new ServiceDataSourceRequest(photoDataItem.getUri().getAuthority()) {
      @Override
      protected Request execute(ServiceDataSource connectedDataSource) {
        return connectedDataSource.loadPhotoTo(photoDataItem, new BasicCallback<Bitmap>() {
          @Override
          public void onError(ErrorCode errorCode) {
            valueToReturn.set(errorCode);
          }

          @Override
          public void onSuccess(Bitmap bitmap) {
            valueToReturn.set(bitmap);
          }
        });
      }
    };

    return handleValueToReturn(valueToReturn);
  }

  @Override
  public Object getThumbnail(DataItem photoDataItem, int imageWidth, int imageHeight)
      throws Exception {
    final SettableFuture<Object> valueToReturn = SettableFuture.create();

    // Same dispatch as getPhoto but loads the thumbnail; the size arguments are not passed on.
    new ServiceDataSourceRequest(photoDataItem.getUri().getAuthority()) {
      @Override
      protected Request execute(ServiceDataSource connectedDataSource) {
        return connectedDataSource.loadThumbnailTo(photoDataItem, new BasicCallback<Bitmap>() {
          @Override
          public void onError(ErrorCode errorCode) {
            valueToReturn.set(errorCode);
          }

          @Override
          public void onSuccess(Bitmap bitmap) {
            valueToReturn.set(bitmap);
          }
        });
      }
    };

    return handleValueToReturn(valueToReturn);
  }

  /**
   * Waits with no timeout; an ErrorCode result is turned into a ServiceException carrying its type
   * and message, and anything else is returned as is.
   */
  private Object handleValueToReturn(SettableFuture<Object> valueToReturn) throws Exception {
    Object result = valueToReturn.get();
    if (result instanceof ErrorCode) {
      ErrorCode errorCode = (ErrorCode) result;
      throw new ServiceException(errorCode.getType(), errorCode.getMessage());
    } else {
      return result;
    }
  }

  /**
   * Runs execute with a connected ServiceDataSource as part of construction: injected sources are
   * used directly, while a persistent source runs it through its ConnectedDataSourceRequest; a
   * source of any other type gets no call, and no source at all throws NOT_AVAILABLE.
   */
  private abstract class ServiceDataSourceRequest {
    public ServiceDataSourceRequest(String dataSourceName) throws ServiceException {
      DataSource dataSource = dataSources.get(dataSourceName);
      if (dataSource == null) {
        throw new ServiceException(ErrorCode.ErrorType.NOT_AVAILABLE, "No data source for uri");
      }

      if (dataSource instanceof ServiceDataSource) {
        ServiceDataSource serviceDataSource = (ServiceDataSource) dataSource;
        execute(serviceDataSource);
      } else if (dataSource instanceof PersistentDataSource) {
        PersistentDataSource persistentDataSource = (PersistentDataSource) dataSource;
        persistentDataSource
            .new ConnectedDataSourceRequest() {

          @Override
          protected Request execute(ServiceDataSource connectedDataSource) {
            // Delegates to the outer request's execute so the subclass's callback wiring is reused
            // once the persistent source supplies a connected source.
            return ServiceDataSourceRequest.this.execute(connectedDataSource);
          }
        };
      }
    }

    protected abstract Request execute(ServiceDataSource connectedDataSource);
  }
}
