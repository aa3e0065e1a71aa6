package com.teltemex.cgphone.ui.components;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcel;
import android.text.TextPaint;
import android.text.style.TextAppearanceSpan;

public final class ColorSpan extends TextAppearanceSpan {
  private final int color;

  public ColorSpan(final Context context, final int appearance, final int color) {
    super(context, appearance);
    this.color = color;
  }

  @Override
  public final void writeToParcel(final Parcel dest, final int flags) {
    // Only the superclass fields are written, since the parcel is read back as a plain
    // TextAppearanceSpan; the color it then has is the appearance's text color.
    super.writeToParcel(dest, flags);
  }

  @Override
  public final void updateDrawState(final TextPaint textPaint) {
    super.updateDrawState(textPaint);
    // Applied after the appearance, so this color replaces the appearance's text color.
    textPaint.setColor(Color.argb(Color.alpha(this.color), Color.red(this.color), Color
        .green(this.color), Color.blue(this.color)));
  }
}
