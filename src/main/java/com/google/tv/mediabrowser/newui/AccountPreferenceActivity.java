package com.google.tv.mediabrowser.newui;

import android.app.Activity;
import android.os.Bundle;

/**
 * Hosts AccountPreferenceFragment as the whole screen content.
 */
public class AccountPreferenceActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Replacing android.R.id.content makes the fragment fill the activity without a layout
        // file.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new AccountPreferenceFragment()).commit();
    }
}
