/*
 * Makes a RelativeLayout act as a button whose children fade to half opacity when it is disabled
 * and return to full opacity when it is enabled again.
 */
package com.teltemex.cgphone.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class EtaButton extends RelativeLayout {
  public EtaButton(final Context context) {
    super(context);
  }

  public EtaButton(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }

  public EtaButton(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public void setEnabled(final boolean enabled) {
    super.setEnabled(enabled);
    if (enabled) {
      for (int i = 0; i < getChildCount(); ++i) {
        getChildAt(i).setAlpha(1.0f);
      }
    } else {
      // Clearing the pressed state keeps a button disabled mid-press from still being drawn as
      // pressed.
      setPressed(false);
      for (int i = 0; i < getChildCount(); ++i) {
        getChildAt(i).setAlpha(0.5f);
      }
    }
  }
}
