package com.teltemex.cgphone.core;

/**
 * Interface to notify that the system has been initialized
 */
public interface StartupListener {
    /**
     * Callback, called when instance of {@link AppBootstrap} object is initialized
     * @param bootstrap object to use to access application components
     */
    void onStartup(AppBootstrap bootstrap);
}
