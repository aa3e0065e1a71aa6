package com.teltemex.cgphone.account;

/**
 * Single-method callback; update2 takes no arguments and returns nothing.
 */
public interface Updatable {

    public void update2();
}
