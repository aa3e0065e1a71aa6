package com.teltemex.cgphone.core;

/**
 * Dispatcher of events to the UI thread so app can update UI correctly
 */
public interface UiDispatcher {
	/**
	 * Dispatches runnable's execution via the UI thread
	 * @param runnable class implements {@link Runnable} interface
	 */
	void post(Runnable runnable);
}
