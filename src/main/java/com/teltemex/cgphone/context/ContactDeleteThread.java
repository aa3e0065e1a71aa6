/*
 * Worker thread that removes every contact with a data row whose DATA1 equals "Test Run", the
 * company written by both contact generators, and then posts ContactDeleteDone. It reads a lookup
 * URI for each matching row from the cursor before deleting any contact.
 */
package com.teltemex.cgphone.context;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

final class ContactDeleteThread extends Thread {

    final TestingService service;

    ContactDeleteThread(final TestingService service) {
        super();
        this.service = service;
    }

    @Override
    public final void run() {
        ContentResolver cr = service.getContentResolver();

        // DATA1 is compared in every mimetype, so any data row holding exactly "Test Run" marks
        // its contact.
        Cursor cursor = cr.query(ContactsContract.Data.CONTENT_URI, 
                new String[] { ContactsContract.Data.LOOKUP_KEY }, 
                ContactsContract.Data.DATA1+"=?", 
                new String[] { "Test Run" },
                null);

        List< Uri > lookupKeys = null;
        if (cursor != null) {
            // The list is sized to the row count; a contact with several matching rows is listed
            // once per row.
            lookupKeys = new ArrayList< Uri >(cursor.getCount());

            while (cursor.moveToNext()) {
                String key = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.LOOKUP_KEY));
                Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, key);
                lookupKeys.add(uri);
            }

            for (Uri key : lookupKeys) {
                cr.delete(key, null, null);
            }

            cursor.close();
        }

        // Posted even when the query returned no cursor.
        service.mainHandler.post(new ContactDeleteDone(this));
    }
}
