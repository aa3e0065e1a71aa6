/*
 * Builds a KeyPairGeneratorSpec for the shared alias. It gets a self-signed certificate with
 * serial number one, valid from the moment of generation for ten years. Cipher operations are
 * directed to the AndroidOpenSSL provider.
 */
package com.teltemex.cgphone.keystore2;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;

import java.math.BigInteger;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Calendar;

import javax.security.auth.x500.X500Principal;

// Key store based on KeyPairGeneratorSpec, for API level 18 and up.
public final class LegacyKeyStore extends BaseKeyStore {

    public LegacyKeyStore(Context context) {
        super(context);
    }

    @Override
    protected String getProviderName() {
        return "AndroidOpenSSL";
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    protected AlgorithmParameterSpec createKeySpec() {
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        // The end date is the start date plus ten calendar years. A key generated today gets a
        // certificate that expires on the same date ten years later.
        end.add(Calendar.YEAR, 10);

        // The key size is only set on API levels above 18
        KeyPairGeneratorSpec.Builder builder = new KeyPairGeneratorSpec.Builder(context);
        // On API level 18 itself no size is given, so the provider's default RSA key size applies.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            builder.setKeySize(2048);
        }
        // The alias must match the literal used in BaseKeyStore for lookups.
        builder.setAlias("com.teltemex.cgphone.keys.main")
                .setSubject(new X500Principal("CN=cgPhone, O=Android Authority"))
                .setSerialNumber(BigInteger.ONE)
                .setStartDate(start.getTime())
                .setEndDate(end.getTime());

        return builder.build();
    }
}
