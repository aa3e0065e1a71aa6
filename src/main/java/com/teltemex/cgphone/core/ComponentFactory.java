package com.teltemex.cgphone.core;

import com.teltemex.cgphone.SettingsSource;
import com.teltemex.cgphone.account.Labels;
import com.teltemex.cgphone.keystore.KeyFileStore;
import com.teltemex.cgphone.keystore.KeystoreInteractorProvider;
import com.teltemex.cgphone.keystore.SecretKeysProvider;
import com.teltemex.cgphone.migration2.CallLogFilter;
import com.teltemex.cgphone.support.StorageCleaner;
import com.teltemex.cgphone.verify.Verifiable;
import com.dorsarex.settings.SettingsTransaction;
import com.dorsarex.voipengine.CallManager;
import com.dorsarex.voipengine.EngineAccess;
import com.dorsarex.voipengine.EngineConfig;
import com.dorsarex.voipengine.MediaManager;
import com.dorsarex.voipengine.util.DisplayNameResolver;

/**
 * <p>An interface to describe component factory, an object that creates other objects.</p>
 * <p>Implementation of this interface should be created and used to create all instances of
 * classes that are used across the application. Each new object should have a new factory method
 * in this interface.</p>
 * 
 */
public interface ComponentFactory {
    /**
     * Creates {@link Verifiable} object.
     * @return a new instance of {@link Verifiable} object
     */
    Verifiable createNetworkChecker();

    /**
     * Creates {@link Scheduler} object.
     * @param taskScheduler {@link TaskScheduler} as {@link com.teltemex.cgphone.PeriodicWakeupListener}
     * @return an instance of {@link Scheduler} object
     */
    Scheduler createScheduler(TaskScheduler taskScheduler);

    /**
     * Creates {@link TaskManager} object.
     * @param nameResolver name resolver object
     * @return an instance of {@link TaskManager} object
     */
    TaskManager createTaskManager(DisplayNameResolver nameResolver);

    /**
     * Creates {@link SettingsSource} object.
     * @return an instance of {@link SettingsSource} object
     */
    SettingsSource createStorageLocator();
    /**
     * Creates an object that is able to check if a migration is needed.
     * @param settings settings source
     * @param firstStart first start checker
     * @param appConfigManager application configuration manager
     * @param keysManager secret keys manager
     * @param nameResolver name resolver object
     * @return an instance of {@link CallLogFilter} object
     */
    CallLogFilter createMigrationRunner(SettingsSource settings
        , FirstStartProvider firstStart, AppConfigManager appConfigManager
        , SecretKeysProvider keysManager, DisplayNameResolver nameResolver);
    
    /**
     * Creates {@link EngineConfig} configuration object for the initialization
     * of the {@link com.dorsarex.voipengine.VoIpEngine}
     * @param databaseName secret key obtained for the call log alias
     * @return an instance of the {@link EngineConfig} object
     */
    EngineConfig createEngineConfig(String databaseName);

    /**
     * Creates {@link KeystoreInteractorProvider} object.
     * @return an instance of {@link KeystoreInteractorProvider} object
     */
    KeystoreInteractorProvider createKeyManager();
    
    /**
     * Creates {@link SettingsTransaction} object.
     * @param databaseName name of the settings storage
     * @return an instance of {@link SettingsTransaction} object
     */
    SettingsTransaction createPreferences(String databaseName);

    /**
     * Creates {@link KeyFileStore} object.
     * @return an instance of {@link KeyFileStore} object
     */
    KeyFileStore createFileStore();

    /**
     * Creates {@link MediaManager} object.
     * @return an instance of {@link MediaManager} object
     */
    MediaManager createMediaManager();

    /**
     * Creates {@link CallManager} object.
     * @return an instance of {@link CallManager} object
     */
    CallManager createCallManager();

    /**
     * Creates {@link EngineAccess} object.
     * @return an instance of {@link EngineAccess} object
     */
    EngineAccess createEngineAccess();

    /**
     * Creates {@link UiDispatcher} object.
     * @return an instance of {@link UiDispatcher} object
     */
    UiDispatcher createDispatcher();

    /**
     * Creates {@link Labels} object.
     * @return an instance of {@link Labels} object
     */
    Labels createLabels();

    /**
     * Creates {@link TaskScheduler} object.
     * @return an instance of {@link TaskScheduler} object
     */
    TaskScheduler createSchedulerHolder();

    /**
     * Creates {@link DisplayNameResolver} object.
     * @return an instance of {@link DisplayNameResolver} object
     */
    DisplayNameResolver createNameResolver();

    /**
     * Gets application user-agent
     * @return user-agent string
     */
    String getUserAgent();

    /**
     * Creates {@link FirstStartProvider} object.
     * @return an instance of {@link FirstStartProvider} object
     */
    FirstStartProvider createFirstStartProvider();

    /**
     * Creates {@link StorageCleaner.CleanupTask} object.
     * @return an instance of {@link StorageCleaner.CleanupTask} object
     */
    StorageCleaner.CleanupTask createCallLogCleanupTask();
    /**
     * Creates {@link StorageCleaner.CleanupTask} object.
     * @return an instance of {@link StorageCleaner.CleanupTask} object
     */
    StorageCleaner.CleanupTask createChatCleanupTask();
}
