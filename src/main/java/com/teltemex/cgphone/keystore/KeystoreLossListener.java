/*
 * Told when key reads fail, and given the file store so it can delete key files.
 */
package com.teltemex.cgphone.keystore;

public interface KeystoreLossListener {
    void onKeystoreLost(KeyFileStore fileStore);
}
