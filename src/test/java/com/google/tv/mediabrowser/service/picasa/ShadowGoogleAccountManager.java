package com.google.tv.mediabrowser.service.picasa;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.util.Arrays;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

/**
 * The Google sign-in stand-in of the host: Robolectric's account manager, which hands out an
 * "lh2" token for each Google account it holds, and a new one once the last was invalidated. A
 * token names its account before its last ':', as the Picasa server stand-in reads it. Every test and
 * the start use it (robolectric.properties).
 */
@Implements(AccountManager.class)
public class ShadowGoogleAccountManager extends ShadowAccountManager {
  private int tokensIssued;

  /**
   * Puts a Google account on the device, through the Google authenticator; while the app waits in
   * the system's add-account flow, this is the user signing in there, and the flow ends with it.
   */
  public static void addAccount(Context context, String name) {
    ShadowAccountManager accounts = Shadows.shadowOf(AccountManager.get(context));
    accounts.addAuthenticator(PicasaAuthenticationSupplier.ACCOUNT_TYPE);
    accounts.addAccount(new Account(name, PicasaAuthenticationSupplier.ACCOUNT_TYPE));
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
