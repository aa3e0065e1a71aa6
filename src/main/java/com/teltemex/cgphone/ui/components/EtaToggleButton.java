/*
 * Turns the button into a toggle: each completed tap flips the pressed state, which then stays
 * until the next tap, and every touch event is consumed.
 */
package com.teltemex.cgphone.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class EtaToggleButton extends EtaButton {
  /**
   * Set on ACTION_DOWN and cleared on up, cancel or outside, so only an up that follows a down
   * flips the state.
   */
  private boolean touchDown = false;

  public EtaToggleButton(final Context context) {
    super(context);
  }

  public EtaToggleButton(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }

  public EtaToggleButton(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public boolean onTouchEvent(final MotionEvent event) {
    if (isEnabled()) {
      switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
          touchDown = true;
          return true;
        case MotionEvent.ACTION_UP:
          // The click fires on every up, even one with no preceding down, before the toggle check
          // runs.
          callOnClick();
          if (touchDown) {
            touchDown = false;
            setPressed(!isPressed());
          }
          return true;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_OUTSIDE:
          touchDown = false;
          return true;
        default:
          return true;
      }
    } else {
      // Eat the event
      return true;
    }
  }
}
