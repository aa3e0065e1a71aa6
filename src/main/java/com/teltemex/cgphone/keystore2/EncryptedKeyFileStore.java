/*
 * Keeps encrypted key files in the app's private internal storage. Each key name maps to its own
 * file. exists, openInput, openOutput and delete all go through the same name mapping, so they
 * always refer to the same file. The streams are buffered, and the caller must close them.
 */
package com.teltemex.cgphone.keystore2;

import android.content.Context;

import com.teltemex.cgphone.keystore.KeyFileStore;
import com.dorsarex.logging.Log2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

public final class EncryptedKeyFileStore implements KeyFileStore {

    private static String encryptedKeyFileName(String keyFileName) {
        // For example, the name "main" maps to the file "main_encrypted.key".
        return String.format("%s_encrypted.key", keyFileName);
    }

    private final Context context;

    public EncryptedKeyFileStore(Context context) {
        this.context = context;
    }

    @Override
    public boolean exists(String keyFileName) {
        return context.getFileStreamPath(encryptedKeyFileName(keyFileName)).exists();
    }

    @Override
    public InputStream openInput(String keyFileName) throws FileNotFoundException {
        return new BufferedInputStream(context.openFileInput(encryptedKeyFileName(keyFileName)));
    }

    @Override
    public OutputStream openOutput(String keyFileName) throws FileNotFoundException {
        // MODE_PRIVATE replaces any existing file with that name instead of appending to it.
        return new BufferedOutputStream(context.openFileOutput(encryptedKeyFileName(keyFileName), Context.MODE_PRIVATE));
    }

    @Override
    public void delete(final String keyFileName) {
        Log2.debug("Keystore", "Deleting encrypted file for key ["+keyFileName+"]...");
        // The boolean result of deleteFile is ignored, so deleting a missing file is silent.
        context.deleteFile(encryptedKeyFileName(keyFileName));
    }
}
