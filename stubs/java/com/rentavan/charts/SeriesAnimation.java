// Stand-in for the chart library (model only, no rendering): one series' animation (none runs in the model).
package com.rentavan.charts;

class SeriesAnimation {

    interface AnimationCallback {
        void onAnimationStarted(SeriesAnimation animation);

        void onAnimationFinished(SeriesAnimation animation);

        void onAnimationCancelled(SeriesAnimation animation);
    }
}
