/*
 * A KeystoreInteractor that performs no cryptography. It reports a key pair as always present,
 * does nothing on generation, and returns input streams unchanged. writeNewKey writes 32 raw
 * random bytes, so reading them back through wrapForDecryption yields the same bytes.
 */
package com.teltemex.cgphone.keystore2;

import com.teltemex.cgphone.keystore.KeystoreInteractor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

// No cryptographic capability: input streams are returned unchanged and
// random bytes are written unencrypted.
public final class PlainKeyStore implements KeystoreInteractor {

    @Override
    public void generateKeyPair() {
    }

    @Override
    public boolean hasKeyPair() {
        // Returns true unconditionally because generateKeyPair has nothing to create.
        return true;
    }

    @Override
    public InputStream wrapForDecryption(InputStream stream) {
        return stream;
    }

    @Override
    public void writeNewKey(OutputStream stream) {
        byte[] symmetric = new byte[32];
        SecureRandom random = new SecureRandom();
        random.nextBytes(symmetric);
        try {
            stream.write(symmetric);
            stream.flush();
            // A write error is printed, not thrown. If the write fails, the stream is left open.
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
