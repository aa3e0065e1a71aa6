package com.teltemex.cgphone.impl;

import android.content.Context;

import com.teltemex.cgphone.SettingsSource;
import com.dorsarex.logging.Log2;

import java.io.File;

/**
 * Supplies on-disk locations of the app's stores for migration and for the keystore-loss reset.
 */
public final class StorageLocator implements SettingsSource {
    private final Context context;

    public StorageLocator(Context context) {
        this.context = context;
    }

    @Override
    public final void reset() {
        // Deletes the same five stores DatabaseRekeyTask re-keys. deleteDatabase targets the
        // database directory and deleteFile targets the files directory.
        Log2.info("GENERIC", "Deleting all databases");
        this.context.deleteDatabase("callog.db");
        this.context.deleteDatabase("chat.db");
        this.context.deleteFile("settings.db");
        this.context.deleteFile("esimkeys.db");
        this.context.deleteFile("zrtp_cache.dat");
    }

    @Override
    public final String getSettingsDatabasePath() {
        return String.format("%s/%s", this.context.getFilesDir().getAbsolutePath(), "settings.db");
    }

    @Override
    public final String getFilesDirectory() {
        return this.context.getFilesDir().getAbsolutePath();
    }

    @Override
    public final String getDatabaseDirectory() {
        // Cuts off the file name to give the database directory. For example,
        // /x/databases/dorsarex.db gives /x/databases. dorsarex.db itself need not exist.
        String absolutePath = this.context.getDatabasePath("dorsarex.db").getAbsolutePath();
        return absolutePath.substring(0, absolutePath.lastIndexOf(File.separatorChar));
    }

    @Override
    public final void prepareAccountData() {
        // The account's certificates and ZRTP files live in the files directory.
        new File(getFilesDirectory()).mkdirs();
    }

    @Override
    public final void prepareEngineData() {
        // The engine's call log database lives in the database directory.
        new File(getDatabaseDirectory()).mkdirs();
    }
}
