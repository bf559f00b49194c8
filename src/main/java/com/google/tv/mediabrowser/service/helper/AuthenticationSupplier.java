/*
 * Contract for whatever supplies account names and authentication for a service. Callers get an
 * Authentication from getAuthentication and branch on its status. They pass it back to
 * invalidateAuthentication when its token stops working. getAccountsInUse may omit names that
 * getAllAccounts still lists.
 */
package com.google.tv.mediabrowser.service.helper;

import android.accounts.Account;

import java.io.IOException;

public interface AuthenticationSupplier {

    /**
     * Return the list of accounts that are or can be used
     * 
     * @return never null
     */
    Iterable<String> getAllAccounts();

    Account getAccount(String accountName);

    /**
     * Return accounts that are actively in use by the user.
     * <p/>
     * This method is different from {@link #getAllAccounts()}
     * - especially in relation to a {@link AccountStatus} that is
     * {@link AccountStatus#SYSTEM_ACCOUNT_REMOVED}.
     * 
     * @return a non-null list of accounts that are in use
     */
    Iterable<String> getAccountsInUse();

    /**
     * Get the authentication for the account. May call back
     * on to the UI if accounts need to be added, or reauthenticated.
     * @param account, can be null.
     * @return must never be null.
     * @throws IOException if network access fails.
     */
    Authentication getAuthentication(String account) throws IOException;

    /**
     * Invalidate the old token for the given account.
     * @param authentication The authentication that needs to be invalidated.
     */
    void invalidateAuthentication(Authentication authentication);
}
