package com.google.tv.mediabrowser.service.flickr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.tv.mediabrowser.ActivityHelper;
import com.google.tv.mediabrowser.R;
import com.google.tv.mediabrowser.service.AuthenticationToken;
import com.google.tv.mediabrowser.service.ServiceException;
import com.google.tv.mediabrowser.service.helper.PooledHttpClientFactory;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FlickrLoginActivity extends Activity {

    private static final String TAG = FlickrLoginActivity.class.getSimpleName();

    /**
     * Flickr redirects back to us with this parameter set to the oauth verifier
     */
    private static final String OAUTH_VERIFIER_PARAMETER = "oauth_verifier";

    /**
     * Matches the word in any letter case, one character class per letter; replaceAll uses it on
     * the WebView user agent before the login page loads.
     */
    private static final String BAD_USERAGENT_SUBSTRING_REGEXP = "[gG][oO][oO][gG][lL][eE]";

    private static final String SUBSTITUTION_FOR_BAD_USERAGENT_SUBSTRING = "googol";

    /**
     * Written by the request-token task and read by the access-token task. Both run on the same
     * single-thread executor, so the second sees the first's value. Stays null until the first
     * task succeeds.
     */
    private volatile Pair<String, String> requestToken; // oauthToken, oauthTokenSecret
    private volatile FlickrApi api;
    private ProgressDialog progressDialog;
    private Dialog errorDialog;
    /**
     * Shared by showError and showFailedToPair so at most one error dialog appears, even when the
     * WebView and a background task both report failures. Only touched on the UI thread.
     */
    private boolean errorAlreadyShown;
    /**
     * Single thread, so submitted tasks run one at a time in submission order.
     */
    private volatile ExecutorService service;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.flickr_login_dialog);
        setTitle(getString(R.string.flickr_login_title));

        // The executor and the API client must exist before requestToken submits work that uses
        // them.
        service = Executors.newSingleThreadExecutor();
        api = new FlickrApi(this, new PooledHttpClientFactory(
                PooledHttpClientFactory.TRANSFER_TIMEOUT));

        requestToken();
    }

    /**
     * The first step of the OAuth 1.0 flow: obtains a request token and shows
     * the login page
     */
    private void requestToken() {
        service.submit(new Runnable() {

            @Override
            public void run() {
                try {
                    // Network calls, so they run on the executor thread and never on the UI
                    // thread.
                    requestToken = api.getRequestToken();
                    String loginUrl = api.getLoginUrl(requestToken);

                    // remove cookies to make sure we start login with a clean
                    // session
                    CookieManager.getInstance().removeAllCookie();
                    clearWebviewCache();
                    showWebView(loginUrl);

                } catch (ServiceException ioException) {
                    Log.e(TAG, "Exception", ioException);
                    showError();
                } catch (Exception exception) {
                    Log.e(TAG, "Exception", exception);
                    showError();
                }
            }
        });
    }

    /**
     * Load the authorization webview
     * @param url the url to show
     */
    private void showWebView(final String url) {
        // The WebView must be configured on the UI thread, so the background task hands the URL
        // over here.
        runOnUiThread(new Runnable() {
            @SuppressWarnings("deprecation")

            @Override
            public void run() {
                WebView webView = (WebView) findViewById(R.id.web_view);
                webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);

                webView.getSettings().setLoadWithOverviewMode(true);
                webView.getSettings().setUseWideViewPort(true);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setBlockNetworkImage(false);
                webView.getSettings().setSavePassword(false);

                CookieManager.getInstance().removeSessionCookie();
                CookieManager.getInstance().removeAllCookie();

                webView.setWebViewClient(new WebViewClient() {

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description,
                            String failingUrl) {
                        Log.e(TAG, "Error: " + errorCode + " " + description + " on " + failingUrl);
                        showError();
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        // After authorization the login page redirects to
                        // mediabrowser://127.0.0.1... carrying the oauth verifier
                        if (url.startsWith("mediabrowser://127.0.0.1")) {
                            Uri uri = Uri.parse(url);
                            // If the oauth_verifier parameter is missing, getQueryParameter
                            // returns null and that null is passed on to getToken.
                            String oauthVerifier = uri.getQueryParameter(OAUTH_VERIFIER_PARAMETER);

                            // Hides the page so only the progress dialog shows while the access
                            // token is fetched.
                            view.setVisibility(View.INVISIBLE);
                            getToken(oauthVerifier);
                        }

                        // Reapplied on every page start, not just once at setup.
                        view.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
                        super.onPageStarted(view, url, favicon);
                    }
                });

                // replace any occurrence of GooGle in the userAgent string with
                // googol
                String userAgent = webView.getSettings().getUserAgentString();
                // Example: a user agent containing "Google" or "GOOGLE" gets "googol" in that
                // place; the rest of the string is unchanged.
                userAgent = userAgent.replaceAll(BAD_USERAGENT_SUBSTRING_REGEXP,
                        SUBSTITUTION_FOR_BAD_USERAGENT_SUBSTRING);
                webView.getSettings().setUserAgentString(userAgent);

                // Loading starts only after the client and user agent are set, so the first
                // request already uses both.
                webView.loadUrl(url);
            }
        });
    }

    /**
     * Shows an error message on the UI thread and finishes the activity once
     * it is dismissed
     */
    private void showError() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // No dialog is built for an activity that is already finishing.
                if (isFinishing()) {
                    return;
                }
                if (errorAlreadyShown) {
                    return;
                }
                errorAlreadyShown = true;

                try {
                    // Hides the activity window so only the dialog stays visible; a failure to
                    // hide is logged and does not stop the dialog.
                    setVisible(false);
                } catch (Exception ignore) {
                    Log.e(TAG, "Failed to hide FlickLoginActivity.");
                }

                // Cancelling and the OK button both dismiss the dialog and finish the activity. No
                // result is set here, so the caller gets RESULT_CANCELED unless a result was set
                // earlier.
                errorDialog = new AlertDialog.Builder(FlickrLoginActivity.this)
                        .setMessage(R.string.flickr_webview_error)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                                finish();
                            }
                        })
                        .setPositiveButton(R.string.flickr_webview_error_ok,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                }).create();

                errorDialog.show();
            }
        });
    }

    /**
     * Deletes the plain files directly inside the webviewCache folder under the app cache dir;
     * subfolders are left in place. Any failure is logged and ignored, including a missing folder,
     * for which listFiles returns null.
     */
    private void clearWebviewCache() {

        String path = getCacheDir().getAbsolutePath() + "/webviewCache";
        try {
            File dir = new File(path);
            for (File f : dir.listFiles()) {
                if (f.isFile()) {
                    f.delete();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Second step of the OAuth 1.0 flow: exchanges the request token and the
     * verifier for an access token
     */
    private void getToken(final String oauthVerifier) {

        // Called from onPageStarted on the UI thread. The dialog stays up until the background
        // exchange succeeds or fails.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.flickr_login_title);
        progressDialog.setMessage(getString(R.string.flickr_login_authorization));
        progressDialog.show();

        service.submit(new Runnable() {

            @Override
            public void run() {
                try {
                    // Network call on the executor thread, combining the saved request token with
                    // the verifier from the callback URL.
                    AuthenticationToken token = api.getToken(requestToken, oauthVerifier);

                    // remove cookies to make sure we start login with a clean
                    // session
                    CookieManager.getInstance().removeAllCookie();
                    clearWebviewCache();

                    progressDialog.dismiss();
                    setResultAndFinish(token);
                } catch (ServiceException e) {
                    progressDialog.dismiss();
                    Log.w(TAG, "Failed to pair application with account", e);
                    showFailedToPair();
                } catch (Exception e) {
                    progressDialog.dismiss();
                    showError();
                }
            }
        });
    }

    /**
     * Copies the launching intent, adds the token as the "token" extra, saves the account through
     * FlickrPreferences, then finishes with RESULT_OK. Runs on the UI thread because its caller is
     * on the executor. The cast requires the token to be Parcelable at runtime.
     */
    private void setResultAndFinish(final AuthenticationToken token) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Intent finished = new Intent(getIntent());
                finished.putExtra("token", (Parcelable) token);
                new FlickrPreferences(FlickrLoginActivity.this).addAccount(token);
                setResult(RESULT_OK, finished);
                finish();
            }
        });
    }

    /**
     * Shares errorAlreadyShown with showError, so whichever of the two runs first is the only
     * dialog shown.
     */
    private void showFailedToPair() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (errorAlreadyShown) {
                    return;
                }

                errorAlreadyShown = true;
                errorDialog = ActivityHelper.buildCriticalErrorDialog(FlickrLoginActivity.this,
                        R.string.flickr_login_title, R.string.flickr_login_error);
                errorDialog.show();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Sets the cancelled result explicitly before the default back handling finishes the
        // activity.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {

        // shutdown lets a running task finish but accepts no new ones. The dialogs are dismissed
        // so they do not outlive the activity window.
        service.shutdown();
        api.shutdown();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }
        super.onDestroy();
    }
}
