package com.teltemex.cgphone.core;

/**
 * Checker of the first start flag
 */
public interface FirstStartProvider {
    /**
     * Method that is used to check if it is application's first start on the device
     * @return true if it is the very first start, otherwise false
     */
    boolean isFirstStart();
}
