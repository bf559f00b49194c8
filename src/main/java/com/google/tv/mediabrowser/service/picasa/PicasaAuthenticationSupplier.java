/*
 * Obtains Google account tokens for the "lh2" service through an AccountManagerWrapper and turns
 * the outcome into an Authentication that carries a token, an intent for the user, or an
 * AccountStatus. getAuthentication wraps the internal lookup, saves the resulting status in the
 * account preferences and logs the elapsed time. Tokens can be kept in an optional per-account
 * cache for a short window. The preferences also record when a token was last forcibly
 * invalidated, so a fresh token is requested at most about once an hour.
 */
package com.google.tv.mediabrowser.service.picasa;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.tv.mediabrowser.MyLog;
import com.google.tv.mediabrowser.service.AuthenticationToken;
import com.google.tv.mediabrowser.service.helper.AccountManagerWrapper;
import com.google.tv.mediabrowser.service.helper.AccountPreferences;
import com.google.tv.mediabrowser.service.helper.AccountStatus;
import com.google.tv.mediabrowser.service.helper.Authentication;
import com.google.tv.mediabrowser.service.helper.AuthenticationSupplier;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Picasa helper class that is responsible for interacting with the
 * AccountManager stub for Picasa accounts.
 */
public class PicasaAuthenticationSupplier implements AuthenticationSupplier {
    public final static String ACCOUNT_TYPE = "com.google";
    public final static String SERVICE_TYPE = "lh2";
    private final static String TAG = PicasaAuthenticationSupplier.class.getSimpleName();
    /**
     * Upper bound on each blocking wait for an auth-token result.
     */
    private static final long TIMEOUT = TimeUnit.SECONDS.toMillis(10);
    /** The time threshold of difference between two getAuth attempts required
     * not to return the cached token immediately. */
    private static final long CACHE_TOLERANCE = TimeUnit.SECONDS.toMillis(10);
    /**
     * Minimum gap between forced token invalidations for one account; the last invalidation time
     * is kept in the preferences, so it persists across instances.
     */
    private static final long TOKEN_VALIDITY_TIME = TimeUnit.HOURS.toMillis(1);

    private final AccountPreferences mPreferences;
    /**
     * When false, mAuthenticationCache is never read or written.
     */
    private final boolean mUseCache;
    /** Mapping from accounts to previously generated {@link Authentication}
     * objects. The long value saves the time of authentication creation to
     * to check how fresh the cached authentication is. */
    private final Map<String, Pair<Authentication, Long>> mAuthenticationCache =
        new ConcurrentHashMap<String, Pair<Authentication, Long>>();
    private final AccountManagerWrapper mAccountManagerWrapper;

    /**
     * Takes the preferences and the account manager wrapper directly instead of building them from
     * a Context.
     */
    PicasaAuthenticationSupplier(AccountPreferences preferences, AccountManagerWrapper accountManagerWrapper,
            boolean useCache) {
        this.mPreferences = preferences;
        this.mAccountManagerWrapper = accountManagerWrapper;
        this.mUseCache = useCache;
    }

    /**
     * Caching is off by default.
     */
    public PicasaAuthenticationSupplier(Context context) {
        this(context, false);
    }

    public PicasaAuthenticationSupplier(Context context, boolean useCache) {
        this(new PicasaPreferences(context),
                new SimpleAccountManagerWrapper(AccountManager.get(context)),
                useCache);
    }

    @Override
    public Authentication getAuthentication(String account) throws IOException {
        long t1 = System.currentTimeMillis();
        try {
            Authentication authentication = getAuthenticationInternal(account, System.currentTimeMillis());
            // Runs only when the lookup returns normally; if an IOException propagates, no status
            // is stored, but the finally block still logs the time.
            mPreferences.setAccountStatus(account, authentication.getAccountStatus());
            return authentication;
        } finally {
            long t2 = System.currentTimeMillis();
            MyLog.d(TAG, "***[TIME]*** Authentication time: " + (t2 - t1) + " account = " + account);
        }
    }

    private Authentication getAuthenticationInternal(String account, long currentTime)
            throws IOException {
        Account accountInUse = getAccount(account);
        if (accountInUse == null) {
            // The name is not among the device's "com.google" accounts, so no token request is
            // made.
            return Authentication.forAccountStatus(AccountStatus.SYSTEM_ACCOUNT_REMOVED);
        }
        if (mUseCache) {
            Pair<Authentication, Long> cachedAuth = mAuthenticationCache.get(account);
            if (cachedAuth != null) {
                // A cached entry is reused only while it is under 10 s old: stored at 1,000 ms, it
                // is returned up to 10,999 ms, and from 11,000 ms it is dropped and refetched.
                if (cachedAuth.second + CACHE_TOLERANCE > System.currentTimeMillis()) {
                    MyLog.d(TAG, "Authentication found in cache.");
                    return cachedAuth.first;
                }
                mAuthenticationCache.remove(account);
            }
        }

        try {
            MyLog.d(TAG, "Starting getAuth for " + account);
            AccountManagerFuture<Bundle> bundleFuture = mAccountManagerWrapper.getAuthToken(
                    accountInUse, SERVICE_TYPE, true, null, null);
            // Waits at most TIMEOUT; per AccountManagerFuture this throws
            // OperationCanceledException when the request is canceled, including when it does not
            // finish in time, and that is caught below as interrupted.
            Bundle bundle = bundleFuture.getResult(TIMEOUT, TimeUnit.MILLISECONDS);
            // If the last recorded invalidation is more than an hour before currentTime (for
            // example recorded at 0 and now 3,600,001), the returned token is discarded, the time
            // is recorded, and a second request fetches a new one.
            if (bundle != null
                    && mPreferences.getTokenInvalidation(account) + TOKEN_VALIDITY_TIME < currentTime &&
                    bundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                MyLog.d(TAG, "Invalidating token just to be safe: " + account);
                String oldToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                mAccountManagerWrapper.invalidateAuthToken(ACCOUNT_TYPE, oldToken);
                mPreferences.onTokenInvalidation(account, currentTime);
                bundleFuture = mAccountManagerWrapper.getAuthToken(accountInUse, SERVICE_TYPE, true, null, null);
                bundle = bundleFuture.getResult(TIMEOUT, TimeUnit.MILLISECONDS);
            }
            MyLog.d(TAG, "Completed getAuth for " + account);
            // A null bundle, from either request, is reported as interrupted rather than broken.
            if (bundle == null) {
                MyLog.d(TAG, "Bundle future returned null.");
                return Authentication.forAccountStatus(AccountStatus.AUTHENTICATION_INTERRUPTED);
            }
            if (bundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                // The token object is built from the account name and token in the bundle, not
                // from the name that was passed in.
                Authentication authentication = Authentication.forValidToken(new AuthenticationToken(
                        bundle.getString(AccountManager.KEY_ACCOUNT_NAME),
                        bundle.getString(AccountManager.KEY_AUTHTOKEN), null));
                if (mUseCache) {
                    // Stamped with the time of storage, which the 10 s check above measures from.
                    mAuthenticationCache.put(account, Pair.create(authentication, System.currentTimeMillis()));
                }
                return authentication;
            }
            // No token but an intent means the account manager needs the user to act, so the
            // intent is passed back to the caller.
            if (bundle.containsKey(AccountManager.KEY_INTENT)) {
                return Authentication.forAccountManagerIntent(
                        (Intent) bundle.getParcelable(AccountManager.KEY_INTENT));
            }
            // Neither a token nor an intent was returned.
            return Authentication.forAccountStatus(AccountStatus.BROKEN);
        } catch (AuthenticatorException e) {
            Log.e(TAG, "Exception thrown in getAuthentication: ", e);
            return Authentication.forAccountStatus(AccountStatus.BROKEN);
        } catch (OperationCanceledException e) {
            MyLog.d(TAG, "Authentication operation canceled. Is interrupted = "
                    + Thread.currentThread().isInterrupted() + ".");
            return Authentication.forAccountStatus(AccountStatus.AUTHENTICATION_INTERRUPTED);
        }
    }

    @Override
    public Account getAccount(String account) {
        // Returns null for a null name or when no "com.google" account has exactly this name; the
        // first match wins.
        if (account == null) {
            return null;
        }
        Account[] accounts = mAccountManagerWrapper.getAccountsByType(ACCOUNT_TYPE);
        Account resultAccount = null;
        for (Account tmpAccount : accounts) {
            if (tmpAccount.name.equals(account)) {
                resultAccount = tmpAccount;
                break;
            }
        }
        return resultAccount;
    }

    @Override
    public void invalidateAuthentication(Authentication authentication) {
        // Clears every account's cached entry, not just this one, and does so before the null
        // checks run.
        if (mUseCache) {
            mAuthenticationCache.clear();
        }
        // Preconditions.checkNotNull throws NullPointerException with the given label if the
        // authentication or its token is null.
        Preconditions.checkNotNull(authentication, "Authentication");
        Preconditions.checkNotNull(authentication.getAuthToken(), "Authentication.getAuthToken");
        mAccountManagerWrapper.invalidateAuthToken(ACCOUNT_TYPE, authentication.getAuthToken().getToken());
    }

    @Override
    public List<String> getAllAccounts() {
        // Lists every "com.google" account on the device, whether or not it is selected in the
        // preferences.
        Account[] accounts = mAccountManagerWrapper.getAccountsByType(ACCOUNT_TYPE);
        List<String> accountList = Lists.newArrayList();
        for (Account account : accounts) {
            accountList.add(account.name);
        }
        return accountList;
    }

    @Override
    public List<String> getAccountsInUse() {
        // Returns a new list copied from the accounts stored in the preferences, so callers can
        // change it without touching the preferences.
        return new ArrayList<String>(mPreferences.getAccounts());
    }

    /**
     * Unlike getAuthentication, this does not block: it passes the activity and callback to the
     * wrapper, which returns the future right away, and the result is not cached or turned into an
     * Authentication.
     */
    public AccountManagerFuture<Bundle> fireAuthentication(String account, Activity activity,
            AccountManagerCallback<Bundle> callback) {
        Account accountInUse = getAccount(account);
        return mAccountManagerWrapper.getAuthToken(accountInUse, SERVICE_TYPE, null, activity, callback, null);
    }

}
