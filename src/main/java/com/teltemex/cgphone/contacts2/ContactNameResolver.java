/*
 * Looks up a contact's display name for a SIP address. It queries the contacts Data table for a
 * SIP-address row whose value equals the peer's sips form, and returns the first row's display
 * name, or null when no row matches.
 */
package com.teltemex.cgphone.contacts2;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.dorsarex.voipengine.util.DisplayNameResolver;
import com.dorsarex.voipengine.util.SipUri;

/**
 * Resolves a sip uri through the contact database.
 */
public final class ContactNameResolver implements DisplayNameResolver {
    private final ContentResolver resolver;

    public ContactNameResolver(ContentResolver resolver) {
        this.resolver = resolver;
    }

    @Override
    public final String resolveNameByUri(SipUri sipUri) {
        final String sipsUri = sipUri.getSipsUri();
        final String[] projection = new String[]{ContactsContract.Data._ID, ContactsContract.Data.DISPLAY_NAME};
        // Both values are bound as arguments, so the address needs no escaping; for rows of the
        // SIP-address MIME type, DATA1 holds the address itself.
        final String selection = String.format("%s=? AND %s=?", ContactsContract.Data.DATA1, ContactsContract.Data.MIMETYPE);
        final String[] args = new String[]{sipsUri, ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE};
        final Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI, projection, selection, args, null);

        String displayName = null;
        // The query passes no sort order, so when several contacts share the address the provider
        // decides which row comes first.
        if (cursor.moveToFirst()) {
            displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
        }
        cursor.close();
        return displayName;
    }
}
