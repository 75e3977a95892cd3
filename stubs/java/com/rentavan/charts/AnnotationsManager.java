// Stand-in for the chart library (model only, no rendering): the views placed at data values on a chart.
package com.rentavan.charts;

import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Only records each view with its values and axes and never places or shows the views, unlike the
 * library, which draws them on the chart.
 */
public class AnnotationsManager {

    private static final class Annotation {
        final View view;
        final Object xValue;
        final Object yValue;
        final Axis<?, ?> xAxis;
        final Axis<?, ?> yAxis;

        Annotation(View view, Object xValue, Object yValue, Axis<?, ?> xAxis, Axis<?, ?> yAxis) {
            this.view = view;
            this.xValue = xValue;
            this.yValue = yValue;
            this.xAxis = xAxis;
            this.yAxis = yAxis;
        }
    }

    private final List<Annotation> annotations = new ArrayList<Annotation>();

    AnnotationsManager() {
    }

    public void addViewAnnotation(View view, Object xValue, Object yValue, Axis<?, ?> xAxis, Axis<?, ?> yAxis) {
        annotations.add(new Annotation(view, xValue, yValue, xAxis, yAxis));
    }

    public void removeAllAnnotations() {
        annotations.clear();
    }

    /** Drops the annotations placed against the axis. */
    void removeAnnotationsFor(Axis<?, ?> axis) {
        for (Iterator<Annotation> it = annotations.iterator(); it.hasNext(); ) {
            Annotation annotation = it.next();
            if (annotation.xAxis == axis || annotation.yAxis == axis) {
                it.remove();
            }
        }
    }
}
