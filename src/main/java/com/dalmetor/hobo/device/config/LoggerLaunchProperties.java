package com.dalmetor.hobo.device.config;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.commands.Model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.subjects.BehaviorSubject;

/**
 * The configuration of one logger: what CommandReadHeader read from its header, and what the
 * configure screens edit before LoggerLaunchAction writes it back as a new header. Times are in
 * seconds. The launch options travel to the logger as the ordinal of their enum constant, so the
 * declaration order of the nested option enums is part of the logger protocol.
 *
 * Only @Expose fields are kept when the properties are saved as JSON. DateTimes are not; they are
 * flattened into the millisecond fields by setMillisFromDates and rebuilt by applyMillisToDates.
 */
public class LoggerLaunchProperties implements Parcelable {

    private static final Logger LOG = LoggerFactory.getLogger(LoggerLaunchProperties.class);

    /**
     * The interval a single-interval logger gets from resetDefaults, in seconds.
     */
    private static final int DEFAULT_LOGGING_INTERVAL = 60;

    public enum LoggingModeOptions {
        LOG_CURRENT_VALUE(R.string.normal),
        LOG_CURRENT_AND_STATS(R.string.mode_stats_normal),
        LOG_STATS_ONLY(R.string.mode_stats_only),
        LOG_CURRENT_WITH_BURST(R.string.mode_burst);

        /**
         * A string resource id for the label of this mode.
         */
        private final int lookupCode;
        /**
         * values() builds a new array on every call, so a single shared copy is kept here.
         */
        public static final LoggingModeOptions[] values = LoggingModeOptions.values();

        LoggingModeOptions(int lookupCode) {
            this.lookupCode = lookupCode;
        }

        public int getLookupCode() {
            return lookupCode;
        }
    }

    /**
     * Written to the header as the ordinal (tag 0x88B7).
     */
    public enum StartLoggingOptions {
        START_NOW(R.string.now),
        START_ON_INTERVAL(R.string.on_next_interval),
        START_ON_DATE_TIME(R.string.start_option_on_date),
        START_ON_BUTTON_PUSH(R.string.on_button_push),
        START_AFTER_ELAPSED(R.string.start_option_after);

        private final int lookupCode;
        public static final StartLoggingOptions[] values = StartLoggingOptions.values();

        StartLoggingOptions(int lookupCode) {
            this.lookupCode = lookupCode;
        }

        public int getLookupCode() {
            return lookupCode;
        }
    }

    /**
     * Written to the header as the ordinal (tag 0x88B8). NO_STOP logs until memory is full, or
     * forever when wrapping.
     */
    public enum StopLoggingOptions {
        NO_STOP(R.string.Param_No_Stop),
        STOP_ON_DATE_TIME(R.string.Param_Stop_Date),
        STOP_AFTER_ELAPSED(R.string.Param_Stop_After);

        private final int lookupCode;
        public static final StopLoggingOptions[] values = StopLoggingOptions.values();

        StopLoggingOptions(int lookupCode) {
            this.lookupCode = lookupCode;
        }

        public int getLookupCode() {
            return lookupCode;
        }
    }

    /**
     * Written to the header as the ordinal (tag 0x88B3); CommandAlarmBtn sends the same 0, 1, 2.
     */
    public enum MaintainAlarmOptions {
        CLEAR_WITHIN_LIMITS(R.string.sensor_in_limits),
        CLEAR_BY_BUTTON_PUSH(R.string.alarm_button_pressed),
        CLEAR_BY_RELAUNCH(R.string.logger_reconfigured);

        private final int lookupCode;
        public static final MaintainAlarmOptions[] values = MaintainAlarmOptions.values();

        MaintainAlarmOptions(int lookupCode) {
            this.lookupCode = lookupCode;
        }

        public int getLookupCode() {
            return lookupCode;
        }
    }

    public enum LoggerHeaderStatus {
        HEADER_IS_VALID,
        HEADER_IS_CORRUPT,
        HEADER_IS_DEFAULT
    }

    public enum LoggerDataStatus {
        DATA_IS_VALID,
        DATA_IS_CORRUPT
    }

    // identity
    @Expose private String serialNumber;
    @Expose private String modelNameString;
    @Expose private String manufacturerName;
    @Expose private short productID;
    @Expose private short picsVersion;
    @Expose private short radioVersion;
    @Expose private short firstDataByteAddress;

    // header
    private byte[] header;
    private float[] headerCoefficients;
    private boolean headerIsCorrupt;
    private LoggerHeaderStatus headerStatus;
    private boolean dataIsCorrupt;
    private LoggerDataStatus dataStatus;

    // options
    @Expose private StartLoggingOptions startOptions;
    @Expose private StopLoggingOptions stopOptions;
    @Expose private MaintainAlarmOptions maintainAlarmOptions;
    @Expose private LoggingModeOptions loggingMode;
    /**
     * Created on first use: Gson and the Parcel constructor do not run field initializers.
     */
    private transient BehaviorSubject<LoggingModeOptions> loggingModeSubject;

    // times
    private DateTime configureDate;
    private DateTime creationDate;
    private DateTime startDate;
    private DateTime stopDate;
    @Expose private Long configureDateMillis;
    @Expose private Long creationDateMillis;
    @Expose private Long startDateMillis;
    @Expose private Long stopDateMillis;
    @Expose private int delayValue;
    @Expose private int stopAfterElapsedTime;
    @Expose private int timeZoneOffset;
    @Expose private String timeZoneName;
    @Expose private boolean isTimeZoneDST;

    // deployment
    @Expose private String loggerLabel;
    @Expose private String launcherName;
    @Expose private String groupName;
    /**
     * Not kept in JSON: the default, NaN, is no valid JSON number, and a location belongs to one
     * deployment.
     */
    private double locationLatitude;
    private double locationLongitude;
    @Expose private int deploymentNumber;

    // flags
    @Expose private boolean stopWithButton;
    @Expose private boolean restartWithButton;
    @Expose private boolean lcdIsOff;
    @Expose private boolean wrapWhenFull;
    @Expose private boolean chirpOnAlarm;
    @Expose private boolean displayingMetricUnits;
    @Expose private boolean powerSaving;
    @Expose private boolean waterDetect;
    @Expose private boolean gatewayLogger;
    @Expose private boolean logMinimumValue;
    @Expose private boolean logMaximumValue;
    @Expose private boolean logAverageValue;
    @Expose private boolean logStdDevValue;

    // other
    @Expose private double startBatteryValue;
    @Expose private byte[] advertisingIntervalBytes;
    @Expose private int samplingInterval;
    @Expose private List<LoggingInterval> loggingIntervals;

    /**
     * Properties for a logger whose header has not been read yet: the defaults of resetDefaults,
     * a valid header and valid data.
     *
     * @param serialNumber the logger's serial number
     * @param modelNameString the name of the logger's Model constant, e.g. "MX2301"
     */
    public LoggerLaunchProperties(String serialNumber, String modelNameString) {
        this.serialNumber = serialNumber;
        this.modelNameString = modelNameString;
        this.manufacturerName = "";
        this.headerCoefficients = new float[0];
        this.headerStatus = LoggerHeaderStatus.HEADER_IS_VALID;
        this.dataStatus = LoggerDataStatus.DATA_IS_VALID;
        // The header sets the advertising interval; a logger whose header has none writes an
        // empty value back.
        this.advertisingIntervalBytes = new byte[0];
        resetDefaults();
    }

    /**
     * Copies every field; arrays and intervals are copied too, so changing the copy leaves src
     * alone. A newly added field must be copied here too, as well as written and read in the
     * Parcel methods.
     */
    public LoggerLaunchProperties(LoggerLaunchProperties src) {
        this.serialNumber = src.serialNumber;
        this.modelNameString = src.modelNameString;
        this.manufacturerName = src.manufacturerName;
        this.productID = src.productID;
        this.picsVersion = src.picsVersion;
        this.radioVersion = src.radioVersion;
        this.firstDataByteAddress = src.firstDataByteAddress;
        this.header = src.header == null ? null : Arrays.copyOf(src.header, src.header.length);
        this.headerCoefficients = src.headerCoefficients == null ? null
                : Arrays.copyOf(src.headerCoefficients, src.headerCoefficients.length);
        this.headerIsCorrupt = src.headerIsCorrupt;
        this.headerStatus = src.headerStatus;
        this.dataIsCorrupt = src.dataIsCorrupt;
        this.dataStatus = src.dataStatus;
        this.startOptions = src.startOptions;
        this.stopOptions = src.stopOptions;
        this.maintainAlarmOptions = src.maintainAlarmOptions;
        this.loggingMode = src.loggingMode;
        this.configureDate = src.configureDate;
        this.creationDate = src.creationDate;
        this.startDate = src.startDate;
        this.stopDate = src.stopDate;
        this.configureDateMillis = src.configureDateMillis;
        this.creationDateMillis = src.creationDateMillis;
        this.startDateMillis = src.startDateMillis;
        this.stopDateMillis = src.stopDateMillis;
        this.delayValue = src.delayValue;
        this.stopAfterElapsedTime = src.stopAfterElapsedTime;
        this.timeZoneOffset = src.timeZoneOffset;
        this.timeZoneName = src.timeZoneName;
        this.isTimeZoneDST = src.isTimeZoneDST;
        this.loggerLabel = src.loggerLabel;
        this.launcherName = src.launcherName;
        this.groupName = src.groupName;
        this.locationLatitude = src.locationLatitude;
        this.locationLongitude = src.locationLongitude;
        this.deploymentNumber = src.deploymentNumber;
        this.stopWithButton = src.stopWithButton;
        this.restartWithButton = src.restartWithButton;
        this.lcdIsOff = src.lcdIsOff;
        this.wrapWhenFull = src.wrapWhenFull;
        this.chirpOnAlarm = src.chirpOnAlarm;
        this.displayingMetricUnits = src.displayingMetricUnits;
        this.powerSaving = src.powerSaving;
        this.waterDetect = src.waterDetect;
        this.gatewayLogger = src.gatewayLogger;
        this.logMinimumValue = src.logMinimumValue;
        this.logMaximumValue = src.logMaximumValue;
        this.logAverageValue = src.logAverageValue;
        this.logStdDevValue = src.logStdDevValue;
        this.startBatteryValue = src.startBatteryValue;
        this.advertisingIntervalBytes = src.advertisingIntervalBytes == null ? null
                : Arrays.copyOf(src.advertisingIntervalBytes, src.advertisingIntervalBytes.length);
        this.samplingInterval = src.samplingInterval;
        this.loggingIntervals = copyIntervals(src.loggingIntervals);
    }

    private static List<LoggingInterval> copyIntervals(List<LoggingInterval> intervals) {
        List<LoggingInterval> copy = new ArrayList<>();
        if (intervals != null) {
            for (LoggingInterval interval : intervals) {
                copy.add(interval.copyOf());
            }
        }
        return copy;
    }

    /**
     * Puts the user settings back to their defaults: the label is the serial number, no group or
     * location, the device's time zone, start now, no stop, current values only with no
     * statistics, alarms cleared within limits, no flags, and one interval of 60 seconds. The
     * identity, header, status, deployment number and battery value are kept.
     */
    public void resetDefaults() {
        loggerLabel = serialNumber;
        launcherName = "";
        groupName = "";
        // NaN marks a location that has not been captured yet.
        locationLatitude = Double.NaN;
        locationLongitude = Double.NaN;
        // The zone ID, offset and DST flag of the device, as LoggerLaunchAction writes them.
        Date now = new Date();
        timeZoneName = TimeZone.getDefault().getID();
        timeZoneOffset = TimeZone.getDefault().getOffset(now.getTime()) / 1000;
        isTimeZoneDST = TimeZone.getDefault().inDaylightTime(now);
        startOptions = StartLoggingOptions.START_NOW;
        stopOptions = StopLoggingOptions.NO_STOP;
        maintainAlarmOptions = MaintainAlarmOptions.CLEAR_WITHIN_LIMITS;
        setLoggingMode(LoggingModeOptions.LOG_CURRENT_VALUE);
        startDate = null;
        stopDate = null;
        delayValue = 0;
        stopAfterElapsedTime = 0;
        samplingInterval = 0;
        stopWithButton = false;
        restartWithButton = false;
        lcdIsOff = false;
        wrapWhenFull = false;
        chirpOnAlarm = false;
        displayingMetricUnits = false;
        powerSaving = false;
        waterDetect = false;
        gatewayLogger = false;
        logMinimumValue = false;
        logMaximumValue = false;
        logAverageValue = false;
        logStdDevValue = false;
        loggingIntervals = new ArrayList<>();
        loggingIntervals.add(new LoggingInterval(DEFAULT_LOGGING_INTERVAL));
    }

    /**
     * Takes over the user settings of a saved configuration: options and their dates, delay and
     * stop time, label, launcher, group, flags, statistics and intervals (copied). This logger's
     * identity, header, status, time zone, location, deployment number, battery value, advertising
     * interval and gateway flag are kept. Options missing from the saved copy are kept as well.
     */
    public void applySavedProperties(LoggerLaunchProperties saved) {
        if (saved.startOptions != null) {
            startOptions = saved.startOptions;
        }
        if (saved.stopOptions != null) {
            stopOptions = saved.stopOptions;
        }
        if (saved.maintainAlarmOptions != null) {
            maintainAlarmOptions = saved.maintainAlarmOptions;
        }
        if (saved.loggingMode != null) {
            setLoggingMode(saved.loggingMode);
        }
        startDate = saved.startDate;
        stopDate = saved.stopDate;
        delayValue = saved.delayValue;
        stopAfterElapsedTime = saved.stopAfterElapsedTime;
        if (saved.loggerLabel != null) {
            loggerLabel = saved.loggerLabel;
        }
        if (saved.launcherName != null) {
            launcherName = saved.launcherName;
        }
        if (saved.groupName != null) {
            groupName = saved.groupName;
        }
        stopWithButton = saved.stopWithButton;
        restartWithButton = saved.restartWithButton;
        lcdIsOff = saved.lcdIsOff;
        wrapWhenFull = saved.wrapWhenFull;
        chirpOnAlarm = saved.chirpOnAlarm;
        displayingMetricUnits = saved.displayingMetricUnits;
        powerSaving = saved.powerSaving;
        waterDetect = saved.waterDetect;
        logMinimumValue = saved.logMinimumValue;
        logMaximumValue = saved.logMaximumValue;
        logAverageValue = saved.logAverageValue;
        logStdDevValue = saved.logStdDevValue;
        samplingInterval = saved.samplingInterval;
        if (saved.loggingIntervals != null && !saved.loggingIntervals.isEmpty()) {
            loggingIntervals = copyIntervals(saved.loggingIntervals);
        }
    }

    /**
     * Flattens the dates into the exposed millisecond fields before the properties are written as
     * JSON. A null date gives a null field.
     */
    public void setMillisFromDates() {
        configureDateMillis = toMillis(configureDate);
        creationDateMillis = toMillis(creationDate);
        startDateMillis = toMillis(startDate);
        stopDateMillis = toMillis(stopDate);
    }

    /**
     * Rebuilds the dates, in the device's zone, from the millisecond fields after the properties
     * were read from JSON. A null field gives a null date.
     */
    public void applyMillisToDates() {
        configureDate = toDate(configureDateMillis);
        creationDate = toDate(creationDateMillis);
        startDate = toDate(startDateMillis);
        stopDate = toDate(stopDateMillis);
    }

    private static Long toMillis(DateTime date) {
        return date == null ? null : Long.valueOf(date.getMillis());
    }

    private static DateTime toDate(Long millis) {
        return millis == null ? null
                : new DateTime(millis.longValue(), DateTimeZone.forTimeZone(TimeZone.getDefault()));
    }

    // ---- identity

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getModelNameString() {
        return modelNameString;
    }

    public String getManufacturerName() {
        return manufacturerName;
    }

    public void setManufacturerName(String manufacturerName) {
        this.manufacturerName = manufacturerName;
    }

    public short getProductID() {
        return productID;
    }

    public void setProductID(short productID) {
        this.productID = productID;
    }

    public short getPicsVersion() {
        return picsVersion;
    }

    public void setPicsVersion(short picsVersion) {
        this.picsVersion = picsVersion;
    }

    public short getRadioVersion() {
        return radioVersion;
    }

    public void setRadioVersion(short radioVersion) {
        this.radioVersion = radioVersion;
    }

    public void setFirstDataByteAddress(short firstDataByteAddress) {
        this.firstDataByteAddress = firstDataByteAddress;
    }

    /**
     * The logger's firmware in the form FirmwareUtil gives the available firmware, so the two
     * compare equal when no update is needed. With radio 12 and PIC 3, MX1101, MX1102 and MX2001
     * give "R12-P3", and every other model gives "3.12".
     */
    public String getFirmwareVersionString() {
        final String version;
        Model model = modelNameString != null && Model.validModelName(modelNameString)
                ? Model.valueOf(modelNameString) : null;
        if (model == Model.MX1101 || model == Model.MX1102 || model == Model.MX2001) {
            version = String.format(Locale.getDefault(), "R%d-P%d", radioVersion, picsVersion);
        } else {
            version = String.format(Locale.getDefault(), "%d.%d", picsVersion, radioVersion);
        }
        return version;
    }

    // ---- header

    public byte[] getHeader() {
        return header;
    }

    public void setHeader(byte[] header) {
        this.header = header;
    }

    public float[] getHeaderCoefficients() {
        return headerCoefficients;
    }

    public void setHeaderCoefficients(float[] headerCoefficients) {
        this.headerCoefficients = headerCoefficients;
    }

    public boolean isHeaderIsCorrupt() {
        return headerIsCorrupt;
    }

    public void setHeaderIsCorrupt(boolean headerIsCorrupt) {
        this.headerIsCorrupt = headerIsCorrupt;
    }

    public LoggerHeaderStatus getHeaderStatus() {
        return headerStatus;
    }

    public void setHeaderStatus(LoggerHeaderStatus headerStatus) {
        this.headerStatus = headerStatus;
    }

    public boolean isDataCorrupt() {
        return dataIsCorrupt;
    }

    public void setDataIsCorrupt(boolean dataIsCorrupt) {
        this.dataIsCorrupt = dataIsCorrupt;
    }

    public void setDataStatus(LoggerDataStatus dataStatus) {
        this.dataStatus = dataStatus;
    }

    // ---- options

    public StartLoggingOptions getStartOptions() {
        return startOptions;
    }

    public void setStartOptions(StartLoggingOptions startOptions) {
        this.startOptions = startOptions;
    }

    /**
     * Sets the option from its header byte, the ordinal. A value with no constant leaves the
     * option unchanged.
     */
    public void setStartOptions(byte ordinal) {
        if (ordinal >= 0 && ordinal < StartLoggingOptions.values.length) {
            this.startOptions = StartLoggingOptions.values[ordinal];
        } else {
            LOG.warn("Unknown start option {} in header", ordinal);
        }
    }

    public StopLoggingOptions getStopOptions() {
        return stopOptions;
    }

    public void setStopOptions(StopLoggingOptions stopOptions) {
        this.stopOptions = stopOptions;
    }

    /**
     * Sets the option from its header byte, the ordinal. A value with no constant leaves the
     * option unchanged.
     */
    public void setStopOptions(byte ordinal) {
        if (ordinal >= 0 && ordinal < StopLoggingOptions.values.length) {
            this.stopOptions = StopLoggingOptions.values[ordinal];
        } else {
            LOG.warn("Unknown stop option {} in header", ordinal);
        }
    }

    public MaintainAlarmOptions getMaintainAlarmOptions() {
        return maintainAlarmOptions;
    }

    public void setMaintainAlarmOptions(MaintainAlarmOptions maintainAlarmOptions) {
        this.maintainAlarmOptions = maintainAlarmOptions;
    }

    /**
     * Sets the option from its header byte, the ordinal. A value with no constant leaves the
     * option unchanged.
     */
    public void setMaintainAlarmOptions(byte ordinal) {
        if (ordinal >= 0 && ordinal < MaintainAlarmOptions.values.length) {
            this.maintainAlarmOptions = MaintainAlarmOptions.values[ordinal];
        } else {
            LOG.warn("Unknown maintain alarm option {} in header", ordinal);
        }
    }

    public LoggingModeOptions getLoggingMode() {
        return loggingMode;
    }

    /**
     * Also tells observers of observeLoggingMode.
     */
    public void setLoggingMode(LoggingModeOptions loggingMode) {
        this.loggingMode = loggingMode;
        BehaviorSubject<LoggingModeOptions> subject;
        synchronized (this) {
            subject = loggingModeSubject;
        }
        if (subject != null && loggingMode != null) {
            subject.onNext(loggingMode);
        }
    }

    /**
     * The current logging mode, then every later change made through setLoggingMode on this
     * object.
     */
    public Observable<LoggingModeOptions> observeLoggingMode() {
        synchronized (this) {
            if (loggingModeSubject == null) {
                loggingModeSubject = loggingMode == null ? BehaviorSubject.<LoggingModeOptions>create()
                        : BehaviorSubject.create(loggingMode);
            }
            return loggingModeSubject.asObservable();
        }
    }

    // ---- times

    public DateTime getConfigureDate() {
        return configureDate;
    }

    public void setConfigureDate(DateTime configureDate) {
        this.configureDate = configureDate;
    }

    public DateTime getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(DateTime creationDate) {
        this.creationDate = creationDate;
    }

    /**
     * Null until a start date is known.
     */
    public DateTime getStartDate() {
        return startDate;
    }

    public void setStartDate(DateTime startDate) {
        this.startDate = startDate;
    }

    public DateTime getStopDate() {
        return stopDate;
    }

    public void setStopDate(DateTime stopDate) {
        this.stopDate = stopDate;
    }

    /**
     * Seconds from the configure date to the start of logging.
     */
    public int getDelayValue() {
        return delayValue;
    }

    public void setDelayValue(int delayValue) {
        this.delayValue = delayValue;
    }

    /**
     * The delay, for a start after elapsed time.
     */
    public int getStartAfterElapsedTime() {
        return delayValue;
    }

    public int getStopAfterElapsedTime() {
        return stopAfterElapsedTime;
    }

    public void setStopAfterElapsedTime(int stopAfterElapsedTime) {
        this.stopAfterElapsedTime = stopAfterElapsedTime;
    }

    public int getTimeZoneOffset() {
        return timeZoneOffset;
    }

    public void setTimeZoneOffset(int timeZoneOffset) {
        this.timeZoneOffset = timeZoneOffset;
    }

    public String getTimeZoneName() {
        return timeZoneName;
    }

    public void setTimeZoneName(String timeZoneName) {
        this.timeZoneName = timeZoneName;
    }

    public boolean isTimeZoneDST() {
        return isTimeZoneDST;
    }

    public void setTimeZoneDST(boolean isTimeZoneDST) {
        this.isTimeZoneDST = isTimeZoneDST;
    }

    // ---- deployment

    public String getLoggerLabel() {
        return loggerLabel;
    }

    public void setLoggerLabel(String loggerLabel) {
        this.loggerLabel = loggerLabel;
    }

    public String getLauncherName() {
        return launcherName;
    }

    public void setLauncherName(String launcherName) {
        this.launcherName = launcherName;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public double getLocationLatitude() {
        return locationLatitude;
    }

    public void setLocationLatitude(double locationLatitude) {
        this.locationLatitude = locationLatitude;
    }

    public double getLocationLongitude() {
        return locationLongitude;
    }

    public void setLocationLongitude(double locationLongitude) {
        this.locationLongitude = locationLongitude;
    }

    public int getDeploymentNumber() {
        return deploymentNumber;
    }

    public void setDeploymentNumber(int deploymentNumber) {
        this.deploymentNumber = deploymentNumber;
    }

    // ---- flags

    public boolean isStopWithButton() {
        return stopWithButton;
    }

    public void setStopWithButton(boolean stopWithButton) {
        this.stopWithButton = stopWithButton;
    }

    public boolean isRestartWithButton() {
        return restartWithButton;
    }

    public void setRestartWithButton(boolean restartWithButton) {
        this.restartWithButton = restartWithButton;
    }

    public boolean isLcdIsOff() {
        return lcdIsOff;
    }

    public void setLcdIsOff(boolean lcdIsOff) {
        this.lcdIsOff = lcdIsOff;
    }

    public boolean isWrapWhenFull() {
        return wrapWhenFull;
    }

    public void setWrapWhenFull(boolean wrapWhenFull) {
        this.wrapWhenFull = wrapWhenFull;
    }

    public boolean isChirpOnAlarm() {
        return chirpOnAlarm;
    }

    public void setChirpOnAlarm(boolean chirpOnAlarm) {
        this.chirpOnAlarm = chirpOnAlarm;
    }

    public boolean isDisplayingMetricUnits() {
        return displayingMetricUnits;
    }

    public void setDisplayingMetricUnits(boolean displayingMetricUnits) {
        this.displayingMetricUnits = displayingMetricUnits;
    }

    public boolean isPowerSaving() {
        return powerSaving;
    }

    public void setPowerSaving(boolean powerSaving) {
        this.powerSaving = powerSaving;
    }

    public boolean isWaterDetect() {
        return waterDetect;
    }

    public void setWaterDetect(boolean waterDetect) {
        this.waterDetect = waterDetect;
    }

    public boolean isGatewayLogger() {
        return gatewayLogger;
    }

    public void setGatewayLogger(boolean gatewayLogger) {
        this.gatewayLogger = gatewayLogger;
    }

    /**
     * Any logger may hand its data to a gateway; only the gateway itself may not.
     */
    public boolean isGatewayLoggerAllowed() {
        return modelNameString != null && !Model.isGateway(modelNameString);
    }

    public boolean isLogMinimumValue() {
        return logMinimumValue;
    }

    public void setLogMinimumValue(boolean logMinimumValue) {
        this.logMinimumValue = logMinimumValue;
    }

    public boolean isLogMaximumValue() {
        return logMaximumValue;
    }

    public void setLogMaximumValue(boolean logMaximumValue) {
        this.logMaximumValue = logMaximumValue;
    }

    public boolean isLogAverageValue() {
        return logAverageValue;
    }

    public void setLogAverageValue(boolean logAverageValue) {
        this.logAverageValue = logAverageValue;
    }

    public boolean isLogStdDevValue() {
        return logStdDevValue;
    }

    public void setLogStdDevValue(boolean logStdDevValue) {
        this.logStdDevValue = logStdDevValue;
    }

    // ---- other

    public double getStartBatteryValue() {
        return startBatteryValue;
    }

    public void setStartBatteryValue(double startBatteryValue) {
        this.startBatteryValue = startBatteryValue;
    }

    public byte[] getAdvertisingIntervalBytes() {
        return advertisingIntervalBytes;
    }

    public void setAdvertisingIntervalBytes(byte[] advertisingIntervalBytes) {
        this.advertisingIntervalBytes = advertisingIntervalBytes;
    }

    /**
     * The statistics or burst sampling interval in seconds; 0 means none was picked yet.
     */
    public int getSamplingInterval() {
        return samplingInterval;
    }

    public void setSamplingInterval(int samplingInterval) {
        this.samplingInterval = samplingInterval;
    }

    // ---- intervals

    /**
     * The interval of a single-interval logger: the first one in the list, 0 if there is none.
     */
    public int getLoggingInterval() {
        return loggingIntervals.isEmpty() ? 0 : loggingIntervals.get(0).getLoggingInterval();
    }

    /**
     * Sets the first interval, adding it when the list is empty.
     */
    public void setLoggingInterval(int loggingInterval) {
        if (loggingIntervals.isEmpty()) {
            loggingIntervals.add(new LoggingInterval(loggingInterval));
        } else {
            loggingIntervals.get(0).setLoggingInterval(loggingInterval);
        }
    }

    /**
     * The list itself: a single-interval logger holds one element, a logger with variable
     * intervals one per interval. Changes to the list or its elements change these properties.
     */
    public List<LoggingInterval> getLoggingIntervals() {
        return loggingIntervals;
    }

    public void setLoggingIntervals(List<LoggingInterval> loggingIntervals) {
        this.loggingIntervals = loggingIntervals;
    }

    // ---- Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor exactly.
        dest.writeString(serialNumber);
        dest.writeString(modelNameString);
        dest.writeString(manufacturerName);
        dest.writeInt(productID);
        dest.writeInt(picsVersion);
        dest.writeInt(radioVersion);
        dest.writeInt(firstDataByteAddress);
        dest.writeByteArray(header);
        dest.writeFloatArray(headerCoefficients);
        dest.writeByte(headerIsCorrupt ? (byte) 1 : (byte) 0);
        dest.writeInt(headerStatus == null ? -1 : headerStatus.ordinal());
        dest.writeByte(dataIsCorrupt ? (byte) 1 : (byte) 0);
        dest.writeInt(dataStatus == null ? -1 : dataStatus.ordinal());
        dest.writeInt(startOptions == null ? -1 : startOptions.ordinal());
        dest.writeInt(stopOptions == null ? -1 : stopOptions.ordinal());
        dest.writeInt(maintainAlarmOptions == null ? -1 : maintainAlarmOptions.ordinal());
        dest.writeInt(loggingMode == null ? -1 : loggingMode.ordinal());
        writeDate(dest, configureDate);
        writeDate(dest, creationDate);
        writeDate(dest, startDate);
        writeDate(dest, stopDate);
        dest.writeInt(delayValue);
        dest.writeInt(stopAfterElapsedTime);
        dest.writeInt(timeZoneOffset);
        dest.writeString(timeZoneName);
        dest.writeByte(isTimeZoneDST ? (byte) 1 : (byte) 0);
        dest.writeString(loggerLabel);
        dest.writeString(launcherName);
        dest.writeString(groupName);
        dest.writeDouble(locationLatitude);
        dest.writeDouble(locationLongitude);
        dest.writeInt(deploymentNumber);
        dest.writeBooleanArray(new boolean[]{stopWithButton, restartWithButton, lcdIsOff, wrapWhenFull,
                chirpOnAlarm, displayingMetricUnits, powerSaving, waterDetect, gatewayLogger,
                logMinimumValue, logMaximumValue, logAverageValue, logStdDevValue});
        dest.writeDouble(startBatteryValue);
        dest.writeByteArray(advertisingIntervalBytes);
        dest.writeInt(samplingInterval);
        dest.writeTypedList(loggingIntervals);
    }

    /**
     * A date travels as its millis and zone ID; a null date as a null zone ID alone.
     */
    private static void writeDate(Parcel dest, DateTime date) {
        if (date == null) {
            dest.writeString(null);
        } else {
            dest.writeString(date.getZone().getID());
            dest.writeLong(date.getMillis());
        }
    }

    private static DateTime readDate(Parcel in) {
        String zoneId = in.readString();
        if (zoneId == null) {
            return null;
        }
        return new DateTime(in.readLong(), DateTimeZone.forID(zoneId));
    }

    public static final Parcelable.Creator<LoggerLaunchProperties> CREATOR =
            new Parcelable.Creator<LoggerLaunchProperties>() {
                @Override
                public LoggerLaunchProperties createFromParcel(Parcel source) {
                    return new LoggerLaunchProperties(source);
                }

                @Override
                public LoggerLaunchProperties[] newArray(int size) {
                    return new LoggerLaunchProperties[size];
                }
            };

    /**
     * Reads fields in the same order writeToParcel writes them.
     */
    private LoggerLaunchProperties(Parcel in) {
        serialNumber = in.readString();
        modelNameString = in.readString();
        manufacturerName = in.readString();
        productID = (short) in.readInt();
        picsVersion = (short) in.readInt();
        radioVersion = (short) in.readInt();
        firstDataByteAddress = (short) in.readInt();
        header = in.createByteArray();
        headerCoefficients = in.createFloatArray();
        headerIsCorrupt = in.readByte() != 0;
        int ordinal = in.readInt();
        headerStatus = ordinal < 0 ? null : LoggerHeaderStatus.values()[ordinal];
        dataIsCorrupt = in.readByte() != 0;
        ordinal = in.readInt();
        dataStatus = ordinal < 0 ? null : LoggerDataStatus.values()[ordinal];
        ordinal = in.readInt();
        startOptions = ordinal < 0 ? null : StartLoggingOptions.values[ordinal];
        ordinal = in.readInt();
        stopOptions = ordinal < 0 ? null : StopLoggingOptions.values[ordinal];
        ordinal = in.readInt();
        maintainAlarmOptions = ordinal < 0 ? null : MaintainAlarmOptions.values[ordinal];
        ordinal = in.readInt();
        loggingMode = ordinal < 0 ? null : LoggingModeOptions.values[ordinal];
        configureDate = readDate(in);
        creationDate = readDate(in);
        startDate = readDate(in);
        stopDate = readDate(in);
        delayValue = in.readInt();
        stopAfterElapsedTime = in.readInt();
        timeZoneOffset = in.readInt();
        timeZoneName = in.readString();
        isTimeZoneDST = in.readByte() != 0;
        loggerLabel = in.readString();
        launcherName = in.readString();
        groupName = in.readString();
        locationLatitude = in.readDouble();
        locationLongitude = in.readDouble();
        deploymentNumber = in.readInt();
        boolean[] flags = in.createBooleanArray();
        stopWithButton = flags[0];
        restartWithButton = flags[1];
        lcdIsOff = flags[2];
        wrapWhenFull = flags[3];
        chirpOnAlarm = flags[4];
        displayingMetricUnits = flags[5];
        powerSaving = flags[6];
        waterDetect = flags[7];
        gatewayLogger = flags[8];
        logMinimumValue = flags[9];
        logMaximumValue = flags[10];
        logAverageValue = flags[11];
        logStdDevValue = flags[12];
        startBatteryValue = in.readDouble();
        advertisingIntervalBytes = in.createByteArray();
        samplingInterval = in.readInt();
        loggingIntervals = in.createTypedArrayList(LoggingInterval.CREATOR);
    }
}
