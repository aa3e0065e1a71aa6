package com.dorsarex.voipengine.util;

import com.dorsarex.logging.Log2;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the native half of {@link MigrationHelper} (re-keying of the encrypted stores in the
 * engine's native library) under Robolectric. With the plain-SQLite SQLCipher replacement and the
 * plain stand-ins of SafeStorage and the ZRTP cache nothing is encrypted, so there is nothing to
 * re-key: each call checks the file it is given and returns.
 */
@DoNotInstrument
@Implements(value = MigrationHelper.class, isInAndroidSdk = false)
public class ShadowMigrationHelper {
    private static final String TAG = "MigrationHelper";
    /** The stores asked to be re-keyed since the host's last reset, for the host to read. */
    public static final List<String> rekeyed = new CopyOnWriteArrayList<>();

    @Implementation
    protected static void rekeyCallLogDb2(String path, String oldSalt, String newSalt) {
        check("call log", path);
    }

    @Implementation
    protected static void rekeyChatDb(String path, String oldSalt, String newSalt) {
        check("chat", path);
    }

    @Implementation
    protected static void rekeyChatDb2(String path, String oldSalt, String newSalt) {
        check("chat", path);
    }

    @Implementation
    protected static void rekeyCryptoDb(String path, String oldSalt, String newSalt) {
        check("crypto", path);
    }

    @Implementation
    protected static void rekeyPrefsDb2(String path, String oldSalt, String newSalt) {
        check("preferences", path);
    }

    @Implementation
    protected static void rekeyZrtpCache(String path, String oldSalt, String newSalt) {
        check("ZRTP cache", path);
    }

    private static void check(String store, String path) {
        rekeyed.add(path);
        if (path != null && new File(path).isFile()) {
            Log2.debug(TAG, String.format("%s %s is not encrypted; nothing to re-key", store, path));
        } else {
            Log2.debug(TAG, String.format("%s: no file at %s", store, path));
        }
    }
}
