package com.dorsarex.logging;

/**
 * Performs absolutely no logging.
 * Can be set as Log2 sink to disable any logging.
 */
public final class NoOpLog implements LogSink {

    /**
     * Every method ignores its arguments, so null tags, messages or throwables are all accepted.
     */
    @Override
    public final void trace( String tag, String message ) {}

    @Override
    public final void debug( String tag, String message ) {}

    @Override
    public final void info( String tag, String message ) {}

    @Override
    public final void warn( String tag, String message ) {}

    @Override
    public final void error( String tag, String message ) {}

    @Override
    public final void logThrowable( Throwable e ) {}
    
}
