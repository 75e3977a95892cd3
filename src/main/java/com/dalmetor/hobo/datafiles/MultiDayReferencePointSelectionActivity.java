/*
 * Lets the user pick a reference point from a data file's differential-pressure channel, first by
 * day and then within a day. onCreate loads the logger data by file name and finds the channel. It
 * asks loggerDataManager to split that channel's points by day, and lists the sorted day keys in
 * an inner adapter that checkmarks the day holding the current choice. Tapping a day opens
 * ReferencePointSelectionActivity, and the index it returns updates selectedIndex,
 * selectedDataPoint and the checkmark. Done returns the chosen point's position in the channel, or
 * -1, as "selected_index". That index and the list scroll state survive recreation through the
 * saved bundle.
 */
package com.dalmetor.hobo.datafiles;

import android.app.ActionBar;
import android.content.Context;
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

import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.dalmetor.hobo.DefaultHoboActivity;
import com.dalmetor.hobo.OnsetUtil;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.commands.ChannelData;
import com.dalmetor.hobo.commands.DataPoint;
import com.dalmetor.hobo.settings.UserPreferences;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class MultiDayReferencePointSelectionActivity extends DefaultHoboActivity
{
    /**
     * Request code that onActivityResult matches to recognise results from the per-day picker.
     */
    private static final int GET_REFERENCE_POINT = 86;
    @InjectView(R.id.reference_point_days_list)
    private ListView multiDatReferencePointList;

    @InjectExtra("datafile_name")
    private String fileName;

    /**
     * Position in diffPresChannel's data point list; a negative value means no point is chosen.
     */
    @InjectExtra("selected_index")
    private int selectedIndex;

    @InjectExtra("serial")
    private String serial;

    @Inject
    private UserPreferences prefManager;

    @Inject
    private LoggerDataManager loggerDataManager;

    private MultiDayReferencePointAdapter adapter;
    /**
     * Currently chosen point, or null; when null the adapter checkmarks the logger data manager's
     * reference time instead.
     */
    private DataPoint selectedDataPoint;
    /**
     * Channel whose points all indices in this class refer to; assigned by the loop in onCreate.
     */
    private ChannelData diffPresChannel;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.multi_day_reference_point_selection);

        ViewGroup rl = (ViewGroup)getLayoutInflater().inflate(R.layout.default_hobo_action_bar, null);
        TextView tv = (TextView)rl.findViewById(R.id.back_button_text);
        tv.setText(R.string.back);
        tv.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });
        TextView actionTitle = (TextView)rl.findViewById(R.id.activity_title);
        actionTitle.setText(R.string.reference_data_points_title);
        TextView done = (TextView)rl.findViewById(R.id.menu_action);
        done.setText(R.string.done);

        done.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Converts the chosen object back to its list position, so the caller receives -1
                // when nothing was chosen.
                int index = selectedDataPoint != null ? diffPresChannel.getDataPoints().indexOf(selectedDataPoint) : -1;
                Intent returnIntent = new Intent();
                returnIntent.putExtra("selected_index", index);
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setCustomView(rl);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        LoggerData theData;
        theData = loggerDataManager.getLoggerData(fileName);
        diffPresChannel = null;
        // Compares the resolved strings rather than resource ids, and stops at the first matching
        // channel.
        for(ChannelData chnData : theData.getChannels())
        {
            if(getString(chnData.getChannelType().getBaseShortName()).equals(getString(R.string.diff_pres_short_name)))
            {
                diffPresChannel = chnData;
                break;
            }
        }

        // On a fresh start the launch extra decides the selection; after recreation the saved
        // index wins, because it includes choices made since launch.
        if(savedInstanceState == null)
        {
            selectedDataPoint = selectedIndex >= 0 ? diffPresChannel.getDataPoints().get(selectedIndex) : null;
        }
        else
        {
            int index = savedInstanceState.getInt("selected_index");
            selectedIndex = index;
            selectedDataPoint = index >= 0 ? diffPresChannel.getDataPoints().get(index) : null;
        }
        // HashMap keys have no order, so the day keys are copied and sorted to list days
        // chronologically.
        HashMap<DateTime, List<DataPoint>> splitData = loggerDataManager.splitChannelDataByDay(diffPresChannel);
        List<DateTime> dates = Lists.newArrayList(splitData.keySet());
        Collections.sort(dates);

        adapter = new MultiDayReferencePointAdapter(dates, this, prefManager);
        // The checkmark follows the user's choice if there is one, otherwise the file's reference
        // time.
        if(selectedDataPoint != null)
        {
            adapter.setChecked(selectedDataPoint.getTime());
        }
        else
        {
            DataPoint diffPres = loggerDataManager.getReferenceTime(fileName);
            adapter.setChecked(diffPres.getTime());
        }
        multiDatReferencePointList.setAdapter(adapter);
        
        multiDatReferencePointList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                DateTime date = adapter.getItem(position);

                Intent referencePointsIntent = new Intent(MultiDayReferencePointSelectionActivity.this, ReferencePointSelectionActivity.class);
                referencePointsIntent.putExtra("serial", serial);
                referencePointsIntent.putExtra("data_date", date);
                referencePointsIntent.putExtra("datafile_name", fileName);
                // selectedIndex is the launch value, the index restored after recreation or the
                // latest index returned by the day picker.
                referencePointsIntent.putExtra("selected_index", selectedIndex);
                startActivityForResult(referencePointsIntent, GET_REFERENCE_POINT);
            }
        });
        // On first launch, scroll to the day that holds the selection or reference time, falling
        // back to the top when that day is not in the list (index -1); after recreation, restore
        // the saved scroll state instead.
        if(savedInstanceState == null)
        {
            DateTime dt = selectedDataPoint != null ? selectedDataPoint.getTime() : loggerDataManager.getReferenceTime(fileName).getTime();
            int index = getSelectedIndex(dt, dates);
            multiDatReferencePointList.setSelection(index >= 0 ? index : 0);
        }
        else
        {
            multiDatReferencePointList.onRestoreInstanceState(savedInstanceState.getParcelable("list_state"));
        }
    }

    /**
     * Maps an instant to its calendar day in the user's chosen time zone and returns that day's
     * position in timeList. The midnight value is built with the default-zone constructor and
     * matched by DateTime.equals, so the day keys must be built the same way. For example, an
     * instant at 02:00 UTC with a UTC-5 selection is 21:00 on the previous local day, so the
     * previous day's midnight is looked up. Returns -1 when no key is equal.
     */
    private int getSelectedIndex(DateTime selectedTime, List<DateTime> timeList)
    {
        DateTime currentTZTime = new DateTime(selectedTime.getMillis(),
            DateTimeZone.forTimeZone(TimeZone.getTimeZone(prefManager.getTimeZoneSelection())));

        DateTime day = new DateTime(currentTZTime.getYear(), currentTZTime.getMonthOfYear(), currentTZTime.getDayOfMonth(), 0, 0);
        return timeList.indexOf(day);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            // The up button behaves like back but adds the slide-out animation.
            case android.R.id.home:
                onBackPressed();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == GET_REFERENCE_POINT)
        {
            // Null data leaves the selection unchanged. A negative index updates selectedIndex but
            // keeps the previous selectedDataPoint and checkmark.
            if(data != null)
            {
                Bundle extras = data.getExtras();
                int index = extras.getInt("selected_index");
                selectedIndex = index;
                if(index >= 0)
                {
                    selectedDataPoint = diffPresChannel.getDataPoints().get(index);
                    adapter.setChecked(selectedDataPoint.getTime());
                }
            }
        }
    }

    /**
     * One row per day key, with a checkmark on the row whose day contains selectedDate, which
     * holds the full instant rather than a day.
     */
    private class MultiDayReferencePointAdapter extends BaseAdapter
    {
        private final List<DateTime> dates;
        private final Context context;
        private final UserPreferences prefManager;
        private DateTime selectedDate;

        public MultiDayReferencePointAdapter(List<DateTime> dates, Context context, UserPreferences prefManager)
        {
            this.dates = dates;
            this.context = context;
            this.prefManager = prefManager;
        }

        public int getCount()
        {
            return dates.size();
        }

        public DateTime getItem(int position)
        {
            return dates.get(position);
        }

        public long getItemId(int position)
        {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            View row;
            // Reuses recycled rows; each bound row's text is rewritten below.
            if(convertView == null)
            {
                LayoutInflater inflater = LayoutInflater.from(context);
                row = inflater.inflate(R.layout.multi_day_reference_point_data, parent, false);
            }
            else
            {
                row = convertView;
            }
            DateTime referencePoint = getItem(position);
            TextView date = (TextView)row.findViewById(R.id.reference_point_date);
            date.setText(OnsetUtil.getFormattedDateWithPattern(referencePoint, TimeZone.getTimeZone(prefManager.getTimeZoneSelection()), "EEE, MMM dd, yyyy"));

            // Finds the selected day as getSelectedIndex does. Only the matching row shows the
            // checkmark and the full timestamp; the other rows show an arrow and hide the value.
            if(selectedDate != null)
            {
                DateTime currentTZTime = new DateTime(selectedDate.getMillis(),
                    DateTimeZone.forTimeZone(TimeZone.getTimeZone(prefManager.getTimeZoneSelection())));

                DateTime day = new DateTime(currentTZTime.getYear(), currentTZTime.getMonthOfYear(), currentTZTime.getDayOfMonth(), 0, 0);
                ImageView imageCheck = (ImageView)row.findViewById(R.id.reference_point_date_check);
                imageCheck.setImageResource(referencePoint.equals(day) ? R.drawable.checkmark : R.drawable.right_arrow_icon);

                TextView value = (TextView)row.findViewById(R.id.reference_point_value);
                value.setVisibility(referencePoint.equals(day) ? View.VISIBLE : View.GONE);
                value.setText(OnsetUtil.getFormattedDateWithPattern(selectedDate, TimeZone.getTimeZone(prefManager.getTimeZoneSelection()), "MM/dd/yyyy HH:mm:ss z"));
            }
            return row;
        }

        /**
         * Stores the instant and redraws every visible row through notifyDataSetChanged, so
         * getView moves the checkmark.
         */
        public void setChecked(DateTime date)
        {
            selectedDate = date;
            notifyDataSetChanged();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saves a list position rather than the object; onCreate turns it back into a DataPoint.
        // -1 means none.
        outState.putInt("selected_index", selectedDataPoint != null ? diffPresChannel.getDataPoints().indexOf(selectedDataPoint) : -1);
        outState.putParcelable("list_state", multiDatReferencePointList.onSaveInstanceState());
    }
}
