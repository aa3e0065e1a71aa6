/*
 * Decides at startup, from the build number saved in settings, whether data must be migrated. It
 * queues migration tasks, runs them in order, and records build 1550. Examples: a saved 1600
 * returns false and writes nothing. A first start with nothing saved (-1) queues no task, saves
 * 1550 and returns true. A saved 40 on a later start queues LegacyMigrationTask if the contacts
 * path exists, or DatabaseRekeyTask if not. A saved 100 on a later start queues nothing but still
 * saves 1550.
 */
package com.teltemex.cgphone.migration;

import android.content.Context;

import com.teltemex.cgphone.SettingsSource;
import com.teltemex.cgphone.core.AppConfigManager;
import com.teltemex.cgphone.core.FirstStartProvider;
import com.teltemex.cgphone.migration2.CallLogFilter;
import com.teltemex.cgphone.keystore.SecretKeysProvider;
import com.dorsarex.logging.Log2;
import com.dorsarex.settings.SettingsTransaction;
import com.dorsarex.voipengine.util.DisplayNameResolver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class MigrationRunner implements CallLogFilter {
    /**
     * Tasks run in the order they were added and are cleared once all have finished.
     */
    private final List<Runnable> pendingTasks = new ArrayList<>();
    private int savedBuildNumber;
    private final SettingsSource environment;
    private final FirstStartProvider firstStartProvider;
    private final AppConfigManager store;
    private final SecretKeysProvider keysProvider;
    private final DisplayNameResolver nameResolver;
    private final Context context;

    public MigrationRunner(SettingsSource environment,
                           FirstStartProvider firstStartProvider, AppConfigManager store,
                           SecretKeysProvider keysProvider, DisplayNameResolver nameResolver,
                           Context context) {
        this.environment = environment;
        this.firstStartProvider = firstStartProvider;
        this.store = store;
        this.keysProvider = keysProvider;
        this.nameResolver = nameResolver;
        this.context = context;
    }

    /**
     * If a task throws, the exception leaves migrateIfNeeded before the list is cleared and before
     * the build number is saved.
     */
    private void runPendingMigrations() {
        Log2.info("Init", "Starting migration...");
        for (Runnable runnable : this.pendingTasks) {
            runnable.run();
        }
        this.pendingTasks.clear();
        Log2.info("Init", "Migration done.");
    }

    @Override
    public final boolean migrateIfNeeded(SettingsTransaction settings) {
        boolean isMigrationNeeded = false;
        this.savedBuildNumber = settings.getInt("appBuildNumberSaved", -1);
        // A missing value reads as -1, so a store with no saved build number always takes the
        // migration branch.
        if (this.savedBuildNumber >= 1550) {
            Log2.debug("Init", "No migration required.");
        } else {
            if (!this.firstStartProvider.isFirstStart()) {
                // Only builds up to 45 queue a task. Builds from 46 to 1549 run an empty list and
                // are then marked as 1550.
                if (this.savedBuildNumber <= 45) {
                    // The contacts path sits under the database directory from the settings
                    // source.
                    if (new File(this.environment.getDatabaseDirectory() + "/contacts").exists()) {
                        Log2.debug("Init", "Preparing for migration from etaPhone v1...");
                        this.pendingTasks.add(new LegacyMigrationTask(this.context, this.store, this.keysProvider, this.nameResolver));
                    } else {
                        this.pendingTasks.add(new DatabaseRekeyTask(this.context, this.store, this.keysProvider));
                    }
                }
                // Set for every start that is not the first while below 1550, even when no task
                // was queued.
                isMigrationNeeded = true;
            }
            if (isMigrationNeeded) {
                runPendingMigrations();
            }
            // Reached for every build below 1550, first start included, so migrateIfNeeded returns
            // true in all those cases.
            settings.setInt("appBuildNumberSaved", 1550);
            isMigrationNeeded = true;
        }
        return isMigrationNeeded;
    }
}
