/*
 * Checks how the storage keys behave across starts, and what happens when the keystore or the CA
 * file goes away. Its static helpers are also used by MigrationJobsTest. restart shuts down the
 * engine and services, runs a callback while nothing is running, and starts a new App on the same
 * base context. addCall, calls and messages write and count rows through the content providers.
 * provision writes an account and a CA file, and alarmsAfterRestart restarts and collects the
 * titles of the dialogs the main screen then shows. Tests compare encoded keys, row counts and
 * alarm titles before and after a restart.
 */
package com.teltemex.cgphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.dorsarex.voipengine.VoIpEngine;
import com.teltemex.cgphone.calllog.CallLogProvider;
import com.teltemex.cgphone.chat.db.ChatProvider;
import com.teltemex.cgphone.context.TestingService;
import com.teltemex.cgphone.core.AppBootstrap;
import com.teltemex.cgphone.impl.KeepAliveService;
import com.teltemex.cgphone.stubs.AndroidKeyStoreProvider;
import com.teltemex.cgphone.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.security.KeyStore;

/** Keys across starts, keystore loss, integrity check. */
@RunWith(RobolectricTestRunner.class)
public class SecurityJobsTest {
    /**
     * Alias of the call-log key. Its wrapped form is read from a file named after this alias with
     * the suffix _encrypted.key.
     */
    static final String CALLLOG = "com.teltemex.cgphone.alias.calllog";
    private Context app;
    /**
     * Bootstrap of the start that ran before the test. After a restart it belongs to the old App,
     * so tests read the new one from restart's return value or from App.getServices().
     */
    private AppBootstrap bootstrap;

    @Before
    public void start() {
        app = AppHost.app();
        bootstrap = AppHost.awaitStart();
    }

    /** Stops the app as the system would (engine, services), runs whileDown, starts it again. */
    static AppBootstrap restart(Runnable whileDown) {
        final App app = AppHost.app();
        // The engine of the current start is taken before shutdown, so its state can be polled
        // until it is STOPPED.
        final VoIpEngine engine = App.getServices().bootstrap.engine;
        engine.shutdown();
        // Waiting for STOPPED keeps the old engine from running while whileDown changes files and
        // the new App starts.
        AppHost.await(() -> engine.getState() == VoIpEngine.State.STOPPED);
        // The three services are stopped one by one, as the end of the process would end them, so
        // none of them keeps state from the old start.
        for (Class<?> service : new Class<?>[] {KeepAliveService.class, CentralService.class, TestingService.class}) {
            app.stopService(new Intent(app, service));
        }
        // Pumping runs the stop requests and any queued work before whileDown touches files.
        AppHost.pump();
        whileDown.run();
        // A new App on the old base context acts as a new process with the same files, databases
        // and preferences.
        final App next = new App();
        next.attachBaseContext(app.getBaseContext());
        // As in a new process: providers after the base context, before Application.onCreate.
        Robolectric.setupContentProvider(CallLogProvider.class, "com.teltemex.cgphone.calllogprovider");
        Robolectric.setupContentProvider(ChatProvider.class, "com.teltemex.cgphone.chatprovider");
        // onCreate runs start-up against whatever whileDown left behind. awaitStart then waits for
        // it to finish and returns the new bootstrap.
        next.onCreate();
        return AppHost.awaitStart();
    }

    static void addCall(Context context, String id, long startedSec) {
        final ContentValues v = new ContentValues();
        v.put("_id", id);
        v.put("peer_uri", "sip:100@example.org");
        v.put("local_uri", "sip:1721@example.org");
        v.put("type", 0);
        v.put("status", 200);
        v.put("highlighted", 0);
        // UTC datetime text, as the engine writes it.
        v.put("started", java.time.Instant.ofEpochSecond(startedSec).toString().replace('T', ' ').substring(0, 19));
        // ended gets the same text as started, so each added call lasts zero seconds. The ISO
        // instant has its T replaced by a space, and cutting it to 19 characters drops the
        // trailing Z.
        v.put("ended", java.time.Instant.ofEpochSecond(startedSec).toString().replace('T', ' ').substring(0, 19));
        context.getContentResolver().insert(CallLogProvider.CONTENT_URI, v);
    }

    static int calls(Context context) {
        try (Cursor c = context.getContentResolver().query(CallLogProvider.ALL_CALLS_URI, null, null, null, null)) {
            // A null cursor gives -1, so a failed query can't pass for an empty call log.
            return c == null ? -1 : c.getCount();
        }
    }

    static int messages(Context context) {
        try (Cursor c = context.getContentResolver().query(ChatProvider.messagesUri, new String[] {"message_id"},
                null, null, null)) {
            // Only message_id is requested, since only the row count is used.
            return c.getCount();
        }
    }

    /** An account and its CA file, as provisioning leaves them. */
    static void provision(Context context, AppBootstrap bootstrap) throws Exception {
        // The CA file is created empty, and createNewFile returns false, failing the assert, if it
        // is already there. Its path goes into pathToCAFile below, and
        // missingCaFileBreaksIntegrity deletes it.
        final File ca = new File(context.getFilesDir(), "ca.cert");
        assertTrue(ca.createNewFile());
        // The account is written through the current account preferences, not through the legacy
        // keys that MigrationJobsTest writes.
        bootstrap.appConfigManager.getAccountPreferences().setString("accDomain", "example.org");
        bootstrap.appConfigManager.getAccountPreferences().setString("accUsername", "1721");
        bootstrap.appConfigManager.getAccountPreferences().setString("accPassword", "secret");
        bootstrap.appConfigManager.getAppPreferences().setString("pathToCAFile", ca.getAbsolutePath());
    }

    /** The titles of the alarms the main screen shows after the next start. */
    static java.util.List<String> alarmsAfterRestart(Runnable whileDown) {
        restart(whileDown);
        // Resetting first means only dialogs from the new main screen are collected, not any left
        // from earlier screens.
        ShadowDialog.reset();
        // A new main screen after the restart shows, as dialogs, the alarms raised during
        // start-up.
        Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.pump();
        final java.util.List<String> titles = new java.util.ArrayList<>();
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Each shown dialog is cast to AlertDialog. A null title turns into the text null
            // through String.valueOf.
            titles.add(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()));
        }
        return titles;
    }

    @Test
    public void integrityHoldsWithZrtpIdAndCaFile() throws Exception {
        provision(app, bootstrap);
        // The empty whileDown changes nothing, so with an account and a CA file in place the
        // integrity alarm must not appear.
        assertFalse(alarmsAfterRestart(() -> { }).contains(app.getString(R.string.security_integrity_broken_title)));
        assertTrue(App.getServices().bootstrap.accountController.hasDomain());
    }

    @Test
    public void missingCaFileBreaksIntegrity() throws Exception {
        provision(app, bootstrap);
        // The CA file disappears while the app is down, but pathToCAFile still points at it.
        assertTrue(alarmsAfterRestart(() -> assertTrue(new File(app.getFilesDir(), "ca.cert").delete()))
                .contains(app.getString(R.string.security_integrity_broken_title)));
    }

    @Test
    public void keysAreWrappedByTheKeystoreAndReadBackOnNextStart() throws Exception {
        final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The keystore must be loaded before containsAlias can be asked.
        keyStore.load(null);
        assertTrue(keyStore.containsAlias("com.teltemex.cgphone.keys.main"));
        // An RSA-4096 wrapped key, not PlainKeyStore's 32 raw bytes.
        assertEquals(512, app.getFileStreamPath(CALLLOG + "_encrypted.key").length());
        // The encoded key is kept to compare with the one the next start reads back from the
        // wrapped file.
        final String key = bootstrap.keysManager.getEncodedKey(CALLLOG);
        addCall(app, "1", System.currentTimeMillis() / 1000);

        final AppBootstrap next = restart(() -> { });
        // An equal key after restart means it was unwrapped from its file, not generated again, so
        // the call added before can still be read.
        assertEquals(key, next.keysManager.getEncodedKey(CALLLOG));
        assertEquals(1, calls(app));
    }

    @Test
    public void keystoreLossWipesRegeneratesAndAlarms() {
        final String key = bootstrap.keysManager.getEncodedKey(CALLLOG);
        addCall(app, "1", System.currentTimeMillis() / 1000);

        // clearKeys empties the keystore while the app is down, so the next start cannot unwrap
        // the stored keys.
        final java.util.List<String> alarms = alarmsAfterRestart(AndroidKeyStoreProvider::clearKeys);
        assertNotEquals(key, App.getServices().bootstrap.keysManager.getEncodedKey(CALLLOG));
        // The old call log was wiped along with the lost key, so the call added before is gone.
        assertEquals(0, calls(app));
        assertTrue(alarms.contains(app.getString(R.string.security_keystore_lost_title)));
    }
}
