package com.teltemex.cgphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.dorsarex.voipengine.VoIpEngine;
import com.teltemex.cgphone.core.AppBootstrap;
import com.teltemex.cgphone.stubs.AndroidKeyStoreProvider;
import com.teltemex.cgphone.stubs.SystemContactsProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowApplication;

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
        final AppBootstrap bootstrap = App.getServices().sharedState;
        await(() -> bootstrap.initialized && bootstrap.engine.getState() == VoIpEngine.State.STARTED);
        return bootstrap;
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
