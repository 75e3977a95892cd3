/*
 * Decodes a logger's raw memory readout into a LoggerData holding per-channel data points and
 * timestamped events. Header tags at the front of the buffer are parsed first to recover launch
 * properties and base sensors. From these a parsing sensor list is built whose order fixes both
 * the bit layout of each sample record and the channel index of every value. The data area is then
 * walked bit by bit, one block event header at a time: a word equal to the event flag starts a
 * tag, and any other non-zero word starts a sample record. Samples and events share running time
 * offsets that turn relative seconds into absolute times, while pH calibration, burst and
 * limit-value tags update results as they appear. Parse state lives in instance fields shared by
 * the private methods, and a volatile flag lets another thread stop the loop.
 */
package com.dalmetor.hobo.commands;

import android.content.Context;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.primitives.UnsignedLong;
import com.dalmetor.hobo.DeviceLaunchPropertyManager;
import com.dalmetor.hobo.DeviceStore;
import com.dalmetor.hobo.OnsetUtil;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.ValueUnits;
import com.dalmetor.hobo.datafiles.LoggerData;
import com.dalmetor.hobo.datafiles.LoggerDataManager;
import com.dalmetor.hobo.device.config.LoggerLaunchProperties;
import com.dalmetor.hobo.device.config.PhCalibration;
import com.dalmetor.hobo.device.config.PhCalibrationBuffer;
import com.dalmetor.hobo.device.config.PhRange;
import com.dalmetor.hobo.device.config.RemoteWaterSensorLoggerProperties;
import com.dalmetor.hobo.device.sensors.DeviceSensorManager;
import com.dalmetor.hobo.device.sensors.Sensor;
import com.dalmetor.hobo.device.sensors.SensorBaroPressure;
import com.dalmetor.hobo.device.sensors.SensorBasic;
import com.dalmetor.hobo.device.sensors.SensorDewPoint;
import com.dalmetor.hobo.device.sensors.SensorMilliVolts;
import com.dalmetor.hobo.device.sensors.SensorSID;
import com.dalmetor.hobo.device.sensors.SensorStdDev;
import com.dalmetor.hobo.device.sensors.SensorType;
import com.dalmetor.hobo.device.sensors.SensorWaterDepth;
import com.dalmetor.hobo.settings.UserPreferences;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import java8.util.Optional;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.dalmetor.hobo.OnsetUtil.REFERENCE_DATE;

public class ReadoutParser {

    /**
     * Readout after conversion by OnsetUtil.createUnsignedByteArray. The header comes first; in a
     * non-wrapping readout sample data starts at byte 4096 (bit 32768), which is why several
     * lengths below subtract or skip 4096 bytes.
     */
    private final byte[] rawBytes;
    private final Context context;
    private final String hoboSerial;
    private final String hoboModel;
    /**
     * Units fixed when the parser is built; every sample, burst value and most limit values are
     * converted into them through Sensor.transfer.
     */
    private final ValueUnits usersUnits;
    private final UserPreferences prefManager;
    private final DeviceStore deviceStore;
    private final LoggerDataManager loggerDataManager;
    private final DeviceLaunchPropertyManager propManager;
    private final DeviceSensorManager sensorManager;

    /**
     * Base sensors taken from the sensor manager once header tags parse. While it is null the
     * header is parsed again on the next call; once set, later calls reuse it and the properties
     * read with it.
     */
    private List<Sensor> theSensorCollection;
    /**
     * Base sensors, their statistic copies and derived sensors, in the exact order their fields
     * appear in each sample record. Position i here is also channel i in the LoggerData, an
     * alignment that processParentSensors, processDependentSensors and processBurstEvent rely on.
     */
    private List<Sensor> parsingSensorCollection;
    /**
     * Launch properties recovered from the header. Only constructSensorCollectionForParsing sets
     * it, so everything in parseSensorData after that call depends on the header having yielded
     * tags.
     */
    private LoggerLaunchProperties properties;
    /**
     * Bit cursor into rawBytes shared by the main loop and processParentSensors, which moves it
     * past each sample field it reads.
     */
    private int dataBitPosition;
    /**
     * Where getNextEvent resumes when passed an address of -1; only extended tags update it.
     */
    private int nextBitAddress;
    /**
     * Progress from 0 to 100 read by calculateVerifyProgress. It changes only while a non-wrapping
     * readout is parsed and otherwise keeps its initial zero.
     */
    private int percentageComplete;
    /**
     * Block headers in the order the data is decoded: one synthetic header for a non-wrapping
     * readout, or the parsed headers sorted by block number when memory wraps.
     */
    private List<BlockEventHeader> blockEventHeaders;
    /**
     * One-based count of the block currently being decoded, used for the per-block progress figure
     * when an end-of-file tag is met.
     */
    private int currentBlockNumber;
    /**
     * Seconds between samples. Each block header sets it, and sub code 16 events replace it with
     * their data value.
     */
    private int currentLoggingInterval;
    /**
     * Built by getEventChannelNumberIndices; entry n maps the nth base sensor to its position
     * among enabled base sensors, used for the alarm events 24, 26 and 28.
     */
    private List<Integer> eventIndices;
    /**
     * Copied from the model at the start of each parse and read by parseBlockEventHeaderAtAddress
     * to choose which value of a start tag becomes the block's start offset.
     */
    private boolean uberPlatform;
    /**
     * Loaded once for the MX2001 model and registered with the property manager; a null value
     * means it was not found yet and triggers another lookup.
     */
    private RemoteWaterSensorLoggerProperties remoteSensorProperties;
    /**
     * Volatile so a request made on another thread is seen by the parsing loop without further
     * locking.
     */
    private volatile boolean cancelRequested;

    private static final Logger LOG = LoggerFactory.getLogger(ReadoutParser.class);
    /**
     * WeakHashMap used as a set of listeners: the Void values are always null and weak keys let a
     * listener be collected without unsubscribing.
     */
    private final Map<ReadoutListener, Void> readoutProgressListeners = new WeakHashMap<>();

    /**
     * Stores collaborators and converts the bytes; no parsing happens until createRealDeviceData
     * is called.
     */
    public ReadoutParser(byte[] readoutBytes, DeviceSensorManager sensorManager, DeviceLaunchPropertyManager propManager, String hoboSerial,
                         String hoboModel, UserPreferences prefManager, DeviceStore deviceStore, LoggerDataManager
                                 loggerDataManager, Context context) {
        this.hoboSerial = hoboSerial;
        this.hoboModel = hoboModel;
        rawBytes = OnsetUtil.createUnsignedByteArray(readoutBytes);
        this.propManager = propManager;
        this.sensorManager = sensorManager;
        theSensorCollection = null;
        this.prefManager = prefManager;
        usersUnits = prefManager.getSavedUnits();
        this.deviceStore = deviceStore;
        this.loggerDataManager = loggerDataManager;
        this.context = context;
    }

    /**
     * The main loop checks the flag before each record. The parse then returns false with whatever
     * was decoded so far, sets no parsing status and skips statistics.
     */
    public void requestCancellation() {
        cancelRequested = true;
    }

    /**
     * Runs a full parse. The returned LoggerData is non-null even when parsing fails, so callers
     * check its parsing status rather than a null result.
     */
    public LoggerData createRealDeviceData(String modelNumber) {
        return parseSensorDataGenerateStatistics(modelNumber);
    }

    /**
     * Statistics are generated only after a successful parse, so a failed or cancelled parse
     * returns raw partial data without them.
     */
    private LoggerData parseSensorDataGenerateStatistics(String modelNumber) {
        LoggerData theLoggerData = new LoggerData();
        boolean success = parseSensorData(theLoggerData, modelNumber);
        if (success) {
            theLoggerData.generateStatistics();
        }

        return theLoggerData;
    }

    /**
     * Null before any parse and after a header failure; otherwise the list whose order matches the
     * channels of the last result.
     */
    public List<Sensor> getParsingSensorCollection() {
        return parsingSensorCollection;
    }

    /**
     * Returns false on a header failure (status 1042), when no block header is usable (1041), on
     * an all-zero word in the data (1040) or on cancellation. A missing end-of-file tag still
     * returns true but sets status 1040 when data exists.
     */
    private boolean parseSensorData(LoggerData theLoggerData, String modelNumber) {
        int eventFlag;
        // Seconds from the time base to the latest sample or event. Each event's own offset is
        // added to it, so consecutive event offsets chain from whatever record came before.
        int runningEventOffset = 0;
        // Collects slope, offset and buffer readings between a calibration start event (48) and
        // end event (49).
        PhCalibration.Builder newPhCalibration = PhCalibration.builder();
        // Burst state for sub code 16: the first event of a pair sets startedBurst and the second
        // clears it; addBurstEvents decides whether burst values 53 to 56 become data points.
        boolean startedBurst = false;
        boolean addBurstEvents = false;
        boolean useConfigureDateBase;
        // First buffer reading (sub code 75) since the last calibration start; later readings
        // append their pH text to it instead of becoming events.
        EventDataPoint calibrationBufferEvent = null;
        // Enum lookup by name, so a model string with no matching constant throws
        // IllegalArgumentException before anything is parsed.
        Model modelValue= Model.valueOf(modelNumber);
        uberPlatform = modelValue.uberDevice();

        // Per-buffer pH ranges keyed by calibration buffer, filled only for MX2501 and read when
        // sub code 75 readings are converted to pH.
        Map<PhCalibrationBuffer,List<PhRange>> ranges = Maps.newHashMap();
        // Must run first: it parses the header, sets properties and builds the sensor order every
        // later step depends on.
        parsingSensorCollection = constructSensorCollectionForParsing(theLoggerData, modelNumber);
        if (parsingSensorCollection != null) {
            // MX2501 results start with the stored pH calibration, so a readout without
            // calibration events still carries one.
            if (modelValue == Model.MX2501) {
                theLoggerData.getCalibrations().add(propManager.getpHCalibration(hoboSerial));
                ranges.putAll(OnsetUtil.loadRanges(context));
            }

            // Recomputed each parse from theSensorCollection so alarm events map onto the current
            // enabled sensors.
            eventIndices = getEventChannelNumberIndices();
            int unitsSelection = usersUnits.ordinal();
            int sampleCount = 0;
            List<ChannelData> channelDataList = new ArrayList<>();
            // Bits after the 4096-byte header. For example, an 8192-byte readout gives (8192 -
            // 4096) * 8 = 32768 bits.
            int dataBitLength = (rawBytes.length - 4096) * 8;
            int sampleBitSize = 0;
            for (Sensor theBaseSensor : parsingSensorCollection) {
                sampleBitSize += theBaseSensor.getSensorBitSize();
            }

            // Pre-sizes each channel. With 32768 data bits and a 32-bit record this gives 1024;
            // with a 64-bit record it gives 512, raised to the floor of 1000.
            int estimatedSampleCount = Math.max(dataBitLength / sampleBitSize, 1000);
            // One channel per parsing sensor, created in the same order so channel i always
            // receives values of parsing sensor i.
            for (Sensor theSensor : parsingSensorCollection) {
                ChannelData theChannel = new ChannelData(estimatedSampleCount);
                theChannel.setSensorRealNumber(theSensor.getSensorRealNumber());
                theChannel.setChannelName(theSensor.getSensorShortName());
                theChannel.setChannelType(theSensor.getSensorType());
                theChannel.setInternalFormatString(theSensor.getSensorFormat());
                theChannel.setExternalFormatString(theSensor.getSensorExportFormat());
                // Sensors listing both unit names pick the US or SI one by the enum ordinal;
                // anything but US, including other enum values, uses the SI entry.
                if (theSensor.getUnitNames().size() >= 2) {
                    if (unitsSelection == ValueUnits.US.ordinal()) {
                        theChannel.setUnitsName(theSensor.getUnitNames().get(ValueUnits.US.ordinal()));
                    } else {
                        theChannel.setUnitsName(theSensor.getUnitNames().get(ValueUnits.SI.ordinal()));
                    }
                } else {
                    theChannel.setUnitsName(context.getString(R.string.not_available));
                }

                // The saved unit ordinal indexes the sensor's value patterns; when the sensor has
                // too few patterns a fixed two-decimal pattern is used.
                if (unitsSelection >= 0 && unitsSelection < theSensor.getValuePatterns().size()) {
                    theChannel.setValuePattern(theSensor.getValuePatterns().get(unitsSelection));
                } else {
                    theChannel.setValuePattern("#,##0.00; -#,##0.00");
                }

                channelDataList.add(theChannel);
            }

            // Channels must be attached before any record is decoded because sample, burst and
            // alarm handling fetch them by index.
            theLoggerData.setChannels(channelDataList);
            DateTime startDate = properties.getStartDate();
            // Seconds from the reference date to the configured start date, used to rebuild the
            // start time with the delay added.
            int startDateSeconds = Seconds.secondsBetween(OnsetUtil.REFERENCE_DATE,
                    startDate).getSeconds();

            // 0 for starts at a set time, after elapsed time or on interval; 2 for a button push;
            // 1 for any other start option.
            int startType;
            int delayInSeconds = properties.getDelayValue();
            if (properties.getStartOptions() == LoggerLaunchProperties.StartLoggingOptions.START_ON_DATE_TIME ||
                    properties.getStartOptions() == LoggerLaunchProperties.StartLoggingOptions.START_AFTER_ELAPSED
                    || properties.getStartOptions() == LoggerLaunchProperties.StartLoggingOptions.START_ON_INTERVAL) {
                startType = 0;
            } else if (properties.getStartOptions() == LoggerLaunchProperties.StartLoggingOptions.START_ON_BUTTON_PUSH) {
                startType = 2;
            } else {
                startType = 1;
            }

            // For button or other starts the start date is shifted by the delay; for example a
            // 10:00:00 start date with a 300-second delay gives 10:05:00.
            DateTime startOfLogging = null;
            if (startType == 0) {
                startOfLogging = properties.getStartDate();
            } else {
                startOfLogging = REFERENCE_DATE.plusSeconds(startDateSeconds + delayInSeconds);
            }

            // The flag width is taken from the first enabled sensor only; the loop always breaks
            // after it. A bit size not listed leaves both flag and width at zero.
            eventFlag = 0;
            byte eventFlagSize = 0;
            for (Sensor theSensor : parsingSensorCollection) {
                if (!theSensor.isSensorEnabled()) {
                    continue;
                }

                // Statistics-only light logging uses a 12-bit flag, 4095, regardless of the light
                // sensor's bit size.
                if (properties.getLoggingMode().equals(LoggerLaunchProperties.LoggingModeOptions.LOG_STATS_ONLY) &&
                        theSensor.getSensorType().equals(SensorType.LIGHT) && theSensor.getSensorStatsType() != 0) {
                    eventFlag = (int) Math.pow(2, 12) - 1;
                    eventFlagSize = 12;
                } else if (theSensor.getSensorBitSize() == 32) {
                    //All 32 bits set
                    eventFlag = -1;
                    // The 32-bit flag is stored as -1 because the comparison below narrows the
                    // read value with intValue, which also yields -1 for thirty-two set bits.
                    eventFlagSize = 32;
                } else if (theSensor.getSensorBitSize() == 16) {
                    // A 16-bit sensor gives a flag of 65535; a sample word of that value is read
                    // as the start of an event tag.
                    eventFlag = (int) Math.pow(2, 16) - 1;
                    eventFlagSize = 16;
                } else if (theSensor.getSensorBitSize() == 14) {
                    eventFlag = (int) Math.pow(2, 14) - 1;
                    eventFlagSize = 14;
                } else if (theSensor.getSensorBitSize() == 12) {
                    eventFlag = (int) Math.pow(2, 12) - 1;
                    eventFlagSize = 12;
                } else if (theSensor.getSensorBitSize() == 10) {
                    eventFlag = (int) Math.pow(2, 10) - 1;
                    eventFlagSize = 10;
                } else if (theSensor.getSensorBitSize() == 8) {
                    eventFlag = (int) Math.pow(2, 8) - 1;
                    eventFlagSize = 8;
                }

                break;
            }

            int extendedEventData = 0;
            int eventTimeOffset = 0;
            int runningTimeOffset;
            // -1 disables progress checkpoints; only the non-wrapping path gives it a real value.
            int nextProgressCheckpoint = -1;
            int rawDataLengthInBits = 0;
            int eventCount = 0;
            int eventSubCode;
            int eventCode;
            EventDataPoint eofEvent = null;

            // Reset here and incremented per block, so the first block decoded counts as 1.
            currentBlockNumber = 0;

            EventList theEventList = new EventList(context);
            blockEventHeaders = new ArrayList<>();

            // With wrapping memory each 4096-byte block has its own header; otherwise one
            // synthetic header covers all data.
            if (properties.isWrapWhenFull()) {
                // Header i sits at byte (i + 1) * 4096; a memory size of 65536 bytes, for example,
                // gives 16 candidate headers at bytes 4096 to 65536, stopping early once past the
                // readout's end.
                for (int i = 0; i < (OnsetUtil.getMemorySize(hoboModel) / 4096); i++) {
                    int blockDataAddress = (i + 1) * 4096;
                    if (blockDataAddress >= rawBytes.length) {
                        break;
                    }

                    // Addresses are in bits, so the header at byte 4096 is parsed from bit 32768
                    // with the event flag width chosen above.
                    BlockEventHeader theBEH = parseBlockEventHeaderAtAddress(blockDataAddress * 8, eventFlagSize);

                    if (theBEH != null) {
                        //Only add the BEH if it isn't null
                        blockEventHeaders.add(theBEH);
                    } else {
                        // A null header ends the scan. Only a failure on the very first block
                        // marks the readout corrupt with status 1041; later failures keep the
                        // headers already found.
                        if (i == 0) {
                            LOG.warn("ReadoutParser | parseSensorData | Encountered corrupt first BEH");
                            theLoggerData.setParsingStatus(1041);
                        }
                        break;
                    }
                }

                //If the first parsed block is block 1, the blocks are already in chronological order.
                //Otherwise, we need to re-sort the BEHs so we re-order the event tags.
                if (blockEventHeaders.size() > 0 && blockEventHeaders.get(0).getBlockNumber() != 1) {
                    // Sorting by block number puts wrapped blocks back in time order; the
                    // subtraction comparator orders ascending.
                    Collections.sort(blockEventHeaders, (beh1, beh2) -> beh1.getBlockNumber() - beh2.getBlockNumber());
                    BlockEventHeader theBEH = blockEventHeaders.get(0);
                    // The earliest surviving block's start offset is added to the configure date,
                    // for example a configure time plus 3600 seconds gives a start one hour later.
                    int startSeconds = Seconds.secondsBetween(REFERENCE_DATE, properties.getConfigureDate()).getSeconds()
                            + theBEH.getStartedTimeOffset();
                    // Uber platforms not started by button also add the launch delay to that
                    // rebuilt start.
                    if (uberPlatform && properties.getStartOptions()
                            != LoggerLaunchProperties.StartLoggingOptions.START_ON_BUTTON_PUSH) {
                        startSeconds += properties.getDelayValue();
                    }
                    startOfLogging = REFERENCE_DATE.plusSeconds(startSeconds);
                }
            } else {
                // The synthetic header assumes a good battery, button up and no active alarms, and
                // spans every bit from the end of the header to the end of the readout.
                BlockEventHeader theBEH = new BlockEventHeader();
                theBEH.setStartedTimeOffset(0);
                theBEH.setBlockNumber(0);
                theBEH.setLoggingInterval(properties.getLoggingInterval());
                theBEH.setGoodBattery(true);
                theBEH.setButtonUp(true);
                theBEH.setChan1AlarmClear(true);
                theBEH.setChan2AlarmClear(true);
                theBEH.setChan3AlarmClear(true);
                theBEH.setChan4AlarmClear(true);
                theBEH.setDataBitStartAddress(4096 * 8);
                // The last bit index of the readout; an 8192-byte readout ends at bit 65535.
                theBEH.setDataBitEndAddress(rawBytes.length * 8 - 1);
                LOG.info("ReadoutParser | parseSensorData | NON-WRAPPING, DataBitStartAddress: {}, DataBitEndAddress: {}",
                        theBEH.getDataBitStartAddress(), theBEH.getDataBitEndAddress());
                blockEventHeaders.add(theBEH);
                // First progress checkpoint 4000 bits into the data, at bit 36768.
                nextProgressCheckpoint = (4096 * 8) + 4000;
                // For an 8192-byte readout this is 65535 - 32768 = 32767 bits.
                rawDataLengthInBits = (theBEH.getDataBitEndAddress() - theBEH.getDataBitStartAddress());
            }

            // Running counters are reset before decoding starts; runningTimeOffset starts at zero
            // unless the first block is block 1 of a button-started launch.
            if (blockEventHeaders.size() > 0) {
                sampleCount = 0;
                eventCode = 0;
                eventSubCode = 0;
                runningTimeOffset = 0;
                BlockEventHeader theBEH = blockEventHeaders.get(0);
                if (theBEH.getBlockNumber() == 1) {
                    if (startType == 2) {
                        // For button starts the first sample is offset by the time the block
                        // header recorded between launch and the button push.
                        runningTimeOffset = theBEH.getStartedTimeOffset();
                    }
                }
            } else {
                LOG.warn("ReadoutParser | parseSensorData | No BEHs to work with");
                theLoggerData.setParsingStatus(1041);
                return false;
            }

            // Decodes each block from its data start, moving to the next header when the block's
            // end, the readout's end or an end-of-file tag is reached.
            for (BlockEventHeader currentBEH : blockEventHeaders) {
                currentBlockNumber++;
                currentLoggingInterval = currentBEH.getLoggingInterval();

                dataBitPosition = currentBEH.getDataBitStartAddress();
                int loggerDataBitLength = currentBEH.getDataBitEndAddress();
                // The readout length bounds the loop as well, in case a header's end address lies
                // past the end of the readout.
                int maxDataBitLength = rawBytes.length * 8;

                while ((dataBitPosition < loggerDataBitLength) && (dataBitPosition < maxDataBitLength)) {
                    if (cancelRequested) {
                        return false;
                    }

                    eventCode = 0;
                    eventSubCode = 0;

                    // Example: start bit 32768 over 32767 bits, a position of 49200 gives 16432 /
                    // 32767, about 0.50, so 50 percent; the next checkpoint moves 4000 bits on.
                    if (nextProgressCheckpoint != -1 && dataBitPosition > nextProgressCheckpoint) {
                        nextProgressCheckpoint += 4000;
                        double theValue = (double) (dataBitPosition - blockEventHeaders.get(0).getDataBitStartAddress())
                                / rawDataLengthInBits;
                        percentageComplete = (int) Math.round(100 * theValue);
                    }

                    // Reads one word of event-flag width to tell an event from a sample without
                    // moving the cursor yet.
                    UnsignedLong nextData = OnsetUtil.getBits(rawBytes, dataBitPosition, eventFlagSize);
                    // An all-zero word ends decoding with status 1040 and false.
                    if (nextData.equals(UnsignedLong.ZERO)) {
                        theLoggerData.setParsingStatus(1040);
                        return false;
                    }

                    // Only an exact match with the all-ones flag starts a tag; the cursor then
                    // passes the flag and a 4-bit event code.
                    if (nextData.intValue() == eventFlag) {
                        eventCount++;
                        dataBitPosition += eventFlagSize;
                        eventCode = OnsetUtil.getBits(rawBytes, dataBitPosition, 4).intValue();
                        dataBitPosition += 4;

                        // Event code 15 marks the end of data and carries no offset or sub code.
                        if (eventCode == 15) {
                            eventTimeOffset = 0;
                            eventSubCode = 0;
                        } else if (eventCode == 14) {
                            // Code 14 is an extended tag: an 8-bit sub code, a 4-bit nibble count
                            // and that many nibbles of time offset, then a 4-bit nibble count and
                            // the data nibbles.
                            eventSubCode = OnsetUtil.getBits(rawBytes, dataBitPosition, 8).intValue();
                            dataBitPosition += 8;

                            int timeLength = OnsetUtil.getBits(rawBytes, dataBitPosition, 4).intValue();
                            dataBitPosition += 4;

                            // Lengths count nibbles, so a count of 3 means a 12-bit time offset.
                            int dataLength = timeLength * 4;
                            eventTimeOffset = OnsetUtil.getBits(rawBytes, dataBitPosition, dataLength).intValue();
                            dataBitPosition += dataLength;

                            // On the listed models a start event (sub code 1) contributes no
                            // offset unless logging was started by button.
                            switch (modelValue) {
                                default:
                                    break;
                                case MX2301:
                                case MX2301A:
                                case MX2302:
                                case MX2302A:
                                case MX2303:
                                case MX2304:
                                case MX2305:
                                case MX2201:
                                case MX2202:
                                case MX2203:
                                case MX2204:
                                case MX2205:
                                    if (eventSubCode == 1 &&
                                            properties.getStartOptions() != LoggerLaunchProperties.StartLoggingOptions.START_ON_BUTTON_PUSH) {
                                        //The offset reported by the start event on these models is ignored unless
                                        //logging was started with the button
                                        eventTimeOffset = 0;
                                    }
                                    break;
                            }

                            // The data value is sized the same way; a count of 8 nibbles gives a
                            // 32-bit value.
                            dataLength = OnsetUtil.getBits(rawBytes, dataBitPosition, 4).intValue();
                            dataBitPosition += 4;

                            dataLength *= 4;
                            extendedEventData = OnsetUtil.getBits(rawBytes, dataBitPosition, dataLength).intValue();
                            dataBitPosition += dataLength;
                        } else {
                            // Plain tags carry only a nibble count and a time offset; their sub
                            // code stays 0.
                            int timeLength = OnsetUtil.getBits(rawBytes, dataBitPosition, 4).intValue();
                            dataBitPosition += 4;

                            timeLength *= 4;
                            eventTimeOffset = OnsetUtil.getBits(rawBytes, dataBitPosition, timeLength).intValue();
                            dataBitPosition += timeLength;
                        }

                        // Tags with sub code 42 are read past but produce no event and touch no
                        // running offsets.
                        if (eventCode != 42 && eventSubCode != 42) {
                            if (modelValue.showEventsBeforeStart() && !properties.isWrapWhenFull()) {
                                // Models that show events before start and do not wrap time their
                                // records from the configure date; all others from the start of
                                // logging.
                                useConfigureDateBase = true;
                            } else {
                                useConfigureDateBase = false;
                            }

                            int startSeconds = Seconds.secondsBetween(REFERENCE_DATE, useConfigureDateBase ?
                                    properties.getConfigureDate() : startOfLogging).getSeconds();
                            // Example: base 10:00:00, running offset 600 seconds and event offset
                            // 7 seconds give 10:10:07.
                            DateTime eventTimeStamp = REFERENCE_DATE.plusSeconds(startSeconds + eventTimeOffset +
                                    runningEventOffset);

                            EventDataPoint theEventDataPoint = new EventDataPoint(eventCode, eventSubCode,
                                    eventTimeStamp, sampleCount);
                            theEventDataPoint.setTimeOffsetOfEvent(eventTimeOffset);
                            String eventName = theEventList.findEventName(eventCode, eventSubCode);
                            theEventDataPoint.setEventName(eventName);

                            if (eventCode == 14) {
                                // The extended data value is kept as four big-endian bytes, the
                                // byte order ByteBuffer uses by default, so later cases rebuild
                                // ints and floats from it.
                                byte[] dataBytes = ByteBuffer.allocate(4).putInt(extendedEventData)
                                        .array();
                                theEventDataPoint.setDataValueOfEvent(dataBytes);

                                switch (eventSubCode) {
                                    case 16:
                                        // Older models treat sub code 16 as a plain burst event:
                                        // the next sample's offset is this event's offset from the
                                        // start of logging plus the data value. For example, 1200
                                        // seconds plus 60 gives 1260.
                                        if (!modelValue.showEventsBeforeStart() &&
                                                !modelValue.supportsExtendedBurstEvents()) {
                                            //Old logfile, regular burst event
                                            int timeStampSeconds = Seconds.secondsBetween(REFERENCE_DATE,
                                                    theEventDataPoint.getEventTimeStamp()).getSeconds();
                                            int startOfLoggingSeconds = Seconds.secondsBetween(REFERENCE_DATE,
                                                    startOfLogging).getSeconds();
                                            runningTimeOffset = timeStampSeconds - startOfLoggingSeconds + extendedEventData;
                                        } else {
                                            //Newer style logfile, extended burst event marker
                                            runningTimeOffset = runningEventOffset + eventTimeOffset;
                                            if (startedBurst) {
                                                runningTimeOffset += extendedEventData;
                                            } else {
                                                // Burst values are added only when channel 0's last
                                                // point is not already at this event's time.
                                                List<DataPoint> dataPoints = theLoggerData.getChannels().get(0).getDataPoints();
                                                if (!dataPoints.get(dataPoints.size() - 1).getTime().equals(theEventDataPoint.getEventTimeStamp())) {
                                                    addBurstEvents = true;
                                                } else {
                                                    addBurstEvents = false;
                                                }
                                            }

                                            if (!startedBurst) {
                                                startedBurst = true;
                                            } else {
                                                startedBurst = false;
                                            }
                                        }

                                        // Either way the event's data value becomes the new
                                        // interval between samples.
                                        currentLoggingInterval = extendedEventData;
                                        break;
                                    case 1:
                                        // With no samples yet, the first sample falls at the start
                                        // event's time, since the running event offset has not yet
                                        // absorbed this event's offset.
                                        if (sampleCount == 0) {
                                            runningTimeOffset = eventTimeOffset + runningEventOffset;
                                        } else {
                                            //Logging restarted after samples were already recorded
                                            if (properties.isRestartWithButton()) {
                                                // A button restart after samples steps back one
                                                // interval, adds the whole intervals elapsed since
                                                // channel 0's last point, and then makes sure the
                                                // next sample lands after the restart. Example:
                                                // interval 60, last point at T and restart at T+150
                                                // give 150/60 = 2 intervals, a stamp at T+120, which
                                                // is not after T+150, so one more interval moves it
                                                // to T+180.
                                                runningTimeOffset = runningTimeOffset - currentLoggingInterval;
                                                int realMissedIntervals = 0;
                                                int thenInSeconds = Seconds.secondsBetween(REFERENCE_DATE, theEventDataPoint.getEventTimeStamp()).getSeconds();
                                                int nowInSeconds = thenInSeconds;
                                                ChannelData channelOne = theLoggerData.getChannels().get(0);
                                                if (channelOne != null) {
                                                    List<DataPoint> dataPoints = channelOne.getDataPoints();
                                                    DataPoint pointOne = dataPoints.get(dataPoints.size() - 1);
                                                    if (pointOne != null) {
                                                        thenInSeconds = Seconds.secondsBetween(REFERENCE_DATE, pointOne.getTime()).getSeconds();
                                                        //Count intervals based on elapsed seconds
                                                        realMissedIntervals = (nowInSeconds - thenInSeconds) / currentLoggingInterval;
                                                    }
                                                }

                                                runningTimeOffset += (currentLoggingInterval * realMissedIntervals);
                                                DateTime sampleTimeStamp = REFERENCE_DATE.plusSeconds(startSeconds + runningTimeOffset);
                                                if (Seconds.secondsBetween(REFERENCE_DATE, sampleTimeStamp).getSeconds()
                                                        <= Seconds.secondsBetween(REFERENCE_DATE, theEventDataPoint.getEventTimeStamp())
                                                        .getSeconds()) {
                                                    runningTimeOffset += currentLoggingInterval;
                                                }
                                            }
                                        }
                                        break;
                                    case 24:
                                        // Alarm sub codes 24, 26 and 28 flag the channels at
                                        // eventIndices 1, 2 and 3; for example indices [-1, 0, -1,
                                        // 1] send 24 to channel 0.
                                        theLoggerData.getChannels().get(eventIndices.get(1)).setAlarmOccurred(true);
                                        // An alarm on a differential pressure channel also flags
                                        // the first water depth channel.
                                        if (theLoggerData.getChannels().get(eventIndices.get(1)).getChannelType()
                                                == SensorType.DIFFERENTIAL_PRESSURE) {
                                            for (ChannelData channel : theLoggerData.getChannels()) {
                                                if (channel.getChannelType() == SensorType.WATER_DEPTH) {
                                                    channel.setAlarmOccurred(true);
                                                    break;
                                                }
                                            }
                                        }
                                        break;
                                    case 26:
                                        theLoggerData.getChannels().get(eventIndices.get(2)).setAlarmOccurred(true);
                                        break;
                                    case 28:
                                        theLoggerData.getChannels().get(eventIndices.get(3)).setAlarmOccurred(true);
                                        break;
                                    case 32:
                                    case 33:
                                        theEventDataPoint.setNumericValue(get32BitValue(theEventDataPoint.getDataBytes()));
                                        break;
                                    case 35:
                                        // A limit-value tag (35) does not become an event; it
                                        // gives a value to the event just before it, whose sub
                                        // code 25, 27 or 29 is the one
                                        // parseBlockEventHeaderAtAddress treats as clearing the
                                        // alarm of channel 1, 2 or 3.
                                        int rawValue = ByteBuffer.wrap(theEventDataPoint.getDataBytes()).getInt();
                                        EventDataPoint mostRecentDataPoint = theLoggerData.getEvents().get(theLoggerData.getEvents().size() - 1);
                                        switch (mostRecentDataPoint.getEventSubCode()) {
                                            case 25:
                                                // Sub code 25 uses the first sensor in the manager's
                                                // list for this serial, 27 the second and 29 the
                                                // third.
                                                Sensor theSensor = sensorManager.getSensorList(hoboSerial).get(0);
                                                if (theSensor != null) {
                                                    // Sensors whose limits are real numbers take the
                                                    // tag's float directly; the others pass the raw
                                                    // integer through transfer in both SI and the user's
                                                    // units.
                                                    if (theSensor.isUsesRealForLimits()) {
                                                        mostRecentDataPoint.setDataValueOfEvent(theEventDataPoint.getDataBytes());
                                                        mostRecentDataPoint.setNumericValue(getFloatValue(theEventDataPoint.getDataBytes()));
                                                        mostRecentDataPoint.setEventSpecialValue(null);
                                                        // For differential pressure the float is treated as
                                                        // US units and converted only when the user prefers
                                                        // SI; the unconverted value is kept as the SI
                                                        // numeric value.
                                                        if (theSensor.getSensorType() == SensorType.DIFFERENTIAL_PRESSURE) {
                                                            if (prefManager.getSavedUnits() == ValueUnits.SI) {
                                                                mostRecentDataPoint.setSiNumericValue(mostRecentDataPoint.getNumericValue());
                                                                mostRecentDataPoint.setNumericValue(theSensor.convertBetweenUnits(
                                                                        (float) mostRecentDataPoint.getNumericValue(), ValueUnits.US, prefManager.getSavedUnits()));
                                                            }

                                                            // The water depth sensor from the parsing list turns
                                                            // the limit pressure into a water level text shown
                                                            // on the event.
                                                            SensorWaterDepth waterDepthSensor = (SensorWaterDepth) getWaterDepthSensorFromCollection();
                                                            if (waterDepthSensor != null) {
                                                                double depth = waterDepthSensor.getCurrentDepthWithDiffPressure(
                                                                        (float) mostRecentDataPoint.getNumericValue(), Float.MAX_VALUE, prefManager.getSavedUnits());
                                                                // The depth is returned in US units and converted to
                                                                // SI when the reference level is in SI.
                                                                if (waterDepthSensor.isReferenceWaterLevelUnitSI()) {
                                                                    depth = waterDepthSensor.convertWaterDepthBetweenUnits((float) depth, ValueUnits.US, ValueUnits.SI);
                                                                }
                                                                // K is held in SI and converted to US when the
                                                                // reference level is not in SI, so depth and K share
                                                                // a unit before they are added.
                                                                double k = waterDepthSensor.getK();
                                                                if (!waterDepthSensor.isReferenceWaterLevelUnitSI()) {
                                                                    k = waterDepthSensor.convertWaterDepthBetweenUnits(waterDepthSensor.getK(),
                                                                            ValueUnits.SI, ValueUnits.US);
                                                                }
                                                                double waterLevel = depth + k;
                                                                String presFormat;
                                                                if (prefManager.getSavedUnits() == ValueUnits.SI) {
                                                                    presFormat = "%.3f%s";
                                                                } else {
                                                                    presFormat = "%.4f%s";
                                                                }
                                                                String presUnits = context.getString(prefManager.getSavedUnits() == ValueUnits.SI ?
                                                                        R.string.k_pascal : R.string.lbs_per_in);
                                                                String depthFormat;
                                                                if (waterDepthSensor.isReferenceWaterLevelUnitSI()) {
                                                                    depthFormat = "%.4f%s";
                                                                } else {
                                                                    depthFormat = "%.3f%s";
                                                                }
                                                                // With SI reference and SI preference the text
                                                                // format is '%.4f%s(%.3f%s)', water level first with
                                                                // its unit and then the pressure with its unit.
                                                                String format = depthFormat + "(" + presFormat + ")";
                                                                mostRecentDataPoint.setEventSpecialValue(String.format(format, waterLevel,
                                                                        context.getString(waterDepthSensor.isReferenceWaterLevelUnitSI() ?
                                                                                R.string.meters_abrv : R.string.feet_abrv),
                                                                        mostRecentDataPoint.getNumericValue(), presUnits));
                                                            }
                                                        } else if (prefManager.getSavedUnits() == ValueUnits.US) {
                                                            // Other real-limit sensors on sub code 25 are
                                                            // treated as SI and converted only for a US
                                                            // preference.
                                                            mostRecentDataPoint.setSiNumericValue(mostRecentDataPoint.getNumericValue());
                                                            mostRecentDataPoint.setNumericValue(theSensor.convertBetweenUnits(
                                                                    (float) mostRecentDataPoint.getNumericValue(),
                                                                    ValueUnits.SI, prefManager.getSavedUnits()));
                                                        }
                                                    } else {
                                                        // Integer limits are stored twice: once in SI and
                                                        // once in the user's units.
                                                        mostRecentDataPoint.setSiNumericValue(theSensor.transfer(rawValue, ValueUnits.SI));
                                                        mostRecentDataPoint.setNumericValue(theSensor.transfer(rawValue, usersUnits));
                                                    }
                                                }
                                                break;
                                            case 27:
                                                theSensor = sensorManager.getSensorList(hoboSerial).get(1);
                                                if (theSensor != null) {
                                                    if (theSensor.isUsesRealForLimits()) {
                                                        mostRecentDataPoint.setDataValueOfEvent(theEventDataPoint.getDataBytes());
                                                        mostRecentDataPoint.setNumericValue(getFloatValue(theEventDataPoint.getDataBytes()));
                                                    } else {
                                                        mostRecentDataPoint.setSiNumericValue(theSensor.transfer(rawValue, ValueUnits.SI));
                                                        mostRecentDataPoint.setNumericValue(theSensor.transfer(rawValue, usersUnits));
                                                    }

                                                    // Light limits in US units are converted and rounded
                                                    // to a whole number.
                                                    if (theSensor.getSensorType() == SensorType.LIGHT) {
                                                        if (prefManager.getSavedUnits() == ValueUnits.US) {
                                                            mostRecentDataPoint.setSiNumericValue(mostRecentDataPoint.getNumericValue());
                                                            mostRecentDataPoint.setNumericValue(Math.round(theSensor.convertBetweenUnits(
                                                                    (float) mostRecentDataPoint.getNumericValue(), ValueUnits.SI,
                                                                    ValueUnits.US)));
                                                        }
                                                    } else if (theSensor.getSensorType() == SensorType.SI7051_THERMISTOR &&
                                                            prefManager.getSavedUnits() == ValueUnits.US) {
                                                        // SI7051 values are SI and need converting only for
                                                        // US; any other sensor here is treated as US and
                                                        // converted only for SI.
                                                        mostRecentDataPoint.setSiNumericValue(mostRecentDataPoint.getNumericValue());
                                                        mostRecentDataPoint.setNumericValue(theSensor.convertBetweenUnits(
                                                                (float) mostRecentDataPoint.getNumericValue(), ValueUnits.SI, ValueUnits.US));
                                                    } else if (prefManager.getSavedUnits() == ValueUnits.SI) {
                                                        mostRecentDataPoint.setNumericValue(theSensor.convertBetweenUnits(
                                                                (float) mostRecentDataPoint.getNumericValue(), ValueUnits.US, ValueUnits.SI));
                                                    }
                                                }
                                                break;
                                            case 29:
                                                theSensor = sensorManager.getSensorList(hoboSerial).get(2);
                                                if (theSensor != null) {
                                                    if (theSensor.isUsesRealForLimits()) {
                                                        mostRecentDataPoint.setDataValueOfEvent(theEventDataPoint.getDataBytes());
                                                        mostRecentDataPoint.setNumericValue(getFloatValue(theEventDataPoint.getDataBytes()));
                                                    } else {
                                                        mostRecentDataPoint.setSiNumericValue(theSensor.transfer(rawValue, ValueUnits.SI));
                                                        mostRecentDataPoint.setNumericValue(theSensor.transfer(rawValue, usersUnits));
                                                    }

                                                    // Same unit rules as sub code 27, without the light
                                                    // case.
                                                    if (theSensor.getSensorType() == SensorType.SI7051_THERMISTOR &&
                                                            prefManager.getSavedUnits() == ValueUnits.US) {
                                                        mostRecentDataPoint.setSiNumericValue(mostRecentDataPoint.getNumericValue());
                                                        mostRecentDataPoint.setNumericValue(theSensor.convertBetweenUnits(
                                                                (float) mostRecentDataPoint.getNumericValue(), ValueUnits.SI, ValueUnits.US));
                                                    } else if (prefManager.getSavedUnits() == ValueUnits.SI) {
                                                        mostRecentDataPoint.setNumericValue(theSensor.convertBetweenUnits(
                                                                (float) mostRecentDataPoint.getNumericValue(), ValueUnits.US, ValueUnits.SI));
                                                    }
                                                }
                                                break;
                                        }
                                        break;
                                    case 36:
                                    case 37:
                                        // Sub codes 36 and 37 show their data value as a signed
                                        // 32-bit integer.
                                        theEventDataPoint.setNumericValue(ByteBuffer.wrap(theEventDataPoint.getDataBytes()).getInt());
                                        break;
                                    case 40:
                                    case 41:
                                        // Sub codes 40 and 41 carry float values for the water
                                        // depth sensor; without that sensor they keep no numeric
                                        // value.
                                        float value = getFloatValue(theEventDataPoint.getDataBytes());
                                        SensorWaterDepth waterDepthSensor = (SensorWaterDepth) sensorManager.getSensorByType(hoboSerial,
                                                SensorType.WATER_DEPTH);
                                        if (waterDepthSensor != null) {
                                            // Sub code 40 is a reference water level stored in SI
                                            // and converted to US unless its unit is SI; sub code
                                            // 41 is a water density scaled by a fixed factor when
                                            // its unit is not SI.
                                            if (eventSubCode == 40) {
                                                if (!waterDepthSensor.isReferenceWaterLevelUnitSI()) {
                                                    value = (float) waterDepthSensor.convertWaterDepthBetweenUnits(value,
                                                            ValueUnits.SI, ValueUnits.US);
                                                }
                                            } else {
                                                if (!waterDepthSensor.isWaterDensityUnitSI()) {
                                                    value *= 0.06242796f;
                                                }
                                            }

                                            theEventDataPoint.setNumericValue(value);
                                        }
                                        break;
                                    case 42:
                                        theEventDataPoint.setNumericValue(get32BitValue(theEventDataPoint.getDataBytes()));
                                        break;
                                    case 46:
                                        theEventDataPoint.setNumericValue(ByteBuffer.wrap(theEventDataPoint.getDataBytes()).getInt());
                                        break;
                                    case 51:
                                        byte[] calibrationData = theEventDataPoint.getDataBytes();
                                        String mvUnit = context.getString(R.string.mv_unit);
                                        // The first two data bytes give the slope and the next two
                                        // the offset, both decoded by PhCalibration and also shown
                                        // as event text.
                                        double slope = PhCalibration.parseSlope(Arrays.copyOfRange(
                                                calibrationData, 0, 2));
                                        double offset = PhCalibration.parseOffset(Arrays.copyOfRange(
                                                calibrationData, 2, 4));
                                        theEventDataPoint.setEventSpecialValue(context.getString(R.string
                                                        .pH_calibration_values_format, slope, offset, mvUnit));
                                        newPhCalibration.offset(offset).slope(slope);
                                        break;
                                    case 53:
                                        // Burst values for channels 0 to 3 become data points only
                                        // when the preceding sub code 16 decided the burst was
                                        // new.
                                        if (addBurstEvents)
                                            processBurstEvent(theEventDataPoint, 0, theLoggerData);
                                        break;
                                    case 54:
                                        if (addBurstEvents)
                                            processBurstEvent(theEventDataPoint, 1, theLoggerData);
                                        break;
                                    case 55:
                                        if (addBurstEvents)
                                            processBurstEvent(theEventDataPoint, 2, theLoggerData);
                                        break;
                                    case 56:
                                        if (addBurstEvents)
                                            processBurstEvent(theEventDataPoint, 3, theLoggerData);
                                        break;
                                    case 57:
                                        // Sub code 57 closes a burst: dependent channels are
                                        // computed from the burst values, and the sample clock
                                        // moves to the burst's offset plus one interval.
                                        if (addBurstEvents)
                                            processDependentSensors(theEventDataPoint.getEventTimeStamp(), theLoggerData);
                                        addBurstEvents = false;
                                        runningEventOffset = runningTimeOffset;
                                        runningTimeOffset += currentLoggingInterval;
                                        break;
                                    case 75:
                                        // Sub code 75 is a calibration buffer reading: bit 0 is
                                        // the mV sign, bits 1 to 16 the mV in hundredths, and bits
                                        // 18 to 31 the temperature in hundredths. A 16-bit value
                                        // of 1234, for example, is 12.34 mV.
                                        byte[] rawData = theEventDataPoint.getDataBytes();
                                        // Read the Sign bit for the mV reading.
                                        boolean mvNegativeSign = OnsetUtil.isBitSet(rawData[0], 7);
                                        // Read the 16 bit mV value that follows the sign bit.
                                        float mVValue = OnsetUtil.getBits(rawData, 1, 16).floatValue() / 100 *
                                                (mvNegativeSign ? -1 : 1);

                                        // Read the Sign bit for the Temperature reading
                                        boolean tempNegativeSign = OnsetUtil.isBitSet(rawData[2], 6);
                                        float tempValue = OnsetUtil.getBits(rawData, 18, 14)
                                                .floatValue() / 100 * (tempNegativeSign ? -1 : 1);

                                        // The first reading after a calibration start carries the
                                        // text of all readings that follow.
                                        if (calibrationBufferEvent == null) {
                                            calibrationBufferEvent = theEventDataPoint;
                                        }

                                        // The buffer is found from the mV reading and its ranges
                                        // give the pH at the measured temperature.
                                        List<PhRange> bufferRanges = ranges.get(PhCalibrationBuffer.findBymV(mVValue));
                                        double pHValue = OnsetUtil.lookUpPhValue(tempValue, bufferRanges);
                                        // Every reading joins the calibration under construction
                                        // and moves its calibration date to this event's time.
                                        newPhCalibration.addCalibrationReading(
                                                new PhCalibration.
                                                        CalibrationReading(mVValue, tempValue, (float) pHValue))
                                                .calibrationDate(theEventDataPoint.getEventTimeStamp());
                                        String pHUnit = context.getString(R.string.ph_unit);
                                        String pHBufferString = context.getString(R.string.pH_print_format,
                                                pHValue, pHUnit);
                                        // Readings join as comma-separated pH texts; an empty or
                                        // blank text takes the first one without a separator.
                                        String currentValue = calibrationBufferEvent.getEventSpecialValue();
                                        calibrationBufferEvent.setEventSpecialValue(
                                                (currentValue == null || currentValue.trim().isEmpty() ? ""
                                                        : currentValue + ", ") + pHBufferString);
                                        break;
                                    case 48:
                                        // Calibration start discards any earlier unfinished
                                        // readings.
                                        newPhCalibration = PhCalibration.builder();
                                        calibrationBufferEvent = null;
                                        break;
                                    case 49:
                                        // Calibration end builds the collected values, attaches
                                        // them to the first mV sensor in the parsing list and
                                        // stores them on the result. The buffer event is added
                                        // here, so it precedes the end event in the list.
                                        SensorMilliVolts mVSensor = getmVSensorFromCollection();
                                        PhCalibration newCalibration = newPhCalibration.build();
                                        if (mVSensor != null) {
                                            mVSensor.setpHCalibration(newCalibration);
                                        }
                                        theLoggerData.getCalibrations().add(newCalibration);
                                        theLoggerData.getEvents().add(calibrationBufferEvent);
                                        break;
                                    default:
                                        break;
                                }
                            }

                            // The end-of-file event is held back and added once after all blocks,
                            // so only the last one met is kept.
                            if (eventCode == 15) {
                                eofEvent = theEventDataPoint;
                            } else if (theEventDataPoint.getEventSubCode() != 35 &&
                                    theEventDataPoint.getEventSubCode() != 75) {
                                //Limit value and calibration buffer events update other events instead of being
                                //listed themselves.
                                theLoggerData.getEvents().add(theEventDataPoint);
                            }
                            // The event's offset is folded into the running event offset so the
                            // next event's offset counts from here.
                            runningEventOffset += eventTimeOffset;

                            // End of file stops this block; with progress tracking, the figure
                            // becomes completed blocks over total blocks, 100 for the single
                            // non-wrapping block.
                            if (eventCode == 15) {
                                if (nextProgressCheckpoint != -1) {
                                    double theValue = (double) currentBlockNumber / (double) blockEventHeaders.size();
                                    percentageComplete = (int) Math.round(100 * theValue);
                                }
                                break;
                            }
                        }
                    } else {
                        // Any non-flag word starts a sample record whose fields follow the parsing
                        // sensor order.
                        sampleCount++;
                        if (modelValue.showEventsBeforeStart() && !properties.isWrapWhenFull()) {
                            useConfigureDateBase = true;
                        } else {
                            useConfigureDateBase = false;
                        }

                        int startSeconds = Seconds.secondsBetween(REFERENCE_DATE, useConfigureDateBase ?
                                properties.getConfigureDate() : startOfLogging).getSeconds();
                        // Samples are stamped at base plus running offset; with a 60-second
                        // interval they fall at 0, 60, 120 seconds and so on.
                        DateTime sampleTimeStamp = REFERENCE_DATE.plusSeconds(startSeconds + runningTimeOffset);
                        // Direct sensors are read first; derived sensors need their parents'
                        // values from the same record, so they run only after that pass and only
                        // if one exists.
                        if (processParentSensors(sampleTimeStamp, theLoggerData)) {
                            processDependentSensors(sampleTimeStamp, theLoggerData);
                        }
                        // Events after this sample count their offsets from its time, and the next
                        // sample is one interval later.
                        runningEventOffset = runningTimeOffset;
                        runningTimeOffset += currentLoggingInterval;
                    }
                }
            }

            // Without an end-of-file tag one is made at the later of the last event and channel
            // 0's last point, or at the start of logging when neither exists.
            if (eofEvent == null) {
                EventDataPoint lastEvent = null;
                DataPoint lastPoint = null;
                DateTime eventTimeStamp;
                if (theLoggerData.getEvents().size() > 0) {
                    lastEvent = theLoggerData.getEvents().get(theLoggerData.getEvents().size() - 1);
                }

                if (theLoggerData.getChannels().size() > 0) {
                    ChannelData firstChannel = theLoggerData.getChannels().get(0);
                    if (firstChannel.getDataPoints().size() > 0) {
                        lastPoint = firstChannel.getDataPoints().get(firstChannel.getDataPoints().size() - 1);
                    }
                }

                if (lastEvent != null && lastPoint != null) {
                    int eventSeconds = Seconds.secondsBetween(REFERENCE_DATE, lastEvent.getEventTimeStamp()).getSeconds();
                    int pointSeconds = Seconds.secondsBetween(REFERENCE_DATE, lastPoint.getTime()).getSeconds();
                    if (eventSeconds > pointSeconds) {
                        eventTimeStamp = lastEvent.getEventTimeStamp();
                    } else {
                        eventTimeStamp = lastPoint.getTime();
                    }
                } else if (lastEvent != null) {
                    eventTimeStamp = lastEvent.getEventTimeStamp();
                } else if (lastPoint != null) {
                    eventTimeStamp = lastPoint.getTime();
                } else {
                    //Neither events nor data points exist, so the time stamp is derived from the start of logging.
                    int startSeconds = Seconds.secondsBetween(REFERENCE_DATE, startOfLogging).getSeconds();
                    eventTimeStamp = REFERENCE_DATE.plusSeconds(startSeconds + eventTimeOffset + runningEventOffset);
                }
                eofEvent = new EventDataPoint(15, 0, eventTimeStamp, sampleCount);
                eofEvent.setEventName(theEventList.findEventName(15, 0));
                // Whenever the parsing list is non-empty channels exist, so a missing end of file
                // then sets status 1040 even if nothing was decoded.
                if (theLoggerData.getEvents().size() > 0 || theLoggerData.getChannels().size() > 0) {
                    LOG.warn("ReadoutParser | parseSensorData | EOF Missing with Data Present");
                    theLoggerData.setParsingStatus(1040);
                }
            }

            // The end-of-file event is always the last event added before the uber filter.
            theLoggerData.getEvents().add(eofEvent);
            theLoggerData.setSampleCount(sampleCount);

            // Uber devices drop every event stamped before the first start event; for example,
            // with a start at 10:05, an event at 10:01 is removed.
            if (OnsetUtil.isUberDevice(modelNumber)) {
                DateTime eventStartDate = null;

                for (EventDataPoint event : theLoggerData.getEvents()) {
                    if (event.getEventSubCode() == 1) {
                        eventStartDate = event.getEventTimeStamp();
                        break;
                    }
                }

                if (eventStartDate != null) {
                    List<EventDataPoint> eventsToRemove = Lists.newArrayList();
                    for (EventDataPoint event : theLoggerData.getEvents()) {
                        if (event.getEventSubCode() != 1 &&
                                event.getEventTimeStamp().isBefore(eventStartDate)) {
                            eventsToRemove.add(event);
                        }
                    }
                    theLoggerData.getEvents().removeAll(eventsToRemove);
                }

                // Both branches report success; only the event filter differs.
                return true;
            }

            return true;
        } else {
            //Parsing errors occurred
            LOG.warn("ReadoutParser | parseSensorData | Encountered NULL parsingSensorCollection");
            theLoggerData.setParsingStatus(1042);
            return false;
        }
    }

    /**
     * Returns the first water depth sensor in the parsing list, which may be the base sensor
     * rather than the derived copy appended later.
     */
    private Sensor getWaterDepthSensorFromCollection() {
        Sensor waterDepthSensor = null;
        for (Sensor sensor : parsingSensorCollection) {
            if (sensor.getSensorType() == SensorType.WATER_DEPTH) {
                waterDepthSensor = sensor;
                break;
            }
        }
        return waterDepthSensor;
    }

    /**
     * Returns the first millivolt sensor in the parsing list or null; the local name does not
     * reflect its type.
     */
    private SensorMilliVolts getmVSensorFromCollection() {
        SensorMilliVolts waterDepthSensor = null;
        for (Sensor sensor : parsingSensorCollection) {
            if (sensor.getSensorType() == SensorType.MILLIVOLTS) {
                waterDepthSensor = SensorMilliVolts.class.cast(sensor);
                break;
            }
        }

        return waterDepthSensor;
    }

    /**
     * Builds the ordered list each sample record is decoded against: enabled base sensors (except
     * in statistics-only mode), their statistic copies, then derived water depth, barometric
     * pressure and dew point sensors. Returns null when the header yielded no sensors.
     */
    private List<Sensor> constructSensorCollectionForParsing(LoggerData theLoggerData, String modelNumber) {
        List<Sensor> newSensorList = new ArrayList<>();
        PhCalibration pHCalibration = PhCalibration.builder().build();
        Model modelValue= Model.valueOf(modelNumber);
        Sensor theTempSensor = null;
        Sensor theRHSensor = null;
        Sensor theWaterTempSensor = null;
        Sensor theDiffPresSensor = null;
        Sensor theAbsPresSensor = null;
        Sensor theWaterDepthSensor = null;
        Sensor theMvSensor = null;
        Sensor thePhSensor = null;

        if (theSensorCollection == null) {
            // A header command is reused purely as a parser over the readout bytes already in
            // memory; it is given the bytes rather than sending a request.
            CommandReadHeader readHeaderCmd = new CommandReadHeader(0x0000, 0x0400,
                    hoboSerial, modelNumber, sensorManager, prefManager, context, Optional.empty());

            readHeaderCmd.setCommandResponseBytes(rawBytes);
            LOG.debug("Size of raw byte array: {}", rawBytes.length);
            LOG.debug("Raw Bytes being used by the ReadoutParser: <{}>", OnsetUtil.bytesToHex(rawBytes));
            // The count of header tags found; zero or less leaves properties and the sensor list
            // unset, so the method returns null.
            int headerTags = readHeaderCmd.extractHeaderTagData(true);
            if (headerTags > 0) {
                properties = readHeaderCmd.getOriginalLaunchProperties();
                theLoggerData.setGatewayLogger(properties.isGatewayLogger());
                // The stored header of earlier properties is copied onto the new ones before they
                // replace them in the property manager.
                final LoggerLaunchProperties existingProperties = this.propManager.getLaunchProperties(hoboSerial);
                if(existingProperties != null) {
                    properties.setHeader(existingProperties.getHeader());
                }
                propManager.addProperties(hoboSerial, properties);
                // Sensors are created in the sensor manager from the tags, then read back as the
                // base list.
                readHeaderCmd.extractSensorsFromTags(properties);
                theSensorCollection = sensorManager.getSensorList(hoboSerial);
                if(modelValue == Model.MX2501) {
                    pHCalibration = readHeaderCmd.getpHCalibration();
                    propManager.addpHCalibration(hoboSerial, pHCalibration);
                }
            } else {
                LOG.warn("ReadoutParser | constructSensorCollectionForParsing | Header Parsing Error");
            }
        }

        // MX2001 loggers look for remote sensor properties in the logger data first and fall back
        // to the device store.
        if(modelValue == Model.MX2001 && remoteSensorProperties == null) {
            remoteSensorProperties = loggerDataManager.getSensorProperties(hoboSerial);
            if (remoteSensorProperties == null) {
                // The store is opened only for this lookup; a close failure is logged and ignored.
                deviceStore.open();
                remoteSensorProperties = deviceStore.getBottomSensorProperties(hoboSerial);
                try {
                    deviceStore.close();
                } catch (IOException e) {
                    LOG.error(e.getMessage());
                }
            }

            propManager.addRemoteSensorProperties(hoboSerial, remoteSensorProperties);
        }

        if (theSensorCollection == null) {
            LOG.warn("ReadoutParser | constructSensorCollectionForParsing | theSensorCollection still NULL after Header Parsing");
            newSensorList = null;
        } else {
            // Water depth and absolute pressure sensors are remembered even when disabled, pH
            // sensors are always enabled, and millivolt sensors get the pH calibration from the
            // header or an empty one.
            for (Sensor theBaseSensor : theSensorCollection) {
                if (theBaseSensor.getSensorType() == SensorType.WATER_DEPTH) {
                    theWaterDepthSensor = theBaseSensor;
                } else if (theBaseSensor.getSensorType() == SensorType.ABSOLUTE_PRESSURE) {
                    theAbsPresSensor = theBaseSensor;
                } else if(theBaseSensor.getSensorType() == SensorType.PH) {
                    theBaseSensor.setSensorEnabled(true);
                } else if (theBaseSensor.getSensorType() == SensorType.MILLIVOLTS) {
                    SensorMilliVolts.class.cast(theBaseSensor).setpHCalibration(pHCalibration);
                }

                if (theBaseSensor.isSensorEnabled()) {
                    // Statistics-only logging records no base values, so only statistic copies
                    // enter the list.
                    if (properties.getLoggingMode() != LoggerLaunchProperties.LoggingModeOptions.LOG_STATS_ONLY) {
                        newSensorList.add(theBaseSensor);
                        switch (theBaseSensor.getSensorType()) {
                            case GE_CHIPCAP2_RH:
                            case RH_SENSIRION_SHT75:
                            case RH_SENSIRION_SHT31:
                                theRHSensor = theBaseSensor;
                                break;
                            case CXTRANSPORT_THERMISTOR:
                            case SI7051_THERMISTOR:
                            case THERMISTOR:
                                theTempSensor = theBaseSensor;
                                break;
                            case DIFFERENTIAL_PRESSURE:
                                theDiffPresSensor = theBaseSensor;
                                break;
                            case WATER_THERMISTOR:
                                theWaterTempSensor = theBaseSensor;
                                break;
                            case ABSOLUTE_PRESSURE:
                                theAbsPresSensor = theBaseSensor;
                                break;
                            case WATER_DEPTH:
                                theWaterDepthSensor = theBaseSensor;
                                break;
                            case MILLIVOLTS:
                                theMvSensor = theBaseSensor;
                                break;
                            case PH:
                                thePhSensor = theBaseSensor;
                                break;
                        }
                    }

                    // Battery sensors never get statistic copies.
                    if (!(theBaseSensor.getSensorType() == SensorType.BATTERYTYPE_00
                            || theBaseSensor.getSensorType() == SensorType.BATTERYTYPE_11
                            || theBaseSensor.getSensorType() == SensorType.BATTERYTYPE_13
                            || theBaseSensor.getSensorType() == SensorType.BATTERYTYPE_2300
                            || theBaseSensor.getSensorType() == SensorType.BATTERYTYPE_2200
                            || theBaseSensor.getSensorType() == SensorType.BATTERYTYPE_2500)) {
                        // Copies are added in the order maximum, minimum, average, standard
                        // deviation, which must match the field order inside each record.
                        if (properties.isLogMaximumValue()) {
                            Sensor theNewSensor = theBaseSensor.copySensor();
                            theNewSensor.setSensorName(theBaseSensor.getSensorName() + context.getString(R.string.suffix_max));
                            theNewSensor.setSensorShortName(theBaseSensor.getSensorShortName() +
                                    context.getString(R.string.suffix_max));
                            theNewSensor.setSensorStatsType(4);
                            // On additive models the copy's selection code is the base's plus 32
                            // for maximum, 16 for minimum, 48 for average and 64 for standard
                            // deviation; a base of 5 gives 37, 21, 53 and 69.
                            theNewSensor.setSensorSelected(usesAdditive(modelNumber) ?
                                    (byte) (theBaseSensor.getSensorSelected() + 32) :
                                    theBaseSensor.getSensorSelected());
                            // Light statistic copies always read 32 bits per record.
                            if (theNewSensor.getSensorType().equals(SensorType.LIGHT)) {
                                theNewSensor.setSensorBitSize(32);
                            }
                            newSensorList.add(theNewSensor);
                        }
                        if (properties.isLogMinimumValue()) {
                            Sensor theNewSensor = theBaseSensor.copySensor();
                            theNewSensor.setSensorName(theBaseSensor.getSensorName() +
                                    context.getString(R.string.suffix_min));
                            theNewSensor.setSensorShortName(theBaseSensor.getSensorShortName() +
                                    context.getString(R.string.suffix_min));
                            theNewSensor.setSensorStatsType(8);
                            theNewSensor.setSensorSelected(usesAdditive(modelNumber) ?
                                    (byte) (theBaseSensor.getSensorSelected() + 16) :
                                    theBaseSensor.getSensorSelected());
                            if (theNewSensor.getSensorType().equals(SensorType.LIGHT)) {
                                theNewSensor.setSensorBitSize(32);
                            }
                            newSensorList.add(theNewSensor);
                        }
                        if (properties.isLogAverageValue()) {
                            Sensor theNewSensor = theBaseSensor.copySensor();
                            theNewSensor.setSensorName(theBaseSensor.getSensorName() +
                                    context.getString(R.string.suffix_avg));
                            theNewSensor.setSensorShortName(theBaseSensor.getSensorShortName() +
                                    context.getString(R.string.suffix_avg));
                            theNewSensor.setSensorStatsType(2);
                            theNewSensor.setSensorSelected(usesAdditive(modelNumber) ?
                                    (byte) (theBaseSensor.getSensorSelected() + 48) :
                                    theBaseSensor.getSensorSelected());
                            if (theNewSensor.getSensorType().equals(SensorType.LIGHT)) {
                                theNewSensor.setSensorBitSize(32);
                            }
                            newSensorList.add(theNewSensor);
                        }
                        if (properties.isLogStdDevValue()) {
                            Sensor theNewSensor = new SensorStdDev();
                            ((SensorStdDev) theNewSensor).copyFromBase(SensorBasic.class.cast(theBaseSensor));
                            // Standard deviation depends on every average copy of the same sensor
                            // type already in the list, so it relies on the average copy being
                            // added just before. Without one its dependency list stays empty and
                            // it is decoded as a direct sensor.
                            addStatisticalDependency(theNewSensor, theBaseSensor.getSensorType(), (byte) 2, newSensorList);
                            theNewSensor.setSensorName(theBaseSensor.getSensorName() +
                                    context.getString(R.string.suffix_std_dev));
                            theNewSensor.setSensorShortName(theBaseSensor.getSensorShortName() +
                                    context.getString(R.string.suffix_std_dev));
                            theNewSensor.setSensorStatsType(1);
                            theNewSensor.setSensorSelected(usesAdditive(modelNumber) ?
                                    (byte) (theBaseSensor.getSensorSelected() + 64) :
                                    theBaseSensor.getSensorSelected());
                            if (theNewSensor.getSensorType().equals(SensorType.LIGHT)) {
                                theNewSensor.setSensorBitSize(32);
                            }
                            newSensorList.add(theNewSensor);
                        }
                    }
                }
            }

            // Absolute pressure depends on water temperature when both exist.
            if (theAbsPresSensor != null && theWaterTempSensor != null) {
                if (theAbsPresSensor.getSensorDependencies() == null) {
                    theAbsPresSensor.setSensorDependencies(new ArrayList<>());
                }
                theAbsPresSensor.getSensorDependencies().add(theWaterTempSensor);
            }

            // A derived water depth sensor, built from differential pressure and water
            // temperature, is appended at the end of the record layout.
            if (theWaterDepthSensor != null && theDiffPresSensor != null && theDiffPresSensor.isSensorEnabled()
                    && properties.getLoggingMode() != LoggerLaunchProperties.LoggingModeOptions.LOG_STATS_ONLY) {
                Sensor theNewSensor = theWaterDepthSensor.copySensor();
                ((SensorWaterDepth) theNewSensor).addDependency(theDiffPresSensor);
                ((SensorWaterDepth) theNewSensor).addDependency(theWaterTempSensor);
                theNewSensor.setSensorEnabled(true);
                newSensorList.add(theNewSensor);
            }

            // Statistic copies are linked after all have been added so each stats type can find
            // its partner.
            addAbsPressureDependencies(newSensorList);

            if (theDiffPresSensor != null && theDiffPresSensor.isSensorEnabled()) {
                if (theAbsPresSensor != null && theAbsPresSensor.isSensorEnabled()) {
                    Sensor theNewSensor = new SensorBaroPressure();
                    // Barometric pressure is derived from differential and absolute pressure; a
                    // bit size of 0 means it consumes no bits of the sample record.
                    theNewSensor.setSensorRealNumber(6);
                    theNewSensor.setSensorType(SensorType.BARO_PRES);
                    theNewSensor.setSensorName(context.getString(R.string.baro_pres_name));
                    theNewSensor.setSensorShortName(context.getString(R.string.baro_pres_short_name));
                    theNewSensor.setAxisName(context.getString(R.string.baro_pres_short_name) + ", ");
                    theNewSensor.setSensorSelected(SensorSID.BARO_PRESSURE.sid());
                    theNewSensor.setSensorBitSize(0);
                    theNewSensor.setSensorEnabled(true);
                    theNewSensor.setUsesRealForLimits(true);
                    theNewSensor.setSensorFormat(context.getString(R.string.baro_pres_format));
                    theNewSensor.setSensorExportFormat(context.getString(R.string.baro_pres_export_format));
                    theNewSensor.setInvertedRange(false);

                    List<String> units = new ArrayList<>();
                    units.add(context.getString(R.string.lbs_per_in));
                    units.add(context.getString(R.string.k_pascal));
                    theNewSensor.setUnitNames(units);

                    List<String> values = new ArrayList<>();
                    values.add(context.getString(R.string.baro_pres_US_value_pattern));
                    values.add(context.getString(R.string.baro_pres_SI_value_pattern));
                    theNewSensor.setValuePatterns(values);
                    ((SensorBaroPressure) theNewSensor).addDependency(theDiffPresSensor);
                    ((SensorBaroPressure) theNewSensor).addDependency(theAbsPresSensor);
                    newSensorList.add(theNewSensor);
                }
            }

            // Dew point is derived from temperature and humidity and also reads no record bits.
            if (theTempSensor != null && theRHSensor != null) {
                Sensor theNewSensor = new SensorDewPoint();
                // Real number 5 on the MX1102 and 4 on other models.
                theNewSensor.setSensorRealNumber(modelValue == Model.MX1102 ? 5 : 4);
                theNewSensor.setSensorType(SensorType.DEWPOINT);
                theNewSensor.setSensorName(context.getString(R.string.dew_point_name));
                theNewSensor.setSensorShortName(context.getString(R.string.dew_point_short_name));
                theNewSensor.setAxisName(context.getString(R.string.dew_point_short_name) + ", ");
                theNewSensor.setSensorBitSize(0);
                theNewSensor.setSensorEnabled(true);
                theNewSensor.setUsesRealForLimits(true);
                theNewSensor.setSensorFormat(context.getString(R.string.dew_point_format));
                theNewSensor.setSensorExportFormat(context.getString(R.string.dew_point_export_format));
                theNewSensor.setSensorEnabled(true);
                theNewSensor.setInvertedRange(false);
                theNewSensor.setSensorSelected(SensorSID.DEWPOINT.sid());

                List<String> units = new ArrayList<>();
                units.add(context.getString(R.string.degress_F));
                units.add(context.getString(R.string.degress_C));
                theNewSensor.setUnitNames(units);

                List<String> values = new ArrayList<>();
                values.add(context.getString(R.string.dew_point_US_value_pattern));
                values.add(context.getString(R.string.dew_point_US_value_pattern));
                theNewSensor.setValuePatterns(values);

                ((SensorDewPoint) theNewSensor).addDependency(theTempSensor);
                ((SensorDewPoint) theNewSensor).addDependency(theRHSensor);
                newSensorList.add(theNewSensor);
            }

            // MX2501 pH sensors depend on temperature and millivolts; without all three sensors
            // this method throws IllegalStateException instead of returning.
            if(modelValue == Model.MX2501) {
                if(theTempSensor != null && theMvSensor != null && thePhSensor != null) {
                    if (thePhSensor.getSensorDependencies() == null) {
                        thePhSensor.setSensorDependencies(new ArrayList<>());
                    }
                    thePhSensor.getSensorDependencies().add(theTempSensor);
                    thePhSensor.getSensorDependencies().add(theMvSensor);
                } else {
                    throw new IllegalStateException("MX2500 logger does not have required sensors!");
                }
            }
        }

        return newSensorList;
    }

    /**
     * False for the listed models, which keep the base selection code on statistic copies; true
     * for every other model.
     */
    private boolean usesAdditive(String modelString) {
        boolean returnValue = true;
        Model model = Model.valueOf(modelString);
        switch(model) {
            default:
                break;
            case MX2201:
            case MX2202:
            case MX2203:
            case MX2204:
            case MX2205:
            case MX2001:
            case MX2501:
                returnValue = false;
        }

        return returnValue;
    }

    /**
     * Links each absolute pressure statistic copy to the water temperature copy with the same
     * stats type, for example maximum with maximum.
     */
    private void addAbsPressureDependencies(List<Sensor> newSensorList) {
        HashMap<Integer, Sensor> absPressureStatSensors = new HashMap<>();
        HashMap<Integer, Sensor> waterTempStatSensors = new HashMap<>();

        for (Sensor sensor : newSensorList) {
            if (sensor.getSensorStatsType() > 0) {
                switch (sensor.getSensorType()) {
                    case WATER_THERMISTOR:
                        waterTempStatSensors.put(sensor.getSensorStatsType(), sensor);
                        break;
                    case ABSOLUTE_PRESSURE:
                        absPressureStatSensors.put(sensor.getSensorStatsType(), sensor);
                        break;
                }
            }
        }

        for (Integer statType : absPressureStatSensors.keySet()) {
            Sensor absPressureSensor = absPressureStatSensors.get(statType);
            Sensor waterTempSensor = waterTempStatSensors.get(statType);
            if (absPressureSensor.getSensorDependencies() == null) {
                absPressureSensor.setSensorDependencies(new ArrayList<>());
            }
            absPressureSensor.getSensorDependencies().add(waterTempSensor);
        }
    }

    /**
     * Entry 0 is always -1; entry n is the position of the nth base sensor among enabled ones, or
     * -1 when disabled. Sensors enabled, disabled, enabled give [-1, 0, -1, 1].
     */
    private List<Integer> getEventChannelNumberIndices() {
        List<Integer> theList = new ArrayList<>();
        theList.add(-1);
        int activeSensorCount = 0;

        for (Sensor theBaseSensor : theSensorCollection) {
            if (theBaseSensor.isSensorEnabled()) {
                theList.add(activeSensorCount++);
            } else {
                theList.add(-1);
            }
        }

        return theList;
    }

    /**
     * Adds every sensor in the list with the given type and stats type as a dependency of
     * sourceSensor, creating the list if absent.
     */
    private void addStatisticalDependency(Sensor sourceSensor, SensorType theType, byte theStatsType, List<Sensor> localSensorCollection) {
        if (sourceSensor.getSensorDependencies() == null) {
            sourceSensor.setSensorDependencies(new ArrayList<>());
        }

        for (Sensor theDependency : localSensorCollection) {
            if (theDependency.getSensorType() == theType && theDependency.getSensorStatsType() == theStatsType) {
                sourceSensor.getSensorDependencies().add(theDependency);
            }
        }
    }

    /**
     * First pass over one sample record: reads each enabled sensor's field in list order, stores
     * raw values, and converts sensors without dependencies straight to a data point on the
     * channel with the same index. Returns whether any sensor needs the dependent pass.
     */
    private boolean processParentSensors(DateTime sampleTimeStamp, LoggerData theLoggerData) {
        boolean dependencyFound = false;

        for (int i = 0; i < parsingSensorCollection.size(); i++) {
            Sensor theSensor = parsingSensorCollection.get(i);

            if (theSensor.isSensorEnabled()) {
                // A primary pH sensor has no field in the record and is computed in the dependent
                // pass.
                if((theSensor.getSensorType() == SensorType.PH) && (theSensor.getSensorStatsType() == 0)) {
                    dependencyFound = true;
                } else {
                    // The cursor moves by the sensor's bit size, so derived sensors with size 0
                    // leave it in place while still storing a raw value.
                    int sensorSample = OnsetUtil.getBits(rawBytes, dataBitPosition, theSensor.getSensorBitSize()).intValue();
                    dataBitPosition += theSensor.getSensorBitSize();
                    theSensor.setSensorRawValue(sensorSample);
                    // Sensors with dependencies keep only their raw value here; their data point
                    // is added later.
                    if (theSensor.getSensorDependencies() != null && theSensor.getSensorDependencies().size() > 0) {
                        dependencyFound = true;
                    } else {
                        double theResult = theSensor.transfer(sensorSample, usersUnits);
                        theSensor.setSensorRealValue(theResult);

                        ChannelData theChannelData = theLoggerData.getChannels().get(i);
                        theChannelData.getDataPoints().add(new DataPoint(theResult, sampleTimeStamp,
                                theChannelData.getChannelName()));
                    }

                }}
        }

        return dependencyFound;
    }

    /**
     * Converts a burst tag's 32-bit data into a data point for one channel stamped at the event
     * time, and stores raw and real values on the sensor so dependent sensors can use them at
     * burst end.
     */
    private void processBurstEvent(EventDataPoint tagData, int channelNumber, LoggerData loggerData) {
        int rawValue = ByteBuffer.wrap(tagData.getDataBytes()).getInt();
        Sensor sensor = parsingSensorCollection.get(channelNumber);
        double result = sensor.transfer(rawValue, usersUnits);
        sensor.setSensorRawValue(rawValue);
        sensor.setSensorRealValue(result);

        ChannelData channelData = loggerData.getChannels().get(channelNumber);
        channelData.getDataPoints().add(new DataPoint(result, tagData.getEventTimeStamp(), channelData.getChannelName()));
    }

    /**
     * Second pass over one record: converts each enabled sensor with dependencies from its stored
     * raw value. It must follow processParentSensors or processBurstEvent for the same record,
     * which store those values.
     */
    private void processDependentSensors(DateTime sampleTimeStamp, LoggerData theLoggerData) {
        for (int i = 0; i < parsingSensorCollection.size(); i++) {
            Sensor theSensor = parsingSensorCollection.get(i);

            if (theSensor.isSensorEnabled() && theSensor.getSensorDependencies() != null) {
                if (theSensor.getSensorDependencies().size() > 0) {
                    double theResult = theSensor.transfer(theSensor.getSensorRawValue(), usersUnits);

                    ChannelData theChannelData = theLoggerData.getChannels().get(i);
                    theChannelData.getDataPoints().add(new DataPoint(theResult, sampleTimeStamp, theChannelData.getChannelName()));
                }
            }
        }
    }

    /**
     * Walks a block header's tags from the given bit address until the tag that gives the data
     * start; returns null when an end-of-file tag comes first, and a header without a data start
     * when a zero word ends the walk.
     */
    private BlockEventHeader parseBlockEventHeaderAtAddress(int address, byte eventFlagSize) {
        BlockEventHeader theBEH = new BlockEventHeader(address);
        theBEH.setLoggingInterval(properties.getLoggingInterval());
        TagData theTagData;

        // Each tag is read at the current address, which then moves to the next bit position
        // getNextEvent recorded; that position is set only for extended tags.
        while ((theTagData = getNextEvent(address, eventFlagSize)) != null) {
            switch (theTagData.getTagID()) {
                case 1:
                    // Uber platforms take the start offset from the tag's data value, others from
                    // its time value.
                    theBEH.setStartedTimeOffset(uberPlatform ? theTagData.getDataValue() : theTagData.getTimeValue());
                    break;
                case 3:
                    theBEH.setButtonUp(true);
                    break;
                case 4:
                    theBEH.setButtonUp(false);
                    break;
                case 5:
                    theBEH.setGoodBattery(false);
                    break;
                case 6:
                    theBEH.setGoodBattery(true);
                    break;
                case 16:
                    theBEH.setLoggingInterval(theTagData.getDataValue());
                    break;
                case 17:
                    theBEH.setBlockNumber(theTagData.getDataValue());
                    break;
                case 19:
                    // The first bit after this tag is where the block's sample data begins.
                    theBEH.setDataBitStartAddress(theTagData.getNextDataBit());
                    return theBEH;
                case 15:
                    return null; //Return null BEH
                case 24:
                    theBEH.setChan1AlarmClear(false);
                    break;
                case 25:
                    theBEH.setChan1AlarmClear(true);
                    break;
                case 26:
                    theBEH.setChan2AlarmClear(false);
                    break;
                case 27:
                    theBEH.setChan2AlarmClear(true);
                    break;
                case 28:
                    theBEH.setChan3AlarmClear(false);
                    break;
                case 29:
                    theBEH.setChan3AlarmClear(true);
                    break;
                case 30:
                    theBEH.setChan4AlarmClear(false);
                    break;
                case 31:
                    theBEH.setChan4AlarmClear(true);
                    break;
                case 36:
                    // On uber platforms started by button this tag's data value is added to the
                    // start offset.
                    if(uberPlatform && properties.getStartOptions()==
                            LoggerLaunchProperties.StartLoggingOptions.START_ON_BUTTON_PUSH){
                        theBEH.setStartedTimeOffset(theBEH.getStartedTimeOffset()+theTagData.getDataValue());
                    }
                    break;
                // The reference water level is applied to the last water depth sensor in the
                // parsing list, and only while its level still holds Float.MAX_VALUE, so the first
                // such tag wins.
                case 40:
                    SensorWaterDepth waterDepthSensor = null;
                    for (Sensor sensor : parsingSensorCollection) {
                        if (sensor.getSensorType() == SensorType.WATER_DEPTH) {
                            waterDepthSensor = SensorWaterDepth.class.cast(sensor);
                        }
                    }

                    if (waterDepthSensor != null && waterDepthSensor.getCalculatedWaterLevel() == Float.MAX_VALUE) {
                        float calcWaterLevel;
                        if (theTagData.getTagRawData() != null) {
                            byte[] tagRawData = theTagData.getTagRawData();
                            //The reference water level may arrive with more than 4 raw bytes; only the trailing
                            //32 bit float is used.
                            if (theTagData.getTagRawData().length > 4) {
                                LOG.debug("EVENT_REFERENCE_WATER_LEVEL data tag has more than 4 bytes, and " +
                                        "should only be 4. Trimming extra bytes.");
                                tagRawData = Arrays.copyOfRange(theTagData.getTagRawData(),
                                        theTagData.getTagRawData().length - 4, theTagData.getTagRawData().length);
                            }

                            // Decoded as a big-endian float; a tag with no raw data sets the level
                            // to 0.
                            calcWaterLevel = getFloatValue(tagRawData);
                        } else {
                            calcWaterLevel = 0;
                        }

                        waterDepthSensor.setCalculatedWaterLevel(calcWaterLevel);
                    }
                    break;
            }

            // Advances to the bit after the tag just handled.
            address = theTagData.getNextDataBit();
        }

        return theBEH;
    }

    /**
     * Reads one tag at a bit address, or at nextBitAddress when the address is -1. Any non-zero
     * word of flag width counts as a tag start; an all-zero word returns null.
     */
    private TagData getNextEvent(int address, byte eventFlagSize) {
        TagData eventTag;
        int index;

        index = address != -1 ? address : nextBitAddress;

        UnsignedLong nextData = OnsetUtil.getBits(rawBytes, index, eventFlagSize);
        if (nextData.equals(UnsignedLong.ZERO)) {
            eventTag = null;
        } else {
            eventTag = new TagData();
            eventTag.setLocationInFile(index);
            index += eventFlagSize;

            int tagID = OnsetUtil.getBits(rawBytes, index, 4).intValue();
            eventTag.setTagID(tagID);
            index += 4;

            // For extended tags the sub ID replaces code 14 as the tag ID, and the time and data
            // values are read by their nibble counts; absent values are left unset.
            if (eventTag.getTagID() == 14) {
                eventTag.setTagID(OnsetUtil.getBits(rawBytes, index, 8).intValue());
                index += 8;

                int timeValueLength = OnsetUtil.getBits(rawBytes, index, 4).intValue();
                index += 4;

                if (timeValueLength > 0) {
                    eventTag.setTimeValue(OnsetUtil.getBits(rawBytes, index, timeValueLength * 4).intValue());
                    index += timeValueLength * 4;
                }

                int dataValueLength = OnsetUtil.getBits(rawBytes, index, 4).intValue();
                index += 4;

                if (dataValueLength > 0) {
                    eventTag.setDataValue(OnsetUtil.getBits(rawBytes, index, dataValueLength * 4).intValue());
                    index += dataValueLength * 4;
                }

                // After a reference water level tag the code skips 32 bits and looks for a
                // following extended tag with sub ID 35 and an 8-bit length of 8. If found, its 32
                // bits become the tag's raw data and reading continues after them; otherwise the
                // index returns to just after the data value.
                if (eventTag.getTagID() == 40) {
                    index += 32;//first four bytes in tag data reference water value
                    int tempTag = OnsetUtil.getBits(rawBytes, index, 4).intValue();
                    if (tempTag == 14) {//may have a second float that created merged tag
                        index += 4;
                        if (OnsetUtil.getBits(rawBytes, index, 8).intValue() == 35) {
                            index += 8;
                            if (OnsetUtil.getBits(rawBytes, index, 8).intValue() == (32 / 4)) {
                                index += 8;
                                eventTag.setTagRawData(OnsetUtil.getDataFromBits(rawBytes, index, 32));
                                index += 32;
                            } else {
                                index -= (4 + 8 + 32);//no merged tag
                            }
                        } else {
                            index -= (4 + 32);//no merged tag
                        }
                    } else {
                        index -= 32;//no tag data in extended event
                    }
                }

                // Both the tag and the shared resume address get the bit after the tag.
                eventTag.setNextDataBit(index);
                nextBitAddress = index;
            }
        }

        return eventTag;
    }

    /**
     * Reads a big-endian float from the first four bytes; an empty array gives 0, and callers pass
     * four bytes.
     */
    private float getFloatValue(byte[] rawTagData) {
        float value = 0;

        if (rawTagData.length != 0) {
            ByteBuffer bb = ByteBuffer.wrap(rawTagData);
            value = bb.getFloat();
        }

        return value;
    }

    /**
     * Reads a big-endian signed int from the first four bytes; an empty array gives 0.
     */
    private int get32BitValue(byte[] rawTagData) {
        int value = 0;

        if (rawTagData.length != 0) {
            ByteBuffer bb = ByteBuffer.wrap(rawTagData);
            value = bb.getInt();
        }

        return value;
    }

    /**
     * Returns the last recorded percentage; it can be polled while another thread parses.
     */
    public int calculateVerifyProgress() {
        return percentageComplete;
    }

    /**
     * Registers a listener by weak reference only, so the caller must keep its own reference for
     * it to stay registered.
     */
    public void subscribeToParsingProgress(ReadoutListener listener) {
        readoutProgressListeners.put(listener, null);
    }

    /**
     * Removing a listener that was never registered has no effect.
     */
    public void unsubscribeFromParsingProgress(ReadoutListener listener) {
        readoutProgressListeners.remove(listener);
    }

}
