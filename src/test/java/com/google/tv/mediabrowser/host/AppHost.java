package com.google.tv.mediabrowser.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.ImageReader;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Pair;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.TextView;

import com.google.tv.libraries.leonardo.GLThreadDriver;
import com.google.tv.libraries.leonardo.Image;
import com.google.tv.libraries.leonardo.Leonardo;
import com.google.tv.libraries.leonardo.impl.gl.GLLeonardo;
import com.google.tv.mediabrowser.data.MediaElement;
import com.google.tv.mediabrowser.service.AuthenticationToken;
import com.google.tv.mediabrowser.service.flickr.FlickrApi;
import com.google.tv.mediabrowser.service.flickr.FlickrPreferences;
import com.google.tv.mediabrowser.service.helper.PooledHttpClientFactory;
import com.google.tv.mediabrowser.service.picasa.PicasaPreferences;
import com.google.tv.mediabrowser.service.picasa.ShadowGoogleAccountManager;
import com.google.tv.mediabrowser.stubs.flickr.FlickrServer;
import com.google.tv.mediabrowser.stubs.picasa.PicasaServer;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part for the app's UIs, inside Robolectric: the stand-ins the app needs (media
 * provider over the storage folder, Picasa and Flickr servers with a signed-in account each), an
 * activity stack started from intents as the system starts them, keys pressed through the top
 * window as a remote presses them, idling until the app is quiet, and what the screen shows.
 */
public final class AppHost {
  /** The launcher activity of the GL UI and of the View UI. */
  public static final String GL_LAUNCHER = "com.google.tv.mediabrowser.newui.MainActivity";
  public static final String VIEW_LAUNCHER = "com.google.tv.mediabrowser.oldui.MainActivity";

  private static final String PICASA_HOST = "com.google.tv.mediabrowser.picasa.host";
  private static final String DRAW_LOG_TAG = "GLLeonardoContext";
  private static final long FRAME_MILLIS = GLThreadDriver.FRAME_MILLIS;
  /**
   * Main-looper tasks due sooner than this are waited for (caption, settle, the 3 s fresh-data
   * delay); not Home's 5 s focus timeout, which a caption shown 1 s after a key would reach.
   */
  private static final long HORIZON_MILLIS = 3100;
  /** Bounds of one idle: clock time advanced, and real time spent waiting for the services. */
  private static final long CLOCK_LIMIT_MILLIS = 20000;
  private static final long REAL_LIMIT_MILLIS = 30000;
  /** Quiet frames in a row that make the app idle. */
  private static final int QUIET_FRAMES = 3;
  /**
   * Real time the app must stay quiet before it is idle, so that work just handed to a thread (one
   * not yet started or woken, which shows no busy stack) is seen.
   */
  private static final long SETTLE_MILLIS = 100;
  private static final Pattern DRAW_LINE = Pattern.compile(
      "frame \\[(-?[\\d.]+),(-?[\\d.]+)\\]\\[(-?[\\d.]+),(-?[\\d.]+)\\](?: image .* #(\\d+))?");

  /** One activity of the stack: its controller, the intent and request code it started with. */
  private static final class Started {
    final ActivityController<? extends Activity> controller;
    final Intent intent;
    final int requestCode;
    GLThreadDriver gl;
    /** Where the GL view lies in the window. */
    final int[] glLocation = new int[2];
    /** The last frame's draw log. */
    List<String> drawLog = new ArrayList<String>();
    /** The address its web view loaded that the browser engine fetched last. */
    String browsed;

    Started(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
      this.controller = controller;
      this.intent = intent;
      this.requestCode = requestCode;
    }
  }

  private final Application app = RuntimeEnvironment.getApplication();
  private final ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
  private final List<Started> stack = new ArrayList<Started>();
  private final List<String> notes = new ArrayList<String>();
  private int toastsSeen;
  private Bitmap wallpaperSeen;
  private PicasaServer picasaServer;
  private FlickrServer flickrServer;

  /**
   * A television: a 1280x720 screen (960x540 dp, large) in television mode, no touchscreen (so
   * the action bar's tabs take the D-pad's focus), out of touch mode as a remote leaves it; its
   * media player plays a video for the length that the video's file gives; a view's animation
   * runs in the platform's view code on the frames, as on the device, and moves no clock itself.
   */
  public AppHost() {
    RuntimeEnvironment.setQualifiers("w960dp-h540dp-land-television-tvdpi");
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, false);
    ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation()
        .setInTouchMode(false);
    ShadowMediaPlayer.setMediaInfoProvider(AppHost::mediaInfo);
    ShadowView.setUseRealViewAnimations(true);
  }

  /** Registers the media provider stand-in over the storage folder and scans it. */
  public void useStorage(File storage) {
    MediaHost.registerMediaProvider(storage);
  }

  /**
   * Starts the Picasa server over {@code folder} and signs in its first user (by name) as the
   * device's Google account, checked for Picasa as the account settings keep it; the next users
   * sign in through the system's add-account flow. The samples get their times first.
   */
  public String startPicasa(File folder) throws Exception {
    MediaHost.dateSamples();
    PicasaServer.trustCertificate();
    picasaServer = new PicasaServer(folder);
    picasaServer.start();
    System.setProperty(PICASA_HOST, picasaServer.getAuthority());
    String account = firstUser(folder);
    ShadowGoogleAccountManager.addAccount(app, account);
    ShadowGoogleAccountManager.signInUsersOf(folder);
    new PicasaPreferences(app).addAccount(account);
    return account;
  }

  /**
   * Starts the Flickr server over {@code folder} for its first user (by name) and stores that
   * user's account as the Flickr sign-in does, with a token from FlickrApi's sign-in steps. The
   * samples get their times first.
   */
  public String startFlickr(File folder) throws Exception {
    MediaHost.dateSamples();
    flickrServer = new FlickrServer(folder, 0, firstUser(folder));
    flickrServer.start();
    System.setProperty(FlickrApi.BASE_PROPERTY, "http://127.0.0.1:" + flickrServer.getPort());
    FlickrApi api = new FlickrApi(app, new PooledHttpClientFactory(5000));
    try {
      Pair<String, String> requestToken = api.getRequestToken();
      // The authorize page sends the browser on to the callback, which carries the verifier.
      HttpURLConnection page =
          (HttpURLConnection) new URL(api.getLoginUrl(requestToken)).openConnection();
      page.setInstanceFollowRedirects(false);
      String callback = page.getHeaderField("Location");
      AuthenticationToken token = api.getToken(requestToken,
          Uri.parse(callback).getQueryParameter("oauth_verifier"));
      new FlickrPreferences(app).addAccount(token);
      return token.getUsername();
    } finally {
      api.shutdown();
    }
  }

  /**
   * Destroys the activities left, so their services unbind and stop their threads, then stops the
   * servers and clears their settings.
   */
  public void close() throws IOException {
    if (!stack.isEmpty()) {
      stack.get(stack.size() - 1).controller.pause().stop();
    }
    while (!stack.isEmpty()) {
      stack.remove(stack.size() - 1).controller.destroy();
    }
    runMainLooper();
    if (picasaServer != null) {
      picasaServer.stop();
      System.clearProperty(PICASA_HOST);
      ShadowGoogleAccountManager.signInUsersOf(null);
    }
    if (flickrServer != null) {
      flickrServer.stop();
      System.clearProperty(FlickrApi.BASE_PROPERTY);
    }
  }

  private static String firstUser(File folder) {
    String[] users = folder.list((dir, name) -> new File(dir, name).isDirectory());
    if (users == null || users.length == 0) {
      throw new IllegalArgumentException("no user folder in " + folder);
    }
    Arrays.sort(users);
    return users[0];
  }

  /** The intent the launcher sends for {@code activityClassName}. */
  public static Intent launcherIntent(String activityClassName) {
    return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName(RuntimeEnvironment.getApplication(), activityClassName)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
  }

  /**
   * Starts the activity that {@code intent} resolves to, then idles; notes an intent that no
   * activity of the app takes.
   */
  public Activity start(Intent intent) {
    if (!launch(intent, -1)) {
      notes.add("no activity for " + intent);
    }
    idle();
    return top();
  }

  /** The activity on top, or null once the app has closed. */
  public Activity top() {
    return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
  }

  /** Presses and releases each key (a KeyEvent name, with or without KEYCODE_), then idles. */
  public void press(String... keys) {
    for (String key : keys) {
      int code = KeyEvent.keyCodeFromString(key.startsWith("KEYCODE_") ? key : "KEYCODE_" + key);
      if (code == KeyEvent.KEYCODE_UNKNOWN) {
        throw new IllegalArgumentException("unknown key " + key);
      }
      if (code == KeyEvent.KEYCODE_MENU && top() != null) {
        readyOptionsMenu(top().getWindow());
      }
      long now = SystemClock.uptimeMillis();
      for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
        KeyEvent event = new KeyEvent(now, now, action, code, 0, 0,
            KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0, InputDevice.SOURCE_KEYBOARD);
        View window = focusedWindow();
        if (window != null) {
          window.getViewRootImpl().dispatchInputEvent(event);
        }
        runMainLooper();
      }
      idle();
    }
  }

  /**
   * Readies a window's options menu for MENU, as the television that the app was made for has it
   * each time: the television mode of the platform in the host has no options panel, and
   * Robolectric's window shows nothing in a panel opened again over its old frame.
   */
  private static void readyOptionsMenu(Window window) {
    try {
      Field features = fieldNamed(Window.class, "mFeatures");
      features.setInt(window, features.getInt(window) | 1 << Window.FEATURE_OPTIONS_PANEL);
      Object[] panels = (Object[]) value(window, fieldNamed(window.getClass(), "mPanels"));
      Object panel = panels == null ? null : panels[Window.FEATURE_OPTIONS_PANEL];
      if (panel != null && !fieldNamed(panel.getClass(), "isOpen").getBoolean(panel)) {
        fieldNamed(panel.getClass(), "refreshDecorView").setBoolean(panel, true);
      }
    } catch (IllegalAccessException e) {
      throw new AssertionError(e);
    }
  }

  /**
   * Lets the main looper, the services' threads and the GL frames run until the app is idle: no
   * main-looper task due within {@link #HORIZON_MILLIS} but the next frame's, the services quiet,
   * the draw log unchanged and no scene transition running for {@link #QUIET_FRAMES} frames, then
   * all quiet for {@link #SETTLE_MILLIS} of real time. Follows started and finished activities on
   * the way. Bounded in clock and real time; a bound reached is noted.
   */
  public void idle() {
    long clockEnd = SystemClock.uptimeMillis() + CLOCK_LIMIT_MILLIS;
    long realEnd = System.currentTimeMillis() + REAL_LIMIT_MILLIS;
    int quietFrames = 0;
    while (!stack.isEmpty()) {
      boolean changed = followActivities();
      runMainLooper();
      changed |= browse();
      if (backgroundBusy()) {
        if (System.currentTimeMillis() > realEnd) {
          notes.add("still busy after " + REAL_LIMIT_MILLIS / 1000 + " s: " + busyThreads());
          return;
        }
        quietFrames = 0;
        sleep(5);
        continue;
      }
      changed |= frame();
      Duration next = mainLooper.getNextScheduledTaskTime();
      long wait = next.toMillis() - SystemClock.uptimeMillis();
      if (changed || !mainLooper.isIdle() || (next.toMillis() != 0 && wait > FRAME_MILLIS
          && wait < HORIZON_MILLIS)) {
        quietFrames = 0;
      } else if (++quietFrames >= QUIET_FRAMES) {
        if (settled()) {
          return;
        }
        quietFrames = 0;
      }
      if (SystemClock.uptimeMillis() > clockEnd) {
        notes.add("not idle after " + CLOCK_LIMIT_MILLIS / 1000 + " s of clock");
        return;
      }
    }
  }

  /** Waits {@link #SETTLE_MILLIS} of real time; true if no work showed up meanwhile. */
  private boolean settled() {
    for (long waited = 0; waited < SETTLE_MILLIS; waited += 5) {
      sleep(5);
      if (backgroundBusy() || !mainLooper.isIdle()) {
        return false;
      }
    }
    return true;
  }

  /**
   * Lets {@code millis} of clock time pass frame by frame (the services' work waited for on the
   * way), as a user waits before the next key, then idles.
   */
  public void runFor(long millis) {
    long end = SystemClock.uptimeMillis() + millis;
    long realEnd = System.currentTimeMillis() + REAL_LIMIT_MILLIS;
    while (!stack.isEmpty() && SystemClock.uptimeMillis() < end
        && System.currentTimeMillis() < realEnd) {
      followActivities();
      runMainLooper();
      if (backgroundBusy()) {
        sleep(5);
      } else {
        frame();
      }
    }
    idle();
  }

  /**
   * Runs the main looper's tasks that are due, as its idle() does; where tasks keep falling due
   * at one instant (a Gallery's fling posts itself again until its scroll, timed by the clock,
   * ends), the clock moves on a frame after every hundred, as a device's clock runs meanwhile.
   */
  private void runMainLooper() {
    for (int tasks = 1; ; tasks++) {
      long next = mainLooper.getNextScheduledTaskTime().toMillis();
      if (next == 0 || next > SystemClock.uptimeMillis()) {
        return;
      }
      mainLooper.runOneTask();
      if (tasks % 100 == 0) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(FRAME_MILLIS));
      }
    }
  }

  /**
   * Clicks, as the pointer does, the shown view of the top windows whose text is {@code text} (or
   * its nearest clickable parent), then idles.
   */
  public void click(String text) {
    View view = null;
    boolean over = false;
    for (View root : windows()) {
      over |= root == top().getWindow().getDecorView();
      View found = over ? shown(root, text) : null;
      view = found != null ? found : view;
    }
    if (view == null) {
      throw new IllegalArgumentException("no view shows " + text + ": " + texts());
    }
    while (!view.isClickable()) {
      view = (View) view.getParent();
    }
    view.performClick();
    idle();
  }

  private static View shown(View view, String text) {
    if (!view.isShown()) {
      return null;
    } else if (view instanceof TextView) {
      return ((TextView) view).getText().toString().trim().equals(text) ? view : null;
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        View found = shown(((ViewGroup) view).getChildAt(i), text);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /**
   * Plays the browser engine for the top activity's web view once it has loaded an address that
   * the engine hasn't fetched: fetches it, and each one an answer sends it on to, telling its
   * client of each page started (or of a page it can't reach); an address it can't fetch (the
   * app's own scheme, which its client takes) ends the way. True if it played.
   */
  private boolean browse() {
    if (stack.isEmpty()) {
      return false;
    }
    Started top = stack.get(stack.size() - 1);
    WebView view = find(top.controller.get().getWindow().getDecorView(), WebView.class);
    String page = view == null ? null : shadowOf(view).getLastLoadedUrl();
    if (page == null || page.equals(top.browsed)) {
      return false;
    }
    top.browsed = page;
    WebViewClient client = shadowOf(view).getWebViewClient();
    while (page != null) {
      client.onPageStarted(view, page, null);
      if (!page.startsWith("http")) {
        break;
      }
      try {
        HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.getResponseCode();
        page = connection.getHeaderField("Location");
      } catch (IOException e) {
        client.onReceivedError(view, WebViewClient.ERROR_CONNECT, e.toString(), page);
        break;
      }
    }
    return true;
  }

  /**
   * The media player's knowledge of a video the app opens (a path, a content:// or an http
   * address): its length from its MP4 movie header, or none (the player then refuses it).
   */
  private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
    String address = (String) value(source, fieldNamed(DataSource.class, "dataSource"));
    try (InputStream video = address.startsWith("content:")
        ? RuntimeEnvironment.getApplication().getContentResolver()
            .openInputStream(Uri.parse(address))
        : address.startsWith("http") ? new URL(address).openStream()
        : new FileInputStream(address)) {
      DataInputStream boxes = new DataInputStream(new BufferedInputStream(video));
      while (true) {
        long size = boxes.readInt() & 0xffffffffL;
        byte[] type = new byte[4];
        boxes.readFully(type);
        long header = 8;
        if (size == 1) {
          size = boxes.readLong();
          header = 16;
        }
        String name = new String(type, StandardCharsets.US_ASCII);
        if (name.equals("mvhd")) {
          int version = boxes.readInt() >>> 24;
          boxes.skipNBytes(version == 1 ? 16 : 8);
          long timescale = boxes.readInt() & 0xffffffffL;
          long duration = version == 1 ? boxes.readLong() : boxes.readInt() & 0xffffffffL;
          return new ShadowMediaPlayer.MediaInfo((int) (duration * 1000 / timescale), 0);
        } else if (!name.equals("moov")) {
          // The movie box holds the header; any other box is passed over.
          boxes.skipNBytes(size - header);
        }
      }
    } catch (IOException | RuntimeException e) {
      return null;
    }
  }

  /**
   * Draws a frame of the top activity's GL view (attached once laid out, its draw log on), or
   * lets a frame's time pass; true if the draw log changed.
   */
  private boolean frame() {
    if (stack.isEmpty()) {
      return false;
    }
    Started top = stack.get(stack.size() - 1);
    if (top.gl == null) {
      GLSurfaceView view = find(top.controller.get().getWindow().getDecorView(),
          GLSurfaceView.class);
      if (view != null && view.getWidth() > 0) {
        top.gl = new GLThreadDriver();
        top.gl.attach(view, view.getWidth(), view.getHeight());
        view.getLocationInWindow(top.glLocation);
        Leonardo leonardo = field(top.controller.get(), Leonardo.class);
        if (leonardo != null) {
          leonardo.setDrawLogEnabled(true);
        }
      }
    }
    if (top.gl == null) {
      // The clock moves on a frame, then what fell due runs, a little late as on a device.
      ShadowSystemClock.advanceBy(Duration.ofMillis(FRAME_MILLIS));
      mainLooper.idle();
      return false;
    }
    takeDrawLog();
    top.gl.runFrames(1);
    List<String> lines = takeDrawLog();
    boolean changed = !lines.equals(top.drawLog) || animating(top.controller.get());
    top.drawLog = lines;
    return changed;
  }

  /** Whether the activity's scene still runs a transition (a fade the draw log doesn't show). */
  private static boolean animating(Activity activity) {
    Leonardo leonardo = field(activity, Leonardo.class);
    return leonardo != null
        && ((GLLeonardo) value(leonardo, fieldNamed(Leonardo.class, "glLeonardo"))).needsDraw();
  }

  /** Takes the draw log's lines out of the log, which would otherwise grow with every frame. */
  @SuppressWarnings("unchecked")
  private static List<String> takeDrawLog() {
    Queue<ShadowLog.LogItem> drawn = ((Map<String, Queue<ShadowLog.LogItem>>)
        value(null, fieldNamed(ShadowLog.class, "logsByTag"))).remove(DRAW_LOG_TAG);
    List<String> lines = new ArrayList<String>();
    if (drawn != null) {
      ((Queue<ShadowLog.LogItem>) value(null, fieldNamed(ShadowLog.class, "logs")))
          .removeIf(item -> DRAW_LOG_TAG.equals(item.tag));
      for (ShadowLog.LogItem item : drawn) {
        lines.add(item.msg);
      }
    }
    return lines;
  }

  /** Starts what the app asked to start, and finishes what it finished; true if anything did. */
  private boolean followActivities() {
    boolean changed = false;
    ShadowActivity shadow = shadowOf(top());
    ShadowActivity.IntentForResult started;
    while ((started = shadow.getNextStartedActivityForResult()) != null) {
      shadowOf(app).getNextStartedActivity();
      if (!launch(started.intent, started.requestCode)) {
        notes.add("no activity for " + started.intent);
      }
      shadow = shadowOf(top());
      changed = true;
    }
    while (!stack.isEmpty() && top().isFinishing()) {
      finishTop();
      changed = true;
    }
    return changed;
  }

  private boolean launch(Intent intent, int requestCode) {
    ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
    if (info == null || !info.activityInfo.packageName.equals(app.getPackageName())) {
      return false;
    }
    Class<? extends Activity> activityClass;
    try {
      activityClass = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
    } catch (ClassNotFoundException e) {
      throw new AssertionError(e);
    }
    Started previous = stack.isEmpty() ? null : stack.get(stack.size() - 1);
    if (previous != null) {
      previous.controller.pause();
    }
    ActivityController<? extends Activity> controller =
        Robolectric.buildActivity(activityClass, intent).create();
    giveSurfaces(controller.get().getWindow().getDecorView());
    stack.add(new Started(controller.start().postCreate(null).resume().visible()
        .windowFocusChanged(true), intent, requestCode));
    if (previous != null) {
      previous.controller.windowFocusChanged(false).saveInstanceState(new Bundle()).stop();
    }
    return true;
  }

  /**
   * Gives each plain surface view (a video's) of a created activity a valid surface, as the device
   * gives a shown one, so that the media player plays into it; Robolectric's holder has none.
   */
  private static void giveSurfaces(View view) {
    if (view.getClass() == SurfaceView.class) {
      ShadowSurfaceView.FakeSurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
        private Surface surface;

        @Override
        public Surface getSurface() {
          if (surface == null) {
            // A frame buffer the size of the view, as the compositor's.
            surface = ImageReader.newInstance(Math.max(1, view.getWidth()),
                Math.max(1, view.getHeight()), PixelFormat.RGBA_8888, 2).getSurface();
          }
          return surface;
        }
      };
      try {
        fieldNamed(ShadowSurfaceView.class, "fakeSurfaceHolder").set(shadowOf(view), holder);
      } catch (IllegalAccessException e) {
        throw new AssertionError(e);
      }
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        giveSurfaces(((ViewGroup) view).getChildAt(i));
      }
    }
  }

  /** Finishes the top activity and returns its result to the one below, which comes back. */
  private void finishTop() {
    Started finished = stack.remove(stack.size() - 1);
    finished.controller.pause();
    if (!stack.isEmpty()) {
      Started below = stack.get(stack.size() - 1);
      if (finished.requestCode >= 0) {
        ShadowActivity result = shadowOf(finished.controller.get());
        shadowOf(below.controller.get()).receiveResult(finished.intent, result.getResultCode(),
            result.getResultIntent());
      }
      below.controller.restart().resume().windowFocusChanged(true);
      below.gl = null;
    }
    finished.controller.stop().destroy();
  }

  /**
   * Whether the services' executors, the app's AsyncTasks or the app's own threads are working.
   * An idle pool thread waits in ThreadPoolExecutor.getTask; the servers' threads don't count.
   */
  private static boolean backgroundBusy() {
    return !busyThreads().isEmpty();
  }

  private static List<String> busyThreads() {
    List<String> busy = new ArrayList<String>();
    for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
      Thread thread = entry.getKey();
      if (thread == Thread.currentThread() || !thread.isAlive()
          || thread.getName().startsWith("picasa-server")) {
        continue;
      }
      boolean worker = false;
      boolean waiting = false;
      for (StackTraceElement frame : entry.getValue()) {
        if (frame.getClassName().equals("java.util.concurrent.ThreadPoolExecutor")) {
          worker |= frame.getMethodName().equals("runWorker");
          waiting |= frame.getMethodName().equals("getTask");
        }
      }
      if ((worker && !waiting) || thread.getClass().getName().startsWith("com.google.tv.")) {
        busy.add(thread.getName());
      }
    }
    return busy;
  }

  private static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  /**
   * The window keys go to: the last one added that is shown (a dialog or menu over its activity),
   * which gets the window focus from the others as the window manager gives it.
   */
  private View focusedWindow() {
    View focused = null;
    for (View root : windows()) {
      if (root.isShown() && root.getViewRootImpl() != null) {
        focused = root;
      }
    }
    if (focused != null && !focused.hasWindowFocus()) {
      for (View root : windows()) {
        if (root != focused && root.hasWindowFocus()) {
          root.getViewRootImpl().windowFocusChanged(false);
        }
      }
      focused.getViewRootImpl().windowFocusChanged(true);
      runMainLooper();
    }
    return focused;
  }

  private static List<View> windows() {
    WindowManagerGlobal global = WindowManagerGlobal.getInstance();
    List<View> roots = new ArrayList<View>();
    for (String name : global.getViewRootNames()) {
      roots.add(global.getRootView(name));
    }
    return roots;
  }

  // What the screen shows.

  /**
   * The screen as text: the top activity and its intent, the visible texts of its window and of
   * the windows over it (the focused view marked *), a toast shown since the last call, a
   * wallpaper set since then (its size and centre colour), the scene's draw log, and the notes of
   * the host (activities it could not start, bounds reached).
   */
  public String screen() {
    StringBuilder out = new StringBuilder();
    Activity top = top();
    if (top == null) {
      out.append("app closed\n");
    } else {
      out.append("activity ").append(top.getClass().getName()).append(' ')
          .append(top.getIntent()).append('\n');
      for (String text : texts()) {
        out.append("  ").append(text).append('\n');
      }
    }
    if (ShadowToast.shownToastCount() > toastsSeen) {
      toastsSeen = ShadowToast.shownToastCount();
      out.append("toast ").append(ShadowToast.getTextOfLatestToast()).append('\n');
    }
    Bitmap wallpaper = ShadowHostWallpaperManager.wallpaper(WallpaperManager.getInstance(app));
    if (wallpaper != null && wallpaper != wallpaperSeen) {
      wallpaperSeen = wallpaper;
      out.append(String.format("wallpaper %dx%d centre #%06x\n", wallpaper.getWidth(),
          wallpaper.getHeight(),
          wallpaper.getPixel(wallpaper.getWidth() / 2, wallpaper.getHeight() / 2) & 0xffffff));
    }
    List<String> scene = scene();
    if (!scene.isEmpty()) {
      out.append("scene\n");
      for (String line : scene) {
        out.append("  ").append(line).append('\n');
      }
    }
    for (String note : notes) {
      out.append("note ").append(note).append('\n');
    }
    notes.clear();
    return out.toString();
  }

  /**
   * The visible texts of the top activity's window and the windows over it, in view order; a
   * window over the activity (a dialog, a menu) starts with "window" and its title. "* " marks
   * the focused view and what it holds (in a list or grid, its selected item), "(selected)" a
   * selected view. A view of a media element (a list item, a slide) that shows no text shows the
   * element's name in [].
   */
  public List<String> texts() {
    List<String> texts = new ArrayList<String>();
    Activity top = top();
    if (top == null) {
      return texts;
    }
    boolean over = false;
    for (View root : windows()) {
      if (root == top.getWindow().getDecorView()) {
        over = true;
        texts(root, false, texts);
      } else if (over && root.isShown()) {
        texts.add("window " + ((WindowManager.LayoutParams) root.getLayoutParams()).getTitle());
        texts(root, false, texts);
      }
    }
    return texts;
  }

  private static void texts(View view, boolean inFocus, List<String> texts) {
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    boolean list = view instanceof AdapterView;
    inFocus |= view.isFocused() && !list;
    String mark = inFocus ? "* " : "";
    int count = texts.size();
    if (view instanceof TextView) {
      String text = ((TextView) view).getText().toString().trim().replace('\n', ' ');
      String state = view instanceof Checkable
          ? (((Checkable) view).isChecked() ? "[x] " : "[ ] ") : "";
      if (!(state + text).isEmpty()) {
        texts.add(mark + (state + text).trim() + (view.isSelected() ? " (selected)" : ""));
      }
    } else if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        View child = group.getChildAt(i);
        texts(child, inFocus || (list && view.isFocused()
            && child == ((AdapterView<?>) view).getSelectedView()), texts);
      }
    }
    if (texts.size() == count) {
      MediaElement element = field(view.getTag(), MediaElement.class);
      if (element == null) {
        element = field(view, MediaElement.class);
      }
      if (element != null) {
        texts.add(mark + "[" + element.getName() + "]");
      } else if (view.isFocused()) {
        texts.add("* [" + view.getClass().getSimpleName() + "]");
      }
    }
  }

  /**
   * The last frame of the top activity's scene: each image drawn, as its frame in window pixels
   * and the image, named by the app's name for it or by what it was made for (its maker and the
   * media element it shows); then how many colour fills were drawn.
   */
  public List<String> scene() {
    List<String> scene = new ArrayList<String>();
    if (stack.isEmpty() || stack.get(stack.size() - 1).drawLog.isEmpty()) {
      return scene;
    }
    Started top = stack.get(stack.size() - 1);
    Map<Integer, String> names = imageNames(top.controller.get());
    int fills = 0;
    String image = null;
    Rect frame = new Rect();
    for (String line : top.drawLog) {
      Matcher m = DRAW_LINE.matcher(line);
      if (!m.matches()) {
        scene.add(line);
        continue;
      } else if (m.group(5) == null) {
        fills++;
        continue;
      }
      // Consecutive quads of one image (a nine-patch, a reticle) show as one.
      Rect quad = new Rect(round(m.group(1)), round(m.group(2)), round(m.group(3)),
          round(m.group(4)));
      quad.offset(top.glLocation[0], top.glLocation[1]);
      if (m.group(5).equals(image)) {
        frame.union(quad);
        scene.set(scene.size() - 1, frame.toShortString() + " " + name(names, image));
      } else {
        image = m.group(5);
        frame.set(quad);
        scene.add(frame.toShortString() + " " + name(names, image));
      }
    }
    if (fills > 0) {
      scene.add(fills + " colour fills");
    }
    return scene;
  }

  private static String name(Map<Integer, String> names, String identity) {
    String name = names.get(Integer.valueOf(identity));
    return name == null ? "image #" + identity : name;
  }

  private static int round(String number) {
    return Math.round(Float.parseFloat(number));
  }

  /**
   * The bitmap that the top activity's scene holds loaded for an image named as scene() names it
   * (what a thumbnail shows), or null.
   */
  public Bitmap loadedBitmap(String imageName) {
    IdentityHashMap<Object, Boolean> seen = new IdentityHashMap<Object, Boolean>();
    ArrayDeque<Object> queue = new ArrayDeque<Object>();
    queue.add(top());
    while (!queue.isEmpty()) {
      Object object = queue.poll();
      if (seen.put(object, Boolean.TRUE) != null) {
        continue;
      } else if (object instanceof Image && describe((Image) object).equals(imageName)) {
        return (Bitmap) value(object, fieldNamed(Image.class, "loadedBitmap"));
      }
      for (Object next : references(object)) {
        if (next != null && followed(next)) {
          queue.add(next);
        }
      }
    }
    return null;
  }

  /**
   * Names each image of the scene graph reachable from {@code root}, by the identity of its GL
   * image (which the draw log gives).
   */
  private static Map<Integer, String> imageNames(Object root) {
    Map<Integer, String> names = new HashMap<Integer, String>();
    IdentityHashMap<Object, Boolean> seen = new IdentityHashMap<Object, Boolean>();
    ArrayDeque<Object> queue = new ArrayDeque<Object>();
    queue.add(root);
    while (!queue.isEmpty()) {
      Object object = queue.poll();
      if (seen.put(object, Boolean.TRUE) != null) {
        continue;
      }
      if (object instanceof Image) {
        Object glImage = value(object, fieldNamed(object.getClass(), "glObject"));
        if (glImage != null) {
          names.put(System.identityHashCode(glImage), describe((Image) object));
        }
      }
      for (Object next : references(object)) {
        if (next != null && followed(next)) {
          queue.add(next);
        }
      }
    }
    return names;
  }

  /** The app's and the library's objects, and arrays and collections, but not the services'. */
  private static boolean followed(Object object) {
    String name = object.getClass().getName();
    return (name.startsWith("com.google.tv.") && !name.contains(".service."))
        || object instanceof Object[] || object instanceof Collection || object instanceof Map;
  }

  private static List<Object> references(Object object) {
    List<Object> references = new ArrayList<Object>();
    try {
      if (object instanceof Object[]) {
        references.addAll(Arrays.asList((Object[]) object));
      } else if (object instanceof Collection) {
        references.addAll(Arrays.asList(((Collection<?>) object).toArray()));
      } else if (object instanceof Map) {
        references.addAll(Arrays.asList(((Map<?, ?>) object).keySet().toArray()));
        references.addAll(Arrays.asList(((Map<?, ?>) object).values().toArray()));
      } else {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
          for (Field field : c.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && !field.getType().isPrimitive()) {
              references.add(value(object, field));
            }
          }
        }
      }
    } catch (RuntimeException e) {
      // A collection changed while read: its part of the graph is left out.
    }
    return references;
  }

  private static String describe(Image image) {
    if (image.name() != null) {
      return image.name();
    }
    Class<?> c = image.getClass();
    Class<?> maker = c;
    while (maker.isAnonymousClass()) {
      maker = maker.getEnclosingClass();
    }
    StringBuilder name = new StringBuilder(maker.getSimpleName());
    for (Field field : c.getDeclaredFields()) {
      if (field.getName().startsWith("val$")) {
        Object value = value(image, field);
        if (field.getName().equals("val$placeholder") && Boolean.TRUE.equals(value)) {
          return name.append(" placeholder").toString();
        } else if (value instanceof MediaElement) {
          value = "\"" + ((MediaElement) value).getName() + "\"";
        } else if (!(value instanceof String || value instanceof Number
            || value instanceof Boolean)) {
          continue;
        }
        name.append(' ').append(field.getName().substring(4)).append('=').append(value);
      }
    }
    return name.toString();
  }

  /**
   * Writes a PNG of the view layer: the top activity's window with the windows over it (the GL
   * layer shows as what lies under it).
   */
  public File screenshot(File file) throws IOException {
    View decor = top().getWindow().getDecorView();
    Bitmap bitmap =
        Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    boolean over = false;
    for (View root : windows()) {
      over |= root == decor;
      if (over && root.isShown()) {
        // Placed by its gravity, as the window manager places it.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
        Rect frame = new Rect();
        Gravity.apply(params.gravity, root.getWidth(), root.getHeight(),
            new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), params.x, params.y, frame);
        canvas.save();
        canvas.translate(frame.left, frame.top);
        root.draw(canvas);
        canvas.restore();
      }
    }
    file.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return file;
  }

  // Reflection helpers.

  @SuppressWarnings("unchecked")
  private static <T> T field(Object object, Class<T> type) {
    if (object == null || !object.getClass().getName().startsWith("com.google.tv.")) {
      return null;
    }
    for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
      for (Field field : c.getDeclaredFields()) {
        if (type.isAssignableFrom(field.getType())) {
          return (T) value(object, field);
        }
      }
    }
    return null;
  }

  private static Field fieldNamed(Class<?> type, String name) {
    for (Class<?> c = type; c != null; c = c.getSuperclass()) {
      try {
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        return field;
      } catch (NoSuchFieldException e) {
        // On to the superclass.
      }
    }
    throw new AssertionError("no field " + name + " in " + type);
  }

  private static Object value(Object object, Field field) {
    try {
      field.setAccessible(true);
      return field.get(object);
    } catch (ReflectiveOperationException | RuntimeException e) {
      return null;
    }
  }

  private static <T extends View> T find(View view, Class<T> type) {
    if (type.isInstance(view)) {
      return type.cast(view);
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        T found = find(group.getChildAt(i), type);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }
}
