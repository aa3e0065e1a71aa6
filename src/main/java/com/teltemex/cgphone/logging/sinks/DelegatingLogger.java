package com.teltemex.cgphone.logging.sinks;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.dorsarex.logging.LogSink;

/**
 * Logger that forwards all calls to {@link Crashlytics}.
 */
public final class DelegatingLogger implements LogSink {

    public DelegatingLogger() {
    }

    @Override
    public final void trace(String tag, String message) {
        Crashlytics.log(Log.VERBOSE, tag, message);
    }

    @Override
    public final void debug(String tag, String message) {
        Crashlytics.log(Log.DEBUG, tag, message);
    }

    @Override
    public final void info(String tag, String message) {
        Crashlytics.log(Log.INFO, tag, message);
    }

    @Override
    public final void warn(String tag, String message) {
        Crashlytics.log(Log.WARN, tag, message);
    }

    @Override
    public final void error(String tag, String message) {
        Crashlytics.log(Log.ERROR, tag, message);
    }

    @Override
    public final void logThrowable(Throwable throwable) {
        Crashlytics.logException(throwable);
    }
}
