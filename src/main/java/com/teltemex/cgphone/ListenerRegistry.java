/*
 * Owns the AppBootstrap and relays its Lifecycle callbacks to two listener sets.
 * onSecretKeysAvailable gives bootstrap.keysManager to each ResultHandler, and onSystemInitialized
 * gives the bootstrap to each StartupListener. Listeners added after bootstrap.initialized is true
 * are called at once.
 */
package com.teltemex.cgphone;

import com.teltemex.cgphone.config.AppConfig;
import com.teltemex.cgphone.core.AppBootstrap;
import com.teltemex.cgphone.core.ComponentFactory;
import com.teltemex.cgphone.core.Lifecycle;
import com.teltemex.cgphone.core.ResultHandler;
import com.teltemex.cgphone.core.StartupListener;
import com.teltemex.cgphone.platform.NativeLibraryLoader;

import java.util.HashSet;
import java.util.Set;

public final class ListenerRegistry implements Lifecycle {
	final AppBootstrap bootstrap;
	final ComponentFactory services;
	protected final AppConfig config;
	private final Set<StartupListener> listeners = new HashSet<>();
	private final Set<ResultHandler>  stateListeners = new HashSet<>();

	public ListenerRegistry(final ComponentFactory services, final AppConfig config) {
		super();
		// Native libraries are loaded before the bootstrap object is created.
		NativeLibraryLoader.loadNativeLibraries();
		this.services = services;
		this.config = config;
		bootstrap = new AppBootstrap();
	}

	/**
	 * With sync false this returns before initialization completes; bootstrap.initialized shows
	 * whether it has finished.
	 */
	protected final void initialize(final boolean sync) {
		if (sync) {
			bootstrap.initialize(services, config, this);
		} else {
			new Thread(new Runnable() {
				public final void run() {
					// Passes this registry as the Lifecycle argument, so the bootstrap's callbacks
					// can reach the listener sets.
					bootstrap.initialize(services, config, ListenerRegistry.this);
				}
			}).start();
		}
	}

	public final void addStateListener(final ResultHandler listener) {
		synchronized (stateListeners) {
			stateListeners.add(listener);
		}
		// The immediate call runs on the caller's thread, outside the lock.
		if (bootstrap.initialized) {
			listener.handleResult(bootstrap.keysManager);
		}
	}

	public final void removeStateListener(final ResultHandler listener) {
		synchronized (stateListeners) {
			stateListeners.remove(listener);
		}
	}

	public final void addListener(final StartupListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
		if (bootstrap.initialized) {
			listener.onStartup(bootstrap);
		}
	}

	public final void removeListener(final StartupListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	@Override
	public final void onSecretKeysAvailable() {
		synchronized (stateListeners) {
			// Runs on whichever thread reports the event, with the set locked, so concurrent add
			// and remove calls wait.
			for (final ResultHandler listener : stateListeners) {
				listener.handleResult(bootstrap.keysManager);
			}
		}
	}

	@Override
	public final void onSystemInitialized() {
		synchronized (listeners) {
			for (final StartupListener listener: listeners) {
				listener.onStartup(bootstrap);
			}
		}
	}
}
