/*
 * Builds a KeyGenParameterSpec for the shared alias. It creates a 4096-bit RSA key with a
 * self-signed certificate, serial number one, valid for ten years from generation. With no
 * provider name, cipher lookups use the default provider.
 */
package com.teltemex.cgphone.keystore2;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.math.BigInteger;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Calendar;

import javax.security.auth.x500.X500Principal;

// Key store based on KeyGenParameterSpec, for API level 23 and up.
public final class MarshmallowKeyStore extends BaseKeyStore {

    public MarshmallowKeyStore(Context context) {
        super(context);
    }

    @Override
    protected String getProviderName() {
        // No provider is named; the default one is used.
        return null;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    protected AlgorithmParameterSpec createKeySpec() {
        // The validity window runs from now to ten calendar years later, the same as the legacy
        // spec.
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        end.add(Calendar.YEAR, 10);

        // The key is limited to encrypt and decrypt purposes with PKCS1 padding, which matches the
        // transformation BaseKeyStore requests. With 4096 bits, writeNewKey emits 512 bytes of
        // ciphertext for its 32-byte key.
        return new KeyGenParameterSpec.Builder(
                "com.teltemex.cgphone.keys.main",
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                .setCertificateNotBefore(start.getTime())
                .setCertificateNotAfter(end.getTime())
                .setCertificateSubject(new X500Principal("CN=cgPhone, O=Android Authority"))
                .setEncryptionPaddings("PKCS1Padding")
                .setCertificateSerialNumber(BigInteger.ONE)
                .setKeySize(4096)
                .build();
    }
}
