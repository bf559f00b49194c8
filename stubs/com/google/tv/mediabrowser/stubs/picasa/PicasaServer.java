/*
 * Stand-in for the Picasa web albums server: a small server on 127.0.0.1 that answers, in the JSON
 * feed forms PicasaApi parses, the requests it makes, from a folder given to it:
 *   <root>/<user>/<album>/<file>    a user's albums and their photos (jpg, jpeg, png, gif, bmp)
 *                                   and videos (mp4, m4v, 3gp); user, album and photo ids are
 *                                   the folder and file names.
 *   <root>/<user>/contacts          the users this user follows, one a line.
 *   <root>/<user>/<album>/<file>.comments
 *                                   the comments on a photo, one a line: the author's user, a
 *                                   space, the text; dated by the file's time.
 * Images come at /media/<user>/<album>/<size>/<file>: "d" the file itself, "sN" scaled to N on
 * its longer side, "sN-c" cropped square and scaled to N. A video's still is a plain grey frame
 * (the server decodes no video); /media/<user> is a plain grey avatar, a commenter's who has no
 * photos. Each answer carries an ETag, a matching If-None-Match gets 304,
 * an unknown user, album or photo 404. One port speaks both plain HTTP and HTTPS (told apart by a
 * request's first byte), with the self-signed certificate below for 127.0.0.1, which the host
 * trusts through trustCertificate(). A signed-in call's token names its account before its last
 * ':', as the sign-in stand-in of the tests hands them out.
 */
package com.google.tv.mediabrowser.stubs.picasa;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * A Picasa web albums server over the albums and photos of a folder.
 */
public class PicasaServer {
  private static final List<String> IMAGE_TYPES = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp");
  private static final List<String> VIDEO_TYPES = Arrays.asList("mp4", "m4v", "3gp");
  private static final int VIDEO_WIDTH = 640;
  private static final int VIDEO_HEIGHT = 360;
  private static final int AVATAR_SIZE = 48;
  /** First byte of a TLS record carrying a handshake, as a ClientHello starts. */
  private static final int TLS_HANDSHAKE = 0x16;

  private static final String KEY_ALIAS = "server";
  private static final char[] KEYSTORE_PASSWORD = "picasa".toCharArray();
  /**
   * PKCS12 keystore holding only the server's key and its self-signed certificate, made with
   * keytool -genkeypair -alias server -keyalg EC -groupname secp256r1 -dname CN=127.0.0.1
   * -ext san=ip:127.0.0.1,dns:localhost,dns:localhost.localdomain -startdate "2000/01/01 00:00:00"
   * -validity 54000 -storetype PKCS12 (HttpClient checks the name 127.0.0.1 resolves back to).
   */
  private static final String KEYSTORE =
      "MIIEIAIBAzCCA8oGCSqGSIb3DQEHAaCCA7sEggO3MIIDszCCASoGCSqGSIb3DQEHAaCCARsEggEXMIIBEzCCAQ8GCyqG"
      + "SIb3DQEMCgECoIG9MIG6MGYGCSqGSIb3DQEFDTBZMDgGCSqGSIb3DQEFDDArBBStI7NGAhx0pCuyeIbkfFt6dgKgkgIC"
      + "JxACASAwDAYIKoZIhvcNAgkFADAdBglghkgBZQMEASoEEAskaNrVRkj0JVq1QWgqs4MEUGzq0dKZJjoQFrn0DLAotsKU"
      + "Pp+I2UHBJi0sTVUsTYqdOepAaTqBg+vrBp2xzwEzXblzfDCcJghOSzn79GWuTdMFYTXnuMzXWFui3tYSBcGEMUAwGwYJ"
      + "KoZIhvcNAQkUMQ4eDABzAGUAcgB2AGUAcjAhBgkqhkiG9w0BCRUxFAQSVGltZSAxNzk3NTk0MDEzNjM4MIICgQYJKoZI"
      + "hvcNAQcGoIICcjCCAm4CAQAwggJnBgkqhkiG9w0BBwEwZgYJKoZIhvcNAQUNMFkwOAYJKoZIhvcNAQUMMCsEFGFdbIBd"
      + "CploMiP4ew/ZF7ZBfPaaAgInEAIBIDAMBggqhkiG9w0CCQUAMB0GCWCGSAFlAwQBKgQQUTocQehTBO1XiN6OkAfmdYCC"
      + "AfCc/F746STlNNj6XIGxMJIu4ah1CcXjoCTTn0q6/uoqUIt3rXnX37CXOMSSjTpgofaOuX0Y5gCKfnTE/Rqod8LTV0R5"
      + "1/suvMRWnW8KFTGmDmuzFXD92HqdG4+8hlgDsvCfD7BrCW//CQkvNvVOGoIR8kEHGLGkM4EojW982ValJktzkX+001Qn"
      + "+lnV2UA08c6xU68Ce3RDRoGLNkEXJq+AS/soLQGxZskRvMUP4LxDn8dz8lnpJlEkEKwwlsCcNLsAbG8CfYlL0SxB1fX7"
      + "ex2DOhC4XxOumEPR40J9Q9shZK33zkR1ND02fKQcbakIVNffk6lLb5lF01m9C21CwzCZPiPcKnR8Rn0RXBtAtm7GrT8k"
      + "a0BtWGfAQC+30KVZJwDr90UhTpO97XqJMXLaWfkgOh1nIPQPpBUA3O0joHhHyG3TWvBOJ97EfNZl0RCb6q0KctujZsF9"
      + "xIeQ2vYjqYbmp51RfoZXAyl6/V66ZKqnfMvxjhLmXvqlhbI9NhFljAbcRRZegk7f6RNrdNv6oBkVpzcTkDiHfpYvQRi0"
      + "MrTDwZbn8fiFYBjHxMQp5UMEQ/jia9i4NM3WiGMinIW0RqMuDFq/NhtdZtkUQ3ODWt57nn67iomr1HVXLmMlpvL38smU"
      + "YcXG2u6B0GvvwxW+qd7SME0wMTANBglghkgBZQMEAgEFAAQgOm5379EzMShKzG1v4iljMAQYIGUPYd1UefrtxavkRoAE"
      + "FE/9h8BE2DihhRcirfSxtfMefeRuAgInEA==";

  private final File root;
  private final ServerSocket serverSocket;
  private final SSLSocketFactory tlsFactory;
  private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
    Thread thread = new Thread(runnable, "picasa-server");
    thread.setDaemon(true);
    return thread;
  });

  /** One photo or video: its user, album and file, its size and its time. */
  private static class Media {
    final String user;
    final String album;
    final File file;
    final int width;
    final int height;

    Media(String user, String album, File file, int width, int height) {
      this.user = user;
      this.album = album;
      this.file = file;
      this.width = width;
      this.height = height;
    }

    boolean isVideo() {
      return VIDEO_TYPES.contains(extension(file));
    }
  }

  /** An answer: status, reason, content type and body. */
  private static class Reply {
    final int status;
    final String reason;
    final String type;
    final byte[] body;

    Reply(int status, String reason, String type, byte[] body) {
      this.status = status;
      this.reason = reason;
      this.type = type;
      this.body = body;
    }
  }

  private static final Reply NOT_FOUND = new Reply(404, "Not Found", null, new byte[0]);
  private static final Reply FORBIDDEN = new Reply(403, "Forbidden", null, new byte[0]);

  /** Binds a free port of 127.0.0.1 to serve the given folder; start() begins answering. */
  public PicasaServer(File root) throws Exception {
    this.root = root;
    KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
    keys.init(keyStore(), KEYSTORE_PASSWORD);
    SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
    context.init(keys.getKeyManagers(), null, null);
    tlsFactory = context.getSocketFactory();
    serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
  }

  /** The authority to point the app at, "127.0.0.1:port". */
  public String getAuthority() {
    return "127.0.0.1:" + serverSocket.getLocalPort();
  }

  public void start() {
    executor.execute(() -> {
      while (!serverSocket.isClosed()) {
        try {
          Socket socket = serverSocket.accept();
          executor.execute(() -> serve(socket));
        } catch (IOException e) {
          // Closed by stop().
        }
      }
    });
  }

  public void stop() throws IOException {
    serverSocket.close();
    executor.shutdownNow();
  }

  /**
   * Makes this process trust the server's certificate: the default SSL context, and the default
   * socket factory of HttpsURLConnection, which Android's HttpClient SSLSocketFactory wraps (under
   * Robolectric through the host's ShadowSSLSocketFactory), trust it. Both sides speak the JDK's own TLS (SunJSSE), which fails to start while Conscrypt is the
   * first security provider: under Robolectric the host runs with its Conscrypt mode off.
   */
  public static void trustCertificate() throws Exception {
    KeyStore trusted = KeyStore.getInstance("PKCS12");
    trusted.load(null, null);
    trusted.setCertificateEntry(KEY_ALIAS, keyStore().getCertificate(KEY_ALIAS));
    TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
    trust.init(trusted);
    SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
    context.init(null, trust.getTrustManagers(), null);
    SSLContext.setDefault(context);
    HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
  }

  private static KeyStore keyStore() throws Exception {
    KeyStore store = KeyStore.getInstance("PKCS12");
    store.load(new ByteArrayInputStream(Base64.getDecoder().decode(KEYSTORE)), KEYSTORE_PASSWORD);
    return store;
  }

  /** Answers one request on the connection, then closes it. */
  private void serve(Socket socket) {
    Socket connection = socket;
    try {
      InputStream raw = socket.getInputStream();
      int first = raw.read();
      if (first < 0) {
        return;
      }
      InputStream consumed = new ByteArrayInputStream(new byte[] {(byte) first});
      boolean secure = first == TLS_HANDSHAKE;
      InputStream in;
      if (secure) {
        connection = tlsFactory.createSocket(socket, consumed, true);
        in = connection.getInputStream();
      } else {
        in = new SequenceInputStream(consumed, raw);
      }
      in = new BufferedInputStream(in);
      String[] requestLine = readLine(in).split(" ");
      Map<String, String> headers = new HashMap<String, String>();
      for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
        int colon = line.indexOf(':');
        if (colon > 0) {
          headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US),
              line.substring(colon + 1).trim());
        }
      }
      String base = (secure ? "https://" : "http://") + getAuthority();
      Reply reply;
      try {
        reply = answer(base, requestLine[1], headers.get("authorization"));
      } catch (Exception e) {
        reply = new Reply(500, "Internal Server Error", "text/plain",
            e.toString().getBytes(StandardCharsets.UTF_8));
      }
      write(connection.getOutputStream(), reply, headers.get("if-none-match"));
    } catch (IOException e) {
      // The client went away.
    } finally {
      try {
        connection.close();
      } catch (IOException e) {
        // Nothing left to do.
      }
    }
  }

  private static String readLine(InputStream in) throws IOException {
    StringBuilder line = new StringBuilder();
    for (int c = in.read(); c != '\n'; c = in.read()) {
      if (c < 0) {
        throw new IOException("Connection closed");
      }
      if (c != '\r') {
        line.append((char) c);
      }
    }
    return line.toString();
  }

  private static void write(OutputStream out, Reply reply, String ifNoneMatch) throws IOException {
    StringBuilder head = new StringBuilder();
    byte[] body = reply.body;
    if (reply.status == 200) {
      String etag = "\"" + Integer.toHexString(Arrays.hashCode(body)) + "\"";
      if (etag.equals(ifNoneMatch)) {
        head.append("HTTP/1.1 304 Not Modified\r\n");
        body = new byte[0];
      } else {
        head.append("HTTP/1.1 200 OK\r\nContent-Type: ").append(reply.type).append("\r\n");
      }
      head.append("ETag: ").append(etag).append("\r\n");
    } else {
      head.append("HTTP/1.1 ").append(reply.status).append(' ').append(reply.reason).append("\r\n");
    }
    head.append("Content-Length: ").append(body.length).append("\r\nConnection: close\r\n\r\n");
    out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
    out.write(body);
    out.flush();
  }

  private Reply answer(String base, String target, String authorization) throws IOException {
    int question = target.indexOf('?');
    List<String> path = new ArrayList<String>();
    for (String segment : (question < 0 ? target : target.substring(0, question)).split("/")) {
      if (!segment.isEmpty()) {
        path.add(URLDecoder.decode(segment.replace("+", "%2B"), "UTF-8"));
      }
    }
    Map<String, String> query = new HashMap<String, String>();
    if (question >= 0) {
      for (String parameter : target.substring(question + 1).split("&")) {
        int equals = parameter.indexOf('=');
        if (equals > 0) {
          query.put(URLDecoder.decode(parameter.substring(0, equals), "UTF-8"),
              URLDecoder.decode(parameter.substring(equals + 1), "UTF-8"));
        }
      }
    }
    String signedIn = null;
    if (authorization != null && authorization.contains("auth=")) {
      String token = authorization.substring(authorization.indexOf("auth=") + "auth=".length());
      signedIn = token.lastIndexOf(':') > 0 ? token.substring(0, token.lastIndexOf(':')) : token;
    }
    int thumbSize = query.containsKey("thumbsize") ? Integer.parseInt(query.get("thumbsize")) : 72;

    if (path.size() == 2 && path.get(0).equals("media")) {
      return jpeg(plain(AVATAR_SIZE, AVATAR_SIZE));
    }
    if (path.size() >= 2 && path.get(0).equals("media")) {
      return path.size() == 5 ? image(path.get(1), path.get(2), path.get(3), path.get(4))
          : NOT_FOUND;
    }
    if (path.size() < 4 || !path.subList(0, 3).equals(Arrays.asList("data", "feed", "api"))) {
      return NOT_FOUND;
    }
    if (path.size() == 4 && path.get(3).equals("all")) {
      return search(base, query, signedIn, thumbSize);
    }
    if (!path.get(3).equals("user") || path.size() < 5 || userFolder(path.get(4)) == null) {
      return NOT_FOUND;
    }
    String user = path.get(4);
    if (path.size() == 5 && "activity".equals(query.get("kind"))) {
      return activity(base, user, thumbSize);
    } else if (path.size() == 5) {
      return albums(base, user, thumbSize);
    } else if (path.size() == 6 && path.get(5).equals("contacts")) {
      return contacts(user);
    } else if (path.size() == 7 && path.get(5).equals("albumid")) {
      return album(base, user, path.get(6), thumbSize);
    } else if (path.size() == 9 && path.get(5).equals("albumid") && path.get(7).equals("photoid")) {
      return comments(base, user, path.get(6), path.get(8));
    }
    return NOT_FOUND;
  }

  private Reply albums(String base, String user, int thumbSize) {
    List<String> entries = new ArrayList<String>();
    for (File folder : sorted(userFolder(user).listFiles(File::isDirectory))) {
      List<Media> media = media(user, folder);
      long updated = media.isEmpty() ? folder.lastModified() : latest(media).file.lastModified();
      entries.add("{\"title\":" + t(folder.getName()) + ",\"gphoto$id\":" + t(folder.getName())
          + ",\"updated\":" + t(date(updated))
          + ",\"gphoto$numphotos\":" + t(Integer.toString(media.size()))
          + ",\"gphoto$timestamp\":" + t(Long.toString(updated))
          + ",\"media$group\":{\"media$thumbnail\":["
          + (media.isEmpty() ? "" : thumbnail(base, media.get(0), thumbSize)) + "]}}");
    }
    return feed("\"author\":[" + author(user) + "]", entries);
  }

  private Reply album(String base, String user, String album, int thumbSize) {
    File folder = new File(userFolder(user), album);
    if (!folder.isDirectory()) {
      return NOT_FOUND;
    }
    List<String> entries = new ArrayList<String>();
    for (Media media : media(user, folder)) {
      entries.add(entry(base, media, thumbSize));
    }
    return feed("\"title\":" + t(album), entries);
  }

  private Reply contacts(String user) throws IOException {
    List<String> entries = new ArrayList<String>();
    for (String contact : contactsOf(user)) {
      List<Media> media = media(contact);
      long updated = media.isEmpty() ? userFolder(contact).lastModified()
          : latest(media).file.lastModified();
      entries.add("{\"updated\":" + t(date(updated)) + ",\"gphoto$user\":" + t(contact)
          + ",\"author\":[" + author(contact) + "]}");
    }
    return feed(null, entries);
  }

  /** The photos and videos of the user's contacts, newest first. */
  private Reply activity(String base, String user, int thumbSize) throws IOException {
    List<Media> media = new ArrayList<Media>();
    for (String contact : contactsOf(user)) {
      media.addAll(media(contact));
    }
    media.sort(Comparator.comparingLong((Media m) -> m.file.lastModified()).reversed());
    List<String> entries = new ArrayList<String>();
    for (Media item : media) {
      entries.add("{\"updated\":" + t(date(item.file.lastModified()))
          + ",\"gphoto$user\":" + t(item.user) + ",\"author\":[" + author(item.user)
          + "],\"media$group\":{\"media$thumbnail\":[" + thumbnail(base, item, thumbSize)
          + "]}}");
    }
    return feed(null, entries);
  }

  private Reply comments(String base, String user, String album, String photo)
      throws IOException {
    File file = new File(new File(userFolder(user), album), photo);
    if (!file.isFile()) {
      return NOT_FOUND;
    }
    File comments = new File(file.getPath() + ".comments");
    List<String> entries = new ArrayList<String>();
    if (comments.isFile()) {
      for (String line : Files.readAllLines(comments.toPath(), StandardCharsets.UTF_8)) {
        int space = line.indexOf(' ');
        if (space <= 0) {
          continue;
        }
        String author = line.substring(0, space);
        List<Media> authorMedia = userFolder(author) == null ? new ArrayList<Media>()
            : media(author);
        String avatar = authorMedia.isEmpty() ? base + "/media/" + encode(author)
            : thumbnailUrl(base, latest(authorMedia), "s" + AVATAR_SIZE + "-c");
        entries.add("{\"content\":" + t(line.substring(space + 1))
            + ",\"updated\":" + t(date(comments.lastModified()))
            + ",\"author\":[{\"name\":" + t(author) + ",\"gphoto$user\":" + t(author)
            + ",\"gphoto$thumbnail\":" + t(avatar) + "}]}");
      }
    }
    return feed(null, entries);
  }

  /**
   * Searches the photos of the signed-in user (psc=S), of one user (psc=F, uname) or of the
   * signed-in user's contacts (psc=c) for the words of q in their album and file names.
   */
  private Reply search(String base, Map<String, String> query, String signedIn, int thumbSize)
      throws IOException {
    String scope = query.get("psc");
    List<String> users = new ArrayList<String>();
    if ("F".equals(scope)) {
      users.add(query.get("uname"));
    } else if (signedIn == null) {
      return FORBIDDEN;
    } else if ("c".equals(scope)) {
      users.addAll(contactsOf(signedIn));
    } else {
      users.add(signedIn);
    }
    List<Media> found = new ArrayList<Media>();
    for (String user : users) {
      if (user == null || userFolder(user) == null) {
        return NOT_FOUND;
      }
      for (Media media : media(user)) {
        String text = (media.album + " " + media.file.getName()).toLowerCase(Locale.US);
        boolean matches = true;
        for (String word : query.getOrDefault("q", "").toLowerCase(Locale.US).split("\\s+")) {
          matches &= text.contains(word);
        }
        if (matches) {
          found.add(media);
        }
      }
    }
    if ("date".equals(query.get("orderby"))) {
      found.sort(Comparator.comparingLong((Media m) -> m.file.lastModified()).reversed());
    }
    int max = query.containsKey("max-results") ? Integer.parseInt(query.get("max-results"))
        : found.size();
    List<String> entries = new ArrayList<String>();
    for (Media media : found.subList(0, Math.min(max, found.size()))) {
      entries.add(entry(base, media, thumbSize));
    }
    return feed("\"title\":" + t("Search results"), entries);
  }

  /** The bytes of a photo or video ("d"), or its image scaled ("sN") or cropped ("sN-c"). */
  private Reply image(String user, String album, String size, String name) throws IOException {
    File folder = userFolder(user);
    File file = folder == null ? null : new File(new File(folder, album), name);
    Media media = file == null || !file.isFile() ? null : media(user, album, file);
    if (media == null) {
      return NOT_FOUND;
    }
    if (size.equals("d")) {
      String type = media.isVideo() ? "video/mp4" : "image/" + extension(file);
      return new Reply(200, "OK", type, Files.readAllBytes(file.toPath()));
    }
    boolean crop = size.endsWith("-c");
    int side;
    try {
      side = Integer.parseInt(size.substring(1, crop ? size.length() - 2 : size.length()));
    } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
      return NOT_FOUND;
    }
    BufferedImage image = media.isVideo() ? plain(VIDEO_WIDTH, VIDEO_HEIGHT) : ImageIO.read(file);
    int width = image.getWidth();
    int height = image.getHeight();
    if (crop) {
      int square = Math.min(width, height);
      image = image.getSubimage((width - square) / 2, (height - square) / 2, square, square);
      width = square;
      height = square;
    }
    double scale = Math.min(1.0, (double) side / Math.max(width, height));
    int scaledWidth = Math.max(1, (int) Math.round(width * scale));
    int scaledHeight = Math.max(1, (int) Math.round(height * scale));
    BufferedImage scaled = new BufferedImage(scaledWidth, scaledHeight, BufferedImage.TYPE_INT_RGB);
    Graphics2D graphics = scaled.createGraphics();
    graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
        RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    graphics.drawImage(image, 0, 0, scaledWidth, scaledHeight, null);
    graphics.dispose();
    return jpeg(scaled);
  }

  /** A plain grey image: a video's still, or the avatar of a user who has no photos. */
  private static BufferedImage plain(int width, int height) {
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    Graphics2D graphics = image.createGraphics();
    graphics.setColor(Color.GRAY);
    graphics.fillRect(0, 0, width, height);
    graphics.dispose();
    return image;
  }

  private static Reply jpeg(BufferedImage image) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ImageIO.write(image, "jpg", bytes);
    return new Reply(200, "OK", "image/jpeg", bytes.toByteArray());
  }

  /** A photo or video entry of an album feed or a search. */
  private static String entry(String base, Media media, int thumbSize) {
    String content = "{\"url\":" + quote(thumbnailUrl(base, media, "d"))
        + ",\"width\":" + media.width + ",\"height\":" + media.height + ",\"type\":"
        + quote(media.isVideo() ? "video/mpeg4" : "image/" + extension(media.file)) + "}";
    return "{\"title\":" + t(media.file.getName()) + ",\"gphoto$id\":" + t(media.file.getName())
        + ",\"gphoto$albumid\":" + t(media.album) + ",\"author\":[" + author(media.user) + "]"
        + ",\"updated\":" + t(date(media.file.lastModified()))
        + ",\"media$group\":{\"media$thumbnail\":[" + thumbnail(base, media, thumbSize)
        + "],\"media$content\":[" + content + "]}}";
  }

  private static String thumbnail(String base, Media media, int size) {
    double scale = Math.min(1.0, (double) size / Math.max(media.width, media.height));
    return "{\"url\":" + quote(thumbnailUrl(base, media, "s" + size))
        + ",\"width\":" + Math.round(media.width * scale)
        + ",\"height\":" + Math.round(media.height * scale) + "}";
  }

  private static String thumbnailUrl(String base, Media media, String size) {
    return base + "/media/" + encode(media.user) + "/" + encode(media.album) + "/" + size + "/"
        + encode(media.file.getName());
  }

  private static String author(String user) {
    return "{\"name\":" + t(user) + ",\"gphoto$user\":" + t(user) + "}";
  }

  private static Reply feed(String fields, List<String> entries) {
    String json = "{\"feed\":{" + (fields == null ? "" : fields + ",") + "\"entry\":["
        + String.join(",", entries) + "]}}";
    return new Reply(200, "OK", "application/json; charset=UTF-8",
        json.getBytes(StandardCharsets.UTF_8));
  }

  private File userFolder(String user) {
    File folder = new File(root, user);
    return folder.isDirectory() ? folder : null;
  }

  private List<String> contactsOf(String user) throws IOException {
    File file = new File(userFolder(user), "contacts");
    List<String> contacts = new ArrayList<String>();
    if (file.isFile()) {
      for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
        if (!line.trim().isEmpty() && userFolder(line.trim()) != null) {
          contacts.add(line.trim());
        }
      }
    }
    return contacts;
  }

  /** All the photos and videos of a user, album by album. */
  private List<Media> media(String user) {
    List<Media> media = new ArrayList<Media>();
    for (File folder : sorted(userFolder(user).listFiles(File::isDirectory))) {
      media.addAll(media(user, folder));
    }
    return media;
  }

  private List<Media> media(String user, File folder) {
    List<Media> media = new ArrayList<Media>();
    for (File file : sorted(folder.listFiles(File::isFile))) {
      Media item = media(user, folder.getName(), file);
      if (item != null) {
        media.add(item);
      }
    }
    return media;
  }

  /** The photo or video of a file, or null when the file is neither or can't be read. */
  private static Media media(String user, String album, File file) {
    String extension = extension(file);
    if (VIDEO_TYPES.contains(extension)) {
      return new Media(user, album, file, VIDEO_WIDTH, VIDEO_HEIGHT);
    }
    if (!IMAGE_TYPES.contains(extension)) {
      return null;
    }
    try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
      Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
      if (!readers.hasNext()) {
        return null;
      }
      ImageReader reader = readers.next();
      try {
        reader.setInput(in);
        return new Media(user, album, file, reader.getWidth(0), reader.getHeight(0));
      } finally {
        reader.dispose();
      }
    } catch (IOException e) {
      return null;
    }
  }

  private static Media latest(List<Media> media) {
    return media.stream().max(Comparator.comparingLong(m -> m.file.lastModified())).get();
  }

  private static File[] sorted(File[] files) {
    Arrays.sort(files);
    return files;
  }

  private static String extension(File file) {
    String name = file.getName();
    return name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
  }

  private static String encode(String segment) {
    try {
      return URLEncoder.encode(segment, "UTF-8").replace("+", "%20");
    } catch (IOException e) {
      throw new AssertionError(e);
    }
  }

  private static String date(long millis) {
    return Instant.ofEpochMilli(millis).toString();
  }

  /** A text element of the feeds, {"$t": value}. */
  private static String t(String value) {
    return "{\"$t\":" + quote(value) + "}";
  }

  /** A JSON string, in ASCII. */
  private static String quote(String value) {
    StringBuilder quoted = new StringBuilder("\"");
    for (char c : value.toCharArray()) {
      if (c == '"' || c == '\\') {
        quoted.append('\\').append(c);
      } else if (c < 0x20 || c > 0x7e) {
        quoted.append(String.format("\\u%04x", (int) c));
      } else {
        quoted.append(c);
      }
    }
    return quoted.append('"').toString();
  }
}
