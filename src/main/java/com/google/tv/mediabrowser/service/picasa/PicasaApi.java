/*
 * Fetches Picasa Web Albums feeds over HTTP and turns their JSON into trees of DataItem objects
 * for albums, photos, videos, contacts and comments. Most public fetch methods build a request URI
 * with buildUserUri or a similar builder, send it through executeQuery with an optional
 * authentication token and ETag, return a not-modified marker on HTTP 304, and otherwise parse the
 * body with parseJson before walking the feed's entry array. Parsed items carry string metadata,
 * including a generic thumbnail URL that holds a size placeholder, which getPhotoUrl later fills
 * with a concrete resolution. The only instance state is the Android context, used for localized
 * strings, and the HTTP client factory, which shutdown releases.
 */
package com.google.tv.mediabrowser.service.picasa;

import android.content.Context;
import android.net.Uri;
import android.util.Pair;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.tv.mediabrowser.MyLog;
import com.google.tv.mediabrowser.R;
import com.google.tv.mediabrowser.UriHelper;
import com.google.tv.mediabrowser.data.ErrorCode.ErrorType;
import com.google.tv.mediabrowser.service.AuthenticationToken;
import com.google.tv.mediabrowser.service.DataItem;
import com.google.tv.mediabrowser.service.ServiceException;
import com.google.tv.mediabrowser.service.helper.EtagedData;
import com.google.tv.mediabrowser.service.helper.HttpClientFactory;
import com.google.tv.mediabrowser.service.helper.ServiceHelper;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * A class that talks directly to the Picasa web albums API to perform HTTP
 * requests and parse the responses.
 */
public class PicasaApi {
  /**
   * Log tag passed to MyLog for the debug lines this class writes.
   */
  private static String TAG = "PicasaApi2";
  
  /**
   * Scheme chosen by whether a token is present; executeQuery adds the Authorization header only
   * to https requests.
   */
  private static final String HTTP_PROTOCOL = "http";
  private static final String HTTPS_PROTOCOL = "https";
  private static final String HTTPS_PREFIX = HTTPS_PROTOCOL + "://";
  /**
   * Default authority, used whenever the system property below is unset.
   */
  private static final String PICASA_HOST = "picasaweb.google.com";
  /** System property that names another host (an authority, e.g. "127.0.0.1:8080") to talk to. */
  private static final String PICASA_HOST_PROPERTY = "com.google.tv.mediabrowser.picasa.host";
  /**
   * Path prefix for per-user feeds; buildUserUri appends the user name or id as the next segment.
   */
  private static final String PICASA_REQUEST_USER_PATH = "data/feed/api/user/";
  /**
   * Path of the cross-user feed that doSearch queries.
   */
  private static final String PICASA_REQUEST_ALL_PATH = "data/feed/api/all";

  /** Query args for all calls that return JSON. Appended to the service request. */
  private static final String RESPONSE_TYPE_PARAMETER = "alt";
  /**
   * Value that asks the service for a JSON response, which parseJson and the feed walkers depend
   * on.
   */
  private static final String RESPONSE_TYPE_JSON_VALUE = "json";
  /**
   * Protocol version sent on every feed query this class builds.
   */
  private static final String VERSION_PARAMETER = "v";
  private static final String VERSION_VALUE = "2.0";
  /**
   * Restricts the response to the listed fields; the field-selector constants below supply the
   * values.
   */
  private static final String FIELDS_PARAMETER = "fields";
  /**
   * Asks the service for thumbnails near THUMBNAIL_SIZE pixels.
   */
  private static final String THUMBNAIL_SIZE_PARAMETER = "thumbsize";
  /**
   * Selects the entry kind a user feed returns, such as album, user, activity or comment.
   */
  private static final String KIND_PARAMETER = "kind";

  /** Query args for /search requests */
  private static final String QUERY_PARAMETER = "q";
  /**
   * Caps the number of search hits; doSearch sends 200 when the caller gives no max_results.
   */
  private static final String MAX_RESULTS_PARAMETER = "max-results";
  private static final String ORDERBY_PARAMETER = "orderby";
  /**
   * Search scope; doSearch maps the caller's scope argument onto one of the three values below.
   */
  private static final String SCOPE_PARAMETER = "psc";
  /**
   * Names the user whose photos are searched when the scope is user.
   */
  private static final String USER_PARAMETER = "uname";
  private static final String ME_SCOPE_VALUE = "S";
  private static final String USER_SCOPE_VALUE = "F";
  private static final String CONTACTS_SCOPE_VALUE = "c";
  
  /**
   * Types of albums from picasa
   */
  protected static final String ALBUM_TYPE_SCRAPBOOK_VALUE = "Scrapbook";
  protected static final String ALBUM_TYPE_BUZZ_VALUE = "Buzz";

  /** Values for KIND_PARAMETER */
  private static final String ALBUM_KIND_VALUE = "album";

  /**
   * Response header whose value becomes the ETag returned with parsed data, to be sent back as
   * If-None-Match on the next call.
   */
  private static final String ETAG_HEADER = "ETag";

  /** Fields for the photos of an album */
  private static final String ALBUM_FIELDS_VALUE = "title,"
      + "entry(title,gphoto:id,gphoto:license,updated,"
      + "exif:tags(exif:time),"
      + "media:group(media:thumbnail,media:content))";

  /** Fields for the photos of a search result */
  private static final String SEARCH_FIELDS_VALUE = "title,"
      + "entry(title,gphoto:id,gphoto:albumid,gphoto:license,"
      + "author(gphoto:*),updated,"
      + "media:group(media:thumbnail,media:content))";

  /** Fields for all of the albums of a user */
  private static final String ALL_ALBUMS_FIELDS_VALUE = "author,"
      + "entry(title,gphoto:id,updated,gphoto:numphotos,gphoto:albumType,gphoto:timestamp,"
      + "media:group(media:thumbnail))";
  
  /**
   * JSON keys for the EXIF capture time; the service writes a namespaced name such as exif:time
   * with a dollar sign in place of the colon, the same pattern used by the gphoto$ and media$ keys
   * below.
   */
  private static final String EXIF_TIME_OBJECT = "exif$time";
  private static final String EXIF_TAGS_OBJECT = "exif$tags";

  /** Fields for contact list and request to obtain pictures from a given person */
  private static final String CONTACTS_FIELDS = "entry(updated,gphoto:user,author(*))";
  /**
   * Like CONTACTS_FIELDS plus the media group, so getContact can also record a thumbnail for
   * activity entries.
   */
  private static final String ACTIVITY_FIELDS = "entry(updated,gphoto:user,author(*),media:group(media:thumbnail))";

  /** Fields for the comments feed. */
  private static final String COMMENTS_FIELDS_VALUE = "entry(content,author(gphoto:*))";
  
  /**
   * Top-level object of each parsed response; a fetch fails with JSONException if it is absent.
   */
  private static final String FEED_OBJECT = "feed";
  /**
   * Array of feed entries; when it is absent the fetch methods treat the feed as having no
   * children.
   */
  private static final String ENTRY_ARRAY = "entry";
  private static final String AUTHOR_ARRAY = "author";
  /**
   * Key under which the service stores an element's text value, e.g. {"$t": "12"} for a photo
   * count of 12.
   */
  private static final String TEXT_FIELD = "$t";
  private static final String NAME_FIELD = "name";
  private static final String NAME_OBJECT = "name";
  /**
   * Pixel sizes read from thumbnail and media content entries.
   */
  private static final String WIDTH_FIELD = "width";
  private static final String HEIGHT_FIELD = "height";
  private static final String URL_FIELD = "url";
  /**
   * MIME type of a media content entry, compared with MOVIE_TYPE_VALUE in getPhoto.
   */
  private static final String TYPE_FIELD = "type";
  /**
   * Holds the user id of a contact, an activity author or a comment author.
   */
  private static final String GPHOTO_USER_OBJECT = "gphoto$user";
  private static final String GPHOTO_THUMBNAIL_OBJECT = "gphoto$thumbnail";
  private static final String MEDIA_GROUP_OBJECT = "media$group";
  private static final String MEDIA_THUMBNAIL_ARRAY = "media$thumbnail";
  private static final String MEDIA_CONTENT_OBJECT = "media$content";
  private static final String GPHOTO_ID_OBJECT = "gphoto$id";
  private static final String GPHOTO_NUMPHOTO_OBJECT = "gphoto$numphotos";
  private static final String GPHOTO_ALBUM_TYPE_OBJECT = "gphoto$albumType";
  private static final String GPHOTO_LICENSE_OBJECT = "gphoto$license";
  private static final String GPHOTO_ALBUMID_OBJECT = "gphoto$albumid";
  private static final String CONTENT_OBJECT = "content";
  private static final String TITLE_OBJECT = "title";
  private static final String UPDATED_OBJECT = "updated";

  /** Content type that marks a media entry as a video */
  private static final String MOVIE_TYPE_VALUE = "video/mpeg4";

  /** Thumbnail max size */
  private static final int THUMBNAIL_SIZE = 320;

  private static final double THUMBNAIL_ACCEPTABLE_OVERSIZE = 1.5;

  /** Use to map error messages. */
  private static final String CLIENT_LOGIN_ERROR_BADAUTH = "BadAuthentication";
  private static final String CLIENT_LOGIN_ERROR_NOTVER = "NotVerified";
  private static final String CLIENT_LOGIN_ERROR_TERMS = "TermsNotAgreed";
  private static final String CLIENT_LOGIN_ERROR_UNKNOWN = "Unknown";
  private static final String CLIENT_LOGIN_ERROR_AC_DELETED = "AccountDeleted";
  private static final String CLIENT_LOGIN_ERROR_AC_DIS = "AccountDisabled";
  private static final String CLIENT_LOGIN_ERROR_SV_DIS = "ServiceDisabled";
  private static final String CLIENT_LOGIN_ERROR_SV_UNAV = "ServiceUnavailable";
  /**
   * Maps a ClientLogin error code to an error category and the id of a localized message string;
   * the service-disabled and service-unavailable codes share one message.
   */
  private static final Map<String, Pair<ErrorType, Integer>> CLIENT_LOGIN_ERROR_MAPPING = Maps.newHashMap();
  static {
    CLIENT_LOGIN_ERROR_MAPPING.put(CLIENT_LOGIN_ERROR_BADAUTH,
        Pair.create(ErrorType.WRONG_PASSWORD, R.string.picasa_bad_authentication));
    CLIENT_LOGIN_ERROR_MAPPING.put(CLIENT_LOGIN_ERROR_NOTVER,
        Pair.create(ErrorType.ACCOUNT_PROBLEM, R.string.picasa_not_verified));
    CLIENT_LOGIN_ERROR_MAPPING.put(CLIENT_LOGIN_ERROR_TERMS,
        Pair.create(ErrorType.ACCOUNT_PROBLEM, R.string.picasa_terms_not_agreed));
    CLIENT_LOGIN_ERROR_MAPPING.put(CLIENT_LOGIN_ERROR_UNKNOWN,
        Pair.create(ErrorType.EXTERNAL, R.string.picasa_unknown_error));
    CLIENT_LOGIN_ERROR_MAPPING.put(CLIENT_LOGIN_ERROR_AC_DELETED,
        Pair.create(ErrorType.ACCOUNT_PROBLEM, R.string.picasa_account_deleted));
    CLIENT_LOGIN_ERROR_MAPPING.put(CLIENT_LOGIN_ERROR_AC_DIS,
        Pair.create(ErrorType.ACCOUNT_PROBLEM, R.string.picasa_account_disabled));
    CLIENT_LOGIN_ERROR_MAPPING.put(CLIENT_LOGIN_ERROR_SV_DIS,
        Pair.create(ErrorType.ACCOUNT_PROBLEM, R.string.picasa_service_disabled));
    CLIENT_LOGIN_ERROR_MAPPING.put(CLIENT_LOGIN_ERROR_SV_UNAV,
        Pair.create(ErrorType.EXTERNAL, R.string.picasa_service_disabled));
  }

  /**
   * Thumbnail edge lengths, largest first; getPhotoUrl relies on this descending order to take the
   * first size below the requested one, and falls back to the last entry.
   */
  private static final int[] AVAILABLE_RESOLUTIONS = {1600, 1024, 720, 512, 288, 240, 200, 128, 94};
  
  /**
   * Placeholder that buildGenericPhotoUrl writes into thumbnail URLs and getPhotoUrl replaces with
   * a concrete size.
   */
  private static final String SIZE_PATTERN = "##SIZE##";
  /**
   * Requests whose larger side is at most this many pixels get a cropped thumbnail, marked by a -c
   * suffix on the size.
   */
  private static final int NO_CROP_THRESHOLD = 400;
  
  /**
   * Supplies the HTTP client for each request and is shut down through shutdown.
   */
  private final HttpClientFactory httpClientFactory;
  /**
   * Used only to look up localized strings such as titles and error messages.
   */
  private final Context context;

  /** 
   * Constructs a new api handler for making API calls given authentication information.
   */
  public PicasaApi(Context context, HttpClientFactory httpClientFactory) {
    this.context = context;
    this.httpClientFactory = httpClientFactory;
  }

  /**
   * Shuts down the client factory that every query of this instance goes through.
   */
  public void shutdown() {
    this.httpClientFactory.shutdown();
  }

  /**
   * Helper that performs a get request, parsing the boilerplate or errors.
   */
  protected EtagedData<InputStream> executeQuery(String requestUrl, AuthenticationToken auth,
      String etag) throws Exception {
    // Sends a gzip-accepting GET, adding the token only on https URLs and the ETag as
    // If-None-Match, then turns the status code into data, a not-modified marker or a
    // ServiceException. On 200 the caller receives the open response stream and must read it.
    Preconditions.checkNotNull(requestUrl);

    HttpClient client = httpClientFactory.getHttpClient();
    HttpGet get = new HttpGet(requestUrl);

    long startTime = System.currentTimeMillis();
    MyLog.d(TAG, "GETURL " + requestUrl);
    get.addHeader("Accept-Encoding", "gzip");
    // A token passed with an http URL is simply not sent; the fetch methods build https URIs
    // whenever they hold a token, so the header is present on authenticated calls.
    if (auth != null && requestUrl.startsWith(HTTPS_PREFIX)) {
      get.addHeader("Authorization", "GoogleLogin auth=" + auth.getToken());
    }
    // A matching ETag lets the server answer 304, which is turned into notModified below.
    if (etag != null) {
      get.addHeader("If-None-Match", etag);
    }

    HttpResponse response;
    try {
      response = client.execute(get);
    } catch (Exception e) {
      // Any transport failure, such as a timeout or an unknown host, is reported as a
      // communication error carrying the exception text.
      throw new ServiceException(ErrorType.COMMUNICATION, e.toString());
    }

    MyLog.d(TAG, "***[TIME]*** Geturl: " + requestUrl + " time: "
        + (System.currentTimeMillis() - startTime));
    int status = response.getStatusLine().getStatusCode();
    // Non-200 bodies are never read, so they are drained here to let the client release the
    // connection before the switch throws or returns.
    if (status != HttpStatus.SC_OK && response.getEntity() != null) {
      response.getEntity().consumeContent();
    }
    switch (status) {
      case HttpStatus.SC_OK:
        HttpEntity responseEntity = response.getEntity();
        // A 200 response without a body is treated as a communication failure.
        if (responseEntity == null) {
          throw new ServiceException(ErrorType.COMMUNICATION, "No data in the response");
        }
        InputStream content = responseEntity.getContent();
        // Be nice enough to handle responses that were not gzip
        Header ceheader = responseEntity.getContentEncoding();
        // Accept-Encoding is only a request; the stream is wrapped only when the response's
        // Content-Encoding mentions gzip, so plain bodies still parse.
        if (ceheader != null && ceheader.getValue().contains("gzip")) {
          content = new GZIPInputStream(content);
        }
        String responseEtag = null;
        Header eTagHeader = response.getFirstHeader(ETAG_HEADER);
        if (eTagHeader != null) {
          responseEtag = eTagHeader.getValue();
        }
        // A weak validator such as W/"abc" is stored as "abc", without the W/ prefix.
        if (responseEtag != null && responseEtag.startsWith("W/")) {
          responseEtag = responseEtag.substring("W/".length());
        }
        MyLog.d(TAG, "Received " + requestUrl + " etag: " + responseEtag);
        return new EtagedData<InputStream>(responseEtag, content);
      // 403 means the token lacks access to this feed; 404 means the requested user, album or
      // photo is not there.
      case HttpStatus.SC_FORBIDDEN:
        MyLog.d(TAG, "Forbidden: " + requestUrl);
        throw new ServiceException(ErrorType.NO_PRIVILEGES,
            response.getStatusLine().getReasonPhrase());
      case HttpStatus.SC_NOT_FOUND:
        throw new ServiceException(ErrorType.NOT_AVAILABLE,
            response.getStatusLine().getReasonPhrase());
      // Only reachable when an ETag was sent; callers check isNotModified before touching the
      // data.
      case HttpStatus.SC_NOT_MODIFIED:
        MyLog.d(TAG, "Not modified: " + requestUrl);
        return EtagedData.<InputStream> notModified();
      // Any other status, including 401 and server errors, becomes a communication error with the
      // reason phrase.
      default:
        throw new ServiceException(ErrorType.COMMUNICATION,
            response.getStatusLine().getReasonPhrase());
    }
  }

  /**
   * Returns the uri of a user. The user parameter can be a personas name or userId.
   */
  protected Uri.Builder buildUserUri(String user, boolean secure) {
    Uri.Builder uri = new Uri.Builder().scheme(
        secure ? HTTPS_PROTOCOL : HTTP_PROTOCOL).encodedAuthority(
            System.getProperty(PICASA_HOST_PROPERTY, PICASA_HOST)).appendEncodedPath(
            PICASA_REQUEST_USER_PATH).appendPath(user);
    return uri;
  }

  /**
   * Fetches all of the user's albums.
   */
  public EtagedData<DataItem> getAllAlbums(String username, AuthenticationToken token, String etag)
      throws Exception {
    // Requests the user's album feed ordered by date, over https when a token is present, with
    // thumbnails near THUMBNAIL_SIZE and only the fields in ALL_ALBUMS_FIELDS_VALUE.
    Uri uri = buildUserUri(username, token != null).appendQueryParameter(RESPONSE_TYPE_PARAMETER,
        RESPONSE_TYPE_JSON_VALUE).appendQueryParameter(KIND_PARAMETER, ALBUM_KIND_VALUE)
        .appendQueryParameter(THUMBNAIL_SIZE_PARAMETER, Integer.toString(THUMBNAIL_SIZE))
        .appendQueryParameter(VERSION_PARAMETER, VERSION_VALUE).appendQueryParameter(
            FIELDS_PARAMETER, ALL_ALBUMS_FIELDS_VALUE).appendQueryParameter(ORDERBY_PARAMETER,
            "date").build();
    EtagedData<InputStream> responseStream = executeQuery(uri.toString(), token, etag);
    if (responseStream.isNotModified()) {
      return EtagedData.<DataItem> notModified();
    }
    JSONObject obj = parseJson(responseStream.getData());
    JSONObject feed = obj.getJSONObject(FEED_OBJECT);
    List<DataItem> albumList = Lists.newArrayList();
    // Falls back to the requested user name when the feed has no entries or no author.
    String name = username;
    if (feed.has(ENTRY_ARRAY)) {
      JSONArray entries = feed.getJSONArray(ENTRY_ARRAY);
      MyLog.d(TAG, "Entries " + entries.length());
      for (int i = 0; i < entries.length(); ++i) {
        JSONObject entry = entries.getJSONObject(i);
        // The photo count arrives as text, so {"$t": "0"} parses to 0 and the album is dropped
        // below; a non-numeric value throws NumberFormatException out of the whole call.
        int itemCount = Integer.parseInt(entry.getJSONObject(GPHOTO_NUMPHOTO_OBJECT).getString(
            TEXT_FIELD));
        // If the album is empty, skip it.
        if (itemCount == 0) {
          continue;
        }

        String albumId = entry.getJSONObject(GPHOTO_ID_OBJECT).getString(TEXT_FIELD);
        String title = entry.getJSONObject(TITLE_OBJECT).getString(TEXT_FIELD);
        String thumbnailUrl = findThumbnailUrl(entry.getJSONObject(MEDIA_GROUP_OBJECT).getJSONArray(
            MEDIA_THUMBNAIL_ARRAY));
        String albumUpdated = entry.getJSONObject(UPDATED_OBJECT).getString(TEXT_FIELD);
        // The album timestamp is in milliseconds and is stored below in seconds, so 1300000000000
        // becomes 1300000000.
        long albumTimestamp = entry.getJSONObject("gphoto$timestamp").getLong(TEXT_FIELD);

        Map<String, String> metadata = new HashMap<String, String>();
        
        // Turn the thumbnail URL into a generic one, so we don't need to
        // store it twice
        metadata.put("turl", buildGenericPhotoUrl(thumbnailUrl));
        // The uuid joins user and album, e.g. user bob and album 42 give /bob/42.
        metadata.put("id", albumId);
        metadata.put("uuid", "/" + username + "/" + albumId);
        // updated holds the parsed RFC 3339 date's numeric value as a decimal string.
        metadata.put("updated", Long.toString(DateTime.parseRfc3339(albumUpdated).value));
        metadata.put("published", 
            Long.toString(TimeUnit.MILLISECONDS.toSeconds(albumTimestamp)));
        metadata.put("item_count", Integer.toString(itemCount));
        // Album type is optional; only albums that report it get an atype entry.
        if (entry.has(GPHOTO_ALBUM_TYPE_OBJECT)) {
          metadata.put("atype", entry.getJSONObject(GPHOTO_ALBUM_TYPE_OBJECT).getString(TEXT_FIELD));
        }
        // account records which signed-in user fetched the item; anonymous fetches leave it out.
        if (token != null) {
          metadata.put("account", token.getUsername());
        }
        Uri albumUri = getUriForAlbum(username, albumId, token);
        // Type 2 marks album containers; album items here have null children, and getAlbum builds
        // the photo list for one album.
        albumList.add(new DataItem(2, title, albumUri, null, metadata));
      }
      // Get the name of the user
      if (feed.has(AUTHOR_ARRAY)) {
        JSONArray authors = feed.getJSONArray(AUTHOR_ARRAY);
        // The display name comes from the first author; it is read only when the feed had an
        // entries array.
        if (authors.length() > 0) {
          name = authors.getJSONObject(0).getJSONObject(NAME_OBJECT).getString(TEXT_FIELD);
        }
      }
    }
    // Wraps the albums in a type 2 item titled with the localized all-albums string and keeps the
    // response ETag for the next conditional request; a feed with no albums yields an empty child
    // array.
    return new EtagedData<DataItem>(responseStream.getEtag(), new DataItem(2,
        context.getString(R.string.picasa_all_albums, name), getUriForAllAlbums(username, token),
        albumList.toArray(new DataItem[albumList.size()]), null));
  }

  /**
   * Returns the first thumbnail whose larger side is at most 480 pixels, else the first thumbnail
   * in the list. Example: sizes 640x480 then 320x240 give the second URL, because 640 exceeds 480.
   * An empty array makes getJSONObject(0) throw JSONException.
   */
  private String findThumbnailUrl(JSONArray thumbnails) throws JSONException {
    for (int j = 0; j < thumbnails.length(); ++j) {
      JSONObject thumbnail = thumbnails.getJSONObject(j);
      int height = thumbnail.getInt(HEIGHT_FIELD);
      int width = thumbnail.getInt(WIDTH_FIELD);
      if (Math.max(width, height) <= 480) {
        return thumbnail.getString(URL_FIELD);
      }
    }
    return thumbnails.getJSONObject(0).getString(URL_FIELD);
  }

  /**
   * Fetches all the photos from the given album.
   */
  public EtagedData<DataItem> getAlbum(String username, String albumId, AuthenticationToken token,
      String etag) throws Exception {
    // Builds .../user/<user>/albumid/<albumId>/, where the empty final segment adds the trailing
    // slash; the fields selector asks for EXIF time, license and media groups that getPhoto reads.
    Uri uri = buildUserUri(username, token != null).appendPath("albumid").appendPath(
      albumId).appendPath("").appendQueryParameter(RESPONSE_TYPE_PARAMETER,
      RESPONSE_TYPE_JSON_VALUE).appendQueryParameter(THUMBNAIL_SIZE_PARAMETER,
      Integer.toString(THUMBNAIL_SIZE)).appendQueryParameter(VERSION_PARAMETER,
      VERSION_VALUE).appendQueryParameter(FIELDS_PARAMETER, ALBUM_FIELDS_VALUE).build();

    EtagedData<InputStream> responseStream = executeQuery(uri.toString(), token, etag);
    if (responseStream.isNotModified()) {
      return EtagedData.<DataItem> notModified();
    }
    JSONObject obj = parseJson(responseStream.getData());
    JSONObject feed = obj.getJSONObject(FEED_OBJECT);
    List<DataItem> photoList = null;
    if (feed.has(ENTRY_ARRAY)) {
      JSONArray entries = feed.getJSONArray(ENTRY_ARRAY);
      MyLog.d(TAG, "Entries " + entries.length());
      // photoList stays null when the feed has no entries, so an empty album yields null children
      // rather than an empty array.
      photoList = Lists.newArrayListWithExpectedSize(entries.length());
      for (int i = 0; i < entries.length(); ++i) {
        JSONObject photo = entries.getJSONObject(i);
        // The id is read outside the try, so an entry missing gphoto$id aborts the whole album
        // instead of being skipped.
        String photoId = photo.getJSONObject(GPHOTO_ID_OBJECT).getString(TEXT_FIELD);
        Uri photoUri = getUriForPhoto(username, albumId, photoId, token);
        // A photo with malformed JSON is logged and skipped; the other photos in the album still
        // load.
        try {
          DataItem retrievedPhoto = getPhoto(photo, photoUri, token, username, albumId, photoId);
          if (retrievedPhoto != null) {
            photoList.add(retrievedPhoto);
          }
        } catch (JSONException e) {
          MyLog.e(this, "Wrong JSON structure: " + photo.toString());
        }
      }
    }
    // The container title comes from the feed; its uri is rebuilt from the inputs so it matches
    // the uri getAllAlbums put on the album item.
    return new EtagedData<DataItem>(responseStream.getEtag(), new DataItem(2,
        feed.getJSONObject(TITLE_OBJECT).getString(TEXT_FIELD), getUriForAlbum(username, albumId,
            token), photoList != null ? photoList.toArray(new DataItem[photoList.size()]) : null,
        null));
  }

  /**
   * Converts a JSON object with picture information into a Photo object. Note that the uri for the
   * photo is passed as argument because the JSON response doesn't contain this information.
   */
  private DataItem getPhoto(JSONObject photo, Uri photoUri, AuthenticationToken token,
      String userId, String albumId, String photoId) throws Exception {
    // id goes into metadata while the caller's photoId builds the uuid and comments uri; both
    // callers take photoId from this same gphoto$id entry.
    String id = photo.getJSONObject(GPHOTO_ID_OBJECT).getString(TEXT_FIELD);
    String title = photo.getJSONObject(TITLE_OBJECT).getString(TEXT_FIELD);
    // Throws JSONException when the media group or its thumbnail array is missing; both callers
    // catch it and skip the entry.
    String thumbnailUrl = findThumbnailUrl(photo.getJSONObject(MEDIA_GROUP_OBJECT).getJSONArray(
        MEDIA_THUMBNAIL_ARRAY));
    // Use the original height and width instead
    String videoStream = null;
    JSONObject group = photo.getJSONObject(MEDIA_GROUP_OBJECT);

    Map<String, String> metadata = new HashMap<String, String>();
    int width = 0;
    int height = 0;
    // Entries without media content get no photo_width or photo_height keys.
    if (group.has(MEDIA_CONTENT_OBJECT)) {
      JSONArray content = group.getJSONArray(MEDIA_CONTENT_OBJECT);
      // Keeps the content entry with the greatest pixel area, and ties keep the earlier one.
      // Example: 1600x1200 then 640x480 keeps 1600 by 1200, area 1920000.
      int bestScore = 0;
      for (int j = 0; j < content.length(); ++j) {
        JSONObject object = content.getJSONObject(j);
        int imageWidth = object.getInt(WIDTH_FIELD);
        int imageHeight = object.getInt(HEIGHT_FIELD);
        if (bestScore < imageWidth * imageHeight) {
          bestScore = imageWidth * imageHeight;
          width = imageWidth;
          height = imageHeight;
        }
        String type = object.getString(TYPE_FIELD);
        // Any content of type video/mpeg4 turns the item into a video; if several match, the last
        // URL wins.
        if (type.equals(MOVIE_TYPE_VALUE)) {
          videoStream = object.getString(URL_FIELD);
        }
      }
      metadata.put("photo_width", Integer.toString(width));
      metadata.put("photo_height", Integer.toString(height));
    }

    // Turn the thumbnail URL into a generic one, so we don't need to store it twice.
    metadata.put("turl", buildGenericPhotoUrl(thumbnailUrl));
    metadata.put("id", id);
    // uuid is /user/album/photo, e.g. /bob/42/7.
    metadata.put("uuid", "/" + Joiner.on("/").join(userId, albumId, photoId));

    // Stores the internal comments uri built from the same three ids as the uuid.
    String commentsUrl = 
        UriHelper.buildCommentsUri("picasa", token, userId, albumId, photoId).toString();
    metadata.put("curi", commentsUrl);
    
    // Without a license object the item gets a localized unknown-license name and no licurl key.
    if (photo.has(GPHOTO_LICENSE_OBJECT)) {
      JSONObject license = photo.getJSONObject(GPHOTO_LICENSE_OBJECT);
      metadata.put("licname", license.getString(NAME_OBJECT));
      metadata.put("licurl", license.getString(URL_FIELD));
    } else {
      metadata.put("licname", context.getString(R.string.unknown_license));
    }

    // Retrieve the time the image was taken, if exists
    if (photo.has(EXIF_TAGS_OBJECT)) {
      // When EXIF time exists it is stored as the raw text from the feed, not parsed.
      JSONObject exif = photo.getJSONObject(EXIF_TAGS_OBJECT);
      if (exif.has(EXIF_TIME_OBJECT)) {
        metadata.put("updated", exif.getJSONObject(EXIF_TIME_OBJECT).getString(TEXT_FIELD));
      }
    }

    // Falls back to the entry's RFC 3339 updated date, stored as the parsed numeric value.
    if (!metadata.containsKey("updated")) {
      String dateTaken = photo.getJSONObject(UPDATED_OBJECT).getString(TEXT_FIELD);
      metadata.put("updated", Long.toString(DateTime.parseRfc3339(dateTaken).value));
    }

    if (token != null) {
      metadata.put("account", token.getUsername());
    }

    // Type 3 is used for still photos and type 4 for videos, which also carry the stream URL under
    // vstream.
    if (videoStream == null) {
      return new DataItem(3, title, photoUri, null, metadata);
    } else {
      metadata.put("vstream", videoStream);
      return new DataItem(4, title, photoUri, null, metadata);
    }
  }

  /**
   * Returns all the people a given user follows on Picasa (if authenticated and not specified
   * userId)
   */
  public EtagedData<DataItem> getFollowed(AuthenticationToken token, String etag) throws Exception {
    // A null token throws NullPointerException with the localized authentication-required message
    // before any request is made.
    Preconditions.checkNotNull(token, context.getString(R.string.picasa_authentication_required));
    // Contacts live under the signed-in user's feed, always over https, with kind=user and no
    // thumbnail size.
    Uri uri = buildUserUri(token.getUsername(), true).appendPath("contacts")
    .appendQueryParameter(RESPONSE_TYPE_PARAMETER, RESPONSE_TYPE_JSON_VALUE)
    .appendQueryParameter(VERSION_PARAMETER, VERSION_VALUE).appendQueryParameter(FIELDS_PARAMETER,
        CONTACTS_FIELDS).appendQueryParameter(KIND_PARAMETER, "user").build();
    EtagedData<InputStream> responseStream = executeQuery(uri.toString(), token, etag);
    if (responseStream.isNotModified()) {
      return EtagedData.<DataItem> notModified();
    }
    JSONObject obj = parseJson(responseStream.getData());
    JSONObject feed = obj.getJSONObject(FEED_OBJECT);
    DataItem[] contactList = null;
    if (feed.has(ENTRY_ARRAY)) {
      JSONArray entries = feed.getJSONArray(ENTRY_ARRAY);
      // One slot per entry; no deduplication happens here because getContact receives no seen set.
      contactList = new DataItem[entries.length()];
      for (int i = 0; i < entries.length(); ++i) {
        JSONObject entry = entries.getJSONObject(i);
        DataItem contact = getContact(entry, token, null);
        // updated is overwritten with 0 for each followed contact, replacing the date getContact
        // parsed.
        contact.getMetadata().put("updated", "0");
        contactList[i] = contact;
      }
    }
    // Type 1 wraps the contacts under the contact uri of the signed-in user.
    return new EtagedData<DataItem>(responseStream.getEtag(), new DataItem(1,
        context.getString(R.string.contacts_name, token.getUsername()), UriHelper.buildContactUri("picasa",
            token.getUsername()), contactList, null));
  }

  /**
   * Returns a subfeed with all of the contacts that recently had activity on picasa.
   */
  public EtagedData<DataItem> getActivity(AuthenticationToken token, String etag) throws Exception {
    // Same authentication check as getFollowed; the activity feed is the user's own feed with
    // kind=activity.
    Preconditions.checkNotNull(token, context.getString(R.string.picasa_authentication_required));
    Uri uri = buildUserUri(token.getUsername(), true).appendQueryParameter(RESPONSE_TYPE_PARAMETER,
        RESPONSE_TYPE_JSON_VALUE).appendQueryParameter(THUMBNAIL_SIZE_PARAMETER,
        Integer.toString(THUMBNAIL_SIZE)).appendQueryParameter(VERSION_PARAMETER, VERSION_VALUE)
        .appendQueryParameter(FIELDS_PARAMETER, ACTIVITY_FIELDS).appendQueryParameter(
            KIND_PARAMETER, "activity").build();

    EtagedData<InputStream> responseStream = executeQuery(uri.toString(), token, etag);
    if (responseStream.isNotModified()) {
      return EtagedData.<DataItem> notModified();
    }
    JSONObject obj = parseJson(responseStream.getData());
    JSONObject feed = obj.getJSONObject(FEED_OBJECT);
    DataItem[] contactList = null;
    if (feed.has(ENTRY_ARRAY)) {
      // Tracks user ids already emitted so each person appears once, at the position of their
      // first activity entry in feed order.
      Set<String> seenContacts = Sets.newHashSet();
      List<DataItem> validContacts = Lists.newArrayList();
      JSONArray entries = feed.getJSONArray(ENTRY_ARRAY);
      contactList = new DataItem[entries.length()];
      for (int i = 0; i < entries.length(); ++i) {
        JSONObject entry = entries.getJSONObject(i);
        // getContact returns null for entries without a user and for a repeated user; those are
        // dropped.
        DataItem contact = getContact(entry, token, seenContacts);
        if (contact != null) {
          validContacts.add(contact);
        }
      }
      // Replaces the presized array with the filtered list, so its length is the number of
      // distinct users.
      contactList = validContacts.toArray(new DataItem[validContacts.size()]);
    }
    return new EtagedData<DataItem>(responseStream.getEtag(), new DataItem(1,
        context.getString(R.string.contacts_name, token.getUsername()), UriHelper.buildContactUri("picasa",
            token.getUsername()), contactList, null));
  }

  /**
   * Parses the given JSON element into a contact subfeed.
   */
  private DataItem getContact(JSONObject entry, AuthenticationToken token, Set<String> seenContacts)
      throws Exception {
    // Entries without a user can't be turned into a contact
    if (!entry.has(GPHOTO_USER_OBJECT)) {
      // Returning null lets getActivity drop the entry.
      return null;
    }
    String userId = entry.getJSONObject(GPHOTO_USER_OBJECT).getString(TEXT_FIELD);
    // A user already seen in this feed is skipped; with a null set every entry is kept.
    if (seenContacts != null && seenContacts.contains(userId)) {
      return null;
    }
    String updated = entry.getJSONObject(UPDATED_OBJECT).getString(TEXT_FIELD);
    // The title is the first author's name; a missing author array throws JSONException out of the
    // calling fetch.
    String title = entry.getJSONArray(AUTHOR_ARRAY).getJSONObject(0)
        .getJSONObject(NAME_OBJECT).getString(TEXT_FIELD);

    Map<String, String> metadata = new HashMap<String, String>();
    
    // account is set unconditionally, so token must be non-null here; both callers check it before
    // the request.
    metadata.put("account", token.getUsername());
    metadata.put("id", userId);
    metadata.put("updated", Long.toString(DateTime.parseRfc3339(updated).value));

    // Only the activity fields request the media group, so contacts from getFollowed have no turl.
    if (entry.has(MEDIA_GROUP_OBJECT)) {
      JSONArray thumbnails = entry.getJSONObject(MEDIA_GROUP_OBJECT).getJSONArray(
          MEDIA_THUMBNAIL_ARRAY);
      String thumbnailUrl = findThumbnailUrl(thumbnails);
      metadata.put("turl", buildGenericPhotoUrl(thumbnailUrl));
    }
    // The user is marked seen only after all the required fields parsed.
    if (seenContacts != null) {
      seenContacts.add(userId);
    }
    // Type 5 marks a contact whose uri points at that user's album list; getContactThumbnailUrl
    // accepts only this type.
    return new DataItem(5, title, getUriForAllAlbums(userId, token), null, metadata);
  }

  /**
   * Fetches the comments of the given photo.
   */
  public EtagedData<DataItem> getComments(String userId, String albumId, String photoId,
      AuthenticationToken token, String etag) throws Exception {
    // Builds .../user/<user>/albumid/<album>/photoid/<photo> with kind=comment; no fields selector
    // is sent, so the full entries come back.
    Uri uri = buildUserUri(userId, token != null).appendPath("albumid").appendPath(albumId)
        .appendPath("photoid").appendPath(photoId).appendQueryParameter(KIND_PARAMETER, "comment")
        .appendQueryParameter(RESPONSE_TYPE_PARAMETER, RESPONSE_TYPE_JSON_VALUE)
        .appendQueryParameter(VERSION_PARAMETER, VERSION_VALUE).build();
    EtagedData<InputStream> responseStream = executeQuery(uri.toString(), token, etag);
    if (responseStream.isNotModified()) {
      return EtagedData.<DataItem> notModified();
    }
    JSONObject obj = parseJson(responseStream.getData());
    JSONObject feed = obj.getJSONObject(FEED_OBJECT);
    DataItem[] commentList = null;
    if (feed.has(ENTRY_ARRAY)) {
      JSONArray entries = feed.getJSONArray(ENTRY_ARRAY);
      commentList = new DataItem[entries.length()];
      for (int i = 0; i < entries.length(); ++i) {
        JSONObject entry = entries.getJSONObject(i);
        // Each comment needs content, a first author with user id, name and thumbnail, and an
        // updated date; any missing piece throws and fails the whole call.
        String text = entry.getJSONObject(CONTENT_OBJECT).getString(TEXT_FIELD);
        JSONObject author = entry.getJSONArray(AUTHOR_ARRAY).getJSONObject(0);
        String authorId = author.getJSONObject(GPHOTO_USER_OBJECT).getString(TEXT_FIELD);
        String authorName = author.getJSONObject(NAME_OBJECT).getString(TEXT_FIELD);
        String thumbnailUrl = author.getJSONObject(GPHOTO_THUMBNAIL_OBJECT).getString(TEXT_FIELD);
        // Example for the timestamp below: a parsed value of 1300000000500 divided by 1000 gives
        // 1300000000, since integer division drops the remainder.
        String updated = entry.getJSONObject(UPDATED_OBJECT).getString(TEXT_FIELD);
        // Timestamp in seconds
        long timestamp = DateTime.parseRfc3339(updated).value / TimeUnit.SECONDS.toMillis(1L);

        Map<String, String> metadata = Maps.newHashMap();
        metadata.put("authorname", authorName);
        // The author's thumbnail URL is stored as is, without the size placeholder, so getPhotoUrl
        // returns it unchanged.
        metadata.put("turl", thumbnailUrl);
        metadata.put("timestamp", Long.toString(timestamp));
        // Type 6 holds the comment text as its title and links to the author's album list.
        commentList[i] = new DataItem(6, text, getUriForAllAlbums(authorId, token), null, metadata);
      }
    }
    // The container uses a fixed English title and the same comments uri that getPhoto stores
    // under curi.
    return new EtagedData<DataItem>(responseStream.getEtag(), new DataItem(1, "Comments",
        UriHelper.buildCommentsUri("picasa", token, userId, albumId, photoId), commentList, null));
  }

  /**
   * Does a search. The original parameters are given in the input so that they can be passed to the
   * this feed.
   */
  public EtagedData<DataItem> doSearch(Uri requestUri, AuthenticationToken token, String etag)
      throws Exception {
    // Build the request
    if (token == null) {
      // Without a token no request is sent: an empty type 2 result with no ETag is returned under
      // the caller's uri.
      return new EtagedData<DataItem>(null,
          new DataItem(2, "Search", requestUri, new DataItem[0], null));
    }
    // Searches the cross-user feed over https with fields that add the album id and author user id
    // each hit needs.
    Uri.Builder requestBuilder = new Uri.Builder().scheme(token != null ? HTTPS_PROTOCOL : HTTP_PROTOCOL)
        .encodedAuthority(System.getProperty(PICASA_HOST_PROPERTY, PICASA_HOST))
        .appendEncodedPath(PICASA_REQUEST_ALL_PATH).appendQueryParameter(
        RESPONSE_TYPE_PARAMETER, RESPONSE_TYPE_JSON_VALUE).appendQueryParameter(
        THUMBNAIL_SIZE_PARAMETER, Integer.toString(THUMBNAIL_SIZE)).appendQueryParameter(
        VERSION_PARAMETER, VERSION_VALUE).appendQueryParameter(FIELDS_PARAMETER,
        SEARCH_FIELDS_VALUE);
    // The caller's max_results, order and text arguments are copied to max-results, orderby and q;
    // a missing text sends no query term.
    if (requestUri.getQueryParameter("max_results") != null) {
      requestBuilder.appendQueryParameter(MAX_RESULTS_PARAMETER,
          requestUri.getQueryParameter("max_results"));
    } else {
      // Default to 200 results.
      requestBuilder.appendQueryParameter(MAX_RESULTS_PARAMETER, "200");
    }
    if (requestUri.getQueryParameter("order") != null) {
      requestBuilder.appendQueryParameter(ORDERBY_PARAMETER,
          requestUri.getQueryParameter("order"));
    }
    if (requestUri.getQueryParameter("text") != null) {
      requestBuilder.appendQueryParameter(QUERY_PARAMETER,
          requestUri.getQueryParameter("text"));
    }
    // Example: scope=user&user=bob sends psc=F&uname=bob; scope=contacts sends psc=c; a missing or
    // other scope searches the signed-in user with psc=S.
    String scope = requestUri.getQueryParameter("scope");
    if ("contacts".equals(scope)) {
      requestBuilder.appendQueryParameter(SCOPE_PARAMETER, CONTACTS_SCOPE_VALUE);
    } else if ("user".equals(scope)) {
      requestBuilder.appendQueryParameter(SCOPE_PARAMETER, USER_SCOPE_VALUE).appendQueryParameter(
          USER_PARAMETER, requestUri.getQueryParameter("user"));
    } else {
      requestBuilder.appendQueryParameter(SCOPE_PARAMETER, ME_SCOPE_VALUE);
    }
    // Searches with a date range return an empty result.
    if (requestUri.getQueryParameter("start_date") != null 
        || requestUri.getQueryParameter("end_date") != null) {
      // The request is already built at this point, but nothing is sent; the empty result keeps
      // the caller's uri and a null ETag.
      return new EtagedData<DataItem>(null, new DataItem(2, "search", requestUri,
          new DataItem[0], null));
    }

    Uri uri = requestBuilder.build();
    EtagedData<InputStream> responseStream = executeQuery(uri.toString(), token, etag);
    if (responseStream.isNotModified()) {
      return EtagedData.<DataItem> notModified();
    }
    JSONObject obj = parseJson(responseStream.getData());
    JSONObject feed = obj.getJSONObject(FEED_OBJECT);
    List<DataItem> photoList = Lists.newArrayList();
    if (feed.has(ENTRY_ARRAY)) {
      JSONArray entries = feed.getJSONArray(ENTRY_ARRAY);
      for (int i = 0; i < entries.length(); ++i) {
        JSONObject photo = entries.getJSONObject(i);
        // Ids are read outside the try, so an entry missing its id, album id or first author's
        // user aborts the whole search.
        String photoId = photo.getJSONObject(GPHOTO_ID_OBJECT).getString(TEXT_FIELD);
        String albumId = photo.getJSONObject(GPHOTO_ALBUMID_OBJECT).getString(TEXT_FIELD);
        String userId = photo.getJSONArray(AUTHOR_ARRAY).getJSONObject(0).getJSONObject(
            GPHOTO_USER_OBJECT).getString(TEXT_FIELD);
        try {
          // Every hit gets the same generic search uri; its identity lives in the uuid and id
          // metadata.
          DataItem retrievedPhoto = getPhoto(photo, UriHelper.buildDataUri("picasa", "search"), 
              token, userId, albumId, photoId);
          if (retrievedPhoto != null) {
            photoList.add(retrievedPhoto);
          }
        } catch (JSONException e) {
          MyLog.e(this, "Wrong JSON structure: " + photo.toString());
        }
      }
    }

    // The title is the feed's own title and the uri is the caller's request uri, unchanged.
    return new EtagedData<DataItem>(responseStream.getEtag(), new DataItem(2,
        feed.getJSONObject(TITLE_OBJECT).getString(TEXT_FIELD), requestUri, photoList.toArray(new DataItem[photoList
            .size()]), null));
  }

  /**
   * Builds a thumbnail URL for the photo using the largest available size that is smaller than
   * the larger of the given width and height. Small sizes are cropped.
   *
   * @param photo The photo object
   * @param desiredWidth
   * @param desiredHeight
   */
  public String getPhotoUrl(DataItem photo, int desiredWidth, int desiredHeight) {
    // Returns null for items without a generic thumbnail URL, such as contacts from getFollowed.
    String baseUrl = photo.getMetadata().get("turl");
    if (baseUrl == null) {
      return null;
    }
    return getPhotoUrl(baseUrl, desiredWidth, desiredHeight);
  }

  public String getPhotoUrl(String thumbnailUrl, int desiredWidth, int desiredHeight) {
    // Find the max dimension and compare it to our list of thumbnails
    int maxSize = Math.max(desiredWidth, desiredHeight);
    // Walks sizes from largest to smallest and takes the first strictly below the larger requested
    // side. Example: 800x600 gives 720 uncropped, since 800 exceeds 400; 300x200 gives 288-c,
    // cropped; 1024x768 skips 1024 because it is not below 1024 and gives 720.
    for (int index : AVAILABLE_RESOLUTIONS) {
      if (index < maxSize) {
        // Convert the size on the URL with the one desired
        if (maxSize > NO_CROP_THRESHOLD) {
          return thumbnailUrl.replace(SIZE_PATTERN, Integer.toString(index));          
        } else {
          return thumbnailUrl.replace(SIZE_PATTERN, Integer.toString(index) + "-c");
        }
      }
    }

    // On failure, return the smallest thumbnail URL as a last resort,
    int lastPos = AVAILABLE_RESOLUTIONS.length - 1;
    // Reached when the larger side is 94 or less, e.g. 50x50 gives size 94 with no crop suffix.
    return thumbnailUrl.replace(SIZE_PATTERN, 
        Integer.toString(AVAILABLE_RESOLUTIONS[lastPos]));
  }

  public String getContactThumbnailUrl(DataItem contact) {
    // Throws IllegalArgumentException for any item that is not type 5, and returns null when the
    // contact has no thumbnail.
    Preconditions.checkArgument(contact.getType() == 5);
    return contact.getMetadata().get("turl");
  }

  protected JSONObject parseJson(InputStream input) throws Exception {
    // Reads the whole stream into memory and decodes it with the platform default charset; a body
    // that is not a JSON object throws JSONException.
    byte[] data = ServiceHelper.readAllFromStream(input);
    JSONObject obj = new JSONObject(new JSONTokener(new String(data)));
    return obj;
  }

  /**
   * Turns a size-specific thumbnail URL into a template by replacing the first /s320 segment with
   * /s##SIZE##. Example: .../abc/s320/pic.jpg becomes .../abc/s##SIZE##/pic.jpg. The match is on
   * /s320 because THUMBNAIL_SIZE is sent as thumbsize; a URL without that segment is returned
   * unchanged and keeps its fixed size.
   */
  private String buildGenericPhotoUrl(String picasaUrl) {
    // Replace the size segment of the URL with the size pattern
    int parametersIndex = picasaUrl.indexOf("/s320");
    if (parametersIndex != -1) {
      return picasaUrl.substring(0, parametersIndex) + "/s" + SIZE_PATTERN 
          + picasaUrl.substring(picasaUrl.indexOf("/", parametersIndex + 1));
      
    } else {
      return picasaUrl;
    }
  }

  // Build the internal URIs that identify picasa users, albums and photos.
  private static Uri getUriForAllAlbums(String username, AuthenticationToken accountName) {
    // Internal uri for one user's album list; contacts and comment authors point at the same form.
    return UriHelper.buildDataUri("picasa", accountName, username);
  }

  /**
   * Internal uri of one album; getAllAlbums and getAlbum both use it so the album item and the
   * fetched album match.
   */
  private static Uri getUriForAlbum(String username, String albumId, AuthenticationToken accountName) {
    return UriHelper.buildDataUri("picasa", accountName, username, albumId);
  }

  /**
   * Internal uri of one photo inside an album, used for album photos; search hits use a shared
   * search uri instead.
   */
  private static Uri getUriForPhoto(String username, String albumId, String photoId,
      AuthenticationToken accountName) {
    return UriHelper.buildDataUri("picasa", accountName, username, albumId, photoId);
  }
}
