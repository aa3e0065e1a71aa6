package com.teltemex.cgphone.migration2;

import com.dorsarex.settings.SettingsTransaction;

/**
 * Checks from the given settings whether a migration is needed, and runs it.
 */
public interface CallLogFilter {
    boolean migrateIfNeeded(SettingsTransaction settings);
}
