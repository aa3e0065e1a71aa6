/*
 * Runs ProvisioningActivity against a local ProvisioningServer that holds one account under a
 * nine-digit code. Set-up puts the server's CA certificate into a temporary PKCS12 store and
 * points the JVM's default trust-store properties at it before the app starts. Each test fills in
 * the server address and the code split over three fields, presses connect, and waits until a
 * retry or a continue button appears. It then checks the status or reason text and what was
 * stored. The cases are success, a screen recreated while provisioning runs, a wrong code, a relay
 * whose certificate differs, and a stopped server.
 */
package com.teltemex.cgphone.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dorsarex.settings.SettingsTransaction;
import com.dorsarex.voipengine.PjsipConfig;
import com.teltemex.cgphone.AppHost;
import com.teltemex.cgphone.R;
import com.teltemex.cgphone.core.AppBootstrap;
import com.teltemex.cgphone.stubs.ProvisioningServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class ProvisioningActivityTest {
    /**
     * Nine digits, split three by three across the code fields in connect.
     */
    private static final String CODE = "123456789";
    /**
     * A new server for each test, stopped in tearDown.
     */
    private ProvisioningServer server;
    private AppBootstrap bootstrap;

    @Before
    public void setUp() throws Exception {
        server = new ProvisioningServer();
        server.addAccount(CODE, "alice", "sip.example.org", "s3cret", "101", "Alice Example");
        // The host's part: the JVM's default trust store holds the server's CA.
        final KeyStore trust = KeyStore.getInstance("PKCS12");
        // Loading with null initialises an empty store to which the CA entry is then added.
        trust.load(null, null);
        trust.setCertificateEntry("provisioning-ca", server.caCertificate());
        final File file = File.createTempFile("trust", ".p12");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            trust.store(out, "changeit".toCharArray());
        }
        // The default SSL context reads these properties when it is first set up, so they are set
        // before the app starts.
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        bootstrap = AppHost.awaitStart();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Types server and code into the activity's fields, connects and waits for the outcome. */
    private Activity provision(final String address, final String code) {
        // setup() takes the screen through create, start and resume; the pump runs before the
        // fields are filled in.
        final Activity activity = Robolectric.buildActivity(ProvisioningActivity.class).setup().get();
        AppHost.pump();
        connect(activity, address, code);
        awaitOutcome(activity);
        return activity;
    }

    private static void connect(final Activity activity, final String address, final String code) {
        ((EditText) activity.findViewById(R.id.et_server)).setText(address);
        ((EditText) activity.findViewById(R.id.code1)).setText(code.substring(0, 3));
        ((EditText) activity.findViewById(R.id.code2)).setText(code.substring(3, 6));
        ((EditText) activity.findViewById(R.id.code3)).setText(code.substring(6));
        final Button connect = activity.findViewById(R.id.connect_button);
        // Requires the button to be enabled once every field is filled, before clicking it.
        assertTrue(connect.isEnabled());
        connect.performClick();
    }

    private static void awaitOutcome(final Activity activity) {
        // Either button marks an ended attempt: continue after success, retry after a failure, as
        // the tests read them.
        AppHost.await(() -> activity.findViewById(R.id.retry_button) != null
                || activity.findViewById(R.id.continue_button) != null);
    }

    private static String text(final Activity activity, final int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void successStoresAccountAndCertificatesAndRegisters() throws Exception {
        final Activity activity = provision(server.address(), CODE);
        assertEquals(activity.getString(R.string.provisioning_status_success), text(activity, R.id.status));

        final SettingsTransaction account = bootstrap.appConfigManager.getAccountPreferences();
        assertEquals("alice", account.getString("accUsername", ""));
        assertEquals("sip.example.org", account.getString("accDomain", ""));
        assertEquals("s3cret", account.getString("accPassword", ""));
        assertEquals("101", account.getString("accExtension", ""));
        assertEquals("Alice Example", account.getString("accDisplayName", ""));
        final PjsipConfig config = (PjsipConfig) bootstrap.engine.getConfig();
        // The CA file named in the engine config must hold PEM text.
        final String ca = new String(Files.readAllBytes(new File(config.pathToCAFile).toPath()), "US-ASCII");
        assertTrue(ca.contains("BEGIN CERTIFICATE"));
        assertTrue(new File(config.pathToSASSignCert).isFile());
        assertTrue(new File(config.pathToSASSignKey).isFile());
        final Properties zrtp = new Properties();
        try (InputStream in = new FileInputStream(config.zrtpCacheFile)) {
            zrtp.load(in);
        }
        // The zrtp cache file must store the same CA text under the enrollment property.
        assertEquals(ca, zrtp.getProperty("enrollment"));
        // The server must have recorded the code as used.
        assertTrue(server.isUsed(CODE));

        activity.findViewById(R.id.continue_button).performClick();
        final Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, next).setup();
        AppHost.await(() -> bootstrap.accountController.isOnline());
        assertEquals("101@sip.example.org", bootstrap.accountController.getSipAddress());
    }

    @Test
    public void recreatedScreenConnectsAndShowsAnOutcomeReachedInTheBackground() {
        final ActivityController<ProvisioningActivity> screen =
                Robolectric.buildActivity(ProvisioningActivity.class).setup().recreate();
        AppHost.pump();
        connect(screen.get(), server.address(), CODE);
        // The user leaves the screen while provisioning runs and comes back after it has ended.
        screen.pause().stop().saveInstanceState(new Bundle());
        // The outcome arrives while the screen is stopped; restart and resume must then show the
        // success status.
        awaitOutcome(screen.get());
        screen.restart().resume();
        assertEquals(screen.get().getString(R.string.provisioning_status_success), text(screen.get(), R.id.status));
        assertTrue(server.isUsed(CODE));
    }

    @Test
    public void wrongCodeShowsWrongCodeAndRetry() {
        // Not the server's code, so the attempt fails and no domain is stored.
        final Activity activity = provision(server.address(), "987654321");
        assertEquals(activity.getString(R.string.provisioning_reason_wrong_code), text(activity, R.id.reason));
        assertFalse(bootstrap.accountController.hasDomain());
        // Opened again, the screen offers the server saved by the last attempt.
        final Activity again = Robolectric.buildActivity(ProvisioningActivity.class).setup().get();
        AppHost.pump();
        assertEquals(server.address(), text(again, R.id.et_server));
    }

    @Test
    public void fingerprintMismatchShowsServerUntrusted() throws Exception {
        // A second server in front of the first; its certificate differs from the expected one,
        // and the real server's code must stay unused.
        final ProvisioningServer relay = new ProvisioningServer(server);
        try {
            final Activity activity = provision(relay.address(), CODE);
            assertEquals(activity.getString(R.string.provisioning_reason_server_untrusted),
                    text(activity, R.id.reason));
            assertFalse(server.isUsed(CODE));
        } finally {
            // Stopped in finally, so a failed assertion does not leave the relay running.
            relay.stop();
        }
    }

    @Test
    public void serverGoneShowsNetworkError() {
        final String address = server.address();
        // Stopped before provisioning, so nothing answers at the address; the reason shown must be
        // wrong_server.
        server.stop();
        final Activity activity = provision(address, CODE);
        assertEquals(activity.getString(R.string.provisioning_reason_wrong_server), text(activity, R.id.reason));
        assertFalse(bootstrap.accountController.hasDomain());
    }
}
