/*
 * Schedules and cancels registration actions given as Runnable objects.
 */
package com.dorsarex.voipengine;

public interface AccountRegistrationScheduler {
    void schedule( Runnable action );
    void unschedule( Runnable action );
}
