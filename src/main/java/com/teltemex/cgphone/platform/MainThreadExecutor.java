package com.teltemex.cgphone.platform;

import android.os.Handler;
import android.os.Looper;

import com.teltemex.cgphone.core.UiDispatcher;

/**
 * The executor which executes tasks on the main thread.
 */
public final class MainThreadExecutor implements UiDispatcher {
	
	/**
	 * Bound to the main looper, so it can be constructed on any thread. Tasks still run on the
	 * main thread, in the order posted.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	
	@Override
	public final void post(Runnable task) {
		mainHandler.post(task);
	}
}
