/*
 * Keeps a service's accounts in a private SharedPreferences file named after that service. It
 * stores a string set of account names plus, per account, a status string under "status#" and a
 * timestamp under "login#". Every write is committed synchronously.
 */
package com.google.tv.mediabrowser.service.helper;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Convenience class for managing account settings
 */
public abstract class AbstractAccountPreferences implements AccountPreferences {

    private static final String ACCOUNTS_PROPERTY = "accounts";

    private static final String LAST_LOGIN_TIME_PREFIX = "login#";

    private static final String ACCOUNT_STATUS_PREFIX = "status#";

    /**
     * Access to the underlying shared preferences.
     */
    protected final SharedPreferences mSharedPreferences;

    public AbstractAccountPreferences(Context context, String service) {
        mSharedPreferences = context.getSharedPreferences(service, Context.MODE_PRIVATE);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<String> getAccounts() {
        // Returns the stored set or a new empty set. A set from SharedPreferences is not to be
        // modified in place, which is why addAccount and removeAccount copy it first.
        return mSharedPreferences.getStringSet(ACCOUNTS_PROPERTY, new HashSet<String>());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeAccount(String accountName) {

        Set<String> accounts = new HashSet<String>(getAccounts());
        accounts.remove(accountName);

        // Name, status and timestamp changes share one editor, so they are committed together.
        mSharedPreferences.edit().putStringSet(ACCOUNTS_PROPERTY, accounts)
                .remove(ACCOUNT_STATUS_PREFIX + accountName)
                .remove(LAST_LOGIN_TIME_PREFIX + accountName)
                .commit();
    }

    /**
     * Adds the provided account and marks it as authenticated.
     * 
     * @param accountName the account we want to add
     */
    @Override
    public void addAccount(String accountName) {

        Set<String> accounts = new HashSet<String>(getAccounts());
        accounts.add(accountName);

        // Adding an existing name keeps a single entry in the set but resets its status to
        // AUTHENTICATED.
        mSharedPreferences.edit().putStringSet(ACCOUNTS_PROPERTY, accounts)
                .putString(ACCOUNT_STATUS_PREFIX + accountName,
                        AccountStatus.AUTHENTICATED.name())
                .commit();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setAccountStatus(String accountName, AccountStatus accountStatus) {
        // Does nothing for names that are not in the account set.
        if (getAccounts().contains(accountName)) {
            mSharedPreferences.edit()
                    .putString(ACCOUNT_STATUS_PREFIX + accountName, accountStatus.name()).commit();
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AccountStatus getAccountStatus(String accountName) {
        final String notUsed = AccountStatus.NOT_USED.name();
        // A missing status reads as NOT_USED. A stored string that is not an AccountStatus name
        // makes valueOf throw IllegalArgumentException.
        String status = mSharedPreferences.getString(ACCOUNT_STATUS_PREFIX + accountName, notUsed);
        return AccountStatus.valueOf(status);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onTokenInvalidation(String accountName, long timestamp) {
        // The timestamp is kept under the login# key; getTokenInvalidation returns 0 when none was
        // stored.
        mSharedPreferences.edit()
                .putLong(LAST_LOGIN_TIME_PREFIX + accountName, timestamp)
                .commit();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getTokenInvalidation(String accountName) {
        return mSharedPreferences.getLong(LAST_LOGIN_TIME_PREFIX + accountName, 0l);
    }

}
