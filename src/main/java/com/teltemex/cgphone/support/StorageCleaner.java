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
  private final CleanupTask storage;
  /**
   * This holds the earliest time the next cleanup may run, not the time of the last run.
   */
  private Date lastRun;
  private final Runnable cleanupRunnable = new Runnable() {
    @Override
    public void run() {
      cleanIfDue();
    }
  };

  public StorageCleaner(final CleanupTask storage) {
    if (storage == null) {
      throw new IllegalArgumentException("StorageInteractor should not be null and checking interval should be greater than zero");
    }
    this.storage = storage;
    // Next call should perform cleanup
    this.lastRun = new Date();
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
    final boolean notMarkedForCleanup = lastRun.after(now);
    // Cleanup is due once now is at or past lastRun. The next due time is set before executing, so
    // a failing task waits a full hour. Exceptions are logged, not rethrown.
    if (!notMarkedForCleanup) {
      // Reschedule for next cleanup option..
      lastRun = new Date(now.getTime() + interval);
      // Execute cleanup
      try {
        storage.execute();
      } catch (final Exception e) {
        Log2.error("StorageCleaner", "WARNING: Exception caught while cleaning up the database!");
      }
    }
  }
}
