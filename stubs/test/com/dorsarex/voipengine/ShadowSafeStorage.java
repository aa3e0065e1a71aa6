/*
 * All state is static, so only one store is open at a time, and open drops whatever the previous
 * store held before it loads the file; an unreadable file leaves the store empty. Each put and
 * close rewrite the whole file, and a null value removes its key. Before open and after close,
 * puts change only memory.
 */
package com.dorsarex.voipengine;

import com.dorsarex.logging.Log2;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Stands in for the native half of {@link SafeStorage} (an encrypted key-value store in the engine's
 * native library) under Robolectric. The store is a java.util.Properties file kept at the path it is
 * opened with and written on every put, so values survive a restart. Nothing is encrypted: the key
 * is not used.
 */
@DoNotInstrument
@Implements(value = SafeStorage.class, isInAndroidSdk = false)
public class ShadowSafeStorage {
    private static final String TAG = "SafeStorage";

    private static File file;
    private static Properties values = new Properties();

    @Implementation
    protected static synchronized void open(String path, String key) {
        file = new File(path);
        values = new Properties();
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                values.load(in);
            } catch (IOException e) {
                Log2.error(TAG, "Unable to read " + path + ": " + e.getMessage());
            }
        }
    }

    @Implementation
    protected static void putBoolean(String key, boolean value) {
        put(key, String.valueOf(value));
    }

    @Implementation
    protected static void putInt(String key, int value) {
        put(key, String.valueOf(value));
    }

    @Implementation
    protected static void putString(String key, String value) {
        put(key, value);
    }

    @Implementation
    protected static synchronized boolean getBoolean(String key, boolean defaultValue) {
        final String value = values.getProperty(key);
        return value != null ? Boolean.parseBoolean(value) : defaultValue;
    }

    @Implementation
    protected static synchronized int getInt(String key, int defaultValue) {
        final String value = values.getProperty(key);
        try {
            return value != null ? Integer.parseInt(value) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    @Implementation
    protected static synchronized String getString(String key, String defaultValue) {
        return values.getProperty(key, defaultValue);
    }

    @Implementation
    protected static synchronized void close() {
        save();
        file = null;
        values = new Properties();
    }

    private static synchronized void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.setProperty(key, value);
        }
        save();
    }

    private static void save() {
        if (file == null) {
            return;
        }
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            values.store(out, null);
        } catch (IOException e) {
            Log2.error(TAG, "Unable to write " + file + ": " + e.getMessage());
        }
    }
}
