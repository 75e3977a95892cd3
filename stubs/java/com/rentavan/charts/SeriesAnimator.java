// Stand-in for the chart library (model only, no rendering): animates a chart's series (none runs in the model).
package com.rentavan.charts;

class SeriesAnimator {

    interface Listener {
        void onAnimationStart(SeriesAnimator animator);

        void onAnimationEnd(SeriesAnimator animator);
    }
}
