/*
 * Stands in for Android's system contacts provider (ContactsContract, authority
 * com.android.contacts) and for the system contact picker's answer, neither of which Robolectric
 * has. Written from the app's calls only: Data queries/inserts/updates (with the joined contact_id,
 * lookup, display_name and display_name_alt columns), RawContacts inserts and queries, Contacts
 * queries, a contact's photo directory, deletes by lookup URI, and applyBatch (ContentProvider's
 * own, which resolves back-references). Each raw contact gets its own aggregate contact, named
 * from its StructuredName row (else its Organization). Backed by an in-memory SQLite database, so
 * each install starts empty. The host installs it with install(); src/main never does.
 */
package com.teltemex.cgphone.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import org.robolectric.Robolectric;

public final class SystemContactsProvider extends ContentProvider {

    private static final int DATA = 1;
    private static final int RAW_CONTACTS = 2;
    private static final int CONTACTS = 3;
    private static final int CONTACT_PHOTO = 4;
    private static final int CONTACT_LOOKUP = 5;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
        MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#/photo", CONTACT_PHOTO);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/lookup/*", CONTACT_LOOKUP);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/lookup/*/#", CONTACT_LOOKUP);
    }

    private SQLiteOpenHelper helper;

    /**
     * Registers a fresh provider for com.android.contacts with the test's content resolver.
     */
    public static SystemContactsProvider install() {
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY;
        return Robolectric.buildContentProvider(SystemContactsProvider.class).create(info).get();
    }

    /**
     * The picker's answer to ACTION_PICK on Contacts.CONTENT_URI: the lookup URI of the first
     * contact with the given display name, or null when there is none.
     */
    public static Intent pick(Context context, String displayName) {
        Cursor c = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY},
                ContactsContract.Contacts.DISPLAY_NAME + "=?", new String[]{displayName}, null);
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            return new Intent().setData(ContactsContract.Contacts.getLookupUri(c.getLong(0), c.getString(1)));
        } finally {
            c.close();
        }
    }

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, lookup TEXT,"
                        + " display_name TEXT, display_name_alt TEXT)");
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " contact_id INTEGER, account_type TEXT, account_name TEXT)");
                StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL");
                for (int i = 1; i <= 14; i++) {
                    data.append(", data").append(i).append(" TEXT");
                }
                db.execSQL(data.append(", data15 BLOB)").toString());
                db.execSQL("CREATE VIEW view_data AS SELECT data.*, raw_contacts.contact_id AS contact_id,"
                        + " contacts.lookup AS lookup, contacts.display_name AS display_name,"
                        + " contacts.display_name_alt AS display_name_alt FROM data"
                        + " JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id"
                        + " JOIN contacts ON raw_contacts.contact_id = contacts._id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c;
        switch (match(uri)) {
            case DATA:
                c = db.query("view_data", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case RAW_CONTACTS:
                c = db.query("raw_contacts", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case CONTACTS:
                c = db.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case CONTACT_PHOTO:
                c = db.query("view_data", new String[]{ContactsContract.Contacts.Photo.PHOTO},
                        "contact_id=? AND mimetype=?", new String[]{uri.getPathSegments().get(1),
                                ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE}, null, null, null);
                break;
            // Lookup URIs and any other path throw here, while the system provider also answers
            // queries on them.
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        c.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        Uri result;
        switch (match(uri)) {
            case RAW_CONTACTS: {
                // Each raw contact gets a contact of its own with the same id, unlike the system
                // provider, whose aggregator may join raw contacts with matching names into one
                // contact.
                long rawId = db.insertOrThrow("raw_contacts", "account_type", values);
                ContentValues contact = new ContentValues();
                contact.put("_id", rawId);
                contact.put("lookup", "0r" + rawId);
                db.insertOrThrow("contacts", null, contact);
                ContentValues link = new ContentValues();
                link.put("contact_id", rawId);
                db.update("raw_contacts", link, "_id=?", new String[]{String.valueOf(rawId)});
                result = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawId);
                break;
            }
            case DATA:
                result = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI,
                        db.insertOrThrow("data", null, values));
                updateNames(db);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        notifyChange();
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Only Data rows can be updated here, while the system provider also takes updates to raw
        // contacts and contacts.
        if (match(uri) != DATA) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        int count = db.update("data", values, "_id IN (SELECT _id FROM view_data"
                + (selection == null ? ")" : " WHERE " + selection + ")"), selectionArgs);
        updateNames(db);
        notifyChange();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (match(uri) != CONTACT_LOOKUP) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        String[] key = {uri.getPathSegments().get(2)};
        db.delete("data", "raw_contact_id IN (SELECT raw_contacts._id FROM raw_contacts JOIN contacts"
                + " ON contact_id = contacts._id WHERE lookup=?)", key);
        db.delete("raw_contacts", "contact_id IN (SELECT _id FROM contacts WHERE lookup=?)", key);
        int count = db.delete("contacts", "lookup=?", key);
        notifyChange();
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, unlike the system provider, which gives a MIME type for each contacts
        // URI.
        return null;
    }

    private static int match(Uri uri) {
        return MATCHER.match(uri);
    }

    /**
     * Names each contact from its first StructuredName row (display name, else "given family"),
     * else from its Organization's company; the alternative name is "family, given" when both are
     * known.
     */
    private static void updateNames(SQLiteDatabase db) {
        // A name here falls back only from StructuredName to Organization, while the system
        // provider also falls back to nickname, phone number and email.
        String rows = " FROM data JOIN raw_contacts ON raw_contact_id = raw_contacts._id"
                + " WHERE raw_contacts.contact_id = contacts._id AND mimetype=? ORDER BY data._id LIMIT 1)";
        db.execSQL("UPDATE contacts SET display_name = COALESCE("
                + "(SELECT COALESCE(data1, TRIM(COALESCE(data2, '') || ' ' || COALESCE(data3, '')))" + rows
                + ", (SELECT data1" + rows + ", display_name)",
                new Object[]{StructuredName.CONTENT_ITEM_TYPE, Organization.CONTENT_ITEM_TYPE});
        db.execSQL("UPDATE contacts SET display_name_alt = COALESCE("
                + "(SELECT data3 || ', ' || data2" + rows + ", display_name)",
                new Object[]{StructuredName.CONTENT_ITEM_TYPE});
    }

    private void notifyChange() {
        getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
    }
}
