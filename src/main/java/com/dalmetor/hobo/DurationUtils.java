package com.dalmetor.hobo;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

/**
 * Shows the logging duration estimate from ConfigurationOptions. The values are milliseconds
 * (the listener comments say minutes, but the estimate is scaled by 1000 from seconds).
 */
public final class DurationUtils {

    private static final long SECONDS_IN_DAY = 86400;
    private static final long SECONDS_IN_HOUR = 3600;
    private static final long SECONDS_IN_MINUTE = 60;

    private DurationUtils() {
    }

    /**
     * Equal values are one duration, shown in the first view with the second hidden. Different
     * values (burst mode: the turn-on delay, then the logging sequence time; or a minimum and a
     * maximum) are shown one in each view. Call on the UI thread.
     */
    public static void formatDurationValues(long first, long second, TextView one, TextView two, Activity activity) {
        one.setText(getDurationAsString(first / 1000, activity));
        if (first == second) {
            two.setVisibility(View.GONE);
        } else {
            two.setText(getDurationAsString(second / 1000, activity));
            two.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The same form as the stop-after duration in LoggingSetupFragment: for example 90061 s gives
     * "1d, 1h, 1m, 1s", and zero gives "0s".
     */
    private static String getDurationAsString(long seconds, Activity activity) {
        if (seconds == 0) {
            return "0s";
        }
        long days = seconds / SECONDS_IN_DAY;
        long rem = seconds % SECONDS_IN_DAY;
        long hours = rem / SECONDS_IN_HOUR;
        rem = rem % SECONDS_IN_HOUR;
        long mins = rem / SECONDS_IN_MINUTE;
        long secs = rem % SECONDS_IN_MINUTE;

        StringBuilder output = new StringBuilder(activity.getString(R.string.empty));
        appendPart(output, days, "d");
        appendPart(output, hours, "h");
        appendPart(output, mins, "m");
        appendPart(output, secs, "s");
        return output.toString();
    }

    private static void appendPart(StringBuilder output, long value, String unit) {
        if (value > 0) {
            if (output.length() > 0) {
                output.append(", ");
            }
            output.append(value).append(unit);
        }
    }
}
