package com.teltemex.cgphone.migration;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import com.teltemex.cgphone.calllog.CallLogDbHelper;
import com.teltemex.cgphone.calllog.CallLogProvider;
import com.teltemex.cgphone.chat.db.ChatProvider;
import com.teltemex.cgphone.keystore.SecretKeysProvider;
import com.teltemex.cgphone.core.AppConfigManager;
import com.dorsarex.logging.Log2;
import com.dorsarex.settings.SettingsTransaction;
import com.dorsarex.voipengine.KeyChain;
import com.dorsarex.voipengine.chat.EsimMessage;
import com.dorsarex.voipengine.util.DisplayNameResolver;
import com.dorsarex.voipengine.util.MigrationHelper;
import com.dorsarex.voipengine.util.SipUri;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sqlcipher.database.SQLiteDatabase;

public final class LegacyMigrationTask implements Runnable {

    private static final Pattern SIP_PATTERN = Pattern.compile("^(?:sip:)?(\\d{1,30})@([^@]+)$");

    private final Context context;
    private final SettingsTransaction accountPreferences;
    private final SettingsTransaction appPreferences;
    private final SecretKeysProvider keysProvider;
    private final DisplayNameResolver displayNameResolver;

    private final SharedPreferences preferences;

    private final String callLogKey;

    public LegacyMigrationTask(Context context, AppConfigManager config, SecretKeysProvider keysProvider, DisplayNameResolver displayNameResolver) {
        this.context = context;
        this.accountPreferences = config.getAccountPreferences();
        this.appPreferences = config.getAppPreferences();
        this.keysProvider = keysProvider;
        this.displayNameResolver = displayNameResolver;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.context);

        // The same call-log alias also rekeys the esim key database below.
        callLogKey = this.keysProvider.getEncodedKey("com.teltemex.cgphone.alias.calllog");
    }

    @Override
    public final void run() {
        Log2.debug("Init", "Starting migration from etaPhone v1...");

        // SQLCipher libraries must be loaded before any database here is opened or rekeyed.
        SQLiteDatabase.loadLibs(context);
        String domain = preferences.getString("AccountConfig_accDomain", "");
        // With no legacy domain, nothing is imported, but the legacy databases are still deleted
        // and preferences cleared. Clearing them at the end empties the domain, so a later run
        // skips this branch.
        if (!domain.isEmpty()) {
            // Retrieve all contacts for the current account (SIP address ends with @domain),
            // then update their addresses to the sips scheme.
            Log2.trace("Init", "Converting contacts...");

            ContentResolver resolver = context.getContentResolver();
            String[] projection = { ContactsContract.Data._ID, ContactsContract.Data.DATA1 };
            String selection = ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE + "'" + " AND "
                    + ContactsContract.Data.DATA1 + " LIKE ?";
            // The domain is passed as an argument. LIKE "%@domain" selects addresses ending in
            // that domain.
            String[] selectionArgs = { "%@" + domain };
            String sortOrder = ContactsContract.Data.DISPLAY_NAME_ALTERNATIVE + "," + ContactsContract.Data.RAW_CONTACT_ID + " COLLATE LOCALIZED ASC";

            Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();

            while (cursor != null && cursor.moveToNext()) {
                String sipAddress = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1));
                Matcher matcher = SIP_PATTERN.matcher(sipAddress);

                // Addresses that do not fit the pattern are left untouched.
                if (matcher.matches()) {
                    SipUri sipUri = SipUri.create(matcher.group(1), domain);
                    long id = cursor.getInt(cursor.getColumnIndex(ContactsContract.Data._ID));
                    operations.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                            .withValue(ContactsContract.Data.DATA1, sipUri.getSipsUri())
                            .withSelection("_id = ?", new String[] { String.valueOf(id) })
                            .build()
                    );
                }
            }

            try {
                // All updates go in one batch. A failure is logged, and the migration continues
                // with the remaining steps.
                resolver.applyBatch(ContactsContract.AUTHORITY, operations);
            } catch (RemoteException | OperationApplicationException e) {
                e.printStackTrace();
                Log2.error("Init", "Unable to convert all found contacts to new format");
            } finally {
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
            }

            // The five account copies run between suspend and resume; keep any added copies inside
            // this pair.
            accountPreferences.suspend();

            copyAccountSetting("accDisplayName");
            copyAccountSetting("accUsername");
            copyAccountSetting("accExtension");
            copyAccountSetting("accDomain");
            copyAccountSetting("accPassword");

            accountPreferences.resume();

            Log2.debug("Init", "Importing security data...");

            String callLogsKey = keysProvider.getEncodedKey("com.teltemex.cgphone.alias.calllog");

            // Rekey the ZRTP cache with the new key
            String oldZrtpCache = new File(context.getFilesDir(), "zrtp_cache.dat").getAbsolutePath();
            // The ZRTP cache moves from the legacy passphrase to the call-log key.
            MigrationHelper.rekeyZrtpCache(oldZrtpCache, "<legacy-db-passphrase>", callLogsKey);
            Log2.debug("Init", "Imported ZRTP cache");

            // Rename the legacy CA certificate file and record its new path
            File ca = new File(context.getFilesDir(), "ca.crt");
            File caCert = new File(context.getFilesDir(), "ca.cert");

            // Only when ca.crt exists is the new path stored and provisionAttempts raised by one.
            // A missing counter counts as 0, so the first run stores 1.
            if (ca.exists()) {
                ca.renameTo(caCert);
                Log2.debug("Init", "File \"ca.crt\" has been renamed to \"ca.cert\"");
                appPreferences.setString("pathToCAFile", caCert.getAbsolutePath());
                int attempts = appPreferences.getInt("provisionAttempts", 0);
                appPreferences.setInt("provisionAttempts", attempts + 1);
            }

            // Import recent calls
            importCallLogs(String.format("%s@%s", preferences.getString("AccountConfig_accUsername", ""), domain));

            // Rekey the legacy chat database, import its messages and delete it
            File chatDatabase = new File(context.getFilesDir().getParentFile(), "fileshistory");
            String file = chatDatabase.getAbsolutePath();

            // The chat DB lives in the parent of the files directory. It must be rekeyed before it
            // can be opened with the new chat passphrase.
            MigrationHelper.rekeyChatDb(file, "<legacy-db-passphrase>", keysProvider.getEncodedKey("com.teltemex.cgphone.alias.chat"));
            SQLiteDatabase db = SQLiteDatabase.openDatabase(file, KeyChain.getPassphraseForChat(keysProvider.getEncodedKey("com.teltemex.cgphone.alias.chat")), null, 0);

            if (db != null && db.isOpen()) {
                // strftime('%s') yields seconds, so multiplying by 1000 gives milliseconds. For
                // example, "1970-01-01 00:00:10" becomes 10000.
                Cursor messages = db.query("esms", new String[] {"src", "dst", "(strftime('%s', time) * 1000) AS time", "is_incoming", "is_p2p_protected", "status", "is_read", "message"}, null, null, null, null, null);
                if (messages != null) {
                    if (messages.getCount() > 0) {
                        importChatMessages(messages);
                    }
                    messages.close();
                }

                db.close();
                // The legacy chat file is deleted only if it was opened.
                chatDatabase.delete();
            }

            File esimDb = new File(context.getFilesDir().getParentFile(), "filescrypto");
            // Rekeyed with the call-log alias, then moved into the files directory as esimkeys.db.
            MigrationHelper.rekeyCryptoDb(esimDb.getAbsolutePath(), "<legacy-db-passphrase>", callLogKey);
            esimDb.renameTo(new File(context.getFilesDir(), "esimkeys.db"));
        }

        context.deleteDatabase("contacts");
        context.deleteDatabase("chat");

        preferences.edit().clear().apply();
    }

    private void importChatMessages(Cursor messages) {
        ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(ChatProvider.messageUri);
        // The provider receives the key provider before any message is saved.
        ChatProvider provider = (ChatProvider) client.getLocalContentProvider();
        provider.handleResult(keysProvider);
        client.release();

        int messagesImported = 0;

        while (messages.moveToNext()) {
            String source = messages.getString(messages.getColumnIndex("src"));
            String destination = messages.getString(messages.getColumnIndex("dst"));
            long time = messages.getLong(messages.getColumnIndex("time"));
            boolean isIncoming = messages.getInt(messages.getColumnIndex("is_incoming")) != 0;
            boolean isP2pProtected = messages.getInt(messages.getColumnIndex("is_p2p_protected")) != 0;
            int status = messages.getInt(messages.getColumnIndex("status"));
            boolean isRead = messages.getInt(messages.getColumnIndex("is_read")) != 0;
            String text = messages.getString(messages.getColumnIndex("message"));

            // Only P2P-protected messages are imported. Skipped rows do not consume an id, so ids
            // run 1, 2, 3 and so on.
            if (isP2pProtected) {
                // The peer is the source for incoming messages and the destination for outgoing
                // ones. The thread id is the peer's sips URI. As in the call-log import, rows whose
                // peer cannot be parsed are skipped.
                SipUri peerUri = SipUri.parseSipAddress(isIncoming ? source : destination);
                if (peerUri == null) {
                    continue;
                }
                String id = String.valueOf(++messagesImported);
                String contactId = peerUri.getSipsUri();
                boolean isNew = !isRead;
                Date created = new Date(time);
                EsimMessage.Direction direction = isIncoming ? EsimMessage.Direction.INCOMING : EsimMessage.Direction.OUTGOING;
                // Incoming messages are always DELIVERED. Outgoing ones are DELIVERED only with
                // status 200; otherwise they are NOT_SENT.
                EsimMessage.State state = isIncoming
                        ? EsimMessage.State.DELIVERED
                        : status == 200
                        ? EsimMessage.State.DELIVERED
                        : EsimMessage.State.NOT_SENT;

                EsimMessage message = new EsimMessage();
                message.setMessageId(id);
                message.setPeerUri(peerUri);
                message.setThreadId(contactId);
                message.setIsNew(isNew);
                message.setCreated(created);
                message.setDirection(direction);
                message.setState(state);
                message.setMessageText(text);

                ChatProvider.saveMessage(context, message);
            }
        }

        Log2.info("Init", "Imported " + messagesImported + " messages");
    }

    private void importCallLogs(String username) {
        Log2.trace("Init", "Checking if we need to import old call logs...");

        File oldDb = context.getDatabasePath("calllog");
        if (oldDb.exists()) {
            Log2.debug("Init", "Importing call logs...");

            // The old DB opens with the legacy passphrase. If it fails to open, the file is kept
            // and nothing is imported.
            SQLiteDatabase db = SQLiteDatabase.openDatabase(oldDb.getAbsolutePath(), "<legacy-db-passphrase>", null, 0);
            if (db == null || !db.isOpen()) {
                Log2.error("Init", "Unable to open old call log database, stop importing");
                return;
            }

            CallLogDbHelper newDb = new CallLogDbHelper(context);
            SQLiteDatabase database = newDb.getWritableDatabase(KeyChain.getPassphraseForCallLogs(keysProvider.getEncodedKey("com.teltemex.cgphone.alias.calllog")));

            Cursor logs = db.query("calllog", new String[] {"name", "contact", "type", "timestamp", "duration"}, null, null, null, null, null);
            if (logs == null && (logs != null && logs.getCount() == 0)) {
                Log2.debug("Init", "No data to import, exiting...");
                return;
            }

            long rowId = 1;
            // Rows whose contact cannot be parsed are skipped without consuming a row id.
            while (logs.moveToNext()) {
                String peer = logs.getString(logs.getColumnIndex("contact"));
                SipUri uri = SipUri.parseSipAddress(peer);

                if (uri != null) {
                    String peerName = logs.getString(logs.getColumnIndex("name"));

                    // If display name equals the extension, try to resolve it
                    if (uri.getExtension().equals(peerName) && uri.resolveDisplayName(displayNameResolver)) {
                        peerName = uri.getDisplayName();
                    }

                    String id = String.valueOf(rowId++);
                    // Timestamps are milliseconds and durations seconds. For example,
                    // 1500000000000 and 65 give start 1500000000 and end 1500000065.
                    long timeStarted = logs.getLong(logs.getColumnIndex("timestamp")) / 1000;
                    long timeEnded = logs.getLong(logs.getColumnIndex("duration")) + timeStarted;
                    int status = logs.getInt(logs.getColumnIndex("type"));

                    int callType;
                    // Legacy types 2 to 4 all count as missed. Unknown types become FAILED.
                    switch (status) {
                        case 0: callType = CallLogProvider.CallType.INCOMING; break;
                        case 1: callType = CallLogProvider.CallType.OUTGOING; break;
                        case 2:
                        case 3:
                        case 4: callType = CallLogProvider.CallType.MISSED; break;
                        default: callType = CallLogProvider.CallType.FAILED; break;
                    }

                    // The stored type is the CallType constant minus one. Every imported row is
                    // highlighted and gets status 200.
                    database.execSQL("INSERT INTO calls_log (_id, peer_name, peer_uri, local_uri, type, highlighted, started, ended, status) VALUES(?, ?, ?, ?, ?, ?, datetime(?,'unixepoch'), datetime(?,'unixepoch'), ?);",
                            new Object[] { id, peerName, peer, username, callType - 1, true, timeStarted, timeEnded, 200 });
                }
            }

            logs.close();
            newDb.close();
            db.close();

            // The old call log file is removed only after all rows are copied.
            oldDb.delete();
            Log2.info("Init", "Done importing call logs");
        }
    }

    private void copyAccountSetting(String settingName) {
        // The "AccountConfig_" prefix is dropped. A missing value is written as an empty string
        // rather than skipped.
        String setting = "AccountConfig_" + settingName;
        String value = preferences.getString(setting, "");

        accountPreferences.setString(settingName, value);
    }
}
