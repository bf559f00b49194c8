package com.google.tv.mediabrowser.service.helper;

/**
 * Interface that declares methods necessary to adjust the account settings in backend
 */
public interface AccountStatusNotifier {

    /**
     * Commit the change of the account settings to the shared preferences.
     * 
     * @param accountStatus the account status
     */
    void setAccountStatus(AccountStatus accountStatus);
}
