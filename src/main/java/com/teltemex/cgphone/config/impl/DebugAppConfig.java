package com.teltemex.cgphone.config.impl;

import android.content.Context;

import com.teltemex.cgphone.context.AccountSettingsHolder;
import com.teltemex.cgphone.context.AppContextHolder;
import com.teltemex.cgphone.logging.sinks.AndroidLogger;
import com.teltemex.cgphone.logging.sinks.DelegatingLogger;
import com.teltemex.cgphone.support.StringCallback;
import com.teltemex.cgphone.contacts2.DebugCommandHandler;
import com.crashlytics.android.Crashlytics;
import com.dorsarex.logging.LogSink;

import io.fabric.sdk.android.Fabric;

/**
 * Debug flavors uses this config to create application entities.
 */
public final class DebugAppConfig extends BaseAppConfig {

    protected DebugAppConfig(Context context) {
        super(context);
    }

    @Override
    protected final StringCallback createCommandHandler(Context context) {
        return new DebugCommandHandler(context);
    }

    @Override
    protected final LogSink createLogger() {
        // Build flavor check
        return "clean".startsWith("clean")
                ? new DelegatingLogger()
                : new AndroidLogger();
    }

    @Override
    public final boolean isDebug() {
        return true;
    }

    @Override
    public final void init() {
        // Build flavor check
        if ("clean".startsWith("clean"))
            Fabric.with(context, new Crashlytics());

        if (AccountSettingsHolder.instance == null)
            AccountSettingsHolder.instance = new AccountSettingsHolder(context);
        AppContextHolder.setContext(context);
    }
}
