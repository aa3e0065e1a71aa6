/*
 * One-time migration that re-encrypts the settings database, ZRTP cache, call log, chat database
 * and crypto database. Each is moved from the same fixed legacy password to a key from
 * SecretKeysProvider. The settings, ZRTP and crypto files live in the files directory, and the
 * call log and chat databases in the database directory, matching StorageLocator. Each
 * getEncodedKey call may first generate a key for its alias. A failure there throws
 * IllegalStateException and stops the remaining steps.
 */
package com.teltemex.cgphone.migration;

import android.content.Context;

import com.teltemex.cgphone.core.AppConfigManager;
import com.teltemex.cgphone.keystore.SecretKeysProvider;
import com.dorsarex.logging.Log2;
import com.dorsarex.voipengine.util.MigrationHelper;

import java.io.File;

public final class DatabaseRekeyTask implements Runnable {
    private final Context context;
    private final AppConfigManager settingsStore;
    private final SecretKeysProvider aliasProvider;

    public DatabaseRekeyTask(Context context, AppConfigManager settingsStore,
                             SecretKeysProvider aliasProvider) {
        this.context = context;
        this.settingsStore = settingsStore;
        this.aliasProvider = aliasProvider;
    }

    @Override
    public final void run() {
        Log2.debug("Init", "Re-keying settings.db...");
        // The settings database gets the preferences alias key.
        MigrationHelper.rekeyPrefsDb2(new File(this.context.getFilesDir(), "settings.db").getAbsolutePath(),
                "<legacy-db-password>", this.aliasProvider.getEncodedKey("com.teltemex.cgphone.alias.preferences"));
        Log2.debug("Init", "Importing security data...");
        // The call log alias key is also used for the ZRTP cache and esimkeys.db, so those three
        // files share one key.
        String key = this.aliasProvider.getEncodedKey("com.teltemex.cgphone.alias.calllog");
        MigrationHelper.rekeyZrtpCache(new File(this.context.getFilesDir(), "zrtp_cache.dat")
                        .getAbsolutePath(), "<legacy-db-password>",
                key);
        Log2.debug("Init", "Imported ZRTP cache");
        Log2.debug("Init", "Re-keying callog.db...");
        MigrationHelper.rekeyCallLogDb2(this.context.getDatabasePath("callog.db").getAbsolutePath(),
                "<legacy-db-password>", this.aliasProvider.getEncodedKey("com.teltemex.cgphone.alias.calllog"));
        Log2.debug("Init", "Re-keying chat.db...");
        // The chat database gets its own chat alias key.
        MigrationHelper.rekeyChatDb2(this.context.getDatabasePath("chat.db")
                        .getAbsolutePath(), "<legacy-db-password>",
                this.aliasProvider.getEncodedKey("com.teltemex.cgphone.alias.chat"));
        Log2.debug("Init", "Re-keying esimkeys.db...");
        // esimkeys.db is re-keyed with the call log alias key as well.
        MigrationHelper.rekeyCryptoDb(new File(this.context.getFilesDir(), "esimkeys.db").getAbsolutePath(),
                "<legacy-db-password>", this.aliasProvider.getEncodedKey("com.teltemex.cgphone.alias.calllog"));
    }
}
