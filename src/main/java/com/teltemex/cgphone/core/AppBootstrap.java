package com.teltemex.cgphone.core;

import com.teltemex.cgphone.AccountStatusMonitor;
import com.teltemex.cgphone.IntegrityBreachListener;
import com.teltemex.cgphone.SecurityStateHolder;
import com.teltemex.cgphone.SettingsSource;
import com.teltemex.cgphone.account.Labels;
import com.teltemex.cgphone.config.AppConfig;
import com.teltemex.cgphone.keystore.KeyFileStore;
import com.teltemex.cgphone.keystore.KeystoreInteractorProvider;
import com.teltemex.cgphone.keystore.SecretKeysProvider;
import com.teltemex.cgphone.support.ComponentRegistry;
import com.teltemex.cgphone.support.StorageCleaner;
import com.teltemex.cgphone.verify.Verifiable;
import com.dorsarex.logging.Log2;
import com.dorsarex.settings.SettingsCache;
import com.dorsarex.settings.SettingsStoreFactory;
import com.dorsarex.settings.SettingsTransaction;
import com.dorsarex.voipengine.Account;
import com.dorsarex.voipengine.AccountConfig;
import com.dorsarex.voipengine.CallManager;
import com.dorsarex.voipengine.EngineAccess;
import com.dorsarex.voipengine.EngineConfig;
import com.dorsarex.voipengine.MediaManager;
import com.dorsarex.voipengine.PjsipConfig;
import com.dorsarex.voipengine.SafeStorage;
import com.dorsarex.voipengine.VoIpEngine;
import com.dorsarex.voipengine.util.DisplayNameResolver;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * <p>An application bootstrap object that is responsible for initialization of all
 * application components.</p>
 * <p>This object creates other ones from the {@link ComponentFactory}. Other objects initialized
 * in this class include {@link SettingsTransaction}s, application configuration, 
 * engine configuration, etc.</p>
 * 
 */
public final class AppBootstrap {
	// app configuration object
	public AppConfig environment;
	// keys manager
	public SecretKeysProvider keysManager;
	// network availability check
	public Verifiable networkChecker;
	// scheduler for (re)scheduled tasks
	public TaskScheduler scheduler;
	// voip engine
	public VoIpEngine engine;
	// account manager
	public AccountStatusMonitor accountController;
	// dispatcher for the UI updates
	private UiDispatcher uiDispatcher;
	// security state holder
	public SecurityStateHolder securityState;
	// display name resolver
	private DisplayNameResolver displayNameResolver;
	// per-application settings/preferences store
	private SettingsCache settingsCache;
	// application configuration manager
	public AppConfigManager appConfigManager;
	// flag if this object is initialized successfully
	public boolean initialized;
	
	/**
	 * Becomes true only when initialize reaches its end; any exception before that leaves it
	 * false.
	 */
	public AppBootstrap() {
		this.initialized = false;
	}
	
	public final void initialize(final ComponentFactory factory, final AppConfig appConfig
	    , final Lifecycle system) {
		this.environment = appConfig;
		// The config is loaded first because the logger, settings store factory and debug flag
		// below are all read from it.
		appConfig.init();
		
		final FirstStartProvider firstStart = factory.createFirstStartProvider();
		Log2.setSink(appConfig.getLogger());
		Log2.info("Init", "Logger initialized");
		Log2.info("Init", "Is this a first start of app: " + (firstStart.isFirstStart() ? "YES" : "NO"));
		
		this.securityState = ComponentRegistry.instance.component.getSecurityState();
		
        final SettingsSource settingsSource = factory.createStorageLocator();
        final KeystoreInteractorProvider keyManager = factory.createKeyManager();
        final KeyFileStore fileStore = factory.createFileStore();
        Log2.info("Init", "Creating secure keys manager...");
        this.keysManager = new SecretKeysProvider(keyManager, fileStore, settingsSource, this.securityState);
        Log2.info("Init", "Creating secure keys manager - done");
        
		Log2.info("Init", "Checking for the \"keystore lost\" case...");
		// The keystore-lost check is skipped on first start. Any exception from it is logged, and
		// startup continues.
		if (!firstStart.isFirstStart()) {
		    try {
		        keysManager.keyManager.isKeystoreHealthy();
		    } catch (final Exception e) {
		        Log2.logThrowable(e);
		        e.printStackTrace();
		        Log2.error("Keystore", "Exception while checking for keystore lost: " + e.getLocalizedMessage());
		    }
		}
		
		// The call log key is requested twice; only the preferences key and the second call log
		// result are used below.
		this.keysManager.getEncodedKey("com.teltemex.cgphone.alias.calllog");
		this.keysManager.getEncodedKey("com.teltemex.cgphone.alias.chat");
		final String preferencesKey = this.keysManager.getEncodedKey("com.teltemex.cgphone.alias.preferences");
		final String callLogKey = this.keysManager.getEncodedKey("com.teltemex.cgphone.alias.calllog");
		
		Log2.info("Init", "Secret keys available - notifying listeners...");
		// Fires before Safe Storage is opened.
		system.onSecretKeysAvailable();
		Log2.info("Init", "Opening Safe Storage...");
		// Safe Storage is opened with the preferences key before the settings cache exists and
		// before migration runs.
		SafeStorage.open(settingsSource.getSettingsDatabasePath(), preferencesKey);
		
		Log2.info("Init", "Creating preferences manager...");
		final SettingsStoreFactory storeFactory = appConfig.getSettingsDatabase();
		this.settingsCache = new SettingsCache(storeFactory);
		
		Log2.info("Init", "Creating VoIP engine's config...");
		settingsSource.prepareAccountData();
		settingsSource.prepareEngineData();
        final EngineConfig engineConfig = factory.createEngineConfig(callLogKey);
        final EngineAccess engineAccess = factory.createEngineAccess();
        final AccountConfig accountConfig = new AccountConfig();
        // Created before migration because the migration runner below receives it.
        this.appConfigManager = new AppConfigManager(this.settingsCache, engineConfig, accountConfig);
        Log2.info("Init", "Creating VoIP engine's config - done");
        this.displayNameResolver = factory.createNameResolver();
                                
        final SettingsTransaction prefs = factory.createPreferences("com.teltemex.cgphone.not_secure");
        Log2.debug("Init", "Checking if we need migration");
        // Migration runs before both apply calls, so the configs are filled only after it
        // finishes.
        factory.createMigrationRunner(settingsSource, firstStart, this.appConfigManager
            , this.keysManager, this.displayNameResolver).migrateIfNeeded(prefs);
        
		Log2.info("Init", "Updating application's config...");
		this.appConfigManager.applyAppConfig();
		Log2.info("Init", "Updating application's config - done");
		Log2.info("Init", "Updating account's config...");
		this.appConfigManager.applyAccountConfig();
		Log2.info("Init", "Updating account's config - done");
		Log2.trace("Init", "=== TO DELETE: account.domain:[" + accountConfig.accDomain + "]");
		
        this.scheduler = factory.createSchedulerHolder();
		Log2.info("Init", "Configuring VoIP engine...");
		final boolean debugLogging = appConfig.isDebug();
		// Assumes the factory's EngineConfig is a PjsipConfig; logLevel is 5 with debug logging
		// and 0 otherwise.
		final PjsipConfig pjsipConfig = (PjsipConfig) engineConfig;
		final MediaManager mediaManager = factory.createMediaManager();
		final CallManager callManager = factory.createCallManager();
		pjsipConfig.userAgent = factory.getUserAgent();
		pjsipConfig.logLevel = debugLogging ? 5 : 0;
		// userAgent and logLevel must be set before this point, because the engine is built from
		// engineConfig.
		this.engine = new VoIpEngine(engineConfig, engineAccess, mediaManager, callManager
		    , this.displayNameResolver);
		
        final Account account = Account.createAccount(accountConfig, this.engine);
        this.networkChecker = factory.createNetworkChecker();
        final Labels labels = factory.createLabels();
        this.uiDispatcher = factory.createDispatcher();
		this.accountController = new AccountStatusMonitor(account, this.networkChecker, scheduler
		    , labels, this.uiDispatcher);
		// Listeners are added after the initial apply calls; later changes in either domain
		// re-copy that domain's config.
		this.appConfigManager.getAccountPreferences().addListener(this.appConfigManager);
		this.appConfigManager.getAppPreferences().addListener(this.appConfigManager);
		
		Log2.info("Init", "Configuring periodic tasks scheduler...");
		
		final Scheduler schedulerInstance = factory.createScheduler(this.scheduler);
		final TaskManager taskManager = factory.createTaskManager(this.displayNameResolver);
		final EngineController controller = new EngineController(this.accountController
		    , schedulerInstance, taskManager);
		
		// Register the controller to get VoIpEngine state changes
        this.engine.addEngineStateListener(controller);
		
        // Integrity is checked only when the account has a domain. The boolean result is ignored,
        // and a missing file is reported through securityState instead.
        if (this.accountController.hasDomain()) {
            Log2.info("Init", "Checking app integrity...");
            AppBootstrap.checkCertificateFiles(securityState, engineConfig);
            Log2.info("Init", "Checking app integrity - done");
        }
        
		// system is initialized
		this.initialized = true;
		Log2.info("Init", "=== SYSTEM IS INITIALIZED ===");
		Log2.info("Init", "Notifying app configuration listeners...");
		// Fires after initialized is set to true.
		system.onSystemInitialized();
		Log2.info("Init", "Configuring periodic tasks...");
		
		final StorageCleaner.CleanupTask callLogTask = factory.createCallLogCleanupTask();
		final StorageCleaner callLogCleaner = new StorageCleaner(callLogTask);
		callLogCleaner.scheduleCleanup(this.scheduler);

		final StorageCleaner.CleanupTask chatTask = factory.createChatCleanupTask();
		final StorageCleaner chatCleaner = new StorageCleaner(chatTask);
		chatCleaner.scheduleCleanup(this.scheduler);
		
		Log2.info("Init", "Configuring periodic tasks - done");
		
        // On later starts, both cleaners run once on each engine start, and each decides for
        // itself whether cleanup is due.
        if (!firstStart.isFirstStart()) {
            // run the cleanup once the engine has started
            final Runnable startCleanup = new Runnable() {
                public final void run() {
                    callLogCleaner.cleanIfDue();
                    chatCleaner.cleanIfDue();
                }
            };
            // Locks the same set that EngineController.onEngineStart holds while running the
            // actions.
            synchronized (controller.startActions) {
                controller.startActions.add(startCleanup);
            }
        }
		
        Log2.info("Init", "=== STARTING VOIP ENGINE ===");
        taskManager.run();
        this.securityState.onSystemInitialized();
	}
	
    /**
     * Checks if all certificates needed by engine are in place
     * @param listener object to be notified on error
     * @param engineConfig object to get paths to certificate files
     * @return true if all is fine; false - if notification has been sent
     */
    private static boolean checkCertificateFiles(final IntegrityBreachListener listener
        , final EngineConfig engineConfig) {
        // Check that we have all files here.
        final Set<String> requiredFiles = new HashSet<String>();
        // Both paths go into a set, so equal paths are checked once and the check order is
        // unspecified. A CA path that is not set counts as a missing CA file.
        final PjsipConfig pjsipConfig = (PjsipConfig) engineConfig;
        requiredFiles.add(pjsipConfig.zrtpZIdFile);
        requiredFiles.add(pjsipConfig.pathToCAFile);
        
        // Check that the files exist
        for (final String path : requiredFiles) {
            final File f = path != null ? new File(path) : null;
            if (f == null || !f.exists()) {
                // A file is missing. Report an error.
                final String filename = f != null ? f.getName() : "ca.cert";
                listener.onIntegrityBroken(filename);
                // Stops at the first missing file, so at most one file name is reported per call.
                return false;
            }
        }
        return true;
    }
}
