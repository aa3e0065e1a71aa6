package com.teltemex.cgphone.config.impl;

import android.content.Context;

import com.teltemex.cgphone.logging.sinks.NullLogger;
import com.teltemex.cgphone.support.StringCallback;
import com.teltemex.cgphone.contacts2.NoOpCommandHandler;
import com.dorsarex.logging.LogSink;

/**
 * Release flavor uses this config to create application entities.
 *
 */
public final class ReleaseAppConfig extends BaseAppConfig {

    protected ReleaseAppConfig(Context context) {
        super(context);
    }

    @Override
    protected final StringCallback createCommandHandler(Context context) {
        return new NoOpCommandHandler();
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
    }
}
