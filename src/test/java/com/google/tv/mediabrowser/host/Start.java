package com.google.tv.mediabrowser.host;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (README): runs one UI of the app in its host, presses the keys given, and after
 * starting and after each key prints what the screen shows and writes a screenshot under
 * target/start/ (emptied first). Properties: launcher (gl or view), keys (KeyEvent names, or WAIT
 * for 5 s without a key), action and data (the starting intent), search and pick (the platform's
 * search: the suggestions for a text, and the one picked), storage (through SECONDARY_STORAGE),
 * picasa and flickr (the servers' folders). Surefire runs it only when -Dtest names it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  private static final File SHOTS = new File("target/start");
  /** The pause of the pseudo-key WAIT: a user waiting (Home turns a photo every 6 s). */
  private static final long WAIT_MILLIS = 5000;
  /** The search suggestions' provider, which the platform's search asks. */
  private static final String SUGGESTIONS = "com.google.tv.mediabrowser.search";

  @Test
  public void start() throws Exception {
    AppHost host = host();
    String launcher = "view".equals(System.getProperty("launcher", "gl"))
        ? AppHost.VIEW_LAUNCHER : AppHost.GL_LAUNCHER;
    try {
      File[] shots = SHOTS.listFiles();
      for (File shot : shots == null ? new File[0] : shots) {
        shot.delete();
      }
      host.start(toLauncher(intent(), launcher));
      show(host, 0, "start");
      String search = System.getProperty("search", "");
      if (!search.isEmpty()) {
        List<Intent> suggestions = suggest(search);
        String pick = System.getProperty("pick", "");
        if (!pick.isEmpty()) {
          host.start(toLauncher(suggestions.get(Integer.parseInt(pick) - 1), launcher));
          show(host, 0, "pick");
        }
      }
      String keys = System.getProperty("keys", "").trim();
      int step = 0;
      for (String key : keys.isEmpty() ? new String[0] : keys.split("[\\s,]+")) {
        if (host.top() == null) {
          break;
        }
        if (key.equals("WAIT")) {
          host.runFor(WAIT_MILLIS);
        } else {
          host.press(key);
        }
        show(host, ++step, key);
      }
    } finally {
      host.close();
    }
  }

  /**
   * The host with the start's stand-ins: the storage folder (the default one, target/storage,
   * gets a fresh copy of the sample storage), and the Picasa and Flickr servers over their
   * folders (the samples unless -Dpicasa, -Dflickr name others).
   */
  public static AppHost host() throws Exception {
    AppHost host = new AppHost();
    host.useStorage(storage());
    host.startPicasa(new File(System.getProperty("picasa", "stubs/samples/picasa")));
    host.startFlickr(new File(System.getProperty("flickr", "stubs/samples/flickr")));
    return host;
  }

  private static File storage() throws IOException {
    File storage = MediaHost.storage();
    if (storage.getCanonicalFile().equals(new File("target/storage").getCanonicalFile())) {
      MediaHost.emptyStorage();
      MediaHost.dateSamples();
      Path samples = new File("stubs/samples/storage").toPath();
      try (Stream<Path> files = Files.walk(samples)) {
        for (Path path : (Iterable<Path>) files::iterator) {
          Files.copy(path, storage.toPath().resolve(samples.relativize(path).toString()),
              StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        }
      }
    }
    return storage;
  }

  /**
   * Asks the suggestion provider for {@code text} as the platform's search does, prints each
   * suggestion (its two texts, its intent's action and data), and returns the intents that
   * picking them sends.
   */
  private static List<Intent> suggest(String text) {
    Uri query = new Uri.Builder().scheme("content").authority(SUGGESTIONS)
        .appendPath(SearchManager.SUGGEST_URI_PATH_QUERY).appendPath(text).build();
    List<Intent> intents = new ArrayList<Intent>();
    try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
        .query(query, null, null, null, null)) {
      while (c != null && c.moveToNext()) {
        Intent intent = new Intent(column(c, SearchManager.SUGGEST_COLUMN_INTENT_ACTION))
            .setData(Uri.parse(column(c, SearchManager.SUGGEST_COLUMN_INTENT_DATA)))
            .putExtra(SearchManager.QUERY, column(c, SearchManager.SUGGEST_COLUMN_QUERY))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intents.add(intent);
        System.out.println("suggestion " + intents.size() + " "
            + column(c, SearchManager.SUGGEST_COLUMN_TEXT_1) + " | "
            + column(c, SearchManager.SUGGEST_COLUMN_TEXT_2) + " | " + intent.getAction() + " "
            + intent.getData());
      }
    }
    if (intents.isEmpty()) {
      System.out.println("no suggestion for " + text);
    }
    return intents;
  }

  private static String column(Cursor c, String name) {
    return c.getString(c.getColumnIndexOrThrow(name));
  }

  /**
   * The launcher's intent, or the one given by action and data, with the type of a file:// or
   * content:// address as its sender gives it.
   */
  private static Intent intent() {
    String action = System.getProperty("action", "");
    if (action.isEmpty()) {
      return null;
    }
    Intent intent = new Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    String data = System.getProperty("data", "");
    if (!data.isEmpty()) {
      Uri uri = Uri.parse(data);
      String type = "file".equals(uri.getScheme())
          ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(
              MimeTypeMap.getFileExtensionFromUrl(data))
          : RuntimeEnvironment.getApplication().getContentResolver().getType(uri);
      intent.setDataAndType(uri, type);
    }
    return intent;
  }

  /**
   * The launcher's intent for a null {@code intent}; else {@code intent}, sent to the launcher's
   * activity when that takes it, else to whichever activity does.
   */
  private static Intent toLauncher(Intent intent, String launcher) {
    if (intent == null) {
      return AppHost.launcherIntent(launcher);
    }
    boolean launcherTakesIt = RuntimeEnvironment.getApplication().getPackageManager()
        .queryIntentActivities(intent, 0).stream()
        .anyMatch(info -> info.activityInfo.name.equals(launcher));
    return launcherTakesIt
        ? intent.setClassName(RuntimeEnvironment.getApplication(), launcher) : intent;
  }

  private static void show(AppHost host, int step, String key) throws IOException {
    System.out.println("== " + step + " " + key);
    System.out.print(host.screen());
    if (host.top() != null) {
      File shot = host.screenshot(new File(SHOTS, String.format("%02d-%s.png", step, key)));
      System.out.println("screenshot " + shot.getPath());
    }
  }
}
