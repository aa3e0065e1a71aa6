/*
 * Supplies the keystore backend; SecretKeysProvider calls it once, in its constructor.
 */
package com.teltemex.cgphone.keystore;

public interface KeystoreInteractorProvider {
    KeystoreInteractor createInteractor();
}
