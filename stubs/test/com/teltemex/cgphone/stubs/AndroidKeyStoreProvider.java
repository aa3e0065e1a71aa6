/*
 * Stands in for Android's "AndroidKeyStore" security provider, which Robolectric does not have:
 * its KeyStore (load, aliases, size, containsAlias, getEntry, deleteEntry) and its RSA
 * KeyPairGenerator taking a KeyGenParameterSpec or a KeyPairGeneratorSpec. The pairs are real
 * JDK RSA keys with a self-signed certificate made from the spec (alias, subject, serial,
 * validity, key size); they live in a static map, so they outlive a restart of the app within
 * the run, and clearKeys() forgets them all, as when a device loses its keystore. Also stands in for
 * the "AndroidOpenSSL" provider's "RSA/ECB/PKCS1Padding" cipher that the API 18-22 path names,
 * handing on to the JDK's RSA cipher. install() is called by the test setup, never by the app.
 */
package com.teltemex.cgphone.stubs;

import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.security.auth.x500.X500Principal;

public final class AndroidKeyStoreProvider extends Provider {

    private static final Map<String, KeyStore.PrivateKeyEntry> entries =
            new ConcurrentHashMap<String, KeyStore.PrivateKeyEntry>();

    /**
     * Added after the platform's providers, as Android does, so that a plain
     * KeyPairGenerator.getInstance("RSA") elsewhere still gets the JDK's generator.
     */
    public static void install() {
        Security.removeProvider("AndroidKeyStore");
        Security.removeProvider("AndroidOpenSSL");
        Security.addProvider(new AndroidKeyStoreProvider());
        Security.addProvider(new OpenSsl());
    }

    /** Forgets every key pair, as when the device's keystore is lost. */
    public static void clearKeys() {
        entries.clear();
    }

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "Stand-in for Android's keystore provider");
        putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new Store();
            }
        });
        putService(new Service(this, "KeyPairGenerator", "RSA", Generator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new Generator();
            }
        });
    }

    public static final class Store extends KeyStoreSpi {

        /**
         * Android's keystore throws an IllegalArgumentException when given a non-null stream, but
         * this stub ignores both arguments.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
            // Nothing to read: the entries are held in memory.
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(entries.keySet());
        }

        @Override
        public int engineSize() {
            return entries.size();
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return entries.containsKey(alias);
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return entries.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
            return entries.get(alias);
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyStore.PrivateKeyEntry entry = entries.get(alias);
            return entry == null ? null : entry.getPrivateKey();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            KeyStore.PrivateKeyEntry entry = entries.get(alias);
            return entry == null ? null : entry.getCertificateChain();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            KeyStore.PrivateKeyEntry entry = entries.get(alias);
            return entry == null ? null : entry.getCertificate();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            entries.remove(alias);
        }

        /**
         * Android returns the date the entry was created, but this stub throws instead.
         */
        @Override
        public Date engineGetCreationDate(String alias) {
            throw new UnsupportedOperationException();
        }

        /**
         * Android can import a private key with its certificate chain under the alias, but this
         * stub stores nothing and throws.
         */
        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        /**
         * Android stores a trusted certificate under the alias, but this stub throws. This is also
         * why engineIsCertificateEntry can only answer false here.
         */
        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        /**
         * Android looks for the alias whose certificate matches, but this stub throws.
         */
        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private String alias;
        private int keySize;
        private X500Principal subject;
        private BigInteger serial;
        private Date notBefore;
        private Date notAfter;
        private SecureRandom random;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new InvalidParameterException("A KeyGenParameterSpec or KeyPairGeneratorSpec is required");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (params instanceof KeyGenParameterSpec) {
                KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
                alias = spec.getKeystoreAlias();
                keySize = spec.getKeySize();
                subject = spec.getCertificateSubject();
                serial = spec.getCertificateSerialNumber();
                notBefore = spec.getCertificateNotBefore();
                notAfter = spec.getCertificateNotAfter();
            } else if (params instanceof KeyPairGeneratorSpec) {
                KeyPairGeneratorSpec spec = (KeyPairGeneratorSpec) params;
                alias = spec.getKeystoreAlias();
                keySize = spec.getKeySize();
                subject = spec.getSubjectDN();
                serial = spec.getSerialNumber();
                notBefore = spec.getStartDate();
                notAfter = spec.getEndDate();
            } else {
                throw new InvalidAlgorithmParameterException("Unsupported spec: " + params);
            }
            // Android's default RSA key size when the spec sets none.
            if (keySize < 0) {
                keySize = 2048;
            }
            this.random = random;
        }

        @Override
        public KeyPair generateKeyPair() {
            if (alias == null) {
                throw new IllegalStateException("Not initialized");
            }
            try {
                // Android reads more of the spec than this stub does. It enforces the spec's
                // purposes, paddings, digests and user-authentication settings whenever the key is
                // used later. It also keeps the private key inside the keystore, so that key's
                // getEncoded gives null. This stub reads only the alias, key size, subject, serial
                // and validity, and the private key it stores is an ordinary JDK key that can be
                // exported.
                KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                rsa.initialize(keySize, random != null ? random : new SecureRandom());
                KeyPair pair = rsa.generateKeyPair();
                Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                        new JcaX509v3CertificateBuilder(subject, serial, notBefore, notAfter, subject,
                                pair.getPublic())
                                .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
                entries.put(alias, new KeyStore.PrivateKeyEntry(pair.getPrivate(),
                        new Certificate[] { certificate }));
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException("Unable to generate key pair for " + alias, e);
            }
        }
    }

    /** The "AndroidOpenSSL" provider, with the one cipher the code asks of it. */
    public static final class OpenSsl extends Provider {
        public OpenSsl() {
            super("AndroidOpenSSL", "1.0", "Stand-in for Android's OpenSSL RSA cipher");
            putService(new Service(this, "Cipher", "RSA/ECB/PKCS1Padding", RsaCipher.class.getName(), null, null) {
                @Override
                public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
                    try {
                        return new RsaCipher(Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE"));
                    } catch (GeneralSecurityException e) {
                        throw new NoSuchAlgorithmException(e);
                    }
                }
            });
        }
    }

    public static final class RsaCipher extends CipherSpi {
        private final Cipher cipher;

        RsaCipher(Cipher cipher) {
            this.cipher = cipher;
        }

        @Override
        protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
            if (!"ECB".equalsIgnoreCase(mode)) {
                throw new NoSuchAlgorithmException(mode);
            }
        }

        @Override
        protected void engineSetPadding(String padding) throws NoSuchPaddingException {
            if (!"PKCS1Padding".equalsIgnoreCase(padding)) {
                throw new NoSuchPaddingException(padding);
            }
        }

        @Override
        protected int engineGetBlockSize() {
            return cipher.getBlockSize();
        }

        @Override
        protected int engineGetOutputSize(int inputLen) {
            return cipher.getOutputSize(inputLen);
        }

        @Override
        protected byte[] engineGetIV() {
            return cipher.getIV();
        }

        @Override
        protected AlgorithmParameters engineGetParameters() {
            return cipher.getParameters();
        }

        @Override
        protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
            cipher.init(opmode, key, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            cipher.init(opmode, key, params, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            cipher.init(opmode, key, params, random);
        }

        @Override
        protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
            return cipher.update(input, inputOffset, inputLen);
        }

        @Override
        protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
                throws ShortBufferException {
            return cipher.update(input, inputOffset, inputLen, output, outputOffset);
        }

        @Override
        protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
                throws IllegalBlockSizeException, BadPaddingException {
            return input == null ? cipher.doFinal() : cipher.doFinal(input, inputOffset, inputLen);
        }

        @Override
        protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
                throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
            return input == null ? cipher.doFinal(output, outputOffset)
                    : cipher.doFinal(input, inputOffset, inputLen, output, outputOffset);
        }
    }
}
