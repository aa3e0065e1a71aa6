/*
 * Contract for a keystore backend: check for or create its key pair, write a freshly generated key
 * to a stream, and wrap a stream so that reads give decrypted bytes.
 */
package com.teltemex.cgphone.keystore;

import java.io.InputStream;
import java.io.OutputStream;

public interface KeystoreInteractor {
    void generateKeyPair() throws KeystoreException;
    boolean hasKeyPair() throws KeystoreException;
    void writeNewKey(OutputStream keyStream) throws KeystoreException;
    InputStream wrapForDecryption(InputStream originalStream) throws KeystoreException;

    /**
     * Checked wrapper for any backend failure, so every caller must handle it or declare it.
     */
    final class KeystoreException extends Exception {
        public KeystoreException(Throwable cause) {
            super(cause);
        }
    }
}
