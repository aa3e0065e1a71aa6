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
    private final AppConfig accountStore;
    private final String accountKey;
    private AccountStatusMonitor appComponent;

    private com.teltemex.cgphone.core.AppConfigManager passwordHolder;
    private final String accPasswordKey = "accPassword";

    public static AccountSettingsHolder instance;

    public AccountSettingsHolder(Context context) {
        this.context = context;
        // The files path of the current configuration serves as the account key.
        this.accountStore = AppConfigManager.getInstance(context).getConfig();
        this.accountKey = accountStore.getFilesPath();

        // Injection runs after all final fields are set.
        App.getServices().addListener(this);
    }

    /**
     * appComponent and passwordHolder stay null until startup calls this. passwordHolder is the
     * core AppConfigManager, not the config.impl one.
     */
    @Override
    public void onStartup(AppBootstrap base) {
        this.appComponent = base.accountController;
        this.passwordHolder = base.appConfigManager;
    }

}
