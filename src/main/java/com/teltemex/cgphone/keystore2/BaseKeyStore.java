/*
 * Manages one RSA key pair in the Android keystore. Subclasses supply the generation spec and the
 * cipher provider. generateKeyPair creates the pair. writeNewKey writes a fresh random 32-byte key
 * to a stream, encrypted with the public key. wrapForDecryption returns a stream that decrypts
 * with the private key. Both stream methods read the stored entry, so a key pair must already
 * exist, as reported by hasKeyPair. Both use RSA/ECB/PKCS1Padding and are synchronized on the
 * instance.
 */
package com.teltemex.cgphone.keystore2;

import android.content.Context;

import com.teltemex.cgphone.keystore.KeystoreInteractor;
import com.teltemex.cgphone.keystore.KeystoreInteractor.KeystoreException;
import com.dorsarex.logging.Log2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

/**
 * All key operations use the single alias "com.teltemex.cgphone.keys.main" in the AndroidKeyStore.
 * Subclasses supply only the generation spec and the cipher provider.
 */
public abstract class BaseKeyStore implements KeystoreInteractor {

    protected final Context context;
    private KeyStore keyStore;

    public BaseKeyStore(Context context) {
        this.context = context;

        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The AndroidKeyStore is loaded with a null stream. Load failures are only logged, so
            // a constructed instance may hold an unloaded or null store, and the other methods
            // then fail when called.
            keyStore.load(null);

        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException e) {
            e.printStackTrace();
            Log2.error("Keystore", "Error loading keystore.");
        }
    }

    /**
     * A null return makes both cipher lookups use the default provider search instead of a named
     * provider.
     */
    protected abstract String getProviderName();

    /**
     * The spec must use the same alias that hasKeyPair and the stream methods look up, or they
     * will not find the generated key.
     */
    protected abstract AlgorithmParameterSpec createKeySpec();

    @Override
    public final void generateKeyPair() throws KeystoreException {
        Log2.debug("Keystore", "Generating new keypair...");

        try {
            // With the AndroidKeyStore provider, the generated pair is stored in the keystore
            // under the spec's alias. The returned pair is only checked for null.
            KeyPairGenerator kpGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
            kpGenerator.initialize(createKeySpec());
            if (kpGenerator.generateKeyPair() == null)
                throw new KeystoreException(new IllegalStateException("Unable to generate new keypair!"));

            Log2.debug("Keystore", "Done generating keypair.");
        } catch (Exception e) {
            e.printStackTrace();
            throw new KeystoreException(e);
        }
    }

    @Override
    public final boolean hasKeyPair() throws KeystoreException {
        try {
            return keyStore.containsAlias("com.teltemex.cgphone.keys.main");
        } catch (final KeyStoreException e) {
            Log2.logThrowable(e);
            throw new KeystoreException(e);
        }
    }

    @Override
    public final synchronized InputStream wrapForDecryption(final InputStream stream) throws KeystoreException {
        Cipher cipher;
        KeyStore.PrivateKeyEntry entry;

        try {
            // With a missing alias, getEntry returns null. The call to getPrivateKey then throws,
            // and the catch below wraps that exception.
            entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry("com.teltemex.cgphone.keys.main", null);
            String providerName = getProviderName();
            cipher = providerName == null ? Cipher.getInstance("RSA/ECB/PKCS1Padding") : Cipher.getInstance("RSA/ECB/PKCS1Padding", providerName);
            cipher.init(Cipher.DECRYPT_MODE, entry.getPrivateKey());
            // Decryption happens as the returned stream is read. Closing that stream also closes
            // the stream passed in.
            return new CipherInputStream(stream, cipher);
        } catch (final Exception e) {
            e.printStackTrace();
            throw new KeystoreException(e);
        }
    }

    @Override
    public final synchronized void writeNewKey(final OutputStream stream) throws KeystoreException {
        Cipher cipher;
        KeyStore.PrivateKeyEntry entry;

        try {
            // A new 32-byte key is drawn on every call. Only its encrypted form leaves this
            // method.
            byte[] symmetric = new byte[32];
            SecureRandom random = new SecureRandom();
            random.nextBytes(symmetric);

            entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry("com.teltemex.cgphone.keys.main", null);
            // Encryption uses the certificate's public key. A single PKCS1 block holds the 32
            // bytes, and the ciphertext is one modulus long: 256 bytes for a 2048-bit key, 512 for
            // a 4096-bit key.
            RSAPublicKey publicKey = (RSAPublicKey) entry.getCertificate().getPublicKey();

            String providerName = getProviderName();
            cipher = providerName == null ? Cipher.getInstance("RSA/ECB/PKCS1Padding") : Cipher.getInstance("RSA/ECB/PKCS1Padding", providerName);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);

            CipherOutputStream cipherOutputStream = new CipherOutputStream(stream, cipher);
            cipherOutputStream.write(symmetric);
            cipherOutputStream.flush();
            // RSA output is produced only when the cipher finishes, which happens on close, not on
            // flush. Closing also closes the caller's stream.
            cipherOutputStream.close();
        } catch (final Exception e) {
            e.printStackTrace();
            throw new KeystoreException(e);
        }
    }
}
