// Stand-in for the chart library (model only, no rendering): a FrameLayout holding one chart model and its legend.
package com.rentavan.charts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class ChartView extends FrameLayout {

    private final Chart chart;

    public ChartView(Context context) {
        this(context, null);
    }

    public ChartView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        chart = new Chart(this);
        addView(chart.getLegend(), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public ShinobiChart getShinobiChart() {
        return chart;
    }

    /** Nothing runs in the background to stop: the model draws nothing. */
    public void onPause() {
    }

    public void onResume() {
    }

    /**
     * A mutable ARGB_8888 bitmap of the view's size (its layout params' size before it is laid out,
     * at least 1x1), filled with the chart's background colour, with the view drawn on it once it
     * has a size.
     */
    Bitmap snapshot() {
        ViewGroup.LayoutParams params = getLayoutParams();
        int width = getWidth() > 0 ? getWidth() : (params != null ? params.width : 0);
        int height = getHeight() > 0 ? getHeight() : (params != null ? params.height : 0);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (chart.getStyle() != null) {
            canvas.drawColor(chart.getStyle().backgroundColor);
        }
        if (getWidth() > 0 && getHeight() > 0) {
            draw(canvas);
        }
        return bitmap;
    }
}
