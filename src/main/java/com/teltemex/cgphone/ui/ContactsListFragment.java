/*
 * Lists device contacts that have a sips address on the current account domain with a numeric
 * extension, and opens a detail screen for the one tapped. onReady stores the account domain and
 * restarts loader 0 when it changes. onCreateLoader turns the loader id and an optional search
 * term into a query on the contacts Data table. onLoadFinished filters the rows through
 * SIP_URI_PATTERN into ContactEntry items shown by an ArrayAdapter. Typing in the action bar
 * search view restarts loader 1 with a name filter, and clearing it goes back to loader 0.
 */
package com.teltemex.cgphone.ui;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SearchView;

import com.teltemex.cgphone.R;
import com.teltemex.cgphone.core.AppBootstrap;
import com.teltemex.cgphone.core.BaseListFragment;
import com.dorsarex.voipengine.util.SipUri;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Display a list of the user's contacts vs domain
 */
public final class ContactsListFragment extends BaseListFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, SearchView.OnQueryTextListener {

    /**
     * DATA1 holds the address for SIP address rows; it is the same column the selection compares
     * through Phone.NUMBER. CONTACT_ID, LOOKUP_KEY and DISPLAY_NAME are copied into each
     * ContactEntry.
     */
    private static final String[] CONTACT_PROJECTION = {
            Data._ID, Data.CONTACT_ID, Contacts.LOOKUP_KEY, Data.DISPLAY_NAME, Data.DATA1
    };

    private static final Pattern SIP_URI_PATTERN = Pattern.compile("^sips:\\d{1,20}@[a-zA-Z0-9-_]+(\\.[a-zA-Z0-9-_]+)+$");
    /**
     * Starts empty so that the first onReady with a non-empty domain differs from it and starts
     * the load.
     */
    private String domain = "";

    /**
     * Copies three fields out of the cursor, so the list stays valid after the loader closes or
     * swaps its cursor.
     */
    private static final class ContactEntry {
        final long contactId;
        final String lookupKey;
        final String displayName;

        public ContactEntry(final long contactId, final String lookupKey, final String displayName) {
            this.contactId = contactId;
            this.lookupKey = lookupKey;
            this.displayName = displayName;
        }

        /**
         * ArrayAdapter shows each item through toString, so the row text is the display name.
         */
        @Override
        public String toString() {
            return displayName;
        }
    }

    public static ContactsListFragment newInstance() {
        return new ContactsListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contacts_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle b) {
        super.onActivityCreated(b);
        getListView().setOnItemClickListener(this); // we handle the clicking
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.contacts_menu, menu);
        // The search view is the action view of the contact_search item, so its query events reach
        // onQueryTextChange in this fragment.
        SearchView searchView = (SearchView) menu.findItem(R.id.contact_search).getActionView();
        searchView.setOnQueryTextListener(this);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the search view never gets its
        // listener.
        setHasOptionsMenu(true);
    }

    @Override
    public final void onReady(final AppBootstrap appBootstrap) {
        String newDomain = appBootstrap.accountController.getDomain();
        // The loader restarts only when the domain changes, so repeated onReady calls for the same
        // account leave the current results in place.
        if (domain != null && !domain.equals(newDomain)) {
            domain = newDomain;
            // get a new cursor that loads contacts for the new domain:
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle bundle) {
        String[] selectionArgs = null;
        // With domain example.com the pattern is sips:%@example.com, where % matches any user
        // part.
        final String sipFilter = "sips:%@" + domain;
        StringBuilder select = new StringBuilder();
        select.append(Data.MIMETYPE);
        select.append(" = '");
        select.append(CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE);
        select.append("' AND ");
        select.append(CommonDataKinds.Phone.NUMBER);
        select.append(" LIKE ?");
        // Id 0 lists all SIP contacts on the domain. Id 1, started by onQueryTextChange, also
        // requires the display name to contain the search term, so ann becomes %ann%.
        switch (id) {
            case 0:
                selectionArgs = new String[]{sipFilter};
                break;
            case 1: // searching
                String searchTerm = bundle.getString("SEARCH_TERM_KEY");
                select.append(" AND ");
                select.append(Data.DISPLAY_NAME);
                select.append(" LIKE ?");
                selectionArgs = new String[]{sipFilter, "%" + searchTerm + "%"};
                break;
            default:
                break;
        }
        // Rows come from the contacts Data table, ordered by the alternative display name and then
        // by raw_contact_id.
        return new CursorLoader(getActivity(), ContactsContract.Data.CONTENT_URI, CONTACT_PROJECTION,
                select.toString(), selectionArgs, Contacts.DISPLAY_NAME_ALTERNATIVE + ",raw_contact_id COLLATE LOCALIZED ASC");
    }

    @Override
    public void onLoadFinished(final android.content.Loader<Cursor> loader, final Cursor cursor) {
        // A null cursor leaves the current adapter untouched.
        if (cursor == null) return;

        List<ContactEntry> matchingContacts = new ArrayList<>(cursor.getCount());

        final int contactIdIndex = cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
        final int lookupKeyIndex = cursor.getColumnIndex(Contacts.LOOKUP_KEY);
        final int nameIndex = cursor.getColumnIndex(Data.DISPLAY_NAME);
        final int addressIndex = cursor.getColumnIndex(Data.DATA1);

        String displayName;
        String number;
        long contactId;
        String lookupKey;
        while (cursor.moveToNext()) {
            contactId = cursor.getLong(contactIdIndex);
            lookupKey = cursor.getString(lookupKeyIndex);
            displayName = cursor.getString(nameIndex);
            number = cursor.getString(addressIndex);
            if (SIP_URI_PATTERN.matcher(number).matches()) {
                // if no displayname then use just the number part of the sip uri
                if (displayName == null || displayName.isEmpty()) {
                    SipUri sipUri = SipUri.parseSipAddress(number);
                    displayName = sipUri.getExtension();
                }
                matchingContacts.add(new ContactEntry(contactId, lookupKey, displayName));
            }
        }
        // Rewinds the cursor in case the loader delivers the same cursor again. Without this, the
        // moveToNext loop would start past the last row and build an empty list.
        cursor.moveToPosition(-1);
        final ArrayAdapter<ContactEntry> adapter = new ArrayAdapter<ContactEntry>(getActivity(),
                android.R.layout.simple_list_item_1, android.R.id.text1, matchingContacts);
        setListAdapter(adapter);
    }

    @Override
    public void onLoaderReset(android.content.Loader<Cursor> loader) {
        setListAdapter(null);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The adapter's entry at the tapped position supplies the ids for ContactDetails, and the
        // current domain travels with them.
        ContactEntry contactEntry = (ContactEntry) adapterView.getAdapter().getItem(i);
        long id = contactEntry.contactId;
        String lookupKey = contactEntry.lookupKey;
        String displayName = contactEntry.displayName;
        Intent intent = new Intent(getActivity(), ContactDetails.class);
        intent.putExtra("CONTACT_ID_KEY", id);
        intent.putExtra("CONTACT_LOOKUP_KEY", lookupKey);
        intent.putExtra("CONTACT_NAME_KEY", displayName);
        intent.putExtra("DOMAIN_KEY", domain);
        getActivity().startActivity(intent);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false lets the SearchView run its default submit action; filtering already
        // happens as the text changes.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        Bundle bundle = new Bundle();
        // Clearing the text goes back to the unfiltered loader 0. Any other text restarts loader
        // 1, whose case in onCreateLoader reads the term from this bundle.
        if (newText.isEmpty()) {
            getLoaderManager().restartLoader(0, bundle, this);
        } else {
            bundle.putString("SEARCH_TERM_KEY", newText);
            getLoaderManager().restartLoader(1, bundle, this);
        }
        return false;
    }
}
