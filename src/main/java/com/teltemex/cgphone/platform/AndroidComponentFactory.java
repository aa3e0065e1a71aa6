/*
 * Builds the Android-backed implementations of the core component interfaces, most of them
 * constructed around the one Context given at creation. Callers get storage, keystore, media,
 * call, engine, scheduling, UI dispatch, naming, migration, preference, cleanup and service
 * components from it. The engine configuration joins the master secret with the app's files and
 * databases directories and sets per-network codec priorities. Scheduling takes two calls:
 * createSchedulerHolder makes the holder and createScheduler wraps it.
 */
package com.teltemex.cgphone.platform;

import android.content.Context;

import com.teltemex.cgphone.R;
import com.teltemex.cgphone.SettingsSource;
import com.teltemex.cgphone.TelephonyCallManager;
import com.teltemex.cgphone.account.Labels;
import com.teltemex.cgphone.calllog.CallLogCleaner;
import com.teltemex.cgphone.chat.db.OldMessagesCleaner;
import com.teltemex.cgphone.support.StorageCleaner.CleanupTask;
import com.teltemex.cgphone.contacts2.ContactNameResolver;
import com.teltemex.cgphone.media.AndroidMediaManager;
import com.teltemex.cgphone.media.SoundPlayer;
import com.teltemex.cgphone.core.AppConfigManager;
import com.teltemex.cgphone.core.ComponentFactory;
import com.teltemex.cgphone.core.FirstStartProvider;
import com.teltemex.cgphone.core.Scheduler;
import com.teltemex.cgphone.core.TaskManager;
import com.teltemex.cgphone.core.TaskScheduler;
import com.teltemex.cgphone.core.UiDispatcher;
import com.teltemex.cgphone.impl.StorageLocator;
import com.teltemex.cgphone.keystore.KeyFileStore;
import com.teltemex.cgphone.keystore.KeystoreInteractorFactory;
import com.teltemex.cgphone.keystore.KeystoreInteractorProvider;
import com.teltemex.cgphone.keystore.SecretKeysProvider;
import com.teltemex.cgphone.keystore2.EncryptedKeyFileStore;
import com.teltemex.cgphone.migration2.CallLogFilter;
import com.teltemex.cgphone.migration.MigrationRunner;
import com.teltemex.cgphone.storage.PreferencesStore;
import com.teltemex.cgphone.verify.Verifiable;
import com.dorsarex.settings.SettingsTransaction;
import com.dorsarex.voipengine.CallManager;
import com.dorsarex.voipengine.EngineAccess;
import com.dorsarex.voipengine.EngineConfig;
import com.dorsarex.voipengine.MediaManager;
import com.dorsarex.voipengine.PjsipAccess;
import com.dorsarex.voipengine.PjsipConfig;
import com.dorsarex.voipengine.util.DisplayNameResolver;

import java.io.File;
import java.util.HashMap;

/**
 * Creates platform components.
 */
public final class AndroidComponentFactory implements ComponentFactory {
	
	/**
	 * Passed to most created components, so they all share this one Context.
	 */
	private final Context context;
	
	public AndroidComponentFactory(Context context) {
		super();
		this.context = context;
		// The sound player is set up as a side effect of constructing the factory, before any
		// component is requested from it.
		SoundPlayer.initialize(this.context);
	}
	
	@Override
	public final SettingsSource createStorageLocator() {
		return new StorageLocator(context);
	}
	
	@Override
	public final KeystoreInteractorProvider createKeyManager() {
		return new KeystoreInteractorFactory(context);
	}
	
	@Override
	public final KeyFileStore createFileStore() {
		return new EncryptedKeyFileStore(context);
	}
	
	@Override
	public final MediaManager createMediaManager() {
		return new AndroidMediaManager(context);
	}
	
	@Override
	public final CallManager createCallManager() {
		return new TelephonyCallManager(context);
	}
	
	@Override
	public final EngineConfig createEngineConfig(String masterSecret) {
		// 1. Determine data storage path
		final String dbLocation = context.getDatabasePath("dorsarex.db").getAbsolutePath();
		// Strips the file name and keeps the databases directory, e.g. "/a/databases/dorsarex.db"
		// gives "/a/databases".
		final String dbPath = dbLocation.substring(0, dbLocation.lastIndexOf(File.separatorChar));
		// 2. Create PJSIP config instance
		PjsipConfig config = new PjsipConfig(context.getFilesDir().getAbsolutePath(), dbPath);
		// 3. Set engine parameters
		config.setParameter("masterKeyStr", masterSecret);
		// 4. Set codecs priority for 3G networks
		HashMap<String, Integer> codecs3g = new HashMap<>();
		// On 3G, GSM has the highest value (255), then opus (150), PCMA (100) and Silk (50); the
		// map is unordered, so only these numbers rank the codecs.
		codecs3g.put("opus/16000/1", 150);
		codecs3g.put("Silk/16000/1", 50);
		codecs3g.put("PCMA/8000/1", 100);
		codecs3g.put("GSM/8000/1", 255);
		config.codecs3G = codecs3g;
		// 5. Set codecs priority for WiFi networks
		HashMap<String, Integer> codecsWifi = new HashMap<>();
		// On WiFi the ranking moves toward opus: opus 255, Silk 100, PCMA 50 and GSM 1.
		codecsWifi.put("opus/16000/1", 255);
		codecsWifi.put("Silk/16000/1", 100);
		codecsWifi.put("PCMA/8000/1", 50);
		codecsWifi.put("GSM/8000/1", 1);
		config.codecsWiFi = codecsWifi;
		return config;
	}
	
	@Override
	public final EngineAccess createEngineAccess() {
		// Needs no Context; a new engine access object is made on each call.
		return new PjsipAccess();
	}

	/**
	 * Pass the same holder whose runnables the scheduler runs on each wake-up.
	 */
	@Override
	public final Scheduler createScheduler(TaskScheduler holder) {
		// Each call returns a new scheduler with its own alarm state, so start and stop must go to
		// the same instance.
		return new PeriodicTaskScheduler(context, holder);
	}
	
	@Override
	public final Verifiable createNetworkChecker() {
		return new NetworkStatusChecker(context);
	}

	@Override
	public final TaskScheduler createSchedulerHolder() {
		// The holder is linked to a scheduler only when it is passed to createScheduler.
		return new TaskScheduler();
	}
	
	@Override
	public final Labels createLabels() {
		return new AccountMessages(context);
	}

	@Override
	public final UiDispatcher createDispatcher() {
		// The Context is not needed: posting goes through the main Looper.
		return new MainThreadExecutor();
	}

	@Override
	public final DisplayNameResolver createNameResolver() {
		return new ContactNameResolver(context.getContentResolver());
	}
	
	@Override
	public final String getUserAgent() {
		// The user-agent resource is formatted with a fixed version string as its only argument.
		return context.getString(R.string.user_agent_string, "2.1.0");
	}

	@Override
	public final CallLogFilter createMigrationRunner(SettingsSource settings, FirstStartProvider firstStartProvider, AppConfigManager appConfigManager, SecretKeysProvider keysManager, DisplayNameResolver nameResolver) {
		// The runner is returned as a CallLogFilter; the Context is passed after the five given
		// dependencies.
		return new MigrationRunner(settings, firstStartProvider, appConfigManager, keysManager, nameResolver, context);
	}
	
	@Override
	public final FirstStartProvider createFirstStartProvider() {
		// Each initializer checks and creates the databases directory when constructed, so once
		// the directory exists, later instances report no first start.
		return new DataDirectoryInitializer(context);
	}
	
	@Override
	public final SettingsTransaction createPreferences(String name) {
		// The same name keys both the transaction and its backing preferences store.
		return new SettingsTransaction(name, new PreferencesStore(name, context));
	}
	
	@Override
	public final CleanupTask createCallLogCleanupTask() {
		// Like the chat cleaner below, this task gets only the ContentResolver, not the Context.
		return new CallLogCleaner(context.getContentResolver());
	}

	@Override
	public final CleanupTask createChatCleanupTask() {
		return new OldMessagesCleaner(context.getContentResolver());
	}
	
	@Override
	public final TaskManager createTaskManager(DisplayNameResolver displayNameResolver) {
		// The resolver given here is the one missed-call notifications use to name callers.
		return new ServiceController(context, displayNameResolver);
	}
}
