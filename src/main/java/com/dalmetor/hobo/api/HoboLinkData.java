/*
 * Turns one logger's launch settings, sensor list, recorded readings and events into a single
 * OnsetWebServiceProtos.GPBDevice message for upload. getGPBDevice builds the device, and
 * configurationBuilder fans out to small helpers that map launch enums to protobuf enums and build
 * the interval, statistics, sensor and event lists. processMinMaxResults should run before
 * getGPBDevice: the min/max range it stores makes sensorDataPoints and events leave out readings
 * and events that fall inside that range, and while no range is stored everything is sent.
 * sensors() changes shared state as it runs, inserting disabled sensors into
 * parsingSensorCollection and clearing the enabled flag of every listed sensor in stats-only mode.
 */
package com.dalmetor.hobo.api;

import com.google.common.collect.Lists;
import com.onset.rest.gpb.OnsetWebServiceProtos;
import com.dalmetor.hobo.OnsetUtil;
import com.dalmetor.hobo.ValueUnits;
import com.dalmetor.hobo.commands.ChannelData;
import com.dalmetor.hobo.commands.DataPoint;
import com.dalmetor.hobo.commands.EventDataPoint;
import com.dalmetor.hobo.commands.Model;
import com.dalmetor.hobo.datafiles.LoggerData;
import com.dalmetor.hobo.device.config.LoggerLaunchProperties;
import com.dalmetor.hobo.device.config.LoggingInterval;
import com.dalmetor.hobo.device.config.RemoteWaterSensorLoggerProperties;
import com.dalmetor.hobo.device.sensors.DeviceSensorManager;
import com.dalmetor.hobo.device.sensors.Sensor;
import com.dalmetor.hobo.device.sensors.SensorCarbonDioxide;
import com.dalmetor.hobo.device.sensors.SensorType;
import com.dalmetor.hobo.device.sensors.SensorWaterDepth;
import com.dalmetor.hobo.settings.UserPreferences;

import java.util.List;

import java8.util.Optional;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the inputs for one logger and builds the protobuf device from them on demand, using the
 * optional min/max result to filter out readings and events that fall inside its range.
 */
public class HoboLinkData {

    private static final Logger LOG = LoggerFactory.getLogger( HoboLinkData.class );

    private final LoggerLaunchProperties launchProperties;
    private final RemoteWaterSensorLoggerProperties remoteWaterSensorLoggerProperties;
    private final LoggerData loggerData;
    /**
     * A private copy of the caller's sensor list. sensors() inserts disabled sensors into it, so
     * the caller's list is never changed.
     */
    private final List<Sensor> parsingSensorCollection;
    /**
     * Stays null until processMinMaxResults receives a READINGS_FOUND result. While it is null,
     * every reading and event goes into the message.
     */
    private OnsetWebServiceProtos.GPBSearchMinMaxReadingTimeResult minMaxResult;
    private final DeviceSensorManager sensorManager;
    private final UserPreferences userPreferences;
    /**
     * Resolved once from the model name string and passed to OnsetUtil when alarmBuilder turns
     * alarm seconds into a sample count.
     */
    private final Model model;

    public HoboLinkData( final LoggerLaunchProperties launchProperties,
                  final RemoteWaterSensorLoggerProperties remoteWaterSensorLoggerProperties,
                  final LoggerData loggerData, final List<Sensor> parsingSensorCollection,
                  final DeviceSensorManager sensorManager, final UserPreferences userPreferences ) {
        this.launchProperties = launchProperties;
        this.remoteWaterSensorLoggerProperties = remoteWaterSensorLoggerProperties;
        this.loggerData = loggerData;
        // Copied because sensors() adds entries by index. Editing the caller's list in place would
        // change their view of the sensors.
        this.parsingSensorCollection = Lists.newArrayList( parsingSensorCollection );
        this.sensorManager = sensorManager;
        this.userPreferences = userPreferences;
        this.model = Model.valueOf( launchProperties.getModelNameString() );
    }

    public boolean isGatewayLogger() { return loggerData.isGatewayLogger(); }

    public String serial() { return launchProperties.getSerialNumber(); }

    /**
     * Converts the launch start date, not the configure date, to seconds with
     * OnsetUtil.secondsSinceProtoDate. configurationBuilder uses getConfigureDate for the
     * configuration timestamp instead.
     */
    public long configureDate() {
        return OnsetUtil.secondsSinceProtoDate( launchProperties.getStartDate() );
    }

    /**
     * Stores the result only when readings were found. Any other result type only logs, and a
     * range stored by an earlier call is kept.
     */
    public void processMinMaxResults( OnsetWebServiceProtos.GPBSearchMinMaxReadingTimeResult minMaxResult ) {

        LOG.debug( "MinMaxResult | ResultType: {}", minMaxResult.getResultType() );

        if( minMaxResult.getResultType().equals(
                OnsetWebServiceProtos.GPBSearchMinMaxReadingTimeResult.ResultType.READINGS_FOUND ) ) {

            // From here on, sensorDataPoints and events drop items whose times fall inside this
            // result's data or event range.
            this.minMaxResult = minMaxResult;

            LOG.debug( "MinMaxResult - Data | MIN: {} | MAX: {}",
                     dateStringForTimestamp( this.minMaxResult.getDataMinTimestamp() ),
                     dateStringForTimestamp( this.minMaxResult.getDataMaxTimestamp() ) );
            LOG.debug( "MinMaxResult - Event | MIN: {} | MAX: {}",
                    dateStringForTimestamp( this.minMaxResult.getEventMinTimestamp() ),
                    dateStringForTimestamp( this.minMaxResult.getEventMaxTimestamp() ) );
        }
        else {
            // The start date is formatted with a 12-hour pattern that has no AM/PM marker, so it
            // only serves as a rough log label.
            LOG.debug( "No Min/Max readings found for {} @ {}", launchProperties.getSerialNumber(),
                    launchProperties.getStartDate().toString( "MM/dd/yy hh:mm:ss" ) );
        }
    }

    /**
     * Builds the complete message in one pass. Because the sensor step changes shared state, each
     * call inserts the disabled sensors into parsingSensorCollection again.
     */
    public OnsetWebServiceProtos.GPBDevice getGPBDevice() {

        return OnsetWebServiceProtos.GPBDevice.newBuilder()
            .setSerialNumber( launchProperties.getSerialNumber() )
            .setModel( launchProperties.getModelNameString() )
            .setProductName( getProductName() )
            .setFirmwareVersion( firmwareString() )
            .setDeviceConfiguration( configurationBuilder() )
            .build();
    }

    /**
     * Returns the configuration as a builder so getGPBDevice can attach it. Optional parts are
     * added only when their conditions hold, and sensors and events are added last.
     */
    private OnsetWebServiceProtos.GPBConfiguration.Builder configurationBuilder() {


        // Start date is sent as seconds only for START_ON_DATE_TIME and as 0 otherwise. Sampling
        // interval is sent as 0 in LOG_CURRENT_VALUE mode. Configuration timestamp comes from
        // getConfigureDate, not from the start date.
        OnsetWebServiceProtos.GPBConfiguration.Builder configBuilder =
            OnsetWebServiceProtos.GPBConfiguration.newBuilder()
                .setConfigurationLabel( launchProperties.getLoggerLabel() )
                .setConfigurationNumber( launchProperties.getDeploymentNumber() )
                .setConfigurationTimestamp(
                    OnsetUtil.secondsSinceProtoDate( launchProperties.getConfigureDate() ) )
                .setTimezone( launchProperties.getTimeZoneName() )
                .setTimezoneOffset( launchProperties.getTimeZoneOffset() )
                .setIsTimezoneDstAtConfigureTime( launchProperties.isTimeZoneDST() )
                .setLcdIsOff( launchProperties.isLcdIsOff() )
                .setDisplayMetricOnLcd( launchProperties.isDisplayingMetricUnits() )
                .setBatteryVoltageAtConfigureTime( launchProperties.getStartBatteryValue() )
                .addAllIntervals( allIntervals() )
                .setIsWrapWhenFull( launchProperties.isWrapWhenFull() )
                .setIsStopWithButton( launchProperties.isStopWithButton() )
                .setAllowButtonRestart( launchProperties.isRestartWithButton() )
                .setIsChirpOnAlarm( launchProperties.isChirpOnAlarm() )
                .setStartLoggingOption( startLoggingOption() )
                .setStartAfterElapsedTime( launchProperties.getDelayValue() )
                .setStartDate( launchProperties.getStartOptions() ==
                    LoggerLaunchProperties.StartLoggingOptions.START_ON_DATE_TIME ?
                        OnsetUtil.secondsSinceProtoDate( launchProperties.getStartDate() ) :
                        0L )
                .setLoggingMode( loggingMode() )
                .setStopLoggingTemporalOption( stopLoggingOption() )
                .setStopAfterElapsedTime( stopAfterElapsedTime() )
                .setMaintainAlarmsUntil( maintainAlarmsUntil() )
                .setSamplingInterval( launchProperties.getLoggingMode() !=
                        LoggerLaunchProperties.LoggingModeOptions.LOG_CURRENT_VALUE ?
                    launchProperties.getSamplingInterval() :
                        0L )
                .setLaunchAgent( launchProperties.getLauncherName() );

        // The group name is set only when it is non-null and non-empty. Otherwise the field stays
        // unset.
        if( launchProperties.getGroupName() != null && launchProperties.getGroupName().length() > 0 )
            configBuilder.setGroupName( launchProperties.getGroupName() );


        // NaN in either coordinate means there is no location, so the location message is added
        // only when both values are numbers.
        if( !Double.isNaN( launchProperties.getLocationLatitude() ) &&
            !Double.isNaN( launchProperties.getLocationLongitude() ) )
                configBuilder.setLocation( locationBuilder() );

        // Statistics flags are sent only in the two modes that record statistics. In every other
        // mode the field stays unset.
        if( launchProperties.getLoggingMode() ==
            LoggerLaunchProperties.LoggingModeOptions.LOG_CURRENT_AND_STATS ||
            launchProperties.getLoggingMode() ==
            LoggerLaunchProperties.LoggingModeOptions.LOG_STATS_ONLY )
                configBuilder.setStatisticsOptions( statsBuilder() );


        // Only an MX2001 with remote water sensor properties gets a sensor device block.
        // firmwareString applies the same test to add its suffix.
        if( Model.valueOf( launchProperties.getModelNameString() ) == Model.MX2001 &&
            remoteWaterSensorLoggerProperties != null )
                configBuilder.setSensorDevice( sensorDevice() );

        // sensors() runs before events(), and it inserts disabled sensors into
        // parsingSensorCollection and may clear sensor enabled flags.
        configBuilder.addAllSensors( sensors() )
                     .addAllEvents( events() );

        return configBuilder;
    }

    /**
     * Appends "-P" and the remote sensor's firmware revision under the same MX2001 condition used
     * in configurationBuilder. For example, a version string "1.2" with revision 5 gives "1.2-P5".
     */
    private String firmwareString() {

        StringBuilder fwStringBuilder = new StringBuilder();

        fwStringBuilder.append( launchProperties.getFirmwareVersionString() );
        if( Model.valueOf( launchProperties.getModelNameString() ) == Model.MX2001 &&
            remoteWaterSensorLoggerProperties != null )
                fwStringBuilder.append( "-P" )
                               .append( remoteWaterSensorLoggerProperties.getFirmwareRevision() );

        return fwStringBuilder.toString();
    }

    /**
     * Sort order is the 1-based list position, so two intervals get sort orders 1 and 2.
     */
    private Iterable<OnsetWebServiceProtos.GPBLoggingInterval> allIntervals() {

        List<OnsetWebServiceProtos.GPBLoggingInterval> loggingIntervals = Lists.newArrayList();
        for( int i = 0; i < launchProperties.getLoggingIntervals().size(); i++ ) {
            LoggingInterval interval = launchProperties.getLoggingIntervals().get( i );
            final OnsetWebServiceProtos.GPBLoggingInterval.Builder builder =
                    OnsetWebServiceProtos.GPBLoggingInterval.newBuilder()
                    .setSortOrder( i + 1 )
                    .setLoggingIntervalSeconds( interval.getLoggingInterval() );
            // The sample count is set only when it is positive. A count of 0 or less leaves the
            // field unset.
            if( interval.getNumberOfSamples() > 0 )
                builder.setNumberOfSamples( interval.getNumberOfSamples() );
            loggingIntervals.add( builder.build() );
        }
        return loggingIntervals;
    }

    /**
     * Called only after configurationBuilder has checked that both coordinates are not NaN.
     */
    private OnsetWebServiceProtos.GPBLocation.Builder locationBuilder() {

        return OnsetWebServiceProtos.GPBLocation.newBuilder()
            .setLatitude( launchProperties.getLocationLatitude() )
            .setLongitude( launchProperties.getLocationLongitude() );
    }

    /**
     * Maps each launch start option to its protobuf value. Any option not listed, the immediate
     * start among them, becomes START_NOW.
     */
    private OnsetWebServiceProtos.GPBConfiguration.GPBStartLoggingOption startLoggingOption() {

        OnsetWebServiceProtos.GPBConfiguration.GPBStartLoggingOption option;
        switch( launchProperties.getStartOptions() ) {
            case START_ON_INTERVAL:
                option = OnsetWebServiceProtos.GPBConfiguration.GPBStartLoggingOption.START_ON_INTERVAL;
                break;
            case START_ON_BUTTON_PUSH:
                option = OnsetWebServiceProtos.GPBConfiguration.GPBStartLoggingOption.START_ON_BUTTON_PUSH;
                break;
            case START_AFTER_ELAPSED:
                option = OnsetWebServiceProtos.GPBConfiguration.GPBStartLoggingOption.START_AFTER_ELAPSED_TIME;
                break;
            case START_ON_DATE_TIME:
                option = OnsetWebServiceProtos.GPBConfiguration.GPBStartLoggingOption.START_ON_DATE_TIME;
                break;
            default:
                option = OnsetWebServiceProtos.GPBConfiguration.GPBStartLoggingOption.START_NOW;
                break;
        }
        return option;
    }

    /**
     * Maps each logging mode to its protobuf value. LOG_CURRENT_VALUE and any unlisted mode fall
     * to the default.
     */
    private OnsetWebServiceProtos.GPBConfiguration.GPBLoggingModeOption loggingMode() {

        OnsetWebServiceProtos.GPBConfiguration.GPBLoggingModeOption option;
        switch( launchProperties.getLoggingMode() ) {
            case LOG_CURRENT_AND_STATS:
                option = OnsetWebServiceProtos.GPBConfiguration.GPBLoggingModeOption.LOG_CURRENT_AND_STATISTICS;
                break;
            case LOG_CURRENT_WITH_BURST:
                option = OnsetWebServiceProtos.GPBConfiguration.GPBLoggingModeOption.LOG_CURRENT_WITH_BURST;
                break;
            case LOG_STATS_ONLY:
                option = OnsetWebServiceProtos.GPBConfiguration.GPBLoggingModeOption.LOG_STATISTICS_ONLY;
                break;
            default:
                option = OnsetWebServiceProtos.GPBConfiguration.GPBLoggingModeOption.LOG_CURRENT_VALUE;
                break;
        }
        return option;
    }

    /**
     * Only elapsed-time and date-time stops have protobuf values. Every other stop option is sent
     * as STOP_TEMPORAL_OPTION_NONE.
     */
    private OnsetWebServiceProtos.GPBConfiguration.GPBStopLoggingTemporalOption stopLoggingOption() {

        OnsetWebServiceProtos.GPBConfiguration.GPBStopLoggingTemporalOption option;
        switch( launchProperties.getStopOptions() ) {
            case STOP_AFTER_ELAPSED:
                option = OnsetWebServiceProtos.GPBConfiguration.GPBStopLoggingTemporalOption.STOP_AFTER_ELAPSED_TIME;
                break;
            case STOP_ON_DATE_TIME:
                option = OnsetWebServiceProtos.GPBConfiguration.GPBStopLoggingTemporalOption.STOP_ON_DATE_TIME;
                break;
            default:
                option = OnsetWebServiceProtos.GPBConfiguration.GPBStopLoggingTemporalOption.STOP_TEMPORAL_OPTION_NONE;
                break;
        }
        return option;
    }

    /**
     * The same field carries two meanings: the elapsed duration for STOP_AFTER_ELAPSED, or the
     * stop date in seconds for STOP_ON_DATE_TIME. For any other stop option it is 0.
     */
    private long stopAfterElapsedTime() {

        long l;
        switch( launchProperties.getStopOptions() ) {
            case STOP_AFTER_ELAPSED:
                l = launchProperties.getStopAfterElapsedTime();
                break;
            case STOP_ON_DATE_TIME:
                l = OnsetUtil.secondsSinceProtoDate( launchProperties.getStopDate() );
                break;
            default:
                l = 0L;
                break;
        }
        return l;
    }

    /**
     * Copies the four statistics flags as they are. This is called only in the stats logging
     * modes.
     */
    private OnsetWebServiceProtos.GPBStatisticsOptions.Builder statsBuilder() {


        return OnsetWebServiceProtos.GPBStatisticsOptions.newBuilder()
            .setLogMaxValue( launchProperties.isLogMaximumValue() )
            .setLogMinValue( launchProperties.isLogMinimumValue() )
            .setLogAverageValue( launchProperties.isLogAverageValue() )
            .setLogStdDevValue( launchProperties.isLogStdDevValue() );
    }

    /**
     * Button-push and relaunch clearing map directly. Every other option means the alarm clears
     * when the sensor is back within its limits.
     */
    private OnsetWebServiceProtos.GPBConfiguration.GPBMaintainAlarmsUntilOption maintainAlarmsUntil() {

        OnsetWebServiceProtos.GPBConfiguration.GPBMaintainAlarmsUntilOption option;
        switch( launchProperties.getMaintainAlarmOptions() ) {
            case CLEAR_BY_BUTTON_PUSH:
                option = OnsetWebServiceProtos.GPBConfiguration.GPBMaintainAlarmsUntilOption.ALARM_CLEARED_ON_BUTTON_PUSH;
                break;
            case CLEAR_BY_RELAUNCH:
                option = OnsetWebServiceProtos.GPBConfiguration.GPBMaintainAlarmsUntilOption.ALARM_CLEARED_BY_RECONFIGURE;
                break;
            default:
                option = OnsetWebServiceProtos.GPBConfiguration.GPBMaintainAlarmsUntilOption.ALARM_CLEARED_WHEN_SENSOR_WITHIN_LIMITS;
                break;
        }
        return option;
    }

    /**
     * Converts the numeric serial and the short firmware revision to strings. The stored
     * calibration time is shifted by OnsetUtil.secondsIn2000(), so a stored value of 100 is sent
     * as 100 plus that count.
     */
    private OnsetWebServiceProtos.GPBSensorDevice.Builder sensorDevice() {

        return OnsetWebServiceProtos.GPBSensorDevice.newBuilder()
            .setSensorSerialNumber( Integer.toString( remoteWaterSensorLoggerProperties.getSerialNumber() ) )
            .setSensorProductId( remoteWaterSensorLoggerProperties.getModelNumber() )
            .setSensorRange( remoteWaterSensorLoggerProperties.getSensorRange() )
            .setCalibrationTime( remoteWaterSensorLoggerProperties.getCalibrationTime() + OnsetUtil.secondsIn2000() )
            .setSensorFirmwareVersion( Short.toString( remoteWaterSensorLoggerProperties.getFirmwareRevision() ) );
    }

    /**
     * First restores the disabled sensors into the parsing list at their original positions. It
     * then builds one GPBSensor per entry, handing logger data channels only to enabled sensors.
     */
    private Iterable<OnsetWebServiceProtos.GPBSensor> sensors() {

        List<OnsetWebServiceProtos.GPBSensor> sensors = Lists.newArrayList();

        // This is the full sensor list for the serial number, disabled sensors included. The
        // parsing list may hold only enabled ones.
        List<Sensor> originalSensorList = sensorManager.getSensorList( launchProperties.getSerialNumber() );

        int i;
        for(i = 0; i < originalSensorList.size(); i++) {
            final Sensor sensor = originalSensorList.get(i);
            // In stats-only mode every listed sensor object is marked disabled, and this change
            // remains visible to everything else that holds these sensors.
            if (launchProperties.getLoggingMode() == LoggerLaunchProperties.LoggingModeOptions.LOG_STATS_ONLY) { //Disable sensors if needed
                sensor.setSensorEnabled(false);
            }
            // Insertion goes in ascending order, so positions line up. For example, with the
            // original list [A, B, C] where only B is disabled and the parsing list [A, C], B is
            // inserted at 1, giving [A, B, C].
            if (!sensor.isSensorEnabled()) { //Put the unused sensors back at their original position
                parsingSensorCollection.add(i, sensor);
            }
        }

        // Counts only enabled sensors, so the k-th enabled sensor reads loggerData channel k. With
        // [A, B(disabled), C], A reads channel 0 and C reads channel 1.
        int channelIndex = 0;
        for( i = 0; i < parsingSensorCollection.size(); i++ ) {
            final Sensor sensor = parsingSensorCollection.get( i );
            OnsetWebServiceProtos.GPBSensor.Builder sensorBuilder =
                OnsetWebServiceProtos.GPBSensor.newBuilder()
                .setProductName( sensor.getSensorName() )
                .setSid( sensorSid( sensor ) )
                .setChannelNumber( sensor.getSensorRealNumber() )
                .setAlarmConfig( alarmBuilder( sensor ) )
                .setDataType( sensorDataType( sensor ) )
                .setIsEnabled( sensor.isSensorEnabled() )
                .setSensorId( sensor.getSensorSelected() );

            if( sensor.isSensorEnabled() ) {
                // channelIndex advances only here, which keeps the channel numbering free of gaps
                // from disabled sensors.
                sensorBuilder.addAllSensorData( sensorDataPoints( sensor, channelIndex ) );
                channelIndex++;
            }

            // Burst limits are attached only in burst logging mode.
            if( launchProperties.getLoggingMode() ==
                LoggerLaunchProperties.LoggingModeOptions.LOG_CURRENT_WITH_BURST )
                    sensorBuilder.setBurstConfig( burstBuilder( sensor ) );

            // Statistics channels (min, max, avg, std dev) carry no calibration config
            if( sensor.getSensorType() == SensorType.CARBON_DIOXIDE ) {
                // For a CO2 sensor, any stats type outside these four is a value channel, and
                // sensorDataType reports it as NORMAL, so it gets the calibration block.
                if( sensor.getSensorStatsType() != 8 &&
                    sensor.getSensorStatsType() != 4 &&
                    sensor.getSensorStatsType() != 2 &&
                    sensor.getSensorStatsType() != 1 ) {
                    // The cast requires every sensor typed CARBON_DIOXIDE to be a
                    // SensorCarbonDioxide instance. Any other object would throw
                    // ClassCastException.
                    sensorBuilder.setCo2CalibrationConfig(
                        co2SensorBuilder( SensorCarbonDioxide.class.cast( sensor ) )
                    );
                }
            }

            // In the same way, a WATER_DEPTH sensor must be a SensorWaterDepth for this cast to
            // work.
            if( sensor.getSensorType() == SensorType.WATER_DEPTH )
                sensorBuilder.setWaterLevelConfig(
                        refWaterLevelBuilder( SensorWaterDepth.class.cast( sensor ) ) );

            sensors.add( sensorBuilder.build() );
        }

        return sensors;
    }

    /**
     * The generated forNumber returns null for a number with no matching constant, so an unknown
     * selected sensor id becomes NO_VALUE_SID.
     */
    private OnsetWebServiceProtos.GPBSensor.GPBSensorID sensorSid( final Sensor sensor ) {

        Optional<OnsetWebServiceProtos.GPBSensor.GPBSensorID> gpbSensorID =
            Optional.ofNullable( OnsetWebServiceProtos.GPBSensor.GPBSensorID.forNumber( sensor.getSensorSelected() ) );

        return gpbSensorID.orElse( OnsetWebServiceProtos.GPBSensor.GPBSensorID.NO_VALUE_SID );
    }

    /**
     * Limits are converted from the user's saved units to SI. A disabled limit is sent as 0, and
     * the two ternaries are just written in opposite order.
     */
    private OnsetWebServiceProtos.GPBSensorBurstConfig.Builder burstBuilder( final Sensor sensor ) {

        return OnsetWebServiceProtos.GPBSensorBurstConfig.newBuilder()
            .setIsLowLimitEnabled( sensor.isBurstLowLimitEnabled() )
            .setIsHighLimitEnabled( sensor.isBurstHighLimitEnabled() )
            .setLowLimit( !sensor.isBurstLowLimitEnabled() ? 0 :
                sensor.convertBetweenUnits(
                        sensor.getBurstLowLimitRealValue(),
                        userPreferences.getSavedUnits(), ValueUnits.SI ) )
            .setHighLimit( sensor.isBurstHighLimitEnabled() ?
                sensor.convertBetweenUnits(
                        sensor.getBurstHighLimitRealValue(),
                        userPreferences.getSavedUnits(), ValueUnits.SI ) : 0 );
    }

    /**
     * The trip delay is sent as a sample count that OnsetUtil derives from the seconds, the model
     * and the launch settings. Limits go to SI, or to 0 when disabled, and any trip action other
     * than consecutive is sent as CUMULATIVE.
     */
    private OnsetWebServiceProtos.GPBSensorAlarmConfig.Builder alarmBuilder( final Sensor sensor ) {

        return OnsetWebServiceProtos.GPBSensorAlarmConfig.newBuilder()
            .setIsLowLimitEnabled( sensor.isLowAlarmEnabled() )
            .setIsHighLimitEnabled( sensor.isHighAlarmEnabled() )
            .setNumSamplesBeforeAlarmTrips( OnsetUtil.getNumberSamplesBeforeAlarmTrips(
                                                sensor.getSecondsBeforeAlarmTrips(), model,
                                                launchProperties ) )
            .setLowLimit( !sensor.isLowAlarmEnabled() ? 0 :
                sensor.convertBetweenUnits( sensor.getLowAlarmRealValue(),
                        userPreferences.getSavedUnits(), ValueUnits.SI ) )
            .setHighLimit( sensor.isHighAlarmEnabled() ?
                sensor.convertBetweenUnits( sensor.getHighAlarmRealValue(),
                        userPreferences.getSavedUnits(), ValueUnits.SI ) : 0 )
            .setAlarmTripActionType( sensor.getTripAlarmAction() ==
                Sensor.TripAlarmAction.TRIP_ALARM_CONSECUTIVE ?
                OnsetWebServiceProtos.GPBSensorAlarmConfig.GPBAlarmTripActionType.CONSECUTIVE :
                OnsetWebServiceProtos.GPBSensorAlarmConfig.GPBAlarmTripActionType.CUMULATIVE );
    }

    /**
     * The altitude number is sent as stored, without conversion. The units string tells the
     * receiver how to read it: "METERS" for SI, "FEET" otherwise.
     */
    private OnsetWebServiceProtos.GPBCO2SensorCalibrationConfig.Builder co2SensorBuilder( final SensorCarbonDioxide sensor ) {

        return OnsetWebServiceProtos.GPBCO2SensorCalibrationConfig.newBuilder()
            .setIsAltitudeCompEnabled( sensor.isAltitudeCompensationEnabled() )
            .setAltitudeUnits( sensor.getAltitudeCompensationUnits() == ValueUnits.SI ? "METERS" : "FEET" )
            .setAltitude( sensor.getAltitudeCompensation() )
            .setCalibrationOption( calibrationOption( sensor ) );
    }

    /**
     * BOTH maps to AUTOMANUAL, AUTO maps to AUTO, and any other setting is sent as MANUAL.
     */
    private OnsetWebServiceProtos.GPBCO2SensorCalibrationConfig.GPBCalibrationOption
                                                calibrationOption( SensorCarbonDioxide sensor ) {

        OnsetWebServiceProtos.GPBCO2SensorCalibrationConfig.GPBCalibrationOption option;
        switch( sensor.getCalibration() ) {
            case BOTH:
                option = OnsetWebServiceProtos.GPBCO2SensorCalibrationConfig.GPBCalibrationOption.AUTOMANUAL;
                break;
            case AUTO:
                option = OnsetWebServiceProtos.GPBCO2SensorCalibrationConfig.GPBCalibrationOption.AUTO;
                break;
            default:
                option = OnsetWebServiceProtos.GPBCO2SensorCalibrationConfig.GPBCalibrationOption.MANUAL;
                break;
        }
        return option;
    }

    /**
     * Level, time and density are sent as stored. The two unit enums, chosen from the sensor's SI
     * flags, say which units those numbers are in.
     */
    private OnsetWebServiceProtos.GPBSensorReferenceWaterLevelConfig.Builder
                                                refWaterLevelBuilder( final SensorWaterDepth sensor ) {

        return OnsetWebServiceProtos.GPBSensorReferenceWaterLevelConfig.newBuilder()
            .setReferenceWaterLevel( sensor.getReferenceWaterLevel() )
            .setReferenceWaterLevelTime( sensor.getReferenceWaterLevelTime() )
            .setWaterDensity( sensor.getWaterDensity() )
            .setReferenceWaterLevelUnitOfMeasure( sensor.isReferenceWaterLevelUnitSI() ?
                OnsetWebServiceProtos.GPBSensorReferenceWaterLevelConfig.ReferenceWaterLevelUnitOfMeasure.METERS_WATER_LEVEL :
                OnsetWebServiceProtos.GPBSensorReferenceWaterLevelConfig.ReferenceWaterLevelUnitOfMeasure.FEET_WATER_LEVEL )
            .setWaterDensityUnitOfMeasure( sensor.isWaterDensityUnitSI() ?
                OnsetWebServiceProtos.GPBSensorReferenceWaterLevelConfig.WaterDensityUnitOfMeasure.KG_M_WATER_DENSITY :
                OnsetWebServiceProtos.GPBSensorReferenceWaterLevelConfig.WaterDensityUnitOfMeasure.LB_FT_WATER_DENSITY );
    }

    /**
     * Derived sensor types are checked first, so a dewpoint sensor with stats type 2 is reported
     * as DERIVED, not AVG. Any stats value outside the four listed gives NORMAL.
     */
    private OnsetWebServiceProtos.GPBSensor.GPBSensorDataType sensorDataType( final Sensor sensor ) {

        // Stats types: 2 = average, 8 = minimum, 4 = maximum, 1 = standard deviation
        return sensor.getSensorType() == SensorType.DEWPOINT ||
                   sensor.getSensorType() == SensorType.BARO_PRES ||
                   sensor.getSensorType() == SensorType.WATER_DEPTH ?
                        OnsetWebServiceProtos.GPBSensor.GPBSensorDataType.DERIVED :
               sensor.getSensorStatsType() == 2 ?
                        OnsetWebServiceProtos.GPBSensor.GPBSensorDataType.AVG :
               sensor.getSensorStatsType() == 8 ?
                        OnsetWebServiceProtos.GPBSensor.GPBSensorDataType.MIN :
               sensor.getSensorStatsType() == 4 ?
                        OnsetWebServiceProtos.GPBSensor.GPBSensorDataType.MAX :
               sensor.getSensorStatsType() == 1 ?
                        OnsetWebServiceProtos.GPBSensor.GPBSensorDataType.STDDEV :
               OnsetWebServiceProtos.GPBSensor.GPBSensorDataType.NORMAL;
    }

    /**
     * Returns an empty list for a disabled sensor. Otherwise it reads the channel at channelIndex
     * and converts each kept reading to SI, with its time in seconds.
     */
    private Iterable<OnsetWebServiceProtos.GPBSensorData> sensorDataPoints( final Sensor sensor,
                                                                            int channelIndex ) {

        List<OnsetWebServiceProtos.GPBSensorData> dataPoints = Lists.newArrayList();

        if( sensor.isSensorEnabled() ) {

           ChannelData channel = loggerData.getChannels().get( channelIndex );

           for( DataPoint dataPoint : channel.getDataPoints() ) {

               // The && binds tighter than ||, so a point is kept when no range is stored or when
               // it lies outside the range. With a data range of 1000 to 2000, a point at 1500 is
               // dropped and one at 2500 is kept.
               if( minMaxResult != null &&
                   dataTimestampIsOutsideMinMaxRange(
                           OnsetUtil.secondsSinceProtoDate( dataPoint.getTime() ) ) ||
                   minMaxResult == null ) {

                   dataPoints.add(
                       OnsetWebServiceProtos.GPBSensorData.newBuilder()
                           .setValue( sensor.convertBetweenUnits( (float) dataPoint.getResult(),
                                   userPreferences.getSavedUnits(), ValueUnits.SI ) )
                           .setTime( OnsetUtil.secondsSinceProtoDate( dataPoint.getTime() ) )
                           .build()
                   );
               }
           }
        }
        return dataPoints;
    }

    /**
     * Builds one GPBEvent per logger event, after skipping some event codes and the events inside
     * the stored event range.
     */
    private Iterable<OnsetWebServiceProtos.GPBEvent> events() {

        List<OnsetWebServiceProtos.GPBEvent> events = Lists.newArrayList();

        for( EventDataPoint event : loggerData.getEvents() ) {

            // Parsed as code 15 OR (subcode 1 AND not starting on button push). Code 15 is always
            // skipped, and subcode 1 is kept only for button-push starts.
            if( event.getEventCode() == 15 ||
                event.getEventSubCode() == 1 &&
                launchProperties.getStartOptions() !=
                LoggerLaunchProperties.StartLoggingOptions.START_ON_BUTTON_PUSH )
                    continue;

            // Same keep rule as for readings, but this one is checked against the event bounds.
            if( minMaxResult != null &&
                eventTimestampIsOutsideMinMaxRange(
                        OnsetUtil.secondsSinceProtoDate( event.getEventTimeStamp() ) ) ||
                minMaxResult == null ) {

                // The SI value is sent unless it is NaN, in which case the raw numeric value is
                // used.
                OnsetWebServiceProtos.GPBEvent.Builder eventBuilder =
                    OnsetWebServiceProtos.GPBEvent.newBuilder()
                        .setEventCode( event.getEventCode() )
                        .setTime( OnsetUtil.secondsSinceProtoDate( event.getEventTimeStamp() ) )
                        .setEventValue( Double.isNaN( event.getSiNumericValue() ) ?
                                            event.getNumericValue() : event.getSiNumericValue() );

                // The subcode is set only for event code 14.
                if( event.getEventCode() == 14 )
                    eventBuilder.setEventSubcode( event.getEventSubCode() );

                // For subcode 46, a numeric value of 1 is labelled "In" and anything else "Out".
                // The checks at 530 and 533 cannot both match one event.
                if( event.getEventSubCode() == 46 )
                    eventBuilder.setEventValueString( event.getNumericValue() == 1 ? "In" : "Out" );

                // Subcodes 51 and 75 carry their text in the event's special value.
                if( event.getEventSubCode() == 51 || event.getEventSubCode() == 75 )
                    eventBuilder.setEventValueString( event.getEventSpecialValue() );

                events.add( eventBuilder.build() );
            }
        }

        return events;
    }

    /**
     * Used only for debug logging. It adds the seconds, narrowed to int, to
     * OnsetUtil.PROTOBUF_TIMESTAMP_DATE and formats the result in the JVM's default zone.
     */
    private String dateStringForTimestamp( long timestamp ) {

        return new DateTime( OnsetUtil.PROTOBUF_TIMESTAMP_DATE.plusSeconds( (int) timestamp ),
                             DateTimeZone.getDefault() ).toString( "MM/dd/yy hh:mm:ss" );
    }

    /**
     * Returns true when either data bound is missing, so everything is kept. Otherwise only
     * strictly outside times return true: with a min of 1000, a time of 1000 is dropped and 999 is
     * kept.
     */
    private boolean dataTimestampIsOutsideMinMaxRange( final long timestampSeconds ) {
        return !minMaxResult.hasDataMaxTimestamp() ||
               !minMaxResult.hasDataMinTimestamp() ||
                timestampSeconds > minMaxResult.getDataMaxTimestamp() ||
                timestampSeconds < minMaxResult.getDataMinTimestamp();
    }

    /**
     * Returns true when the result lacks either data-bound flag. Otherwise it compares against the
     * event min and max, with equal times counting as inside.
     */
    private boolean eventTimestampIsOutsideMinMaxRange( final long timestampSeconds ) {
        return !minMaxResult.hasDataMinTimestamp() ||
               !minMaxResult.hasDataMaxTimestamp() ||
                timestampSeconds > minMaxResult.getEventMaxTimestamp() ||
                timestampSeconds < minMaxResult.getEventMinTimestamp();
    }

    /**
     * Falls back to an empty product name, with a warning, when the model string does not match a
     * Model constant.
     */
    private String getProductName() {

        String s;
        try {
            s = Model.valueOf( launchProperties.getModelNameString() ).modelName();
        }
        catch( IllegalArgumentException e ) {
            LOG.warn( "Unknown model name: {}", launchProperties.getModelNameString() );
            s = "";
        }
        return s;
    }

}
