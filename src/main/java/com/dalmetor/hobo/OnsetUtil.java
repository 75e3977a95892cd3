package com.dalmetor.hobo;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.PersistableBundle;
import android.text.format.DateUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.dalmetor.hobo.api.HoboLinkUploadJobService;
import com.dalmetor.hobo.commands.CommandWrite;
import com.dalmetor.hobo.commands.CommandWrite12;
import com.dalmetor.hobo.commands.HeaderParser;
import com.dalmetor.hobo.commands.Model;
import com.dalmetor.hobo.commands.OnsetCommand;
import com.dalmetor.hobo.commands.TagData;
import com.dalmetor.hobo.commands.gateway.SetDataCommand;
import com.dalmetor.hobo.datafiles.ReadoutMetaData;
import com.dalmetor.hobo.device.config.LoggerLaunchProperties;
import com.dalmetor.hobo.device.config.PhCalibrationBuffer;
import com.dalmetor.hobo.device.config.PhRange;
import com.dalmetor.hobo.device.config.RemoteWaterSensorLoggerProperties;
import com.dalmetor.hobo.device.sensors.Sensor;
import com.dalmetor.hobo.device.sensors.SensorAbsolutePressure;
import com.dalmetor.hobo.device.sensors.SensorCXTransportThermistor;
import com.dalmetor.hobo.device.sensors.SensorCarbonDioxide;
import com.dalmetor.hobo.device.sensors.SensorDifferentialPressure;
import com.dalmetor.hobo.device.sensors.SensorGEChipCap2RH;
import com.dalmetor.hobo.device.sensors.SensorLight;
import com.dalmetor.hobo.device.sensors.SensorMilliVolts;
import com.dalmetor.hobo.device.sensors.SensorModel;
import com.dalmetor.hobo.device.sensors.SensorPH;
import com.dalmetor.hobo.device.sensors.SensorRHSensirionSHT31;
import com.dalmetor.hobo.device.sensors.SensorRHSensirionSHT75;
import com.dalmetor.hobo.device.sensors.SensorSID;
import com.dalmetor.hobo.device.sensors.SensorSi7051Thermistor;
import com.dalmetor.hobo.device.sensors.SensorThermistor;
import com.dalmetor.hobo.device.sensors.SensorType;
import com.dalmetor.hobo.device.sensors.SensorWaterDepth;
import com.dalmetor.hobo.device.sensors.SensorWaterThermistor;
import com.dalmetor.hobo.device.sensors.sensors.battery.SensorBatteryType00;
import com.dalmetor.hobo.device.sensors.sensors.battery.SensorBatteryType11;
import com.dalmetor.hobo.device.sensors.sensors.battery.SensorBatteryType13;
import com.dalmetor.hobo.device.sensors.sensors.battery.SensorBatteryType2200;
import com.dalmetor.hobo.device.sensors.sensors.battery.SensorBatteryType2300;
import com.dalmetor.hobo.device.sensors.sensors.battery.SensorBatteryType2500;
import com.dalmetor.hobo.settings.UserPreferences;
import com.google.common.primitives.UnsignedLong;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingQueue;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers shared by the commands, parsers and screens: byte and bit handling, model facts,
 * dates, header writes, the initial sensor list, pH buffer tables, the session cipher and a few
 * UI odds and ends.
 */
public final class OnsetUtil {

    private static final Logger LOG = LoggerFactory.getLogger(OnsetUtil.class);
    private static final Charset ASCII = Charset.forName("US-ASCII");
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** Epoch of the times kept in logger headers and data; also the "never calibrated" date. */
    public static final DateTime REFERENCE_DATE = new DateTime(2000, 1, 1, 0, 0, DateTimeZone.UTC);
    /** Epoch of gateway and web service (protobuf) times: the Unix epoch. */
    public static final DateTime PROTOBUF_TIMESTAMP_DATE = new DateTime(0L, DateTimeZone.UTC);
    /** Dates sent to the web service and used in saved configuration file names, ISO 8601 in UTC. */
    public static final DateTimeFormatter DATE_UPLOAD_FORMAT = ISODateTimeFormat.dateTimeNoMillis().withZoneUTC();

    /** Labels that can stand in header bytes 0..3. A header erased at manufacture is all 0xFF. */
    public static final byte[] HOBO_IN_HEADER = "HOBO".getBytes(ASCII);
    public static final byte[] MFG_HEADER = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
    public static final byte[] LOAD_IN_HEADER = "LOAD".getBytes(ASCII);
    public static final byte[] FWUP_IN_HEADER = "FWUP".getBytes(ASCII);

    /** Result of PhCalibrationActivity when the user cancels; any other result counts as done. */
    public static final int PH_CALIBRATION_CANCEL_RESULT_CODE = 1010;

    /** Every logger model in the tree has 64 KB of memory, the size the tree's worked examples use. */
    private static final int LOGGER_MEMORY_SIZE = 65536;
    /** One SETDATA request is 9 header bytes plus data, and a write carries at most 20 bytes. */
    private static final int SET_DATA_CHUNK_SIZE = 11;
    private static final int WRITE12_CHUNK_SIZE = 12;
    private static final int SECONDS_IN_2000 = 946684800;

    private static volatile int privateKey;
    private static volatile int settingsScrollPosition;

    private OnsetUtil() {
    }

    // ---------------------------------------------------------------- bytes and bits

    /** Returns a new array holding first then second; a null side counts as empty. */
    public static byte[] appendBytes(byte[] first, byte[] second) {
        byte[] a = first == null ? new byte[0] : first;
        byte[] b = second == null ? new byte[0] : second;
        byte[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    /** Returns a copy of target with length bytes of source written at start. */
    public static byte[] replaceBytes(byte[] target, byte[] source, int start, int length) {
        byte[] result = Arrays.copyOf(target, target.length);
        System.arraycopy(source, 0, result, start, length);
        return result;
    }

    /** Bit n of the sign-extended byte; n = 7 and n = 8 both give the top bit. */
    public static boolean isBitSet(byte value, int bit) {
        return ((value >> bit) & 1) != 0;
    }

    /**
     * Reads bitCount (0..64) bits starting at bitOffset, most significant bit first (bit 0 is the
     * top bit of data[0]). Bits past the end read as 1, like erased memory. A zero result is the
     * UnsignedLong.ZERO instance itself.
     */
    public static UnsignedLong getBits(byte[] data, int bitOffset, int bitCount) {
        long value = 0;
        for (int i = 0; i < bitCount; i++) {
            int bit = bitOffset + i;
            int byteIndex = bit >>> 3;
            int bitValue = byteIndex < data.length ? (data[byteIndex] >> (7 - (bit & 7))) & 1 : 1;
            value = (value << 1) | bitValue;
        }
        return value == 0 ? UnsignedLong.ZERO : UnsignedLong.fromLongBits(value);
    }

    /** The bitCount bits from bitOffset, packed most significant bit first into whole bytes. */
    public static byte[] getDataFromBits(byte[] data, int bitOffset, int bitCount) {
        byte[] result = new byte[(bitCount + 7) / 8];
        for (int i = 0; i < bitCount; i++) {
            if (getBits(data, bitOffset + i, 1).intValue() == 1) {
                result[i >>> 3] |= (byte) (0x80 >>> (i & 7));
            }
        }
        return result;
    }

    /** Upper-case hex, two digits a byte, no separators; null gives "". */
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /** Inverse of bytesToHex; an odd digit count is read as if led by a 0. */
    public static byte[] hexStringToByteArray(String hex) {
        if (hex == null) {
            return new byte[0];
        }
        String digits = hex.trim();
        if (digits.length() % 2 != 0) {
            digits = "0" + digits;
        }
        byte[] result = new byte[digits.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return result;
    }

    /** The bytes of a hex value left-padded to at least 4 bytes, e.g. Integer.toHexString of float bits. */
    public static byte[] hexStringToFloatByteArray(String hex) {
        StringBuilder digits = new StringBuilder(hex == null ? "" : hex.trim());
        while (digits.length() < 8 || digits.length() % 2 != 0) {
            digits.insert(0, '0');
        }
        return hexStringToByteArray(digits.toString());
    }

    /** A copy with the same byte values (bytes are read unsigned with & 0xFF where needed). */
    public static byte[] createUnsignedByteArray(byte[] bytes) {
        return bytes == null ? new byte[0] : Arrays.copyOf(bytes, bytes.length);
    }

    // ---------------------------------------------------------------- models

    public static boolean isUberDevice(String model) {
        return Model.valueOf(model).uberDevice();
    }

    public static boolean usesSecureFWUpdate(String model) {
        return Model.valueOf(model).usesSecureFWUpdate();
    }

    /** Only the MX1102 (temperature, RH and CO2) runs from USB power. */
    public static boolean isUsbLogger(String model) {
        return Model.MX1102.name().equals(model);
    }

    /** Logger memory in bytes; the gateway logs nothing. */
    public static int getMemorySize(String model) {
        return Model.MXGTW1.name().equals(model) ? 0 : LOGGER_MEMORY_SIZE;
    }

    // ---------------------------------------------------------------- dates and times

    public static String getFormattedDateWithPattern(DateTime date, TimeZone timeZone, String pattern) {
        return date == null ? "" : getFormattedJavaDate(date.toDate(), timeZone, pattern);
    }

    public static String getFormattedJavaDate(Date date, TimeZone timeZone, String pattern) {
        if (date == null) {
            return "";
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(timeZone);
        return format.format(date);
    }

    /** Date part of file names, in the logger's zone (offset in seconds); no characters file systems reject. */
    public static String getFormattedDate(DateTime date, int timeZoneOffsetSeconds) {
        DateTimeZone zone = DateTimeZone.forOffsetMillis(timeZoneOffsetSeconds * 1000);
        return DateTimeFormat.forPattern("yyyy-MM-dd HH_mm_ss").withZone(zone).print(date);
    }

    /** Dates stored in the database are always written and read with the US locale. */
    public static SimpleDateFormat getDateFormatForDB(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US);
    }

    /** The locale's best arrangement of the same fields, for display. */
    public static SimpleDateFormat getDateFormatForLocale(String pattern) {
        Locale locale = Locale.getDefault();
        return new SimpleDateFormat(android.text.format.DateFormat.getBestDateTimePattern(locale, pattern), locale);
    }

    public static String getDateStringForDB(Date date, TimeZone timeZone, String pattern) {
        SimpleDateFormat format = getDateFormatForDB(pattern);
        format.setTimeZone(timeZone);
        return format.format(date);
    }

    /** A stored readout time re-written in the file-name format; unparsable text is returned as is. */
    public static String getFileReadoutTime(String readoutTime, SimpleDateFormat dbFormat, SimpleDateFormat fileFormat) {
        if (readoutTime == null) {
            return "";
        }
        try {
            return fileFormat.format(dbFormat.parse(readoutTime));
        } catch (ParseException e) {
            LOG.warn("Unable to parse readout time {}", readoutTime);
            return readoutTime;
        }
    }

    /** Drops the ", " that best-pattern formats put between the date and the time. */
    public static String formatRangeDate(String dateText) {
        return dateText == null ? "" : dateText.replace(", ", " ");
    }

    public static long secondsSinceProtoDate(DateTime date) {
        return date == null ? 0L : (date.getMillis() - PROTOBUF_TIMESTAMP_DATE.getMillis()) / 1000L;
    }

    /** Seconds from PROTOBUF_TIMESTAMP_DATE to REFERENCE_DATE. */
    public static long secondsIn2000() {
        return SECONDS_IN_2000;
    }

    public static int getHoursFromSeconds(int seconds) {
        return seconds / 3600;
    }

    public static int getHoursFromMilliSeconds(int milliseconds) {
        return milliseconds / 3600000;
    }

    // ---------------------------------------------------------------- logger

    /** Label part of "<label> <date>.hobo": the label (serial when blank) with file-name separators replaced. */
    public static String getFilename(LoggerLaunchProperties properties) {
        if (properties == null) {
            return "";
        }
        String label = properties.getLoggerLabel();
        if (label == null || label.trim().isEmpty()) {
            label = properties.getSerialNumber();
        }
        return label == null ? "" : label.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
    }

    /** Alarm duration in seconds to samples at the interval the logger measures at (at least 1). */
    public static int getNumberSamplesBeforeAlarmTrips(int seconds, Model model, LoggerLaunchProperties properties) {
        int interval = alarmSampleInterval(properties);
        if (interval <= 0) {
            return Math.max(1, seconds);
        }
        return Math.max(1, (seconds + interval - 1) / interval);
    }

    /** Inverse of getNumberSamplesBeforeAlarmTrips. */
    public static int getSecondsBeforeAlarmTrips(int samples, Model model, LoggerLaunchProperties properties) {
        int interval = alarmSampleInterval(properties);
        return interval <= 0 ? samples : samples * interval;
    }

    /** Statistics modes measure at the sampling interval; the others at the logging interval. */
    private static int alarmSampleInterval(LoggerLaunchProperties properties) {
        LoggerLaunchProperties.LoggingModeOptions mode = properties.getLoggingMode();
        boolean stats = mode == LoggerLaunchProperties.LoggingModeOptions.LOG_CURRENT_AND_STATS
                || mode == LoggerLaunchProperties.LoggingModeOptions.LOG_STATS_ONLY;
        return stats && properties.getSamplingInterval() > 0 ? properties.getSamplingInterval() : properties.getLoggingInterval();
    }

    /**
     * Writes a header after ERASEHEADER: WRITE12 chunks from address 4, then the label (bytes 0..3)
     * last so the header only reads as valid once complete. Trailing 0xFF bytes are left to the
     * erased memory.
     */
    public static Queue<OnsetCommand> generateHeaderWriteCommands(byte[] header) {
        Queue<OnsetCommand> commands = new LinkedBlockingQueue<>();
        int end = header.length;
        while (end > 4 && header[end - 1] == (byte) 0xFF) {
            end--;
        }
        for (int address = 4; address < end; address += WRITE12_CHUNK_SIZE) {
            byte[] chunk = Arrays.copyOfRange(header, address, Math.min(end, address + WRITE12_CHUNK_SIZE));
            commands.add(new CommandWrite12(ByteBuffer.allocate(2).putShort((short) address).array(), chunk));
        }
        commands.add(new CommandWrite(new byte[]{0, 0}, Arrays.copyOf(header, 4)));
        return commands;
    }

    /** SETDATA packets for the UTF-8 bytes of value, at most 11 bytes each; "" gives one empty packet. */
    public static List<SetDataCommand> generateSetDataCommands(String value) {
        byte[] bytes = (value == null ? "" : value).getBytes(UTF8);
        List<SetDataCommand> commands = new ArrayList<>();
        short index = 0;
        int position = 0;
        do {
            int end = Math.min(bytes.length, position + SET_DATA_CHUNK_SIZE);
            commands.add(new SetDataCommand(Arrays.copyOfRange(bytes, position, end), index++));
            position = end;
        } while (position < bytes.length);
        return commands;
    }

    /**
     * Copy of the header with the remote probe's product id (0x88CE), serial (0x88C9), firmware
     * (0x88CA), calibration time (0x88CF) and pressure coefficients (0x8831) written into the tags
     * already there. Tags whose length does not fit are left alone.
     */
    public static byte[] updateHeaderWithRemoteSensorProperties(byte[] header, LoggerLaunchProperties properties,
                                                                RemoteWaterSensorLoggerProperties remote) {
        byte[] source = header != null ? header : properties.getHeader();
        byte[] updated = Arrays.copyOf(source, source.length);
        if (remote == null) {
            return updated;
        }
        HeaderParser parser = new HeaderParser(source);
        for (TagData tag = parser.getNextTag(0); tag.getTagID() != -1; tag = parser.getNextTag(0)) {
            int length = tag.getTagLength();
            int valueStart = tag.getNextTagAddress() - length;
            byte[] value = null;
            switch ((short) tag.getTagID()) {
                case (short) 0x88CE:
                    value = length == 2 ? ByteBuffer.allocate(2).putShort(remote.getModelNumber()).array() : null;
                    break;
                case (short) 0x88C9:
                    value = length == 4 ? ByteBuffer.allocate(4).putInt(remote.getSerialNumber()).array() : null;
                    break;
                case (short) 0x88CA:
                    value = length == 2 ? ByteBuffer.allocate(2).putShort(remote.getFirmwareRevision()).array() : null;
                    break;
                case (short) 0x88CF:
                    value = length == 4 ? ByteBuffer.allocate(4).putInt(remote.getCalibrationTime()).array() : null;
                    break;
                case (short) 0x8831:
                    float[] coefficients = remote.getPressureCoefficients();
                    if (coefficients != null) {
                        ByteBuffer buffer = ByteBuffer.allocate(Math.min(length / 4, coefficients.length) * 4);
                        for (int i = 0; i < buffer.capacity() / 4; i++) {
                            buffer.putFloat(coefficients[i]);
                        }
                        value = buffer.array();
                    }
                    break;
                default:
                    break;
            }
            if (value != null) {
                updated = replaceBytes(updated, value, valueStart, value.length);
            }
        }
        return updated;
    }

    /** True when the header holds pressure coefficients that differ from the attached probe's. */
    public static boolean headerRequiresCoefficientFix(LoggerLaunchProperties properties,
                                                       RemoteWaterSensorLoggerProperties remote) {
        if (properties == null || remote == null || remote.getPressureCoefficients() == null) {
            return false;
        }
        float[] inHeader = properties.getHeaderCoefficients();
        return inHeader != null && inHeader.length > 0 && !Arrays.equals(inHeader, remote.getPressureCoefficients());
    }

    /**
     * The model's sensors in channel order (real numbers from 1), with names, units and record
     * widths set. MX2001 also measures pressure: differential, absolute, water temperature,
     * battery, then the derived water depth, which takes no record bits.
     */
    public static List<Sensor> constructInitialSensorCollection(Context context, String model, UserPreferences preferences) {
        Model modelValue = Model.valueOf(model);
        List<Sensor> sensors = new ArrayList<>();
        List<SensorModel> channels = modelValue.adChannels();
        if (modelValue == Model.MX2001) {
            sensors.add(withType(new SensorDifferentialPressure(), SensorType.DIFFERENTIAL_PRESSURE, 32, SensorSID.DIFF_PRESSURE));
            sensors.add(withType(new SensorAbsolutePressure(), SensorType.ABSOLUTE_PRESSURE, 16, SensorSID.ABS_PRESSURE));
            channels = Arrays.asList(SensorModel.WATER_THERMISTOR, SensorModel.BATTERY_11, SensorModel.WATER_DEPTH);
        }
        for (SensorModel channel : channels) {
            sensors.add(createSensor(channel));
        }
        ValueUnits units = preferences != null && preferences.getSavedUnits() != null ? preferences.getSavedUnits() : ValueUnits.US;
        int si7051Count = 0;
        for (int i = 0; i < sensors.size(); i++) {
            Sensor sensor = sensors.get(i);
            if (sensor.getSensorType() == SensorType.THERMISTOR && modelValue == Model.MX2501) {
                sensor.setSensorSelected(SensorSID.PH_THERMISTOR.sid());
            }
            boolean second = sensor.getSensorType() == SensorType.SI7051_THERMISTOR && si7051Count++ == 1;
            if (second) {
                sensor.setSensorSelected(SensorSID.SI7051_THERMISTOR_5.sid());
            }
            describeSensor(context, sensor, i + 1, units, second ? " 2" : "");
        }
        return sensors;
    }

    /** Record widths: thermistor ADCs 12 bits (water 10), Si7051 its resolution, batteries one byte. */
    private static Sensor createSensor(SensorModel channel) {
        switch (channel) {
            case TRANSPORT_THERMISTOR:
                return withType(new SensorCXTransportThermistor(), SensorType.CXTRANSPORT_THERMISTOR, 12, SensorSID.CX_TRANSPORT_THERMISTOR);
            case THERMISTOR:
                return withType(new SensorThermistor(), SensorType.THERMISTOR, 12, SensorSID.THERMISTOR);
            case SI7051_THERMISTOR_12_BIT:
                return withType(new SensorSi7051Thermistor(12), SensorType.SI7051_THERMISTOR, 12, SensorSID.SI7051_THERMISTOR_2);
            case SI7051_THERMISTOR_14_BIT:
                return withType(new SensorSi7051Thermistor(14), SensorType.SI7051_THERMISTOR, 14, SensorSID.SI7051_THERMISTOR_3);
            case SI7051_THERMISTOR_16_BIT:
                return withType(new SensorSi7051Thermistor(16), SensorType.SI7051_THERMISTOR, 16, SensorSID.SI7051_THERMISTOR_4);
            case WATER_THERMISTOR:
                return withType(new SensorWaterThermistor(), SensorType.WATER_THERMISTOR, 10, SensorSID.WATER_THERMISTOR);
            case RH_SHT_75:
                return new SensorRHSensirionSHT75();
            case RH_SHT_31:
                return new SensorRHSensirionSHT31();
            case RH_GE_CAP_CHIP_2H:
                return new SensorGEChipCap2RH();
            case CARBON_DIOXIDE:
                return withType(new SensorCarbonDioxide(), SensorType.CARBON_DIOXIDE, 16, SensorSID.CO2);
            case WATER_DEPTH:
                // Derived from differential pressure and water temperature by ReadoutParser: no record bits.
                SensorWaterDepth depth = new SensorWaterDepth();
                depth.setExtraValues(new float[2]);
                return withType(depth, SensorType.WATER_DEPTH, 0, SensorSID.WATER_DEPTH);
            case LIGHT:
                return withType(new SensorLight(), SensorType.LIGHT, 16, SensorSID.LIGHT);
            case MV:
                return withType(new SensorMilliVolts(), SensorType.MILLIVOLTS, 16, SensorSID.MILLIVOLTS);
            case PH:
                return withType(new SensorPH(), SensorType.PH, 32, SensorSID.PH);
            case BATTERY_00:
                return withType(new SensorBatteryType00(), SensorType.BATTERYTYPE_00, 8, SensorSID.BATTERY);
            case BATTERY_11:
                return withType(new SensorBatteryType11(), SensorType.BATTERYTYPE_11, 8, SensorSID.BATTERY);
            case BATTERY_13:
                return withType(new SensorBatteryType13(), SensorType.BATTERYTYPE_13, 8, SensorSID.BATTERY);
            case BATTERY_2200:
                return withType(new SensorBatteryType2200(), SensorType.BATTERYTYPE_2200, 8, SensorSID.BATTERY);
            case BATTERY_2300:
                return withType(new SensorBatteryType2300(), SensorType.BATTERYTYPE_2300, 8, SensorSID.BATTERY);
            default:
                return withType(new SensorBatteryType2500(), SensorType.BATTERYTYPE_2500, 8, SensorSID.BATTERY);
        }
    }

    private static Sensor withType(Sensor sensor, SensorType type, int bits, SensorSID sid) {
        sensor.setSensorType(type);
        sensor.setSensorBitSize(bits);
        sensor.setSensorSelected(sid.sid());
        return sensor;
    }

    /** Names, units (US then SI) and display patterns; every sensor but the derived water depth starts enabled. */
    private static void describeSensor(Context context, Sensor sensor, int realNumber, ValueUnits units, String nameSuffix) {
        SensorType type = sensor.getSensorType();
        String decimals = "#,##0.00";
        String us = type.getUnitDescription();
        String si = us;
        switch (type) {
            case THERMISTOR:
            case SI7051_THERMISTOR:
            case CXTRANSPORT_THERMISTOR:
            case WATER_THERMISTOR:
                us = context.getString(R.string.degress_F);
                si = context.getString(R.string.degress_C);
                // Measurement range in degrees C, which the alarm limit pickers span. The other
                // sensor classes set their own ranges; SensorThermistor sets none.
                if (type == SensorType.THERMISTOR) {
                    sensor.setRangeLowLimit(0);
                    sensor.setRangeHighLimit(50);
                }
                break;
            case CARBON_DIOXIDE:
                ((SensorCarbonDioxide) sensor).setCalibration(false, false);
                ((SensorCarbonDioxide) sensor).setAltitudeCompensationUnits(units);
                us = si = context.getString(R.string.co2_units);
                decimals = "#,##0";
                break;
            case DIFFERENTIAL_PRESSURE:
            case ABSOLUTE_PRESSURE:
                us = context.getString(R.string.lbs_per_in);
                si = context.getString(R.string.k_pascal);
                decimals = "#,##0.000";
                break;
            case WATER_DEPTH:
                us = context.getString(R.string.feet_abrv);
                si = context.getString(R.string.meters_abrv);
                decimals = "#,##0.000";
                break;
            case LIGHT:
                us = si = context.getString(R.string.lux);
                decimals = "#,##0.0";
                break;
            case MILLIVOLTS:
                decimals = "#,##0.0";
                break;
            case PH:
                us = si = context.getString(R.string.ph_unit);
                break;
            default:
                // RH and batteries: the unit does not change with the unit system.
                break;
        }
        String shortName = context.getString(type.getBaseShortName()) + nameSuffix;
        sensor.setSensorRealNumber(realNumber);
        sensor.setSensorName(context.getString(type.getLabel()) + nameSuffix);
        sensor.setSensorShortName(shortName);
        sensor.setAxisName(shortName + ", ");
        sensor.setSensorStatsType(0);
        sensor.setSensorEnabled(type != SensorType.WATER_DEPTH);
        sensor.setSensorFormat("%.2f");
        sensor.setSensorExportFormat("%s (%s)");
        sensor.setUnitNames(new ArrayList<>(Arrays.asList(us, si)));
        sensor.setValuePatterns(new ArrayList<>(Arrays.asList(decimals, decimals)));
        sensor.setCurrentUnitIndex(units.ordinal());
    }

    /**
     * Schedules the HOBOlink upload of a saved readout (the caller has set its state). One job per
     * readout file: submitting the same readout again replaces its pending job.
     */
    public static void submitUploadTask(Context context, ReadoutMetaData metaData, UserPreferences preferences) {
        // With upload turned off the readout stays pending; turning upload on schedules it.
        if (!preferences.isUploadEnabled()) {
            return;
        }
        int jobId = metaData.hoboFileName().hashCode();
        PersistableBundle extras = new PersistableBundle();
        extras.putString(HoboLinkUploadJobService.EXTRA_READOUT_FILE, metaData.hoboFileName());
        extras.putLong(HoboLinkUploadJobService.EXTRA_USER_ID, preferences.getHoboLinkUserId());

        // Any network unless the user asked for Wi-Fi only; failed runs back off exponentially
        // from 15 s, and the job survives a reboot.
        JobInfo jobInfo = new JobInfo.Builder(jobId, new ComponentName(context, HoboLinkUploadJobService.class))
                .setRequiredNetworkType(preferences.isWiFiOnly() ? JobInfo.NETWORK_TYPE_UNMETERED : JobInfo.NETWORK_TYPE_ANY)
                .setMinimumLatency(0)
                .setBackoffCriteria(DateUtils.SECOND_IN_MILLIS * 15, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .setPersisted(true)
                .setExtras(extras)
                .build();
        int result = ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(jobInfo);
        LOG.info("Schedule result of upload job {} for {} => {}", jobId, metaData.hoboFileName(), result);
    }

    /** Column label for an event name: the calibration events read as what they mean to users. */
    public static String getEventLabelFromEventName(String eventName) {
        if (eventName == null) {
            return "";
        }
        switch (eventName) {
            case "Host Calibration":
                return "Manual Calibration";
            case "Internal Calibration":
                return "Automatic Calibration";
            default:
                return eventName;
        }
    }

    /** Keeps the characters PasswordCharacterFilter accepts; null gives "". */
    public static String filterLabelString(String label) {
        if (label == null) {
            return "";
        }
        // Spaces stay (labels are words); everything else follows PasswordCharacterFilter.
        PasswordCharacterFilter filter = new PasswordCharacterFilter();
        StringBuilder kept = new StringBuilder();
        for (int i = 0; i < label.length(); i++) {
            kept.append(label.charAt(i) == ' ' ? " " : filter.filter(label, i, i + 1, null, 0, 0));
        }
        return kept.toString();
    }

    // ---------------------------------------------------------------- pH

    /**
     * The buffer's pH at a temperature, interpolated in the range holding it (the nearest end when
     * outside every range). A reverse range falls from pHUpper at its lower temperature. No ranges
     * give NaN.
     */
    public static double lookUpPhValue(double temperature, List<PhRange> ranges) {
        if (ranges == null || ranges.isEmpty()) {
            return Double.NaN;
        }
        PhRange lowest = ranges.get(0);
        PhRange highest = ranges.get(0);
        PhRange chosen = null;
        for (PhRange range : ranges) {
            if (temperature >= range.temperatureLower() && temperature <= range.temperatureUpper()) {
                chosen = range;
                break;
            }
            lowest = range.temperatureLower() < lowest.temperatureLower() ? range : lowest;
            highest = range.temperatureUpper() > highest.temperatureUpper() ? range : highest;
        }
        if (chosen == null) {
            chosen = temperature < lowest.temperatureLower() ? lowest : highest;
        }
        double t = Math.max(chosen.temperatureLower(), Math.min(chosen.temperatureUpper(), temperature));
        double delta = chosen.temperatureUpper() > chosen.temperatureLower()
                ? (t - chosen.temperatureLower()) * chosen.pHScale() : 0;
        return chosen.reverse() ? chosen.pHUpper() - delta : chosen.pHLower() + delta;
    }

    /** Each buffer's ranges from its string-array: items "tLower,tUpper,pHLower,pHUpper,reverse". */
    public static Map<PhCalibrationBuffer, List<PhRange>> loadRanges(Context context) {
        Map<PhCalibrationBuffer, List<PhRange>> ranges = new EnumMap<>(PhCalibrationBuffer.class);
        for (PhCalibrationBuffer buffer : PhCalibrationBuffer.values()) {
            List<PhRange> list = new ArrayList<>();
            for (String item : context.getResources().getStringArray(buffer.rangeResource())) {
                String[] f = item.split(",");
                list.add(new PhRange(Double.parseDouble(f[0].trim()), Double.parseDouble(f[1].trim()),
                        Double.parseDouble(f[2].trim()), Double.parseDouble(f[3].trim()), Boolean.parseBoolean(f[4].trim())));
            }
            ranges.put(buffer, list);
        }
        return ranges;
    }

    // ---------------------------------------------------------------- session cipher
    // Project's own cipher: data XOR an xorshift32 keystream seeded with key ^ 0x9E3779B9, so applying it twice restores the input.

    /** The Diffie-Hellman key K of the current session, used by encryptData. */
    public static void setPrivateKey(int key) {
        privateKey = key;
    }

    /** Encrypts or decrypts (the same operation) with the session key. */
    public static byte[] encryptData(byte[] data) {
        return xorKeystream(data == null ? new byte[0] : data, privateKey);
    }

    /** The passkey's UTF-8 bytes encrypted with the big-endian 4-byte key. */
    public static byte[] encryptPasskey(String passkey, byte[] key) {
        byte[] plain = (passkey == null ? "" : passkey).getBytes(UTF8);
        return xorKeystream(plain, ByteBuffer.wrap(key).getInt());
    }

    /** A gateway's passkey for a HOBOlink account: 8 hex digits of the first keystream word of serial.hashCode() ^ key. */
    public static String generateHOBOlinkPassKey(String serialNumber, int accountPassKey) {
        int seed = (serialNumber == null ? 0 : serialNumber.hashCode()) ^ accountPassKey;
        return String.format("%08X", nextKeystreamWord(initialState(seed)));
    }

    private static byte[] xorKeystream(byte[] data, int key) {
        byte[] result = new byte[data.length];
        int state = initialState(key);
        for (int i = 0; i < data.length; i++) {
            state = nextKeystreamWord(state);
            result[i] = (byte) (data[i] ^ state);
        }
        return result;
    }

    private static int initialState(int key) {
        int state = key ^ 0x9E3779B9;
        return state == 0 ? 0x9E3779B9 : state;
    }

    private static int nextKeystreamWord(int state) {
        state ^= state << 13;
        state ^= state >>> 17;
        state ^= state << 5;
        return state;
    }

    // ---------------------------------------------------------------- UI

    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /** The app's version code. */
    public static String getBuildNumber(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null ? "" : String.valueOf(info.versionCode);
    }

    /** When this build was installed or last updated, as a medium date. */
    public static String getBuildDate(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null ? "" : java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM).format(new Date(info.lastUpdateTime));
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            LOG.warn("No package information for {}", context.getPackageName());
            return null;
        }
    }

    public static void hideKeyboard(Activity activity) {
        View focused = activity.getCurrentFocus();
        View view = focused != null ? focused : activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** A set position: finite, within ±90 latitude and ±180 longitude (NaN means none). */
    public static boolean validLocation(double latitude, double longitude) {
        return !Double.isNaN(latitude) && !Double.isNaN(longitude)
                && Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180;
    }

    public static String getFormattedLocation(double latitude, double longitude) {
        return String.format(Locale.US, "%.5f, %.5f", latitude, longitude);
    }

    public static void saveSettingsScrollPosition(int position) {
        settingsScrollPosition = position;
    }

    public static int getSettingsScrollPosition() {
        return settingsScrollPosition;
    }

    /** The bitmap with the view drawn below it, on white, as wide as the wider of the two. */
    public static Bitmap createBitmapWithAppendedView(Bitmap bitmap, View view) {
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(bitmap.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        Bitmap result = Bitmap.createBitmap(Math.max(1, Math.max(bitmap.getWidth(), view.getWidth())),
                Math.max(1, bitmap.getHeight() + view.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, 0, 0, null);
        canvas.translate(0, bitmap.getHeight());
        view.draw(canvas);
        return result;
    }
}
