/*
 * A single process-wide counter guarded by a fair lock hands out notification ids. Each call
 * pre-increments the counter and skips -1, which signals an interrupted wait.
 */
package com.teltemex.cgphone.support;

import com.dorsarex.logging.Log2;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Generates unique id's for notifications.
 */
public class NotificationIdGenerator {
  private final static NotificationIdGenerator INSTANCE = new NotificationIdGenerator();
  private final static String TAG = NotificationIdGenerator.class.getSimpleName();

  /**
   * Generates a unique id.
   * @return a unique id, or -1 if interrupted.
   */
  public static int nextId() {
    return INSTANCE.generateId();
  }

  private final ReentrantLock lock;
  private int counter;

  private NotificationIdGenerator() {
    // The fair lock grants waiting threads access in arrival order.
    lock = new ReentrantLock(true);
    // Because the counter is incremented before use, the first id returned is 2.
    counter = 1;
  }

  private int generateId() {
    try {
      // Interrupting a thread that waits here makes nextId return -1 without changing the counter.
      lock.lockInterruptibly();
      try {
        // After Integer.MAX_VALUE the counter wraps to negative values. When it reaches -1 it is
        // incremented again. Example: counter -2 becomes -1, loops once more, and 0 is returned.
        while (++counter == -1) {
          // Skip "-1", which signals an error
        }
        return counter;
      } finally {
        lock.unlock();
      }
    } catch (final InterruptedException e) {
      Log2.warn(TAG, "Got interrupted waiting for notification id mutex");
      Log2.warn(TAG, "We should only see this when app is forced to stop");
      Log2.logThrowable(e);
    }
    return -1;
  }
}
