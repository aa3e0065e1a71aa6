package com.teltemex.cgphone.config.impl;

import android.content.Context;

import com.teltemex.cgphone.config.AppConfig;
import com.teltemex.cgphone.config.AppConfigProvider;

import java.util.concurrent.Semaphore;

/**
 * Depending on the current app flavor and environment provides a configuration for the current application.
 */
public final class AppConfigManager implements AppConfigProvider {

    /**
     * One permit, so only one thread at a time can test and create the instance.
     */
    private static final Semaphore lock = new Semaphore(1);

    private static volatile AppConfigManager instance;

    private final AppConfig config;

    /**
     * Any unrecognised build type falls back to the debug config.
     */
    private AppConfigManager(Context context) {
        // Build type of this build
        switch ("release") {
            case "release":
                config = new ReleaseAppConfig(context);
                break;

            case "preview":
                config = new PreviewAppConfig(context);
                break;

            case "debug":
                config = new DebugAppConfig(context);
                break;

            default:
                config = new DebugAppConfig(context);
                break;
        }
    }

    /**
     * Only the first caller's context is used; later contexts are ignored once the instance
     * exists.
     */
    public static AppConfigProvider getInstance(Context context) {
        lock.acquireUninterruptibly();

        if (instance == null)
            instance = new AppConfigManager(context);

        lock.release();

        return instance;
    }

    @Override
    public final AppConfig getConfig() {
        return config;
    }
}
