package com.teltemex.cgphone.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorsarex.settings.SettingsStore;

/**
 * SettingsStore over Android SharedPreferences. Reads go straight to the preferences. Writes
 * gather in one Editor. commit() creates that Editor, replacing any earlier one, and clear()
 * writes the Editor's changes out synchronously and then drops it. Pending puts therefore reach
 * storage only through clear().
 */
public final class PreferencesStore implements SettingsStore {
    private final SharedPreferences preferences;
    /**
     * Null until the first put or commit(), and again after each clear().
     */
    private SharedPreferences.Editor editor;

    public PreferencesStore(String prefsName, Context context) {
        // Mode 0 is Context.MODE_PRIVATE.
        this.preferences = context.getSharedPreferences(prefsName, 0);
    }

    private SharedPreferences.Editor editor() {
        // Creates the editor on first use by calling commit(), which only makes a new Editor.
        if (this.editor == null) commit();
        return this.editor;
    }

    @Override
    public final int getInt(String key, int defaultValue) {
        return this.preferences.getInt(key, defaultValue);
    }

    @Override
    public final String getString(String key, String defaultValue) {
        return this.preferences.getString(key, defaultValue);
    }

    @Override
    public final boolean getBoolean(String key, boolean defaultValue) {
        return this.preferences.getBoolean(key, defaultValue);
    }

    @Override
    public final long getLong(String key, long defaultValue) {
        return this.preferences.getLong(key, defaultValue);
    }
    @Override
    public final float getFloat(String key, float defaultValue) {
        return this.preferences.getFloat(key, defaultValue);
    }

    @Override
    public final void putInt(String key, int value) {
        editor().putInt(key, value);
    }

    @Override
    public final void putString(String key, String value) {
        editor().putString(key, value);
    }

    @Override
    public final void putBoolean(String key, boolean value) {
        editor().putBoolean(key, value);
    }

    @Override
    public final void commit() {
        // Replaces any pending editor without writing it, so puts made since the last clear() are
        // discarded.
        this.editor = this.preferences.edit();
    }

    @Override
    public final void clear() {
        // Persists pending puts synchronously. With no put or commit() since the last clear(),
        // an empty editor is committed.
        editor().commit();
        // The next put starts a fresh editor.
        this.editor = null;
    }
}
