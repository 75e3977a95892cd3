/*
 * Shows a read-only detail screen for one logger, received in the "device" intent extra. onCreate
 * builds a custom action bar, opens the injected DeviceStore and fills the label, group, product,
 * serial, location and firmware rows from it. The store stays open until onDestroy closes it. For
 * the MX2001 model it also reads the bottom sensor properties and shows the remote sensor rows
 * through updateBottomSensorViews; for other models it hides them. A stored location is placed in
 * the shared ConfigurationOptions before the location row can open LocationActivity, and convert
 * formats it as degrees, minutes and seconds.
 */
package com.dalmetor.hobo.connect;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.dalmetor.hobo.DefaultHoboActivity;
import com.dalmetor.hobo.DeviceStore;
import com.dalmetor.hobo.HoboBottomBar;
import com.dalmetor.hobo.OnsetUtil;
import com.dalmetor.hobo.ParcelableHoboDevice;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.commands.Model;
import com.dalmetor.hobo.device.config.ConfigurationOptions;
import com.dalmetor.hobo.device.config.LocationActivity;
import com.dalmetor.hobo.device.config.RemoteWaterSensorLoggerProperties;

import java.io.IOException;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class DeviceInfoActivity extends DefaultHoboActivity {

    /**
     * Filled from the launching intent's "device" extra before onCreate runs; every lookup in the
     * store is keyed by it.
     */
    @InjectExtra("device")
    private ParcelableHoboDevice device;

    @Inject
    private DeviceStore store;

    /**
     * Shared configuration state. It carries the current location to LocationActivity, because the
     * intent that starts that screen does not carry it.
     */
    @Inject
    private ConfigurationOptions options;

    @InjectView(R.id.device_info_hobo_bottom_bar_layout)
    private HoboBottomBar bottomBar;

    @InjectView(R.id.label_info)
    private TextView label;
    @InjectView(R.id.group_info)
    private TextView group;
    @InjectView(R.id.serial_info)
    private TextView serial;
    @InjectView(R.id.product_info)
    private TextView product;
    @InjectView(R.id.location_info)
    private TextView locationInfo;
    @InjectView(R.id.firmware_info)
    private TextView firmware;
    @InjectView(R.id.location_link)
    private View location;
    @InjectView(R.id.location_divider)
    private View locationDivider;

    /**
     * These remote sensor views are made visible only for MX2001 devices; for any other model
     * onCreate sets them to GONE.
     */
    @InjectView(R.id.remote_sensor_identification_section)
    private View remoteSensorIdentificationSectionHeader;

    @InjectView(R.id.remote_model_number_row)
    private View remoteModelNumberRow;
    @InjectView(R.id.remote_model_number_value)
    private TextView remoteModelNumberValue;
    @InjectView(R.id.remote_model_number_divider)
    private View remoteModelNumberDivider;

    @InjectView(R.id.remote_serial_number_row)
    private View remoteSerialNumberRow;
    @InjectView(R.id.remote_serial_number_value)
    private TextView remoteSerialNumberValue;
    @InjectView(R.id.remote_serial_number_divider)
    private View remoteSerialNumberDivider;

    @InjectView(R.id.remote_fw_number_row)
    private View remoteFWNumberRow;
    @InjectView(R.id.remote_fw_number_value)
    private TextView remoteFWNumberValue;
    @InjectView(R.id.remote_fw_number_divider)
    private View remoteFWNumberDivider;

    @InjectView(R.id.remote_calibration_date_row)
    private View remoteCalibrationDateRow;
    @InjectView(R.id.remote_calibration_date_value)
    private TextView remoteCalibrationDateValue;
    @InjectView(R.id.remote_calibration_date_divider)
    private View remoteCalibrationDateDivider;

    @InjectView(R.id.remote_range_row)
    private View remoteRangeRow;
    @InjectView(R.id.remote_range_value)
    private TextView remoteRangeValue;

    /**
     * Logger.
     */
    private static final Logger LOG = LoggerFactory.getLogger(DeviceInfoActivity.class);

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.device_info);

        // Note: Inflater is acceptable to pass as null here, since there is no view to inflate into
        final ViewGroup actionBarLayout = (ViewGroup)getLayoutInflater().inflate(
                R.layout.default_hobo_action_bar, null);
        final TextView backButton = (TextView)actionBarLayout.findViewById(R.id.back_button_text);
        backButton.setText(R.string.hobos);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onBackPressed();
            }
        });
        final TextView title = (TextView)actionBarLayout.findViewById(R.id.activity_title);
        title.setText(R.string.hobo_details);
        final TextView menu = (TextView)actionBarLayout.findViewById(R.id.menu_action);
        menu.setText(R.string.hobos);
        // INVISIBLE, unlike GONE, hides the menu text but keeps its space in the custom bar
        // layout.
        menu.setVisibility(View.INVISIBLE);

        // setDisplayOptions replaces every display flag, so it must run before
        // setDisplayHomeAsUpEnabled. In the reverse order the up flag would be cleared again.
        getActionBar().setDisplayOptions(
                ActionBar.DISPLAY_SHOW_CUSTOM
        );
        getActionBar().setCustomView(actionBarLayout);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        bottomBar.registerListeners(R.id.device_list_view_button, this, false, false);
        bottomBar.setDeviceListButtonListener(new BottomBarReturnOnClickListener(this));

        // Opened here and closed only in onDestroy, so every store read in this method and in the
        // listeners comes after this call.
        store.open();

        final String labelName = store.getLabel(device);
        // An empty stored label falls back to the serial number inserted into the
        // serial_number_format string.
        label.setText(labelName.isEmpty() ? String.format(getString(R.string.serial_number_format),
                device.getSerialNumber()) : labelName);
        group.setText(store.getGroupName(device));
        product.setText(device.getModelNumber());
        serial.setText(device.getSerialNumber());

        final Location targetLocation = store.getLocation(device);
        if (targetLocation != null) {
            locationDivider.setVisibility(View.VISIBLE);
            location.setVisibility(View.VISIBLE);
            // Set only when a location exists. Without one the row is GONE and LocationActivity
            // cannot be opened from here.
            options.setCurrentLocation(Optional.of(targetLocation));
            location.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Intent locationActivityIntent = new Intent(DeviceInfoActivity.this, LocationActivity.class);
                    // Passing "connected" as false tells the location screen that it was opened
                    // from stored data and not from a live connection.
                    locationActivityIntent.putExtra("connected", false);
                    startActivity(locationActivityIntent);
                }
            });
            // Coordinates are shown in the form built by convert, with hemisphere letters in place
            // of signs.
            locationInfo.setText(convert(targetLocation.getLatitude(), targetLocation.getLongitude()));
        } else {
            locationDivider.setVisibility(View.GONE);
            location.setVisibility(View.GONE);
        }

        firmware.setText(store.getFirmware(device));

        // Only MX2001 devices have a bottom sensor record; the properties may be null, and
        // updateBottomSensorViews then shows "Unknown" values.
        if (Model.valueOf(device.getModelNumber()) == Model.MX2001) {
            final RemoteWaterSensorLoggerProperties remoteSensorProperties = store.getBottomSensorProperties(device.getSerialNumber());
            updateBottomSensorViews(remoteSensorProperties);
        } else {
            remoteSensorIdentificationSectionHeader.setVisibility(View.GONE);

            remoteModelNumberRow.setVisibility(View.GONE);
            remoteModelNumberDivider.setVisibility(View.GONE);

            remoteSerialNumberRow.setVisibility(View.GONE);
            remoteSerialNumberDivider.setVisibility(View.GONE);

            remoteFWNumberRow.setVisibility(View.GONE);
            remoteFWNumberDivider.setVisibility(View.GONE);

            remoteCalibrationDateRow.setVisibility(View.GONE);
            remoteCalibrationDateDivider.setVisibility(View.GONE);

            remoteRangeRow.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the remote sensor section and fills each of its rows. A null properties object makes
     * every value "Unknown" and leaves the product text as the plain model number.
     */
    private void updateBottomSensorViews(final RemoteWaterSensorLoggerProperties properties) {
        remoteSensorIdentificationSectionHeader.setVisibility(View.VISIBLE);

        if (properties != null) {
            // With properties, the product row becomes the model number and the sensor PID joined
            // by a hyphen, for example model "M" and PID "P" give "M-P".
            product.setText(String.format("%s-%s", device.getModelNumber(), properties.getPID()));
        }

        remoteModelNumberValue.setText(properties == null ? "Unknown" : properties.getPID());
        remoteModelNumberRow.setVisibility(View.VISIBLE);
        remoteModelNumberDivider.setVisibility(View.VISIBLE);

        remoteSerialNumberValue.setText(properties == null ? "Unknown" : String.format("%d", properties.getSerialNumber()));
        remoteSerialNumberRow.setVisibility(View.VISIBLE);
        remoteSerialNumberDivider.setVisibility(View.VISIBLE);

        remoteFWNumberValue.setText(properties == null ? "Unknown" : String.format("%d", properties.getFirmwareRevision()));
        remoteFWNumberRow.setVisibility(View.VISIBLE);
        remoteFWNumberDivider.setVisibility(View.VISIBLE);

        // Dates are printed in the device's default time zone and locale, with the zone shown at
        // the end of the text.
        final DateTimeFormatter formatter = DateTimeFormat.forPattern("MM/dd/yyyy HH:mm:ss z")
                .withZone(DateTimeZone.forTimeZone(TimeZone.getDefault()))
                .withLocale(Locale.getDefault());
        remoteCalibrationDateValue.setText(properties == null ? "Unknown" :
                        properties.getCalibrationTime() == 0 ? "Unknown" : formatter.print(OnsetUtil.REFERENCE_DATE.plusSeconds(properties.getCalibrationTime())));
        // A calibration time of zero counts as never calibrated. Any other value is a count of
        // seconds added to OnsetUtil.REFERENCE_DATE.
        if (properties == null || properties.getCalibrationTime() == 0) {
            // The smaller size applies only to the "Unknown" text; a real date keeps the size set
            // in the layout.
            remoteCalibrationDateValue.setTextSize(18);
            remoteCalibrationDateValue.setText("Unknown");
        } else {
            remoteCalibrationDateValue.setText(formatter.print(OnsetUtil.REFERENCE_DATE.plusSeconds(properties.getCalibrationTime())));
        }

        remoteCalibrationDateRow.setVisibility(View.VISIBLE);
        remoteCalibrationDateDivider.setVisibility(View.VISIBLE);

        remoteRangeValue.setText(properties == null ? "Unknown" : properties.getSensorRange());
        remoteRangeRow.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // True means the item was handled here; items other than home are passed to the
        // superclass, which decides the result.
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button behaves like the back button here.
                onBackPressed();
                // Overrides the exit animation so the screen slides out to the right, in the
                // direction of going back.
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // A failure to close is only logged, since the activity is already being destroyed and
            // cannot react to it.
            store.close();
        } catch (IOException e) {
            LOG.warn("Could not clean up device store", e);
        }
    }

    /**
     * As an inner class it calls the enclosing activity's onBackPressed, so the device list button
     * in the bottom bar acts like the back button.
     */
    public class BottomBarReturnOnClickListener implements View.OnClickListener {

        private final Context parent;

        public BottomBarReturnOnClickListener(final Context inParent) {
            parent = inParent;
        }

        @Override
        public void onClick(final View v) {
            onBackPressed();
        }
    }

    /**
     * @param locationLat latitude in decimal degrees
     * @param locationLong longitude in decimal degrees
     * @return A GPS-formatted string like "36°08'50\" N 86°16'35\" W".
     */
    private String convert(final double locationLat, final double locationLong) {
        // FORMAT_SECONDS gives text in the form degrees:minutes:seconds, where the seconds may
        // carry a fraction and a negative value starts with a minus sign.
        final String latitude = Location.convert(locationLat, Location.FORMAT_SECONDS);
        final String longitude = Location.convert(locationLong, Location.FORMAT_SECONDS);

        // The minus sign sits outside the groups, so the degrees are unsigned and the hemisphere
        // letter carries the sign. The seconds group stops at the decimal point, which drops any
        // fraction of a second.
        final Pattern pattern = Pattern.compile("-?(\\d+):(\\d+):(\\d+)");
        final Matcher latMatcher = pattern.matcher(latitude);
        // When assertions are disabled, a failed find is not caught here, and the group calls
        // below throw IllegalStateException.
        final boolean latMatches = latMatcher.find();
        assert latMatches : "Latitude returned by Location.covert was not the right format";
        final String latDeg = latMatcher.group(1);
        final String latMin = latMatcher.group(2);
        final String latSec = latMatcher.group(3);

        final Matcher longMatcher = pattern.matcher(longitude);
        final boolean longMatches = longMatcher.find();
        assert longMatches : "Longitude returned by Location.convert was not the right format";
        final String longDeg = longMatcher.group(1);
        final String longMin = longMatcher.group(2);
        final String longSec = longMatcher.group(3);

        // For example, latitude 36.1472 converts to "36:8:49.92" and prints as "36°08'49\" N". The
        // letters follow the signs: S for a negative latitude, E for a positive longitude.
        final String locationString = String.format("%2d°%02.0f'%02.0f\" %s %2d°%02.0f'%02.0f\" %s",
                Integer.valueOf(latDeg),
                Double.valueOf(latMin),
                Double.valueOf(latSec),
                locationLat < 0 ? "S" : "N",
                Integer.valueOf(longDeg),
                Double.valueOf(longMin),
                Double.valueOf(longSec),
                locationLong > 0 ? "E" : "W");
        // A latitude of exactly zero prints as N and a longitude of exactly zero prints as W,
        // because the tests are "< 0" and "> 0".
        return locationString;
    }
}
