package com.teltemex.cgphone.core;

/**
 * Interface that is notified about the stages of the application initialization
 */
public interface Lifecycle {
    /**
     * Callback that is used to let a listener know that the secret keys are available
     */
    void onSecretKeysAvailable();
    /**
     * Callback that is used to let a listener know that the system has been initialized
     */
    void onSystemInitialized();
}
