/*
 * Callback that CentralService invokes when a periodic-wakeup intent arrives.
 */
package com.teltemex.cgphone;

public interface PeriodicWakeupListener {

    void onPeriodicWakeup();

}
