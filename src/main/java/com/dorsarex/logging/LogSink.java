/*
 * Receives tagged messages at five severities, plus throwables; Log2 forwards each static call to
 * its current sink.
 */
package com.dorsarex.logging;

public interface LogSink {
    public void trace( String tag, String message );
    public void logThrowable( Throwable e );
    public void debug( String tag, String message );
    public void info( String tag, String message );
    public void warn( String tag, String message );
    public void error( String tag, String message );
}
