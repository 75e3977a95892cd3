// Stand-in for the chart library (model only, no rendering): a Fragment showing a ChartView.
package com.rentavan.charts;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Retained across activity recreation, so the chart keeps its axes and series (an activity that
 * restores its "data loaded" state does not set the chart up again).
 */
public class ChartFragment extends Fragment {

    private ChartView chartView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (chartView == null) {
            chartView = new ChartView(getActivity());
        } else if (chartView.getParent() instanceof ViewGroup) {
            ((ViewGroup) chartView.getParent()).removeView(chartView);
        }
        return chartView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (chartView != null) {
            chartView.onResume();
        }
    }

    @Override
    public void onPause() {
        if (chartView != null) {
            chartView.onPause();
        }
        super.onPause();
    }

    /** Null until the fragment's view is created. */
    public ShinobiChart getShinobiChart() {
        return chartView == null ? null : chartView.getShinobiChart();
    }
}
