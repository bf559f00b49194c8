package com.google.tv.mediabrowser.service.helper;

/**
 * These status codes denote the "state" of an account.
 */
public enum AccountStatus {

    /**
     * The account authenticated successfully
     */
    AUTHENTICATED,

    /**
     * This account was authenticated via a system account, but confirmation is now
     * required.
     */
    CONFIRMATION_REQUIRED,

    /**
     * A system account was authenticated, but the account has been removed on
     * the system.
     */
    SYSTEM_ACCOUNT_REMOVED,
    
    /**
     * The account is broken
     */
    BROKEN,
    
    /**
     * Failure during authentication due to authentication issues on the client
     * side
     */
    AUTHENTICATION_INTERRUPTED,

    
    /**
     * Not used or never been used
     */
    NOT_USED;

}
