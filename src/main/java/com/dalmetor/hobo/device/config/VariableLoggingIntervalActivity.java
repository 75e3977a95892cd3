/*
 * Shows the logging intervals that DeviceLaunchPropertyManager holds for one serial number as a
 * list, followed by an info row and, when the screen is configurable, an add row. The adapter adds
 * to and removes from the list returned by getLoggingIntervals, and passes that list to
 * ConfigurationOptions after each change. Tapping an interval row opens LoggingIntervalActivity,
 * and the list is redrawn when that activity returns. A copy of the properties taken on first
 * creation is kept across recreation in the saved state bundle. Cancel, up and back hand that copy
 * to the manager, while Done only finishes. Adding an interval is held back by a warning dialog
 * while burst, statistics or wrap-when-full is on, and each dialog's Yes button calls
 * disableStatsAndBurst.
 */
package com.dalmetor.hobo.device.config;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.dalmetor.hobo.DeviceLaunchPropertyManager;
import com.dalmetor.hobo.HoboBottomBar;
import com.dalmetor.hobo.ItemSwipeOnTouchListener;
import com.dalmetor.hobo.LoggingMode;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.Stats;
import com.dalmetor.hobo.connected.IdleMonitoringActivity;
import com.dalmetor.hobo.device.config.LoggerLaunchProperties.LoggingModeOptions;
import com.dalmetor.hobo.device.sensors.DeviceSensorManager;
import com.dalmetor.hobo.device.sensors.Sensor;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

/**
 * The activity that displays and manipulates the variable logging intervals.
 */
public class VariableLoggingIntervalActivity extends IdleMonitoringActivity {

    /**
     * Request code passed to startActivityForResult for the interval editor; onActivityResult only
     * acts on results that carry this code.
     */
    private static final int LOGGING_INTERVAL = 0;
    private final static Logger LOG = LoggerFactory.getLogger(VariableLoggingIntervalActivity.class);
    @Override
    protected Logger getLogger() {
        return LOG;
    }

    @Inject
    private DeviceLaunchPropertyManager propManager;
    @Inject
    private ConfigurationOptions options;
    /**
     * Passed to the adapter for the sample-count calculations and used by disableStatsAndBurst to
     * reach this device's sensors.
     */
    @Inject
    private DeviceSensorManager sensorManager;

    @InjectView(R.id.variable_interval_bottom_bar_layout)
    private HoboBottomBar bottomBar;
    @InjectView(R.id.variable_interval_list)
    private ListView variableIntervalList;
    private VariableIntervalAdapter adapter;

    /**
     * Properties returned by the manager for serialNumber; every edit made on this screen,
     * including the interval list, goes through this object.
     */
    private LoggerLaunchProperties updatedLaunchProperties;
    /**
     * Copy taken on first creation or restored from the bundle after recreation; it is handed to
     * the manager again when the user backs out.
     */
    private LoggerLaunchProperties originalLaunchProperties;
    /**
     * Key used for the manager, the sensor list and the extras sent to the interval editor.
     */
    @InjectExtra(value = "serial")
    private String serialNumber;
    /**
     * Compared with the config label string to decide whether the bottom bar is shown.
     */
    @InjectExtra(value = "title")
    private String title;
    /**
     * When false the list is read-only: no add row, no swipe-to-delete, no row clicks and no
     * navigation arrows.
     */
    @InjectExtra(value = "configurable")
    private boolean configurable;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.variable_logging_interval_activity);

        //Set up the Action Bar
        ViewGroup vg = (ViewGroup) getLayoutInflater().inflate(R.layout.default_hobo_action_bar, null);
        // The back text is relabelled Cancel and routed through onBackPressed, so it also hands
        // the saved copy back to the manager.
        TextView backButton = (TextView) vg.findViewById(R.id.back_button_text);
        backButton.setText(R.string.cancel);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        TextView tv = (TextView) vg.findViewById(R.id.activity_title);
        tv.setText(R.string.variable_logging_title);
        TextView saveAndValidate = (TextView) vg.findViewById(R.id.menu_action);
        saveAndValidate.setText(R.string.done);
        // Done calls finish directly, which bypasses onBackPressed, so the saved copy is not
        // handed back and the edits stay in the properties.
        saveAndValidate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        getActionBar().setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setCustomView(vg);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // The else-if means the idle monitor, background disconnect and keep-alive are only
        // switched off when the title is not the config label and the screen is read-only.
        if (title.equals(getString(R.string.config_label))) {
            bottomBar.registerListeners(R.id.device_list_view_button, this, false, true);
            bottomBar.setVisibility(View.VISIBLE);
        } else if (!configurable) {
            turnOffIdleMonitor();
            turnOffBackgroundDisconnect();
            keepAlive.stopKeepAlive();
        }

        updatedLaunchProperties = propManager.getLaunchProperties(serialNumber);

        // Copying again after recreation would capture values already edited in this session, so
        // the copy saved in the bundle is used instead.
        if (savedInstanceState == null) {
            originalLaunchProperties = new LoggerLaunchProperties(updatedLaunchProperties);
        } else {
            originalLaunchProperties = savedInstanceState.getParcelable("properties");
        }

        // The adapter receives this same list and properties object, so a row position is also the
        // list index that is sent as loggingIntervalIndex.
        List<LoggingInterval> intervals = updatedLaunchProperties.getLoggingIntervals();
        adapter = new VariableIntervalAdapter(intervals, this, updatedLaunchProperties, sensorManager, configurable);
        variableIntervalList.setAdapter(adapter);

        // Swipe handling and row clicks are installed only for an editable screen, which is also
        // the only case in which the adapter shows the add row.
        if (configurable) {
            adapter.setOnTouchListener(new VariableIntervalItemSwipeOnTouchListener(this, variableIntervalList));
            variableIntervalList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Only interval rows open the editor. Clicks on the info row and the add row
                    // are ignored here; the add row's text has its own listener.
                    final VariableIntervalItem type = adapter.getItemType(position);
                    if (type == VariableIntervalItem.INTERVAL) {
                        Intent intent = new Intent(VariableLoggingIntervalActivity.this, LoggingIntervalActivity.class);
                        intent.putExtra("serial", serialNumber);
                        intent.putExtra("subInterval", updatedLaunchProperties.getSamplingInterval());
                        intent.putExtra("showExtras", true);
                        intent.putExtra("loggingMode", updatedLaunchProperties.getLoggingMode().name());
                        intent.putExtra("loggingIntervalIndex", position);
                        intent.putExtra("showSampleCount", true);
                        startActivityForResult(intent, LOGGING_INTERVAL);
                    }
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result code, including a cancel, triggers a redraw, so the rows are rebuilt from
        // the current interval list.
        if (requestCode == LOGGING_INTERVAL) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The up button behaves exactly like Cancel.
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the original copy is saved; the current edits are read from the manager again in
        // onCreate.
        outState.putParcelable("properties", originalLaunchProperties);
    }

    @Override
    public void onBackPressed() {
        // The copy is handed to the manager under the serial number before the normal back
        // handling closes the screen.
        propManager.addProperties(serialNumber, originalLaunchProperties);
        super.onBackPressed();
    }

    /**
     * Called from the Yes button of every warning dialog below. It clears burst, statistics and
     * wrap-when-full in both the properties and ConfigurationOptions, then appends a new interval
     * without the sample check that the add row performs.
     */
    public void disableStatsAndBurst() {
        // The mode must be tested before setLoggingMode overwrites it. Burst limits are cleared
        // only on sensors that are enabled.
        if (updatedLaunchProperties.getLoggingMode() == LoggingModeOptions.LOG_CURRENT_WITH_BURST) {
            List<Sensor> sensors = sensorManager.getSensorList(serialNumber);
            for (Sensor sensor : sensors) {
                if (sensor.isSensorEnabled()) {
                    sensor.setBurstHighLimitEnabled(false);
                    sensor.setBurstLowLimitEnabled(false);
                }
            }
        }
        updatedLaunchProperties.setLoggingMode(LoggingModeOptions.LOG_CURRENT_VALUE);
        updatedLaunchProperties.setLogMinimumValue(false);
        updatedLaunchProperties.setLogMaximumValue(false);
        updatedLaunchProperties.setLogAverageValue(false);
        updatedLaunchProperties.setLogStdDevValue(false);
        updatedLaunchProperties.setWrapWhenFull(false);
        // The same changes are mirrored in ConfigurationOptions, keyed by the model name taken
        // from the properties.
        options.updateLoggingMode(LoggingMode.FIXED_INTERVAL, updatedLaunchProperties.getModelNameString());
        options.toggleNormalMode(true, updatedLaunchProperties.getModelNameString());
        options.toggleStats(Stats.MIN, false, updatedLaunchProperties.getModelNameString());
        options.toggleStats(Stats.MAX, false, updatedLaunchProperties.getModelNameString());
        options.toggleStats(Stats.AVG, false, updatedLaunchProperties.getModelNameString());
        options.toggleStats(Stats.STD_DEV, false, updatedLaunchProperties.getModelNameString());
        LoggingInterval newInterval = new LoggingInterval(60, 0);
        adapter.addInteval(newInterval);
    }

    /**
     * The ordinal doubles as the adapter view type, and the declared order matches the row order:
     * intervals, then info, then add.
     */
    public static enum VariableIntervalItem {
        INTERVAL,
        INFO,
        ADD;
    }

    /**
     * Swipe-to-delete for interval rows; the list-update hooks of the base listener are
     * deliberately left empty here.
     */
    public class VariableIntervalItemSwipeOnTouchListener extends ItemSwipeOnTouchListener {

        protected final Logger LOG = LoggerFactory.getLogger(VariableIntervalItemSwipeOnTouchListener.class);

        @Override
        protected Logger getLogger() {
            return LOG;
        }

        public VariableIntervalItemSwipeOnTouchListener(Activity activity, ListView list) {
            super(activity, list);
        }

        @Override
        protected void disableListUpdates() {
        }

        @Override
        protected void enableListUpdates() {
        }

        /**
         * A row can be swiped only if it is an interval item with a container and the adapter
         * holds more than 3 rows. With the add row the count is intervals + 2, so 2 intervals give
         * 4 rows and can be swiped, while 1 interval gives 3 and cannot, so the last interval can
         * never be deleted.
         */
        @Override
        protected boolean isSwipeable(View v) {
            View container = v.findViewById(R.id.list_item_container);
            return container != null && v.getId() == R.id.interval_item &&
                    list.getAdapter().getCount() > 3;
        }

        @Override
        protected void pauseListUpdates() {
        }

        @Override
        protected void unPauseListUpdates() {
        }

        @Override
        protected void setDeleteOnClickListener(View itemSwipped, final View button) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is resolved from the clicked delete button; only interval rows
                    // are swipeable, so getItem returns an interval here rather than null.
                    int position = list.getPositionForView(v);
                    VariableIntervalAdapter adapter = (VariableIntervalAdapter) list.getAdapter();
                    LoggingInterval interval = adapter.getItem(position);
                    adapter.removeInterval(interval);
                    // After deletion the swiped row slides back and the button loses its listener,
                    // so a second tap cannot delete again.
                    toggleOffDelete(button);
                }
            });
        }

        /**
         * swippedItem is the row the base listener last swiped; it is animated back to its resting
         * offset over 500 ms.
         */
        private void toggleOffDelete(View v) {
            if (swippedItem != null) {
                swippedItem.animate().setDuration(500).translationX(0);
            }

            if (v != null) {
                v.setOnClickListener(null);
            }
        }
    }

    /**
     * Row layout: one row per interval, then the info row, then the add row if configurable. With
     * 3 intervals on an editable screen there are 5 rows, where positions 0–2 are intervals, 3 is
     * info and 4 is add; on a read-only screen there are 4 rows and no add row.
     */
    public class VariableIntervalAdapter extends BaseAdapter {
        private final List<LoggingInterval> intervals;
        private final Context context;
        protected ItemSwipeOnTouchListener swipeListener;
        private final LoggerLaunchProperties launchProperties;
        private DeviceSensorManager sensorManager;
        private final boolean configurable;

        public VariableIntervalAdapter(List<LoggingInterval> intervals, Context context,
                                       LoggerLaunchProperties launchProperties, DeviceSensorManager sensorManager, boolean configurable) {
            this.intervals = intervals;
            this.context = context;
            this.launchProperties = launchProperties;
            this.sensorManager = sensorManager;
            this.configurable = configurable;
        }

        public void setOnTouchListener(ItemSwipeOnTouchListener swipeListener) {
            this.swipeListener = swipeListener;
        }

        @Override
        public int getCount() {
            int size = intervals.size();
            return size + (configurable ? 2 : 1);
        }

        @Override
        public LoggingInterval getItem(int position) {
            // Returns null for the info and add positions.
            return position >= intervals.size() ? null : intervals.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return VariableIntervalItem.values().length;
        }

        @Override
        public int getItemViewType(int position) {
            return getItemType(position).ordinal();
        }

        public VariableIntervalItem getItemType(int position) {
            // Positions below the list size are intervals, a position equal to the size is the
            // info row, and anything past it is the add row.
            return position < intervals.size() ? VariableIntervalItem.INTERVAL : position == intervals.size() ? VariableIntervalItem.INFO : VariableIntervalItem.ADD;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView;
            final VariableIntervalItem itemType = getItemType(position);
            if (itemType == VariableIntervalItem.INTERVAL) {
                itemView = getViewForInterval(position, convertView, parent);
            } else if (itemType == VariableIntervalItem.INFO) {
                itemView = LayoutInflater.from(context).inflate(R.layout.variable_interval_info, parent, false);
            } else {
                itemView = getViewForAdd(position, convertView, parent);
            }

            return itemView;
        }

        public View getViewForInterval(int position, View convertView, ViewGroup parent) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.variable_interval_item, parent, false);
            final LoggingInterval item = getItem(position);
            TextView interval = (TextView) itemView.findViewById(R.id.interval_name);
            // The row label is 1-based, so position 0 is shown as row 1, next to the formatted
            // logging interval.
            interval.setText(context.getString(R.string.variable_logging_row, position + 1, new Interval(item.getLoggingInterval()).toString()));
            TextView sampleCount = (TextView) itemView.findViewById(R.id.interval_sample_count);
            // A stored count of 0 is shown as the computed maximum, while any other value is shown
            // as stored. addInteval and removeInterval keep the last interval at 0 and earlier
            // ones at fixed counts, so the last row normally shows the computed value.
            sampleCount.setText(context.getString(R.string.variable_logging_samples, item.getNumberOfSamples() == 0 ? item.calculateMaximumSamplesForMultipleLoggingIntervals(launchProperties, sensorManager, 258048) : item.getNumberOfSamples()));
            ImageView arrow = (ImageView) itemView.findViewById(R.id.nav_deeper_icon_interval);
            if (!configurable) {
                arrow.setVisibility(View.INVISIBLE);
            } else {
                arrow.setVisibility(View.VISIBLE);
            }
            // On a read-only screen swipeListener was never set, so this passes null and the row
            // has no touch handling.
            itemView.setOnTouchListener(swipeListener);
            return itemView;
        }

        public View getViewForAdd(int position, View convertView, ViewGroup parent) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.variable_interval_add, parent, false);
            TextView add = (TextView) itemView.findViewById(R.id.add_interval_row);
            // The list is capped at 8 intervals. At the cap the text is greyed out, and because
            // the view was just inflated, the text has no click listener to remove.
            if (intervals.size() >= 8) {
                add.setTextColor(context.getResources().getColor(R.color.light_grey_color));
                itemView.setOnClickListener(null);
            } else {
                add.setTextColor(context.getResources().getColor(R.color.onset_blue));
                add.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Checks run in this order: burst first, then a non-current mode with
                        // wrap, then a non-current mode alone, then wrap alone. Only when none of
                        // these applies is an interval added here.
                        if (launchProperties.getLoggingMode() == LoggingModeOptions.LOG_CURRENT_WITH_BURST) {
                            DisableBurstWarning dialog = new DisableBurstWarning();
                            dialog.show(getFragmentManager(), "disable_burst");
                        } else if (launchProperties.getLoggingMode() != LoggingModeOptions.LOG_CURRENT_VALUE && launchProperties.isWrapWhenFull()) {
                            DisableStatsAndWrapWarning dialog = new DisableStatsAndWrapWarning();
                            dialog.show(getFragmentManager(), "disable_status_wrap");
                        } else if (launchProperties.getLoggingMode() != LoggingModeOptions.LOG_CURRENT_VALUE) {
                            DisableStatsWarning dialog = new DisableStatsWarning();
                            dialog.show(getFragmentManager(), "disable_stats");
                        } else if (launchProperties.isWrapWhenFull()) {
                            DisableWrapWarning dialog = new DisableWrapWarning();
                            dialog.show(getFragmentManager(), "disable_wrap");
                        } else {
                            LoggingInterval newInterval = new LoggingInterval(60, 0);
                            // If the new interval would get 0 or 1 available samples, a warning is
                            // shown instead of adding it.
                            int availableSamples = newInterval.calculateMaximumSamplesForMultipleLoggingIntervals(launchProperties, sensorManager, 258048);
                            if (availableSamples == 0 || availableSamples == 1) {
                                NoMoreSamplesWarning dialog = new NoMoreSamplesWarning();
                                dialog.show(getFragmentManager(), "no_more_samples");
                            } else {
                                adapter.addInteval(newInterval);
                            }
                        }
                    }
                });
            }
            return itemView;
        }

        /**
         * The previous last interval is fixed at 1 sample, and the new one is appended with 0 so
         * that its count is computed. The list must not be empty when this is called, or the get
         * call fails.
         */
        public void addInteval(LoggingInterval interval) {
            intervals.get(intervals.size() - 1).setNumberOfSamples(1);
            intervals.add(interval);
            // ConfigurationOptions receives the whole list after each change, and the redraw
            // recomputes the row types and the cap on the add row.
            options.setIntervals(intervals);
            notifyDataSetChanged();
        }


        /**
         * After removal the new last interval is set to 0 so that it shows the computed maximum.
         * The swipe rule only allows deletion when there are at least 2 intervals, so one remains
         * for get.
         */
        public void removeInterval(LoggingInterval interval) {
            intervals.remove(interval);
            intervals.get(intervals.size() - 1).setNumberOfSamples(0);
            options.setIntervals(intervals);
            notifyDataSetChanged();
        }
    }

    /**
     * Information only: the single button just closes the dialog.
     */
    public static final class NoMoreSamplesWarning extends DialogFragment {
        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.variable_logging_no_more_samples_title)
                    .setMessage(R.string.variable_logging_no_more_samples_message)
                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();
        }
    }

    /**
     * Like the other three warnings, Yes casts the host to this activity and calls
     * disableStatsAndBurst, so these dialogs work only when this activity hosts them.
     */
    public static final class DisableStatsAndWrapWarning extends DialogFragment {
        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.variable_logging_disable_stats_and_wrap_title)
                    .setMessage(R.string.variable_logging_disable_stats_and_wrap_message)
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((VariableLoggingIntervalActivity)getActivity()).disableStatsAndBurst();
                        }
                    })
                    .create();
        }
    }

    public static final class DisableWrapWarning extends DialogFragment {
        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.disable_wrap_title)
                    .setMessage(R.string.variable_logging_disable_wrap_message)
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((VariableLoggingIntervalActivity)getActivity()).disableStatsAndBurst();
                        }
                    })
                    .create();
        }
    }

    public static final class DisableStatsWarning extends DialogFragment {
        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.variable_logging_disable_stats_title)
                    .setMessage(R.string.variable_logging_disable_stats_message)
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((VariableLoggingIntervalActivity)getActivity()).disableStatsAndBurst();
                        }
                    })
                    .create();
        }
    }

    /**
     * Shown first whenever the mode is burst; Yes clears the burst limits on enabled sensors,
     * along with the statistics and wrap settings.
     */
    public static final class DisableBurstWarning extends DialogFragment {
        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.variable_logging_disable_burst_title)
                    .setMessage(R.string.variable_logging_disable_burst_message)
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((VariableLoggingIntervalActivity)getActivity()).disableStatsAndBurst();
                        }
                    })
                    .create();
        }
    }
}
