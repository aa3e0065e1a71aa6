/*
 * Started service that fills the address book, call log, chats and AndroidKeyStore with test data,
 * chosen by the intent action passed to onStartCommand. The long generators run on their own
 * worker threads, which hold this service and post a Done runnable to mainHandler so toasts appear
 * on the main thread. Keypair actions, screenshot imports and dialpad preparation run directly
 * inside onStartCommand. The service registers as a StartupListener in onCreate, and onStartup
 * supplies the account controller and key provider that several actions read. Screenshot data
 * comes from JSON raw resources, and contacts are imported before call logs and chats so that
 * names resolve.
 */
package com.teltemex.cgphone.context;

import android.app.Service;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;
import android.util.JsonReader;
import android.widget.Toast;

import com.teltemex.cgphone.AccountStatusMonitor;
import com.teltemex.cgphone.App;
import com.teltemex.cgphone.R;
import com.teltemex.cgphone.core.AppBootstrap;
import com.teltemex.cgphone.core.StartupListener;
import com.teltemex.cgphone.calllog.CallLogProvider;
import com.teltemex.cgphone.chat.db.ChatProvider;
import com.teltemex.cgphone.contacts2.ContactNameResolver;
import com.teltemex.cgphone.keystore.SecretKeysProvider;
import com.dorsarex.logging.Log2;
import com.dorsarex.voipengine.Account;
import com.dorsarex.voipengine.AccountConfig;
import com.dorsarex.voipengine.TlsTransport;
import com.dorsarex.voipengine.TlsTransportInfo;
import com.dorsarex.voipengine.chat.EsimMessage;
import com.dorsarex.voipengine.util.SipUri;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import javax.security.auth.x500.X500Principal;

/**
 * This service provides insertion of test data (contacts,
 * chats, call log entries and a test key pair) into the
 * system address book and the application databases.
 * 
 * The service could be triggered by firing any of the 
 * testing intent actions, defined in the ACTION_XXX 
 * constants.
 */
public class TestingService extends Service implements StartupListener {

    /**
     * Log tag for most messages from this class; worker threads and dumpAliases log under their
     * own tags.
     */
    private static final String TEST = "TestingService";

    /**
     * This intent action causes service to generate and 
     * add 500 test contacts to addressbook.
     */
    public static final String ACTION_CREATE_TEST_CONTACTS_500 = "testing.ACTION_CREATE_TEST_CONTACTS_500";


    /**
     * This intent action causes service to generate and 
     * add 2000 test contacts to addressbook.
     */
    public static final String ACTION_CREATE_TEST_CONTACTS_2000 = "testing.ACTION_CREATE_TEST_CONTACTS_2000";

    /**
     * This intent action causes service to delete all 
     * test contacts.
     */
    public static final String ACTION_DELETE_TEST_CONTACTS = "testing.ACTION_DELETE_TEST_CONTACTS";

    /**
     * This intent action causes service to generate and 
     * add test chat messages to application history.
     */
    public static final String ACTION_CREATE_TEST_CHATS = "testing.ACTION_CREATE_TEST_CHATS";

    /**
     * This intent action causes service to delete all 
     * test chat messages.
     */
    public static final String ACTION_DELETE_TEST_CHATS = "testing.ACTION_DELETE_TEST_CHATS";

    /**
     * This intent action causes service to generate and 
     * add set of test call log items to database.
     */
    public static final String ACTION_CREATE_TEST_CALL_LOG = "testing.ACTION_CREATE_TEST_CALL_LOG";

    /**
     * This intent action causes service to generate and 
     * add set of test older call log items to database.
     */
    public static final String ACTION_CREATE_TEST_OLD_CALL_LOG = "testing.ACTION_CREATE_TEST_OLD_CALL_LOG";

    /**
     * This intent action causes service to generate and 
     * add test key to AndroidKeyStore. Also dumps the alias
     * list.
     */
    public static final String ACTION_CREATE_TESTING_KEYPAIR = "testing.ACTION_CREATE_TESTING_KEYPAIR";

    /**
     * This intent action causes service to delete test 
     * key from AndroidKeyStore.
     */
    public static final String ACTION_DELETE_TESTING_KEYPAIR = "testing.ACTION_DELETE_TESTING_KEYPAIR";

    /**
     * This intent action causes service to generate and 
     * add screenshot data to application database.
     */
    public static final String ACTION_CREATE_SCREENSHOT_DATA = "testing.ACTION_CREATE_SCREENSHOT_DATA";


    /**
     * This intent action fakes a registered account with a
     * trusted TLS transport for dialpad screenshots.
     */
    public static final String ACTION_PREPARE_DIALPAD_FOR_SCREENSHOT = "testing.ACTION_PREPARE_DIALPAD_FOR_SCREENSHOT";

    /**
     * This intent action replaces call log and chats with
     * the screenshot data.
     */
    public static final String ACTION_PREPARE_APP_FOR_SCREENSHOTS = "testing.ACTION_PREPARE_APP_FOR_SCREENSHOTS";


    /**
     * Returning null means nothing can bind; the service is driven only by started intents.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }


    /**
     * Worker threads post their completion runnables here, because Toast must be shown from a
     * looper thread.
     */
    Handler mainHandler;


    @Override
    public void onCreate() {
        super.onCreate();
        
        // The no-argument Handler binds to the looper of the calling thread, which for onCreate is
        // the main thread.
        mainHandler = new Handler();
        
        // Registers for the startup callback that fills accountManager and keyProvider; onDestroy
        // removes it again.
        App.getServices().addListener(this);
        
        Log2.info(TEST, "Creating TestService");
    }

    /**
     * Each call either starts a new worker thread and returns at once, or does all its work on the
     * main thread before returning. Unknown actions do nothing.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        Log2.info(TEST, "Starting TestService with intent "+intent);

        // A switch on a String compares with equals, so the action text must match a constant
        // exactly.
        switch (intent.getAction()) {
        case ACTION_CREATE_TEST_CONTACTS_500:
            Log2.info(TEST, "Creating 500 test contacts...");
            showToast("Creating 500 test contacts...");
            // Threads are not tracked, so sending the same action twice runs two generators side
            // by side.
            new ContactCreate500Thread(this).start();
            break;

        case ACTION_CREATE_TEST_CONTACTS_2000:
            Log2.info(TEST, "Creating 2000 test contacts...");
            showToast("Creating 2000 test contacts...");
            new ContactCreate2000Thread(this).start();
            break;

        case ACTION_DELETE_TEST_CONTACTS:
            Log2.info(TEST, "Cleaning test contacts up...");
            showToast("Cleaning test contacts up...");
            new ContactDeleteThread(this).start();
            break;

        case ACTION_CREATE_TEST_CHATS:
            Log2.info(TEST, "Creating test chats...");
            showToast("Creating test chats...");
            new ChatCreateThread(this).start();
            break;

        case ACTION_DELETE_TEST_CHATS:
            Log2.debug(TEST, "Deleting test chats...");
            showToast("Deleting test chats...");
            new ChatDeleteThread(this).start();
            break;

        case ACTION_CREATE_TEST_CALL_LOG:
            Log2.info(TEST, "Creating test call log data...");
            showToast("Creating test call log data...");
            new CallLogCreateThread(this).start();
            break;

        case ACTION_CREATE_TEST_OLD_CALL_LOG:
            Log2.info(TEST, "Creating test old call log data...");
            showToast("Creating test old call log data...");
            new OldCallLogCreateThread(this).start();
            break;

        // The braces give ks its own scope, so the next case can declare a variable with the same
        // name.
        case ACTION_CREATE_TESTING_KEYPAIR: {
            Log2.info(TEST, "Creating testing keypair...");
            showToast("Creating testing keypair...");

            try {
                KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
                // load(null) initialises the AndroidKeyStore, which takes no stream or password.
                ks.load(null);
                int size = ks.size();

                // Logged before generating, so the dump lists only the aliases that already
                // existed.
                dumpAliases (ks.aliases());

                // The certificate is valid from now until one year from now.
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                end.add(Calendar.YEAR, 1);

                // "testing.testkey" is the alias that ACTION_DELETE_TESTING_KEYPAIR removes.
                KeyPairGeneratorSpec spec = 
                        new KeyPairGeneratorSpec.Builder(getApplicationContext())
                        .setAlias("testing.testkey")
                        .setSubject(new X500Principal("CN=testing.testkey"))
                        .setSerialNumber(BigInteger.valueOf(1337))
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime())
                        .build();

                // Naming the AndroidKeyStore provider stores the generated RSA pair under the
                // spec's alias, so the returned pair does not need to be kept.
                KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                kpg.initialize(spec);
                kpg.generateKeyPair();

                showToast("Done creating testing keypair");

            }
            catch (Exception e) {
                e.printStackTrace();
                // Any failure is shown in the toast with the exception message.
                showToast("Exception occurred: "+e.getMessage());
            }
            break;
        }

        case ACTION_DELETE_TESTING_KEYPAIR:
            Log2.info(TEST, "Deleting testing keypair...");
            showToast("Deleting testing keypair...");

            try {
                KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
                ks.load(null);
                // Removes the entry created under the same alias by ACTION_CREATE_TESTING_KEYPAIR.
                ks.deleteEntry("testing.testkey");
                showToast("Deleted successfully");
            }
            catch (Exception e) {
                e.printStackTrace();
                showToast("Unable to delete testing keypair");
            }
            break;

        case ACTION_CREATE_SCREENSHOT_DATA:
            Log2.info(TEST, "Creating screenshot data...");
            showToast("Creating screenshot data...");

            // Order matters. The old data is removed first, then contacts are imported before call
            // logs and chats, whose peer names are looked up in the address book.
            Log2.debug(TEST, "Deleting existing contacts, call log and chat...");
            // Removes only contacts with a SIP address in testpbx.example, while resetCallLog
            // clears the whole call log.
            deleteTestContacts();
            resetCallLog();
            deleteTestChats();

            Log2.debug(TEST, "Importing contacts from JSON...");
            // Each import has its own try, so a failed contact import still lets call logs and
            // chats be imported.
            try {
                importContacts();
            } catch (IOException e) {
                e.printStackTrace();
                Log2.debug(TEST, e.getMessage());
            }

            Log2.debug(TEST, "Importing call logs from JSON...");
            try {
                importCallLogs();
            } catch (IOException | NoSuchAlgorithmException e) {
                e.printStackTrace();
                Log2.debug(TEST, e.getMessage());
            }

            Log2.debug(TEST, "Importing chat from JSON...");
            try {
                importChats();
            } catch (IOException e) {
                e.printStackTrace();
                Log2.debug(TEST, e.getMessage());
            }
            break;

        // Same as the screenshot data action, but it leaves the address book as it is.
        case ACTION_PREPARE_APP_FOR_SCREENSHOTS:
            resetCallLog();
            deleteTestChats();
            
            // Both imports share one try: if importCallLogs throws, importChats does not run.
            try {
                importCallLogs();
                importChats();
            } catch (IOException | NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            break;
        case ACTION_PREPARE_DIALPAD_FOR_SCREENSHOT:
            try {
                // getDeclaredField looks only at fields declared in accountManager's runtime
                // class. Renaming the private "account" field or moving it to a superclass
                // therefore throws NoSuchFieldException, which is only printed.
                Field accountField = accountManager.getClass().getDeclaredField("account");
                accountField.setAccessible(true);
                Account acc = (Account) accountField.get(accountManager);

                AccountConfig conf = acc.getConfig();
                // Auto sign-in is switched off, and the status is set to the REGISTERED code
                // without any network registration taking place.
                conf.accAutoSignin = false;
                conf.accExtension = "200";
                conf.accDisplayName = "John Doe";
                conf.accDomain = "voip.example";
                conf.accRegistrationStatus = AccountConfig.RegStatus.REGISTERED.getCode();

                TlsTransportInfo ti;

                // A made-up transport state, with isTrusted and isConnected set and security level
                // 192, is passed to onTransportState as if a transport had reported it.
                ti = new TlsTransportInfo();
                ti.errorMessage = "OK";
                ti.isTrusted = true;
                ti.isSuiteBCompliant = true;
                ti.isConnected = true;
                ti.masterCipherSuiteStr = "SUPER-MEGA-STRONG-CIPHER";
                ti.securityLevel = 192;
                TlsTransport test = new TlsTransport(ti);
                accountManager.onTransportState(test);
                
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            break;
        default:
            break;
        }

        // With START_NOT_STICKY, the system does not restart the service if its process is killed,
        // so unfinished generator threads are not resumed.
        return START_NOT_STICKY;
    }


    /**
     * Collections.list copies the enumeration into a list so it can be walked with for-each.
     */
    private static void dumpAliases(final Enumeration<String> aliases) {
        Log2.debug("TEST", "--------- Dumping aliased: START");
        for (String alias : Collections.list(aliases)) {
            Log2.debug("TEST", "---- alias:"+alias);
        }
        Log2.debug("TEST", "--------- Dumping aliased: END");
    }

    /**
     * Must run on the main thread; worker threads reach it through the Done runnables posted to
     * mainHandler. It uses the application context and the long duration.
     */
    void showToast(final String str) {
        Context context = getApplicationContext();
        int duration = Toast.LENGTH_LONG;

        Toast toast = Toast.makeText(context, str, duration);
        toast.show();
    }

    /**
     * Removes every call log entry, not only test entries.
     */
    private void resetCallLog() {
        CallLogProvider.deleteAllEntries(getApplicationContext());
    }

    /**
     * This method import call log items, serialized to JSON file.
     * The data supposed to link to contacts and chats imported.
     * @throws NoSuchAlgorithmException 
     */
    private void importCallLogs() throws IOException, NoSuchAlgorithmException {
        // Unlike CallLogCreateThread, this formats times in the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        
        // Created once and reused for every entry's display-name lookup.
        ContactNameResolver cnResolver = new ContactNameResolver(getContentResolver());
        
        long nowBase = System.currentTimeMillis();
        
        // The resource is a JSON array of objects with remote, type, timestamp_offset and
        // duration; the last two are in seconds.
        InputStream in = getResources().openRawResource(R.raw.john_calls);
        JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));

        reader.beginArray();
               
        // Each array element becomes one call log row.
        while (reader.hasNext()) {
            reader.beginObject();
            
            String remote = "";
            long timestamp_offset = 0;
            long duration = 0;
            String type = "";
            
            while(reader.hasNext()) {
                String key = reader.nextName();
                if (key.equals("remote")) {
                    remote = reader.nextString();
                }
                else if (key.equals("type")) {
                    type = reader.nextString();
                }
                else if (key.equals("timestamp_offset")) {
                    timestamp_offset = reader.nextLong();
                }
                else if (key.equals("duration")) {
                    duration = reader.nextLong();
                }
            }
            reader.endObject();

            Log2.debug(TEST, "New call log entry:");
            Log2.debug(TEST, "Remote: "+remote);
            Log2.debug(TEST, "Type: "+type);
            Log2.debug(TEST, "TimestampOffset: "+timestamp_offset);
            Log2.debug(TEST, "Duration: "+duration);
            Log2.debug(TEST, "---------------------");
            
            // The ID is the Base64 of the SHA-1 of remote, start second and end second joined
            // together. With remote "200", now 1000000 s, offset 3600 and duration 60, the hashed
            // text is "200996400996460". Identical entries imported in the same second get the
            // same ID.
            MessageDigest sha1 = MessageDigest.getInstance("SHA1");
            String hashInput = String.format(
                    "%s%d%d", 
                    remote, 
                    nowBase/1000 - timestamp_offset,// started
                    nowBase/1000 - timestamp_offset + duration);
            sha1.update(hashInput.getBytes("UTF-8"));
            // NO_WRAP keeps the 28-character Base64 text on one line.
            String ID = Base64.encodeToString(sha1.digest(), Base64.NO_WRAP);
            
            ContentValues cv = new ContentValues();
            cv.put(CallLogProvider.Column.ID.columnName, ID);
            cv.put(CallLogProvider.Column.LOCAL_URI.columnName, "sips:9141@testpbx.example");
            // The remote value becomes a SIP URI with testpbx.example given as the domain, and its
            // sips form is stored as the peer URI.
            SipUri remoteUri = SipUri.create(remote, "testpbx.example");
            cv.put(CallLogProvider.Column.PEER_URI.columnName, remoteUri.getSipsUri());
            // The display name is looked up through ContactNameResolver, so contacts imported
            // earlier supply the names.
            remoteUri.resolveDisplayName(cnResolver);
            cv.put(CallLogProvider.Column.PEER_NAME.columnName, remoteUri.getDisplayName());
            
            // Start is offset seconds before now, and end is start plus duration. An offset of
            // 3600 with a duration of 60 gives one hour ago and 59 minutes ago.
            Date started = new Date(nowBase-timestamp_offset*1000);
            Date ended = new Date(nowBase-(timestamp_offset-duration)*1000);
            
            cv.put(CallLogProvider.Column.STARTED.columnName, sdf.format(started));
            cv.put(CallLogProvider.Column.ENDED.columnName, sdf.format(ended));
            // The type is stored as the string read from JSON.
            cv.put(CallLogProvider.Column.TYPE.columnName, type);
            cv.put(CallLogProvider.Column.STATUS.columnName, 200);
            cv.put(CallLogProvider.Column.HIGHLIGHTED.columnName, 0);
            
            // Inserted one row at a time through the call log content URI.
            getContentResolver().insert(CallLogProvider.CONTENT_URI, cv);
        }
        
        reader.endArray();

        // The stream is closed after the whole array has been read.
        in.close();
    }


    /**
     * This method deletes all the test contacts from the system
     * address book.
     * 
     * It uses a filter on the SIP URI domain to find the
     * inserted test contacts.
     */
    private void deleteTestContacts() {
        ContentResolver cr = getContentResolver();

        // MIMETYPE limits the match to SIP address rows, whose DATA1 is the address. The %% in the
        // format becomes a literal %, so the pattern is sips:%@testpbx.example.
        String where = String.format("%s = ? AND %s like ?", 
                ContactsContract.Data.MIMETYPE,
                ContactsContract.Data.DATA1);
        String[] args = new String[] { 
                ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE, 
                String.format("sips:%%@%s", "testpbx.example") };

        String[] fields = {ContactsContract.Data.LOOKUP_KEY};
        Cursor cursor = cr.query(ContactsContract.Data.CONTENT_URI, fields, where, args, null);

        int deleted = 0;

        try {
            // A null cursor throws NullPointerException here; it is caught and logged, and deleted
            // stays 0.
            while (cursor.moveToNext()) {
                String key = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.LOOKUP_KEY));
                Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, key);
                // Deletes the whole aggregated contact by its lookup key and adds the count the
                // provider reports.
                deleted += cr.delete(uri, null, null);
            }
        }
        catch (NullPointerException e) {
            Log2.logThrowable(e);
            Log2.error(TEST, e.getMessage());
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        Log2.debug(TEST, String.format("Deleted %d contacts", deleted));
    }


    /**
     * This method imports a set of contacts, serialized in 
     * JSON file saved in raw resources of project.
     * @throws IOException 
     */
    private void importContacts() throws IOException {
        // The resource is a JSON array of objects with name, family, company and a sips array of
        // addresses.
        InputStream in = getResources().openRawResource(R.raw.john_contacts);
        JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));

        reader.beginArray();

        while (reader.hasNext()) {
            reader.beginObject();

            String firstName = "";
            String lastName = "";
            String company = "";
            // Empty by default, so a contact without a sips key gets no SIP rows.
            String[] sipAddresses = new String[] {};
            
            while(reader.hasNext()) {
                String key = reader.nextName();
                if (key.equals("name")) {
                    firstName = reader.nextString();
                }
                else if (key.equals("family")) {
                    lastName = reader.nextString();
                }
                else if (key.equals("company")) {
                    company = reader.nextString();
                }
                else if (key.equals("sips")) {
                    List<String> tmp = new ArrayList<String>(5);
                    reader.beginArray();
                    while(reader.hasNext()) {
                        tmp.add(reader.nextString());
                    }
                    reader.endArray();
                    // Because the array passed to toArray has length zero, a new array sized to
                    // the list is allocated.
                    sipAddresses = tmp.toArray(sipAddresses);
                }
            }
            
            reader.endObject();
            
            Log2.debug(TEST, "Create new contact: ");
            Log2.debug(TEST, "Name: "+firstName);
            Log2.debug(TEST, "Family: "+lastName);
            Log2.debug(TEST, "Company: "+company);
            StringBuilder sb = new StringBuilder();
            for (String s : sipAddresses) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(s);
            }
            Log2.debug(TEST, "sips addresses: "+sb.toString());
            Log2.debug(TEST, "---------------------");
            
            
            ArrayList< ContentProviderOperation > ops = new ArrayList< ContentProviderOperation >(5);
            // A local raw contact with no account; the operations after it back-reference its
            // result at index 0.
            ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                    .build());
            

            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, lastName)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, firstName)
                    .build());
            
            // Adds one SIP address row for each entry in sips.
            if (sipAddresses.length > 0) {
                for (String addr : sipAddresses) {
                    ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.CommonDataKinds.SipAddress.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.CommonDataKinds.SipAddress.MIMETYPE, ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS, addr)
                            .withValue(ContactsContract.CommonDataKinds.SipAddress.TYPE, 1)
                            .build());
                }
            }
            
            // The organisation row is written even when company is empty.
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, company)
                    .withValue(ContactsContract.CommonDataKinds.Organization.TYPE, 1)
                    .build());
            
            try {
                // One batch per contact; a failure is logged and the next contact is still
                // imported.
                getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            }
            catch (Exception e) {
                Log2.error(TEST, e.getMessage());
                Log2.logThrowable(e);
            }
        }
        
        reader.endArray();
        
        in.close();
    }

    private void deleteTestChats() {
        // Passes no selection, unlike ChatDeleteThread, which deletes only threads matching its
        // test pattern.
        getContentResolver().delete(ChatProvider.threadsUri, null, null);
    }


    /**
     * Reads a JSON array of threads, each with a remote and a messages array. Messages are built
     * in memory and saved once the thread object has been closed.
     */
    private void importChats() throws IOException {
        ContactNameResolver cnResolver = new ContactNameResolver(getContentResolver());
        long nowBase = System.currentTimeMillis();
        
        InputStream in = getResources().openRawResource(R.raw.john_messages);
        JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));

        reader.beginArray();

        while (reader.hasNext()) {
            reader.beginObject();
            
            String remote = "";
            String threadId = "";
            SipUri peer = null;
            // Holds the thread's messages until its object ends, then they are saved in order.
            List<EsimMessage> messages = new ArrayList<EsimMessage>(10);

            while(reader.hasNext()) {
                String key = reader.nextName();
                // remote must come before messages in each object, because messages take peer and
                // threadId when they are created; if messages came first, they would get null and
                // "".
                if (key.equals("remote")) {
                    remote = reader.nextString();
                    // Built the same way as in the call log import, so chat threads and call
                    // entries for one remote share the same sips URI.
                    peer = SipUri.create(remote, "testpbx.example");
                    threadId = peer.getSipsUri();
                    peer.resolveDisplayName(cnResolver);
                }
                else if (key.equals("messages")) {
                    reader.beginArray();
                    
                    // Numbering restarts for each thread, giving IDs such as "<remote>-1" and
                    // "<remote>-2".
                    int messageId = 0;
                    while (reader.hasNext()) {
                        messageId++;
                        
                        EsimMessage msg = new EsimMessage();
                        messages.add(msg);
                        
                        msg.setMessageId(String.format("%s-%d", remote, messageId));
                        msg.setPeerUri(peer);
                        msg.setThreadId(threadId);
                        
                        reader.beginObject();
                        
                        while(reader.hasNext()) {
                            String mKey = reader.nextName();
                            if (mKey.equals("content")) {
                                msg.setMessageText(reader.nextString());
                            }
                            else if (mKey.equals("incoming")) {
                                // An incoming value of 1 means incoming; any other number means
                                // outgoing.
                                if (reader.nextInt() == 1) {
                                    msg.setDirection(EsimMessage.Direction.INCOMING);
                                }
                                else {
                                    msg.setDirection(EsimMessage.Direction.OUTGOING);
                                }
                            }
                            else if (mKey.equals("read")) {
                                // A read value of 1 marks the message as not new; any other number
                                // leaves it new.
                                if (reader.nextInt() == 1) {
                                    msg.setIsNew(false);
                                }
                                else {
                                    msg.setIsNew(true);
                                }
                            }
                            else if (mKey.equals("time_offset")) {
                                // time_offset counts seconds back from nowBase.
                                msg.setCreated(new Date(nowBase-reader.nextLong()*1000));
                            }
                            else if (mKey.equals("state")) {
                                // valueOf needs the exact name of an enum constant. Any other text
                                // throws IllegalArgumentException, which the IOException handlers
                                // in onStartCommand do not catch.
                                msg.setState(EsimMessage.State.valueOf(reader.nextString()));
                            }
                        }
                        
                        reader.endObject();
                    }
                    
                    reader.endArray();
                }
            }

            reader.endObject();
            
            Log2.debug(TEST, "remote: "+threadId);
            Log2.debug(TEST, "messages:");
            StringBuilder sb = new StringBuilder();
            for (EsimMessage msg : messages) {
                sb.append(msg.getMessageId()+" | "+msg.getCreated()+" | "+msg.getMessageText()+"\n");
                // Messages are saved one by one after the whole thread object has been parsed.
                ChatProvider.saveMessage(getApplicationContext(), msg);
                
                // Only new messages that are not outgoing keep their new flag. Every other message
                // is updated afterwards with IS_NEW set to false.
                if (msg.isNew() && !msg.getDirection().equals(EsimMessage.Direction.OUTGOING)) {
                    continue;
                }
                ContentValues cv = new ContentValues();
                cv.put(ChatProvider.MessageColumns.MessageColumn.IS_NEW.columnName, false);
                // The message is addressed by appending its ID to the message URI.
                getContentResolver().update(
                        ChatProvider.messageUri
                        .buildUpon()
                        .appendPath(msg.getMessageId())
                        .build(), 
                        cv, 
                        null, 
                        null);
            }
            Log2.debug(TEST, sb.toString());
            Log2.debug(TEST, "---------------------");
        }

        reader.endArray();

        in.close();
    }

    @Override
    public void onDestroy() {
        Log2.info(TEST, "Destroying TestService");
        
        // Pairs with addListener in onCreate.
        App.getServices().removeListener(this);
        
        super.onDestroy();
    }

    @Override
    public final void onStartup(final AppBootstrap services) {        
        // accountManager and keyProvider are null until this callback runs, so actions that read
        // them must come after startup.
        this.accountManager = services.accountController;
        this.keyProvider = services.keysManager;
    }

    /**
     * Set in onStartup. The contact generators read the domain from it, and the dialpad action
     * changes its account.
     */
    AccountStatusMonitor accountManager;
    /**
     * Set in onStartup; OldCallLogCreateThread gets the call log key from it.
     */
    SecretKeysProvider keyProvider;
}
