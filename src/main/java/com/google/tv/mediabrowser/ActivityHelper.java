/*
 * Builds the app's standard dialogs from string resources. There is a title-less progress dialog,
 * with a loading variant that formats the thing being loaded into a resource message. There are
 * also two non-cancelable alert dialogs whose single OK button either finishes the owning activity
 * or only dismisses the dialog. Callers still have to show the returned dialog; nothing here calls
 * show().
 */
package com.google.tv.mediabrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.view.Window;

/**
 * Utility class with helper methods to perform common tasks for activities.
 */
public class ActivityHelper {
  /**
   * Creates a {@linkplain Dialog progress dialog} indicating that something is
   * currently being loaded.
   *
   * @param context Context which will own the dialog.
   * @param thing something which is being loaded
   * @return a use-able progress dialog
   */
  public static ProgressDialog buildLoadingDialog(Context context, String thing) {
    // dialog_loading_message is formatted with thing as its argument, so the resource needs a
    // matching placeholder; the resulting text then goes through buildProgress.
    return buildProgress(context, context.getResources()
        .getString(R.string.dialog_loading_message, thing));
  }

  /**
   * Creates a {@linkplain Dialog progress dialog } that shows a progress icon and message.
   *
   * @param context Context which will own the dialog
   * @param message message to show under the progress icon
   * @return a use-able progress dialog
   */
  public static ProgressDialog buildProgress(Context context, String message) {
    ProgressDialog dialog = new ProgressDialog(context);
    // requestFeature must run before the dialog's content is set, which happens when it is first
    // shown, so it is called right after construction instead of being left to callers.
    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    dialog.setMessage(message);
    return dialog;
  }

  /**
   * Builds an alert dialog indicating that a critical problem has
   * occurred and the activity needs to finish.
   *
   * @param activity activity which will own the dialog and need to finish
   * @param problem problem
   * @param reason reason
   * @param objects objects to format
   * @return a use-able dialog
   */
  public static Dialog buildCriticalErrorDialog(final Activity activity,
      int problem, int reason, Object... objects) {
    // Title and message are resolved at once from the resource ids, with reason used as a format
    // string and objects as its arguments. Cancelable is off, so Back and outside touches cannot
    // close the dialog and the OK button is the only way out.
    AlertDialog.Builder builder = new AlertDialog.Builder(activity)
        .setTitle(activity.getResources().getString(problem))
        .setMessage(activity.getResources().getString(reason, objects))
        .setCancelable(false)
        .setPositiveButton(R.string.dialog_ok_button, new OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Dismissing before finish() keeps the dialog window from leaking when the activity is
            // destroyed.
            dialog.dismiss();
            activity.finish();
          }
        });

    return builder.create();
  }

  /**
   * Builds an alert dialog indicating a problem. Whatever was going on failed,
   * but the application can recover and the activity keeps running.
   *
   * @param context context which will own the dialog
   * @param problem problem
   * @param reason reason
   * @param objects objects to format
   * @return a use-able dialog
   */
  public static Dialog buildRecoverableErrorDialog(Context context,
      int problem, int reason, Object... objects) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context)
        .setTitle(context.getResources().getString(problem))
        .setMessage(context.getResources().getString(reason, objects))
        .setCancelable(false)
        .setPositiveButton(R.string.dialog_ok_button, new OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Only dismisses, and the activity keeps running; this is the whole difference from
            // the critical variant.
            dialog.dismiss();
          }
        });

    return builder.create();
  }
}
