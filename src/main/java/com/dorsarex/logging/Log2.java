package com.dorsarex.logging;

/**
 * A general logging class, defining the 5 logging severities we use:
 *   Trace, Debug, Info, Warn and Error.
 *   Each severities can have a Tag, that gives an extra possibility to filter the log messages.
 *   A customized sink can be set, to route the log messages to the desired place. 
 */
public final class Log2 {
    /**
     * Starts with a NoOpLog sink, so anything logged before setSink is silently dropped.
     */
    private static final Log2 instance = new Log2( new NoOpLog() );
    private LogSink sink = null;

    
    private Log2( LogSink sink ) {
        super();
        this.sink = sink;
    }
    
    
    /**
     * Replaces the sink for all later calls. Passing null makes every logging method throw
     * NullPointerException.
     */
    public static void setSink( LogSink sink ) {
        instance.sink = sink;
    }
    
    
    public static void trace( String tag, String message ) {
        instance.sink.trace( tag, message );
    }
    
    
    public static void debug( String tag, String message ) {
        instance.sink.debug( tag, message );
    }
    

    public static void info( String tag, String message ) {
        instance.sink.info( tag, message );
    }
    
    
    public static void warn( String tag, String message ) {
        instance.sink.warn( tag, message );
    }

    
    public static void error( String tag, String message ) {
        instance.sink.error( tag, message );
    }
    
    
    /**
     * Hands the throwable itself to the sink, with no tag or message.
     */
    public static void logThrowable( Throwable t ) {
        instance.sink.logThrowable( t );
    }
    
    
}
