package com.dorsarex.voipengine;

/**
 * KeyChain provides passphrases for the various encrypted stores.
 *
 */
public class KeyChain {
    /** Returns a string suitable for use as the passphrase for the SafeStorage class. */
    native public static String getPassphraseForSecureStorage(final String path);

    /** Returns a string suitable for use as the passphrase for the encrypted chat db. */
    native public static String getPassphraseForChat(final String path);

    /** Returns a string suitable for use as the passphrase for encrypted call information. */
    native public static String getPassphraseForCallLogs(final String path);
}
