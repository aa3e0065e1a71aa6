/*
 * Keeps a set of Runnables that callers add through schedule and remove through unschedule, and
 * runs every one of them each time onPeriodicWakeup fires. All three methods lock the same set, so
 * adding or removing from another thread waits until a running wakeup round has finished. The set
 * is also public for direct access.
 */
package com.teltemex.cgphone.core;

import com.teltemex.cgphone.PeriodicWakeupListener;
import com.dorsarex.logging.Log2;
import com.dorsarex.voipengine.AccountRegistrationScheduler;

import java.util.HashSet;
import java.util.Set;

/**
 * Scheduler implementation which allows to perform actions periodically
 * 
 */
public final class TaskScheduler implements PeriodicWakeupListener, AccountRegistrationScheduler {
    /**
     * Runnable objects to be run when the periodic wakeup is triggered
     */
	public final Set<Runnable> runnables = new HashSet<Runnable>();

	/* (non-Javadoc)
	 * @see com.dorsarex.voipengine.AccountRegistrationScheduler
	 * #schedule(java.lang.Runnable)
	 */
	public final void schedule(final Runnable runnable) {
		// Null is ignored; because this is a HashSet, scheduling the same runnable twice keeps one
		// entry, so it still runs once per wakeup and one unschedule removes it.
		if (null != runnable) {
			synchronized(this.runnables) {
			    this.runnables.add(runnable);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.dorsarex.voipengine.AccountRegistrationScheduler
	 * #unschedule(java.lang.Runnable)
	 */
	public final void unschedule(final Runnable runnable) {
		if (null != runnable) {
			synchronized(this.runnables) {
			    this.runnables.remove(runnable);
			}
		}
	}

    /* (non-Javadoc)
     * @see com.teltemex.cgphone.PeriodicWakeupListener#onPeriodicWakeup()
     */
    @Override
    public final void onPeriodicWakeup() {
        // The try wraps the whole loop, so the first runnable that throws an Exception skips the
        // rest of this round; the error is only logged, and the next wakeup starts again from the
        // full set, in no fixed order.
        try {
            synchronized(this.runnables) {
                for (Runnable r : this.runnables) {
                    Log2.debug("TaskScheduler", "Running scheduled runnable " + r);
                    r.run();
                }
            }
        } catch (final Exception e) {
            Log2.error("TaskScheduler", "Exception has been thrown while executing scheduled runnables: "
                + e.getLocalizedMessage());
        }
    }
}
