/*
 * Shows and edits a device's deployment settings (label, group, favorites flag, location,
 * deployment number and, for MX2001 models, water reference level and density) and writes them
 * back to the launch properties and the device store. The label, group, location and water rows
 * open separate activities. Their results come back through onActivityResult, keyed by the
 * request-code constants, and the shown values are then reread from the launch properties.
 * Location comes from an asynchronous Locator lookup that starts on view creation and on each
 * resume, is delivered on the UI thread, and is formatted by convert, which also records the raw
 * coordinates. The device store is opened in onCreate and closed in onDestroy, and save copies the
 * displayed values into the launch properties and the store.
 */
package com.dalmetor.hobo.device.config;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.inject.Inject;
import com.dalmetor.hobo.DeviceLaunchPropertyManager;
import com.dalmetor.hobo.DeviceStore;
import com.dalmetor.hobo.FlurryWrapper;
import com.dalmetor.hobo.ParcelableHoboDevice;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.commands.Model;
import com.dalmetor.hobo.connected.IdleMonitoringActivity;
import com.dalmetor.hobo.device.sensors.DeviceSensorManager;
import com.dalmetor.hobo.device.sensors.Sensor;
import com.dalmetor.hobo.device.sensors.SensorType;
import com.dalmetor.hobo.device.sensors.SensorWaterDepth;
import com.dalmetor.hobo.settings.TSLaunchSettingType;
import com.dalmetor.hobo.settings.UserPreferences;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.fragment.provided.RoboFragment;
import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

/**
 * Form/fragment for setting deployment values on a device. This form
 * holds on to the following deployment properties:
 * <ul>
 * <li>Label</li>
 * <li>Group name</li>
 * <li>Location</li>
 * </ul>
 */
public final class DeploymentInfoFragment extends RoboFragment implements Form {

    private static final Logger LOG = LoggerFactory.getLogger(DeploymentInfoFragment.class);

    /**
     * Request codes passed to startActivityForResult. Each must be distinct, because
     * onActivityResult picks its branch by comparing the returned code against them.
     */
    private static final int LABEL_LABEL = 0;
    private static final int GROUP_LABEL = 1;
    private static final int LOCATION_ACTIVITY = 95;
    private static final int WATER_PARAMETERS_ACTIVITY = 85;

    /**
     * Runs future callbacks on the UI thread of the activity it was built with. The activity is
     * held weakly, so a pending location lookup does not keep a finished activity alive; once the
     * activity has been collected, commands are silently dropped.
     */
    private static final class UiExecutor implements Executor {

        private final WeakReference<Activity> activity;

        private UiExecutor(Activity activity) {
            this.activity = new WeakReference<Activity>(activity);
        }

        public void execute(Runnable command) {
            Activity val = activity.get();
            if (val != null) {
                val.runOnUiThread(command);
            }
        }
    }

    @Inject
    private DeviceLaunchPropertyManager propManager;
    @Inject
    private FlurryWrapper flurry;

    @InjectExtra("device")
    private ParcelableHoboDevice hobo;

    @InjectView(R.id.label_row)
    private View labelRow;
    @InjectView(R.id.group_row)
    private View groupRow;
    @InjectView(R.id.label_value)
    private TextView labelValue;
    @InjectView(R.id.group_value)
    private TextView groupValue;
    /**
     * Raw coordinates of the last fix. They stay NaN until a location arrives, and save writes
     * them as they are when location is entered manually.
     */
    private double locationLat = Double.NaN;
    private double locationLong = Double.NaN;
    /**
     * Favorites state for this device. It is loaded from the store or the saved state in onCreate,
     * changed by the group screen's result, and persisted in save.
     */
    private boolean favoritesFlag;

    @Inject
    private DeviceStore deviceStore;
    @Inject
    private Locator locator;
    @Inject
    private ConfigurationOptions options;
    @Inject
    private UserPreferences prefManager;
    @Inject
    private LocationManager locationManager;
    @Inject
    private DeviceSensorManager sensorManager;
    @InjectView(R.id.location_row)
    private View locationRow;
    @InjectView(R.id.location_value)
    private TextView locationValue;
    @InjectView(R.id.location_divider)
    private View locationDivider;
    @InjectView(R.id.deployment_number_text)
    private TextView deploymentNumber;
    /**
     * Latest fix from the locator. It stays absent until a lookup succeeds with a non-null
     * location, and the location row ignores taps while it is absent.
     */
    private Optional<Location> currentLocation = Optional.absent();

    // MX2001 Views and Data
    @InjectView(R.id.reference_water_level_divider)
    private View waterRefLevelDivider;
    @InjectView(R.id.reference_water_level_row)
    private View waterRefLevelRow;
    @InjectView(R.id.reference_water_level_value)
    private TextView waterRefLevelValue;
    @InjectView(R.id.water_density_divider)
    private View waterDensityDivider;
    @InjectView(R.id.water_density_row)
    private View waterDensityRow;
    @InjectView(R.id.water_density_value)
    private TextView waterDensityValue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Opened here and closed in onDestroy, so the store can be read for the whole fragment
        // lifetime.
        deviceStore.open();
        // A recreated fragment keeps the flag the user may have changed but not yet saved, instead
        // of rereading the stored value.
        if (savedInstanceState == null) {
            favoritesFlag = deviceStore.getFavoriteFlag(hobo);
        }
        else {
            favoritesFlag = savedInstanceState.getBoolean("favorites_flag");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.configure_deployment_info, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Repeats the view setup on every resume, so returning from another activity starts a new
        // location lookup and refreshes the MX2001 rows.
        updateView();
    }

    private void updateView() {
        setupLocation();

        Model hoboModel = Model.valueOf(hobo.getModelNumber());
        if (hoboModel == Model.MX2001) {
            setupMX2001();
        }
    }

    /*
     * location methods
     */
    private void setupLocation() {
        // The location row is shown only when the GPS provider is enabled; otherwise the row and
        // its divider are removed from the layout.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            locationRow.setVisibility(View.VISIBLE);
            locationDivider.setVisibility(View.VISIBLE);
            // Starts an asynchronous lookup; the callback registered below applies the result.
            ListenableFuture<Location> location = locator.lookupLocation();

            locationRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps that come before a fix arrives do nothing.
                    if (currentLocation.isPresent()) {
                        // The fix is handed over through the ConfigurationOptions singleton rather
                        // than the intent. The host, cast to IdleMonitoringActivity, ignores
                        // backgrounding until LOCATION_ACTIVITY returns, and onActivityResult
                        // undoes that.
                        options.setCurrentLocation(currentLocation);
                        Intent intent = new Intent(getActivity(), LocationActivity.class);
                        intent.putExtra("connected", true);
                        LOG.debug("Starting LocationActivity, ignoring background to avoid disconnects due to map load times.");
                        ((IdleMonitoringActivity) getActivity()).ignoreBackground();
                        startActivityForResult(intent, LOCATION_ACTIVITY);
                    }
                }
            });
            FutureCallback<Location> locationCallback = new FutureCallback<Location>() {
                @Override
                public void onSuccess(Location result) {
                    // A null result means there is no last known location. The row then shows the
                    // unavailable text and currentLocation becomes absent, so taps do nothing.
                    locationValue.setText(result != null ? convert(result) : getString(R.string.location_unavailable));
                    currentLocation = Optional.fromNullable(result);
                    if (result != null) {
                        locationLat = result.getLatitude();
                        locationLong = result.getLongitude();
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    // On failure, currentLocation is left unchanged, so a fix from an earlier
                    // lookup still makes the row tappable.
                    locationValue.setText(getString(R.string.location_unavailable));
                }
            };
            // Callbacks go through UiExecutor because they touch views and the future may complete
            // on another thread.
            Futures.addCallback(location, locationCallback, new UiExecutor(getActivity()));
        }
        else {
            locationRow.setVisibility(View.GONE);
            locationDivider.setVisibility(View.GONE);
        }
    }

    /**
     * Updates the Water Reference Level and Water Density settings within the form views.
     */
    public void setupMX2001() {
        // The water rows need both an enabled differential-pressure sensor and a logging mode
        // other than statistics-only; if either check fails, all four are hidden.
        Sensor waterLevelSensor = sensorManager.getSensorByType(hobo.getSerialNumber(), SensorType.DIFFERENTIAL_PRESSURE);
        LoggerLaunchProperties p = propManager.getLaunchProperties(hobo.getSerialNumber());

        if (waterLevelSensor.isSensorEnabled() && p.getLoggingMode() != LoggerLaunchProperties.LoggingModeOptions.LOG_STATS_ONLY) {
            waterRefLevelDivider.setVisibility(View.VISIBLE);
            waterRefLevelRow.setVisibility(View.VISIBLE);
            waterDensityDivider.setVisibility(View.VISIBLE);
            waterDensityRow.setVisibility(View.VISIBLE);

            // The cast requires the WATER_DEPTH sensor to be a SensorWaterDepth.
            SensorWaterDepth depth = (SensorWaterDepth) sensorManager.getSensorByType(hobo.getSerialNumber(),
                                        SensorType.WATER_DEPTH);

            // Uses grouping and three decimals in the default locale; for example, 1234.5 in SI
            // shows as "1,234.500" followed by the meters abbreviation.
            waterRefLevelValue.setText(String.format("%,.3f%s",
                                    depth.getReferenceWaterLevel(),
                                    depth.isReferenceWaterLevelUnitSI() ? getString(R.string.meters_abrv) : getString(R.string.feet_abrv)));
            // When the density is derived, a fixed resource string replaces the numeric value.
            waterDensityValue.setText((depth.hasDerivedWaterDensity()) ? getString(R.string.water_density_temp) :
                                            String.format("%,.3f%s",
                                                depth.getWaterDensity(),
                                                depth.isWaterDensityUnitSI() ?
                                                        getString(R.string.water_density_si_units) : getString(R.string.water_density_us_units)));

            // One listener is shared by the rows. It opens the water parameters screen in
            // configuring mode, and that screen's result runs setupMX2001 again so the new values
            // show.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent waterParameters = new Intent(getActivity(), WaterParametersActivity.class);
                    waterParameters.putExtra("serial", hobo.getSerialNumber());
                    waterParameters.putExtra("configuring", true);
                    waterParameters.putExtra("updating", false);
                    waterParameters.putExtra("datafile", false);
                    waterParameters.putExtra("low_battery", false);
                    waterParameters.putExtra("datafile_name", "");
                    startActivityForResult(waterParameters, WATER_PARAMETERS_ACTIVITY);
                }
            };
            waterRefLevelRow.setOnClickListener(listener);
            waterDensityDivider.setOnClickListener(listener);
            waterDensityRow.setOnClickListener(listener);
        }
        else {
            waterRefLevelDivider.setVisibility(View.GONE);
            waterRefLevelRow.setVisibility(View.GONE);
            waterDensityDivider.setVisibility(View.GONE);
            waterDensityRow.setVisibility(View.GONE);
        }
    }

    /**
     * Converts a depth in meters to feet when siUnits is false; for example, 2.0 becomes 6.56168.
     * SI input is returned unchanged.
     */
    private float scaledWaterDepthInProperUnits(float scaledWaterDepth, boolean siUnits) {
        float dispDepth;
        if (siUnits) {
            dispDepth = scaledWaterDepth;
        }
        else {
            // meters to feet
            dispDepth = scaledWaterDepth * 3.28084F;
        }
        return dispDepth;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Label and group are shown from the launch properties on each start, and later edits
        // return through onActivityResult.
        LoggerLaunchProperties props = propManager.getLaunchProperties(hobo.getSerialNumber());

        labelValue.setText(props.getLoggerLabel());
        labelRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent labelIntent = new Intent(getActivity(), LabelActivity.class);
                labelIntent.putExtra("device", hobo);
                startActivityForResult(labelIntent, LABEL_LABEL);
            }
        });

        groupValue.setText(props.getGroupName());
        groupRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent groupIntent = new Intent(getActivity(), GroupActivity.class);
                groupIntent.putExtra("device", hobo);
                // Passes the current, possibly unsaved, favorites flag so the group screen starts
                // from it.
                groupIntent.putExtra("favorites_flag", favoritesFlag);
                startActivityForResult(groupIntent, GROUP_LABEL);
            }
        });

        deploymentNumber.setText(String.valueOf(props.getDeploymentNumber()));
        // Shows the last fix if there is one, otherwise a searching message until the lookup
        // callback replaces it. Calling convert also refreshes locationLat and locationLong.
        locationValue.setText(currentLocation.isPresent() ? convert(currentLocation.get()) : getString(R.string.location_searching));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with onCreate so that an unsaved favorites flag survives recreation.
        outState.putBoolean("favorites_flag", favoritesFlag);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // An IOException on close is logged, not rethrown, so destruction carries on.
            deviceStore.close();
        } catch (IOException e) {
            LOG.warn("Could not clean up device store", e);
        }
    }

    /**
     * Label and group are read back from the displayed text, so save persists whatever the views
     * show.
     */
    public String getLabel() {
        return labelValue.getText().toString();
    }

    public String getGroupName() {
        return groupValue.getText().toString();
    }

    public double getLocationLat() {
        return locationLat;
    }

    public double getLocationLong() {
        return locationLong;
    }

    @Override
    public boolean validate() {
        // Returns true, so the check at the start of save never throws.
        return true;
    }

    @Override
    public void save() {
        if (!validate()) {
            throw new IllegalStateException("The form was not validated prior to saving");
        }

        // The launch properties are updated in place from the displayed values.
        LoggerLaunchProperties props = propManager.getLaunchProperties(hobo.getSerialNumber());
        props.setLoggerLabel(getLabel());
        String group = getGroupName();
        // A group equal to the empty placeholder string is not written to the launch properties,
        // but the device store below still receives it.
        if (!group.equals(getString(R.string.empty))) {
            props.setGroupName(group);
        }

        // Coordinates are copied only when the launch setting is not automatic; if no fix has
        // arrived, they are NaN.
        boolean locationAutomatic = prefManager.getLaunchSettingType() == TSLaunchSettingType.AUTOMATICALLY ? true : false;
        if (!locationAutomatic) {
            props.setLocationLatitude(getLocationLat());
            props.setLocationLongitude(getLocationLong());
        }

        // The store is opened again before writing; it is closed only in onDestroy.
        deviceStore.open();
        deviceStore.updateFavoriteFlag(hobo, favoritesFlag);
        // An analytics event carrying the serial number is logged each time a favorite device is
        // saved, not only when the flag changes.
        if (favoritesFlag) {
            Map<String, String> params = new HashMap<String, String>();
            params.put(getString(R.string.Param_Serial_Number),
                    String.format(getString(R.string.Param_Serial_Number_Format), hobo.getSerialNumber()));
            flurry.logEventWithParams(getString(R.string.Event_Added_To_Favorites), params);
        }
        deviceStore.updateGroupName(hobo, group);
        deviceStore.updateLabel(hobo, getLabel());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result refreshes from the launch properties whatever the result code; the returned
        // intent is read only for the group's favorites flag.
        LoggerLaunchProperties props = propManager.getLaunchProperties(hobo.getSerialNumber());
        if (requestCode == LABEL_LABEL) {
            labelValue.setText(props.getLoggerLabel());
        }
        else if (requestCode == GROUP_LABEL) {
            groupValue.setText(props.getGroupName());
            if (data != null) {
                favoritesFlag = data.getExtras().getBoolean("favorites_flag");
            }
        }
        else if (requestCode == LOCATION_ACTIVITY) {
            LOG.debug("Returning from LocationActivity, monitoring background again.");
            ((IdleMonitoringActivity) getActivity()).stopIgnoringBackground();
        }
        else if (requestCode == WATER_PARAMETERS_ACTIVITY) {
            // Reloads the water rows so values edited in WaterParametersActivity appear.
            setupMX2001();
        }
    }

    @SuppressLint("DefaultLocale")
    private String convert(Location location) {
        // Side effect: stores the raw coordinates, so each display refresh also updates what save
        // writes.
        locationLat = location.getLatitude();
        locationLong = location.getLongitude();
        // FORMAT_SECONDS gives degrees, minutes and fractional seconds separated by colons, with a
        // leading minus for negative values.
        String latitude = Location.convert(locationLat, Location.FORMAT_SECONDS);
        String longitude = Location.convert(locationLong, Location.FORMAT_SECONDS);

        String latDegrees;
        String latMinutes;
        String latSeconds;
        String longDegrees;
        String longMinutes;
        String longSeconds;

        // The minus sign sits outside the groups; the hemisphere letters below come from the signs.
        Pattern pattern = Pattern.compile("-?(\\d+):(\\d+):(\\d+)");
        // The third group stops at the first non-digit, so fractional seconds are cut off rather
        // than rounded; for example, -33.8568 converts to "-33:51:24.48" and yields 33, 51 and 24.
        Matcher matcher = pattern.matcher(latitude);

        boolean latMatches = matcher.find();
        // Assertions are normally disabled on Android, so a format that doesn't match surfaces as
        // an IllegalStateException from group().
        assert latMatches : "Latitude returned by Location.covert was not the right format";
        latDegrees = matcher.group(1);
        latMinutes = matcher.group(2);
        latSeconds = matcher.group(3);

        matcher = pattern.matcher(longitude);
        boolean longMatches = matcher.find();
        assert longMatches : "Longitude returned by Location.convert was not the right format";
        longDegrees = matcher.group(1);
        longMinutes = matcher.group(2);
        longSeconds = matcher.group(3);

        // The example above renders as 33°51'24" S. The hemisphere comes from the sign, so exactly
        // zero gives N for latitude but W for longitude.
        return String.format("%2d\u00b0%02.0f'%02.0f\" %s %2d\u00b0%02.0f'%02.0f\" %s",
                Integer.valueOf(latDegrees), Double.valueOf(latMinutes), Double.valueOf(latSeconds), locationLat < 0 ? "S" : "N",  // latitude
                Integer.valueOf(longDegrees),Double.valueOf(longMinutes),Double.valueOf(longSeconds), locationLong > 0 ? "E" : "W"          // longitude
        );
    }
}
