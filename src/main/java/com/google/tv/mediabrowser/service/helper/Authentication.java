/*
 * Immutable result of an authentication attempt: a non-null account status plus either a token, an
 * account manager intent, or neither. Only the three factory methods build it.
 */
package com.google.tv.mediabrowser.service.helper;

import android.content.Intent;

import com.google.common.base.Preconditions;
import com.google.tv.mediabrowser.service.AuthenticationToken;

public class Authentication {
    private final AccountStatus mAccountStatus;

    private final AuthenticationToken mAuthToken;

    private final Intent mAccountManagerIntent;

    /**
     * Create an authentication wrapper when there is a valid token.
     * 
     * @param authToken a non-null authentication token.
     */
    public static Authentication forValidToken(AuthenticationToken authToken) {
        return new Authentication(AccountStatus.AUTHENTICATED, authToken, null);
    }

    /**
     * Create an authentication wrapper when there is a valid account manager
     * intent.
     * 
     * @param accountManagerIntent a non-null account manager intent.
     */
    public static Authentication forAccountManagerIntent(Intent accountManagerIntent) {
        // The token stays null here, so callers should check the status before reading
        // getAuthToken.
        return new Authentication(AccountStatus.CONFIRMATION_REQUIRED, null, accountManagerIntent);
    }

    /**
     * Create an authentication wrapper when an error has occured.
     * 
     * @param errorState the non-null error state.
     */
    public static Authentication forAccountStatus(AccountStatus errorState) {
        // Rejects null and AUTHENTICATED, so a token-less error instance never reports itself as
        // authenticated. The checks throw NullPointerException and IllegalArgumentException
        // respectively.
        Preconditions.checkNotNull(errorState);
        Preconditions.checkArgument(errorState != AccountStatus.AUTHENTICATED);
        return new Authentication(errorState, null, null);
    }

    private Authentication(AccountStatus accountStatus, AuthenticationToken authToken,
            Intent accountManagerIntent) {
        Preconditions.checkNotNull(accountStatus, "AccountStatus");
        mAccountStatus = accountStatus;
        mAuthToken = authToken;
        mAccountManagerIntent = accountManagerIntent;
    }

    public AccountStatus getAccountStatus() {
        return mAccountStatus;
    }

    public AuthenticationToken getAuthToken() {
        return mAuthToken;
    }

    public Intent getAccountManagerIntent() {
        return mAccountManagerIntent;
    }
}
