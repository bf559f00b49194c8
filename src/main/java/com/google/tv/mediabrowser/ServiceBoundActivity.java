/*
 * Activity base class that remembers its service connections and unbinds all of them in onDestroy.
 * It also shows a critical error dialog that finishes the activity.
 */
package com.google.tv.mediabrowser;

import android.app.Activity;
import android.content.ServiceConnection;

import com.google.common.collect.Lists;
import com.google.tv.mediabrowser.data.ErrorCode;

import java.util.List;

public class ServiceBoundActivity extends Activity {
  private final List<ServiceConnection> connections = Lists.newArrayList();

  @Override
  protected void onDestroy() {
    unregisterAndUnbindAll();
    super.onDestroy();
  }

  /**
   * Only records the connection; the caller still makes the bindService call.
   */
  public synchronized void register(ServiceConnection connection) {
    connections.add(connection);
  }

  public synchronized void unregisterAndUnbind(ServiceConnection connection) {
    // Unbinding happens only if the connection was registered, so a repeated call does nothing
    // instead of unbinding twice.
    if (connections.remove(connection)) {
      unbindService(connection);
    }
  }

  public synchronized void unregisterAndUnbindAll() {
    for (ServiceConnection connection : connections) {
      unbindService(connection);
    }
    connections.clear();
  }

  public void onCriticalError(final ErrorCode errorCode) {
    // May be called from any thread; the dialog is built and shown on the UI thread.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        ActivityHelper.buildCriticalErrorDialog(ServiceBoundActivity.this,
            R.string.dialog_critical_error_title, R.string.reason_message,
            errorCode.getMessage()).show();
      }
    });
  }
}
