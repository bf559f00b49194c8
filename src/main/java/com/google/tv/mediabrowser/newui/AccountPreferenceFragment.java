/*
 * Builds an account settings screen from an XML preference resource, listing Picasa accounts from
 * PicasaAuthenticationSupplier and stored Flickr accounts as check boxes under two categories.
 * onActivityCreated creates the Picasa and Flickr helpers, then each refresh method removes the
 * boxes it added last time, tracked in instance lists, and rebuilds them. Checking a Picasa box
 * starts token authentication, and PicasaAccountCallback checks the box and records the account
 * only when a token comes back. Unchecking a Flickr box deletes that account, while the add entry
 * launches a login activity whose OK result rebuilds the list. A static pending authentication
 * future is canceled in onStop and cleared in onDestroy.
 */
package com.google.tv.mediabrowser.newui;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.widget.Toast;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.tv.mediabrowser.R;
import com.google.tv.mediabrowser.service.flickr.FlickrLoginActivity;
import com.google.tv.mediabrowser.service.flickr.FlickrPreferences;
import com.google.tv.mediabrowser.service.picasa.PicasaAuthenticationSupplier;
import com.google.tv.mediabrowser.service.picasa.PicasaPreferences;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class AccountPreferenceFragment extends PreferenceFragment {
    private static final String PICASA_ACCOUNTS_CATEGORY = "picasa_accounts_category";
    private static final String PICASA_NEW_ACCOUNT = "picasa_new_account";
    private static final String FLICKR_NEW_ACCOUNT = "flickr_new_account";
    /**
     * Request code matched in onActivityResult to tell a finished Flickr login apart from other
     * results.
     */
    private static final int FLICKR_LOGIN_REQUEST = 1;

    private static final String TAG = AccountPreferenceFragment.class.getName();

    /**
     * Picasa boxes added by the last refresh, kept so the next refresh removes exactly these from
     * the category and leaves the XML-defined entries, such as the add-account item, in place.
     */
    private final List<CheckBoxPreference> picasaCheckBoxes = Lists.newArrayList();

    private PicasaAuthenticationSupplier picasaAuth;
    private PicasaPreferences picasaPreferences;

    private FlickrPreferences flickrPreferences;

    /**
     * Reference to the Picasa account authentication which is currently being
     * done
     */
    private static AccountManagerFuture<Bundle> mAuthRequest;
    /**
     * Maps each account name to its current check box and is rebuilt together with
     * picasaCheckBoxes; fireAuthenticationFor looks names up here and does nothing for a name
     * without a box.
     */
    private final Map<String, CheckBoxPreference> picasaAccountMapping = Maps.newHashMap();
    private final List<CheckBoxPreference> flickrCheckBoxes = Lists.newArrayList();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The resource must be loaded before the refresh calls below, because they look up the
        // category and add-account entries by key; without it findPreference returns null and the
        // listener setup throws.
        addPreferencesFromResource(R.xml.account_preferences);
        picasaAuth = new PicasaAuthenticationSupplier(getActivity());
        picasaPreferences = new PicasaPreferences(getActivity());
        flickrPreferences = new FlickrPreferences(getActivity());

        refreshPicasaAccountList();
        refreshFlickrAccountList();
    }

    private void refreshPicasaAccountList() {
        List<String> allAccounts = picasaAuth.getAllAccounts();
        // A box starts checked only if its account appears in this in-use list.
        List<String> inUse = picasaAuth.getAccountsInUse();
        PreferenceCategory category = (PreferenceCategory) findPreference(PICASA_ACCOUNTS_CATEGORY);

        // remove old check boxes
        for (CheckBoxPreference checkBox : picasaCheckBoxes) {
            category.removePreference(checkBox);
        }
        picasaCheckBoxes.clear();
        picasaAccountMapping.clear();

        // add new check boxes
        for (final String account : allAccounts) {
            final CheckBoxPreference checkBox = new CheckBoxPreference(getActivity());
            checkBox.setChecked(inUse.contains(account));
            checkBox.setTitle(account);
            checkBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Returning false keeps the box unchecked for now; PicasaAccountCallback
                    // checks it itself once a token arrives, so a failed or canceled login leaves
                    // it unchecked.
                    boolean enabled = (Boolean) newValue;
                    if (enabled) {
                        picasaAuth.fireAuthentication(account, getActivity(),
                                new PicasaAccountCallback(account, checkBox));
                        // result determined by the callback
                        return false;
                    } else {
                        // Unchecking takes effect at once: the account is dropped from the stored
                        // Picasa preferences, and returning true lets the box clear.
                        picasaPreferences.removeAccount(account);
                        return true; // auth canceled for that account
                    }
                }
            });
            category.addPreference(checkBox);
            picasaCheckBoxes.add(checkBox);
            picasaAccountMapping.put(account, checkBox);
        }

        // The add-account entry comes from the XML resource, and its listener is set again on
        // every refresh, replacing the previous one.
        Preference newAccount = category.findPreference(PICASA_NEW_ACCOUNT);
        newAccount.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Asks AccountManager to add an account of type com.google, passing the activity
                // so the system can show its add-account screens; with a null handler the callback
                // runs on the main thread, where the preferences can be changed.
                AccountManager.get(getActivity()).addAccount("com.google", null, null, null,
                        getActivity(), new AccountManagerCallback<Bundle>() {
                            @Override
                            public void run(AccountManagerFuture<Bundle> result) {
                                try {
                                    Bundle authResult = result.getResult();
                                    // refresh accounts
                                    refreshPicasaAccountList();
                                    if (authResult != null
                                            && authResult.containsKey(AccountManager.KEY_ACCOUNT_NAME)) {
                                        String name = authResult
                                                .getString(AccountManager.KEY_ACCOUNT_NAME);
                                        // For example, after a new account is added, the refresh
                                        // creates its unchecked box, and this call starts the
                                        // authentication that checks it on success.
                                        fireAuthenticationFor(name);
                                    }
                                } catch (OperationCanceledException e) {
                                    // picasa account creation canceled
                                } catch (AuthenticatorException e) {
                                    // Cancellation is ignored, and authenticator or I/O failures
                                    // are only logged; in all three cases the list is not
                                    // refreshed.
                                    Log.e(TAG, e.getMessage(), e);
                                } catch (IOException e) {
                                    Log.e(TAG, e.getMessage(), e);
                                }
                            }
                        }, null);
                return true;
            }
        });

    }

    /**
     * Sends a fire authentication for the given account. The account must be in
     * the list of accounts which already have a check box; otherwise nothing
     * happens.
     */
    private void fireAuthenticationFor(String account) {
        CheckBoxPreference checkBoxPreference = picasaAccountMapping.get(account);
        Activity activity = getActivity();
        // getActivity returns null once the fragment is detached, so no authentication is started
        // then.
        if (checkBoxPreference != null && activity != null) {
            // The field is static, so one pending authentication is tracked across instances; a
            // previous one still pending is canceled before the new future replaces it.
            if (mAuthRequest != null) {
                mAuthRequest.cancel(true);
            }
            mAuthRequest = picasaAuth.fireAuthentication(account, activity,
                    new PicasaAccountCallback(account, checkBoxPreference));
        }
    }

    private void showPicasaConnectivityProblemDialog() {
        // The callback can arrive after the fragment is detached; with no activity there is no
        // window to show the dialog in, so it is skipped.
        if (getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.picasa_am_error).setPositiveButton(
                            R.string.picasa_am_error_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
            builder.create().show();
        }
    }

    private void refreshFlickrAccountList() {
        PreferenceCategory category = (PreferenceCategory) findPreference(
                "flickr_accounts_category");

        // remove old check boxes
        for (CheckBoxPreference checkBox : flickrCheckBoxes) {
            category.removePreference(checkBox);
        }
        flickrCheckBoxes.clear();

        // add new check boxes
        for (final String account : flickrPreferences.getAccounts()) {
            final CheckBoxPreference checkBox = new CheckBoxPreference(getActivity());
            checkBox.setChecked(true);
            checkBox.setTitle(account);
            checkBox.setSummary(R.string.preferences_flickr_click_to_delete);
            checkBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Checking opens the login activity instead of restoring an account; returning
                    // false leaves the box unchanged, and only an OK result from that activity
                    // rebuilds the list.
                    if ((Boolean) newValue) {
                        startActivityForResult(
                                new Intent(getActivity(), FlickrLoginActivity.class),
                                FLICKR_LOGIN_REQUEST);
                        // result determined by the callback
                        return false;
                    } else {
                        flickrPreferences.removeAccount(account);
                        // Rebuilds from the stored accounts right after the removal, so the list
                        // matches what flickrPreferences now holds.
                        refreshFlickrAccountList();
                        return true; // remove that preference as well
                    }
                }
            });
            category.addPreference(checkBox);
            flickrCheckBoxes.add(checkBox);
        }

        Preference newAccount = category.findPreference(FLICKR_NEW_ACCOUNT);
        newAccount.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The fragment's own startActivityForResult routes the result back to this
                // fragment's onActivityResult with FLICKR_LOGIN_REQUEST.
                startActivityForResult(new Intent(getActivity(), FlickrLoginActivity.class),
                        FLICKR_LOGIN_REQUEST);
                return true;
            }
        });
    }

    /**
     * Callback invoked with the account manager has finished.
     */
    private class PicasaAccountCallback implements AccountManagerCallback<Bundle> {
        private final String account;
        private final CheckBoxPreference checkBox;

        /**
         * Constructor
         *
         * @param account the account name we are trying to log onto
         * @param checkBox the check box associated with the connection to said
         *            account. This box is checked when we were able to get an
         *            authentication token.
         */
        public PicasaAccountCallback(String account, CheckBoxPreference checkBox) {
            super();
            this.account = account;
            this.checkBox = checkBox;
        }

        @Override
        public void run(AccountManagerFuture<Bundle> result) {
            try {
                // The callback runs after the request has finished, so getResult returns the
                // bundle or throws the failure that ended it.
                final Bundle authResult = result.getResult();

                // Success means the bundle holds KEY_AUTHTOKEN; only then is the account stored
                // and its box checked, matching the false return in the check box listener.
                if (authResult.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                    picasaPreferences.addAccount(account);
                    checkBox.setChecked(true);
                } else {
                    // authentication failed
                    Activity activity = getActivity();
                    // A detached fragment has no activity for the toast, so the failure goes
                    // unreported then.
                    if (activity != null) {
                        Toast.makeText(activity, R.string.preferences_picasa_authentication_failed,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (OperationCanceledException e) {
                // login was canceled -- do nothing
                Log.i(TAG, "User canceled the authentication:", e);
            } catch (AuthenticatorException e) {
                // authentication failed for some reason. Show a dialog to
                // inform the user.
                Log.e(TAG, "Authenticator exception:", e);
                // Authenticator and network failures share one dialog, whereas a cancel is only
                // logged.
                showPicasaConnectivityProblemDialog();
            } catch (IOException e) {
                // authentication failed because of a network problem
                Log.e(TAG, "IOException problems: ", e);
                showPicasaConnectivityProblemDialog();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A canceled or failed login leaves the list untouched; only RESULT_OK rebuilds it to show
        // the new account.
        if (requestCode == FLICKR_LOGIN_REQUEST && resultCode == Activity.RESULT_OK) {
            refreshFlickrAccountList();
        }
    }

    @Override
    public void onStop() {
        // The authentication started through fireAuthenticationFor is canceled when the fragment
        // stops.
        if (mAuthRequest != null) {
            mAuthRequest.cancel(true);
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The static field outlives this instance; clearing it means the next fragment's first
        // fireAuthenticationFor or onStop finds nothing to cancel.
        mAuthRequest = null;
        super.onDestroy();
    }
}
