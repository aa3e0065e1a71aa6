package com.teltemex.cgphone.core;

/**
 * <p>Interface of the scheduler. Scheduler can be started and then stopped and started again in some time.</p>
 * 
 */
public interface Scheduler {
	/**
	 * Start scheduler's routine.
	 */
	public void start();

	/**
	 * Stop scheduler's routine.
	 */
	public void stop();
}
