package com.teltemex.cgphone.config;

/**
 * Supplies the application's active AppConfig to callers.
 */
public interface AppConfigProvider {

    AppConfig getConfig();
}
