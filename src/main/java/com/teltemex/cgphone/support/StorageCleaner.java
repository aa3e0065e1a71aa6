package com.teltemex.cgphone.support;

import com.dorsarex.logging.Log2;
import com.dorsarex.voipengine.AccountRegistrationScheduler;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public final class StorageCleaner {

  public interface CleanupTask {
    void execute();
  }

  private final long interval;
  private final CleanupTask task;
  /**
   * The earliest time the next cleanup may run.
   */
  private Date nextRun;
  private final Runnable cleanupRunnable = new Runnable() {
    @Override
    public void run() {
      cleanIfDue();
    }
  };

  public StorageCleaner(final CleanupTask task) {
    if (task == null) {
      throw new IllegalArgumentException("StorageInteractor should not be null and checking interval should be greater than zero");
    }
    this.task = task;
    // Next call should perform cleanup
    this.nextRun = new Date();
    this.interval = TimeUnit.HOURS.toMillis(1);
  }

  /**
   * The runnable only calls cleanIfDue, so scheduling it more often than hourly just skips runs.
   */
  public void scheduleCleanup(final AccountRegistrationScheduler scheduler) {
    scheduler.schedule(cleanupRunnable);
  }

  public void cleanIfDue() {
    final Date now = new Date();
    final boolean notMarkedForCleanup = nextRun.after(now);
    // Cleanup is due once now is at or past nextRun. The next due time is set before executing, so
    // a failing task waits a full hour. Exceptions are logged, not rethrown.
    if (!notMarkedForCleanup) {
      // Reschedule for next cleanup option..
      nextRun = new Date(now.getTime() + interval);
      // Execute cleanup
      try {
        task.execute();
      } catch (final Exception e) {
        Log2.error("StorageCleaner", "WARNING: Exception caught while cleaning up the database!");
      }
    }
  }
}
