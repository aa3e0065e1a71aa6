/*
 * Wraps the system vibrator and plays fixed timing patterns. vibrate and cancelVibration do
 * nothing on devices without a vibrator.
 */
package com.teltemex.cgphone.support;

import android.content.Context;
import android.os.Vibrator;

/**
 * Allows to vibrate the phone.
 */
public final class VibrationHelper {
  private final Vibrator vibrator;

  public VibrationHelper(final Context context) {
    vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
  }

  public void vibrate(final VibrationPattern pattern) {
    if (vibrator.hasVibrator()) {
      // Pattern entries alternate wait and vibrate durations in milliseconds, starting with a
      // wait. A repeat of -1 plays once, and 0 loops from the first entry until cancelVibration.
      vibrator.vibrate(pattern.pattern, pattern.repeat);
    }
  }

  public void cancelVibration() {
    if (vibrator.hasVibrator()) {
      vibrator.cancel();
    }
  }

  public enum VibrationPattern {

    /**
     * ATTENTION waits 0 ms and then vibrates 500 ms. WARNING starts with a 200 ms wait. Only RING
     * repeats.
     */
    ATTENTION(new long[]{0, 500L}, -1),
    WARNING(new long[] {200L, 200L, 200L, 200L, 200L, 200L}, -1),
    RING(new long[] {0, 100L, 100L, 300L, 100L, 100L, 300L, 100L, 100L, 100L, 300L, 300L, 100L, 100L, 300L, 300L, 100L, 300L, 100L, 100L, 700L}, 0);

    final long[] pattern;
    final int repeat;

    VibrationPattern(final long[] pattern, final int repeat) {
      this.pattern = pattern;
      this.repeat = repeat;
    }
  }
}
