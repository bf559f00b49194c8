package com.google.tv.mediabrowser.service.helper;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

/**
 * Interface that wraps {@link AccountManager}.
 */
public interface AccountManagerWrapper {

    /**
     * Proxy method for
     * {@link AccountManager#getAuthToken(Account, String, Bundle, Activity, AccountManagerCallback, Handler)}
     */
    AccountManagerFuture<Bundle> getAuthToken(Account account,
            String authTokenType, Bundle options, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler);

    /**
     * Proxy method for {@link AccountManager#getAccountsByType(String)}
     */
    Account[] getAccountsByType(String type);

    /**
     * Proxy method for
     * {@link AccountManager#getAuthToken(Account, String, boolean, AccountManagerCallback, Handler)}
     */
    AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType,
            boolean notifyAuthFailure, AccountManagerCallback<Bundle> callback, Handler handler);

    /**
     * Proxy method for
     * {@link AccountManager#invalidateAuthToken(String, String)}
     */
    void invalidateAuthToken(String accountType, String authToken);


}
