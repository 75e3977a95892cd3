// Stand-in for the chart library (model only, no rendering): one tick mark of an axis, with its line and label.
package com.rentavan.charts;

import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

public class TickMark {

    public enum ClippingMode { NEITHER_PERSIST }

    boolean lineShown;
    boolean labelShown;
    boolean major;
    String labelText;
    final PointF labelCenter = new PointF();
    final Paint labelPaint = new Paint();
    final RectF lineRect = new RectF();
    final Paint linePaint = new Paint();

    TickMark() {
    }

    public boolean isLineShown() {
        return lineShown;
    }

    public boolean isLabelShown() {
        return labelShown;
    }

    public boolean isMajor() {
        return major;
    }

    public String getLabelText() {
        return labelText;
    }

    public PointF getLabelCenter() {
        return labelCenter;
    }

    public Paint getLabelPaint() {
        return labelPaint;
    }
}
