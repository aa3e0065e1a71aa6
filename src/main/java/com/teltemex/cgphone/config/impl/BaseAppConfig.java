package com.teltemex.cgphone.config.impl;

import android.content.Context;

import com.teltemex.cgphone.config.AppConfig;
import com.teltemex.cgphone.storage.PreferencesStoreFactory;
import com.teltemex.cgphone.support.StringCallback;
import com.dorsarex.logging.LogSink;
import com.dorsarex.settings.SettingsStoreFactory;

/**
 * Base implementation of {@link AppConfig} that provides common functionality.
 */
public abstract class BaseAppConfig implements AppConfig {

    private final LogSink logger;
    private final StringCallback commandHandler;

    protected final Context context;

    /**
     * Context is assigned before the factory methods run because subclasses may use it. These
     * overrides run before any subclass field initializers, so they must not depend on subclass
     * fields.
     */
    protected BaseAppConfig(Context context) {
        this.context = context;
        this.logger = createLogger();
        this.commandHandler = createCommandHandler(context);
    }

    @Override
    public final LogSink getLogger() {
        return logger;
    }

    @Override
    public final StringCallback getCommandHandler() {
        return commandHandler;
    }

    @Override
    public final String getFilesPath() {
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * Each call builds a new factory for settings.db in the files directory.
     */
    @Override
    public final SettingsStoreFactory getSettingsDatabase() {
        return new PreferencesStoreFactory(context.getFilesDir().getAbsolutePath() + "/settings.db", "");
    }

    /**
     * The match is case-sensitive: either marker in os.version yields CYANOGENMOD, and anything
     * else yields STANDARD.
     */
    @Override
    public final int getOsType() {
        String os = System.getProperty("os.version");
        if (os.contains("cyanogenmod") || os.contains("-CM-"))
            return OsType.CYANOGENMOD;

        return OsType.STANDARD;
    }

    protected abstract StringCallback createCommandHandler(Context context);

    protected abstract LogSink createLogger();
}
