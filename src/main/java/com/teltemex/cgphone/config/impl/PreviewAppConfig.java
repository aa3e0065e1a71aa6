package com.teltemex.cgphone.config.impl;

import android.content.Context;

import com.teltemex.cgphone.logging.sinks.NullLogger;
import com.teltemex.cgphone.support.StringCallback;
import com.teltemex.cgphone.contacts2.DebugCommandHandler;
import com.crashlytics.android.Crashlytics;
import com.dorsarex.logging.LogSink;

import io.fabric.sdk.android.Fabric;

/**
 * Preview flavor uses this config to create application entities.
 */
public final class PreviewAppConfig extends BaseAppConfig {

    protected PreviewAppConfig(Context context) {
        super(context);
    }

    @Override
    protected final StringCallback createCommandHandler(Context context) {
        return new DebugCommandHandler(context);
    }

    @Override
    protected final LogSink createLogger() {
        return new NullLogger();
    }

    @Override
    public final boolean isDebug() {
        return false;
    }

    @Override
    public final void init() {
        // Build flavor check
        if ("clean".startsWith("clean"))
            Fabric.with(context, new Crashlytics());
    }
}
