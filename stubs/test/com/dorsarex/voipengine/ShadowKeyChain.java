package com.dorsarex.voipengine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stands in for the native half of {@link KeyChain} (passphrase derivation in the engine's native
 * library) under Robolectric. Each passphrase is the SHA-256, in hex, of the store's name and the
 * given input, so the same input always gives the same passphrase and the stores get different ones.
 */
@DoNotInstrument
@Implements(value = KeyChain.class, isInAndroidSdk = false)
public class ShadowKeyChain {

    @Implementation
    protected static String getPassphraseForSecureStorage(String path) {
        return derive("secure-storage", path);
    }

    @Implementation
    protected static String getPassphraseForChat(String path) {
        return derive("chat", path);
    }

    @Implementation
    protected static String getPassphraseForCallLogs(String path) {
        return derive("call-logs", path);
    }

    private static String derive(String store, String input) {
        if (input == null) {
            return null;
        }
        try {
            final byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest((store + ":" + input).getBytes(StandardCharsets.UTF_8));
            final StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
