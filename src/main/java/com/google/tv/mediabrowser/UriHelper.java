package com.google.tv.mediabrowser;

import android.net.Uri;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableSet;
import com.google.tv.mediabrowser.service.AuthenticationToken;

import java.io.File;
import java.util.List;
import java.util.regex.Pattern;

public class UriHelper {

  public static final String URI_SCHEME = "mediabrowser";
  public static final String URI_DATA = "data";
  public static final String URI_STREAM = "stream";
  public static final String URI_CONTACTS = "contacts";
  public static final String URI_COMMENTS = "comments";
  public static final String ACCOUNT_URI_PARAMETER = "account";
  public static final String URI_SEARCH = "search";

  /**
   * Unlike the typed builders, this adds no resource type segment; each request element becomes
   * its own encoded path segment.
   */
  public static Uri buildUri(String service, String... request) {
    Uri.Builder uriBuilder = new Uri.Builder()
      .scheme(URI_SCHEME)
      .authority(service);

    for (String requestElement : request) {
      uriBuilder.appendPath(requestElement);
    }

    return uriBuilder.build();
  }

  public static Uri buildDataUri(final String service, String... request) {
    // Delegates with a null account, so the result has no account parameter.
    return buildAccountDataUri(service, null, request);
  }

  /**
   * If you just have a fully-qualified file path, you can use this method to
   * construct a data Uri location.
   */
  public static Uri buildDataUriFromLocalPath(String service, String localPath) {
    // File.separator is quoted so split matches it literally. An absolute path such as
    // /sdcard/a.jpg yields an empty first element followed by sdcard and a.jpg.
    return buildDataUri(service, localPath.split(Pattern.quote(File.separator)));
  }

  public static Uri buildDataUri(String service, AuthenticationToken
      authToken, String... request) {
    // A null token means no account parameter; otherwise the token's username becomes the account.
    return buildTypedUri(service, URI_DATA, authToken != null ? authToken.getUsername() : null,
        request);
  }

  public static Uri buildAccountDataUri(String service, String account, String... request) {
    return buildTypedUri(service, URI_DATA, account, request);
  }

  public static Uri buildPhotostreamUri(String service, String account, String... request) {
    return buildTypedUri(service, URI_STREAM, account, request);
  }

  public static Uri buildPhotostreamUri(String service, AuthenticationToken authToken,
      String... request) {
    return buildTypedUri(service, URI_STREAM, authToken != null ? authToken.getUsername() : null,
        request);
  }

  public static Uri buildCommentsUri(String service, AuthenticationToken authToken,
      String... request) {
    return buildTypedUri(service, URI_COMMENTS,
        authToken != null ? authToken.getUsername() : null, request);
  }

  public static Uri buildCommentsUri(String service, String account, String... request) {
    return buildTypedUri(service, URI_COMMENTS, account, request);
  }

  /**
   * Shared by all typed builders. The query parameter is set before the request segments are
   * appended, but Uri.Builder keeps path and query apart, so the order has no effect on the
   * result.
   */
  private static Uri buildTypedUri(String service, String type, String account, String... request) {
    final Uri.Builder uriBuilder = new Uri.Builder()
        .scheme(URI_SCHEME)
        .authority(service)
        .appendPath(type);

    if (account != null) {
      uriBuilder.appendQueryParameter(ACCOUNT_URI_PARAMETER, account);
    }

    for (String requestElement : request) {
      uriBuilder.appendPath(requestElement);
    }

    return uriBuilder.build();
  }

  public static Uri buildContactUri(String service, String contact) {
    return new Uri.Builder().scheme(URI_SCHEME).authority(service)
      .appendPath(URI_CONTACTS)
      .appendPath(contact)
      .appendQueryParameter(ACCOUNT_URI_PARAMETER, contact)
      .build();
  }

  public static Uri buildFromPath(String service, String path) {
    // path is taken as already encoded and may contain slashes, unlike appendPath, which encodes
    // each segment.
    return new Uri.Builder().scheme(URI_SCHEME).authority(service).appendEncodedPath(path).build();
  }

  public static Uri buildFromPath(String service, AuthenticationToken authToken, String path) {
    final Uri.Builder uriBuilder = new Uri.Builder()
        .scheme(URI_SCHEME)
        .authority(service)
        .appendEncodedPath(path);
    if (authToken != null) {
      uriBuilder.appendQueryParameter(ACCOUNT_URI_PARAMETER, authToken.getUsername());
    }
    return uriBuilder.build();
  }

  /**
   * @param myUri uri to analyze
   * @return the type of resource (ex: data, stream, etc)
   */
  public static String getResourceType(Uri myUri) {
    final List<String> paths = myUri.getPathSegments();
    // Requires at least one path segment; an empty path throws IndexOutOfBoundsException.
    return paths.get(0);
  }

  /**
   * @param myUri uri
   * @return local absolute path for a data URI
   */
  public static String getLocalResourcePath(Uri myUri) {
    final List<String> paths = myUri.getPathSegments();
    // paths.get(0) is data
    List<String> realPaths = paths.subList(1, paths.size());
    File root = File.listRoots()[0];
    return root + Joiner.on(File.separator).join(realPaths);
  }

  public static String getAccount(Uri loginUri) {
    return loginUri.getQueryParameter(ACCOUNT_URI_PARAMETER);
  }

  public static String getServiceName(Uri serviceUri) {
    return serviceUri.getAuthority();
  }

  public static boolean isAggregate(Uri uri) {
    // The authority must be non-null, or this throws NullPointerException.
    return uri.getAuthority().equals("aggregate");
  }

  /**
   * @param uri uri
   * @return true if a Uri represents a raw data resource from a service
   */
  public static boolean isData(Uri uri) {
    final List<String> paths = uri.getPathSegments();
    // The size check makes a URI with no path return false instead of throwing.
    return paths.size() > 0 && paths.get(0).equals(URI_DATA);
  }

  /**
   * Copies a given Uri without the given parameters.
   */
  public static Uri removeParameters(Uri given, ImmutableSet<String> remove) {
    // Scheme, authority and encoded path are copied; the fragment is not. Each kept parameter name
    // is written once with its first value, because getQueryParameter returns only the first.
    Uri.Builder builder = new Uri.Builder()
      .scheme(given.getScheme())
      .authority(given.getAuthority())
      .encodedPath(given.getEncodedPath());
    for (String param : given.getQueryParameterNames()) {
      if (remove.contains(param)) {
        continue;
      }
      builder.appendQueryParameter(param, given.getQueryParameter(param));
    }
    return builder.build();
  }

  public static boolean isEqualOrDescendantOf(Uri mayBeChild, Uri mayBeParent) {
    final String parentQuery = mayBeParent.getEncodedQuery();
    if (parentQuery != null && !parentQuery.equals(mayBeChild.getEncodedQuery())) {
      return false;
    }
    final String parentString = mayBeParent.buildUpon().encodedQuery(null).build().toString();
    final String childString = mayBeChild.buildUpon().encodedQuery(null).build().toString();
    return parentString.equals(childString) || childString.startsWith(parentString + "/");
  }

  public static Uri replaceParameter(Uri given, String name, String value) {
    Uri.Builder builder = new Uri.Builder()
      .scheme(given.getScheme())
      .authority(given.getAuthority())
      .encodedPath(given.getEncodedPath());
    boolean found = false;
    // Existing parameters keep their order, and the matching one takes the new value in place; if
    // the name is absent it is appended at the end.
    for (String param : given.getQueryParameterNames()) {
      if (param.equals(name)) {
        builder.appendQueryParameter(param, value);
        found = true;
      } else {
        builder.appendQueryParameter(param, given.getQueryParameter(param));
      }
    }
    if (!found) {
      builder.appendQueryParameter(name, value);
    }
    return builder.build();
  }

  public static Uri copyParameters(Uri to, Uri from) {
    Uri.Builder builder = to.buildUpon();
    for (String param : from.getQueryParameterNames()) {
      // Parameters are appended, so a name already on to ends up twice. Only the first value of
      // each name in from is copied.
      builder.appendQueryParameter(param, from.getQueryParameter(param));
    }
    return builder.build();
  }

  private static final String MOVIES_ON_DEMAND = "movies_on_demand";
  private static final String SERIES = "series";
  private static final String LIVE = "live";
  public static boolean isDexter(Uri u) {
    return "dexter".equals(getServiceName(u));
  }

  public static boolean isMovies(Uri u) {
    // Applies only to dexter URIs and checks the second path segment; isSeries and isLiveTv do the
    // same with series and live.
    return isDexter(u) && (u.getPathSegments().size() > 1) && MOVIES_ON_DEMAND.equals(u.getPathSegments().get(1));
  }
  public static boolean isSeries(Uri u) {
    return isDexter(u) && (u.getPathSegments().size() > 1) && SERIES.equals(u.getPathSegments().get(1));
  }
  public static boolean isLiveTv(Uri u) {
    return isDexter(u) && (u.getPathSegments().size() > 1) && LIVE.equals(u.getPathSegments().get(1));
  }

}
