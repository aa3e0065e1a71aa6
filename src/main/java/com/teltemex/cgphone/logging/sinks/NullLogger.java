package com.teltemex.cgphone.logging.sinks;

import com.dorsarex.logging.LogSink;

/**
 * Logging sink that doesn't implement logging.
 */
public final class NullLogger implements LogSink {

    public NullLogger() {
    }

    @Override
    public final void trace(String tag, String message) {
    }

    @Override
    public final void debug(String tag, String message) {
    }

    @Override
    public final void info(String tag, String message) {
    }

    @Override
    public final void warn(String tag, String message) {
    }

    @Override
    public final void error(String tag, String message) {
    }

    @Override
    public final void logThrowable(Throwable throwable) {
    }
}
