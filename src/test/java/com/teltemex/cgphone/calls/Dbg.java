package com.teltemex.cgphone.calls;

import com.dorsarex.logging.Log2;
import com.dorsarex.logging.LogSink;

/** Temporary debugging aid (not to be kept). */
final class Dbg implements LogSink {
    static final long T0 = System.currentTimeMillis();
    static void on() { Log2.setSink(new Dbg()); }
    static void p(String s) { System.out.println((System.currentTimeMillis() - T0) + " [" + Thread.currentThread().getName() + "] " + s); }
    public void trace(String t, String m) { }
    public void logThrowable(Throwable e) { e.printStackTrace(System.out); }
    public void debug(String t, String m) { if (!m.contains("intentSemaphore")) p("D " + t + ": " + m); }
    public void info(String t, String m) { p("I " + t + ": " + m); }
    public void warn(String t, String m) { p("W " + t + ": " + m); }
    public void error(String t, String m) { p("E " + t + ": " + m); }
}
