/*
 * Builds the process-wide ListenerRegistry in attachBaseContext, before onCreate runs, from an
 * Android component factory and the stored AppConfig. onCreate then sets
 * ComponentRegistry.instance and starts registry initialization. The instrumented flag, set while
 * the factory is created, decides whether initialization runs synchronously; getServices returns
 * null until attachBaseContext has run.
 */
package com.teltemex.cgphone;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.teltemex.cgphone.config.AppConfig;
import com.teltemex.cgphone.config.impl.AppConfigManager;
import com.teltemex.cgphone.core.ComponentFactory;
import com.teltemex.cgphone.support.ComponentRegistry;

public class App extends Application {
	private static ListenerRegistry registry;

	/**
	 * Becomes true only if createServices finds the instrumentation class. It is passed to
	 * initialize, where true means the bootstrap runs on the main thread.
	 */
	private boolean instrumented = false;

	public static ListenerRegistry getServices() {
		return registry;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		ComponentFactory services = createServices(base);
		AppConfig configuration = AppConfigManager.getInstance(base).getConfig();
		App.registry = new ListenerRegistry(services, configuration);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		final Context ctx = getApplicationContext();

		// Fully qualified because the imported core.ComponentFactory has the same simple name.
		com.teltemex.cgphone.impl.ComponentFactory factory = new com.teltemex.cgphone.impl.ComponentFactory(ctx);
		ComponentRegistry.instance = new ComponentRegistry(factory);

		registry.initialize(instrumented);
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	private ComponentFactory createServices(Context ctx) {
		// The instrumented build ships an extra factory class; its presence marks that environment
		try {
			// The instance is created only to show that the class loads and can be built, then
			// discarded. Any exception, such as a missing class or a failing constructor, leaves
			// instrumented false.
			getClassLoader()
					.loadClass("com.teltemex.cgphone.config.ServicesFactoryInstr")
					.getConstructor().newInstance();
			instrumented = true;
			Log.i("Init",
					"App detected we're running under instrumented environment.");
		} catch (Exception e) {
			// Not instrumented.
		}
		// The same platform factory is returned in both environments.
		return new com.teltemex.cgphone.platform.AndroidComponentFactory(ctx);
	}
}
