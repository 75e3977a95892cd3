/*
 * Builds a read request for a logger's header region, then decodes the logger's reply into launch
 * settings, water-depth sensor settings, remote sensor properties, pH calibration and per-channel
 * sensor configuration. The request bytes are fixed at construction. The caller must store the
 * reply with setCommandResponseBytes and then call extractHeaderTagData, which fills the launch,
 * remote sensor and pH results and saves the sensor list that extractSensorsFromTags later updates
 * channel by channel. Header tags are first gathered into a map keyed by tag ID and then applied
 * in a fixed order, because several values depend on ones applied earlier, such as start options,
 * configuration date and delay. Results are read back through the three getters at the end.
 */
package com.dalmetor.hobo.commands;

import android.content.Context;

import com.dalmetor.hobo.FlurryWrapper;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import java8.util.Optional;
import java8.util.function.Consumer;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Command to request the logger header and then extract the configuration records
 *  to determine the original Launch Properties
 *
 *  This class implements an OnsetCommand interface
 */
public class CommandReadHeader implements OnsetCommand {

    private static final Logger LOG = LoggerFactory.getLogger(CommandReadHeader.class);

    // results of extractHeaderTagData
    private static final int HEADER_IS_CORRUPT = -1;
    /**
     * HEADER_IS_CORRUPT and this value are the two fixed negative codes extractHeaderTagData
     * returns. This one is returned only for the manufacturing preface when the parser reports a
     * factory header, so callers can tell an uninitialized logger from a corrupt one by value.
     */
    private static final int HEADER_NEEDS_INITIALIZING = -2;

    /**
     * Multiplier applied to a reference water level read from the header when its unit tag marks
     * US units; a stored 2.0 becomes 6.56168.
     */
    private static final float METERS_TO_FEET = 3.28084F;
    /**
     * Multiplier applied to a nonzero water density when its unit tag marks US units; a stored
     * 1000 becomes about 62.428.
     */
    private static final float KGpM3_TO_LBpFT3 = 0.06242796F;

    // header tag IDs
    private static final short PRODUCT_ID = (short) -30718;
    /**
     * Tag IDs are compared against the short keys of processedTags, which is why every lookup
     * casts to short. A tag ID absent from the header leaves the matching property as the newly
     * built properties object has it.
     */
    private static final short MANUFACTURER_NAME = (short) -30716;
    private static final short PICS_VERSION = (short) -30717;
    private static final short RADIO_VERSION = (short) -30531;
    private static final short FIRST_DATA_BYTE_ADDRESS = (short) -30707;
    private static final short START_OPTIONS = (short) -30537;
    private static final short STOP_OPTIONS = (short) -30536;
    private static final short TIME_ZONE_NAME = (short) -30700;
    private static final short TIME_ZONE_OFFSET = (short) -30702;
    private static final short TIME_ZONE_DST = (short) -30701;
    private static final short CONFIGURATION_DATE = (short) -30713;
    private static final short CREATION_DATE = (short) -30705;
    private static final short DELAY = (short) -30711;
    private static final short LOGGER_LABEL = (short) -30710;
    private static final short LAUNCHER_NAME = (short) -30668;
    private static final short STOP_WITH_BUTTON = (short) -30574;
    private static final short RESTART_WITH_BUTTON = (short) -30543;
    private static final short LCD_IS_OFF = (short) -30573;
    private static final short WRAPS_WHEN_FULL = (short) -30621;
    private static final short DEPLOYMENT_NUMBER = (short) -30706;
    /**
     * Holds a four-byte count of seconds whose meaning depends on the stop option; getStopDate
     * decodes it.
     */
    private static final short STOP_DATE = (short) -30575;
    private static final short SAMPLE_INTERVAL = (short) -30623;
    private static final short ALARM_MODE = (short) -30540;
    private static final short ALARM_OPTIONS = (short) -30541;
    private static final short GROUP_NAME = (short) -30538;
    private static final short LAUNCH_LATITUDE = (short) -30535;
    private static final short LAUNCH_LONGITUDE = (short) -30534;
    private static final short CHIRP_ON_ALARM = (short) -30527;
    private static final short STATS_MODE = (short) -30544;
    private static final short STATS_ONLY = (short) -30532;
    private static final short ADVERTISING_INTERVAL = (short) -30533;
    private static final short DISPLAY_METRIC_UNITS = (short) -30625;
    private static final short POWER_SAVING = (short) -30507;
    private static final short WATER_DETECT = (short) -30504;
    private static final short START_BATTERY = (short) -30690;
    private static final short REFERENCE_WATER_DEPTH_UNIT = (short) -30517;
    private static final short WATER_DENSITY_UNIT = (short) -30516;
    private static final short REFERENCE_WATER_DEPTH = (short) -30521;
    private static final short WATER_DENSITY = (short) -30611;
    private static final short REFERENCE_ATMOSPHERIC_TIME = (short) -30520;
    private static final short CALCULATED_WATER_DEPTH = (short) -30515;
    private static final short SENSOR_PID_BT = (short) -30514;
    private static final short SENSOR_SERIAL_NO = (short) -30519;
    private static final short SENSOR_FW_REV = (short) -30518;
    private static final short SENSOR_LAST_CAL_TIME = (short) -30513;
    private static final short PH_SLOPE = (short) -30503;
    private static final short PH_OFFSET = (short) -30502;
    private static final short PH_CAL_DATE_TIME = (short) -30501;
    /**
     * Holds consecutive 12-byte readings, each three big-endian floats in the order millivolts,
     * temperature, pH.
     */
    private static final short PH_CALIBRATION_DATA = (short) -30500;
    private static final short STORE_TO_GATEWAY = (short) -30498;
    /**
     * Looked up by group number in extractLoggingIntervalFromTags; when group 1 exists, the groups
     * take the place of the single LOGGING_INTERVAL tag.
     */
    private static final short INTERVAL_GROUP = (short) -30680;
    private static final short LOGGING_INTERVAL = (short) -30712;
    /**
     * Looked up by channel number, starting at 1, in extractSensorsFromTags; channel n configures
     * position n-1 of the saved sensor list.
     */
    private static final short INSTRUMENT_CHANNELS = (short) -30698;

    private final String serialNumber;
    private final String modelNumber;
    private final OnsetCommand.CommandType commandType;
    private final byte[] commandRequestBytes;
    /**
     * Null until setCommandResponseBytes stores the logger's reply. Both extract methods parse it,
     * and extractHeaderTagData reads its first four bytes unconditionally.
     */
    private byte[] commandResponseBytes;
    /**
     * Tag ID to tag for the parsed header. It is created once in the constructor and never
     * cleared, so a repeated extractHeaderTagData call overwrites entries with the same ID and
     * keeps the rest. If an ID occurs twice in one header, the later occurrence wins.
     */
    private final HashMap<Short, TagData> processedTags;

    /**
     * Holds the per-serial sensor list. extractHeaderTagData resets it to the model's initial
     * collection, and extractSensorsFromTags writes configured sensors back into it.
     */
    private final DeviceSensorManager sensorManager;
    private final UserPreferences prefManager;
    private final Context context;
    /**
     * Analytics sink for header-status events; when it is empty, logHeaderFlurryEvent sends
     * nothing.
     */
    private final Optional<FlurryWrapper> flurry;

    /**
     * Replaced by each extractHeaderTagData call, so the getter returns null before the first
     * call.
     */
    private LoggerLaunchProperties originalLaunchProperties;
    private RemoteWaterSensorLoggerProperties originalRemoteSensProperties;
    private PhCalibration pHCalibration;
    /**
     * Snapshot of the manager's list taken in extractHeaderTagData. extractSensorsFromTags indexes
     * it by channel number minus one, so that call must come first.
     */
    private List<Sensor> sensorCollection;

    /**
     * The request bytes are built once here from the address and length. The response stays null
     * until the transport stores it, and every decoded result stays null until
     * extractHeaderTagData runs.
     */
    public CommandReadHeader(int efaStartAddress, int requestNumBytes, String serialNumber, String modelNumber,
                             DeviceSensorManager sensorManager, UserPreferences prefManager, Context context, Optional<FlurryWrapper> flurry) {
        this.serialNumber = serialNumber;
        this.modelNumber = modelNumber;
        this.commandType = CommandType.READHEADER;
        this.commandRequestBytes = buildRequestCommand(efaStartAddress, requestNumBytes);
        this.commandResponseBytes = null;
        this.processedTags = new HashMap<>();
        this.sensorManager = sensorManager;
        this.prefManager = prefManager;
        this.context = context;
        this.flurry = flurry;
    }

    /**
     * Construct a byte array to send to the logger to initiate the transfer of the Logger Header
     * @param startAddress - starting address
     * @param numBytes - Number of bytes to retrieve, starting at that address
     * @return byte array for the payload of the communications
     */
    public byte[] buildRequestCommand(int startAddress, int numBytes) {
        // These three values fill the fixed five-byte prefix of the request; Data and Header each
        // appear twice.
        final int Data = 0x01;
        final int Header = 0x0A;
        final int Flags = 0x01;

        // write start address into a byte array
        byte startAddressBytes[] = new byte[4];
        // Splits the address big-endian. The loop fills index 3 first with the low byte and shifts
        // right by 8 on each pass, so 0x00001234 becomes 00 00 12 34. Only the low 32 bits are
        // kept, so a negative value yields its two's-complement bytes.
        int tempI = startAddress;
        for (int i = 3; i >= 0; i--) {
            startAddressBytes[i] = (byte)(tempI & 255);
            tempI >>= 8;
        }

        // write num Bytes into a byte array
        byte numBytesBytes[] = new byte[4];
        // Length uses the same big-endian layout; 512 becomes 00 00 02 00.
        tempI = numBytes;
        for (int i = 3; i >= 0; i--) {
            numBytesBytes[i] = (byte)(tempI & 255);
            tempI >>= 8;
        }

        // build the byte array to send
        byte comm[]=new byte[5+startAddressBytes.length+numBytesBytes.length];
        // Bytes 0 to 4 hold the prefix, bytes 5 to 8 the address and bytes 9 to 12 the length,
        // each most significant byte first.
        comm[0]=Data;
        comm[1]=Data;
        comm[2]=Header;
        comm[3]=Header;
        comm[4]=Flags;
        comm[5]=startAddressBytes[0];
        comm[6]=startAddressBytes[1];
        comm[7]=startAddressBytes[2];
        comm[8]=startAddressBytes[3];
        comm[9]=numBytesBytes[0];
        comm[10]=numBytesBytes[1];
        comm[11]=numBytesBytes[2];
        comm[12]=numBytesBytes[3];

        return comm;
    }

    @Override
    public CommandType getCommandType() {
        return commandType;
    }

    @Override
    public byte[] getCommandRequestBytes() {
        return commandRequestBytes;
    }

    /**
     * Keeps the array reference as given. Each extract method builds a new HeaderParser over
     * whatever array is held at call time.
     */
    @Override
    public void setCommandResponseBytes(byte[] serialData) {
        commandResponseBytes = serialData;
    }

    @Override
    public byte[] getCommandResponseBytes() {
        return commandResponseBytes;
    }

    /**
     * Parses through all tags within the header, building a map. Then, goes through the map and
     * processes all the tags found, and creates a log configuration Launch Settings object.
     */
    public int extractHeaderTagData(boolean isReadout) {
        // Launch and remote-sensor results are replaced on every call. pHCalibration is replaced
        // only when tags are digested further down.
        originalLaunchProperties = new LoggerLaunchProperties(serialNumber, modelNumber);
        originalRemoteSensProperties = new RemoteWaterSensorLoggerProperties();
        PhCalibration.Builder pHCalibrationBuilder = PhCalibration.builder();

        // For a readout, the raw header is not kept in the launch properties; otherwise the whole
        // response array is stored there.
        if(!isReadout) {
            originalLaunchProperties.setHeader(commandResponseBytes);
        }

        // Set before any tag is read, so a LOGGING_INTERVAL tag found later by
        // extractLoggingIntervalFromTags replaces this 3600-second value. When interval groups are
        // present, the single interval stays at 3600.
        if( Model.valueOf(modelNumber) == Model.MX1102) {   // MX1102: force a one hour logging interval
            originalLaunchProperties.setLoggingInterval(3600);
        }

        // Resets the manager's list for this serial number to the model's initial collection,
        // dropping sensor settings from earlier reads. The resulting list is kept for
        // extractSensorsFromTags.
        sensorManager.setInitialSensorCollection(serialNumber, OnsetUtil.constructInitialSensorCollection(context, modelNumber, prefManager));
        sensorCollection = sensorManager.getSensorList(serialNumber);

        // Null when the model's collection has no water-depth sensor; every water-depth tag below
        // is then skipped.
        SensorWaterDepth waterDepthSensor= (SensorWaterDepth) sensorManager.getSensorByType(serialNumber, SensorType.WATER_DEPTH);
        int numberOfTags = 0;
        HeaderParser theParser = new HeaderParser(commandResponseBytes);
        TagData thisTag;

        // copyOfRange pads with zeros when the response is shorter than four bytes and throws on a
        // null response, so the reply must be stored before this call.
        byte[] headerPreface = Arrays.copyOfRange(commandResponseBytes, 0, 4);

        // Any preface other than the HOBO marker ends parsing with a status code and returns
        // before any tag is read. The one exception is FWUP, which keeps the header valid and
        // carries on into tag parsing.
        if (!Arrays.equals(headerPreface , OnsetUtil.HOBO_IN_HEADER)) {    // check for HOBO at startup

            LOG.info("Header does not contain HOBO in first four bytes");

            if (Arrays.equals(headerPreface, OnsetUtil.MFG_HEADER)){   // if MFG at start, possibly a new default header or logger broke
                // theParser.isFromManufacturing(512) decides between a factory image and a damaged
                // header. A factory image is flagged as the default header and yields
                // HEADER_NEEDS_INITIALIZING instead of HEADER_IS_CORRUPT.
                if (theParser.isFromManufacturing(512)) {
                    LOG.info("Header is all 0xFFs, appears to be from manufacturing.");
                    originalLaunchProperties.setHeaderIsCorrupt(true);
                    originalLaunchProperties.setHeaderStatus(LoggerLaunchProperties.LoggerHeaderStatus.HEADER_IS_DEFAULT);
                    logHeaderFlurryEvent(context.getString(R.string.Event_Manufacturing_Header));
                    return (HEADER_NEEDS_INITIALIZING);
                } else {
                    LOG.info("Header appears corrupt.");
                    originalLaunchProperties.setHeaderIsCorrupt(true);
                    originalLaunchProperties.setHeaderStatus(LoggerLaunchProperties.LoggerHeaderStatus.HEADER_IS_CORRUPT);
                    logHeaderFlurryEvent(context.getString(R.string.Event_Corrupt_Header));
                    return (HEADER_IS_CORRUPT);
                }
            } else if (Arrays.equals(headerPreface, OnsetUtil.LOAD_IN_HEADER)){
                LOG.info("LOAD in header label. Header appears corrupt.");
                originalLaunchProperties.setHeaderIsCorrupt(true);
                originalLaunchProperties.setHeaderStatus(LoggerLaunchProperties.LoggerHeaderStatus.HEADER_IS_CORRUPT);
                logHeaderFlurryEvent(context.getString(R.string.Event_Corrupt_Header));
                return (HEADER_IS_CORRUPT);
            } else if (Arrays.equals(headerPreface, OnsetUtil.FWUP_IN_HEADER)){
                // Only the data is flagged corrupt here. Control leaves the if-chain and reads
                // tags just as it would for a HOBO header.
                LOG.info("FWUP in header label. Data segment appears corrupted by firmware update. Marking Header as Valid, but Data as Invalid.");
                originalLaunchProperties.setHeaderIsCorrupt(false);
                originalLaunchProperties.setHeaderStatus(LoggerLaunchProperties.LoggerHeaderStatus.HEADER_IS_VALID);

                originalLaunchProperties.setDataIsCorrupt(true);
                originalLaunchProperties.setDataStatus(LoggerLaunchProperties.LoggerDataStatus.DATA_IS_CORRUPT);
            } else {                                             // unknown header label
                LOG.info("Unknown condition. Header appears corrupt.");
                originalLaunchProperties.setHeaderIsCorrupt(true);
                originalLaunchProperties.setHeaderStatus(LoggerLaunchProperties.LoggerHeaderStatus.HEADER_IS_CORRUPT);
                logHeaderFlurryEvent(context.getString(R.string.Event_Corrupt_Header));
                return (HEADER_IS_CORRUPT);
            }
        }

        // Reads tags in header order until the end marker (ID -1) or a null tag. The count
        // includes the end marker, so five tags followed by the marker give 6.
        do {          // get all the Tags and  store them
            thisTag = theParser.getNextTag(0);

            if (thisTag == null){
                LOG.warn("generateDeviceHeader produced a null HeaderTag. Exiting after "+ numberOfTags +" tags.");
                // If no tag was read before the null, this stays 0 and the digest step is skipped.
                // The interval lookup at the end still runs and may turn the result into
                // HEADER_IS_CORRUPT.
                numberOfTags = (0-numberOfTags); // a negative count marks the header as corrupt
                originalLaunchProperties.setHeaderIsCorrupt(true);
                originalLaunchProperties.setHeaderStatus(LoggerLaunchProperties.LoggerHeaderStatus.HEADER_IS_CORRUPT);
                break;
            }

            numberOfTags++;

            // The end marker is counted but not stored in the map.
            if (thisTag.getTagID() == -1) break; // end of tags

            processedTags.put( (short) thisTag.getTagID(), thisTag);

        } while(true);


        // Only a positive count reaches this digest. Each block below reads its tag only if it is
        // present, and the block order matters wherever one value uses another.
        if (numberOfTags>0) {           // we must have found valid data in the header, now need to digest it

            // Raw tag bytes are converted by the HeaderParser's typed readers. The pH tags further
            // down use ByteBuffer with explicit big-endian order instead.
            if (processedTags.containsKey((short) PRODUCT_ID)) {
                byte[] tempBytes = processedTags.get((short) PRODUCT_ID).getTagRawData();
                originalLaunchProperties.setProductID( theParser.get16BitValue(tempBytes) );
            }

            if (processedTags.containsKey((short) MANUFACTURER_NAME)) {
                byte[] tempBytes = processedTags.get((short) MANUFACTURER_NAME).getTagRawData();
                originalLaunchProperties.setManufacturerName( theParser.getStringValue(tempBytes) );
            }

            if (processedTags.containsKey((short) PICS_VERSION)) {
                byte[] tempBytes = processedTags.get((short) PICS_VERSION).getTagRawData();
                originalLaunchProperties.setPicsVersion( theParser.get16BitValue(tempBytes) );
            }

            if (processedTags.containsKey((short) RADIO_VERSION)) {
                byte[] tempBytes = processedTags.get((short) RADIO_VERSION).getTagRawData();
                originalLaunchProperties.setRadioVersion( theParser.get16BitValue(tempBytes) );
            }

            if (processedTags.containsKey((short) FIRST_DATA_BYTE_ADDRESS)) {
                byte[] tempBytes = processedTags.get((short)FIRST_DATA_BYTE_ADDRESS).getTagRawData();
                originalLaunchProperties.setFirstDataByteAddress( theParser.get16BitValue(tempBytes) );
            }

            // Must be applied before DELAY and STOP_DATE, because both of those test the start
            // option.
            if (processedTags.containsKey((short) START_OPTIONS)) {
                byte[] tempBytes =  processedTags.get((short) START_OPTIONS).getTagRawData();
                originalLaunchProperties.setStartOptions( theParser.get8BitValue(tempBytes) );
            }

            // Must be applied before STOP_DATE, because getStopDate branches on the stop option.
            if (processedTags.containsKey((short) STOP_OPTIONS)) {
                byte[] tempBytes = processedTags.get((short)STOP_OPTIONS).getTagRawData();
                originalLaunchProperties.setStopOptions( theParser.get8BitValue(tempBytes) );
            }

            if (processedTags.containsKey((short)TIME_ZONE_NAME)) {
                byte[] tempBytes = processedTags.get((short)TIME_ZONE_NAME).getTagRawData();
                originalLaunchProperties.setTimeZoneName( theParser.getStringValue(tempBytes) );
            }

            if (processedTags.containsKey((short)TIME_ZONE_OFFSET)) {
                byte[] tempBytes = processedTags.get((short)TIME_ZONE_OFFSET).getTagRawData();
                originalLaunchProperties.setTimeZoneOffset( theParser.get32BitValue(tempBytes) );
            }

            if (processedTags.containsKey((short)TIME_ZONE_DST)) {
                byte[] tempBytes = processedTags.get((short)TIME_ZONE_DST).getTagRawData();
                // Only a raw value of 1 means true, as with the other flag tags below that compare
                // get8BitValue to 1.
                originalLaunchProperties.setTimeZoneDST( theParser.get8BitValue(tempBytes) == 1 );
            }

        // use the time zone offset from the header rather than the system time zone
            DateTimeZone dateTimeZone = DateTimeZone.forOffsetMillis((int) (originalLaunchProperties.getTimeZoneOffset() * 1000L));

            // Configuration and creation dates are read in the zone built from the header offset,
            // so TIME_ZONE_OFFSET must be processed first. Joda rejects offsets of 24 hours or
            // more.
            if (processedTags.containsKey((short)CONFIGURATION_DATE)) {
                byte[] tempBytes = processedTags.get((short)CONFIGURATION_DATE).getTagRawData();
                // The configuration date also seeds the start date, which the DELAY block may push
                // later.
                originalLaunchProperties.setConfigureDate( theParser.getDateTimeValue(tempBytes, dateTimeZone) );
                originalLaunchProperties.setStartDate( originalLaunchProperties.getConfigureDate() ); // set the start logging date
            }

            if (processedTags.containsKey((short)CREATION_DATE)) {
                byte[] tempBytes = processedTags.get((short)CREATION_DATE).getTagRawData();
                originalLaunchProperties.setCreationDate( theParser.getDateTimeValue(tempBytes, dateTimeZone) );
            }

            if (processedTags.containsKey((short)DELAY)) {
                byte[] tempBytes = processedTags.get((short)DELAY).getTagRawData();
                // Delay is in seconds. For the three start options tested below it is added to the
                // start date, so a configuration at 10:00 with a delay of 600 starts at 10:10. Any
                // other start option leaves the start date equal to the configuration date.
                originalLaunchProperties.setDelayValue( theParser.get32BitValue(tempBytes) );

            // update Start Date if start after elapsed, start on interval, and start date/delay
               if (   originalLaunchProperties.getStartOptions() == LoggerLaunchProperties.StartLoggingOptions.START_ON_DATE_TIME
                    ||originalLaunchProperties.getStartOptions() == LoggerLaunchProperties.StartLoggingOptions.START_AFTER_ELAPSED
                    ||originalLaunchProperties.getStartOptions() == LoggerLaunchProperties.StartLoggingOptions.START_ON_INTERVAL) {
                    originalLaunchProperties.setStartDate(originalLaunchProperties.getStartDate().plusSeconds(originalLaunchProperties.getDelayValue()));
                }
            }

            if (processedTags.containsKey((short)LOGGER_LABEL)) {
                byte[] tempBytes = processedTags.get((short)LOGGER_LABEL).getTagRawData();
                originalLaunchProperties.setLoggerLabel( theParser.getStringValue(tempBytes) );
            }

            if (processedTags.containsKey((short)LAUNCHER_NAME)) {
                byte[] tempBytes = processedTags.get((short)LAUNCHER_NAME).getTagRawData();
                originalLaunchProperties.setLauncherName( theParser.getStringValue(tempBytes) );
            }

            if (processedTags.containsKey((short)STOP_WITH_BUTTON)) {
                byte[] tempBytes = processedTags.get((short)STOP_WITH_BUTTON).getTagRawData();
                originalLaunchProperties.setStopWithButton( theParser.get8BitValue(tempBytes) == 1);
            }

            if (processedTags.containsKey((short)RESTART_WITH_BUTTON)) {
                byte[] tempBytes = processedTags.get((short)RESTART_WITH_BUTTON).getTagRawData();
                originalLaunchProperties.setRestartWithButton( theParser.get8BitValue(tempBytes) == 1);
            }

            if (processedTags.containsKey((short)LCD_IS_OFF)) {
                byte[] tempBytes = processedTags.get((short)LCD_IS_OFF).getTagRawData();
                originalLaunchProperties.setLcdIsOff( theParser.get8BitValue(tempBytes) == 1);
            }

            if (processedTags.containsKey((short)WRAPS_WHEN_FULL)) {
                byte[] tempBytes = processedTags.get((short)WRAPS_WHEN_FULL).getTagRawData();
                originalLaunchProperties.setWrapWhenFull( theParser.get8BitValue(tempBytes) == 1);
            }

            if (processedTags.containsKey((short)DEPLOYMENT_NUMBER)) {
                byte[] tempBytes = processedTags.get((short)DEPLOYMENT_NUMBER).getTagRawData();
                originalLaunchProperties.setDeploymentNumber( theParser.get32BitValue(tempBytes) );
            }

            if (processedTags.containsKey((short)STOP_DATE)) {
                // Uses the start options, stop options, start date and delay set above, so this
                // block must stay after all of them.
                originalLaunchProperties.setStopDate( getStopDate((short)STOP_DATE) );
            }

            // Sampling interval is stored separately from the logging interval, which
            // extractLoggingIntervalFromTags sets.
            if (processedTags.containsKey((short)SAMPLE_INTERVAL)) {
                byte[] tempBytes = processedTags.get((short)SAMPLE_INTERVAL).getTagRawData();
                originalLaunchProperties.setSamplingInterval( theParser.get32BitValue(tempBytes) );
            }

            if (processedTags.containsKey((short)ALARM_MODE)) {
                byte[] tempBytes = processedTags.get((short)ALARM_MODE).getTagRawData();

                // Values 1 and 2 select the two modes; any other value leaves the logging mode
                // unchanged. STATS_MODE and STATS_ONLY below can still override it.
                byte loggingModeValue = theParser.get8BitValue(tempBytes);

                if(loggingModeValue == 1){
                    originalLaunchProperties.setLoggingMode(LoggerLaunchProperties.LoggingModeOptions.LOG_CURRENT_VALUE);
                } else if(loggingModeValue == 2) {
                    originalLaunchProperties.setLoggingMode(LoggerLaunchProperties.LoggingModeOptions.LOG_CURRENT_WITH_BURST);
                }
            }

            // Stored as the raw byte without decoding.
            if (processedTags.containsKey((short)ALARM_OPTIONS )) {
                byte[] tempBytes = processedTags.get((short)ALARM_OPTIONS).getTagRawData();
               originalLaunchProperties.setMaintainAlarmOptions( theParser.get8BitValue(tempBytes) );
            }

            if (processedTags.containsKey((short)GROUP_NAME)) {
                byte[] eventBytes = processedTags.get((short)GROUP_NAME).getTagRawData();
                originalLaunchProperties.setGroupName( theParser.getStringValue(eventBytes) );
            }

            if (processedTags.containsKey((short)LAUNCH_LATITUDE)) {
                byte[] eventBytes =processedTags.get((short)LAUNCH_LATITUDE).getTagRawData();
                originalLaunchProperties.setLocationLatitude( theParser.getDoubleValue(eventBytes) );
            }

            if (processedTags.containsKey((short)LAUNCH_LONGITUDE)) {
                byte[] eventBytes = processedTags.get((short)LAUNCH_LONGITUDE).getTagRawData();
                originalLaunchProperties.setLocationLongitude( theParser.getDoubleValue(eventBytes) );
            }

            if (processedTags.containsKey((short)CHIRP_ON_ALARM) ) {
                byte[] tempBytes = processedTags.get((short)CHIRP_ON_ALARM).getTagRawData();
                originalLaunchProperties.setChirpOnAlarm( theParser.get8BitValue(tempBytes)==1 );
            }

            if (processedTags.containsKey((short)STATS_MODE) ) {    // current and stats
                byte[] logging = processedTags.get((short)STATS_MODE).getTagRawData();
                // Any nonzero value selects current-and-stats mode and replaces a mode set from
                // ALARM_MODE. Bits 3 to 0 then choose minimum, maximum, average and standard
                // deviation; 0x0A sets minimum and average only. These flags are only ever set to
                // true here, never cleared.
                byte statsValue =  theParser.get8BitValue(logging);

                if (statsValue !=0){
                    originalLaunchProperties.setLoggingMode(LoggerLaunchProperties.LoggingModeOptions.LOG_CURRENT_AND_STATS);
                }

                if ((statsValue & 0b00001000) > 0) originalLaunchProperties.setLogMinimumValue(true);

                if ((statsValue & 0b00000100) > 0) originalLaunchProperties.setLogMaximumValue(true);

                if ((statsValue & 0b00000010) > 0) originalLaunchProperties.setLogAverageValue(true);

                if ((statsValue & 0b00000001) > 0) originalLaunchProperties.setLogStdDevValue(true);

            }

            if (processedTags.containsKey((short)STATS_ONLY) ){ // statistics only
                byte[] logging = processedTags.get((short)STATS_ONLY).getTagRawData();
                // A value of 1 replaces both earlier modes with stats-only; any other value
                // changes nothing.
                byte statsValue =  theParser.get8BitValue(logging);

                if (statsValue == 1){
                    originalLaunchProperties.setLoggingMode(LoggerLaunchProperties.LoggingModeOptions.LOG_STATS_ONLY);
                }
            }

            if (processedTags.containsKey((short)ADVERTISING_INTERVAL) ){
                // Raw bytes are passed through without decoding.
                originalLaunchProperties.setAdvertisingIntervalBytes(processedTags.get((short) ADVERTISING_INTERVAL).getTagRawData());
            }

            if (processedTags.containsKey((short) DISPLAY_METRIC_UNITS)) {
               // Only the presence of the tag is checked. The stored flag comes from the user's
               // saved units at read time, not from the header bytes.
               originalLaunchProperties.setDisplayingMetricUnits(prefManager.getSavedUnits() == ValueUnits.SI);
            }

            if (processedTags.containsKey((short)POWER_SAVING)) {
                byte[] tempBytes = processedTags.get((short)POWER_SAVING).getTagRawData();
                originalLaunchProperties.setPowerSaving( theParser.get8BitValue(tempBytes)==1 );
            }

            if (processedTags.containsKey((short)WATER_DETECT)) {
                byte[] tempBytes = processedTags.get((short)WATER_DETECT).getTagRawData();
                originalLaunchProperties.setWaterDetect( theParser.get8BitValue(tempBytes)==1 );
            }

            if (processedTags.containsKey((short)START_BATTERY)) {
                byte[] tempBytes = processedTags.get((short)START_BATTERY).getTagRawData();
                float batteryValue = theParser.getFloatValue(tempBytes);
                originalLaunchProperties.setStartBatteryValue(batteryValue);
            }


            // Unit tags are handled before the values they describe, because the depth and density
            // conversions below test these SI flags. A raw 1 means US units; any other value means
            // SI.
            if (processedTags.containsKey((short)REFERENCE_WATER_DEPTH_UNIT)) {
                if (waterDepthSensor!=null) {
                    byte[] tempBytes = processedTags.get((short)REFERENCE_WATER_DEPTH_UNIT).getTagRawData();
                    waterDepthSensor.setReferenceWaterLevelUnitIsSI ( (theParser.get8BitValue(tempBytes)==1) ? false : true );
                }
            }
            if (processedTags.containsKey((short)WATER_DENSITY_UNIT)) {
                if (waterDepthSensor!=null){
                    byte[] tempBytes = processedTags.get((short)WATER_DENSITY_UNIT).getTagRawData();
                    waterDepthSensor.setWaterDensityUnitIsSI((theParser.get8BitValue(tempBytes)==1) ? false : true );
                }
            }
            if (processedTags.containsKey((short)REFERENCE_WATER_DEPTH)) {
                if (waterDepthSensor!=null){
                 byte[] tempBytes = processedTags.get((short)REFERENCE_WATER_DEPTH).getTagRawData();
                 // Example: a header value of 2.0 with the US unit flag is kept as 2.0 for the
                 // header and stored as 6.56168 for display.
                 float refWaterValue = theParser.getFloatValue(tempBytes);
                 waterDepthSensor.setHeaderReferenceWaterLevel(refWaterValue); // keep the unaltered water ref. level

                 if (!waterDepthSensor.isReferenceWaterLevelUnitSI()){  // reference level unit is not SI, convert to feet
                     refWaterValue = refWaterValue * METERS_TO_FEET;
                 }
                    waterDepthSensor.setReferenceWaterLevel(refWaterValue);
            }
        }
            if (processedTags.containsKey((short)WATER_DENSITY)) {
                if (waterDepthSensor!=null){
                    byte[] tempBytes = processedTags.get((short)WATER_DENSITY).getTagRawData();
                    float waterDensityValue = theParser.getFloatValue(tempBytes);
                    waterDepthSensor.setHeaderWaterDensity(waterDensityValue); // keep the unaltered water density

                    // Zero marks the density as derived and is stored as 0 without conversion. A
                    // nonzero value such as 1000 with the US unit flag is stored as about 62.428.
                    if (waterDensityValue == 0){
                        waterDepthSensor.setDerivedWaterDensity(true);
                    } else{
                        waterDepthSensor.setDerivedWaterDensity(false);

                        if (!waterDepthSensor.isWaterDensityUnitSI()){  // U.S. conversion if needed
                            waterDensityValue = waterDensityValue * KGpM3_TO_LBpFT3;
                        }
                    }

                    waterDepthSensor.setWaterDensity(waterDensityValue);
                }
            }

            if (processedTags.containsKey((short)REFERENCE_ATMOSPHERIC_TIME)) {
                if (waterDepthSensor!=null){
                    byte[] tempBytes = processedTags.get((short)REFERENCE_ATMOSPHERIC_TIME).getTagRawData();
                    // Stored as the raw 32-bit value, with no conversion to a date.
                    int refWaterTimeValue = theParser.get32BitValue(tempBytes);
                    waterDepthSensor.setReferenceWaterLevelTime(refWaterTimeValue);
                }
            }

            // Stored as read, with no unit conversion, unlike the reference level and the density.
            if (processedTags.containsKey((short)CALCULATED_WATER_DEPTH)) {
                if (waterDepthSensor!=null){
                    byte[] tempBytes = processedTags.get((short)CALCULATED_WATER_DEPTH).getTagRawData();
                    float calcWaterLevelValue = theParser.getFloatValue(tempBytes);
                    waterDepthSensor.setCalculatedWaterLevel(calcWaterLevelValue);
                }
            }

        // remote sensor properties
            if (processedTags.containsKey((short)SENSOR_PID_BT)) {
                byte[] tempBytes = processedTags.get((short)SENSOR_PID_BT).getTagRawData();
                short sensorPidValue = theParser.get16BitValue(tempBytes);
                originalRemoteSensProperties.setModelNumber(sensorPidValue);
            }

            if (processedTags.containsKey((short)SENSOR_SERIAL_NO)) {
                byte[] tempBytes = processedTags.get((short)SENSOR_SERIAL_NO).getTagRawData();
                int sensorSNValue = theParser.get32BitValue(tempBytes);
                originalRemoteSensProperties.setSerialNumber(sensorSNValue);
            }

            if (processedTags.containsKey((short)SENSOR_FW_REV)) {
                byte[] tempBytes = processedTags.get((short)SENSOR_FW_REV).getTagRawData();
                short firmwareRevisionValue = theParser.get16BitValue(tempBytes);
                originalRemoteSensProperties.setFirmwareRevision(firmwareRevisionValue);
            }

            if (processedTags.containsKey((short)SENSOR_LAST_CAL_TIME)) {
                byte[] tempBytes = processedTags.get((short)SENSOR_LAST_CAL_TIME).getTagRawData();
                int calibrationTimeValue = theParser.get32BitValue(tempBytes);
                originalRemoteSensProperties.setCalibrationTime(calibrationTimeValue);
            }

            // Slope and offset decoding belong to PhCalibration; this method only forwards the raw
            // tag bytes.
            if (processedTags.containsKey((short)PH_SLOPE)) {
                pHCalibrationBuilder.slope(PhCalibration.parseSlope(processedTags.get((short)PH_SLOPE).getTagRawData()));
            }

            if (processedTags.containsKey((short)PH_OFFSET)) {
                pHCalibrationBuilder.offset(PhCalibration.parseOffset(processedTags.get((short)PH_OFFSET).getTagRawData()));
            }

            if (processedTags.containsKey((short)PH_CAL_DATE_TIME)) {
                // Four big-endian bytes give seconds after OnsetUtil.REFERENCE_DATE. getInt throws
                // if the tag holds fewer than four bytes.
                int secondsOffset = ByteBuffer.wrap(processedTags.get((short)PH_CAL_DATE_TIME).getTagRawData()).order(ByteOrder.BIG_ENDIAN).getInt();
                DateTime calibrationDate = OnsetUtil.REFERENCE_DATE.plusSeconds(secondsOffset);
                pHCalibrationBuilder.calibrationDate(calibrationDate);
            }

            if (processedTags.containsKey((short)PH_CALIBRATION_DATA)) {
                byte[] tempBytes = processedTags.get((short)PH_CALIBRATION_DATA).getTagRawData();
                int index = 0;

                // Each pass consumes 12 bytes, so a 36-byte tag adds three readings in header
                // order.
                while(index < tempBytes.length) {
                    float mvReading = ByteBuffer.wrap(Arrays.copyOfRange(tempBytes, index, index+4)).order(ByteOrder.BIG_ENDIAN).getFloat();
                    index += 4;
                    float tempReading = ByteBuffer.wrap(Arrays.copyOfRange(tempBytes, index, index+4)).order(ByteOrder.BIG_ENDIAN).getFloat();
                    index += 4;
                    float pHReading = ByteBuffer.wrap(Arrays.copyOfRange(tempBytes, index, index+4)).order(ByteOrder.BIG_ENDIAN).getFloat();
                    index += 4;

                    pHCalibrationBuilder.addCalibrationReading(new PhCalibration.CalibrationReading(mvReading, tempReading, pHReading));
                }
            }

            if (processedTags.containsKey((short)STORE_TO_GATEWAY)) {
                byte[] logging = processedTags.get((short)STORE_TO_GATEWAY).getTagRawData();
                byte gatewayLoggerValue = theParser.get8BitValue(logging);

                // Only a raw 1 marks a gateway logger. Other values leave the flag as the new
                // properties object had it.
                if(gatewayLoggerValue == 1){
                    originalLaunchProperties.setGatewayLogger(true);
                }
            }

            // Built only when tags were digested; a header with no tags leaves pHCalibration as it
            // was.
            pHCalibration = pHCalibrationBuilder.build();
        }

        // extract the interval(s) from tags and continue if found
        numberOfTags = extractLoggingIntervalFromTags(theParser) >=0 ? numberOfTags : HEADER_IS_CORRUPT ;

        // Possible results: a positive tag count that includes the end marker, zero or a negated
        // count when a null tag cut parsing short, HEADER_IS_CORRUPT, or
        // HEADER_NEEDS_INITIALIZING.
        return (numberOfTags);
    }

    /**
     * Stores either a list of interval groups or a single interval in the launch properties and
     * returns 0. When neither kind is present, it marks the header corrupt and returns -1. It
     * searches through the parser rather than processedTags.
     */
    private int extractLoggingIntervalFromTags(HeaderParser theParser) {
        final int NO_ERROR = 0;
        final int HEADER_ERROR = -1;

        // Whether group 1 exists decides which of the two layouts the header uses.
        TagData thisTag = theParser.findTagFromID(INTERVAL_GROUP, 1, 0);

        if (thisTag != null) {
            /*  Multiple Intervals
             *    If Interval Group exists, add to LoggerLaunchProperties array of Intervals.
             */
            int groupNum = 1;
            ArrayList<LoggingInterval> loggingIntervals = new ArrayList<>();

            // Group numbers start at 1 and rise until a lookup fails. A group whose members the
            // parser cannot read is skipped without ending the loop, so groups 1 and 2 with
            // readable members give a two-entry list.
            do {
                thisTag = theParser.findTagFromID(INTERVAL_GROUP, groupNum, 0);

                if (thisTag != null) {
                    // Interval Group has been found, process all Members of the Group
                    TagData thisHeaderGroupTag = theParser.getLoggingIntervalGroupMembers(groupNum);
                    if (thisHeaderGroupTag != null) {
                        loggingIntervals.add(new LoggingInterval(thisHeaderGroupTag.getLoggingIntervalSeconds(), thisHeaderGroupTag.getNumberOfSamples()));
                    }
                } else {
                    break; // No more Interval Groups found
                }

                groupNum++;
            } while(true);

            // The single logging interval is left as it was, including the MX1102 value of 3600.
            originalLaunchProperties.setLoggingIntervals(loggingIntervals);
        } else {
            /*  Single or no interval present.
             *   Find Tag and update launch properties with interval found, if present.
             */
            thisTag = theParser.findTagFromID(LOGGING_INTERVAL, 1, 0);

            if (thisTag == null) {
                LOG.info("Unable to find Logger Interval parameter. Header appears corrupt.");
                originalLaunchProperties.setHeaderIsCorrupt(true);
                originalLaunchProperties.setHeaderStatus(LoggerLaunchProperties.LoggerHeaderStatus.HEADER_IS_CORRUPT);
                return HEADER_ERROR;
            }

            // A 32-bit interval in seconds; for an MX1102 this replaces the 3600 set earlier.
            originalLaunchProperties.setLoggingInterval( theParser.get32BitValue(thisTag.getTagRawData()) );
        }

        return NO_ERROR;
    }

    /**
     * Applies each INSTRUMENT_CHANNELS entry, in channel order, to the sensor at the same position
     * in the list saved by extractHeaderTagData, then writes that sensor back to the manager.
     * Returns the number of channel tags found, and zero also marks the header corrupt.
     * activeSettings is used only to turn alarm lockout samples into seconds.
     */
    public int extractSensorsFromTags(LoggerLaunchProperties activeSettings) {
        int outstandingTags = 0;
        HeaderParser theParser = new HeaderParser(commandResponseBytes);
        // The user's saved units decide which units the alarm limits are stored in.
        ValueUnits usersUnits = prefManager.getSavedUnits();

        TagData thisTag;

        int channelIndex = 1;

        // get the Channels mentioned in the header  strictly in the order that they appear
        do {
            // The loop ends only here, at the first channel number that is not found, so any
            // channels after a gap are never read.
            thisTag = theParser.findTagFromID(INSTRUMENT_CHANNELS, channelIndex, 0);

            if (thisTag == null) {
                if (outstandingTags == 0){
                    LOG.info("Sensor collection was missing, calling the header corrupt");
                    originalLaunchProperties.setHeaderIsCorrupt(true);
                    originalLaunchProperties.setHeaderStatus(LoggerLaunchProperties.LoggerHeaderStatus.HEADER_IS_CORRUPT);
                }
                return (outstandingTags);
            }

            // A channel tag whose group members cannot be read still counts toward the return
            // value but leaves its sensor untouched.
            SensorTag thisChannelTag = theParser.getChannelGroupMember(channelIndex);

            if (thisChannelTag != null){
                int index = channelIndex-1;    // channel indexes start at 1
                // Example: channel 3 configures sensorCollection.get(2).
                Sensor theSensor = sensorCollection.get(index);

                if (theSensor != null){ // only override the Sensor if it is in the collection

                    // Enabled and selected state are copied for every sensor in the list,
                    // including disabled ones.
                    theSensor.setSensorEnabled(thisChannelTag.isSensorEnabled());
                    theSensor.setSensorSelected(thisChannelTag.getSensorSelected());

                    // CO2 calibration and altitude compensation are read only for an enabled CO2
                    // sensor. Units and value are read only when compensation is on, and the units
                    // flag picks US when set and SI otherwise.
                    if (theSensor.getSensorType().equals(SensorType.CARBON_DIOXIDE) && theSensor.isSensorEnabled()) {
                        SensorCarbonDioxide carbonDioxideSensor = (SensorCarbonDioxide) theSensor;
                        boolean isAutoCalibrationEnabled = thisChannelTag.isCO2AutoCalibrationEnabled();
                        boolean isManualCalibrationEnabled = thisChannelTag.isCO2ManualCalibrationEnabled();

                        carbonDioxideSensor.setCalibration(isAutoCalibrationEnabled, isManualCalibrationEnabled);

                        carbonDioxideSensor.setAltitudeCompensationEnabled(thisChannelTag.isCO2AltCompensationEnabled());

                        if (carbonDioxideSensor.isAltitudeCompensationEnabled() ) {
                            carbonDioxideSensor.setAltitudeCompensationUnits(thisChannelTag.isCO2AltCompensationUSUnits() ? ValueUnits.US : ValueUnits.SI);
                            carbonDioxideSensor.setAltitudeCompensation(thisChannelTag.getCO2AltCompensationValue());
                        }
                    }

                    if (theSensor.isSensorEnabled() || theSensor.getSensorType()==SensorType.PH) { // pH sensor is processed even when not enabled
                        // Coefficients go to both the sensor and the launch properties, so the
                        // launch properties keep those of the last absolute-pressure channel.
                        if (theSensor.getSensorType() == SensorType.ABSOLUTE_PRESSURE) {
                            ((SensorAbsolutePressure) theSensor).setPressureCoefficients(thisChannelTag.getPressureCoefficients());
                            originalLaunchProperties.setHeaderCoefficients(thisChannelTag.getPressureCoefficients());
                        }

                        // Burst mode fills the burst limits. Any other mode fills the normal alarm
                        // limits, lockout and trip action, and both paths convert limits the same
                        // way.
                        if (originalLaunchProperties.getLoggingMode() == LoggerLaunchProperties.LoggingModeOptions.LOG_CURRENT_WITH_BURST) {
                            if (thisChannelTag.isHighAlarmEnabled()) {
                                theSensor.setBurstHighLimitEnabled(true);
                                float tempRealAlarmValue;
                                // Differential pressure limits are converted from US to SI when
                                // the user wants SI, so the header value is taken as US. All other
                                // sensors are converted from SI to US when the user does not want
                                // SI; with SI preferred, their limits are stored as read.
                                if (theSensor.getSensorType() == SensorType.DIFFERENTIAL_PRESSURE) {
                                    if (usersUnits == ValueUnits.SI) // need to convert from U.S. to SI
                                        tempRealAlarmValue = theSensor.convertBetweenUnits(thisChannelTag.getAlarmHighRealValue(), ValueUnits.US, ValueUnits.SI);
                                    else
                                        tempRealAlarmValue = thisChannelTag.getAlarmHighRealValue();

                                    // The optional display value is copied as it is, with no unit
                                    // conversion.
                                    if (thisChannelTag.isAlarmHighDisplayValuePresent()){
                                        ((SensorDifferentialPressure) theSensor).setAlarmHighLimitDisplayValue(thisChannelTag.getAlarmHighDisplayValue());
                                        ((SensorDifferentialPressure) theSensor).setAlarmHighLimitDisplayValuePresent(true);
                                    }

                                } else {
                                    if(usersUnits != ValueUnits.SI)
                                        tempRealAlarmValue = theSensor.convertBetweenUnits(thisChannelTag.getAlarmHighRealValue(), ValueUnits.SI, ValueUnits.US);
                                    else
                                        tempRealAlarmValue = thisChannelTag.getAlarmHighRealValue();

                                }
                                theSensor.setBurstHighLimitRealValue(tempRealAlarmValue);
                            }

                            if (thisChannelTag.isLowAlarmEnabled() ) {
                                theSensor.setBurstLowLimitEnabled(true); // indicate alarm actions should be taken

                                float tempRealAlarmValue;
                                if (theSensor.getSensorType() == SensorType.DIFFERENTIAL_PRESSURE) {
                                    if (usersUnits == ValueUnits.SI)
                                        tempRealAlarmValue = theSensor.convertBetweenUnits(thisChannelTag.getAlarmLowRealValue(), ValueUnits.US, ValueUnits.SI);
                                    else
                                        tempRealAlarmValue = thisChannelTag.getAlarmLowRealValue();

                                    if (thisChannelTag.isAlarmLowDisplayValuePresent()){
                                        ((SensorDifferentialPressure) theSensor).setAlarmLowLimitDisplayValue(thisChannelTag.getAlarmLowDisplayValue());
                                        ((SensorDifferentialPressure) theSensor).setAlarmLowLimitDisplayValuePresent(true);
                                    }
                                } else {

                                    if(usersUnits != ValueUnits.SI)
                                        tempRealAlarmValue = theSensor.convertBetweenUnits(thisChannelTag.getAlarmLowRealValue(), ValueUnits.SI, ValueUnits.US);
                                    else
                                        tempRealAlarmValue = thisChannelTag.getAlarmLowRealValue();

                                }
                                theSensor.setBurstLowLimitRealValue(tempRealAlarmValue);

                            }

                        } else { // now determine if there are alarm actions for the normal logging mode

                            // Normal-mode alarms also carry a lockout time and, once any alarm is
                            // on, a trip action.
                            if (thisChannelTag.isHighAlarmEnabled()) {
                                theSensor.setHighAlarmEnabled(true); // indicate alarm actions should be taken
                                float tempRealAlarmValue;

                                if (theSensor.getSensorType() == SensorType.DIFFERENTIAL_PRESSURE) {
                                    if (usersUnits == ValueUnits.SI)
                                        tempRealAlarmValue = theSensor.convertBetweenUnits(thisChannelTag.getAlarmHighRealValue(), ValueUnits.US, ValueUnits.SI);
                                    else
                                        tempRealAlarmValue = thisChannelTag.getAlarmHighRealValue();

                                    if (thisChannelTag.isAlarmHighDisplayValuePresent()){
                                        ((SensorDifferentialPressure) theSensor).setAlarmHighLimitDisplayValue(thisChannelTag.getAlarmHighDisplayValue());
                                        ((SensorDifferentialPressure) theSensor).setAlarmHighLimitDisplayValuePresent(true);
                                    }
                                } else {

                                    if(usersUnits != ValueUnits.SI)
                                        tempRealAlarmValue = theSensor.convertBetweenUnits(thisChannelTag.getAlarmHighRealValue(), ValueUnits.SI, ValueUnits.US);
                                    else
                                        tempRealAlarmValue = thisChannelTag.getAlarmHighRealValue();

                                }
                                theSensor.setHighAlarmRealValue(tempRealAlarmValue);

                                // The low-alarm block below writes the same sensor field, so when
                                // both alarms are enabled the low alarm's seconds are the ones
                                // kept.
                                int tempSamples = thisChannelTag.getAlarmLockoutHigh();
                                int tempSeconds = OnsetUtil.getSecondsBeforeAlarmTrips(tempSamples, Model.valueOf(modelNumber), activeSettings);
                                theSensor.setSecondsBeforeAlarmTrips(tempSeconds);

                            }

                            if (thisChannelTag.isLowAlarmEnabled()) {
                                theSensor.setLowAlarmEnabled(true); // indicate alarm actions should be taken

                                float tempRealAlarmValue;

                                if (theSensor.getSensorType() == SensorType.DIFFERENTIAL_PRESSURE) {

                                    if(usersUnits == ValueUnits.SI)
                                        tempRealAlarmValue = theSensor.convertBetweenUnits(thisChannelTag.getAlarmLowRealValue(), ValueUnits.US, ValueUnits.SI);
                                    else
                                        tempRealAlarmValue = thisChannelTag.getAlarmLowRealValue();

                                    if (thisChannelTag.isAlarmLowDisplayValuePresent()){
                                        ((SensorDifferentialPressure) theSensor).setAlarmLowLimitDisplayValue(thisChannelTag.getAlarmLowDisplayValue());
                                        ((SensorDifferentialPressure) theSensor).setAlarmLowLimitDisplayValuePresent(true);
                                    }
                                } else {

                                    if(usersUnits != ValueUnits.SI)
                                        tempRealAlarmValue = theSensor.convertBetweenUnits(thisChannelTag.getAlarmLowRealValue(), ValueUnits.SI, ValueUnits.US);
                                    else
                                        tempRealAlarmValue = thisChannelTag.getAlarmLowRealValue();

                                }
                                theSensor.setLowAlarmRealValue(tempRealAlarmValue);

                                // In the Firmware hysteresis is stored in samples,
                                // therefore a conversion must occur back to seconds
                                int tempSamples = thisChannelTag.getAlarmLockoutLow();
                                int tempSeconds = OnsetUtil.getSecondsBeforeAlarmTrips(tempSamples, Model.valueOf(modelNumber), activeSettings);
                                theSensor.setSecondsBeforeAlarmTrips(tempSeconds);

                            }

                            // Tests the sensor's flags rather than the tag's. Mode 0x01 selects
                            // consecutive trips; null or any other value selects cumulative.
                            if (theSensor.isHighAlarmEnabled() || theSensor.isLowAlarmEnabled()) {
                                if (thisChannelTag.getAlarmHysteresisMode() != null && thisChannelTag.getAlarmHysteresisMode() == 0x01) {
                                    theSensor.setTripAlarmAction(Sensor.TripAlarmAction.TRIP_ALARM_CONSECUTIVE);
                                } else {
                                    theSensor.setTripAlarmAction(Sensor.TripAlarmAction.TRIP_ALARM_CUMULATIVE);
                                }
                            }
                        }
                    }

                    // Written back for every sensor found in the list, enabled or not.
                    sensorManager.addSensor(serialNumber, theSensor);
                }
            }

            // Counted whenever the channel tag exists, whether or not its members or sensor could
            // be used.
            outstandingTags++;
            channelIndex++;

        } while(true);
    }


    /**
     * Determines the stop date of the logging session from the stop tag in the Header.
     *
     *         Stop after elapsed time....stores the elapsed time, returns the current date/time
     *         Stop on date/time..........Stop Date = Start Date + stop seconds
     *                                    (+ Delay unless the start option is start on date/time)
     *
     * @param stopTagOffset tag ID of the stop value
     * @return date/time when logging session should be stopped
     */
    private DateTime getStopDate(short stopTagOffset){
        // Default result is the current time in the device's default zone. It is returned
        // unchanged for stop after elapsed time and for any stop option other than stop on
        // date/time.
        DateTime value = new DateTime(DateTimeZone.forTimeZone(TimeZone.getDefault()));
        LoggerLaunchProperties.StopLoggingOptions stopOptions = originalLaunchProperties.getStopOptions();

        // The caller has already checked that the tag is present. A new ByteBuffer reads its first
        // four bytes big-endian by default.
        byte[] valueBytes = processedTags.get(stopTagOffset).getTagRawData();
        ByteBuffer bb = ByteBuffer.wrap(valueBytes);
        int noOfSeconds = bb.getInt();

        if (stopOptions == LoggerLaunchProperties.StopLoggingOptions.STOP_AFTER_ELAPSED) {
            originalLaunchProperties.setStopAfterElapsedTime(noOfSeconds);
        } else if (stopOptions == LoggerLaunchProperties.StopLoggingOptions.STOP_ON_DATE_TIME) {
            // Example: configured at 10:00 with a delay of 600 and start after elapsed, the start
            // date is 10:10; a stop value of 3600 becomes 4200 seconds, giving 11:20. With start
            // on date/time the same values give 11:10.
            if (originalLaunchProperties.getStartOptions() != LoggerLaunchProperties.StartLoggingOptions.START_ON_DATE_TIME) {
                noOfSeconds = noOfSeconds + originalLaunchProperties.getDelayValue();  // When do we actually stop
            }

            value = originalLaunchProperties.getStartDate().plusSeconds(noOfSeconds);
        }
        return(value);
    }

    /**
     * Sends one analytics event tagged with this logger's serial number, formatted through a
     * string resource. With no wrapper present, the map is built but nothing is sent.
     */
    private void logHeaderFlurryEvent(final String event) {
        final Map<String,String> params = new HashMap<>();
        params.put(context.getString(R.string.Param_Serial_Number), context.getString(R.string.Param_Serial_Number_Format, serialNumber));

        flurry.ifPresent(new Consumer<FlurryWrapper>() {
            @Override
            public void accept(FlurryWrapper flurryWrapper) {
                flurryWrapper.logEventWithParams(event, params);
            }
        });
    }

    /**
     * Null until extractHeaderTagData runs. Afterwards, extractSensorsFromTags can still change
     * the corruption flags and header coefficients.
     */
    public LoggerLaunchProperties getOriginalLaunchProperties() {
        return originalLaunchProperties;
    }

    /**
     * Null until extractHeaderTagData runs; only the fields whose remote sensor tags appear in the
     * header are set.
     */
    public RemoteWaterSensorLoggerProperties getRemoteSensorLoggerProperties() {
        return originalRemoteSensProperties;
    }

    /**
     * Null until a header containing tags has been digested.
     */
    public PhCalibration getpHCalibration() {
        return pHCalibration;
    }
}
