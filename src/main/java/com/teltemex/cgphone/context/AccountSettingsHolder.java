/*
 * Reads the app configuration and its files path once at construction, then registers itself as a
 * startup listener. When startup fires, onStartup stores the account monitor and the core config
 * manager from the bootstrap object. The instance holds only these references and exposes no
 * accessors.
 */
package com.teltemex.cgphone.context;

import android.content.Context;

import com.teltemex.cgphone.App;
import com.teltemex.cgphone.AccountStatusMonitor;
import com.teltemex.cgphone.config.AppConfig;
import com.teltemex.cgphone.config.impl.AppConfigManager;
import com.teltemex.cgphone.core.AppBootstrap;
import com.teltemex.cgphone.core.StartupListener;

/**
 * A global Settings holder for the app.
 */
public final class AccountSettingsHolder implements StartupListener {

    private final Context context;
    private final AppConfig config;
    private final String filesPath;
    private AccountStatusMonitor accountMonitor;

    private com.teltemex.cgphone.core.AppConfigManager configManager;
    private final String accPasswordKey = "accPassword";

    public static AccountSettingsHolder instance;

    public AccountSettingsHolder(Context context) {
        this.context = context;
        // The config comes from the config.impl manager's singleton, and filesPath is copied from
        // it once, so later changes to the config's files path are not seen here.
        this.config = AppConfigManager.getInstance(context).getConfig();
        this.filesPath = config.getFilesPath();

        // Registration hands out this object while the constructor is still running, but the final
        // fields above are already assigned by then.
        App.getServices().addListener(this);
    }

    /**
     * accountMonitor and configManager stay null until startup calls this. configManager is the
     * core AppConfigManager, not the config.impl one.
     */
    @Override
    public void onStartup(AppBootstrap base) {
        this.accountMonitor = base.accountController;
        this.configManager = base.appConfigManager;
    }

}
