/*
 * Writes contacts into the Android contacts provider through a ContentResolver. updateSipAddress
 * changes the first returned SIP address row of a contact. When the contact has no SIP row, it
 * inserts one under the contact's first returned raw contact. createContact inserts a raw contact
 * with a name row and a SIP address row in one batch.
 */
package com.teltemex.cgphone.contacts.impl;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.teltemex.cgphone.contacts.ContactStore;
import com.dorsarex.logging.Log2;

import java.util.ArrayList;

/**
 * Android implementation of ContactStore.
 *
 */
public final class AndroidContactStore implements ContactStore {

    private final ContentResolver resolver;

    public AndroidContactStore(Context context) {
        this.resolver = context.getContentResolver();
    }

    @Override
    public void updateSipAddress(String id, String sipAddress) {
        // Finds the contact's SIP address rows; the MIME type is written into the selection, while
        // the contact id is bound as an argument.
        Cursor c = resolver.query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data._ID},
                ContactsContract.Data.MIMETYPE
                        + " = '" + ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE + "' AND "
                        + ContactsContract.Data.CONTACT_ID + " = ?",
                new String[]{id}, null);
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.DATA1, sipAddress);
        // Only the first returned SIP row is updated, matched by its _ID; other SIP rows of the
        // same contact stay unchanged.
        if (c != null && c.getCount() > 0) {
            c.moveToNext();
            String rowId = c.getString(c.getColumnIndex(ContactsContract.Data._ID));
            c.close();
            int updateCount = resolver.update(
                    ContactsContract.Data.CONTENT_URI,
                    values,
                    ContactsContract.Data._ID + " = ?",
                    new String[]{rowId});
            Log2.debug("Contacts", "Number of updated contacts: " + updateCount);
        } else {
            // No SIP row exists yet, so a new Data row needs a raw contact of this contact as its
            // parent.
            Cursor rawCursor = resolver.query(ContactsContract.RawContacts.CONTENT_URI,
                    new String[]{ContactsContract.RawContacts._ID}, ContactsContract.RawContacts.CONTACT_ID + " = ?", new String[]{id}, null);
            if (rawCursor != null && rawCursor.getCount() > 0) {
                rawCursor.moveToNext();
                // Data._ID and RawContacts._ID are both the "_id" column, so this reads the raw
                // contact id.
                String rawId = rawCursor.getString(rawCursor.getColumnIndex(ContactsContract.Data._ID));
                rawCursor.close();
                values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
                values.put(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE);
                // Marks the new address as a work address, the same type createContact uses.
                values.put(ContactsContract.CommonDataKinds.SipAddress.TYPE,
                        ContactsContract.CommonDataKinds.SipAddress.TYPE_WORK);

                Uri insertUri = resolver.insert(ContactsContract.Data.CONTENT_URI, values);
                long newId = ContentUris.parseId(insertUri);
                Log2.debug("Contacts", "Inserted row id: " + newId);
            } else {
                // Reached when no raw contact belongs to the id, for example an id with no contact
                // behind it.
                throw new IllegalStateException("Unable to determine RAW_CONTACT_ID for contact with ID [" + id + "]");
            }
        }
    }

    @Override
    public void createContact(final String name, final String sipAddress) {
        // The raw contact is created without an account (type and name are null)
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(sipAddress)) {
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            // Create RawContact
            operations.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                    .build());
            // Create Name data row
            operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name)
                    .build());
            // Create SIP address data row
            operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS, sipAddress)
                    .withValue(ContactsContract.Data.DATA2, ContactsContract.CommonDataKinds.SipAddress.TYPE_WORK)
                    .build());

            try {
                // The inserts run as one batch; any exception is only logged, so callers such as
                // the add-contact dialog get no signal of failure.
                resolver.applyBatch(ContactsContract.AUTHORITY, operations);
            } catch (Exception e) {
                Log2.error("Contacts", "Unable to create contact:");
                e.printStackTrace();
            }
        }
    }
}
