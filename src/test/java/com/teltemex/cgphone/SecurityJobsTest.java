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
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.security.KeyStore;

/** Keys across starts, keystore loss, integrity check. */
@RunWith(RobolectricTestRunner.class)
public class SecurityJobsTest {
    static final String CALLLOG = "com.teltemex.cgphone.alias.calllog";
    private Context app;
    private AppBootstrap bootstrap;

    @Before
    public void start() {
        app = AppHost.app();
        bootstrap = AppHost.awaitStart();
    }

    /** Stops the app as the system would (engine, services), runs whileDown, starts it again. */
    static AppBootstrap restart(Runnable whileDown) {
        final App app = AppHost.app();
        final VoIpEngine engine = App.getServices().sharedState.engine;
        engine.shutdown();
        AppHost.await(() -> engine.getState() == VoIpEngine.State.STOPPED);
        for (Class<?> service : new Class<?>[] {KeepAliveService.class, CentralService.class, TestingService.class}) {
            app.stopService(new Intent(app, service));
        }
        AppHost.pump();
        whileDown.run();
        final App next = new App();
        next.attachBaseContext(app.getBaseContext());
        // As in a new process: providers after the base context, before Application.onCreate.
        Robolectric.setupContentProvider(CallLogProvider.class, "com.teltemex.cgphone.calllogprovider");
        Robolectric.setupContentProvider(ChatProvider.class, "com.teltemex.cgphone.chatprovider");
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
        v.put("started", new java.sql.Timestamp(startedSec * 1000).toString().substring(0, 19));
        v.put("ended", new java.sql.Timestamp(startedSec * 1000).toString().substring(0, 19));
        context.getContentResolver().insert(CallLogProvider.CONTENT_URI, v);
    }

    static int calls(Context context) {
        try (Cursor c = context.getContentResolver().query(CallLogProvider.ALL_CALLS_URI, null, null, null, null)) {
            return c == null ? -1 : c.getCount();
        }
    }

    /** An account with a domain and its CA file, as provisioning leaves them. */
    private void provision() throws Exception {
        final File ca = new File(app.getFilesDir(), "ca.cert");
        assertTrue(ca.createNewFile());
        bootstrap.appConfigManager.getAccountPreferences().setString("accDomain", "example.org");
        bootstrap.appConfigManager.getAppPreferences().setString("pathToCAFile", ca.getAbsolutePath());
    }

    private String alarmAfterRestart(Runnable whileDown) {
        restart(whileDown);
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.pump();
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getTitle());
    }

    @Test
    public void integrityHoldsWithZrtpIdAndCaFile() throws Exception {
        provision();
        assertNotEquals(app.getString(R.string.security_integrity_broken_title), alarmAfterRestart(() -> { }));
        assertTrue(App.getServices().sharedState.accountController.hasDomain());
    }

    @Test
    public void missingCaFileBreaksIntegrity() throws Exception {
        provision();
        assertEquals(app.getString(R.string.security_integrity_broken_title),
                alarmAfterRestart(() -> assertTrue(new File(app.getFilesDir(), "ca.cert").delete())));
    }

    @Test
    public void keysAreWrappedByTheKeystoreAndReadBackOnNextStart() throws Exception {
        final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        assertTrue(keyStore.containsAlias("com.teltemex.cgphone.keys.main"));
        // An RSA-4096 wrapped key, not PlainKeyStore's 32 raw bytes.
        assertEquals(512, app.getFileStreamPath(CALLLOG + "_encrypted.key").length());
        final String key = bootstrap.keysManager.getEncodedKey(CALLLOG);
        addCall(app, "1", System.currentTimeMillis() / 1000);

        final AppBootstrap next = restart(() -> { });
        assertEquals(key, next.keysManager.getEncodedKey(CALLLOG));
        assertEquals(1, calls(app));
    }

    @Test
    public void keystoreLossWipesRegeneratesAndAlarms() {
        final String key = bootstrap.keysManager.getEncodedKey(CALLLOG);
        addCall(app, "1", System.currentTimeMillis() / 1000);

        final AppBootstrap next = restart(AndroidKeyStoreProvider::clearKeys);
        assertNotEquals(key, next.keysManager.getEncodedKey(CALLLOG));
        assertEquals(0, calls(app));
        Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.pump();
        assertEquals(app.getString(R.string.security_keystore_lost_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }
}
