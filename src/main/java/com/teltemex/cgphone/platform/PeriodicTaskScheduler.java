/*
 * Registers a repeating elapsed-time alarm that wakes the device and broadcasts a periodic wake-up
 * action to DeviceStateReceiver, and cancels that alarm on stop. The alarm manager and pending
 * intent are kept between calls. stop cancels only after start has registered an alarm.
 */
package com.teltemex.cgphone.platform;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.teltemex.cgphone.DeviceStateReceiver;
import com.teltemex.cgphone.core.Scheduler;
import com.teltemex.cgphone.core.TaskScheduler;
import com.dorsarex.logging.Log2;

/**
 * The scheduler starts repeating timer which wakes up application
 * to perform periodic tasks.
 */
public final class PeriodicTaskScheduler implements Scheduler {
	
    private final TaskScheduler taskScheduler;
	private final Context context;
	
	private AlarmManager alarmsManager;
	private PendingIntent wakeupBroadcast;
	
	public PeriodicTaskScheduler(Context context, TaskScheduler taskScheduler) {
		this.context = context;
		this.taskScheduler = taskScheduler;
	}
	
	@Override
	public final void start() {
		Log2.info("PeriodicTaskScheduler", "Starting scheduler for periodic tasks...");
		// Fetched on first start and cached, so later starts reuse it.
		if (alarmsManager == null) {
			alarmsManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		}
		if (alarmsManager != null) {
			// Prepare intent for waking DeviceStateReceiver
			Intent wakeUpSignal = new Intent(context, DeviceStateReceiver.class);
			// 289000 ms is 4 minutes 49 seconds, used both as the delay to the first alarm and as
			// the repeat interval.
			wakeUpSignal.setAction(DeviceStateReceiver.ACTION_PERIODIC_WAKEUP);
        	// Request code 0 and no flags; stop cancels with this same PendingIntent.
        	wakeupBroadcast = PendingIntent.getBroadcast(context, 0, wakeUpSignal, 0);
        	// Calculate first wake-up time
        	long wakeupTime = SystemClock.elapsedRealtime() + 289000L;
        	// Register repeating wake-up alarm
        	alarmsManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, wakeupTime, 289000L, wakeupBroadcast);
		} else {
			Log2.error("PeriodicTaskScheduler", "No AlarmManager available. Can't register wakeup timer. App might not be reachable while device in standby.");
		}
	}
	
	@Override
	public final void stop() {
		Log2.info("PeriodicTaskScheduler", "Stopping scheduler for periodic tasks...");
		if (wakeupBroadcast != null) {
			// Cancel the repeating alarm
			alarmsManager.cancel(wakeupBroadcast);
			// Clearing it makes a second stop do nothing.
			wakeupBroadcast = null;
		}
	}
}
