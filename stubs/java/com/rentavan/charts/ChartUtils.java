// Stand-in for the chart library (model only, no rendering): drawing helpers for tick mark listeners.
package com.rentavan.charts;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class ChartUtils {

    private ChartUtils() {
    }

    public static void drawTickMarkLine(Canvas canvas, TickMark tickMark) {
        canvas.drawRect(tickMark.lineRect, tickMark.linePaint);
    }

    /** Draws the text centred on (centerX, centerY). */
    public static void drawText(Canvas canvas, String text, float centerX, float centerY, Paint paint) {
        canvas.drawText(text, centerX - paint.measureText(text) / 2f,
                centerY - (paint.ascent() + paint.descent()) / 2f, paint);
    }
}
