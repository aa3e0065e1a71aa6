/*
 * Exercises the app's background work through AppHost: the repeating wake-up alarm and
 * registration held back until the network comes up. It also covers start-time deletion of old
 * call-log entries and chat messages, scheduled jobs surviving an engine restart, a provisioning
 * setting changed before the engine first starts, and the debug dial codes. Provisioning and
 * restarts go through SecurityJobsTest helpers. A listener that startProvisioned adds after the
 * restart feeds a registration counter, which tests compare against a snapshot.
 */
package com.teltemex.cgphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.dorsarex.voipengine.Account;
import com.dorsarex.voipengine.PjsipConfig;
import com.dorsarex.voipengine.VoIpEngine;
import com.dorsarex.voipengine.chat.EsimMessage;
import com.dorsarex.voipengine.event.AccountStateListener;
import com.dorsarex.voipengine.util.SipUri;
import com.teltemex.cgphone.calllog.CallLogProvider;
import com.teltemex.cgphone.chat.db.ChatProvider;
import com.teltemex.cgphone.contacts2.DebugCommandHandler;
import com.teltemex.cgphone.core.AppBootstrap;
import com.teltemex.cgphone.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.security.KeyStore;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

/** Periodic wake-up, connectivity change, cleanup, debug tools. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    private Context app;
    private AppBootstrap bootstrap;
    /**
     * Counts onRegistrationStarted calls only; the other two callbacks do nothing.
     */
    private final AtomicInteger registrations = new AtomicInteger();

    @Before
    public void setUp() {
        app = AppHost.app();
    }

    /**
     * Blocks, pumping the app, until bootstrap has initialized and the engine has started.
     */
    private void start() {
        bootstrap = AppHost.awaitStart();
    }

    /** A provisioned account, registered by the next start (network is what whileDown leaves). */
    private void startProvisioned(Runnable whileDown) throws Exception {
        SecurityJobsTest.provision(app, bootstrap);
        // bootstrap is replaced by the one the restart returns, and the listener goes on that
        // account, so registrations from before the restart are not counted.
        bootstrap = SecurityJobsTest.restart(whileDown);
        bootstrap.accountController.account.addAccountStateListener(new AccountStateListener() {
            public void onRegistrationState(Account account) {
            }

            public void onRegistrationStarted(Account account) {
                registrations.incrementAndGet();
            }

            public void onAccountInfo(Account account) {
            }
        });
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private void fireWakeup() {
        final ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // The next alarm must repeat every 289000 ms; firing it delivers its intent as the alarm
        // manager would.
        assertEquals(289000L, alarm.getIntervalMs());
        alarms().fireAlarm(alarm);
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Test
    public void periodicWakeupForcesReRegistration() throws Exception {
        start();
        startProvisioned(() -> { });
        AppHost.await(() -> bootstrap.accountController.account.isRegistered());
        // Snapshot taken before firing, so the wait below needs a registration started after the
        // wake-up.
        final int before = registrations.get();
        fireWakeup();
        AppHost.await(() -> registrations.get() > before && bootstrap.accountController.account.isRegistered());
    }

    @Test
    public void registrationWaitsForNetworkAndResumesOnConnectivityChange() throws Exception {
        start();
        startProvisioned(() -> shadowOf(connectivity()).setActiveNetworkInfo(null));
        // Pump, pause, pump gives the app time to try registering while there is no active
        // network, so the false below shows it held back.
        AppHost.pump();
        Thread.sleep(300);
        AppHost.pump();
        assertFalse(bootstrap.accountController.account.isRegistered());
        // A connected Wi-Fi network is installed first and then announced with the connectivity
        // broadcast, which is what lets registration resume.
        shadowOf(connectivity()).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.await(() -> bootstrap.accountController.account.isRegistered());
    }

    @Test
    public void cleanupAtStartRemovesOldEntriesAndStaysScheduledAfterEngineRestart() {
        start();
        // Call timestamps are in seconds: the old call lies 100 days back (8640000 s), the new one
        // an hour back.
        final long now = System.currentTimeMillis() / 1000;
        SecurityJobsTest.addCall(app, "old", now - 100L * 24 * 3600);
        SecurityJobsTest.addCall(app, "new", now - 3600);
        final EsimMessage message = new EsimMessage();
        message.setMessageId("m1");
        message.setPeerUri(SipUri.parseSipAddress("sips:200@example.org"));
        message.setThreadId("sips:200@example.org");
        message.setMessageText("old");
        message.setDirection(EsimMessage.Direction.INCOMING);
        message.setState(EsimMessage.State.DELIVERED);
        // Date takes milliseconds, so the 8-day-old seconds value is multiplied by 1000.
        message.setCreated(new Date((now - 8L * 24 * 3600) * 1000));
        ChatProvider.saveMessage(app, message);

        bootstrap = SecurityJobsTest.restart(() -> { });
        // After the restart, only the hour-old call remains and the 8-day-old message is gone.
        AppHost.await(() -> SecurityJobsTest.calls(app) == 1 && SecurityJobsTest.messages(app) == 0);

        final int scheduled = bootstrap.scheduler.runnables.size();
        // Two jobs are scheduled; the same count after the engine restart shows none were dropped
        // or added twice.
        assertEquals(2, scheduled);
        // A restart-group change, as provisioning makes, restarts the engine.
        bootstrap.appConfigManager.getAppPreferences().setInt("provisionAttempts", 1);
        AppHost.await(() -> bootstrap.engine.getState() == VoIpEngine.State.STARTED);
        assertEquals(scheduled, bootstrap.scheduler.runnables.size());
    }

    @Test
    public void restartGroupChangeBeforeFirstEngineStartTakesEffectAtStart() throws Exception {
        final AppBootstrap early = App.getServices().bootstrap;
        final long end = System.currentTimeMillis() + 20000;
        // Waits without pumping, so the host never runs KeepAliveService and the engine stays
        // stopped while the setting changes.
        while (!early.initialized) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        // The engine starts only once the host runs KeepAliveService.
        assertEquals(VoIpEngine.State.STOPPED, early.engine.getState());
        early.appConfigManager.getAppPreferences().setInt("provisionAttempts", 1);
        start();
        // The started engine's config carries the value set before its first start.
        assertEquals(1, ((PjsipConfig) bootstrap.engine.getConfig()).provisionAttempts);
    }

    @Test
    public void debugDialCodesDriveTestingService() throws Exception {
        start();
        final DebugCommandHandler handler = new DebugCommandHandler(app);
        final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore must be loaded before its aliases can be queried.
        keyStore.load(null);
        handler.accept("*555");
        // Each code's effect is checked after a pump, which runs the service the handler asked
        // for.
        AppHost.pump();
        assertTrue(keyStore.containsAlias("testing.testkey"));
        handler.accept("*556");
        AppHost.pump();
        assertFalse(keyStore.containsAlias("testing.testkey"));

        handler.accept("*7357");
        assertEquals("KeyStore interactor type: [Android 6]", ShadowToast.getTextOfLatestToast());

        // No default ringtone can be played here, so the ringtone code plays none.
        handler.accept("*105");
        handler.accept("*105#");

        handler.accept("*131");
        // The call-generating code adds ten calls; their creation is awaited rather than assumed
        // immediate.
        AppHost.await(() -> SecurityJobsTest.calls(app) == 10);

        handler.accept("*501");
        AppHost.pump();
        assertEquals("John Doe, +200", bootstrap.accountController.getState().registrationStatus);
    }

    @Test
    public void generatedCallHistoryShowsItsDatesAndOutlivesTheNextStart() {
        start();
        new DebugCommandHandler(app).accept("*130");
        AppHost.await(() -> SecurityJobsTest.calls(app) == 500);
        final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ((ViewPager) main.get().findViewById(R.id.main_pager)).setCurrentItem(2);
        final ListView history = main.get().findViewById(R.id.calllog_listview);
        AppHost.await(() -> history.getCount() == 500);
        final long now = System.currentTimeMillis() / 1000;
        for (int i = 0; i < 500; i++) {
            final Cursor row = (Cursor) history.getItemAtPosition(i);
            final long started = row.getLong(row.getColumnIndex(CallLogProvider.Column.STARTED_TIMESTAMP.columnName));
            // Every generated start time must lie between five days before and two days after now.
            assertTrue(started > now - 5 * 86400L && started < now + 2 * 86400L);
        }
        main.pause().stop().destroy();

        // A 100-day-old call is added before the restart; the count coming back to 500 means the
        // cleanup removed only that call and kept every generated one.
        SecurityJobsTest.addCall(app, "old", now - 100L * 24 * 3600);
        SecurityJobsTest.restart(() -> { });
        AppHost.await(() -> SecurityJobsTest.calls(app) == 500);
    }
}
