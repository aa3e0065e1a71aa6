package com.teltemex.cgphone.config;

import com.teltemex.cgphone.support.StringCallback;
import com.dorsarex.logging.LogSink;
import com.dorsarex.settings.SettingsStoreFactory;

/**
 * Provides a simple interface for accessing different subsystems depending on the environment in which application is running.
 */
public interface AppConfig {

    /**
     * Current application is running in debug mode.
     *
     * @return {@code true} or {@code false} indicating current mode.
     */
    boolean isDebug();

    /**
     * Initializes application config state. Typically, config will implement method for bootstrapping dependencies.
     */
    void init();

    /**
     * Current application's logger that is used internally to log diagnostic messages.
     *
     * @return application's logger. Guaranteed to be non-null
     */
    LogSink getLogger();

    /**
     * Current application's handler of the commands typed on the dialpad.
     *
     * @return application's command handler. Guaranteed to be non-null
     */
    StringCallback getCommandHandler();

    /**
     * Provides information about which Android OS app is running.
     *
     * @return either {@link OsType#STANDARD} or {@link OsType#CYANOGENMOD}.
     */
    int getOsType();

    /**
     * Provides a settings database factory to construct database access for the current platform.
     *
     * @return a database factory. Guaranteed to be non-null.
     */
    SettingsStoreFactory getSettingsDatabase();

    /**
     * Path to the application's files directory.
     *
     * @return path to the files directory. Guaranteed to be non-null.
     */
    String getFilesPath();

    /**
     * Values match the int returned by getOsType(). values() returns a copy, so callers cannot
     * alter the shared array.
     */
    public final class OsType {
        public static final int          STANDARD = 1;
        public static final int          CYANOGENMOD = 2;
        private static final int[] VALUES = { STANDARD, CYANOGENMOD };

        public static int[] values() {
            return VALUES.clone();
        }

        /**
         * Not meant to be instantiated; the class only holds constants.
         */
        protected OsType() {
        }
    }
}
