/*
 * Turns the new launch properties for a connected logger into two products: a binary header of
 * tag-length-value records, and an ordered queue of OnsetCommand objects that reconfigure and
 * start the logger. initiateLaunchProcedure drives the work. buildNewLoggerHeader runs first and,
 * besides returning bytes, writes derived values back into newProperties: configure date, start
 * date, delay, stop-after time and time-zone data. constructLaunchOperationCommands then reads
 * those values and the finished header, and cuts the header into CommandWrite12 chunks (or hands
 * it whole to CommandGetRemSens for Model.MX2001). Sensor lists come from DeviceSensorManager by
 * serial number and unit choices from UserPreferences, and most header sections also send an
 * analytics event through FlurryWrapper. For a Model.MX2001, setRemoteSensorProperties must be
 * called before initiateLaunchProcedure; for Model.MX2501, setpHCalibration must be called first
 * for the pH records to be included.
 */
package com.dalmetor.hobo.commands;

import android.content.Context;

import com.dalmetor.hobo.FlurryWrapper;
import com.dalmetor.hobo.HoboDevice;
import com.dalmetor.hobo.OnsetUtil;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.ValueUnits;
import com.dalmetor.hobo.device.config.LoggerLaunchProperties;
import com.dalmetor.hobo.device.config.LoggingInterval;
import com.dalmetor.hobo.device.config.PhCalibration;
import com.dalmetor.hobo.device.config.RemoteWaterSensorLoggerProperties;
import com.dalmetor.hobo.device.sensors.DeviceSensorManager;
import com.dalmetor.hobo.device.sensors.Sensor;
import com.dalmetor.hobo.device.sensors.SensorAbsolutePressure;
import com.dalmetor.hobo.device.sensors.SensorCarbonDioxide;
import com.dalmetor.hobo.device.sensors.SensorDifferentialPressure;
import com.dalmetor.hobo.device.sensors.SensorType;
import com.dalmetor.hobo.device.sensors.SensorWaterDepth;
import com.dalmetor.hobo.settings.UserPreferences;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingQueue;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Seconds;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggerLaunchAction {
    /**
     * Used only for debug and trace output: the size of the built queue, the deferred command
     * count for Model.MX2001, and each Model.MX2501 sensor that gets a logging-options command.
     */
    private final static Logger LOG = LoggerFactory.getLogger(LoggerLaunchAction.class);
    /**
     * Target configuration, read throughout the build and also written to. The header build stores
     * the header, configure date, start date, delay value, stop-after time and the time-zone
     * offset, DST flag and name into it, so after initiateLaunchProcedure it reflects the launch
     * as sent.
     */
    private final LoggerLaunchProperties newProperties;
    /**
     * Supplies serial number and model number. The serial number keys the sensor-manager lookups
     * in the header build and every analytics event. The model number picks model-specific records
     * and commands through Model.valueOf.
     */
    private final HoboDevice connectedDevice;
    /**
     * Source of the per-logger sensor list, alarm presence and the water-depth sensor. The list
     * order fixes the zero-based sensor index used in limit and trigger commands.
     */
    private final DeviceSensorManager sensorManager;
    /**
     * User settings consulted for four things: the time-save analytics event, the saved units used
     * when converting limit values, upload enablement for the gateway record, and
     * CommandSetTempUnits.
     */
    private final UserPreferences prefManager;
    private final FlurryWrapper flurry;
    /**
     * Used only to resolve string resources: analytics event names, parameter keys and format
     * strings.
     */
    private final Context context;
    /**
     * Configuration from before this launch. Only its logger label and LCD-off flag are compared
     * with newProperties, to decide on the label-changed event and whether the LCD record is
     * written.
     */
    private final LoggerLaunchProperties originalProperties;
    /**
     * the launch command queue that is built for the launch procedure
     */
    private Queue<OnsetCommand> launchCommands;
    /**
     * the new header that is created with the launch procedure
     */
    private byte[] updatedLoggerHeader;

    /**
     * the new remote sensor properties for the launch procedure, only used with a remote water pressure sensor device
     */
    private RemoteWaterSensorLoggerProperties remoteSensorProperties;

    /**
     * the pH calibration defined for the logger launch procedure
     */
    private PhCalibration pHCalibration;


    /**
     * Constructs a new LoggerLaunchAction for a given logger with the given launch properties
     *
     * @param newProperties        - the LoggerLaunchProperties describing the logger behavior at launch
     * @param connectedDevice      - the HoboDevice information describing the connected logger
     * @param sensorManager        - the DeviceSensorManager containing the sensor information
     * @param prefmanager          - the UserPreference manager for determining user preferences for the logger launch procedure
     * @param flurry               - the Flurry analytics
     * @param context              - the Context that the current logger launch command is being created
     * @param originalProperties   - the original properties of this logger prior to this current configuration
     */
    public LoggerLaunchAction(LoggerLaunchProperties newProperties, HoboDevice connectedDevice, DeviceSensorManager sensorManager, UserPreferences prefmanager, FlurryWrapper flurry, Context context, LoggerLaunchProperties originalProperties) {
        // Only stores references. launchCommands and updatedLoggerHeader stay null until
        // initiateLaunchProcedure runs.
        this.newProperties = newProperties;
        this.connectedDevice = connectedDevice;
        this.sensorManager = sensorManager;
        this.prefManager = prefmanager;
        this.flurry = flurry;
        this.context = context;
        this.originalProperties = originalProperties;
    }

    /**
     * Sets the remote sensor properties for this logger that will be used in launching a logger with a remote water pressure sensor
     *
     * @param remoteSensorProperties - the RemoteWaterSensorLoggerProperties containing the related logger properties
     */
    public void setRemoteSensorProperties(RemoteWaterSensorLoggerProperties remoteSensorProperties) {
        // Read only by constructMX2001SpecificParameters, which dereferences it for the probe
        // model, serial number, firmware revision and calibration time records. It therefore has
        // to be set before initiateLaunchProcedure on a Model.MX2001.
        this.remoteSensorProperties = remoteSensorProperties;
    }

    /**
     * Sets the pH calibration for this logger to use in the logger launch procedure
     *
     * @param pHCalibration - the pHCalibration for this logger
     */
    public void setpHCalibration(PhCalibration pHCalibration) {
        // Optional. When left null, the Model.MX2501 pH section is skipped entirely; when set, its
        // slope, offset, calibration date and readings are all encoded.
        this.pHCalibration = pHCalibration;
    }

    /**
     * Sets up the headers and command queues for the logger launch request
     */
    public void initiateLaunchProcedure() {
        // The header has to be built before the queue. Building it stores the delay value and
        // stop-after time on newProperties, which CommandSetStop and CommandLaunch read, and
        // constructLaunchOperationCommands slices updatedLoggerHeader into write commands.
        updatedLoggerHeader = buildNewLoggerHeader();
        // The finished header is also handed to the properties object.
        newProperties.setHeader(updatedLoggerHeader);
        launchCommands = constructLaunchOperationCommands();
        LOG.debug("Constructed Launch Commands -- Size: {}", launchCommands.size());

        // The time-save analytics event is sent only after the queue exists and only when that
        // preference is on. It carries just the formatted serial number.
        if(prefManager.isTimeSaveConfigureEnabled()) {
            Map<String,String> params = new HashMap<String,String>();
            params.put(context.getString(R.string.Param_Serial_Number), String.format(context.getString(R.string.Param_Serial_Number_Format),connectedDevice.getSerialNumber()));
            flurry.logEventWithParams(context.getString(R.string.Event_TS_Configure),params);
        }
    }

    /**
     * Builds the whole header as one growing byte array. After the leading ASCII "HOBO", every
     * record is a two-byte big-endian tag (ByteBuffer's default order), a one-byte length, then
     * that many value bytes; zero-length records act as markers. Record order matters where later
     * steps read state set by earlier ones: the configure date before the start date and delay,
     * and the delay before the stop-after time. OnsetUtil.appendBytes returns the combined array,
     * which is why theHeader is reassigned on every append.
     */
    private byte[] buildNewLoggerHeader() {
        byte[] theHeader = new byte[0];
        String deviceId = "HOBO";
        // These four ASCII bytes fill offsets 0 to 3. The launch queue writes header chunks only
        // from offset 4 onward and restores these four bytes last, with a separate CommandWrite.
        theHeader = OnsetUtil.appendBytes(theHeader, deviceId.getBytes());
        // Tags are declared as signed short literals. putShort writes their two's-complement bytes
        // big-endian, and only those two bytes reach the logger.
        short theTag = (short) -30707;
        byte theLength = (byte) 0x4;
        theHeader = OnsetUtil.appendBytes(theHeader, ByteBuffer.allocate(2).putShort(theTag).array());
        theHeader = OnsetUtil.appendBytes(theHeader, new byte[]{theLength});
        // First record: tag -30707 with the fixed four-byte value 0x00001000, filling offsets 4 to
        // 10.
        theHeader = OnsetUtil.appendBytes(theHeader, ByteBuffer.allocate(4).putInt(0x00001000).array());

        theTag = (short) -30691;
        theLength = (byte) 0x4;
        theHeader = OnsetUtil.appendBytes(theHeader, ByteBuffer.allocate(2).putShort(theTag).array());
        theHeader = OnsetUtil.appendBytes(theHeader, new byte[]{theLength});
        // Offset of the end-of-header value, taken before the placeholder is appended. 4 bytes of
        // "HOBO" plus the 7-byte first record plus this record's 3-byte tag and length gives 14.
        // The end of the method overwrites bytes 14 to 17 with the final header length.
        int endOfHeaderValueIndex = theHeader.length;

        theHeader = OnsetUtil.appendBytes(theHeader, ByteBuffer.allocate(4).putInt(0x00000000).array());     //temporary value until the rest of the header is constructed

        theTag = (short) -30621;
        theLength = (byte) 0x1;
        boolean isWrapped = newProperties.isWrapWhenFull();
        theHeader = OnsetUtil.appendBytes(theHeader, ByteBuffer.allocate(2).putShort(theTag).array());
        theHeader = OnsetUtil.appendBytes(theHeader, new byte[]{theLength});
        // The wrap flag is one byte: 1 when the logger wraps when full, 0 otherwise. Every boolean
        // record below uses the same 1/0 convention.
        theHeader = OnsetUtil.appendBytes(theHeader, new byte[]{(byte) (isWrapped ? 1 : 0)});
        theTag = (short) -30719;
        theLength = (byte) 0x2;
        theHeader = OnsetUtil.appendBytes(theHeader, ByteBuffer.allocate(2).putShort(theTag).array());
        theHeader = OnsetUtil.appendBytes(theHeader, new byte[]{theLength});
        // Fixed two-byte value 0x0F1B, not taken from the properties.
        theHeader = OnsetUtil.appendBytes(theHeader, ByteBuffer.allocate(2).putShort((short) 0x0F1B).array());

        theTag = (short) -30718;
        theLength = (byte) 0x2;
        short loggerProductID = newProperties.getProductID();
        theHeader = OnsetUtil.appendBytes(theHeader, ByteBuffer.allocate(2).putShort(theTag).array());
        theHeader = OnsetUtil.appendBytes(theHeader, new byte[]{theLength});
        // Product ID, sensor version and radio version are copied unchanged from the properties,
        // each as two big-endian bytes.
        theHeader = OnsetUtil.appendBytes(theHeader, ByteBuffer.allocate(2).putShort(loggerProductID).array());
        theTag = (short) -30717;
        theLength = (byte) 0x2;
        short loggerSensorVersion = newProperties.getPicsVersion();
        theHeader = OnsetUtil.appendBytes(theHeader, ByteBuffer.allocate(2).putShort(theTag).array());
        theHeader = OnsetUtil.appendBytes(theHeader, new byte[]{theLength});
        theHeader = OnsetUtil.appendBytes(theHeader, ByteBuffer.allocate(2).putShort(loggerSensorVersion).array());
        theTag = (short) -30531;
        theLength = (byte) 0x2;
        short loggerRadioVersion = newProperties.getRadioVersion();
        theHeader = OnsetUtil.appendBytes(theHeader, ByteBuffer.allocate(2).putShort(theTag).array());
        theHeader = OnsetUtil.appendBytes(theHeader, new byte[]{theLength});
        theHeader = OnsetUtil.appendBytes(theHeader, ByteBuffer.allocate(2).putShort(loggerRadioVersion).array());

        theTag = (short) -30716;
        // Fixed text. Its byte count from getBytes() (platform default charset) becomes the
        // one-byte length.
        byte[] stringBytes = "Example Instruments Ltd.".getBytes();
        theLength = (byte) stringBytes.length;
        theHeader = OnsetUtil.appendBytes(theHeader, ByteBuffer.allocate(2).putShort(theTag).array());
        theHeader = OnsetUtil.appendBytes(theHeader, new byte[]{theLength});
        theHeader = OnsetUtil.appendBytes(theHeader, stringBytes);

        theTag = (short) -30715;
        // The model text is "HOBO", a space and the device model number, with its byte count as
        // the length. For example, a nine-character ASCII model number gives 14 bytes.
        String modelNumberString = "HOBO " + connectedDevice.getModelNumber();
        stringBytes = modelNumberString.getBytes();
        theLength = (byte) stringBytes.length;
        theHeader = OnsetUtil.appendBytes(theHeader, ByteBuffer.allocate(2).putShort(theTag).array());
        theHeader = OnsetUtil.appendBytes(theHeader, new byte[]{theLength});
        theHeader = OnsetUtil.appendBytes(theHeader, stringBytes);
        theTag = (short) -30714;
        // The serial number text goes in as-is, with its byte count as the length.
        String serialNumberString = connectedDevice.getSerialNumber();
        stringBytes = serialNumberString.getBytes();
        theLength = (byte) stringBytes.length;
        theHeader = OnsetUtil.appendBytes(theHeader, ByteBuffer.allocate(2).putShort(theTag).array());
        theHeader = OnsetUtil.appendBytes(theHeader, new byte[]{theLength});
        theHeader = OnsetUtil.appendBytes(theHeader, stringBytes);

        theTag = (short) -30537;
        theLength = (byte) 0x1;
        // The start option is stored by enum ordinal, so reordering the StartLoggingOptions
        // constants would change the byte the logger receives.
        byte startType = (byte) newProperties.getStartOptions().ordinal();
        theHeader = OnsetUtil.appendBytes(theHeader, ByteBuffer.allocate(2).putShort(theTag).array());
        theHeader = OnsetUtil.appendBytes(theHeader, new byte[]{theLength});
        theHeader = OnsetUtil.appendBytes(theHeader, new byte[]{startType});
        // Analytics label for the start option. The switch maps five options; any other constant
        // keeps the undefined string.
        String theOption = context.getString(R.string.undefined);
        switch (newProperties.getStartOptions()) {
            case START_AFTER_ELAPSED:
                theOption = context.getString(R.string.Param_Start_After);
                break;
            case START_NOW:
                theOption = context.getString(R.string.Param_Start_Now);
                break;
            case START_ON_BUTTON_PUSH:
                theOption = context.getString(R.string.Param_Start_Button);
                break;
            case START_ON_DATE_TIME:
                theOption = context.getString(R.string.Param_Start_Date);
                break;
            case START_ON_INTERVAL:
                theOption = context.getString(R.string.Param_Start_Interval);
                break;
        }
        // The start-option event is sent while the header is still being built, so it fires even
        // if the command queue is never run.
        Map<String, String> params = new HashMap<String, String>();
        params.put(context.getString(R.string.Param_Serial_Number), String.format(context.getString(R.string.Param_Serial_Number_Format), connectedDevice.getSerialNumber()));

        params.put(context.getString(R.string.Param_Start_Option_Type), theOption);
        flurry.logEventWithParams(context.getString(R.string.Event_Start_Option), params);
        theTag = (short) -30536;
        theLength = (byte) 0x1;
        byte stopType = (byte) newProperties.getStopOptions().ordinal();
        theHeader = OnsetUtil.appendBytes(theHeader, ByteBuffer.allocate(2).putShort(theTag).array());
        theHeader = OnsetUtil.appendBytes(theHeader, new byte[]{theLength});
        theHeader = OnsetUtil.appendBytes(theHeader, new byte[]{stopType});
        // The stop description starts as no-stop and is replaced for elapsed or date-time stops.
        // Suffixes are then appended for wrap, stop button and restart button, so several flags
        // produce one concatenated string.
        theOption = context.getString(R.string.Param_No_Stop);
        switch (newProperties.getStopOptions()) {
            case STOP_AFTER_ELAPSED:
                theOption = context.getString(R.string.Param_Stop_After);
                break;
            case STOP_ON_DATE_TIME:
                theOption = context.getString(R.string.Param_Stop_Date);
                break;
        }
        if (newProperties.isWrapWhenFull()) {
            theOption = theOption.concat(context.getString(R.string.Param_Stop_When_Full));
        }
        if (newProperties.isStopWithButton()) {
            theOption = theOption.concat(context.getString(R.string.Param_Stop_Button));
        }
        if (newProperties.isRestartWithButton()) {
            theOption = theOption.concat(context.getString(R.string.Param_Restart_Button));
        }
        Map<String, String> params1 = new HashMap<String, String>();
        params1.put(context.getString(R.string.Param_Serial_Number), String.format(context.getString(R.string.Param_Serial_Number_Format), connectedDevice.getSerialNumber()));
        params1.put(context.getString(R.string.Param_Stop_Option_Type), theOption);
        flurry.logEventWithParams(context.getString(R.string.Event_Stop_Option), params1);

        theTag = (short) -30713;
        theLength = (byte) 0x8;
        // The configure date is the current time in the device's default zone. For Model.MX1102
        // with START_NOW it moves 15 seconds ahead, the same lead that
        // calculateIntervalLaunchDelay gives that model. Model.valueOf requires the model name
        // string to match a Model constant exactly.
        DateTime baselineDate = new DateTime(DateTimeZone.forTimeZone(TimeZone.getDefault()));
        if (Model.valueOf(newProperties.getModelNameString()) == Model.MX1102
                && newProperties.getStartOptions() == LoggerLaunchProperties.StartLoggingOptions.START_NOW) {
            baselineDate = baselineDate.plusSeconds(15);
        }
        // Stored on the properties before encoding, because getDelayValue, the stop-after
        // calculation and calculateIntervalLaunchDelay all read it back from there.
        newProperties.setConfigureDate(baselineDate);
        // Encoded as eight calendar bytes by getBytesFromDateTime, using local wall-clock fields.
        byte[] configureDateTimeBytes = getBytesFromDateTime(newProperties.getConfigureDate());
        theHeader = OnsetUtil.appendBytes(theHeader, ByteBuffer.allocate(2).putShort(theTag).array());
        theHeader = OnsetUtil.appendBytes(theHeader, new byte[]{theLength});
        theHeader = OnsetUtil.appendBytes(theHeader, configureDateTimeBytes);

        //dependent on the configure date set above
        if (newProperties.getStartOptions() != LoggerLaunchProperties.StartLoggingOptions.START_ON_DATE_TIME) {
            // Every start option except a fixed date-time starts from the configure date.
            // getDelayValue then moves this start date forward by the delay it computes.
            newProperties.setStartDate(newProperties.getConfigureDate());
        }
        theTag = (short) -30711;
        theLength = (byte) 0x4;
        // getDelayValue must run after the configure and start dates are set. It must also run
        // before the stop record further down, which reads the delay this call stores.
        int delayValue = getDelayValue();
        theHeader = OnsetUtil.appendBytes(theHeader, ByteBuffer.allocate(2).putShort(theTag).array());
        theHeader = OnsetUtil.appendBytes(theHeader, new byte[]{theLength});
        theHeader = OnsetUtil.appendBytes(theHeader, ByteBuffer.allocate(4).putInt(delayValue).array());
        theTag = (short) -30710;

        theHeader = OnsetUtil.appendBytes(theHeader, ByteBuffer.allocate(2).putShort(theTag).array());
        // The logger label uses an extended length form. Up to 127 bytes take one length byte;
        // longer labels take two bytes with the top bit set, so 200 bytes becomes 0x80C8.
        // theLength is computed either way but written only in the short case.
        String descriptionString = newProperties.getLoggerLabel();
        stringBytes = descriptionString.getBytes();
        theLength = (byte) stringBytes.length;
        if (stringBytes.length > 0x7F) {
            short newLength = (short) (0x8000 + stringBytes.length);
            theHeader = OnsetUtil.appendBytes(theHeader, ByteBuffer.allocate(2).putShort(newLength).array());
        } else {
            theHeader = OnsetUtil.appendBytes(theHeader, new byte[]{theLength});
        }
        theHeader = OnsetUtil.appendBytes(theHeader, stringBytes);

        // The label-changed event compares the original and new labels by value, so saving an
        // unchanged label sends no event.
        if (!originalProperties.getLoggerLabel().equals(newProperties.getLoggerLabel())) {
            Map<String, String> params2 = new HashMap<String, String>();
            params2.put(context.getString(R.string.Param_Serial_Number), String.format(context.getString(R.string.Param_Serial_Number_Format), connectedDevice.getSerialNumber()));
            flurry.logEventWithParams(context.getString(R.string.Event_Config_Label_Changed), params2);
        }

        theTag = (short) -30668;
        // The launcher name uses only the one-byte length form.
        String launcherNameString = newProperties.getLauncherName();
        stringBytes = launcherNameString.getBytes();
        theLength = (byte) stringBytes.length;
        theHeader = OnsetUtil.appendBytes(theHeader, ByteBuffer.allocate(2).putShort(theTag).array());
        theHeader = OnsetUtil.appendBytes(theHeader, new byte[]{theLength});
        theHeader = OnsetUtil.appendBytes(theHeader, stringBytes);
        theTag = (short) -30706;
        theLength = (byte) 0x4;
        // The deployment number is written exactly as the properties hold it; nothing here
        // increments it.
        int deploymentNumber = newProperties.getDeploymentNumber();
        theHeader = OnsetUtil.appendBytes(theHeader, ByteBuffer.allocate(2).putShort(theTag).array());
        theHeader = OnsetUtil.appendBytes(theHeader, new byte[]{theLength});
        theHeader = OnsetUtil.appendBytes(theHeader, ByteBuffer.allocate(4).putInt(deploymentNumber).array());
        theTag = (short) -30705;
        theLength = (byte) 0x8;
        // A missing creation date falls back to now. The fallback is only encoded here; it is not
        // stored on the properties.
        DateTime creationDate = newProperties.getCreationDate();
        if (creationDate == null) {
            creationDate = new DateTime(DateTimeZone.forTimeZone(TimeZone.getDefault()));
        }
        byte[] creationDateTimeBytes = getBytesFromDateTime(creationDate);
        theHeader = OnsetUtil.appendBytes(theHeader, ByteBuffer.allocate(2).putShort(theTag).array());
        theHeader = OnsetUtil.appendBytes(theHeader, new byte[]{theLength});
        theHeader = OnsetUtil.appendBytes(theHeader, creationDateTimeBytes);

        theTag = (short) -30702;
        theLength = (byte) 0x4;
        // TimeZone.getOffset returns milliseconds and includes any daylight saving in effect now;
        // dividing by 1000 gives seconds. For example, a zone five hours behind UTC gives -18000.
        // The value is also saved on the properties.
        int timeZoneOffset = (TimeZone.getDefault().getOffset(new Date().getTime())) / 1000;
        newProperties.setTimeZoneOffset(timeZoneOffset);
        theHeader = OnsetUtil.appendBytes(theHeader, ByteBuffer.allocate(2).putShort(theTag).array());
        theHeader = OnsetUtil.appendBytes(theHeader, new byte[]{theLength});
        theHeader = OnsetUtil.appendBytes(theHeader, ByteBuffer.allocate(4).putInt(timeZoneOffset).array());
        theTag = (short) -30701;
        theLength = (byte) 0x1;
        // The DST flag and the time-zone ID are captured from the default zone at build time. Both
        // are stored on the properties as well as encoded.
        boolean timeZoneIsDST = TimeZone.getDefault().inDaylightTime(new Date());
        newProperties.setTimeZoneDST(timeZoneIsDST);
        theHeader = OnsetUtil.appendBytes(theHeader, ByteBuffer.allocate(2).putShort(theTag).array());
        theHeader = OnsetUtil.appendBytes(theHeader, new byte[]{theLength});
        theHeader = OnsetUtil.appendBytes(theHeader, new byte[]{(byte) (timeZoneIsDST ? 1 : 0)});

        theTag = (short) -30700;
        String timeZoneName = TimeZone.getDefault().getID();
        newProperties.setTimeZoneName(timeZoneName);
        stringBytes = timeZoneName.getBytes();
        theLength = (byte) stringBytes.length;
        theHeader = OnsetUtil.appendBytes(theHeader, ByteBuffer.allocate(2).putShort(theTag).array());
        theHeader = OnsetUtil.appendBytes(theHeader, new byte[]{theLength});
        theHeader = OnsetUtil.appendBytes(theHeader, stringBytes);

        theTag = (short) -30690;
        // The start battery value is narrowed to a four-byte IEEE float.
        float batteryBytes = (float) newProperties.getStartBatteryValue();
        theLength = (byte) 0x4;
        theHeader = OnsetUtil.appendBytes(theHeader, ByteBuffer.allocate(2).putShort(theTag).array());
        theHeader = OnsetUtil.appendBytes(theHeader, new byte[]{theLength});
        theHeader = OnsetUtil.appendBytes(theHeader, ByteBuffer.allocate(4).putFloat(batteryBytes).array());
        theTag = (short) -30689;
        theLength = (byte) 0x4;
        // The memory size comes from a lookup by model number, not from a reading taken on the
        // device.
        int memorySize = OnsetUtil.getMemorySize(connectedDevice.getModelNumber());
        theHeader = OnsetUtil.appendBytes(theHeader, ByteBuffer.allocate(2).putShort(theTag).array());
        theHeader = OnsetUtil.appendBytes(theHeader, new byte[]{theLength});
        theHeader = OnsetUtil.appendBytes(theHeader, ByteBuffer.allocate(4).putInt(memorySize).array());

        // The group record is left out when the name is null or empty. Otherwise it uses the same
        // extended length form as the label.
        if (newProperties.getGroupName() != null && !newProperties.getGroupName().isEmpty()) {
            theTag = (short) -30538;
            theHeader = OnsetUtil.appendBytes(theHeader, ByteBuffer.allocate(2).putShort(theTag).array());
            String groupNameString = newProperties.getGroupName();
            stringBytes = groupNameString.getBytes();
            theLength = (byte) stringBytes.length;
            if (stringBytes.length > 0x7F) {
                short newLength = (short) (0x8000 + stringBytes.length);
                theHeader = OnsetUtil.appendBytes(theHeader, ByteBuffer.allocate(2).putShort(newLength).array());
            } else {
                theHeader = OnsetUtil.appendBytes(theHeader, new byte[]{theLength});
            }
            theHeader = OnsetUtil.appendBytes(theHeader, stringBytes);
        }

        theTag = (short) -30574;
        theLength = (byte) 0x1;
        // The stop-button and restart-button flags are always written, whatever the stop option.
        boolean stopBtn = newProperties.isStopWithButton();
        theHeader = OnsetUtil.appendBytes(theHeader, ByteBuffer.allocate(2).putShort(theTag).array());
        theHeader = OnsetUtil.appendBytes(theHeader, new byte[]{theLength});
        theHeader = OnsetUtil.appendBytes(theHeader, new byte[]{(byte) (stopBtn ? 1 : 0)});
        theTag = (short) -30543;
        theLength = (byte) 0x1;
        boolean btnRestart = newProperties.isRestartWithButton();
        theHeader = OnsetUtil.appendBytes(theHeader, ByteBuffer.allocate(2).putShort(theTag).array());
        theHeader = OnsetUtil.appendBytes(theHeader, new byte[]{theLength});
        theHeader = OnsetUtil.appendBytes(theHeader, new byte[]{(byte) (btnRestart ? 1 : 0)});

        LoggerLaunchProperties.StopLoggingOptions stopOption = newProperties.getStopOptions();
        LoggerLaunchProperties.StartLoggingOptions startOption = newProperties.getStartOptions();
        // The stop record exists only for elapsed or date-time stops. For date-time stops the
        // elapsed seconds are derived here and written back to the properties, where
        // CommandSetStop picks them up.
        if (stopOption == LoggerLaunchProperties.StopLoggingOptions.STOP_AFTER_ELAPSED ||
                stopOption == LoggerLaunchProperties.StopLoggingOptions.STOP_ON_DATE_TIME) {
            theTag = (short) -30575;
            theLength = (byte) 0x4;
            DateTime configDate = newProperties.getConfigureDate();
            // Launch time is counted in seconds since OnsetUtil.REFERENCE_DATE: the configure date
            // plus, except for START_NOW, the delay getDelayValue stored earlier.
            int launchTime = Seconds.secondsBetween(OnsetUtil.REFERENCE_DATE, configDate).getSeconds();
            if (startOption != LoggerLaunchProperties.StartLoggingOptions.START_NOW) {
                launchTime += newProperties.getDelayValue();
            }
            int theValue;
            if (stopOption == LoggerLaunchProperties.StopLoggingOptions.STOP_AFTER_ELAPSED) {
                theValue = newProperties.getStopAfterElapsedTime();
            } else {
                // Seconds from launch to the stop date, one fewer for START_NOW. Example:
                // configure at 1000 s after the reference, delay 20 s and stop at 4600 s gives
                // 3580. With START_NOW the delay is not added, giving 4600 - 1000 - 1 = 3599.
                int timeOffsetToStop = Seconds.secondsBetween(OnsetUtil.REFERENCE_DATE, newProperties.getStopDate()).getSeconds();
                theValue = timeOffsetToStop - launchTime;
                if (startOption == LoggerLaunchProperties.StartLoggingOptions.START_NOW) {
                    theValue--;
                }
                newProperties.setStopAfterElapsedTime(theValue);
            }
            theHeader = OnsetUtil.appendBytes(theHeader, ByteBuffer.allocate(2).putShort(theTag).array());
            theHeader = OnsetUtil.appendBytes(theHeader, new byte[]{theLength});
            theHeader = OnsetUtil.appendBytes(theHeader, ByteBuffer.allocate(4).putInt(theValue).array());
        }
        // The LCD record is written when the new setting turns the LCD off, or turns it back on
        // after it was originally off. When both the old and new settings leave it on, there is
        // neither a record nor an event.
        if (newProperties.isLcdIsOff() || (!newProperties.isLcdIsOff() && originalProperties.isLcdIsOff())) {
            theTag = (short) -30573;
            theLength = (byte) 0x1;
            boolean lcdIsOff = newProperties.isLcdIsOff();
            theHeader = OnsetUtil.appendBytes(theHeader, ByteBuffer.allocate(2).putShort(theTag).array());
            theHeader = OnsetUtil.appendBytes(theHeader, new byte[]{theLength});
            theHeader = OnsetUtil.appendBytes(theHeader, new byte[]{(byte) (lcdIsOff ? 1 : 0)});

            Map<String, String> params2 = new HashMap<String, String>();
            params2.put(context.getString(R.string.Param_Serial_Number), String.format(context.getString(R.string.Param_Serial_Number_Format), connectedDevice.getSerialNumber()));
            if (newProperties.isLcdIsOff()) {
                flurry.logEventWithParams(context.getString(R.string.Event_Stealth_Mode_On), params2);
            } else if (!newProperties.isLcdIsOff() && originalProperties.isLcdIsOff()) {
                flurry.logEventWithParams(context.getString(R.string.Event_Stealth_Mode_Off), params2);
            }
        }

        // Uses the connected device's model number, which also has to match a Model constant name
        // for valueOf.
        Model modelValue = Model.valueOf(connectedDevice.getModelNumber());
        // The power-saving record is written for every model except Model.MX1101, Model.MX1102 and
        // Model.MX2001. The command queue applies the same exclusion to CommandPowerSavingMode.
        if ((modelValue != Model.MX1101) && (modelValue != Model.MX1102) && (modelValue != Model.MX2001)) {
            theTag = (short) -30507;
            theLength = (byte) 0x1;
            boolean isPowerSavingSet = newProperties.isPowerSaving();
            theHeader = OnsetUtil.appendBytes(theHeader, ByteBuffer.allocate(2).putShort(theTag).array());
            theHeader = OnsetUtil.appendBytes(theHeader, new byte[]{theLength});
            theHeader = OnsetUtil.appendBytes(theHeader, new byte[]{(byte) (isPowerSavingSet ? 1 : 0)});

            // The water-detect record is written only for Model.MX2203, Model.MX2204 and
            // Model.MX2501, mirrored by CommandSetWaterDetect in the queue.
            if ((modelValue == Model.MX2203) || (modelValue == Model.MX2204) || (modelValue == Model.MX2501)) {
                theTag = (short) -30504;
                theLength = (byte) 0x1;
                boolean waterDetectEnabled = newProperties.isWaterDetect();
                theHeader = OnsetUtil.appendBytes(theHeader, ByteBuffer.allocate(2).putShort(theTag).array());
                theHeader = OnsetUtil.appendBytes(theHeader, new byte[]{theLength});
                theHeader = OnsetUtil.appendBytes(theHeader, new byte[]{(byte) (waterDetectEnabled ? 1 : 0)});
            }


        }

        theTag = (short) -30625;
        theLength = (byte) 0x1;
        // The metric-display flag is always written.
        boolean displayMetric = newProperties.isDisplayingMetricUnits();
        theHeader = OnsetUtil.appendBytes(theHeader, ByteBuffer.allocate(2).putShort(theTag).array());
        theHeader = OnsetUtil.appendBytes(theHeader, new byte[]{theLength});
        theHeader = OnsetUtil.appendBytes(theHeader, new byte[]{(byte) (displayMetric ? 1 : 0)});


        /**BURST LOGGING with SENSOR ALARMS **/
        if (newProperties.getLoggingMode() == LoggerLaunchProperties.LoggingModeOptions.LOG_CURRENT_WITH_BURST ||
                sensorManager.doesLoggerHaveAlarms(connectedDevice.getSerialNumber())) {
            // Burst mode adds sampling-interval record -30623. The statistics block writes the
            // same tag, but the two blocks need different logging modes, so at most one of them
            // runs.
            if (newProperties.getLoggingMode() == LoggerLaunchProperties.LoggingModeOptions.LOG_CURRENT_WITH_BURST) {
                theTag = (short) -30623;
                theLength = (byte) 0x4;
                int samplingInterval = newProperties.getSamplingInterval();
                theHeader = OnsetUtil.appendBytes(theHeader, ByteBuffer.allocate(2).putShort(theTag).array());
                theHeader = OnsetUtil.appendBytes(theHeader, new byte[]{theLength});
                theHeader = OnsetUtil.appendBytes(theHeader, ByteBuffer.allocate(4).putInt(samplingInterval).array());
            }
            theTag = (short) -30540;
            theLength = (byte) 0x1;
            // The value starts at 1 and becomes 2 for burst mode. It is set back to 1 whenever the
            // logger has alarms, so with both burst and alarms the byte is 1 and the event uses
            // the alarm-mode name.
            byte alarmBurstValue = 1;
            String theMode = "";
            if (newProperties.getLoggingMode() == LoggerLaunchProperties.LoggingModeOptions.LOG_CURRENT_WITH_BURST) {
                alarmBurstValue = 2;
                theMode = context.getString(R.string.Event_Burst_Mode);
            }
            if (sensorManager.doesLoggerHaveAlarms(connectedDevice.getSerialNumber())) {
                alarmBurstValue = 1;
                theMode = context.getString(R.string.Event_Alarm_Mode);
            }
            theHeader = OnsetUtil.appendBytes(theHeader, ByteBuffer.allocate(2).putShort(theTag).array());
            theHeader = OnsetUtil.appendBytes(theHeader, new byte[]{theLength});
            theHeader = OnsetUtil.appendBytes(theHeader, new byte[]{alarmBurstValue});

            Map<String, String> params2 = new HashMap<String, String>();
            params2.put(context.getString(R.string.Param_Serial_Number), String.format(context.getString(R.string.Param_Serial_Number_Format), connectedDevice.getSerialNumber()));
            theTag = (short) -30541;
            theLength = (byte) 0x1;
            LoggerLaunchProperties.MaintainAlarmOptions theAlarmOption = newProperties.getMaintainAlarmOptions();
            // The maintain-alarm option is stored by ordinal. The analytics text treats any option
            // other than clear-within-limits and clear-by-relaunch as clear-by-button.
            byte maintainAlarm = (byte) theAlarmOption.ordinal();
            theHeader = OnsetUtil.appendBytes(theHeader, ByteBuffer.allocate(2).putShort(theTag).array());
            theHeader = OnsetUtil.appendBytes(theHeader, new byte[]{theLength});
            theHeader = OnsetUtil.appendBytes(theHeader, new byte[]{maintainAlarm});
            if (theAlarmOption == LoggerLaunchProperties.MaintainAlarmOptions.CLEAR_WITHIN_LIMITS) {
                theOption = context.getString(R.string.Param_Clear_In_Limits);
            } else if (theAlarmOption == LoggerLaunchProperties.MaintainAlarmOptions.CLEAR_BY_RELAUNCH) {
                theOption = context.getString(R.string.Param_Clear_Relaunch);
            } else {
                theOption = context.getString(R.string.Param_Clear_Button);
            }
            params2.put(context.getString(R.string.Param_Option), theOption);


            //log all the details of the sensor alarms
            int alarmCounter = 0;
            // Adds one analytics entry per enabled high or low alarm, numbered from 1 by
            // alarmCounter in sensor-list order, so a sensor with both alarms takes two
            // consecutive numbers. The samples-before-trip count is computed once per sensor and
            // shared by both entries.
            for (Sensor theSensor : sensorManager.getSensorList(connectedDevice.getSerialNumber())) {
                int numberOfSamplesBeforeAlarm = OnsetUtil.getNumberSamplesBeforeAlarmTrips(theSensor.getSecondsBeforeAlarmTrips(), Model.valueOf(connectedDevice.getModelNumber()), newProperties);
                if (theSensor.isHighAlarmEnabled()) {
                    String theDetails = String.format(context.getString(R.string.Param_Alarm_Details_Format), theSensor.getSensorName(), context.getString(R.string.Param_Alarm_High), numberOfSamplesBeforeAlarm,
                            (theSensor.getTripAlarmAction() == Sensor.TripAlarmAction.TRIP_ALARM_CUMULATIVE) ? context.getString(R.string.Param_Alarm_Cumulative) : context.getString(R.string.Param_Alarm_Consecutive));
                    params2.put(String.format(context.getString(R.string.Param_Alarm_Count_Format), context.getString(R.string.Param_Alarm_Detail), ++alarmCounter), theDetails);
                }
                if (theSensor.isLowAlarmEnabled()) {
                    String theDetails = String.format(context.getString(R.string.Param_Alarm_Details_Format), theSensor.getSensorName(), context.getString(R.string.Param_Alarm_Low), numberOfSamplesBeforeAlarm,
                            (theSensor.getTripAlarmAction() == Sensor.TripAlarmAction.TRIP_ALARM_CUMULATIVE) ? context.getString(R.string.Param_Alarm_Cumulative) : context.getString(R.string.Param_Alarm_Consecutive));
                    params2.put(String.format(context.getString(R.string.Param_Alarm_Count_Format), context.getString(R.string.Param_Alarm_Detail), ++alarmCounter), theDetails);
                }
            }
            // The event name is theMode, chosen above.
            flurry.logEventWithParams(theMode, params2);
        }

        /**STATISTICS LOGGING **/
        LoggerLaunchProperties.LoggingModeOptions loggingMode = newProperties.getLoggingMode();
        // Statistics block for current-plus-stats and stats-only modes. It writes the sampling
        // interval, the stat-selection byte from getLoggingOptionsByte and a stats-only flag.
        if (loggingMode == LoggerLaunchProperties.LoggingModeOptions.LOG_CURRENT_AND_STATS || loggingMode == LoggerLaunchProperties.LoggingModeOptions.LOG_STATS_ONLY) {
            theTag = (short) -30623;
            theLength = (byte) 0x4;
            int samplingInterval = newProperties.getSamplingInterval();
            theHeader = OnsetUtil.appendBytes(theHeader, ByteBuffer.allocate(2).putShort(theTag).array());
            theHeader = OnsetUtil.appendBytes(theHeader, new byte[]{theLength});
            theHeader = OnsetUtil.appendBytes(theHeader, ByteBuffer.allocate(4).putInt(samplingInterval).array());
            theTag = (short) -30544;
            theLength = (byte) 0x1;
            byte loggingOptionsByte = getLoggingOptionsByte();
            theHeader = OnsetUtil.appendBytes(theHeader, ByteBuffer.allocate(2).putShort(theTag).array());
            theHeader = OnsetUtil.appendBytes(theHeader, new byte[]{theLength});
            theHeader = OnsetUtil.appendBytes(theHeader, new byte[]{loggingOptionsByte});
            theTag = (short) -30532;
            theLength = (byte) 0x1;
            boolean logStatsOnly = (loggingMode == LoggerLaunchProperties.LoggingModeOptions.LOG_STATS_ONLY) ? true : false;
            theHeader = OnsetUtil.appendBytes(theHeader, ByteBuffer.allocate(2).putShort(theTag).array());
            theHeader = OnsetUtil.appendBytes(theHeader, new byte[]{theLength});
            theHeader = OnsetUtil.appendBytes(theHeader, new byte[]{(byte) (logStatsOnly ? 1 : 0)});

            Map<String, String> params2 = new HashMap<String, String>();
            params2.put(context.getString(R.string.Param_Serial_Number), String.format(context.getString(R.string.Param_Serial_Number_Format), connectedDevice.getSerialNumber()));
            String enabled = context.getString(R.string.Param_Enabled);
            String disabled = context.getString(R.string.Param_Disabled);
            // The analytics detail lists maximum, minimum, average and standard deviation as
            // enabled or disabled, followed by the sampling interval.
            String theDetails = String.format(context.getString(R.string.Param_Stats_Details_Format), (newProperties.isLogMaximumValue() ? enabled : disabled),
                    (newProperties.isLogMinimumValue() ? enabled : disabled),
                    (newProperties.isLogAverageValue() ? enabled : disabled),
                    (newProperties.isLogStdDevValue() ? enabled : disabled), newProperties.getSamplingInterval());
            params2.put(context.getString(R.string.Param_Selected_Stats), theDetails);
            flurry.logEventWithParams(context.getString(R.string.Event_Stats_Mode), params2);

        }

        /**Location Information **/
        boolean raiseFlurryLocationEvent = false;
        theTag = (short) -30535;
        theLength = (byte) 0x8;
        // Latitude and longitude are each written only when they are a number other than zero, as
        // big-endian double bits. The location event fires if either one was written.
        double locationLat = newProperties.getLocationLatitude();
        if (!Double.isNaN(locationLat) && locationLat != 0) {
            raiseFlurryLocationEvent = true;
            byte[] locationLatBytes = getBytesFromDouble(locationLat);
            theHeader = OnsetUtil.appendBytes(theHeader, ByteBuffer.allocate(2).putShort(theTag).array());
            theHeader = OnsetUtil.appendBytes(theHeader, new byte[]{theLength});
            theHeader = OnsetUtil.appendBytes(theHeader, locationLatBytes);
        }
        theTag = (short) -30534;
        theLength = (byte) 0x8;
        double locationLong = newProperties.getLocationLongitude();
        if (!Double.isNaN(locationLong) && locationLong != 0) {
            raiseFlurryLocationEvent = true;
            byte[] locationLongBytes = getBytesFromDouble(locationLong);
            theHeader = OnsetUtil.appendBytes(theHeader, ByteBuffer.allocate(2).putShort(theTag).array());
            theHeader = OnsetUtil.appendBytes(theHeader, new byte[]{theLength});
            theHeader = OnsetUtil.appendBytes(theHeader, locationLongBytes);
        }

        if (raiseFlurryLocationEvent) {
            Map<String, String> params2 = new HashMap<String, String>();
            params2.put(context.getString(R.string.Param_Serial_Number), String.format(context.getString(R.string.Param_Serial_Number_Format), connectedDevice.getSerialNumber()));
            flurry.logEventWithParams(context.getString(R.string.Event_Set_Location), params2);
        }

        /** Advertising Interval**/
        theTag = (short) -30533;
        // The advertising-interval bytes are copied verbatim, with the array length as the length
        // byte.
        byte[] adIntervalBytes = newProperties.getAdvertisingIntervalBytes();
        theLength = (byte) adIntervalBytes.length;
        theHeader = OnsetUtil.appendBytes(theHeader, ByteBuffer.allocate(2).putShort(theTag).array());
        theHeader = OnsetUtil.appendBytes(theHeader, new byte[]{theLength});
        theHeader = OnsetUtil.appendBytes(theHeader, adIntervalBytes);


        /**Alarm Chirp Options**/
        theTag = (short) -30527;
        // Six-byte chirp value. Byte 0 is the chirp-on-alarm flag, bytes 1 to 2 hold the short 30,
        // and bytes 3 to 5 hold the low three bytes of the int 10080 (0x00, 0x27, 0x60); the high
        // byte is dropped.
        byte[] alarmChirpBytes = new byte[6];

        theLength = (byte) alarmChirpBytes.length;
        alarmChirpBytes[0] = (byte) (newProperties.isChirpOnAlarm() ? (byte) 0x1 : (byte) 0x0);
        byte[] secBetweenChirps = ByteBuffer.allocate(2).putShort((short) 30).array();
        alarmChirpBytes[1] = secBetweenChirps[0];
        alarmChirpBytes[2] = secBetweenChirps[1];
        byte[] minBeforeChirpClears = ByteBuffer.allocate(4).putInt(10080).array();
        alarmChirpBytes[3] = minBeforeChirpClears[1];
        alarmChirpBytes[4] = minBeforeChirpClears[2];
        alarmChirpBytes[5] = minBeforeChirpClears[3];
        theHeader = OnsetUtil.appendBytes(theHeader, ByteBuffer.allocate(2).putShort(theTag).array());
        theHeader = OnsetUtil.appendBytes(theHeader, new byte[]{theLength});
        theHeader = OnsetUtil.appendBytes(theHeader, alarmChirpBytes);
        Map<String, String> params3 = new HashMap<String, String>();
        params3.put(context.getString(R.string.Param_Serial_Number), String.format(context.getString(R.string.Param_Serial_Number_Format), connectedDevice.getSerialNumber()));
        // The analytics text formats the same fixed 30 and 10080, not values read from the
        // properties.
        params3.put(context.getString(R.string.Param_Chirp_Options), String.format(context.getString(R.string.Param_Alarm_Chirp_Format), (short) 30, (short) 10080));
        flurry.logEventWithParams(context.getString(R.string.Event_Audible_Alarm), params3);

        /**LOGGING INTERVALS **/
        theHeader = OnsetUtil.appendBytes(theHeader, contructLoggingIntervalsHeader());

        // Model-specific sections follow the logging intervals. Model.MX2001 always gets its
        // water-level section; Model.MX2501 gets its pH section only when a calibration was set.
        if (modelValue == Model.MX2001) {
            theHeader = OnsetUtil.appendBytes(theHeader, constructMX2001SpecificParameters());
        }

        if (modelValue == Model.MX2501 && pHCalibration != null) {
            theHeader = OnsetUtil.appendBytes(theHeader, constructMX2500SpecificParameters());
        }


        /**Gateway Device / UPLOAD ENABLED**/
        theTag = (short) -30498;
        theLength = (byte) 0x1;
        // The gateway flag is 1 only when the properties mark a gateway logger and uploads are
        // enabled in the user preferences.
        boolean gatewayLogger = newProperties.isGatewayLogger() && prefManager.isUploadEnabled();
        theHeader = OnsetUtil.appendBytes(theHeader, ByteBuffer.allocate(2).putShort(theTag).array());
        theHeader = OnsetUtil.appendBytes(theHeader, new byte[]{theLength});
        theHeader = OnsetUtil.appendBytes(theHeader, new byte[]{(byte) (gatewayLogger ? 1 : 0)});

        //add in the sensor configuration options
        theHeader = OnsetUtil.appendBytes(theHeader, constructSensorHeaderConfiguration());

        // Tag 0xFFFF, with no length or value, ends the record list. It is counted in the length
        // written below.
        theTag = (short) 0xFFFF;
        theHeader = OnsetUtil.appendBytes(theHeader, ByteBuffer.allocate(2).putShort(theTag).array());
        //update the end of header value
        byte[] eofValueBytes = ByteBuffer.allocate(4).putInt(theHeader.length).array();
        // Fills the placeholder at endOfHeaderValueIndex with the total header length in
        // big-endian order. For example, a 300-byte header writes 00 00 01 2C.
        theHeader[endOfHeaderValueIndex] = eofValueBytes[0];
        theHeader[endOfHeaderValueIndex + 1] = eofValueBytes[1];
        theHeader[endOfHeaderValueIndex + 2] = eofValueBytes[2];
        theHeader[endOfHeaderValueIndex + 3] = eofValueBytes[3];
        return theHeader;
    }

    /**
     * Builds the logging-interval records. One interval yields a single -30712 record holding
     * getLoggingInterval(). Any other count, zero included, takes the else branch. There, each
     * interval sits between two zero-length opening markers and a zero-length -30703 closing
     * marker, with its interval and, when positive, its sample count. An empty list yields no
     * bytes but still sends the multiple-intervals event with just the serial number.
     */
    private byte[] contructLoggingIntervalsHeader() {
        byte[] loggerIntervalBytes = new byte[0];
        if (newProperties.getLoggingIntervals().size() == 1) {
            short theTag = (short) -30712;
            byte theLength = (byte) 0x4;
            loggerIntervalBytes = OnsetUtil.appendBytes(loggerIntervalBytes, ByteBuffer.allocate(2).putShort(theTag).array());
            loggerIntervalBytes = OnsetUtil.appendBytes(loggerIntervalBytes, new byte[]{theLength});
            loggerIntervalBytes = OnsetUtil.appendBytes(loggerIntervalBytes, ByteBuffer.allocate(4).putInt(newProperties.getLoggingInterval()).array());

            //send in the Flurry recording for the single logging interval
            Map<String, String> params = new HashMap<String, String>();
            params.put(context.getString(R.string.Param_Serial_Number), context.getString(R.string.Param_Serial_Number_Format, connectedDevice.getSerialNumber()));
            params.put(context.getString(R.string.Param_Logging_Interval), Integer.toString(newProperties.getLoggingInterval()));
            flurry.logEventWithParams(context.getString(R.string.Event_Logging_Interval), params);
        } else {
            Map<String, String> params = new HashMap<String, String>();
            params.put(context.getString(R.string.Param_Serial_Number), context.getString(R.string.Param_Serial_Number_Format, connectedDevice.getSerialNumber()));
            for (int i = 0; i < newProperties.getLoggingIntervals().size(); i++) {
                // The cast is needed because getLoggingIntervals() is used as an untyped list.
                // Analytics keys are formatted with the zero-based index i.
                LoggingInterval loggingInterval = (LoggingInterval) newProperties.getLoggingIntervals().get(i);
                short theTag = (short) -30680;
                loggerIntervalBytes = OnsetUtil.appendBytes(loggerIntervalBytes, ByteBuffer.allocate(2).putShort(theTag).array());
                byte theLength = (byte) 0x0;
                loggerIntervalBytes = OnsetUtil.appendBytes(loggerIntervalBytes, new byte[]{theLength});
                theTag = (short) -30584;
                loggerIntervalBytes = OnsetUtil.appendBytes(loggerIntervalBytes, ByteBuffer.allocate(2).putShort(theTag).array());
                theLength = (byte) 0x0;
                loggerIntervalBytes = OnsetUtil.appendBytes(loggerIntervalBytes, new byte[]{theLength});
                theTag = (short) -30712;
                theLength = (byte) 0x4;
                loggerIntervalBytes = OnsetUtil.appendBytes(loggerIntervalBytes, ByteBuffer.allocate(2).putShort(theTag).array());
                loggerIntervalBytes = OnsetUtil.appendBytes(loggerIntervalBytes, new byte[]{theLength});
                loggerIntervalBytes = OnsetUtil.appendBytes(loggerIntervalBytes, ByteBuffer.allocate(4).putInt(loggingInterval.getLoggingInterval()).array());

                // The sample-count record is left out when the count is zero or negative.
                if (loggingInterval.getNumberOfSamples() > 0) {
                    theTag = (short) -30679;
                    theLength = (byte) 0x4;
                    loggerIntervalBytes = OnsetUtil.appendBytes(loggerIntervalBytes, ByteBuffer.allocate(2).putShort(theTag).array());
                    loggerIntervalBytes = OnsetUtil.appendBytes(loggerIntervalBytes, new byte[]{theLength});
                    loggerIntervalBytes = OnsetUtil.appendBytes(loggerIntervalBytes, ByteBuffer.allocate(4).putInt(loggingInterval.getNumberOfSamples()).array());
                }

                theTag = (short) -30703;
                loggerIntervalBytes = OnsetUtil.appendBytes(loggerIntervalBytes, ByteBuffer.allocate(2).putShort(theTag).array());
                theLength = (byte) 0x0;
                loggerIntervalBytes = OnsetUtil.appendBytes(loggerIntervalBytes, new byte[]{theLength});
                params.put(context.getString(R.string.Param_Logging_Interval_Format, i), Integer.toString(loggingInterval.getLoggingInterval()));
                params.put(context.getString(R.string.Param_Sample_Count_Format, i), Integer.toString(loggingInterval.getNumberOfSamples()));
            }

            flurry.logEventWithParams(context.getString(R.string.Event_Multiple_Logging_Intervals), params);
        }

        return loggerIntervalBytes;
    }

    /**
     * Constructs the header portion specific for the MX2001 remote water pressure sensor logger.<br/>
     * This builds the correction options along with the currently installed remote water pressure sensor probe information.
     *
     * @return - a byte[] containing the completed header section
     */
    private byte[] constructMX2001SpecificParameters() {
        // Builds the Model.MX2001 section from the water-depth sensor and remoteSensorProperties.
        // getSensorByType has to return a SensorWaterDepth for this serial number, because the
        // result is cast to that type.
        byte[] logger2001Header = new byte[0];
        SensorWaterDepth waterDepthSensor = (SensorWaterDepth) sensorManager.getSensorByType(connectedDevice.getSerialNumber(), SensorType.WATER_DEPTH);

        short theTag = (short) -30517;
        byte theLength = (byte) 0x1;
        logger2001Header = OnsetUtil.appendBytes(logger2001Header, ByteBuffer.allocate(2).putShort(theTag).array());
        logger2001Header = OnsetUtil.appendBytes(logger2001Header, new byte[]{theLength});
        // Unit flags are inverted: 0 when the unit is SI, 1 otherwise. The density unit flag below
        // follows the same rule.
        logger2001Header = OnsetUtil.appendBytes(logger2001Header, new byte[]{(byte) (waterDepthSensor.isReferenceWaterLevelUnitSI() ? 0x0 : 0x1)});

        theTag = (short) -30521;
        theLength = (byte) 0x4;
        // The reference level is always sent in meters as a float, whatever the unit flag before
        // it says.
        byte[] referenceWaterLevelBytes = getBytesFromFloat(waterDepthSensor.getReferenceWaterLevelInMeters());
        logger2001Header = OnsetUtil.appendBytes(logger2001Header, ByteBuffer.allocate(2).putShort(theTag).array());
        logger2001Header = OnsetUtil.appendBytes(logger2001Header, new byte[]{theLength});
        logger2001Header = OnsetUtil.appendBytes(logger2001Header, referenceWaterLevelBytes);

        theTag = (short) -30516;
        theLength = (byte) 0x1;
        logger2001Header = OnsetUtil.appendBytes(logger2001Header, ByteBuffer.allocate(2).putShort(theTag).array());
        logger2001Header = OnsetUtil.appendBytes(logger2001Header, new byte[]{theLength});
        logger2001Header = OnsetUtil.appendBytes(logger2001Header, new byte[]{(byte) (waterDepthSensor.isWaterDensityUnitSI() ? 0x0 : 0x1)});

        theTag = (short) -30611;
        theLength = (byte) 0x4;
        float density;
        // A derived density is sent as 0 rather than a number. The analytics event below still
        // reports getWaterDensityInKGM3().
        if (waterDepthSensor.hasDerivedWaterDensity()) {
            density = 0f;
        } else {
            density = (float) waterDepthSensor.getWaterDensityInKGM3();
        }
        byte[] waterDensityBytes = getBytesFromFloat(density);
        logger2001Header = OnsetUtil.appendBytes(logger2001Header, ByteBuffer.allocate(2).putShort(theTag).array());
        logger2001Header = OnsetUtil.appendBytes(logger2001Header, new byte[]{theLength});
        logger2001Header = OnsetUtil.appendBytes(logger2001Header, waterDensityBytes);

        theTag = (short) -30520;
        theLength = (byte) 0x4;
        // Resets the reference time to 0 on the sensor object itself before writing it. The record
        // therefore always carries 0, and the sensor keeps that value afterwards.
        waterDepthSensor.setReferenceWaterLevelTime(0);
        logger2001Header = OnsetUtil.appendBytes(logger2001Header, ByteBuffer.allocate(2).putShort(theTag).array());
        logger2001Header = OnsetUtil.appendBytes(logger2001Header, new byte[]{theLength});
        logger2001Header = OnsetUtil.appendBytes(logger2001Header, ByteBuffer.allocate(4).putInt(waterDepthSensor.getReferenceWaterLevelTime()).array());

        //send in the Flurry recording for the water density and reference water level readings
        Map<String, String> params = new HashMap<String, String>();
        params.put(context.getString(R.string.Param_Serial_Number), context.getString(R.string.Param_Serial_Number_Format, connectedDevice.getSerialNumber()));
        params.put(context.getString(R.string.Param_Reference_Water_Level_Meters), Float.toString(waterDepthSensor.getReferenceWaterLevelInMeters()));
        params.put(context.getString(R.string.Param_Water_Density_KGM3), Float.toString((float) waterDepthSensor.getWaterDensityInKGM3()));
        flurry.logEventWithParams(context.getString(R.string.Event_Configure_Water_Level_Params), params);

        theTag = (short) -30515;
        theLength = (byte) 0x4;
        byte[] calculatedWaterLevelBytes = getBytesFromFloat(waterDepthSensor.getCalculatedWaterLevel());
        logger2001Header = OnsetUtil.appendBytes(logger2001Header, ByteBuffer.allocate(2).putShort(theTag).array());
        logger2001Header = OnsetUtil.appendBytes(logger2001Header, new byte[]{theLength});
        logger2001Header = OnsetUtil.appendBytes(logger2001Header, calculatedWaterLevelBytes);

        theTag = (short) -30514;
        theLength = (byte) 0x2;
        logger2001Header = OnsetUtil.appendBytes(logger2001Header, ByteBuffer.allocate(2).putShort(theTag).array());
        logger2001Header = OnsetUtil.appendBytes(logger2001Header, new byte[]{theLength});
        // The probe model, serial number, firmware revision and calibration time come from
        // remoteSensorProperties as two, four, two and four big-endian bytes.
        logger2001Header = OnsetUtil.appendBytes(logger2001Header, ByteBuffer.allocate(2).putShort(remoteSensorProperties.getModelNumber()).array());

        // remote water probe serial number
        theTag = (short) -30519;
        theLength = (byte) 0x4;
        logger2001Header = OnsetUtil.appendBytes(logger2001Header, ByteBuffer.allocate(2).putShort(theTag).array());
        logger2001Header = OnsetUtil.appendBytes(logger2001Header, new byte[]{theLength});
        logger2001Header = OnsetUtil.appendBytes(logger2001Header, ByteBuffer.allocate(4).putInt(remoteSensorProperties.getSerialNumber()).array());

        // remote water probe firmware revision
        theTag = (short) -30518;
        theLength = (byte) 0x2;
        logger2001Header = OnsetUtil.appendBytes(logger2001Header, ByteBuffer.allocate(2).putShort(theTag).array());
        logger2001Header = OnsetUtil.appendBytes(logger2001Header, new byte[]{theLength});
        logger2001Header = OnsetUtil.appendBytes(logger2001Header, ByteBuffer.allocate(2).putShort(remoteSensorProperties.getFirmwareRevision()).array());

        // remote water probe calibration time
        theTag = (short) -30513;
        theLength = (byte) 0x4;
        logger2001Header = OnsetUtil.appendBytes(logger2001Header, ByteBuffer.allocate(2).putShort(theTag).array());
        logger2001Header = OnsetUtil.appendBytes(logger2001Header, new byte[]{theLength});
        logger2001Header = OnsetUtil.appendBytes(logger2001Header, ByteBuffer.allocate(4).putInt(remoteSensorProperties.getCalibrationTime()).array());
        return logger2001Header;
    }

    /**
     * Builds the Model.MX2501 pH section; it is called only when pHCalibration is non-null. The
     * slope is scaled by 100 and the offset by -1000, both truncated to a short: slope 1.5 gives
     * 150 and offset 0.5 gives -500.
     */
    private byte[] constructMX2500SpecificParameters() {
        byte[] logger2500Header = new byte[0];
        short theTag = (short) -30503;
        byte theLength = 0x02;
        short rawSlope = (short) (pHCalibration.getSlope() * 100.0);
        byte[] slopeBytes = ByteBuffer.allocate(2).order(ByteOrder.BIG_ENDIAN).putShort(rawSlope).array();
        logger2500Header = OnsetUtil.appendBytes(logger2500Header, ByteBuffer.allocate(2).putShort(theTag).array());
        logger2500Header = OnsetUtil.appendBytes(logger2500Header, new byte[]{theLength});
        logger2500Header = OnsetUtil.appendBytes(logger2500Header, slopeBytes);

        theTag = (short) -30502;
        theLength = 0x02;
        short rawOffset = (short) (pHCalibration.getOffset() * -1.0 * 1000.0);
        byte[] offsetBytes = ByteBuffer.allocate(2).order(ByteOrder.BIG_ENDIAN).putShort(rawOffset).array();
        logger2500Header = OnsetUtil.appendBytes(logger2500Header, ByteBuffer.allocate(2).putShort(theTag).array());
        logger2500Header = OnsetUtil.appendBytes(logger2500Header, new byte[]{theLength});
        logger2500Header = OnsetUtil.appendBytes(logger2500Header, offsetBytes);

        theTag = (short) -30501;
        theLength = (byte) 0x4;
        // The calibration date is encoded as whole seconds since OnsetUtil.REFERENCE_DATE, in four
        // bytes.
        int dateSeconds = Seconds.secondsBetween(OnsetUtil.REFERENCE_DATE, pHCalibration.getCalibrationDate()).getSeconds();
        byte[] dateBytes = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(dateSeconds).array();
        logger2500Header = OnsetUtil.appendBytes(logger2500Header, ByteBuffer.allocate(2).putShort(theTag).array());
        logger2500Header = OnsetUtil.appendBytes(logger2500Header, new byte[]{theLength});
        logger2500Header = OnsetUtil.appendBytes(logger2500Header, dateBytes);

        theTag = (short) -30500;
        byte[] bufferBytes = new byte[0];
        // Readings are concatenated at 12 bytes each, so the length byte is 12 times the reading
        // count; three readings give 36.
        for (PhCalibration.CalibrationReading calibrationReading : pHCalibration.getCalibrationReadings()) {
            bufferBytes = OnsetUtil.appendBytes(bufferBytes, getCalibrationBufferBytes(calibrationReading));
        }
        theLength = (byte) bufferBytes.length;
        logger2500Header = OnsetUtil.appendBytes(logger2500Header, ByteBuffer.allocate(2).putShort(theTag).array());
        logger2500Header = OnsetUtil.appendBytes(logger2500Header, new byte[]{theLength});
        logger2500Header = OnsetUtil.appendBytes(logger2500Header, bufferBytes);
        return logger2500Header;
    }

    /**
     * Packs one reading as three big-endian floats in the order millivolts, temperature, pH. The
     * millivolt reading is narrowed from double to float.
     */
    private byte[] getCalibrationBufferBytes(PhCalibration.CalibrationReading calibrationReading) {
        byte[] calibrationBufferBytes = new byte[0];
        byte[] mvBytes = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putFloat((float) calibrationReading.getmVReading()).array();
        calibrationBufferBytes = OnsetUtil.appendBytes(calibrationBufferBytes, mvBytes);

        byte[] tempBytes = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putFloat(calibrationReading.getTempReading()).array();
        calibrationBufferBytes = OnsetUtil.appendBytes(calibrationBufferBytes, tempBytes);

        byte[] pHBytes = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putFloat(calibrationReading.getpHReading()).array();

        calibrationBufferBytes = OnsetUtil.appendBytes(calibrationBufferBytes, pHBytes);
        return calibrationBufferBytes;
    }

    /**
     * Builds the statistics bit mask: maximum 4, minimum 8, average 2, standard deviation 1. The
     * first test assigns and the rest add, which works because the value starts at 0. Maximum plus
     * average gives 6; all four give 15.
     */
    private byte getLoggingOptionsByte() {
        byte theValue = 0;
        if (newProperties.isLogMaximumValue()) theValue = (byte) 4;
        if (newProperties.isLogMinimumValue()) theValue += 8;
        if (newProperties.isLogAverageValue()) theValue += 2;
        if (newProperties.isLogStdDevValue()) theValue += 1;
        return theValue;
    }

    /**
     * Constructs the sensor header section bytes
     *
     * @return - the constructed Sensor Header section bytes
     */
    private byte[] constructSensorHeaderConfiguration() {
        // Each sensor, in list order, gets a group opened by two zero-length markers and closed by
        // a zero-length -30703 marker. The group holds the enabled flag, the selected byte, any
        // CO2 records, limit records and any pressure coefficients. An empty sensor list returns
        // an empty array.
        byte[] sensorBytes = new byte[0];
        for (Sensor theSensor : sensorManager.getSensorList(connectedDevice.getSerialNumber())) {
            short theTag = (short) -30698;
            byte theLength = (byte) 0x0;
            sensorBytes = OnsetUtil.appendBytes(sensorBytes, ByteBuffer.allocate(2).putShort(theTag).array());
            sensorBytes = OnsetUtil.appendBytes(sensorBytes, new byte[]{theLength});

            theTag = (short) -30584;
            theLength = (byte) 0x0;
            sensorBytes = OnsetUtil.appendBytes(sensorBytes, ByteBuffer.allocate(2).putShort(theTag).array());
            sensorBytes = OnsetUtil.appendBytes(sensorBytes, new byte[]{theLength});

            theTag = (short) -30709;
            theLength = (byte) 0x1;
            // The enabled flag and selected byte are written for every sensor, disabled ones
            // included.
            boolean isSensorEnabled = theSensor.isSensorEnabled();
            sensorBytes = OnsetUtil.appendBytes(sensorBytes, ByteBuffer.allocate(2).putShort(theTag).array());
            sensorBytes = OnsetUtil.appendBytes(sensorBytes, new byte[]{theLength});
            sensorBytes = OnsetUtil.appendBytes(sensorBytes, new byte[]{(byte) (isSensorEnabled ? 1 : 0)});
            theTag = (short) -30708;
            theLength = (byte) 0x1;
            byte sensorSelected = theSensor.getSensorSelected();
            sensorBytes = OnsetUtil.appendBytes(sensorBytes, ByteBuffer.allocate(2).putShort(theTag).array());
            sensorBytes = OnsetUtil.appendBytes(sensorBytes, new byte[]{theLength});
            sensorBytes = OnsetUtil.appendBytes(sensorBytes, new byte[]{sensorSelected});

            //if this is the CO2 sensor, then add in the calibration headers
            if (theSensor.getSensorType().equals(SensorType.CARBON_DIOXIDE)) {
                SensorCarbonDioxide co2sensor = (SensorCarbonDioxide) theSensor;
                SensorCarbonDioxide.CO2Calibration theCalibration = co2sensor.getCalibration();
                boolean isAutoEnabled = false;
                boolean isManualEnabled = false;
                switch (theCalibration) {
                    case AUTO:
                        isAutoEnabled = true;
                        break;
                    case BOTH:
                        isAutoEnabled = true;
                        isManualEnabled = true;
                        break;
                    case MANUAL:
                        isManualEnabled = true;
                        break;
                    default:
                        break;
                }
                theTag = (short) -30526;
                theLength = (byte) 0x1;
                boolean isAutoCalEnabled = isAutoEnabled;
                sensorBytes = OnsetUtil.appendBytes(sensorBytes, ByteBuffer.allocate(2).putShort(theTag).array());
                sensorBytes = OnsetUtil.appendBytes(sensorBytes, new byte[]{theLength});
                sensorBytes = OnsetUtil.appendBytes(sensorBytes, new byte[]{(byte) (isAutoCalEnabled ? 1 : 0)});
                theTag = (short) -30522;
                theLength = (byte) 0x1;
                boolean isManualCalEnabled = isManualEnabled;
                sensorBytes = OnsetUtil.appendBytes(sensorBytes, ByteBuffer.allocate(2).putShort(theTag).array());
                sensorBytes = OnsetUtil.appendBytes(sensorBytes, new byte[]{theLength});
                sensorBytes = OnsetUtil.appendBytes(sensorBytes, new byte[]{(byte) (isManualCalEnabled ? 1 : 0)});
                // The calibration event is sent once per CO2 sensor in the list.
                Map<String, String> params = new HashMap<String, String>();
                params.put(context.getString(R.string.Param_Serial_Number), context.getString(R.string.Param_Serial_Number_Format, connectedDevice.getSerialNumber()));
                params.put(context.getString(R.string.Param_CO2_Auto_Calibration), context.getString(isAutoCalEnabled ? R.string.yes : R.string.no));
                params.put(context.getString(R.string.Param_CO2_Manual_Calibration), context.getString(isManualCalEnabled ? R.string.yes : R.string.no));
                flurry.logEventWithParams(context.getString(R.string.Event_CO2_Calibration), params);


                theTag = (short) -30525;
                theLength = (byte) 0x1;
                boolean isAltitudeCompenstationEnabled = co2sensor.isAltitudeCompensationEnabled();
                sensorBytes = OnsetUtil.appendBytes(sensorBytes, ByteBuffer.allocate(2).putShort(theTag).array());
                sensorBytes = OnsetUtil.appendBytes(sensorBytes, new byte[]{theLength});
                // The altitude-compensation flag is always written for CO2 sensors. The unit flag
                // (1 for US) and the float value follow only when compensation is enabled.
                sensorBytes = OnsetUtil.appendBytes(sensorBytes, isAltitudeCompenstationEnabled ? new byte[]{1} : new byte[]{0});
                Map<String, String> altParams = new HashMap<String, String>();
                altParams.put(context.getString(R.string.Param_Serial_Number), context.getString(R.string.Param_Serial_Number_Format, connectedDevice.getSerialNumber()));
                altParams.put(context.getString(R.string.Param_CO2_Altitude_Compensation), context.getString(isAltitudeCompenstationEnabled ? R.string.yes : R.string.no));

                if (isAltitudeCompenstationEnabled) {
                    theTag = (short) -30523;
                    theLength = (byte) 0x1;
                    boolean isUsingAltitudeCompensationUS = (co2sensor.getAltitudeCompensationUnits() == ValueUnits.US);
                    sensorBytes = OnsetUtil.appendBytes(sensorBytes, ByteBuffer.allocate(2).putShort(theTag).array());
                    sensorBytes = OnsetUtil.appendBytes(sensorBytes, new byte[]{theLength});
                    sensorBytes = OnsetUtil.appendBytes(sensorBytes, isUsingAltitudeCompensationUS ? new byte[]{1} : new byte[]{0});

                    theTag = (short) -30524;
                    theLength = (byte) 0x4;
                    byte[] fltValueBytes = getBytesFromFloat((float) co2sensor.getAltitudeCompensation());
                    sensorBytes = OnsetUtil.appendBytes(sensorBytes, ByteBuffer.allocate(2).putShort(theTag).array());
                    sensorBytes = OnsetUtil.appendBytes(sensorBytes, new byte[]{theLength});
                    sensorBytes = OnsetUtil.appendBytes(sensorBytes, fltValueBytes);
                    altParams.put(context.getString(R.string.Param_CO2_Altitude_Value), Float.toString((float) co2sensor.getAltitudeCompensation()));
                    altParams.put(context.getString(R.string.Param_CO2_Altitude_Value_In_Feet), context.getString(isUsingAltitudeCompensationUS ? R.string.yes : R.string.no));
                }
                // The altitude event is sent whether or not compensation is enabled; the value
                // keys are added only when it is.
                flurry.logEventWithParams(context.getString(R.string.Event_CO2_Altitude_Compensation), altParams);
            }

            // The saved units decide how each limit value is converted before encoding.
            ValueUnits userUnits = prefManager.getSavedUnits();
            // Burst mode writes burst limits under tags -30676 and -30677, plus a fixed
            // consecutive trip mode. Every other mode writes the alarm limits under the same tags,
            // with samples-before-trip counts and the sensor's own trip mode.
            if (newProperties.getLoggingMode() == LoggerLaunchProperties.LoggingModeOptions.LOG_CURRENT_WITH_BURST) {
                if (theSensor.isBurstHighLimitEnabled()) {
                    theTag = -30676;
                    theLength = (byte) 0x4;
                    float theSIValue;
                    // Conversion rule for all four limit records. For most sensors a US value is
                    // converted from US to SI, and an SI value is kept. A differential-pressure
                    // sensor keeps a US value and converts an SI value from SI to US. The result
                    // is narrowed to float.
                    if (userUnits == ValueUnits.US) {
                        if (theSensor.getSensorType() == SensorType.DIFFERENTIAL_PRESSURE) {
                            theSIValue = theSensor.getBurstHighLimitRealValue();
                        } else {
                            theSIValue = (float) theSensor.convertBetweenUnits(theSensor.getBurstHighLimitRealValue(), ValueUnits.US, ValueUnits.SI);
                        }
                    } else {
                        if (theSensor.getSensorType() == SensorType.DIFFERENTIAL_PRESSURE) {
                            theSIValue = (float) theSensor.convertBetweenUnits(theSensor.getBurstHighLimitRealValue(), ValueUnits.SI, ValueUnits.US);
                        } else {
                            theSIValue = theSensor.getBurstHighLimitRealValue();
                        }
                    }
                    byte[] fltValueBytes = getBytesFromFloat(theSIValue);
                    sensorBytes = OnsetUtil.appendBytes(sensorBytes, ByteBuffer.allocate(2).putShort(theTag).array());
                    sensorBytes = OnsetUtil.appendBytes(sensorBytes, new byte[]{theLength});
                    sensorBytes = OnsetUtil.appendBytes(sensorBytes, fltValueBytes);

                    // A differential-pressure sensor may add a display value for the limit, only
                    // when it reports that value as present.
                    if (theSensor.getSensorType() == SensorType.DIFFERENTIAL_PRESSURE) {
                        if (((SensorDifferentialPressure) theSensor).isAlarmHighLimitDisplayValuePresent()) {
                            theTag = (short) -30674;
                            theLength = (byte) 0x4;
                            float alarmDisplayValue = ((SensorDifferentialPressure) theSensor).getAlarmHighLimitDisplayValue();
                            sensorBytes = OnsetUtil.appendBytes(sensorBytes, ByteBuffer.allocate(2).putShort(theTag).array());
                            sensorBytes = OnsetUtil.appendBytes(sensorBytes, new byte[]{theLength});
                            sensorBytes = OnsetUtil.appendBytes(sensorBytes, getBytesFromFloat(alarmDisplayValue));
                        }
                    }
                }
                if (theSensor.isBurstLowLimitEnabled()) {
                    theTag = -30677;
                    theLength = (byte) 0x4;
                    float theSIValue;
                    if (userUnits == ValueUnits.US) {
                        if (theSensor.getSensorType() == SensorType.DIFFERENTIAL_PRESSURE) {
                            theSIValue = theSensor.getBurstLowLimitRealValue();
                        } else {
                            theSIValue = (float) theSensor.convertBetweenUnits(theSensor.getBurstLowLimitRealValue(), ValueUnits.US, ValueUnits.SI);
                        }
                    } else {
                        if (theSensor.getSensorType() == SensorType.DIFFERENTIAL_PRESSURE) {
                            theSIValue = (float) theSensor.convertBetweenUnits(theSensor.getBurstLowLimitRealValue(), ValueUnits.SI, ValueUnits.US);
                        } else {
                            theSIValue = theSensor.getBurstLowLimitRealValue();
                        }
                    }
                    byte[] fltValueBytes = getBytesFromFloat(theSIValue);
                    sensorBytes = OnsetUtil.appendBytes(sensorBytes, ByteBuffer.allocate(2).putShort(theTag).array());
                    sensorBytes = OnsetUtil.appendBytes(sensorBytes, new byte[]{theLength});
                    sensorBytes = OnsetUtil.appendBytes(sensorBytes, fltValueBytes);
                    if (theSensor.getSensorType() == SensorType.DIFFERENTIAL_PRESSURE) {
                        if (((SensorDifferentialPressure) theSensor).isAlarmLowLimitDisplayValuePresent()) {
                            theTag = (short) -30675;
                            theLength = (byte) 0x4;
                            float alarmDisplayValue = ((SensorDifferentialPressure) theSensor).getAlarmLowLimitDisplayValue();
                            sensorBytes = OnsetUtil.appendBytes(sensorBytes, ByteBuffer.allocate(2).putShort(theTag).array());
                            sensorBytes = OnsetUtil.appendBytes(sensorBytes, new byte[]{theLength});
                            sensorBytes = OnsetUtil.appendBytes(sensorBytes, getBytesFromFloat(alarmDisplayValue));
                        }
                    }
                }

                if (theSensor.isBurstHighLimitEnabled() || theSensor.isBurstLowLimitEnabled()) {
                    theTag = (short) -30542;
                    theLength = (byte) 0x1;
                    // The burst trip mode is always the ordinal of TRIP_ALARM_CONSECUTIVE,
                    // regardless of the sensor's own trip setting.
                    byte burstTripMode = (byte) Sensor.TripAlarmAction.TRIP_ALARM_CONSECUTIVE.ordinal();
                    sensorBytes = OnsetUtil.appendBytes(sensorBytes, ByteBuffer.allocate(2).putShort(theTag).array());
                    sensorBytes = OnsetUtil.appendBytes(sensorBytes, new byte[]{theLength});
                    sensorBytes = OnsetUtil.appendBytes(sensorBytes, new byte[]{burstTripMode});

                }
            } else {
                if (theSensor.isHighAlarmEnabled()) {
                    theTag = -30676;
                    theLength = (byte) 0x4;
                    float theSIValue;
                    if (userUnits == ValueUnits.US) {
                        if (theSensor.getSensorType() == SensorType.DIFFERENTIAL_PRESSURE) {
                            theSIValue = theSensor.getHighAlarmRealValue();
                        } else {
                            theSIValue = (float) theSensor.convertBetweenUnits(theSensor.getHighAlarmRealValue(), ValueUnits.US, ValueUnits.SI);
                        }
                    } else {
                        if (theSensor.getSensorType() == SensorType.DIFFERENTIAL_PRESSURE) {
                            theSIValue = (float) theSensor.convertBetweenUnits(theSensor.getHighAlarmRealValue(), ValueUnits.SI, ValueUnits.US);
                        } else {
                            theSIValue = theSensor.getHighAlarmRealValue();
                        }

                    }
                    byte[] fltValueBytes = getBytesFromFloat(theSIValue);
                    sensorBytes = OnsetUtil.appendBytes(sensorBytes, ByteBuffer.allocate(2).putShort(theTag).array());
                    sensorBytes = OnsetUtil.appendBytes(sensorBytes, new byte[]{theLength});
                    sensorBytes = OnsetUtil.appendBytes(sensorBytes, fltValueBytes);

                    if (theSensor.getSensorType() == SensorType.DIFFERENTIAL_PRESSURE) {
                        if (((SensorDifferentialPressure) theSensor).isAlarmHighLimitDisplayValuePresent()) {
                            theTag = (short) -30674;
                            theLength = (byte) 0x4;
                            float alarmDisplayValue = ((SensorDifferentialPressure) theSensor).getAlarmHighLimitDisplayValue();
                            sensorBytes = OnsetUtil.appendBytes(sensorBytes, ByteBuffer.allocate(2).putShort(theTag).array());
                            sensorBytes = OnsetUtil.appendBytes(sensorBytes, new byte[]{theLength});
                            sensorBytes = OnsetUtil.appendBytes(sensorBytes, getBytesFromFloat(alarmDisplayValue));
                        }
                    }

                    theTag = -30684;
                    theLength = (byte) 0x2;
                    // OnsetUtil turns seconds-before-trip into a sample count for this model and
                    // these properties; the count is then narrowed to a short.
                    short numOfSamples = (short) OnsetUtil.getNumberSamplesBeforeAlarmTrips(theSensor.getSecondsBeforeAlarmTrips(), Model.valueOf(connectedDevice.getModelNumber()), newProperties);
                    sensorBytes = OnsetUtil.appendBytes(sensorBytes, ByteBuffer.allocate(2).putShort(theTag).array());
                    sensorBytes = OnsetUtil.appendBytes(sensorBytes, new byte[]{theLength});
                    sensorBytes = OnsetUtil.appendBytes(sensorBytes, ByteBuffer.allocate(2).putShort(numOfSamples).array());
                }
                if (theSensor.isLowAlarmEnabled()) {
                    theTag = -30677;
                    theLength = (byte) 0x4;
                    float theSIValue;
                    if (userUnits == ValueUnits.US) {
                        if (theSensor.getSensorType() == SensorType.DIFFERENTIAL_PRESSURE) {
                            theSIValue = theSensor.getLowAlarmRealValue();
                        } else {
                            theSIValue = (float) theSensor.convertBetweenUnits(theSensor.getLowAlarmRealValue(), ValueUnits.US, ValueUnits.SI);
                        }
                    } else {
                        if (theSensor.getSensorType() == SensorType.DIFFERENTIAL_PRESSURE) {
                            theSIValue = (float) theSensor.convertBetweenUnits(theSensor.getLowAlarmRealValue(), ValueUnits.SI, ValueUnits.US);
                        } else {
                            theSIValue = theSensor.getLowAlarmRealValue();
                        }
                    }
                    byte[] fltValueBytes = getBytesFromFloat(theSIValue);
                    sensorBytes = OnsetUtil.appendBytes(sensorBytes, ByteBuffer.allocate(2).putShort(theTag).array());
                    sensorBytes = OnsetUtil.appendBytes(sensorBytes, new byte[]{theLength});
                    sensorBytes = OnsetUtil.appendBytes(sensorBytes, fltValueBytes);

                    if (theSensor.getSensorType() == SensorType.DIFFERENTIAL_PRESSURE) {
                        if (((SensorDifferentialPressure) theSensor).isAlarmLowLimitDisplayValuePresent()) {
                            theTag = (short) -30675;
                            theLength = (byte) 0x4;
                            float alarmDisplayValue = ((SensorDifferentialPressure) theSensor).getAlarmLowLimitDisplayValue();
                            sensorBytes = OnsetUtil.appendBytes(sensorBytes, ByteBuffer.allocate(2).putShort(theTag).array());
                            sensorBytes = OnsetUtil.appendBytes(sensorBytes, new byte[]{theLength});
                            sensorBytes = OnsetUtil.appendBytes(sensorBytes, getBytesFromFloat(alarmDisplayValue));
                        }
                    }

                    theTag = -30685;
                    theLength = (byte) 0x2;
                    short numOfSamples = (short) OnsetUtil.getNumberSamplesBeforeAlarmTrips(theSensor.getSecondsBeforeAlarmTrips(), Model.valueOf(connectedDevice.getModelNumber()), newProperties);
                    sensorBytes = OnsetUtil.appendBytes(sensorBytes, ByteBuffer.allocate(2).putShort(theTag).array());
                    sensorBytes = OnsetUtil.appendBytes(sensorBytes, new byte[]{theLength});
                    sensorBytes = OnsetUtil.appendBytes(sensorBytes, ByteBuffer.allocate(2).putShort(numOfSamples).array());
                }
                // The trip mode comes from the sensor's own setting and is written once when
                // either alarm is on.
                if (theSensor.isHighAlarmEnabled() || theSensor.isLowAlarmEnabled()) {
                    theTag = -30542;
                    theLength = (byte) 0x1;
                    byte alarmTripMode = (byte) theSensor.getTripAlarmAction().ordinal();
                    sensorBytes = OnsetUtil.appendBytes(sensorBytes, ByteBuffer.allocate(2).putShort(theTag).array());
                    sensorBytes = OnsetUtil.appendBytes(sensorBytes, new byte[]{theLength});
                    sensorBytes = OnsetUtil.appendBytes(sensorBytes, new byte[]{alarmTripMode});
                }
            }

            // Absolute-pressure sensors append their coefficients as floats, with a length byte of
            // 4 per coefficient; six coefficients give 24.
            if (theSensor.getSensorType() == SensorType.ABSOLUTE_PRESSURE) {
                theTag = (short) -30671;
                sensorBytes = OnsetUtil.appendBytes(sensorBytes, ByteBuffer.allocate(2).putShort(theTag).array());
                theLength = (byte) (4 * ((SensorAbsolutePressure) theSensor).getPressureCoefficients().length);
                sensorBytes = OnsetUtil.appendBytes(sensorBytes, new byte[]{theLength});
                for (float coefficient : ((SensorAbsolutePressure) theSensor).getPressureCoefficients()) {
                    sensorBytes = OnsetUtil.appendBytes(sensorBytes, getBytesFromFloat(coefficient));
                }
            }

            theTag = (short) -30703;
            theLength = (byte) 0x0;
            sensorBytes = OnsetUtil.appendBytes(sensorBytes, ByteBuffer.allocate(2).putShort(theTag).array());
            sensorBytes = OnsetUtil.appendBytes(sensorBytes, new byte[]{theLength});
        }
        return sensorBytes;
    }

    /**
     * Produces the big-endian IEEE 754 bits of the double, most significant byte first. Shifting
     * by (7 - i) × 8 selects byte i, giving the same bytes as ByteBuffer.putDouble.
     */
    private byte[] getBytesFromDouble(double theValue) {
        byte[] theBytes = new byte[8];
        long lng = Double.doubleToLongBits(theValue);
        for (int i = 0; i < 8; i++) theBytes[i] = (byte) ((lng >> ((7 - i) * 8)) & 0xff);
        return theBytes;
    }


    /**
     * Four big-endian IEEE 754 float bytes, through ByteBuffer's default order.
     */
    private byte[] getBytesFromFloat(float theValue) {
        return ByteBuffer.allocate(4).putFloat(theValue).array();
    }

    /**
     * Eight bytes: century, year within century, month 1 to 12, day, hour 0 to 23, minute, second,
     * and the millisecond field masked to one byte. For example, year 1234 gives 12 and 34. The
     * fields are read in the DateTime's own zone.
     */
    private byte[] getBytesFromDateTime(DateTime theDate) {
        byte[] theBytes = new byte[8];
        theBytes[0] = (byte) (theDate.getYear() / 100 & 0xFF);
        theBytes[1] = (byte) (theDate.getYear() % 100 & 0xFF);
        theBytes[2] = (byte) (theDate.getMonthOfYear() & 0xFF);
        theBytes[3] = (byte) (theDate.getDayOfMonth() & 0xFF);
        theBytes[4] = (byte) (theDate.getHourOfDay() & 0xFF);
        theBytes[5] = (byte) (theDate.getMinuteOfHour() & 0xFF);
        theBytes[6] = (byte) (theDate.getSecondOfMinute() & 0xFF);
        theBytes[7] = (byte) (theDate.getMillisOfSecond() & 0xFF);
        return theBytes;
    }

    /**
     * Computes the start delay in seconds. START_NOW gives 1, START_ON_INTERVAL aligns to the next
     * interval boundary and START_ON_BUTTON_PUSH gives 0. Other options take the whole seconds
     * from configure date to start date plus 1, so a date-time start 30 s after configure gives
     * 31. The value is stored on the properties before it is returned, because the stop-time
     * calculation and CommandLaunch read it from there.
     */
    private int getDelayValue() {
        int value;
        if (newProperties.getStartOptions() == LoggerLaunchProperties.StartLoggingOptions.START_NOW)
            value = 1;
        else if (newProperties.getStartOptions() == LoggerLaunchProperties.StartLoggingOptions.START_ON_INTERVAL) {
            value = calculateIntervalLaunchDelay();
        } else if (newProperties.getStartOptions() == LoggerLaunchProperties.StartLoggingOptions.START_ON_BUTTON_PUSH) {
            value = 0;
        } else
            value = Seconds.secondsBetween(newProperties.getConfigureDate(), newProperties.getStartDate()).getSeconds() + 1;

        newProperties.setDelayValue(value);
        // For every option except a fixed date-time, the start date (set earlier to the configure
        // date) moves forward by the delay.
        if (newProperties.getStartOptions() != LoggerLaunchProperties.StartLoggingOptions.START_ON_DATE_TIME) {
            newProperties.setStartDate(newProperties.getStartDate().plusSeconds(newProperties.getDelayValue()));
        }
        return value;
    }


    /**
     * Returns the seconds until the first logging-interval boundary at least 5 seconds after the
     * configure date (15 for Model.MX1102, judged by the properties' model name). Boundaries are
     * multiples of the interval counted from the fixed UTC reference built below. Example:
     * configure 1000 s past the reference, interval 60, another model: start at 1005, step up to
     * 1020, return 20. The interval must be positive, because an int modulo by zero throws
     * ArithmeticException.
     */
    private int calculateIntervalLaunchDelay() {
        DateTime referenceDate = new DateTime(2001, 1, 1, 0, 0, 0, 0, DateTimeZone.UTC);
        DateTime configDate = newProperties.getConfigureDate();
        int initialSeconds = Seconds.secondsBetween(referenceDate, configDate).getSeconds();
        boolean is1102 = (Model.valueOf(newProperties.getModelNameString()) == Model.MX1102);
        int currentSeconds = initialSeconds + (is1102 ? 15 : 5);
        while ((currentSeconds % newProperties.getLoggingInterval()) != 0) currentSeconds++;
        return currentSeconds - initialSeconds;
    }

    /**
     * Builds the queue in the order the commands must reach the logger. It stops the logger,
     * prepares it and writes the two fixed four-byte blocks at addresses 0x0000 and 0x1000. Then
     * come channel, sensor, unit, wrap, button, stealth and LCD settings, then limit and trigger
     * commands, logging options, sampling, power and chirp settings. Intervals, model-specific
     * commands, stop and launch follow, and the header comes last. buildNewLoggerHeader must
     * already have run.
     */
    private Queue<OnsetCommand> constructLaunchOperationCommands() {
        Queue<OnsetCommand> launchCommands = new LinkedBlockingQueue<OnsetCommand>();
        // Statistics are on for current-plus-stats and stats-only modes. The flag drives
        // CommandSetChan, the sampling command and the Model.MX2501 per-sensor pH option.
        boolean statsEnabled = (newProperties.getLoggingMode() == LoggerLaunchProperties.LoggingModeOptions.LOG_CURRENT_AND_STATS ||
                newProperties.getLoggingMode() == LoggerLaunchProperties.LoggingModeOptions.LOG_STATS_ONLY);

        CommandStopLgr stopLogger = new CommandStopLgr();
        launchCommands.add(stopLogger);
        // LCD launch with true opens the sequence; for every model except Model.MX2001, a matching
        // false is sent after the header chunks.
        CommandLcdLaunch lcdLaunch = new CommandLcdLaunch(true);
        launchCommands.add(lcdLaunch);
        CommandEventSt eventStatus = new CommandEventSt();
        launchCommands.add(eventStatus);

        byte[] theWriteAddress;
        byte[] theWriteData;
        // The address-0 block is written before any header chunk and is replaced by the HOBO bytes
        // only after the whole header has been written.
        theWriteAddress = ByteBuffer.allocate(2).putShort((short) 0x0000).array();
        theWriteData = new byte[4];
        theWriteData[0] = (byte) 0x48;
        theWriteData[1] = (byte) 0xff;
        theWriteData[2] = (byte) 0x42;
        theWriteData[3] = (byte) 0xff;
        CommandWrite write = new CommandWrite(theWriteAddress, theWriteData);
        launchCommands.add(write);
        theWriteAddress = ByteBuffer.allocate(2).putShort((short) 0x1000).array();
        theWriteData = new byte[4];
        theWriteData[0] = (byte) 0xff;
        theWriteData[1] = (byte) 0xff;
        theWriteData[2] = (byte) 0xff;
        theWriteData[3] = (byte) 0xff;
        CommandWrite write1 = new CommandWrite(theWriteAddress, theWriteData);
        launchCommands.add(write1);

        CommandSetChan setChannel = new CommandSetChan(sensorManager, connectedDevice, statsEnabled);
        launchCommands.add(setChannel);

        Model modelValue = Model.valueOf(connectedDevice.getModelNumber());
        // CommandSetSens is left out for Model.MX2001.
        if (modelValue != Model.MX2001) {
            CommandSetSens setSensors = new CommandSetSens(sensorManager, connectedDevice);
            launchCommands.add(setSensors);
        }
        CommandSetTempUnits setTempUnits = new CommandSetTempUnits(prefManager);
        launchCommands.add(setTempUnits);
        // The wrap, stop-button, restart-button and stealth commands carry the same flags the
        // header records hold.
        CommandWrap wrap = new CommandWrap(newProperties.isWrapWhenFull());
        launchCommands.add(wrap);
        CommandSetBits setBits = new CommandSetBits(sensorManager, connectedDevice);
        launchCommands.add(setBits);
        CommandStopBtn stopButton = new CommandStopBtn(newProperties.isStopWithButton());
        launchCommands.add(stopButton);
        CommandRestartBtn restartButton = new CommandRestartBtn(newProperties.isRestartWithButton());
        launchCommands.add(restartButton);
        CommandSetStlh setStealth = new CommandSetStlh(newProperties.isLcdIsOff());
        launchCommands.add(setStealth);
        CommandSetLcko setLcko = new CommandSetLcko();
        launchCommands.add(setLcko);

        ValueUnits userUnits = prefManager.getSavedUnits();

        // Sensors are looked up here by the properties' serial number. The loop index i, cast to a
        // byte, is the sensor index in each limit and trigger command.
        List<Sensor> sensorCollection = sensorManager.getSensorList(newProperties.getSerialNumber());
        /**Burst Sensor Commands**/
        if (newProperties.getLoggingMode() == LoggerLaunchProperties.LoggingModeOptions.LOG_CURRENT_WITH_BURST) {
            // Burst mode sends the sampling interval narrowed to a short, then per-sensor limits.
            // Low limits use code 0x1A for real values and 0x17 for raw; high limits use 0x1B and
            // 0x18. The alarm block below uses the same codes.
            CommandSetSamp setSamp = new CommandSetSamp(((short) newProperties.getSamplingInterval()));
            launchCommands.add(setSamp);

            for (int i = 0; i < sensorCollection.size(); i++) {
                Sensor theSensor = sensorCollection.get(i);
                if (theSensor.isBurstLowLimitEnabled()) {
                    // Sensors that take real-valued limits get a float; only thermistor types are
                    // converted from the saved units to SI here. Other sensors get a raw value
                    // from reverseTransfer on the saved units.
                    if (theSensor.isUsesRealForLimits()) {
                        float burstLowLimit = theSensor.getBurstLowLimitRealValue();
                        if (theSensor.getSensorType() == SensorType.SI7051_THERMISTOR ||
                                theSensor.getSensorType() == SensorType.THERMISTOR) {
                            burstLowLimit = (float) theSensor.convertBetweenUnits(theSensor.getBurstLowLimitRealValue(), userUnits, ValueUnits.SI);
                        }
                        CommandSetRealLimit setRealLimit = new CommandSetRealLimit((byte) 0x1A, (byte) i, burstLowLimit);
                        launchCommands.add(setRealLimit);
                    } else {
                        int theValue = theSensor.reverseTransfer(theSensor.getBurstLowLimitRealValue(), userUnits);
                        CommandSetRawLimit setRawLimit = new CommandSetRawLimit((byte) 0x17, (byte) i, theValue);
                        launchCommands.add(setRawLimit);
                    }
                }
                if (theSensor.isBurstHighLimitEnabled()) {
                    if (theSensor.isUsesRealForLimits()) {
                        float burstHighLimit = theSensor.getBurstHighLimitRealValue();
                        if (theSensor.getSensorType() == SensorType.SI7051_THERMISTOR ||
                                theSensor.getSensorType() == SensorType.THERMISTOR) {
                            burstHighLimit = (float) theSensor.convertBetweenUnits(theSensor.getBurstHighLimitRealValue(), userUnits, ValueUnits.SI);
                        }
                        CommandSetRealLimit setRealLimit = new CommandSetRealLimit((byte) 0x1B, (byte) i, burstHighLimit);
                        launchCommands.add(setRealLimit);
                    } else {
                        int theValue = theSensor.reverseTransfer(theSensor.getBurstHighLimitRealValue(), userUnits);
                        CommandSetRawLimit setRawLimit = new CommandSetRawLimit((byte) 0x18, (byte) i, theValue);
                        launchCommands.add(setRawLimit);
                    }
                }
                // One trigger command per sensor with either burst limit enabled.
                if (theSensor.isBurstHighLimitEnabled() || theSensor.isBurstLowLimitEnabled()) {
                    CommandSetTrigger setTrigger = new CommandSetTrigger(theSensor, i, Model.valueOf(connectedDevice.getModelNumber()), newProperties);
                    launchCommands.add(setTrigger);
                }
            }
        }

        /**Alarmed Sensor Commands**/
        if (areAnySensorsAlarmed(sensorCollection)) {
            // Alarm limits follow the same real/raw split, with real values converted to SI except
            // for differential pressure. Because this block runs after the burst block, a burst
            // logger with alarms gets both sets of limit commands.
            for (int i = 0; i < sensorCollection.size(); i++) {
                Sensor theSensor = sensorCollection.get(i);
                if (theSensor.isLowAlarmEnabled()) {
                    if (theSensor.isUsesRealForLimits()) {
                        float theValue = theSensor.getLowAlarmRealValue();
                        if (theSensor.getSensorType() != SensorType.DIFFERENTIAL_PRESSURE)
                            theValue = (float) theSensor.convertBetweenUnits(theSensor.getLowAlarmRealValue(), userUnits, ValueUnits.SI);
                        CommandSetRealLimit setRealLimit = new CommandSetRealLimit((byte) 0x1A, (byte) i, theValue);
                        launchCommands.add(setRealLimit);
                    } else {
                        int theValue = theSensor.reverseTransfer(theSensor.getLowAlarmRealValue(), userUnits);
                        CommandSetRawLimit setRawLimit = new CommandSetRawLimit((byte) 0x17, (byte) i, theValue);
                        launchCommands.add(setRawLimit);
                    }
                }
                if (theSensor.isHighAlarmEnabled()) {
                    if (theSensor.isUsesRealForLimits()) {
                        float theValue = theSensor.getHighAlarmRealValue();
                        if (theSensor.getSensorType() != SensorType.DIFFERENTIAL_PRESSURE)
                            theValue = (float) theSensor.convertBetweenUnits(theSensor.getHighAlarmRealValue(), userUnits, ValueUnits.SI);
                        CommandSetRealLimit setRealLimit = new CommandSetRealLimit((byte) 0x1B, (byte) i, theValue);
                        launchCommands.add(setRealLimit);
                    } else {
                        int theValue = theSensor.reverseTransfer(theSensor.getHighAlarmRealValue(), userUnits);
                        CommandSetRawLimit setRawLimit = new CommandSetRawLimit((byte) 0x18, (byte) i, theValue);
                        launchCommands.add(setRawLimit);
                    }
                }
                if (theSensor.isHighAlarmEnabled() || theSensor.isLowAlarmEnabled()) {
                    CommandSetTrigger setTrigger = new CommandSetTrigger(theSensor, i, Model.valueOf(connectedDevice.getModelNumber()), newProperties);
                    launchCommands.add(setTrigger);
                }
            }
            // One alarm-button command closes the alarm block, carrying the maintain-alarm option.
            CommandAlarmBtn alarmBtn = new CommandAlarmBtn(true, newProperties.getMaintainAlarmOptions());
            launchCommands.add(alarmBtn);
        }


        //an MX2501 gets a logging options command for each sensor, other loggers a single one
        if (modelValue == Model.MX2501) {
            // Sensor numbers start at 1 here, unlike the zero-based index in the limit commands.
            // The pH stats flag is true only for a PH sensor when stats are enabled.
            for (int i = 0; i < sensorCollection.size(); i++) {
                boolean phStatsEnabled = (sensorCollection.get(i).getSensorType() == SensorType.PH) && statsEnabled;
                CommandSetLoggingOptions setLoggingOption = new CommandSetLoggingOptions(newProperties, true, i + 1, phStatsEnabled);
                LOG.trace("Adding in CommandSetLoggingOptions for {} sensor", sensorCollection.get(i).getSensorType().name());
                launchCommands.add(setLoggingOption);
            }
        } else {
            // Other models get one command with false, sensor number 0 and no pH stats.
            CommandSetLoggingOptions setLoggingOption = new CommandSetLoggingOptions(newProperties, false, 0, false);
            launchCommands.add(setLoggingOption);
        }

        /**Statistics Sensor Commands**/
        if (statsEnabled) {
            // Stats mode sends the same sampling command as burst mode. The two modes exclude each
            // other, so the command is never sent twice.
            CommandSetSamp setSamp = new CommandSetSamp(((short) newProperties.getSamplingInterval()));
            launchCommands.add(setSamp);
        }
        // Uses the same model exclusions as the header's power-saving and water-detect records, so
        // the header and the commands agree.
        if ((modelValue != Model.MX1101) && (modelValue != Model.MX1102) && (modelValue != Model.MX2001)) {
            CommandPowerSavingMode powerSavingMode = new CommandPowerSavingMode(newProperties.isPowerSaving());
            launchCommands.add(powerSavingMode);
            if ((modelValue == Model.MX2203) || (modelValue == Model.MX2204) || (modelValue == Model.MX2501)) {
                CommandSetWaterDetect waterDetectMode = new CommandSetWaterDetect(newProperties.isWaterDetect());
                launchCommands.add(waterDetectMode);
            }
        }

        // The chirp setting is always sent, with false as its first argument.
        CommandAlarmChirp alarmChirp = new CommandAlarmChirp(false, newProperties.isChirpOnAlarm());
        launchCommands.add(alarmChirp);

        // An interval reset with index -1 is always sent. Per-interval commands follow only for
        // more than one interval; otherwise the single interval reaches the logger through
        // CommandLaunch.
        CommandNewIntvl resetInterval = new CommandNewIntvl(-1, 0, 0);
        launchCommands.add(resetInterval);


        int loggingIntervalsCount = newProperties.getLoggingIntervals().size();
        if (loggingIntervalsCount > 1) {
            for (int i = 0; i < loggingIntervalsCount; i++) {
                LoggingInterval interval = (LoggingInterval) newProperties.getLoggingIntervals().get(i);
                CommandNewIntvl newInterval = new CommandNewIntvl(i, interval.getLoggingInterval(), interval.getNumberOfSamples());
                launchCommands.add(newInterval);
            }
        }

        // Model-specific commands come after the intervals and before stop and launch.
        launchCommands.addAll(addLoggerSpecificLaunchCommands(newProperties.getModelNameString()));

        // The stop-after time is read after the header build, which fills it in for date-time
        // stops.
        CommandSetStop setStop = new CommandSetStop(newProperties.getStopAfterElapsedTime());
        launchCommands.add(setStop);
        // The logging interval is narrowed to a short; the delay is the one getDelayValue stored.
        CommandLaunch launch = new CommandLaunch(((short) newProperties.getLoggingInterval()), newProperties.getDelayValue(), newProperties.getStartOptions());
        launchCommands.add(launch);


        //write the updated logger header
        if (modelValue != Model.MX2001) {
            // Writes the header after the launch command, in chunks of up to 12 bytes starting at
            // offset 4, each at an address equal to its offset. For a 30-byte header the chunks
            // are [4,16), [16,28) and [28,30). The subrange end follows iDataPos plus the
            // remaining length, so the last chunk can be short.
            int iDataPos = 4;
            int iSubRangeEnd = 16;
            int iMaxPacketSize = 12;
            long iEndPos = updatedLoggerHeader.length;
            while (iDataPos < iEndPos) {
                byte[] theData = Arrays.copyOfRange(updatedLoggerHeader, iDataPos, iSubRangeEnd);
                theWriteAddress = ByteBuffer.allocate(2).putShort((short) iDataPos).array();
                CommandWrite12 write12Command = new CommandWrite12(theWriteAddress, theData);
                launchCommands.add(write12Command);

                // increase copy data positions
                iDataPos += iMaxPacketSize;

                // reset subrange end range to match remaining range only if it is less than iMaxPacketSize (12) of the data array
                long iLength = Math.min(iEndPos - iDataPos, (long) iMaxPacketSize);
                if (iDataPos + iLength > iEndPos)
                    break;

                iSubRangeEnd += iLength;
            }

            // LCD launch is then sent with false, after the header chunks and before the HOBO
            // bytes are restored at address 0.
            CommandLcdLaunch lcdLaunch1 = new CommandLcdLaunch(false);
            launchCommands.add(lcdLaunch1);

            //send in the CommandWrite command which writes the 'HOBO' into bytes 0x0 to 0x03
            theWriteAddress = ByteBuffer.allocate(2).putShort((short) 0x0000).array();
            // getBytes() on the four ASCII characters gives four bytes, restoring offsets 0 to 3
            // of the header as built.
            byte[] theWriteData2 = "HOBO".getBytes();
            CommandWrite write2 = new CommandWrite(theWriteAddress, theWriteData2);
            launchCommands.add(write2);
        } else {
            // Model.MX2001 gets no chunked writes here. The whole header goes to
            // CommandGetRemSens, followed by CommandStatus64, and the logged count leaves these
            // two out.
            int currentCommandCount = launchCommands.size();
            CommandGetRemSens refSens = new CommandGetRemSens(updatedLoggerHeader, false);
            launchCommands.add(refSens);
            CommandStatus64 tempCommand = new CommandStatus64();
            launchCommands.add(tempCommand);
            LOG.debug("Total launch command count = {}, deferring Write12 commands", currentCommandCount);
        }

        return launchCommands;
    }

    /**
     * Collects extra commands by model name. Model.MX1102 gets altitude and calibration commands
     * for each enabled CO2 sensor, Model.MX2001 gets a single water-parameter command, and other
     * models get nothing. Model.valueOf requires the name to match a Model constant.
     */
    private Queue<OnsetCommand> addLoggerSpecificLaunchCommands(String modelNumber) {
        Queue<OnsetCommand> updatedCommands = new LinkedBlockingQueue<OnsetCommand>();
        Model theModel = Model.valueOf(modelNumber);
        switch (theModel) {
            case MX1102:
                List<Sensor> sensorCollection = sensorManager.getSensorList(newProperties.getSerialNumber());
                for (Sensor theSensor : sensorCollection) {
                    // Disabled CO2 sensors get no commands.
                    if (theSensor.getSensorType().equals(SensorType.CARBON_DIOXIDE)) {
                        if (theSensor.isSensorEnabled()) {
                            addCO2Commands((SensorCarbonDioxide) theSensor, updatedCommands);
                        }
                    }
                }
                break;
            case MX2001:
                // The water-parameter command receives the sensor manager, serial number and
                // properties, with false as its last argument.
                updatedCommands.add(new CommandSetWaterParams(sensorManager, connectedDevice.getSerialNumber(), newProperties, false));
                break;
            default:
                break;
        }
        return updatedCommands;
    }

    /**
     * Adds the altitude command plus one auto- and one manual-calibration command to the given
     * queue, and returns that same queue. Altitude is sent in feet: a US value passes through and
     * an SI value is multiplied by 3.28084, so 100 gives 328.084. Disabled compensation sends 0.
     */
    private Queue<OnsetCommand> addCO2Commands(SensorCarbonDioxide co2Sensor, Queue<OnsetCommand> updatedCommands) {
        double altitudeValue = 0;
        if (co2Sensor.isAltitudeCompensationEnabled()) {
            if (co2Sensor.getAltitudeCompensationUnits() == ValueUnits.US) {
                altitudeValue = co2Sensor.getAltitudeCompensation();
            } else {
                altitudeValue = co2Sensor.getAltitudeCompensation() * 3.28084; // convert it to feet
            }
        }
        updatedCommands.add(new CommandSetAltitude(altitudeValue));

        // Each of the four cases sets the auto and manual commands explicitly; any other value
        // adds neither.
        switch (co2Sensor.getCalibration()) {
            case AUTO:
                updatedCommands.add(new CommandEnableAutoCal(true));
                updatedCommands.add(new CommandEnableManualCal(false));
                break;
            case BOTH:
                updatedCommands.add(new CommandEnableAutoCal(true));
                updatedCommands.add(new CommandEnableManualCal(true));
                break;
            case MANUAL:
                updatedCommands.add(new CommandEnableAutoCal(false));
                updatedCommands.add(new CommandEnableManualCal(true));
                break;
            case NONE:
                updatedCommands.add(new CommandEnableAutoCal(false));
                updatedCommands.add(new CommandEnableManualCal(false));
                break;
        }
        return updatedCommands;
    }


    /**
     * Returns true as soon as one sensor has a high or low alarm enabled; an empty list gives
     * false.
     */
    private boolean areAnySensorsAlarmed(List<Sensor> sensorCollection) {
        boolean anyAlarmed = false;
        for (Sensor theSensor : sensorCollection) {
            if (theSensor.isHighAlarmEnabled() || theSensor.isLowAlarmEnabled()) {
                anyAlarmed = true;
                break;
            }
        }
        return anyAlarmed;
    }

    /**
     * Reflects the queue held by this object; launchCommands is null until initiateLaunchProcedure
     * has run.
     */
    public boolean isCommandQueueEmpty() {
        return launchCommands.isEmpty();
    }

    /**
     * Returns the header array itself, the same one constructLaunchOperationCommands slices, so
     * changes made by a caller also change what this object holds.
     */
    public byte[] getUpdatedLoggerHeader() {
        return updatedLoggerHeader;
    }

    /**
     * Returns the launch commands that are part of this logger launch action
     */
    public Queue<OnsetCommand> getLaunchCommands() {
        // Returns the live queue, not a copy, so removals by the caller show through
        // isCommandQueueEmpty.
        return launchCommands;
    }
}
