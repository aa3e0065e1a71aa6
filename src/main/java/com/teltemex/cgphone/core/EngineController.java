package com.teltemex.cgphone.core;

import com.teltemex.cgphone.AccountStatusMonitor;
import com.dorsarex.logging.Log2;
import com.dorsarex.voipengine.VoIpEngine;
import com.dorsarex.voipengine.event.CallLogEventListener;
import com.dorsarex.voipengine.event.EngineStateListener;

import java.util.HashSet;
import java.util.Set;

/**
 * <p>An implementation of {@link EngineStateListener} callback interface.
 * Instance of this class should be created by {@link AppBootstrap} object and
 * then set as an {@link EngineStateListener} with the {@link VoIpEngine}'s method
 * {@link VoIpEngine#addEngineStateListener(EngineStateListener)}. Calling this
 * method bears some side-effects in the object that this EngineController aggregates,
 * e.g. registers some of them as {@link com.dorsarex.voipengine.event.CallLogEventListener}
 * instances into the {@link VoIpEngine}, starts them and stops/unregisters them when 
 * engine gets stopped, etc.</p>
 * 
 */
public final class EngineController implements EngineStateListener {
	private final TaskManager taskManager;
	private final Scheduler scheduler;
	private final AccountStatusMonitor transportListener;
	/**
	 * These actions run on every engine start, not once. Access is guarded by locking the set
	 * itself, which AppBootstrap also does when adding. Because it is a HashSet, the run order is
	 * unspecified and duplicate actions collapse.
	 */
	final Set<Runnable> startActions;
	
	public EngineController(final AccountStatusMonitor transportListener
	        , final Scheduler scheduler, final TaskManager taskManager) {
		this.transportListener = transportListener;
		this.scheduler = scheduler;
		this.taskManager = taskManager;
		this.startActions = new HashSet<Runnable>();
	}

    /* (non-Javadoc)
     * @see com.dorsarex.voipengine.event.EngineStateListener
     * #onEngineStarting(com.dorsarex.voipengine.VoIpEngine)
     */
    public final void onEngineStarting(final VoIpEngine engine) {
        Log2.info("EngineController", "Engine is starting");
        // Added while the engine is starting and removed in onEngineShuttingDown, so the listener
        // is attached only for one run of the engine.
        engine.addTransportStateListener(this.transportListener);
    }
	
	/* (non-Javadoc)
	 * @see com.dorsarex.voipengine.event.EngineStateListener
	 * #onEngineStart(com.dorsarex.voipengine.VoIpEngine)
	 */
	public final void onEngineStart(final VoIpEngine engine) {
	    Log2.info("EngineController", "Engine started");
		this.transportListener.startRegistration();
		this.scheduler.start();
		this.taskManager.start();
		// The cast requires the TaskManager implementation to also be a CallLogEventListener;
		// otherwise engine start throws ClassCastException.
		engine.addCallLogEventListener((CallLogEventListener) this.taskManager);
		// Actions run while the set lock is held, so adding an action from another thread waits
		// until they finish.
		synchronized (this.startActions) {
		    for (final Runnable action : this.startActions) {
		        action.run();
		    }
	    }
	}
	
	/* (non-Javadoc)
	 * @see com.dorsarex.voipengine.event.EngineStateListener
	 * #onEngineShuttingDown(com.dorsarex.voipengine.VoIpEngine)
	 */
	public final void onEngineShuttingDown(final VoIpEngine engine) {
	    Log2.info("EngineController", "Engine is shutting down");
		engine.removeTransportStateListener(this.transportListener);
		// The scheduler stops while the engine is shutting down, and the task manager stops only
		// once shutdown is complete. This is the reverse of the start order.
		this.scheduler.stop();
	}
	
	/* (non-Javadoc)
     * @see com.dorsarex.voipengine.event.EngineStateListener
     * #onEngineShutdown(com.dorsarex.voipengine.VoIpEngine)
     */
    public final void onEngineShutdown(final VoIpEngine engine) {
        Log2.info("EngineController", "Engine stopped");
        engine.removeCallLogEventListener((CallLogEventListener) this.taskManager);
		this.taskManager.stop();
	}
}
