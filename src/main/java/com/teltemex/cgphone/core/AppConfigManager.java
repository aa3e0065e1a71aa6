package com.teltemex.cgphone.core;

import com.dorsarex.logging.Log2;
import com.dorsarex.settings.SettingsCache;
import com.dorsarex.settings.SettingsTransaction;
import com.dorsarex.voipengine.config.Config;
import com.dorsarex.voipengine.config.Settings;

import java.lang.reflect.Field;

/**
 * Application configuration manager, it is able to override default
 * {@link Config} parameters to the values taken from the 
 * {@link SettingsTransaction} automatically.
 * 
 */
public final class AppConfigManager implements SettingsTransaction.ChangeListener {
	private final Config appConfig;
	private final Config accountConfig;
	private final SettingsCache preferenceStore;
	
	/**
	 * Constructor for the application configuration manager object
	 * @param store {@link SettingsCache} object to retrieve configuration from
	 * @param appConfig application configuration object to override
	 * @param accountConfig account configuration object to override
	 */
	public AppConfigManager(final SettingsCache store
		, final Config appConfig, final Config accountConfig) {
		// accountConfig may be null, which makes applyAccountConfig a no-op; the store and
		// appConfig are required.
		if ((null == store) || (null == appConfig)) {
			throw new IllegalArgumentException("Wrong arguments to the AppConfigManager constructor");
		}
		this.preferenceStore = store;
		this.appConfig = appConfig;
		this.accountConfig = accountConfig;
	}
	
	/**
	 * Implements the copy algorithm of the settings for the specified store
	 * @param domain settings realm to get settings from
	 * @param config application configuration object to override
	 */
	private void copyConfigForDomain(final String domain, final Config config) {
		// A null config returns before bulkOperationStarts, so no bulk bracket is opened.
		if (null == config) {
			return;
		}
		
		Log2.debug("Config", "Copying config for domain: " + domain);
		// Every setParameter below falls between this call and bulkOperationEnds at the end.
		config.bulkOperationStarts();
		final SettingsTransaction entry = this.preferenceStore.getEntry(domain);
		
		// Only fields declared on the config's own class and carrying @Settings are copied,
		// because getDeclaredFields does not see inherited fields. The field name is the settings
		// key, and the field's current value is the default, so an absent key keeps the current
		// value.
		for (final Field field : config.getClass().getDeclaredFields()) {
			if (field.isAnnotationPresent(Settings.class)) {
				Object defaultValue = null;
				try {
					defaultValue = field.get(config); // get current config value
				} catch (IllegalAccessException e) {
					e.printStackTrace();
					return;
				}
				final String fieldName = field.getName();
				final Class<?> valueType = field.getType();
				
				Object value = null;
                String valueToOverride = null;
                if (valueType.equals(String.class)) {
					final String defaultStringValue = (String)defaultValue;
					// A null result (default null and no stored value) skips the field, so
					// setParameter never receives a null string.
					if (null == (valueToOverride = entry.getString(fieldName, defaultStringValue))) {
						continue;
					}
					value = valueToOverride;
				} else if (valueType.equals(boolean.class)) {
					value = Boolean.valueOf(entry.getBoolean(fieldName
                        , ((Boolean)defaultValue).booleanValue()));
				} else if (valueType.equals(int.class)) {
					value = Integer.valueOf(entry.getInt(fieldName
                        , ((Integer)defaultValue).intValue()));
				} else if (valueType.equals(long.class)) {
                    final long defaultLongValue = ((Long)defaultValue).longValue();
                    // long and float values are read straight from entry.store, with the read
                    // wrapped in beginWrite(false) and endWrite(false).
                    entry.beginWrite(false);
                    final long storedValue = entry.store.getLong(fieldName, defaultLongValue);
                    entry.endWrite(false);
                    value = Long.valueOf(storedValue);
				} else if (valueType.equals(float.class)) {
                    final float defaultFloatValue = ((Float)defaultValue).floatValue();
                    entry.beginWrite(false);
                    final float storedValue = entry.store.getFloat(fieldName, defaultFloatValue);
                    entry.endWrite(false);
                    value = Float.valueOf(storedValue);
				} else {
					// Any other annotated type aborts the whole copy, for example double or a
					// boxed Integer, since Integer.class is not int.class.
					throw new UnsupportedOperationException("Not implemented");
				}
				
				config.setParameter(fieldName, value);
			}
		}
		config.bulkOperationEnds();
	}
	
	/* (non-Javadoc)
     * @see com.dorsarex.settings.SettingsTransaction.ChangeListener#onChanged(java.lang.String)
     */
    @Override
    public final void onChanged(String domain) {
		// Only these two domain names reapply a config. Any other domain is ignored.
		if ("app_preferences".equals(domain)) {
		    this.applyAppConfig();
		}
		if ("account_preferences".equals(domain)) {
		    this.applyAccountConfig();
		}
	}

	/**
	 * Gets the account preferences transaction
	 * @return account preferences transaction
	 */
	public final SettingsTransaction getAccountPreferences() {
		return this.preferenceStore.getEntry("account_preferences");
	}

    /**
     * Gets the application preferences transaction
     * @return application preferences transaction
     */
    public final SettingsTransaction getAppPreferences() {
        return this.preferenceStore.getEntry("app_preferences");
    }

	/**
	 * Applies account settings to the internal account configuration
	 */
	public final void applyAccountConfig() {
		this.copyConfigForDomain("account_preferences", this.accountConfig);
	}
	
	/**
     * Applies app settings to the internal application configuration
     */
	public final void applyAppConfig() {
		this.copyConfigForDomain("app_preferences", this.appConfig);
	}
}
