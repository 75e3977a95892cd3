/*
 * Builds a LoggerUpload describing one logger, found by serial number, from its launch properties,
 * its sensor list and the user's saved units. generateLoggerUpload pairs a hardware block with a
 * config block. The config block gathers logging, alarm, start and stop settings, remote sensor
 * heads and a per-channel sensor list, each made by its own private generator. Every generator
 * reads the same launch properties fetched in the constructor, and mode names and unit labels are
 * resolved as text through the Context's string resources. Limits and thresholds the user entered
 * in saved units are converted to SI before upload.
 */
package com.dalmetor.hobo.api;

import android.content.Context;

import com.google.common.collect.Lists;
import com.dalmetor.hobo.DeviceLaunchPropertyManager;
import com.dalmetor.hobo.OnsetUtil;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.ValueUnits;
import com.dalmetor.hobo.api.pojos.AlarmSettingsJson;
import com.dalmetor.hobo.api.pojos.AlarmsJson;
import com.dalmetor.hobo.api.pojos.AltitudeCalibrationJson;
import com.dalmetor.hobo.api.pojos.BurstJson;
import com.dalmetor.hobo.api.pojos.ConfigJson;
import com.dalmetor.hobo.api.pojos.HardwareJson;
import com.dalmetor.hobo.api.pojos.LoggerUpload;
import com.dalmetor.hobo.api.pojos.LoggingIntervalJson;
import com.dalmetor.hobo.api.pojos.LoggingSettingsJson;
import com.dalmetor.hobo.api.pojos.SensorHeadsJson;
import com.dalmetor.hobo.api.pojos.SensorUploadJson;
import com.dalmetor.hobo.api.pojos.StartSettingsJson;
import com.dalmetor.hobo.api.pojos.StopSettingsJson;
import com.dalmetor.hobo.api.pojos.WaterLevelJson;
import com.dalmetor.hobo.commands.Model;
import com.dalmetor.hobo.device.config.LoggerLaunchProperties;
import com.dalmetor.hobo.device.config.LoggingInterval;
import com.dalmetor.hobo.device.config.RemoteWaterSensorLoggerProperties;
import com.dalmetor.hobo.device.sensors.DeviceSensorManager;
import com.dalmetor.hobo.device.sensors.Sensor;
import com.dalmetor.hobo.device.sensors.SensorCarbonDioxide;
import com.dalmetor.hobo.device.sensors.SensorSID;
import com.dalmetor.hobo.device.sensors.SensorType;
import com.dalmetor.hobo.device.sensors.SensorWaterDepth;
import com.dalmetor.hobo.device.sensors.sensors.battery.BasicBattery;
import com.dalmetor.hobo.settings.UserPreferences;

import java.util.List;

import java8.util.Optional;

public class LoggerUploadHelper {
    /**
     * Channel serial format: the logger serial, a dash, then the channel number, e.g. logger "S1"
     * and channel 3 give "S1-3".
     */
    private static final String SENSOR_SERIAL_FORAT = "%s-%d";

    private final LoggerLaunchProperties launchProperties;
    private final String serialNumber;
    private final DeviceLaunchPropertyManager devicePropertyManager;
    private final DeviceSensorManager sensorManager;
    private final UserPreferences userPreferences;
    private final Context context;

    public LoggerUploadHelper(final String serialNumber, final DeviceLaunchPropertyManager devicePropertyManager,
                              final DeviceSensorManager sensorManager, final UserPreferences userPreferences,
                              final Context context) {
        this.serialNumber = serialNumber;
        this.devicePropertyManager = devicePropertyManager;
        this.sensorManager = sensorManager;
        this.userPreferences = userPreferences;
        this.context = context;

        // Looked up once here and read by every generate method, so the manager must already hold
        // properties for this serial when the helper is built.
        launchProperties = devicePropertyManager.getLaunchProperties(serialNumber);
    }

    public LoggerUpload generateLoggerUpload() {
        // Each call rebuilds both blocks from the held properties and the current sensor list.
        LoggerUpload upload = new LoggerUpload(generateHardwareJson(), generateConfigJson());

        return upload;
    }

    private HardwareJson generateHardwareJson() {
        HardwareJson hardware = new HardwareJson(launchProperties.getModelNameString(),
                launchProperties.getSerialNumber(), launchProperties.getFirmwareVersionString());

        return hardware;
    }

    private ConfigJson generateConfigJson() {
        double currentLatitude = launchProperties.getLocationLatitude();
        double currentLongitude = launchProperties.getLocationLongitude();
        String loggerLabel = launchProperties.getLoggerLabel();
        // This local takes the serial from the launch properties and shadows, within this method,
        // the serial given to the constructor.
        String serialNumber = launchProperties.getSerialNumber();
        Integer deploymentNumber = launchProperties.getDeploymentNumber();
        Boolean gatewayLogger = launchProperties.isGatewayLogger();
        Boolean displayingMetricUnits = launchProperties.isDisplayingMetricUnits();
        Boolean lcdIsOff = launchProperties.isLcdIsOff();
        Float startBatteryValue = (float)launchProperties.getStartBatteryValue();

        // Each axis is checked on its own: a NaN latitude with a valid longitude sends 1001 and
        // the real longitude.
        currentLatitude = Double.isNaN(currentLatitude) ? 1001 : currentLatitude;
        currentLongitude = Double.isNaN(currentLongitude) ? 1001 : currentLongitude;

        // Java evaluates arguments left to right, so the sub-generators run in the order listed;
        // the configure date is printed with the shared upload date format.
        ConfigJson config = new ConfigJson(loggerLabel, serialNumber, deploymentNumber, gatewayLogger,
                displayingMetricUnits, lcdIsOff, startBatteryValue, currentLatitude, currentLongitude,
                OnsetUtil.DATE_UPLOAD_FORMAT.print(launchProperties.getConfigureDate()), launchProperties.getTimeZoneName(),
                launchProperties.getTimeZoneOffset(), launchProperties.isTimeZoneDST(), launchProperties.getLauncherName(),
                launchProperties.getGroupName(), generateLoggingSettings(), generateAlarmSettings(),
                generateStartSettings(), generateStopSettings(), generateSensorHeads(), generateSensors());

        return config;
    }

    private LoggingSettingsJson generateLoggingSettings() {

        // The logging mode is sent as the text of its string resource rather than as the enum
        // value.
        return new LoggingSettingsJson(context.getString(launchProperties.getLoggingMode().getLookupCode()),
                launchProperties.isLogAverageValue(), launchProperties.isLogMaximumValue(), launchProperties.isLogMinimumValue(),
                launchProperties.isLogStdDevValue(), launchProperties.getSamplingInterval(), generateLoggingIntervals());

    }

    private List<LoggingIntervalJson> generateLoggingIntervals() {
        List<LoggingIntervalJson> intervalList = Lists.newArrayList();

        // Intervals are numbered from 1 in the upload, so list index 0 becomes interval 1; an
        // empty interval list gives an empty list.
        for (int intervalNumber = 0; intervalNumber < launchProperties.getLoggingIntervals().size(); intervalNumber ++) {
            LoggingInterval interval = launchProperties.getLoggingIntervals().get(intervalNumber);

            LoggingIntervalJson intervalJson = new LoggingIntervalJson(interval.getLoggingInterval(),
                    interval.getNumberOfSamples(), intervalNumber+1);

            intervalList.add(intervalJson);
        }

        return intervalList;
    }

    private AlarmSettingsJson generateAlarmSettings() {

        // Returns null when the sensor manager reports no alarms for this logger, so the config
        // then carries no alarm block.
        if(!sensorManager.doesLoggerHaveAlarms(serialNumber)) { return null; }

        AlarmSettingsJson json = new AlarmSettingsJson(launchProperties.isChirpOnAlarm(),
                context.getString(launchProperties.getMaintainAlarmOptions().getLookupCode()));

        return json;
    }

    private StartSettingsJson generateStartSettings() {
        Optional<String> startDate;
        Optional<Integer> startAfterElapsed;

        // Only the field that matches the start option is filled: a date for START_ON_DATE_TIME,
        // seconds for START_AFTER_ELAPSED, and both stay empty for any other option.
        if(launchProperties.getStartOptions() == LoggerLaunchProperties.StartLoggingOptions.START_ON_DATE_TIME) {
            startDate = Optional.of(OnsetUtil.DATE_UPLOAD_FORMAT.print(launchProperties.getStartDate()));
        }
        else {
            startDate = Optional.empty();
        }

        if(launchProperties.getStartOptions() == LoggerLaunchProperties.StartLoggingOptions.START_AFTER_ELAPSED) {
            startAfterElapsed = Optional.of(launchProperties.getStartAfterElapsedTime());
        }
        else {
            startAfterElapsed = Optional.empty();
        }

        // The Optionals are unwrapped to null here, so unused start fields reach the JSON object
        // as null.
        StartSettingsJson json = new StartSettingsJson(context.getString(launchProperties.getStartOptions().getLookupCode()),
                startDate.orElse(null), startAfterElapsed.orElse(null), launchProperties.isRestartWithButton());

        return json;
    }

    private StopSettingsJson generateStopSettings() {
        Optional<Integer> stopAfterSeconds;
        Optional<String> stopOnDate;

        // Same scheme as the start settings: only the field matching the stop option is set and
        // the other is null.
        if(launchProperties.getStopOptions() == LoggerLaunchProperties.StopLoggingOptions.STOP_AFTER_ELAPSED) {
            stopAfterSeconds = Optional.of(launchProperties.getStopAfterElapsedTime());
        }
        else {
            stopAfterSeconds = Optional.empty();
        }

        if(launchProperties.getStopOptions() == LoggerLaunchProperties.StopLoggingOptions.STOP_ON_DATE_TIME) {
            stopOnDate = Optional.of(OnsetUtil.DATE_UPLOAD_FORMAT.print(launchProperties.getStopDate()));
        }
        else {
            stopOnDate = Optional.empty();
        }

        StopSettingsJson json = new StopSettingsJson(context.getString(launchProperties.getStopOptions().getLookupCode()),
                launchProperties.isWrapWhenFull(), stopAfterSeconds.orElse(null), stopOnDate.orElse(null),
                launchProperties.isStopWithButton());

        return json;
    }

    private List<SensorHeadsJson> generateSensorHeads() {
        List<SensorHeadsJson> sensorHeads = Lists.newArrayList();

        // A product ID that matches no model gives an empty Optional, and then no sensor head is
        // added.
        Optional<Model> model = Model.findByPid(launchProperties.getProductID());

        // Only an MX2001 gets a sensor head entry, built from the remote sensor properties for
        // this serial; for every other model the list stays empty.
        model.filter(m -> m == Model.MX2001)
                .ifPresent(mx2001 -> {
                    RemoteWaterSensorLoggerProperties remoteSensorProperties = devicePropertyManager
                            .getRemoteSensorProperties(serialNumber);
                    // The serial becomes a string by concatenation, the firmware revision is cut
                    // to an int before the same conversion, and the calibration time counts
                    // seconds after OnsetUtil.REFERENCE_DATE before it is printed as an upload
                    // date.
                    sensorHeads.add(new SensorHeadsJson(remoteSensorProperties.getSerialNumber() + "",
                            (int) remoteSensorProperties.getFirmwareRevision() + "",
                            remoteSensorProperties.getSensorRange(),
                            OnsetUtil.DATE_UPLOAD_FORMAT.print(OnsetUtil.REFERENCE_DATE.plusSeconds(remoteSensorProperties.getCalibrationTime()))));
                });

        return sensorHeads;
    }

    private List<SensorUploadJson> generateSensors() {
        List<SensorUploadJson> sensorUploadJsonList = Lists.newArrayList();
        // Each flag turns true once an enabled sensor of that kind is seen; after the loop they
        // decide which derived channels are appended.
        boolean hasTempSensor = false;
        boolean hasRHSensor = false;
        boolean hasDiffPressSensor = false;
        boolean hasAbsPressSensor = false;

        // Water depth is held back and appended last because its enabled value depends on whether
        // a differential pressure sensor was found; if several water depth sensors appear, only
        // the last is kept.
        Optional<Sensor> waterDepthSensor = Optional.empty();

        for(Sensor sensor : sensorManager.getSensorList(launchProperties.getSerialNumber())) {
            if(sensor instanceof BasicBattery) {
                continue; //Skip the battery sensor as it does not get uploaded.
            }
            if(sensor.getSensorType() == SensorType.WATER_DEPTH) {
                waterDepthSensor = Optional.of(sensor);
                continue;
            }

            sensorUploadJsonList.add(generateSensor(sensor));

            // Disabled sensors are still uploaded but never set these flags.
            hasTempSensor = hasTempSensor ||
                    ((isTempSensor(sensor.getSensorType()) && sensor.isSensorEnabled()) ? true : false);

            hasRHSensor = hasRHSensor ||
                    ((isRHSensor(sensor.getSensorType()) && sensor.isSensorEnabled()) ? true : false);

            hasDiffPressSensor = hasDiffPressSensor ||
                    ((sensor.getSensorType() == SensorType.DIFFERENTIAL_PRESSURE && sensor.isSensorEnabled()) ? true : false);

            hasAbsPressSensor = hasAbsPressSensor ||
                    ((sensor.getSensorType() == SensorType.ABSOLUTE_PRESSURE && sensor.isSensorEnabled()) ? true : false);
        }

        // Dewpoint needs an enabled temperature sensor and an enabled RH sensor; it goes on
        // channel 5 when the model is MX1102 and on channel 4 otherwise.
        if(hasTempSensor && hasRHSensor) {
            int dewpointChannel = Model.valueOf(launchProperties.getModelNameString()) == Model.MX1102 ? 5 : 4;
            sensorUploadJsonList.add(generateDerivedSensor(SensorSID.DEWPOINT, SensorType.DEWPOINT, dewpointChannel));
        }

        // The barometric pressure channel needs both an enabled differential and an enabled
        // absolute pressure sensor, and always uses channel 6.
        if(hasDiffPressSensor && hasAbsPressSensor) {
            sensorUploadJsonList.add(generateDerivedSensor(SensorSID.BARO_PRESSURE, SensorType.BARO_PRES, 6));
        }

        // The water depth channel counts as enabled only if an enabled differential pressure
        // sensor was seen, e.g. a present but disabled one gives false.
        if(waterDepthSensor.isPresent()) {
            sensorUploadJsonList.add(generateWaterDepth((SensorWaterDepth)waterDepthSensor.get(), hasDiffPressSensor));
        }

        // Order: real channels in sensor manager order, then dewpoint, barometric pressure and
        // water depth when each is present.
        return sensorUploadJsonList;
    }

    private SensorUploadJson generateSensor(final Sensor sensor) {
        Optional<BurstJson> burst;
        Optional<AlarmsJson> alarms;
        Optional<AltitudeCalibrationJson> altitudeCalibration;

        // Burst limits are attached to every sensor, but only in burst logging mode.
        if(launchProperties.getLoggingMode() == LoggerLaunchProperties.LoggingModeOptions.LOG_CURRENT_WITH_BURST) {
            burst = Optional.of(generateBurst(sensor));
        }
        else {
            burst = Optional.empty();
        }

        // The alarm block is left out unless the low or high alarm is enabled.
        if(!sensor.isLowAlarmEnabled() && !sensor.isHighAlarmEnabled()) {
            alarms = Optional.empty();
        }
        else {
            alarms = Optional.of(generateAlarms(sensor));
        }

        // Only carbon dioxide sensors carry altitude calibration; the cast assumes that type is
        // always a SensorCarbonDioxide.
        if(sensor.getSensorType() == SensorType.CARBON_DIOXIDE) {
            altitudeCalibration = Optional.of(generateAltitudeCalibration((SensorCarbonDioxide)sensor));
        }
        else {
            altitudeCalibration = Optional.empty();
        }

        // pH channels are sent as enabled whatever their own flag says; every other channel uses
        // the sensor's enabled flag.
        SensorUploadJson sensorUploadJson = new SensorUploadJson(sensor.getSensorRealNumber(), (int) sensor.getSensorSelected(),
                String.format(SENSOR_SERIAL_FORAT, launchProperties.getSerialNumber(), sensor.getSensorRealNumber()),
                context.getString(sensor.getSensorType().getMeasurementType()), isSensorDerived(sensor.getSensorType()),
                sensor.isSensorEnabled() || sensor.getSensorType() == SensorType.PH,
                burst.orElse(null), alarms.orElse(null), altitudeCalibration.orElse(null));

        return sensorUploadJson;
    }

    /**
     * The types sent with the derived flag set; the water depth and derived-channel builders also
     * set that flag directly.
     */
    private boolean isSensorDerived(SensorType sensorType) {
        return sensorType == SensorType.DEWPOINT || sensorType == SensorType.BARO_PRES ||
                 sensorType == SensorType.WATER_DEPTH;
    }

    /**
     * A derived channel has no physical sensor: the SID supplies the selected value, the channel
     * number also forms the serial suffix, and it is always marked derived and enabled.
     */
    private SensorUploadJson generateDerivedSensor(SensorSID sid, SensorType sensorType, int channelNumber) {
        SensorUploadJson json = new SensorUploadJson(channelNumber, (int) sid.sid(), String.format(SENSOR_SERIAL_FORAT,
                launchProperties.getSerialNumber(), channelNumber), context.getString(sensorType.getMeasurementType()),
                true, true);

        return json;
    }

    /**
     * Marked derived, with the enabled value supplied by the caller and a water level block
     * attached.
     */
    private SensorUploadJson generateWaterDepth(SensorWaterDepth baseSensor, boolean enabled) {
        SensorUploadJson json = new SensorUploadJson(baseSensor.getSensorRealNumber(), (int) baseSensor.getSensorSelected(),
                String.format(SENSOR_SERIAL_FORAT, launchProperties.getSerialNumber(), baseSensor.getSensorRealNumber()),
                context.getString(baseSensor.getSensorType().getMeasurementType()), true, enabled,
                generateWaterLevel(baseSensor));

        return json;
    }

    /**
     * Temperature types that, when enabled, count toward adding the dewpoint channel.
     */
    private boolean isTempSensor(SensorType sensorType) {
        return sensorType == SensorType.THERMISTOR || sensorType == SensorType.CXTRANSPORT_THERMISTOR ||
                sensorType == SensorType.SI7051_THERMISTOR || sensorType == SensorType.WATER_THERMISTOR;
    }

    /**
     * RH types that, when enabled, count toward adding the dewpoint channel.
     */
    private boolean isRHSensor(SensorType sensorType) {
        return sensorType == SensorType.RH_SENSIRION_SHT31 || sensorType == SensorType.RH_SENSIRION_SHT75 ||
                sensorType == SensorType.GE_CHIPCAP2_RH;
    }

    /**
     * A disabled limit is sent as 0, while an enabled one is converted from the user's saved units
     * to SI.
     */
    private BurstJson generateBurst(final Sensor sensor) {
        BurstJson burst = new BurstJson(sensor.isBurstLowLimitEnabled(), sensor.isBurstHighLimitEnabled(),
                sensor.isBurstLowLimitEnabled() ? sensor.convertBetweenUnits(
                        sensor.getBurstLowLimitRealValue(), userPreferences.getSavedUnits(), ValueUnits.SI) : 0d,
                sensor.isBurstHighLimitEnabled() ? sensor.convertBetweenUnits(
                        sensor.getBurstHighLimitRealValue(), userPreferences.getSavedUnits(), ValueUnits.SI) : 0d);

        return burst;
    }

    /**
     * Unlike burst limits, a disabled alarm threshold is sent as null; OnsetUtil turns the trip
     * delay in seconds into a sample count using the model and the launch properties.
     */
    private AlarmsJson generateAlarms(final Sensor sensor) {
        AlarmsJson alarms = new AlarmsJson(sensor.isLowAlarmEnabled(), sensor.isHighAlarmEnabled(),
                sensor.isLowAlarmEnabled() ? (double) sensor.convertBetweenUnits(
                        sensor.getLowAlarmRealValue(), userPreferences.getSavedUnits(), ValueUnits.SI) : null,
                sensor.isHighAlarmEnabled() ? (double) sensor.convertBetweenUnits(
                        sensor.getHighAlarmRealValue(), userPreferences.getSavedUnits(), ValueUnits.SI) : null,
                OnsetUtil.getNumberSamplesBeforeAlarmTrips(sensor.getSecondsBeforeAlarmTrips(),
                        Model.valueOf(launchProperties.getModelNameString()), launchProperties),
                context.getString(sensor.getTripAlarmAction().getLookupCode()));

        return alarms;
    }

    /**
     * Compensation is sent as 0 when disabled; the unit label is meters for SI units and feet
     * otherwise, and the calibration option is sent as resource text.
     */
    private AltitudeCalibrationJson generateAltitudeCalibration(final SensorCarbonDioxide sensor) {
        AltitudeCalibrationJson altitudeCalibration = new AltitudeCalibrationJson(
                sensor.isAltitudeCompensationEnabled(),
                sensor.isAltitudeCompensationEnabled() ? sensor.getAltitudeCompensation() : 0d,
                context.getString(sensor.getAltitudeCompensationUnits() == ValueUnits.SI ? R.string.upload_meters : R.string.upload_feet),
                context.getString(sensor.getCalibration().getLookupCode()));

        return altitudeCalibration;
    }

    /**
     * The reference time is the configure date plus the sensor's offset in seconds; labels are
     * meters or feet and kg/m3 or lb/ft3, chosen by each SI flag.
     */
    private WaterLevelJson generateWaterLevel(final SensorWaterDepth sensor) {
        WaterLevelJson waterLevel = new WaterLevelJson(sensor.getReferenceWaterLevel(),
                context.getString(sensor.isReferenceWaterLevelUnitSI() ? R.string.upload_meters : R.string.upload_feet),
                OnsetUtil.DATE_UPLOAD_FORMAT.print(launchProperties.getConfigureDate().plusSeconds(sensor.getReferenceWaterLevelTime())),
                sensor.getWaterDensity(),
                context.getString(sensor.isWaterDensityUnitSI() ? R.string.upload_kgm3 : R.string.upload_lbft3));

        return waterLevel;
    }
}
