package com.google.tv.mediabrowser.service.helper;

import java.util.Set;

/**
 * Manage various account specific settings
 */
public interface AccountPreferences {

    /**
     * Add an account and mark it as authenticated
     * 
     * @param accountName the account to be added
     */
    void addAccount(String accountName);

    /**
     * Get all the accounts for the given service
     * 
     * @return never null
     */
    Set<String> getAccounts();

    /**
     * Remove all account references including login times and status flags
     * 
     * @param accountName the account to be removed
     */
    void removeAccount(String accountName);

    /**
     * Set account status information
     * 
     * @param accountName the account we'd like to set
     * @param accountStatus the new status
     */
    void setAccountStatus(String accountName, AccountStatus accountStatus);

    /**
     * Return the account status
     * 
     * @param accountName the account
     * @return get the account status (never null)
     */
    AccountStatus getAccountStatus(String accountName);

    /**
     * This method returns the time when the authentication token was
     * invalidated
     * 
     * @param accountName the account name
     * @return the stored time
     */
    long getTokenInvalidation(String accountName);

    /**
     * Set the time when the authentication token was invalidated
     * 
     * @param accountName
     * @param timeFractionOfSecond
     */
    void onTokenInvalidation(String accountName, long timeFractionOfSecond);
}
