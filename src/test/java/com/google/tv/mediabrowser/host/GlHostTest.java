package com.google.tv.mediabrowser.host;

import java.io.IOException;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The GL UI's tests: each test has its own host, closed after it. A test on the start's samples
 * takes the start's host ({@link Start#host}); the others set up their stand-ins on a bare one.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GlHostTest {
  protected final AppHost host;

  protected GlHostTest() {
    this(new AppHost());
  }

  protected GlHostTest(AppHost host) {
    this.host = host;
  }

  @After
  public void closeHost() throws IOException {
    host.close();
  }

  /** Starts the GL UI from its launcher. */
  protected void startGl() {
    host.start(AppHost.launcherIntent(AppHost.GL_LAUNCHER));
  }
}
