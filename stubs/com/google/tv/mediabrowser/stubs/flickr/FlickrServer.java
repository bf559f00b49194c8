/*
 * Stand-in for the Flickr server, on 127.0.0.1 (plain JDK). It answers the REST methods the app
 * calls in Flickr's JSON form, serves image bytes (resized to the size the address asks) and
 * videos, and does the three OAuth 1.0a sign-in steps, checking each request's HMAC-SHA1
 * signature against FlickrApi's key and secret. The authorize page signs in the user given to the
 * server and sends the browser straight on to the callback with a verifier.
 *
 * It serves a folder: one subfolder per user (named by the username), in it one subfolder per set
 * holding image and video files; files directly in a user's folder are in the photostream only.
 * Plain files, all optional: "contacts" in a user's folder, one username a line; "license" in a
 * user's folder, the Flickr licence id of the user's photos (default 0); "<file>.comments" beside
 * a photo, one comment a line as "username: text".
 */
package com.google.tv.mediabrowser.stubs.flickr;

import com.google.tv.mediabrowser.service.flickr.FlickrApi;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * One HTTP context hands every request to handle, which routes by path: REST calls pass through
 * user, which resolves the caller from an access token or the bare API key, and then rest; the
 * OAuth steps move a token from requestTokens into accessTokens; image and video addresses are
 * found by findPhoto and checked against secret. Ids, secrets and nsids are hashes of relative
 * paths and usernames, recomputed from the folder tree on every request. An exception escaping
 * handle becomes a 500 answer with its text.
 */
public class FlickrServer {

  private static final Pattern IMAGE_PATH =
      Pattern.compile("/\\d+/(\\d+)_([0-9a-f]+)(?:_([stmnzcb]))?\\.jpg");
  private static final Pattern VIDEO_PATH =
      Pattern.compile("/photos/[^/]+/(\\d+)/play/site/([0-9a-f]+)/");
  private static final String[] SIZE_SUFFIXES = {"s", "t", "m", "n", "", "z", "c", "b"};
  private static final int[] SIZES = {75, 100, 240, 320, 500, 640, 800, 1024};

  private final File root;
  private final String signedInUser;
  private final HttpServer server;
  private final SecureRandom random = new SecureRandom();
  /** Request token to {secret, callback, verifier, user}. */
  private final Map<String, String[]> requestTokens = new ConcurrentHashMap<String, String[]>();
  /** Access token to {secret, user}. */
  private final Map<String, String[]> accessTokens = new ConcurrentHashMap<String, String[]>();

  /** One photo or video: its file and its user's folder. */
  private static class Photo {
    final File file;
    final File user;

    Photo(File file, File user) {
      this.file = file;
      this.user = user;
    }
  }

  public FlickrServer(File root, int port, String signedInUser) throws IOException {
    this.root = root;
    this.signedInUser = signedInUser;
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", exchange -> {
      try {
        handle(exchange);
      } catch (Exception e) {
        send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
      }
    });
  }

  public void start() {
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  private void handle(HttpExchange exchange) throws Exception {
    String path = exchange.getRequestURI().getPath();
    Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
    String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + path;
    Matcher image = IMAGE_PATH.matcher(path);
    Matcher video = VIDEO_PATH.matcher(path);
    // Every REST answer is plain JSON with status 200, errors included, whatever format or
    // nojsoncallback say, whereas Flickr wraps format=json output in a jsonFlickrApi callback
    // unless nojsoncallback=1.
    if (path.equals("/services/rest/")) {
      Object answer;
      try {
        answer = rest(params.get("method"), params, user(url, params));
      } catch (FlickrError e) {
        answer = map("stat", "fail", "code", e.code, "message", e.getMessage());
      }
      send(exchange, 200, "application/json", json(answer).getBytes(StandardCharsets.UTF_8));
    } else if (path.equals("/services/oauth/request_token")) {
      if (!signed(url, params, "") || params.get("oauth_callback") == null) {
        send(exchange, 401, "text/plain", bytes("oauth_problem=signature_invalid"));
        return;
      }
      String token = randomHex();
      String secret = randomHex();
      requestTokens.put(token, new String[] {secret, params.get("oauth_callback"), null, null});
      send(exchange, 200, "text/plain", bytes("oauth_callback_confirmed=true&oauth_token="
          + token + "&oauth_token_secret=" + secret));
    } else if (path.equals("/services/oauth/authorize")) {
      String token = params.get("oauth_token");
      String[] request = token == null ? null : requestTokens.get(token);
      if (request == null) {
        send(exchange, 400, "text/plain", bytes("oauth_problem=token_rejected"));
        return;
      }
      // The perms parameter that Flickr takes here is ignored, and each visit replaces any earlier
      // verifier with a new one.
      request[2] = randomHex();
      request[3] = signedInUser;
      exchange.getResponseHeaders().set("Location", request[1]
          + (request[1].contains("?") ? "&" : "?") + "oauth_token=" + token
          + "&oauth_verifier=" + request[2]);
      send(exchange, 302, "text/plain", new byte[0]);
    } else if (path.equals("/services/oauth/access_token")) {
      String token = params.get("oauth_token");
      String[] request = token == null ? null : requestTokens.get(token);
      if (request == null || request[2] == null || !request[2].equals(params.get("oauth_verifier"))
          || !signed(url, params, request[0])) {
        send(exchange, 401, "text/plain", bytes("oauth_problem=token_rejected"));
        return;
      }
      requestTokens.remove(token);
      String accessToken = randomHex();
      String secret = randomHex();
      accessTokens.put(accessToken, new String[] {secret, request[3]});
      // fullname repeats the username, since the folders give no separate full name.
      send(exchange, 200, "text/plain", bytes("fullname=" + encode(request[3]) + "&oauth_token="
          + accessToken + "&oauth_token_secret=" + secret + "&user_nsid="
          + encode(nsid(request[3])) + "&username=" + encode(request[3])));
    } else if (image.matches()) {
      Photo photo = findPhoto(image.group(1));
      if (photo == null || !secret(photo).equals(image.group(2))) {
        send(exchange, 404, "text/plain", bytes("Not found"));
        return;
      }
      String suffix = image.group(3) == null ? "" : image.group(3);
      // Only the size suffixes in SIZES are served; the server number in the path is not checked,
      // and Flickr's o suffix for originals gives 404 here.
      send(exchange, 200, "image/jpeg",
          resize(photo, SIZES[Arrays.asList(SIZE_SUFFIXES).indexOf(suffix)], suffix.equals("s")));
    } else if (video.matches()) {
      Photo photo = findPhoto(video.group(1));
      if (photo == null || !isVideo(photo.file) || !secret(photo).equals(video.group(2))) {
        send(exchange, 404, "text/plain", bytes("Not found"));
        return;
      }
      send(exchange, 200, "video/mp4", Files.readAllBytes(photo.file.toPath()));
    } else if (path.equals("/images/buddyicon.gif")) {
      send(exchange, 200, "image/gif", placeholder(48, 48, "gif"));
    } else {
      send(exchange, 404, "text/plain", bytes("Not found"));
    }
  }

  /** A Flickr error answer. */
  private static class FlickrError extends Exception {
    final int code;

    FlickrError(int code, String message) {
      super(message);
      this.code = code;
    }
  }

  /**
   * Returns the user a REST call is made for: the access token's, checking the signature, or
   * null for a call with the application's key alone.
   */
  private String user(String url, Map<String, String> params) throws Exception {
    String token = params.get("oauth_token");
    if (token == null) {
      if (!FlickrApi.API_KEY.equals(params.get("api_key"))) {
        throw new FlickrError(100, "Invalid API Key (Key not found)");
      }
      return null;
    }
    String[] access = accessTokens.get(token);
    if (access == null) {
      throw new FlickrError(98, "Invalid auth token");
    }
    if (!signed(url, params, access[0])) {
      throw new FlickrError(96, "Invalid signature");
    }
    return access[1];
  }

  private Object rest(String method, Map<String, String> params, String user) throws Exception {
    if ("flickr.photosets.getList".equals(method)) {
      // user_id is required: without it findUser throws User not found, while Flickr falls back to
      // the calling user.
      File owner = findUser(params.get("user_id"));
      List<Object> sets = new ArrayList<Object>();
      for (File set : listFiles(owner, File::isDirectory)) {
        List<Photo> photos = photosOf(owner, set);
        if (photos.isEmpty()) {
          continue;
        }
        long updated = 0;
        for (Photo photo : photos) {
          updated = Math.max(updated, photo.file.lastModified());
        }
        sets.add(map("id", id(set), "owner", nsid(owner.getName()), "username", owner.getName(),
            "primary", id(photos.get(0).file), "secret", secret(photos.get(0)), "server", "1",
            "farm", 1, "photos", photos.size(), "title", map("_content", set.getName()),
            "date_create", Long.toString(set.lastModified() / 1000),
            "date_update", Long.toString(updated / 1000)));
      }
      return ok("photosets", map("total", sets.size(), "photoset", sets));
    } else if ("flickr.photosets.getPhotos".equals(method)) {
      for (File owner : listFiles(root, File::isDirectory)) {
        for (File set : listFiles(owner, File::isDirectory)) {
          if (id(set).equals(params.get("photoset_id"))) {
            // The whole set comes back in one answer, as page and per_page, which Flickr's
            // photosets.getPhotos takes, are ignored.
            List<Object> photos = toJson(photosOf(owner, set));
            return ok("photoset", map("id", id(set), "owner", nsid(owner.getName()),
                "ownername", owner.getName(), "title", set.getName(), "photo", photos,
                "total", photos.size()));
          }
        }
      }
      throw new FlickrError(1, "Photoset not found");
    } else if ("flickr.people.getPhotos".equals(method)) {
      String userId = params.get("user_id");
      File owner = findUser("me".equals(userId) ? nsid(signedIn(user)) : userId);
      return ok("photos", page(allPhotosOf(owner), params.get("per_page")));
    } else if ("flickr.photos.comments.getList".equals(method)) {
      Photo photo = findPhoto(params.get("photo_id"));
      if (photo == null) {
        throw new FlickrError(1, "Photo not found");
      }
      File file = new File(photo.file.getPath() + ".comments");
      List<Object> comments = new ArrayList<Object>();
      for (String line : file.exists() ? Files.readAllLines(file.toPath())
          : Collections.<String>emptyList()) {
        String[] parts = line.split(": ", 2);
        if (parts.length == 2) {
          // Every comment is dated by the comments file's modification time, and its id is that
          // file's id plus the comment's position.
          comments.add(map("id", id(file) + "-" + comments.size(), "author", nsid(parts[0]),
              "authorname", parts[0], "iconserver", "0", "iconfarm", 0,
              "datecreate", Long.toString(file.lastModified() / 1000), "_content", parts[1]));
        }
      }
      return ok("comments", map("photo_id", params.get("photo_id"), "comment", comments));
    } else if ("flickr.contacts.getList".equals(method)) {
      List<Object> contacts = new ArrayList<Object>();
      for (File contact : contactsOf(signedIn(user))) {
        contacts.add(map("nsid", nsid(contact.getName()), "username", contact.getName(),
            "iconserver", "0", "iconfarm", 0));
      }
      return ok("contacts", map("total", contacts.size(), "contact", contacts));
    } else if ("flickr.photos.getContactsPhotos".equals(method)) {
      int count = Integer.parseInt(params.getOrDefault("count", "10"));
      boolean single = "1".equals(params.get("single_photo"));
      List<Photo> photos = new ArrayList<Photo>();
      for (File contact : contactsOf(signedIn(user))) {
        List<Photo> own = allPhotosOf(contact);
        photos.addAll(single && own.size() > 1 ? own.subList(0, 1) : own);
      }
      photos.sort((a, b) -> Long.compare(b.file.lastModified(), a.file.lastModified()));
      // count is not capped, while Flickr returns at most 50.
      return ok("photos", map("photo", toJson(photos.subList(0, Math.min(count, photos.size())))));
    } else if ("flickr.photos.search".equals(method)) {
      String userId = params.get("user_id");
      File owner = findUser("me".equals(userId) ? nsid(signedIn(user)) : userId);
      List<Photo> photos = new ArrayList<Photo>();
      if ("all".equals(params.get("contacts"))) {
        for (File contact : contactsOf(owner.getName())) {
          photos.addAll(allPhotosOf(contact));
        }
      } else {
        photos.addAll(allPhotosOf(owner));
      }
      // Text is matched against the file name only, every space-separated word being required, and
      // dates are Unix seconds compared with file modification times; Flickr searches titles,
      // descriptions and tags by taken date.
      String text = params.getOrDefault("text", "").toLowerCase();
      long min = Long.parseLong(params.getOrDefault("min_taken_date", "0")) * 1000;
      long max = Long.parseLong(params.getOrDefault("max_taken_date", "" + Long.MAX_VALUE / 1000))
          * 1000;
      List<Photo> found = new ArrayList<Photo>();
      for (Photo photo : photos) {
        boolean matches = photo.file.lastModified() >= min && photo.file.lastModified() <= max;
        for (String word : text.split(" +")) {
          matches &= photo.file.getName().toLowerCase().contains(word);
        }
        if (matches) {
          found.add(photo);
        }
      }
      return ok("photos", page(found, params.get("per_page")));
    } else if ("flickr.urls.lookupUser".equals(method)) {
      String url = params.getOrDefault("url", "");
      String name = url.replaceFirst(".*/photos/", "").replaceFirst("/.*", "");
      File owner = new File(root, name).isDirectory() ? new File(root, name) : findUser(name);
      return ok("user", map("id", nsid(owner.getName()), "username",
          map("_content", owner.getName())));
    }
    throw new FlickrError(112, "Method \"" + method + "\" not found");
  }

  private static String signedIn(String user) throws FlickrError {
    if (user == null) {
      throw new FlickrError(99, "Insufficient permissions. Method requires read privileges");
    }
    return user;
  }

  private static Map<String, Object> ok(String name, Object value) {
    return map(name, value, "stat", "ok");
  }

  private Map<String, Object> page(List<Photo> photos, String perPage) throws Exception {
    // Only the first page is served: page is ignored, per_page is not capped, and the page, pages
    // and perpage fields that Flickr sends are left out.
    int count = Math.min(photos.size(), perPage == null ? 100 : Integer.parseInt(perPage));
    return map("total", photos.size(), "photo", toJson(photos.subList(0, count)));
  }

  private List<Object> toJson(List<Photo> photos) throws Exception {
    List<Object> list = new ArrayList<Object>();
    for (Photo photo : photos) {
      String name = photo.file.getName();
      // license, dateupload, lastupdate, media and, for images, o_width and o_height are always
      // sent, while Flickr sends each only when the extras parameter asks for it.
      Map<String, Object> json = map("id", id(photo.file), "owner",
          nsid(photo.user.getName()), "secret", secret(photo), "server", "1", "farm", 1,
          "title", name.substring(0, name.lastIndexOf('.')),
          "license", readFirstLine(new File(photo.user, "license"), "0"),
          "dateupload", Long.toString(photo.file.lastModified() / 1000),
          "lastupdate", Long.toString(photo.file.lastModified() / 1000),
          "media", isVideo(photo.file) ? "video" : "photo");
      if (!isVideo(photo.file)) {
        try (ImageInputStream in = ImageIO.createImageInputStream(photo.file)) {
          ImageReader reader = ImageIO.getImageReaders(in).next();
          reader.setInput(in);
          json.put("o_width", Integer.toString(reader.getWidth(0)));
          json.put("o_height", Integer.toString(reader.getHeight(0)));
          reader.dispose();
        }
      }
      list.add(json);
    }
    return list;
  }

  private File findUser(String nsid) throws FlickrError {
    for (File user : listFiles(root, File::isDirectory)) {
      if (nsid(user.getName()).equals(nsid)) {
        return user;
      }
    }
    throw new FlickrError(1, "User not found");
  }

  private List<File> contactsOf(String user) throws IOException {
    List<File> contacts = new ArrayList<File>();
    File file = new File(new File(root, user), "contacts");
    for (String line : file.exists() ? Files.readAllLines(file.toPath())
        : Collections.<String>emptyList()) {
      if (new File(root, line.trim()).isDirectory()) {
        contacts.add(new File(root, line.trim()));
      }
    }
    return contacts;
  }

  private static List<Photo> photosOf(File user, File folder) {
    List<Photo> photos = new ArrayList<Photo>();
    for (File file : listFiles(folder, f -> isImage(f) || isVideo(f))) {
      photos.add(new Photo(file, user));
    }
    return photos;
  }

  /** A user's photostream: every photo and video, the latest first. */
  private static List<Photo> allPhotosOf(File user) {
    List<Photo> photos = photosOf(user, user);
    for (File set : listFiles(user, File::isDirectory)) {
      photos.addAll(photosOf(user, set));
    }
    photos.sort((a, b) -> Long.compare(b.file.lastModified(), a.file.lastModified()));
    return photos;
  }

  private Photo findPhoto(String id) {
    for (File user : listFiles(root, File::isDirectory)) {
      for (Photo photo : allPhotosOf(user)) {
        if (id(photo.file).equals(id)) {
          return photo;
        }
      }
    }
    return null;
  }

  private static List<File> listFiles(File folder, FileFilter filter) {
    File[] files = folder.listFiles(filter);
    List<File> list = new ArrayList<File>(Arrays.asList(files == null ? new File[0] : files));
    Collections.sort(list);
    return list;
  }

  private static boolean isImage(File file) {
    return file.isFile() && file.getName().matches("(?i).*\\.(jpe?g|png|gif|bmp)");
  }

  private static boolean isVideo(File file) {
    return file.isFile() && file.getName().matches("(?i).*\\.(mp4|3gp|webm|mkv)");
  }

  /** Numeric id of a user's, set's or photo's path under the root. */
  private String id(File file) {
    return Integer.toUnsignedString(root.toPath().relativize(file.toPath()).toString().hashCode());
  }

  private String secret(Photo photo) {
    return Integer.toHexString(("secret:" + id(photo.file)).hashCode());
  }

  private static String nsid(String username) {
    return Integer.toUnsignedString(username.hashCode()) + "@N00";
  }

  private static String readFirstLine(File file, String fallback) throws IOException {
    return file.exists() ? Files.readAllLines(file.toPath()).get(0).trim() : fallback;
  }

  /**
   * Returns the photo as a JPEG no larger than size on its longer side (cropped to a square when
   * asked); a video's is a plain placeholder.
   */
  private static byte[] resize(Photo photo, int size, boolean square) throws IOException {
    if (isVideo(photo.file)) {
      return placeholder(size, square ? size : size * 9 / 16, "jpg");
    }
    BufferedImage source = ImageIO.read(photo.file);
    int x = 0;
    int y = 0;
    int width = source.getWidth();
    int height = source.getHeight();
    if (square) {
      x = (width - Math.min(width, height)) / 2;
      y = (height - Math.min(width, height)) / 2;
      width = height = Math.min(width, height);
    }
    double scale = Math.min(1.0, (double) size / Math.max(width, height));
    BufferedImage target = new BufferedImage(Math.max(1, (int) Math.round(width * scale)),
        Math.max(1, (int) Math.round(height * scale)), BufferedImage.TYPE_INT_RGB);
    Graphics2D graphics = target.createGraphics();
    graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
        RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    graphics.drawImage(source, 0, 0, target.getWidth(), target.getHeight(), x, y, x + width,
        y + height, null);
    graphics.dispose();
    return write(target, "jpg");
  }

  private static byte[] placeholder(int width, int height, String format) throws IOException {
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    Graphics2D graphics = image.createGraphics();
    graphics.setColor(Color.DARK_GRAY);
    graphics.fillRect(0, 0, width, height);
    graphics.dispose();
    return write(image, format);
  }

  private static byte[] write(BufferedImage image, String format) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(image, format, out);
    return out.toByteArray();
  }

  /**
   * Checks the request's OAuth 1.0a HMAC-SHA1 signature, made with FlickrApi's secret and the
   * given token secret.
   */
  private static boolean signed(String url, Map<String, String> params, String tokenSecret)
      throws Exception {
    if (!FlickrApi.API_KEY.equals(params.get("oauth_consumer_key"))
        || params.get("oauth_signature") == null) {
      return false;
    }
    TreeMap<String, String> sorted = new TreeMap<String, String>();
    for (Map.Entry<String, String> param : params.entrySet()) {
      if (!param.getKey().equals("oauth_signature")) {
        sorted.put(encode(param.getKey()), encode(param.getValue()));
      }
    }
    StringBuilder query = new StringBuilder();
    for (Map.Entry<String, String> param : sorted.entrySet()) {
      query.append(query.length() > 0 ? "&" : "").append(param.getKey()).append('=')
          .append(param.getValue());
    }
    Mac mac = Mac.getInstance("HmacSHA1");
    mac.init(new SecretKeySpec(bytes(encode(FlickrApi.API_SECRET) + "&" + encode(tokenSecret)),
        "HmacSHA1"));
    // The base string always begins with GET, whatever the request method, so a request signed as
    // POST, which Flickr accepts, fails here.
    String signature = Base64.getEncoder().encodeToString(
        mac.doFinal(bytes("GET&" + encode(url) + "&" + encode(query.toString()))));
    return signature.equals(params.get("oauth_signature"));
  }

  private static String encode(String value) throws IOException {
    return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A")
        .replace("%7E", "~");
  }

  private static Map<String, String> parseQuery(String query) throws IOException {
    Map<String, String> params = new LinkedHashMap<String, String>();
    if (query != null) {
      for (String pair : query.split("&")) {
        String[] parts = pair.split("=", 2);
        params.put(URLDecoder.decode(parts[0], "UTF-8"),
            parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
      }
    }
    return params;
  }

  private String randomHex() {
    return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
  }

  private static byte[] bytes(String text) {
    return text.getBytes(StandardCharsets.UTF_8);
  }

  private static Map<String, Object> map(Object... namesAndValues) {
    Map<String, Object> map = new LinkedHashMap<String, Object>();
    for (int i = 0; i < namesAndValues.length; i += 2) {
      map.put((String) namesAndValues[i], namesAndValues[i + 1]);
    }
    return map;
  }

  /** Writes maps, lists, numbers and strings as JSON. */
  private static String json(Object value) {
    StringBuilder out = new StringBuilder();
    if (value instanceof Map) {
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
        out.append(out.length() == 0 ? "{" : ",").append(json(entry.getKey())).append(':')
            .append(json(entry.getValue()));
      }
      return out.length() == 0 ? "{}" : out.append('}').toString();
    } else if (value instanceof List) {
      for (Object item : (List<?>) value) {
        out.append(out.length() == 0 ? "[" : ",").append(json(item));
      }
      return out.length() == 0 ? "[]" : out.append(']').toString();
    } else if (value instanceof Number) {
      return value.toString();
    }
    out.append('"');
    for (char c : String.valueOf(value).toCharArray()) {
      if (c == '"' || c == '\\') {
        out.append('\\').append(c);
      } else if (c < ' ') {
        out.append(String.format("\\u%04x", (int) c));
      } else {
        out.append(c);
      }
    }
    return out.append('"').toString();
  }

  private static void send(HttpExchange exchange, int status, String type, byte[] body)
      throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
