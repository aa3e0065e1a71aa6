/*
 * Hands out raw key bytes per alias. A missing key file is first generated through the interactor,
 * and the file is then read back through the interactor's decrypting stream. A failed read is
 * treated as a lost keystore: the loss listener is told, the health-test alias is deleted, and the
 * key is generated and read once more. isKeystoreHealthy probes the same interactor with a fixed
 * test alias.
 */
package com.teltemex.cgphone.keystore;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import com.google.common.io.ByteStreams;
import com.teltemex.cgphone.keystore2.PlainKeyStore;
import com.dorsarex.logging.Log2;

public final class KeyManager {
    private final KeystoreLossListener lossListener;
    private final KeyFileStore fileStore;
    private final KeystoreInteractor interactor;

    KeyManager(KeystoreInteractor interactor, KeyFileStore fileStore,
               KeystoreLossListener listener) {
        this.interactor = interactor;
        this.fileStore = fileStore;
        this.lossListener = listener;
    }

    /**
     * Writes a key only when no file exists for the alias, so an existing file that can no longer
     * be decrypted is kept. Failure throws IllegalStateException, which getKeyForAlias does not
     * catch.
     */
    private void ensureKey(String alias) {
        if (!this.fileStore.exists(alias)) {
            try {
                Log2.info("Keystore", "Key for alias [" + alias + "] doesn't exist.\nGenerating it...");
                this.interactor.writeNewKey(this.fileStore.openOutput(alias));
                Log2.info("Keystore", "Done key generation for alias [" + alias + "].");
            } catch (KeystoreInteractor.KeystoreException | FileNotFoundException e) {
                e.printStackTrace();
                Log2.error("Keystore", "Unable to generate encrypted key for alias: [" + alias + "]");
                throw new IllegalStateException("Unable to create encrypted key for alias: " + alias, e);
            }
        }
    }

    /**
     * Synchronized on this manager. Any failure while opening, decrypting or reading, including a
     * missing file, reaches the caller as a KeystoreException.
     */
    private synchronized byte[] readKey(String alias) throws KeystoreInteractor.KeystoreException {
        try {
            return ByteStreams.toByteArray(this.interactor.wrapForDecryption(new BufferedInputStream(this.fileStore.openInput(alias))));
        } catch (Exception e) {
            Log2.error("Keystore", "Exception happened while retrieving binary key for alias [" + alias + "]");
            e.printStackTrace();
            throw new KeystoreInteractor.KeystoreException(e);
        }
    }

    /**
     * ensureKey must run first so that readKey has a file to open.
     */
    public final byte[] getKeyForAlias(String alias) {
        Log2.trace("Keystore", "SecretKeysProvider.getKeyForAlias(\"" + alias + "\")");
        byte[] key;
        ensureKey(alias);
        try {
            key = readKey(alias);
            Log2.trace("Keystore", "Successfully retrieved key for alias [" + alias + "]");
        } catch (KeystoreInteractor.KeystoreException e) {
            Log2.trace("Keystore", "Exception happened when trying to get key for alias [" + alias + "]");
            e.printStackTrace();
            Log2.warn("Keystore", "We have just detected the keystore has been lost!");
            // The listener may delete key files. ensureKey then writes a fresh key for this alias
            // only if its file is gone by now.
            this.lossListener.onKeystoreLost(this.fileStore);
            // Removing the test alias makes the next isKeystoreHealthy call write and check a new
            // test key.
            this.fileStore.delete("com.teltemex.cgphone.alias.test");
            ensureKey(alias);
            try {
                key = readKey(alias);
            } catch (KeystoreInteractor.KeystoreException e2) {
                e2.printStackTrace();
                // A second failure cannot be recovered here; the cause is not attached to this
                // exception.
                throw new IllegalStateException("App is unable to re-create a key for alias [" + alias + "]");
            }
        }
        return key;
    }

    /**
     * False straight away for PlainKeyStore. If a test key exists, health depends on
     * getKeyForAlias, which can itself run the loss recovery. Otherwise a test key is written and
     * read back.
     */
    public final boolean isKeystoreHealthy() {
        boolean result = true;
        if (!(this.interactor instanceof PlainKeyStore)) {
            if (this.fileStore.exists("com.teltemex.cgphone.alias.test")) {
                if (getKeyForAlias("com.teltemex.cgphone.alias.test") == null) {
                    result = false;
                }
            } else {
                try {
                    this.interactor.writeNewKey(this.fileStore.openOutput("com.teltemex.cgphone.alias.test"));
                    InputStream stream = this.interactor.wrapForDecryption(this.fileStore.openInput("com.teltemex.cgphone.alias.test"));
                    if (ByteStreams.toByteArray(new BufferedInputStream(stream)) == null) {
                        result = false;
                    }
                } catch (KeystoreInteractor.KeystoreException e) {
                    e.printStackTrace();
                    // A failure to encrypt or decrypt the new test key is fatal for the caller.
                    throw new IllegalStateException("Unable to encrypt secret key for alias: com.teltemex.cgphone.alias.test", e);
                } catch (IOException e2) {
                    // An IOException while reading the test key back is only printed, and the
                    // result stays true.
                    e2.printStackTrace();
                }
            }
        } else {
            result = false;
        }
        return result;
    }
}
