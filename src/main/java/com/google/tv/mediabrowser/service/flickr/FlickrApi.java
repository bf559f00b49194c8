package com.google.tv.mediabrowser.service.flickr;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;
import android.util.Pair;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.tv.mediabrowser.MyLog;
import com.google.tv.mediabrowser.R;
import com.google.tv.mediabrowser.UriHelper;
import com.google.tv.mediabrowser.data.ErrorCode.ErrorType;
import com.google.tv.mediabrowser.service.AuthenticationToken;
import com.google.tv.mediabrowser.service.DataItem;
import com.google.tv.mediabrowser.service.ServiceException;
import com.google.tv.mediabrowser.service.helper.HttpClientFactory;
import com.google.tv.mediabrowser.service.helper.ServiceHelper;
import com.google.tv.mediabrowser.service.metadata.ItemInfo;
import com.google.tv.mediabrowser.service.metadata.ItemKey;

import java.io.InputStream;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A class that talks directly to the Flickr REST API (in its JSON form), signing the requests of
 * an account with OAuth 1.0a, and turns the responses into data items.
 */
public class FlickrApi {
  private static final String TAG = "FlickrApi";

  /**
   * Setting that points every Flickr host (REST, sign-in pages, images) at one server, for example
   * "http://127.0.0.1:8080". Unset, each host is reached at its real address.
   */
  public static final String BASE_PROPERTY = "com.google.tv.mediabrowser.flickr.base";

  /** The key and secret of this application, as registered with Flickr. */
  public static final String API_KEY = "mediabrowser-flickr-key";
  public static final String API_SECRET = "mediabrowser-flickr-secret";

  private static final String API_HOST = "api.flickr.com";
  private static final String WWW_HOST = "www.flickr.com";
  private static final String REST_PATH = "/services/rest/";
  private static final String REQUEST_TOKEN_PATH = "/services/oauth/request_token";
  private static final String AUTHORIZE_PATH = "/services/oauth/authorize";
  private static final String ACCESS_TOKEN_PATH = "/services/oauth/access_token";

  /** Flickr sends the browser here after the sign-in; FlickrLoginActivity catches it. */
  private static final String CALLBACK_URL = "mediabrowser://127.0.0.1/flickr";

  /** Extra value of an account's token that holds its OAuth token secret. */
  private static final String TOKEN_SECRET = "secret";

  /** Extras asked for every photo listed. */
  private static final String PHOTO_EXTRAS = "license,date_upload,last_update,o_dims,media";

  private static final String SERVICE = FlickrDataService.SERVICE_NAME;

  private static final SecureRandom random = new SecureRandom();

  private final HttpClientFactory httpClientFactory;
  private final Context context;

  /** Licence id to name and url, read from R.raw.flickr_licenses on first use. */
  private Map<String, Pair<String, String>> licenses;

  public FlickrApi(Context context, HttpClientFactory httpClientFactory) {
    this.context = context;
    this.httpClientFactory = httpClientFactory;
  }

  /**
   * Shutting down the factory affects every client it handed out. No further queries should
   * follow.
   */
  public void shutdown() {
    httpClientFactory.shutdown();
  }

  /**
   * Returns the base address of a Flickr host, the setting when set.
   */
  private static String base(String host) {
    return System.getProperty(BASE_PROPERTY, "https://" + host);
  }

  /**
   * Performs a get request and returns the body's stream, which the caller reads and closes. Any
   * answer other than 200 becomes a ServiceException.
   */
  public InputStream executeQuery(String url) throws Exception {
    MyLog.d(TAG, "GETURL " + url);
    HttpResponse response;
    try {
      response = httpClientFactory.getHttpClient().execute(new HttpGet(url));
    } catch (Exception e) {
      throw new ServiceException(ErrorType.COMMUNICATION, e.toString());
    }
    if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
      // Releases the pooled connection.
      response.getEntity().consumeContent();
      throw new ServiceException(ErrorType.COMMUNICATION,
          response.getStatusLine().getReasonPhrase());
    }
    return response.getEntity().getContent();
  }

  /**
   * OAuth's percent-encoding: all but letters, digits and "-._~" is encoded.
   */
  private static String encode(String value) throws Exception {
    return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A")
        .replace("%7E", "~");
  }

  /**
   * Returns the url with the given parameters and the OAuth 1.0a ones, signed with HMAC-SHA1 by
   * the application's secret and the given token secret.
   */
  private static String signUrl(String url, Map<String, String> params, String token,
      String tokenSecret) throws Exception {
    TreeMap<String, String> all = new TreeMap<String, String>(params);
    all.put("oauth_consumer_key", API_KEY);
    all.put("oauth_nonce", Long.toHexString(random.nextLong()));
    all.put("oauth_signature_method", "HMAC-SHA1");
    all.put("oauth_timestamp", Long.toString(System.currentTimeMillis() / 1000));
    all.put("oauth_version", "1.0");
    if (token != null) {
      all.put("oauth_token", token);
    }
    String query = toQuery(all);
    Mac mac = Mac.getInstance("HmacSHA1");
    mac.init(new SecretKeySpec((encode(API_SECRET) + "&" + encode(tokenSecret)).getBytes("UTF-8"),
        "HmacSHA1"));
    byte[] signature = mac.doFinal(("GET&" + encode(url) + "&" + encode(query)).getBytes("UTF-8"));
    return url + "?" + query + "&oauth_signature="
        + encode(Base64.encodeToString(signature, Base64.NO_WRAP));
  }

  /**
   * Joins the parameters in their map's order, each name and value encoded. Parameters without a
   * value are left out.
   */
  private static String toQuery(Map<String, String> params) throws Exception {
    StringBuilder query = new StringBuilder();
    for (Map.Entry<String, String> param : params.entrySet()) {
      if (param.getValue() == null) {
        continue;
      }
      if (query.length() > 0) {
        query.append('&');
      }
      query.append(encode(param.getKey())).append('=').append(encode(param.getValue()));
    }
    return query.toString();
  }

  /**
   * Reads an answer of the sign-in steps, a form-encoded body.
   */
  private static Map<String, String> parseForm(InputStream stream) throws Exception {
    Uri uri = Uri.parse("?" + new String(ServiceHelper.readAllFromStream(stream), "UTF-8"));
    Map<String, String> values = Maps.newHashMap();
    for (String name : uri.getQueryParameterNames()) {
      values.put(name, uri.getQueryParameter(name));
    }
    return values;
  }

  /**
   * The first sign-in step: returns the request token and its secret.
   */
  public Pair<String, String> getRequestToken() throws Exception {
    Map<String, String> params = Maps.newHashMap();
    params.put("oauth_callback", CALLBACK_URL);
    Map<String, String> answer = parseForm(executeQuery(
        signUrl(base(WWW_HOST) + REQUEST_TOKEN_PATH, params, null, "")));
    return Pair.create(answer.get("oauth_token"), answer.get("oauth_token_secret"));
  }

  /**
   * Returns the page where the user lets this application read their photos.
   */
  public String getLoginUrl(Pair<String, String> requestToken) throws Exception {
    return base(WWW_HOST) + AUTHORIZE_PATH + "?perms=read&oauth_token="
        + encode(requestToken.first);
  }

  /**
   * The last sign-in step: trades the request token and the verifier for the account's token.
   * Its extra values hold the user's nsid and the token secret.
   */
  public AuthenticationToken getToken(Pair<String, String> requestToken, String verifier)
      throws Exception {
    Map<String, String> params = Maps.newHashMap();
    params.put("oauth_verifier", verifier);
    Map<String, String> answer = parseForm(executeQuery(signUrl(base(WWW_HOST) + ACCESS_TOKEN_PATH,
        params, requestToken.first, requestToken.second)));
    HashMap<String, String> extraValues = Maps.newHashMap();
    extraValues.put(FlickrDataService.NSID, answer.get("user_nsid"));
    extraValues.put(TOKEN_SECRET, answer.get("oauth_token_secret"));
    return new AuthenticationToken(answer.get("username"), answer.get("oauth_token"),
        extraValues);
  }

  /**
   * Calls a REST method, signed when there is a token, and returns its answer. Flickr's error
   * answer becomes a ServiceException.
   *
   * @param params names and values, alternating
   */
  private JSONObject callMethod(String method, AuthenticationToken token, String... params)
      throws Exception {
    Map<String, String> all = new TreeMap<String, String>();
    all.put("method", method);
    all.put("format", "json");
    all.put("nojsoncallback", "1");
    for (int i = 0; i < params.length; i += 2) {
      all.put(params[i], params[i + 1]);
    }
    String url;
    if (token != null) {
      url = signUrl(base(API_HOST) + REST_PATH, all, token.getToken(),
          token.getExtraValues().get(TOKEN_SECRET));
    } else {
      all.put("api_key", API_KEY);
      url = base(API_HOST) + REST_PATH + "?" + toQuery(all);
    }
    JSONObject answer = new JSONObject(
        new String(ServiceHelper.readAllFromStream(executeQuery(url)), "UTF-8"));
    if (!"ok".equals(answer.optString("stat"))) {
      throw new ServiceException(ErrorType.EXTERNAL,
          "Flickr error " + answer.optInt("code") + ": " + answer.optString("message"));
    }
    return answer;
  }

  /**
   * Returns the named array, or an empty one where Flickr leaves it out.
   */
  private static JSONArray getArray(JSONObject object, String name) {
    JSONArray array = object.optJSONArray(name);
    return array != null ? array : new JSONArray();
  }

  /**
   * Returns the address of a photo's image, without the size suffix and extension.
   */
  private static String getImageBase(String farm, String server, String id, String secret) {
    return base("farm" + farm + ".staticflickr.com") + "/" + server + "/" + id + "_" + secret;
  }

  private synchronized Pair<String, String> getLicense(String id) throws Exception {
    if (licenses == null) {
      licenses = Maps.newHashMap();
      JSONArray list = new JSONObject(new String(ServiceHelper.readAllFromStream(
          context.getResources().openRawResource(R.raw.flickr_licenses)), "UTF-8"))
          .getJSONObject("licenses").getJSONArray("license");
      for (int i = 0; i < list.length(); i++) {
        JSONObject license = list.getJSONObject(i);
        licenses.put(license.getString("id"),
            Pair.create(license.getString("name"), license.getString("url")));
      }
    }
    return licenses.get(id);
  }

  /**
   * Converts a photo of Flickr's standard photo answer, with PHOTO_EXTRAS, into a photo or a
   * video item.
   */
  private DataItem getPhoto(JSONObject photo, String owner, Uri uri, AuthenticationToken token)
      throws Exception {
    String id = photo.getString("id");
    String imageBase = getImageBase(photo.getString("farm"), photo.getString("server"), id,
        photo.getString("secret"));
    HashMap<String, String> metadata = Maps.newHashMap();
    metadata.put("id", id);
    metadata.put("turl", imageBase + "_m.jpg");
    metadata.put("purl", imageBase + ".jpg");
    // The large size exists only for large originals; the medium one always does.
    metadata.put("pbpurl", imageBase + "_b.jpg");
    // The original's size comes only where its owner lets it be seen.
    if (photo.has("o_width")) {
      metadata.put("photo_width", photo.getString("o_width"));
      metadata.put("photo_height", photo.getString("o_height"));
    }
    metadata.put("curi", UriHelper.buildCommentsUri(SERVICE, token, id).toString());
    Pair<String, String> license = getLicense(photo.getString("license"));
    if (license != null) {
      metadata.put("licname", license.first);
      metadata.put("licurl", license.second);
    } else {
      metadata.put("licname", context.getString(R.string.unknown_license));
    }
    metadata.put("updated", Long.toString(TimeUnit.SECONDS.toMillis(photo.getLong("lastupdate"))));
    metadata.put("published", photo.getString("dateupload"));
    if (token != null) {
      metadata.put("account", token.getUsername());
    }
    if ("video".equals(photo.optString("media"))) {
      metadata.put("vstream", base(WWW_HOST) + "/photos/" + owner + "/" + id + "/play/site/"
          + photo.getString("secret") + "/");
      return new DataItem(4, photo.getString("title"), uri, null, metadata);
    }
    return new DataItem(3, photo.getString("title"), uri, null, metadata);
  }

  /**
   * Fetches the sets of a user.
   */
  public DataItem getAllPhotosets(String nsid, AuthenticationToken token) throws Exception {
    JSONArray sets = getArray(callMethod("flickr.photosets.getList", token, "user_id", nsid)
        .getJSONObject("photosets"), "photoset");
    // The folder takes the owner's name where the sets tell it.
    String name = nsid;
    DataItem[] children = new DataItem[sets.length()];
    for (int i = 0; i < sets.length(); i++) {
      JSONObject set = sets.getJSONObject(i);
      String setId = set.getString("id");
      name = set.optString("username", name);
      HashMap<String, String> metadata = Maps.newHashMap();
      metadata.put("id", setId);
      // A set's farm, server and secret are those of its primary photo.
      metadata.put("turl", getImageBase(set.getString("farm"), set.getString("server"),
          set.getString("primary"), set.getString("secret")) + "_m.jpg");
      metadata.put("updated",
          Long.toString(TimeUnit.SECONDS.toMillis(set.getLong("date_update"))));
      metadata.put("published", set.getString("date_create"));
      if (token != null) {
        metadata.put("account", token.getUsername());
      }
      children[i] = new DataItem(2, set.getJSONObject("title").getString("_content"),
          UriHelper.buildDataUri(SERVICE, token, nsid, setId), null, metadata);
    }
    return new DataItem(2, name, UriHelper.buildDataUri(SERVICE, token, nsid), children, null);
  }

  /**
   * Fetches the photos and videos of a set.
   */
  public DataItem getPhotoset(String owner, String setId, AuthenticationToken token)
      throws Exception {
    JSONObject set = callMethod("flickr.photosets.getPhotos", token, "photoset_id", setId,
        "user_id", owner, "extras", PHOTO_EXTRAS, "media", "all").getJSONObject("photoset");
    JSONArray photos = getArray(set, "photo");
    DataItem[] children = new DataItem[photos.length()];
    for (int i = 0; i < photos.length(); i++) {
      JSONObject photo = photos.getJSONObject(i);
      children[i] = getPhoto(photo, owner,
          UriHelper.buildDataUri(SERVICE, token, owner, setId, photo.getString("id")), token);
    }
    return new DataItem(2, set.getString("title"),
        UriHelper.buildDataUri(SERVICE, token, owner, setId), children, null);
  }

  /**
   * Fetches the latest photos and videos of a user, at most pageSize.
   */
  public DataItem getPhotostream(String nsid, int pageSize, AuthenticationToken token)
      throws Exception {
    JSONArray photos = getArray(callMethod("flickr.people.getPhotos", token, "user_id", nsid,
        "per_page", Integer.toString(pageSize), "extras", PHOTO_EXTRAS)
        .getJSONObject("photos"), "photo");
    DataItem[] children = new DataItem[photos.length()];
    for (int i = 0; i < photos.length(); i++) {
      JSONObject photo = photos.getJSONObject(i);
      children[i] = getPhoto(photo, nsid,
          UriHelper.buildPhotostreamUri(SERVICE, token, nsid, photo.getString("id")), token);
    }
    return new DataItem(2, context.getString(R.string.flickr_photostream),
        UriHelper.buildPhotostreamUri(SERVICE, token, nsid), children, null);
  }

  /**
   * Fetches the comments of a photo.
   */
  public DataItem getComments(String photoId, AuthenticationToken token) throws Exception {
    JSONArray comments = getArray(callMethod("flickr.photos.comments.getList", token,
        "photo_id", photoId).getJSONObject("comments"), "comment");
    DataItem[] children = new DataItem[comments.length()];
    for (int i = 0; i < comments.length(); i++) {
      JSONObject comment = comments.getJSONObject(i);
      String author = comment.getString("author");
      HashMap<String, String> metadata = Maps.newHashMap();
      metadata.put("authorname", comment.getString("authorname"));
      // Timestamp in seconds. Users without an icon of their own get Flickr's default one.
      metadata.put("timestamp", comment.getString("datecreate"));
      metadata.put("turl", comment.getInt("iconserver") > 0
          ? base("farm" + comment.getString("iconfarm") + ".staticflickr.com") + "/"
              + comment.getString("iconserver") + "/buddyicons/" + author + ".jpg"
          : base(WWW_HOST) + "/images/buddyicon.gif");
      children[i] = new DataItem(6, comment.getString("_content"),
          UriHelper.buildDataUri(SERVICE, token, author), null, metadata);
    }
    return new DataItem(1, "Comments", UriHelper.buildCommentsUri(SERVICE, token, photoId),
        children, null);
  }

  /**
   * Fetches the contacts of the account.
   */
  public DataItem getContacts(AuthenticationToken token) throws Exception {
    JSONArray contacts = getArray(callMethod("flickr.contacts.getList", token)
        .getJSONObject("contacts"), "contact");
    DataItem[] children = new DataItem[contacts.length()];
    for (int i = 0; i < contacts.length(); i++) {
      JSONObject contact = contacts.getJSONObject(i);
      String nsid = contact.getString("nsid");
      HashMap<String, String> metadata = Maps.newHashMap();
      metadata.put("id", nsid);
      metadata.put("account", token.getUsername());
      children[i] = new DataItem(5, contact.getString("username"),
          UriHelper.buildDataUri(SERVICE, token, nsid), null, metadata);
    }
    return new DataItem(1, context.getString(R.string.flickr_all_contacts),
        UriHelper.buildContactUri(SERVICE, token.getUsername()), children, null);
  }

  /**
   * Returns, for each contact with recent uploads, the thumbnail of the latest one and its time.
   */
  public List<Pair<ItemKey, ItemInfo>> getContactInfo(AuthenticationToken token)
      throws Exception {
    JSONArray photos = getArray(callMethod("flickr.photos.getContactsPhotos", token,
        "count", "50", "single_photo", "1", "extras", "date_upload").getJSONObject("photos"),
        "photo");
    List<Pair<ItemKey, ItemInfo>> infos = Lists.newArrayList();
    long now = System.currentTimeMillis();
    for (int i = 0; i < photos.length(); i++) {
      JSONObject photo = photos.getJSONObject(i);
      String thumbnailUrl = getImageBase(photo.getString("farm"), photo.getString("server"),
          photo.getString("id"), photo.getString("secret")) + "_m.jpg";
      infos.add(Pair.create(new ItemKey(photo.getString("owner"), token.getUsername()),
          new ItemInfo(thumbnailUrl, TimeUnit.SECONDS.toMillis(photo.getLong("dateupload")),
              now)));
    }
    return infos;
  }

  /**
   * Searches the account's photos ("me", the default scope), its contacts' photos ("contacts") or
   * a user's ("user"). The request's dates are in milliseconds.
   */
  public DataItem doSearch(Uri requestUri, AuthenticationToken token) throws Exception {
    // Without an account there is nothing of one's own to search.
    if (token == null) {
      return new DataItem(2, "Search", requestUri, new DataItem[0], null);
    }
    String scope = requestUri.getQueryParameter("scope");
    String maxResults = requestUri.getQueryParameter("max_results");
    JSONArray photos = getArray(callMethod("flickr.photos.search", token,
        "user_id", "user".equals(scope) ? requestUri.getQueryParameter("user") : "me",
        "contacts", "contacts".equals(scope) ? "all" : null,
        "text", requestUri.getQueryParameter("text"),
        "min_taken_date", toSeconds(requestUri.getQueryParameter("start_date")),
        "max_taken_date", toSeconds(requestUri.getQueryParameter("end_date")),
        "per_page", maxResults != null ? maxResults : "200",
        "extras", PHOTO_EXTRAS).getJSONObject("photos"), "photo");
    DataItem[] children = new DataItem[photos.length()];
    for (int i = 0; i < photos.length(); i++) {
      JSONObject photo = photos.getJSONObject(i);
      String owner = photo.getString("owner");
      children[i] = getPhoto(photo, owner,
          UriHelper.buildPhotostreamUri(SERVICE, token, owner, photo.getString("id")), token);
    }
    return new DataItem(2, "Search", requestUri, children, null);
  }

  private static String toSeconds(String millis) {
    return millis == null ? null : Long.toString(Long.parseLong(millis) / 1000);
  }

  /**
   * Returns the nsid of the user whose Flickr web address is given.
   */
  public String findUserByUrl(String url) throws Exception {
    return callMethod("flickr.urls.lookupUser", null, "url", url).getJSONObject("user")
        .getString("id");
  }
}
