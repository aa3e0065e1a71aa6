package com.teltemex.cgphone.migration2;

import com.dorsarex.settings.SettingsTransaction;

/**
 * Predicate deciding whether a given call entry qualifies.
 */
public interface CallLogFilter {
    boolean matches(SettingsTransaction call);
}
