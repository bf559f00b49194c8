/*
 * Passes each AccountManagerWrapper call unchanged to one AccountManager given at construction, so
 * callers can use the platform's account service while depending only on the interface. Every
 * method forwards its arguments and returns the platform's result, or nothing, with no state
 * beyond the wrapped manager.
 */
package com.google.tv.mediabrowser.service.picasa;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.google.tv.mediabrowser.service.helper.AccountManagerWrapper;

/**
 * An {@link AccountManagerWrapper} that hands each call to an {@link AccountManager}.
 */
public class SimpleAccountManagerWrapper implements AccountManagerWrapper {
  /**
   * Set once by the constructor and never replaced; all four methods call through it.
   */
  private final AccountManager accountManager;

  public SimpleAccountManagerWrapper(AccountManager accountManager) {
    this.accountManager = accountManager;
  }

  @Override
  public AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType,
      Bundle options, Activity activity, AccountManagerCallback<Bundle> callback,
      Handler handler) {
    return accountManager.getAuthToken(account, authTokenType, options, activity, callback,
        handler);
  }

  @Override
  public Account[] getAccountsByType(String type) {
    return accountManager.getAccountsByType(type);
  }

  /**
   * Forwards to the platform overload that takes notifyAuthFailure in place of an activity and
   * options; that overload is deprecated, hence the suppressed warning.
   */
  @Override
  @SuppressWarnings("deprecation")
  public AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType,
      boolean notifyAuthFailure, AccountManagerCallback<Bundle> callback, Handler handler) {
    return accountManager.getAuthToken(account, authTokenType, notifyAuthFailure, callback,
        handler);
  }

  @Override
  public void invalidateAuthToken(String accountType, String authToken) {
    accountManager.invalidateAuthToken(accountType, authToken);
  }
}
