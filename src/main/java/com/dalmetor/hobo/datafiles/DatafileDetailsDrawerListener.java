package com.dalmetor.hobo.datafiles;

import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.dalmetor.hobo.R;

/**
 * Only the close event matters. It restores the title and up navigation and redraws the graph if
 * the measurement selection changed.
 */
class DatafileDetailsDrawerListener implements DrawerLayout.DrawerListener {

    final DatafileDetailsActivity activity;

    DatafileDetailsDrawerListener(final DatafileDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDrawerStateChanged(int newState) {
        // empty
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        // empty
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        // empty
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        // no action bar changes when open, so update all of it here:
        activity.setTitle(R.string.done);
        activity.getActionBar().setDisplayHomeAsUpEnabled(true);

        // if graphMenuAdapter exists and measurement selection has changed then update the graph
        if (activity.graphMenuAdapter != null) {
            if (activity.graphMenuAdapter.isSelectionChanged()) {
                final DatafileDetailsActivity.GraphProgress graphProgressDialog = DatafileDetailsActivity.GraphProgress.create(false);
                graphProgressDialog.show(activity.getFragmentManager(), "graph-progress");
                // reload the graph after a short delay so the progress dialog can be shown first
                activity.handler.postDelayed(() -> {
                    // The load runs first and the progress dialog is dismissed only after it
                    // returns.
                    activity.loadHoboData(activity.chartView.getShinobiChart(), true);
                    graphProgressDialog.dismiss();
                }, 100);
            }
            // The flag is cleared whether or not a reload was posted, so the next close reloads
            // only after a new change.
            activity.graphMenuAdapter.setSelectionHasChanged(false);
        }
    }

}
