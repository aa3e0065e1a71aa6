package com.teltemex.cgphone.logging.sinks;

import android.util.Log;

import com.dorsarex.logging.LogSink;

/**
 * A logging sink that will forward all log entries to the native Android {@code android.util.Log} system.
 */
public final class AndroidLogger implements LogSink {

    public AndroidLogger() {
    }

    @Override
    public final void trace(String tag, String message) {
        Log.v(tag, message);
    }

    @Override
    public final void debug(String tag, String message) {
        Log.d(tag, message);
    }

    @Override
    public final void info(String tag, String message) {
        Log.i(tag, message);
    }

    @Override
    public final void warn(String tag, String message) {
        Log.w(tag, message);
    }

    @Override
    public final void error(String tag, String message) {
        Log.e(tag, message);
    }

    @Override
    public final void logThrowable(Throwable throwable) {
        Log.e("etaPhone", "Exception happened", throwable);
    }
}
