package com.google.tv.mediabrowser.service.picasa;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

/**
 * The Google sign-in stand-in of the host: Robolectric's account manager, which hands out an
 * "lh2" token for each Google account it holds, and a new one once the last was invalidated. A
 * token names its account before its last ':', as the Picasa server stand-in reads it. Its
 * add-account flow plays the user who signs in there with a user of the Picasa server. Every test
 * and the start use it (robolectric.properties).
 */
@Implements(AccountManager.class)
public class ShadowGoogleAccountManager extends ShadowAccountManager {
  /** The Picasa server's folder, whose users sign in through the add-account flow, or null. */
  private static File users;

  private int tokensIssued;

  /** Sets the Picasa server's folder, whose users sign in through the add-account flow. */
  public static void signInUsersOf(File folder) {
    users = folder;
  }

  /** Puts a Google account on the device, through the Google authenticator. */
  public static void addAccount(Context context, String name) {
    ShadowAccountManager accounts = Shadows.shadowOf(AccountManager.get(context));
    accounts.addAuthenticator(PicasaAuthenticationSupplier.ACCOUNT_TYPE);
    accounts.addAccount(new Account(name, PicasaAuthenticationSupplier.ACCOUNT_TYPE));
  }

  /**
   * The system's add-account flow for a Google account, played as a user there: it ends with the
   * first user of the Picasa server's folder (by name) who isn't on the device yet, or, with none
   * left, is cancelled as a user backing out.
   */
  @Implementation
  @Override
  protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType,
      String[] requiredFeatures, Bundle addAccountOptions, Activity activity,
      AccountManagerCallback<Bundle> callback, Handler handler) {
    String[] names =
        users == null ? new String[0] : users.list((dir, name) -> new File(dir, name).isDirectory());
    Arrays.sort(names);
    for (String name : names) {
      Account account = new Account(name, PicasaAuthenticationSupplier.ACCOUNT_TYPE);
      if (!Arrays.asList(getAccounts()).contains(account)) {
        AccountManagerFuture<Bundle> future = super.addAccount(accountType, authTokenType,
            requiredFeatures, addAccountOptions, activity, callback, handler);
        addAuthenticator(PicasaAuthenticationSupplier.ACCOUNT_TYPE);
        addAccount(account);
        return future;
      }
    }
    AccountManagerFuture<Bundle> cancelled = new AccountManagerFuture<Bundle>() {
      @Override
      public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
      }

      @Override
      public boolean isCancelled() {
        return true;
      }

      @Override
      public boolean isDone() {
        return true;
      }

      @Override
      public Bundle getResult() throws OperationCanceledException {
        throw new OperationCanceledException();
      }

      @Override
      public Bundle getResult(long timeout, TimeUnit unit) throws OperationCanceledException {
        return getResult();
      }
    };
    if (callback != null) {
      new Handler(handler == null ? Looper.getMainLooper() : handler.getLooper())
          .post(() -> callback.run(cancelled));
    }
    return cancelled;
  }

  @Implementation
  @Override
  protected synchronized String blockingGetAuthToken(Account account, String authTokenType,
      boolean notifyAuthFailure) {
    String token = super.blockingGetAuthToken(account, authTokenType, notifyAuthFailure);
    if (token == null && PicasaAuthenticationSupplier.SERVICE_TYPE.equals(authTokenType)
        && Arrays.asList(getAccountsByType(PicasaAuthenticationSupplier.ACCOUNT_TYPE))
            .contains(account)) {
      token = account.name + ":" + ++tokensIssued;
      setAuthToken(account, authTokenType, token);
    }
    return token;
  }
}
