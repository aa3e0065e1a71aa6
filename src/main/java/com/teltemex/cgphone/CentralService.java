/*
 * IntentService that acts on the two actions DeviceStateReceiver forwards: a connectivity change
 * retries account registration and a periodic wakeup is passed to the wakeup listener. Both
 * targets come from the AppBootstrap delivered to onStartup after the service registers with the
 * ListenerRegistry in onCreate. Until that happens, intents are consumed without effect.
 */
package com.teltemex.cgphone;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;

import com.teltemex.cgphone.core.AppBootstrap;
import com.teltemex.cgphone.core.StartupListener;

public class CentralService extends IntentService implements StartupListener {
	/**
	 * Both fields stay null until onStartup and are cleared in onDestroy, so the null checks in
	 * onHandleIntent guard the window before startup.
	 */
	private PeriodicWakeupListener wakeupListener = null;
	private AccountStatusMonitor accountManager = null;

	public CentralService() {
		super(CentralService.class.getName());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
            final String action = intent.getAction();

            if (DeviceStateReceiver.ACTION_CONNECTION_CHANGED.equals(action)) {
                if (accountManager != null) {
                    accountManager.retryRegistration();
                }
            } else if (DeviceStateReceiver.ACTION_PERIODIC_WAKEUP.equals(action)) {
                if (wakeupListener != null) {
                    wakeupListener.onPeriodicWakeup();
                }
            }
        }
		// Runs for every intent, including unknown actions, releasing the wake lock that
		// startWakefulService took.
		DeviceStateReceiver.completeWakefulIntent(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// If the bootstrap has already initialized, addListener calls onStartup right away;
		// otherwise it runs later from onSystemInitialized.
		App.getServices().addListener(this);
	}
	
	@Override
	public void onDestroy() {
		// Unregisters first, so no onStartup can refill the fields after they are cleared.
		App.getServices().removeListener(this);
		wakeupListener = null;
		accountManager = null;
		super.onDestroy();
	}

	@Override
	public final void onStartup(AppBootstrap state) {
		this.wakeupListener = state.scheduler;
		this.accountManager = state.accountController;
	}
}
