/*
 * Callback that reports an integrity failure together with a descriptive message.
 */
package com.teltemex.cgphone;

public interface IntegrityBreachListener {

    void onIntegrityBroken(String message);

}
