/*
 * Shows and edits a logger's launch settings as one form page: logging interval, start condition,
 * stop conditions and the resulting logging duration. Every value is read from the
 * DeviceLaunchPropertyManager entry for the device's serial number. onResume fills all rows and
 * wires each row to a sub-activity. onActivityResult re-reads the properties and redraws only the
 * row whose request code came back. The interval in seconds is pushed into ConfigurationOptions,
 * which reports the estimated minimum and maximum duration, first as the return value of subscribe
 * and later through DurationValueUpdater.
 */
package com.dalmetor.hobo.device.config;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.dalmetor.hobo.DeviceLaunchPropertyManager;
import com.dalmetor.hobo.DurationUtils;
import com.dalmetor.hobo.OnsetUtil;
import com.dalmetor.hobo.ParcelableHoboDevice;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.commands.Model;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import java8.util.function.Consumer;
import java8.util.stream.StreamSupport;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import roboguice.fragment.provided.RoboFragment;
import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public final class LoggingSetupFragment extends RoboFragment implements Form {
    /**
     * Request codes for the sub-activities; onActivityResult matches on them to decide which row
     * to redraw, and LOGGING_INTERVAL is also passed as the second argument to
     * options.updateInterval.
     */
    private static final int LOGGING_STOP = 2;
    private static final int LOGGING_INTERVAL = 0;
    private static final int LOGGING_START = 1;
    private static final int VARIABLE_LOGGING = 3;
    private final DurationValueUpdater durationListener = new DurationValueUpdater();
    /**
     * SimpleDateFormat is not thread-safe, so each thread builds its own; getBestDateTimePattern
     * reorders the skeleton for the locale, and the jj field picks that locale's 12- or 24-hour
     * clock.
     */
    private final ThreadLocal<SimpleDateFormat> dateFormatter = new ThreadLocal<SimpleDateFormat>() {
        @Override
        public SimpleDateFormat initialValue() {
            String dateFormat = DateFormat.getBestDateTimePattern(Locale.getDefault(), "MM/dd/yyyy jj:mm:ss zz");
            return new SimpleDateFormat(dateFormat, Locale.getDefault());
        }
    };
    @Inject
    private DeviceLaunchPropertyManager propManager;
    @InjectView(R.id.interval_row)
    private View intervalRow;
    @InjectView(R.id.interval_value)
    private TextView intervalValue;

    @Inject
    private ConfigurationOptions options;

    @InjectExtra("device")
    private ParcelableHoboDevice hobo;

    @InjectView(R.id.start_row)
    private View startLoggingRow;

    @InjectView(R.id.start_value)
    private TextView startLoggingValue;

    @InjectView(R.id.stop_row)
    private View stopLoggingRow;

    @InjectView(R.id.stop_value_one)
    private TextView stopLoggingValueOne;
    @InjectView(R.id.stop_value_two)
    private TextView stopLoggingValueTwo;
    @InjectView(R.id.stop_value_three)
    private TextView stopLoggingValueThree;
    @InjectView(R.id.stop_value_four)
    private TextView stopLoggingValueFour;

    @InjectView(R.id.duration_info)
    private ImageView durationIcon;
    @InjectView(R.id.duration_value_one)
    private TextView durationValueOne;
    @InjectView(R.id.duration_value_two)
    private TextView durationValueTwo;

    /**
     * Fixed height of the stop row, saved before the row switches to WRAP_CONTENT for three or
     * more lines so it can be restored later; zero means no height has been saved yet.
     */
    private int originalRowHeight;
    /**
     * Rebuilt from the properties on each resume and each interval result; onSaveInstanceState
     * stores it as seconds.
     */
    private Interval interval;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.configure_logging_setup, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read on every resume so that changes saved by the sub-activities show up when this page
        // returns to the foreground.
        final LoggerLaunchProperties properties = propManager.getLaunchProperties(hobo.getSerialNumber());
        interval = new Interval(properties.getLoggingInterval());
        options.updateInterval(interval.toSeconds(), LOGGING_INTERVAL, hobo.getModelNumber());
        // More than one logging interval means variable logging, which gets a fixed label instead
        // of a single interval value.
        intervalValue.setText(properties.getLoggingIntervals().size() > 1
                ? getString(R.string.variable_logging_multiple)
                : interval.toString());
        intervalRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // MX2001 models open the variable-interval editor; every other model edits the
                // single interval at index 0, passing the sampling interval and logging mode as
                // read when this onResume ran.
                if (Model.valueOf(hobo.getModelNumber()) == Model.MX2001) {
                    Intent intent = new Intent(getActivity(), VariableLoggingIntervalActivity.class);
                    intent.putExtra("serial", hobo.getSerialNumber());
                    intent.putExtra("title", "");
                    intent.putExtra("configurable", true);
                    startActivityForResult(intent, LOGGING_INTERVAL);
                } else {
                    Intent intent = new Intent(getActivity(), LoggingIntervalActivity.class);
                    intent.putExtra("serial", hobo.getSerialNumber());
                    intent.putExtra("subInterval", properties.getSamplingInterval());
                    intent.putExtra("showExtras", true);
                    intent.putExtra("loggingMode", properties.getLoggingMode().name());
                    intent.putExtra("loggingIntervalIndex", 0);
                    intent.putExtra("showSampleCount", false);
                    startActivityForResult(intent, LOGGING_INTERVAL);
                }
            }
        });

        startLoggingRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), StartLoggingActivity.class);
                intent.putExtra("device", hobo);
                startActivityForResult(intent, LOGGING_START);
            }
        });

        startLoggingValue.setText(generateStartLoggingLabel(properties));
        stopLoggingRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), StopLoggingActivity.class);
                intent.putExtra("device", hobo);
                startActivityForResult(intent, LOGGING_STOP);
            }
        });
        setStopLoggingLabel(properties);
        durationIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), LoggingDurationExplanationActivity.class));
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        // subscribe registers the listener for later changes and returns the current minimum and
        // maximum duration, so the values show at once without waiting for a callback.
        Pair<Long, Long> currentDuration = options.subscribe(durationListener, hobo.getModelNumber());
        DurationUtils.formatDurationValues(currentDuration.first, currentDuration.second, durationValueOne,
                durationValueTwo, getActivity());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("interval", interval.toSeconds());
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked: the matching row is redrawn from the stored properties
        // whether the sub-activity saved or was cancelled.
        LoggerLaunchProperties properties = propManager.getLaunchProperties(hobo.getSerialNumber());
        if (requestCode == LOGGING_INTERVAL) {
            interval = new Interval(properties.getLoggingInterval());
            options.updateInterval(interval.toSeconds(), LOGGING_INTERVAL, hobo.getModelNumber());
            intervalValue.setText(properties.getLoggingIntervals().size() > 1
                    ? getString(R.string.variable_logging_multiple)
                    : interval.toString());
        } else if (requestCode == LOGGING_START) {
            startLoggingValue.setText(generateStartLoggingLabel(properties));
        } else if (requestCode == LOGGING_STOP) {
            setStopLoggingLabel(properties);
        }
    }

    /**
     * Builds up to four stop-condition lines: first the wrap-never or stop-when-full line, then
     * button stop, then button restart, then one date or elapsed-time line. At most four lines can
     * arise, which matches the four text views.
     */
    private void setStopLoggingLabel(LoggerLaunchProperties properties) {
        LoggerLaunchProperties.StopLoggingOptions stopOption = properties.getStopOptions();
        List<String> stopOptions = new ArrayList<>();
        final List<TextView> stopOptionViews = new ArrayList<>();
        stopOptionViews.add(stopLoggingValueOne);
        stopOptionViews.add(stopLoggingValueTwo);
        stopOptionViews.add(stopLoggingValueThree);
        stopOptionViews.add(stopLoggingValueFour);

        boolean needsSmallerText = false;

        if (properties.isWrapWhenFull()) {
            stopOptions.add(getString(R.string.stop_option_never));
        } else {
            stopOptions.add(getString(R.string.stop_option_filled));
        }

        if (properties.isStopWithButton()) {
            stopOptions.add(getString(R.string.stop_option_button));
        }

        if (properties.isRestartWithButton()) {
            stopOptions.add(getString(R.string.restart_button));
        }

        if (stopOption == LoggerLaunchProperties.StopLoggingOptions.STOP_ON_DATE_TIME) {
            stopOptions.add(String.format(getString(R.string.stop_option_on_date_format),
                    dateFormatter.get().format(properties.getStopDate().toDate())));
            needsSmallerText = true;
        } else if (stopOption == LoggerLaunchProperties.StopLoggingOptions.STOP_AFTER_ELAPSED) {
            stopOptions.add(String.format(getString(R.string.stop_option_after_duration_format),
                    getDurationAsString(properties.getStopAfterElapsedTime())));
            needsSmallerText = true;
        }

        final int textSize;
        // Three or more lines do not fit the fixed row height, so the row wraps its content at
        // 13sp; for example, stop-when-full plus button stop plus a stop date gives three lines.
        if (stopOptions.size() >= 3) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) stopLoggingRow.getLayoutParams();
            // A WRAP_CONTENT height is negative, so this check keeps an earlier saved height from
            // being overwritten when the row is already wrapping.
            if (params.height > 0) {
                originalRowHeight = params.height;
            }
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            stopLoggingRow.setLayoutParams(params);
            textSize = 13;
        } else {
            // Restores the saved fixed height; the date and elapsed lines are longer, so they
            // still get 13sp, while short lines get 18sp.
            if (originalRowHeight > 0) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) stopLoggingRow.getLayoutParams();
                params.height = originalRowHeight;
                stopLoggingRow.setLayoutParams(params);
            }
            if (needsSmallerText) {
                textSize = 13;
            } else {
                textSize = 18;
            }
        }

        // Hides and resizes all four views first so that lines left from an earlier, longer list
        // disappear; the loop below then shows only the first stopOptions.size() views.
        StreamSupport.stream(stopOptionViews).forEach(new Consumer<TextView>() {
            @Override
            public void accept(TextView textView) {
                textView.setVisibility(View.GONE);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            }
        });

        for (int i = 0; i < stopOptionViews.size() && i < stopOptions.size(); i++) {
            stopOptionViews.get(i).setVisibility(View.VISIBLE);
            stopOptionViews.get(i).setText(stopOptions.get(i));
        }
    }

    /**
     * Splits a count of seconds into days, hours, minutes and seconds and appends only the
     * non-zero parts, with a separator before each part once output is non-empty. For example,
     * 90061 is 1 day, 1 hour, 1 minute and 1 second, and 3660 gives only hour and minute parts.
     * Zero returns 0s, and a negative value appends no parts.
     */
    private String getDurationAsString(int stopAfterElapsedTime) {
        String output;
        if (stopAfterElapsedTime == 0) {
            output = "0s";
        } else {
            final int secondsInDay = 86400;
            final int secondsInHour = 3600;
            final int secondsInMinute = 60;
            int days = stopAfterElapsedTime / secondsInDay;
            int rem = stopAfterElapsedTime % secondsInDay;
            int hours = rem / secondsInHour;
            rem = rem % secondsInHour;
            int mins = rem / secondsInMinute;
            int secs = rem % secondsInMinute;

            output = getString(R.string.empty);
            if (days > 0) {
                output = output + String.format("%sd", days);
            }
            if (hours > 0) {
                if (output.length() > 0) {
                    output = output + ", ";
                }
                output = output + String.format("%sh", hours);
            }
            if (mins > 0) {
                if (output.length() > 0) {
                    output = output + ", ";
                }
                output = output + String.format("%sm", mins);
            }
            if (secs > 0) {
                if (output.length() > 0) {
                    output = output + ", ";
                }
                output = output + String.format("%ss", secs);
            }
        }
        return output;
    }

    /**
     * Builds the start-row text and, as a side effect, sets that row's text size: labels longer
     * than 15 characters get 13sp, and shorter ones get 18sp.
     */
    private String generateStartLoggingLabel(LoggerLaunchProperties properties) {
        LoggerLaunchProperties.StartLoggingOptions startOption = properties.getStartOptions();
        String label = getString(R.string.empty);
        switch (startOption) {
            // The elapsed option shows its label followed by the start date, while the three fixed
            // options below show only their label.
            case START_AFTER_ELAPSED:
                label = String.format("%s %s", getStartLoggingOptionAsString(startOption),
                        OnsetUtil.formatRangeDate(dateFormatter.get().format(properties.getStartDate().toDate())));
                break;
            case START_ON_DATE_TIME:
                DateTime startDate = properties.getStartDate();
                // A start date already in the past is replaced in the stored properties for this
                // serial. The new value is the current time in the default zone, rounded up to the
                // next whole hour; for example, 14:20 becomes 15:00.
                if (startDate.isBeforeNow()) {
                    startDate = new DateTime(DateTimeZone.forTimeZone(TimeZone.getDefault())).hourOfDay().roundCeilingCopy();
                    propManager.getLaunchProperties(hobo.getSerialNumber()).setStartDate(startDate);
                }
                label = String.format("%s",
                        OnsetUtil.formatRangeDate(dateFormatter.get().format(properties.getStartDate().toDate())));
                break;
            case START_ON_INTERVAL:
            case START_NOW:
            case START_ON_BUTTON_PUSH:
                label = getStartLoggingOptionAsString(startOption);
                break;
        }
        if (label.length() > 15) {
            startLoggingValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        } else {
            startLoggingValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        }
        return label;
    }

    /**
     * Maps each start option to its label resource; any constant not listed yields null.
     */
    private String getStartLoggingOptionAsString(LoggerLaunchProperties.StartLoggingOptions startOption) {
        final String result;
        switch (startOption) {
            case START_AFTER_ELAPSED:
                result = getString(R.string.start_option_after);
                break;
            case START_ON_DATE_TIME:
                result = getString(R.string.start_option_on_date);
                break;
            case START_ON_INTERVAL:
                result = getString(R.string.on_next_interval);
                break;
            case START_NOW:
                result = getString(R.string.now);
                break;
            case START_ON_BUTTON_PUSH:
                result = getString(R.string.on_button_push);
                break;
            default:
                result = null;
                break;
        }
        return result;
    }

    @Override
    public boolean validate() {
        return true;
    }

    @Override
    public void save() {

    }

    /**
     * Dialog that shows the about_duration layout under the logging duration title, and its OK
     * button only dismisses it. The layout is inflated without a parent because the dialog
     * supplies its own container, which the lint suppression covers.
     */
    public static final class InfoDialog extends DialogFragment {
        @Override
        @SuppressLint("InflateParams")
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.logging_duration)
                    .setView(getActivity().getLayoutInflater().inflate(R.layout.about_duration, null))
                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create();
        }
    }

    /**
     * Receives duration updates from ConfigurationOptions and posts the redraw to the UI thread,
     * so the views are touched there whichever thread the callback arrives on. When the fragment
     * is not attached, getActivity() is null and the update is dropped.
     */
    private final class DurationValueUpdater implements ConfigurationOptions.DurationListener {

        @Override
        public void onDurationChanged(final long minDuration, final long maxDuration) {
            final Activity parent = getActivity();
            if (parent != null) {
                // parent is captured so the posted runnable formats with the same activity even if
                // the fragment detaches before it runs.
                parent.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DurationUtils.formatDurationValues(minDuration, maxDuration, durationValueOne,
                                durationValueTwo, parent);
                    }
                });
            }
        }
    }
}
