package com.teltemex.cgphone.ui;

import android.app.Activity;
import android.os.Bundle;

import com.teltemex.cgphone.R;

/**
 * Shows one contact, started from the contacts list with the contact id and the account domain.
 */
public class ContactDetails extends Activity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_details);
        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.contact_details_container, ContactDetailsFragment.newInstance(
                            getIntent().getLongExtra("CONTACT_ID_KEY", -1),
                            getIntent().getStringExtra("DOMAIN_KEY")))
                    .commit();
        }
    }
}
