/*
 * Draws a grid of gradient lines over a TableLayout, splitting it into four rows and three
 * columns. drawGrid builds one paint per direction and draws three horizontal and two vertical
 * lines. It runs after the table draws itself and again after each child, so the lines end up on
 * top of the cells.
 */
package com.teltemex.cgphone.ui.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TableLayout;

import com.teltemex.cgphone.R;

public class EtaTableLayout3x4 extends TableLayout {
  public EtaTableLayout3x4(final Context context) {
    super(context);
  }

  public EtaTableLayout3x4(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Draws the 3x4-styled table grid lines onto the canvas
   */
  private void drawGrid(final Canvas canvas) {
    final float lineWidth = 2f;

    final Paint horizontalPaint = new Paint();
    horizontalPaint.setAntiAlias(true);
    horizontalPaint.setStrokeWidth(lineWidth);
    horizontalPaint.setColor(0xFFFFFFFF);
    horizontalPaint.setStyle(Paint.Style.STROKE);
    horizontalPaint.setStrokeJoin(Paint.Join.ROUND);
    horizontalPaint.setShader(new LinearGradient(0, 0,
        (int) Math.floor(canvas.getWidth() / 2.0), 0, getResources().getColor(
            R.color.gridshader_outside), getResources().getColor(R.color.gridshader_inside),
        Shader.TileMode.MIRROR));
    final Paint verticalPaint = new Paint();
    verticalPaint.setAntiAlias(true);
    verticalPaint.setStrokeWidth(lineWidth);
    verticalPaint.setColor(0xFFFFFFFF);
    verticalPaint.setStyle(Paint.Style.STROKE);
    verticalPaint.setStrokeJoin(Paint.Join.ROUND);
    // The vertical gradient runs from y 0 to half the height and mirrors, so a 400-high canvas
    // shades outside at 0, inside at 200 and outside again at 400.
    verticalPaint.setShader(new LinearGradient(0, 0, 0, (int) Math.floor(canvas.getHeight() / 2.0),
        getResources().getColor(R.color.gridshader_outside),
        getResources().getColor(R.color.gridshader_inside), Shader.TileMode.MIRROR));

    for (int row = 1; row < 4; ++row) {
      // Integer division comes before adding 0.5: a 400-high canvas gives rows at 100.5, 200.5 and
      // 300.5.
      final float y = (float) ((canvas.getHeight() / 4) * row + 0.5);
      canvas.drawLine(0, y, canvas.getWidth(), y, horizontalPaint);
    }
    for (int column = 1; column < 3; ++column) {
      // On a 300-wide canvas, 300 / 3 - 1 = 99, so the columns are split at x = 99 and x = 198.
      final float x = (canvas.getWidth() / 3 - 1) * column;
      canvas.drawLine(x, 0, x, canvas.getHeight(), verticalPaint);
    }
  }

  @Override
  public void draw(final Canvas canvas) {
    super.draw(canvas);
    drawGrid(canvas);
  }

  @Override
  public boolean drawChild(final Canvas canvas, final View child, final long drawingTime) {
    final boolean result = super.drawChild(canvas, child, drawingTime);
    drawGrid(canvas);
    return result;
  }
}
