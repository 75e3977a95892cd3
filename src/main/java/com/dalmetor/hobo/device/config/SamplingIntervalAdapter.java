/*
 * Feeds a spinner with the divisors of the current logging interval, each formatted as day, hour,
 * minute and second parts. The constructor subscribes a listener to ConfigurationOptions and
 * computes divisors from the interval that subscribe returns. Each later interval change
 * recomputes the divisors through DivisorFinder and swaps them in on the main thread. An empty
 * list still shows one row with the undefined text.
 */
package com.dalmetor.hobo.device.config;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalmetor.hobo.R;

import java.util.List;

// Used to create an adapter to determine divisors and then use those divisors
// as a spinner source
public final class SamplingIntervalAdapter extends BaseAdapter {
    private final Context context;
    private final Handler handler;
    private final AdapterListener listener = new AdapterListener();
    private List<Integer> divisors;

    // Define the listener as a private inner class
    private final class AdapterListener implements ConfigurationOptions.IntervalListener {
        @Override
        public void onIntervalChanged(int interval) {
            updateLoggingInterval(interval);
        }
    }

    private SamplingIntervalAdapter(Context context, ConfigurationOptions options) {
        this.context = context;
        // Bound to the main looper so that list swaps and change notifications run on the UI
        // thread.
        this.handler = new Handler(context.getMainLooper());

        // The subscribe call both registers the listener and returns the interval in effect, which
        // seeds the first divisor list.
        int currentLoggingInterval = options.subscribe(listener);
        divisors = DivisorFinder.findDivisorsFor(currentLoggingInterval);
    }

    public static SamplingIntervalAdapter create(Context context, ConfigurationOptions options) {
        SamplingIntervalAdapter adapter = new SamplingIntervalAdapter(context, options);
        return adapter;
    }

    @Override
    public int getCount() {
        int count = divisors.size();
        // An empty list reports one row so the spinner can show the undefined placeholder instead
        // of nothing.
        if (count == 0) {
            count = 1;
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        return get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createOrReuseView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createOrReuseView(position, convertView, parent);
    }

    /**
     * The divisor list is computed at once and swapped in on the UI thread. notifyDataSetChanged
     * is posted to the main looper so it runs on the UI thread, whichever thread delivers the change.
     */
    private void updateLoggingInterval(int loggingInterval) {
        final List<Integer> newDivisors = DivisorFinder.findDivisorsFor(loggingInterval);
        handler.post((new Runnable() {
            @Override
            public void run() {
                // Replacing the list on the UI thread keeps getCount and getView from seeing it
                // change in the middle of a layout pass.
                divisors = newDivisors;
                notifyDataSetChanged();
            }
        }));
    }

    private View createOrReuseView(int position, View convertView, ViewGroup parent) {
        TextView item;

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            item = (TextView) inflater.inflate(R.layout.sampling_interval_item, parent, false);
        } else {
            item = (TextView) convertView;
        }

        // A recycled view gets its text overwritten, so no stale label remains.
        item.setText(get(position));
        return item;
    }

    private String get(int position) {
        // Guards against an empty list and positions past its end, which happens for the
        // placeholder row.
        return divisors.size() == 0 || position >= divisors.size() ?
            context.getString(R.string.undefined) : formatSeconds(divisors.get(position));
    }

    /**
     * Has no guard, so the position must index a real divisor; the placeholder row shown for an
     * empty list has none.
     */
    public int getValueForPosition(int position) {
        return divisors.get(position);
    }

    public int getPositionForItem(Integer theItem) {
        // Returns -1 when the value is not among the current divisors.
        return divisors.indexOf(theItem);
    }

    private static final int ONE_MINUTE = 60;
    private static final int ONE_HOUR = 3600;
    private static final int ONE_DAY = 86400;

    /**
     * Peels off whole days, then hours, minutes and seconds from what remains, and appends each
     * nonzero part to the R.string.empty text, separated by ", ". For example, 90061 splits into 1
     * day, 1 hour, 1 minute and 1 second. 3600 gives only "1h".
     */
    public String formatSeconds(int divisorSeconds) {
        int tempDays = divisorSeconds / ONE_DAY;
        int tempDivisor = divisorSeconds - (ONE_DAY * tempDays);

        int tempHours = tempDivisor / ONE_HOUR;
        tempDivisor = tempDivisor - (ONE_HOUR * tempHours);

        int tempMinutes = tempDivisor / ONE_MINUTE;
        tempDivisor = tempDivisor - (ONE_MINUTE * tempMinutes);

        int tempSeconds = tempDivisor;

        String output = context.getString(R.string.empty);

        if (tempDays > 0) {
            output = output + String.format("%sd", tempDays);
        }

        if (tempHours > 0) {
            if (output.length() > 0) {
                output = output + ", ";
            }
            output = output + String.format("%sh", tempHours);
        }

        if (tempMinutes > 0) {
            if (output.length() > 0) {
                output = output + ", ";
            }
            output = output + String.format("%sm", tempMinutes);
        }

        if (tempSeconds > 0) {
            if (output.length() > 0) {
                output = output + ", ";
            }
            output = output + String.format("%ss", tempSeconds);
        }

        return output;
    }
}
