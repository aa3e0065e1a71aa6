package com.teltemex.cgphone.account;

/**
 * Told when the account status has changed.
 */
public interface Updatable {

    public void update();
}
