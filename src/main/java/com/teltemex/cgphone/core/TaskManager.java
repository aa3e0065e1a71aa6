package com.teltemex.cgphone.core;

/**
 * Interface of the task manager which can be started, stopped and run.
 * 
 */
public interface TaskManager {
	/**
	 * EngineController calls start and stop; AppBootstrap calls run once.
	 */
	void start();

	void stop();

	void run();
}
