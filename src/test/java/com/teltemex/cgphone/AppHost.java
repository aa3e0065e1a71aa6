package com.teltemex.cgphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseIntArray;

import com.dorsarex.voipengine.VoIpEngine;
import com.dorsarex.settings.SettingsTransaction;
import com.dorsarex.voipengine.util.ShadowMigrationHelper;
import com.teltemex.cgphone.core.AppBootstrap;
import com.teltemex.cgphone.media.SoundPlayer;
import com.teltemex.cgphone.stubs.AndroidKeyStoreProvider;
import com.teltemex.cgphone.stubs.SystemContactsProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * The host's part of a run: what Android itself does for the app under Robolectric, which records
 * started services instead of running them. It starts and stops the services the app asks for and
 * runs the main looper until the app has nothing left to do. Its Plugin sets up the device (the
 * keystore provider) before Robolectric creates the App of each test.
 */
public final class AppHost {
    private static final Map<String, Service> services = new HashMap<>();
    private static int startId;

    private AppHost() {
    }

    /** Registered in META-INF/services; runs before the App is created. */
    public static final class Plugin implements TestEnvironmentLifecyclePlugin {
        @Override
        public void onSetupApplicationState() {
            services.clear();
            // As in a new process: the support library's LocalBroadcastManager, which Robolectric
            // does not reset, would still hand this test's broadcasts to screens of earlier tests.
            ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
            ShadowMigrationHelper.rekeyed.clear();
            AndroidKeyStoreProvider.install();
        }
    }

    public static App app() {
        return (App) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper and the services asked for until nothing new is asked. */
    public static void pump() {
        final ShadowApplication application = shadowOf(app());
        boolean more = true;
        while (more) {
            shadowOf(Looper.getMainLooper()).idle();
            more = false;
            Intent intent;
            while ((intent = application.getNextStoppedService()) != null) {
                final Service service = services.remove(intent.getComponent().getClassName());
                if (service != null) {
                    service.onDestroy();
                }
                more = true;
            }
            while ((intent = application.getNextStartedService()) != null) {
                startService(intent);
                more = true;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void startService(final Intent intent) {
        final String name = intent.getComponent().getClassName();
        Service service = services.get(name);
        if (service == null) {
            try {
                service = Robolectric.buildService((Class<Service>) Class.forName(name), intent).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, service);
        }
        service.onStartCommand(intent, 0, ++startId);
    }

    /** Waits, running the app, until bootstrap has finished and the engine has started. */
    public static AppBootstrap awaitStart() {
        SystemContactsProvider.install();
        final AppBootstrap bootstrap = App.getServices().bootstrap;
        await(() -> bootstrap.initialized && bootstrap.engine.getState() == VoIpEngine.State.STARTED);
        loadSounds();
        return bootstrap;
    }

    /**
     * Gives the app an account as provisioning does (the account settings EnrollmentApplier
     * writes), then lets it sign in as on a connectivity change, and waits until it is registered.
     */
    public static AppBootstrap provisionAccount(final String user, final String domain, final String password,
            final String extension, final String displayName) {
        final AppBootstrap bootstrap = awaitStart();
        final SettingsTransaction account = bootstrap.appConfigManager.getAccountPreferences();
        account.suspend();
        account.setString("accUsername", user);
        account.setString("accDomain", domain);
        account.setString("accPassword", password);
        account.setString("accExtension", extension);
        account.setString("accDisplayName", displayName);
        account.resume();
        bootstrap.accountController.retryRegistration();
        await(() -> bootstrap.accountController.isOnline());
        return bootstrap;
    }

    /**
     * Android loads the app's sounds by itself; Robolectric's SoundPool is told each one has loaded.
     * The player outlives the App of one test (a static), so what it played before is forgotten.
     */
    public static void loadSounds() {
        for (final ShadowSoundPool pool : soundPools()) {
            pool.clearPlayed();
            final SparseIntArray loaded = ReflectionHelpers.getField(pool, "idToRes");
            final java.util.Set<Integer> resources = new java.util.HashSet<>();
            for (int i = 0; i < loaded.size(); i++) {
                if (resources.add(loaded.valueAt(i))) {
                    pool.notifyResourceLoaded(loaded.valueAt(i), true);
                }
            }
        }
    }

    /** Whether the app's sound player has played the raw sound resId. */
    public static boolean soundPlayed(final int resId) {
        for (final ShadowSoundPool pool : soundPools()) {
            if (pool.wasResourcePlayed(resId)) {
                return true;
            }
        }
        return false;
    }

    private static ShadowSoundPool[] soundPools() {
        final SoundPlayer player = SoundPlayer.getInstance();
        return new ShadowSoundPool[] {
                shadowOf((SoundPool) ReflectionHelpers.getField(player, "shortPool")),
                shadowOf((SoundPool) ReflectionHelpers.getField(player, "loopPool")) };
    }

    /** Runs the app until the condition holds; fails after 20 s. */
    public static void await(final java.util.function.BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + 20000;
        while (true) {
            pump();
            if (condition.getAsBoolean()) {
                pump();
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
