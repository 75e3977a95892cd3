// Stand-in for the BLE logger/gateway device: a data logger with its clock, sensors, memory and command answers.
package com.dalmetor.hobo.stub.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.dalmetor.hobo.OnsetUtil;
import com.dalmetor.hobo.ValueUnits;
import com.dalmetor.hobo.commands.Model;
import com.dalmetor.hobo.device.sensors.Sensor;
import com.dalmetor.hobo.device.sensors.SensorMilliVolts;
import com.dalmetor.hobo.device.sensors.SensorModel;
import com.dalmetor.hobo.device.sensors.SensorPH;
import com.dalmetor.hobo.device.sensors.SensorType;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A logger. Its sensors are the app's own list for the model (OnsetUtil.constructInitialSensorCollection),
 * so record widths and order are the app's. Readings come from an environment that drifts with the
 * clock (SystemClock.elapsedRealtime, which ShadowLooper time moves) and are turned into raw codes by
 * searching the sensor's own transfer function. Samples are written into memory as time passes.
 */
public class FakeHoboLogger extends FakeBlePeripheral {

    private static final int AD_VERSION = 5;
    private static final int AD_VERSION_MX2501 = 11;
    private static final int DFU_AD_VERSION = 1;
    private static final int STATUS_ERROR = 0x01;
    private static final int HEADER_VERSION = 0x0F1B;
    private static final int SUBCODE_STARTED = 1;
    private static final int SUBCODE_STOPPED = 2;
    private static final long DAY_MS = 24L * 3600 * 1000;
    private static final EnumSet<Model> NOT_SIMULATED = EnumSet.of(Model.MXGTW1);

    private final List<Sensor> sensors;
    private final LoggerMemory memory;
    private SecureDfuTarget dfu = new SecureDfuTarget();
    private LegacyDfuTarget legacyDfu = new LegacyDfuTarget();
    // the PIC's bootloader, from a BOOTLOAD for the PIC until the PIC resets
    private PicDfuTarget picBootloader;
    private final boolean[] alarming;
    private final Map<Integer, byte[]> settings = new HashMap<>();

    private short radioVersion = 40;
    private short picVersion = 22;
    private String passkey = "";
    private boolean authenticated;
    // the surroundings the sensors measure
    private double temperatureC = 21.5;
    private double humidity = 45.0;
    private double lux = 320.0;
    private double co2 = 600.0;
    // the MX2501's pH electrode: the buffer it stands in, its own offset (mV at pH 7) and slope (% of Nernst)
    private double bufferPh = 7.0;
    private double electrodeOffsetMv = 4.0;
    private double electrodeSlopePercent = 98.0;
    // its stored calibration as the app writes it (slope in 1/100 %, offset in -1/1000 mV, seconds, 3 readings)
    private short phSlopeRaw = 10000;
    private short phOffsetRaw;
    private int phCalSeconds;
    private final byte[] phCalData = new byte[36];
    private boolean phCalibrating;
    private int batteryPercent = 95;
    // MX2001: the water column over the probe, and what the app last set (level in m, density in kg/m3, 0 = derived)
    private double waterColumnM = 1.5;
    private float referenceLevelM = 0f;
    private double columnAtReferenceM = 1.5;
    private float waterDensity = 0f;
    private int referenceTime;
    private int waterParamSets;
    private static final int PROBE_PID = 0x2407;
    private static final int PROBE_SERIAL = 20900001;
    private static final int PROBE_FW = 12;
    private static final int PROBE_CAL_TIME = 400_000_000;
    /** psi = raw / 1000: the probe's raw absolute pressure is thousandths of a psi. */
    private static final float[] PROBE_COEFFICIENTS = {0f, 0f, 0.001f, 0f, 0f, 0f};
    // logging state
    private boolean logging;
    private boolean delaying;
    private boolean waiting;
    private boolean notReadOut;
    private boolean justPowered;
    private boolean memoryFull;
    private boolean alarmChirping;
    private int intervalSeconds = 60;
    private long startAt;
    private long lastSampleAt;
    private int samplesInRun;
    private int samplesLogged;
    private int channelMask;
    private int recordMask;
    private int deployments;
    private int pages;
    // firmware update mode
    private boolean dfuMode;
    private boolean secureDfuWindow;
    // a link that drops at a memory read: reads still answered before it does, and the status reported
    private int readsBeforeDrop = -1;
    private int dropStatus;

    public FakeHoboLogger(Model model, int serial) {
        this(model, serial, RuntimeEnvironment.getApplication());
    }

    /** The context only names the sensors of the app's list; their types, order and widths are the model's. */
    FakeHoboLogger(Model model, int serial, Context context) {
        super(model, serial);
        if (NOT_SIMULATED.contains(model)) {
            throw new IllegalArgumentException(model + " is not simulated (gateway protocol)");
        }
        sensors = OnsetUtil.constructInitialSensorCollection(context, model.name(), null);
        memory = new LoggerMemory(OnsetUtil.getMemorySize(model.name()));
        alarming = new boolean[sensors.size()];
        for (int i = 0; i < sensors.size(); i++) {
            if (sensors.get(i).isSensorEnabled() && sensors.get(i).getSensorBitSize() > 0) {
                channelMask |= 1 << i;
            }
        }
        recordMask = channelMask;
    }

    // ---------------------------------------------------------------- set-up and checks for tests

    /** Leaves the logger as if it had been launched {@code secondsAgo} seconds ago to log every {@code interval} s. */
    public void launchedBefore(int secondsAgo, int interval) {
        long start = now() - secondsAgo * 1000L;
        intervalSeconds = Math.max(1, interval);
        recordMask = channelMask;
        memory.eraseData();
        samplesLogged = 0;
        deployments++;
        notReadOut = true;
        memory.write(0, buildHeader(new DateTime(DateTime.now().getMillis() - secondsAgo * 1000L, DateTimeZone.UTC)));
        beginRun(start);
        catchUp();
    }

    /** Leaves the header as a launch cut short after its first write does: label "H\xFFB\xFF", the data kept. */
    public void interruptLaunch() {
        memory.write(0, new byte[]{'H', (byte) 0xFF, 'B', (byte) 0xFF});
    }

    public void setPasskey(String passkey) {
        this.passkey = passkey == null ? "" : passkey;
    }

    public String passkey() {
        return passkey;
    }

    public boolean isLocked() {
        return !passkey.isEmpty();
    }

    public void setTemperature(double celsius) {
        temperatureC = celsius;
    }

    public void setHumidity(double percent) {
        humidity = percent;
    }

    /** Dips the MX2501's electrode into a solution of this pH. */
    public void setBufferPh(double pH) {
        bufferPh = pH;
    }

    /** The stored pH calibration: slope in % of the ideal, offset in mV, time (seconds after the reference date). */
    public double phSlope() {
        return phSlopeRaw / 100.0;
    }

    public double phOffset() {
        return phOffsetRaw / -1000.0;
    }

    public int phCalibrationSeconds() {
        return phCalSeconds;
    }

    /** True between a calibration START and its STOP or CANCEL. */
    public boolean isCalibratingPh() {
        return phCalibrating;
    }

    /** MX2001: the water over the probe changes; the depth reading follows it from the reference set. */
    public void setWaterColumn(double metres) {
        waterColumnM = metres;
    }

    /** MX2001: the reference water level (m) the app last set with SETWATERPARAMS. */
    public float referenceLevel() {
        return referenceLevelM;
    }

    /** MX2001: the water density (kg/m3, 0 = derived from temperature) the app last set. */
    public float waterDensity() {
        return waterDensity;
    }

    /** MX2001: loses its water parameters, as after a battery change; the header keeps them. */
    public void forgetWaterParams() {
        referenceLevelM = 0f;
        waterDensity = 0f;
    }

    /** MX2001: SETWATERPARAMS received. */
    public int waterParamSets() {
        return waterParamSets;
    }

    public void setBattery(int percent) {
        batteryPercent = Math.max(0, Math.min(100, percent));
    }

    /** Puts sensor {@code index} (of the app's sensor list) in or out of alarm; an alarm also starts the beeper. */
    public void setAlarm(int index, boolean on) {
        alarming[index] = on;
        alarmChirping |= on;
    }

    public void setFirmware(int radio, int pic) {
        radioVersion = (short) radio;
        picVersion = (short) pic;
    }

    public int radioVersion() {
        return radioVersion;
    }

    public int picVersion() {
        return picVersion;
    }

    /** The logger's button: starts a logger waiting for it, else silences the alarm beeper. */
    public void pressButton() {
        catchUp();
        if (waiting) {
            waiting = false;
            beginRun(now());
        } else {
            alarmChirping = false;
        }
    }

    /**
     * Reboots into the radio's bootloader (the secure DFU or, on other models, the legacy DFU): advertises
     * the DFU packet (or the secure-DFU one) until an image is in.
     */
    public void enterDfuMode(boolean secureWindow) {
        endConnection(STATUS_REMOTE_TERMINATED);
        dfuMode = true;
        secureDfuWindow = secureWindow && model.usesSecureFWUpdate();
        dfu = new SecureDfuTarget();
        legacyDfu = new LegacyDfuTarget();
    }

    /**
     * Leaves the bootloader, running the image received: its version where the init packet or image
     * carries it; a secure-DFU image that carries none counts as one version newer.
     */
    public void rebootFromDfu() {
        endConnection(STATUS_REMOTE_TERMINATED);
        if (dfuMode && model.usesSecureFWUpdate() && dfu.imageBytes() > 0) {
            radioVersion = (short) dfu.version(radioVersion + 1);
        } else if (dfuMode && !model.usesSecureFWUpdate()) {
            radioVersion = (short) legacyDfu.version(radioVersion);
        }
        dfuMode = false;
    }

    public boolean isInDfuMode() {
        return dfuMode;
    }

    public int firmwareBytesReceived() {
        return dfu.imageBytes();
    }

    public boolean isLogging() {
        catchUp();
        return logging;
    }

    public boolean isDelaying() {
        catchUp();
        return delaying;
    }

    public boolean isWaitingForButton() {
        return waiting;
    }

    public boolean isReadOut() {
        return !notReadOut;
    }

    public boolean isMemoryFull() {
        return memoryFull;
    }

    public int samplesLogged() {
        catchUp();
        return samplesLogged;
    }

    public int intervalSeconds() {
        return intervalSeconds;
    }

    /** Launches received (including one set up with launchedBefore). */
    public int deployments() {
        return deployments;
    }

    /** Page (chirp) requests received. */
    public int pages() {
        return pages;
    }

    /** The sensors (bit i = sensor i of the app's list) the current deployment records. */
    public int recordedChannels() {
        return recordMask;
    }

    /** The four label bytes at the start of the header ("HOBO" once a launch has written it). */
    public String headerLabel() {
        return new String(memory.read(0, 4), StandardCharsets.ISO_8859_1);
    }

    public byte[] readMemory(int address, int count) {
        catchUp();
        return memory.read(address, count);
    }

    /** The last value a group 3 or 5 setter wrote (key: command << 8 | sub-command), or null. */
    public byte[] setting(int command, int subCommand) {
        byte[] value = settings.get(command << 8 | subCommand);
        return value == null ? null : value.clone();
    }

    /**
     * Once: the link drops, reported with {@code status}, at the memory read that follows the next {@code reads}
     * (0: the next one, on a new connection the header's). The logger stays in range.
     */
    public void dropLinkAfterReads(int reads, int status) {
        readsBeforeDrop = reads;
        dropStatus = status;
    }

    // ---------------------------------------------------------------- the clock

    @Override
    protected void tick() {
        catchUp();
    }

    /** Writes every sample (and the start of a delayed run) that is due by now. */
    private void catchUp() {
        long time = now();
        if (delaying && time >= startAt) {
            delaying = false;
            beginRun(startAt);
        }
        if (!logging) {
            return;
        }
        long interval = intervalSeconds * 1000L;
        long due = (time - startAt) / interval + 1;
        while (logging && samplesInRun < due) {
            if (!writeSample(startAt + samplesInRun * interval)) {
                logging = false;
                memoryFull = true;
            }
        }
    }

    private void beginRun(long at) {
        startAt = at;
        samplesInRun = 0;
        logging = true;
        writeEvent(SUBCODE_STARTED, 0);
    }

    private void stopRun() {
        catchUp();
        if (logging) {
            writeEvent(SUBCODE_STOPPED, (int) Math.max(0, (now() - lastSampleAt) / 1000));
        }
        logging = false;
        delaying = false;
        waiting = false;
    }

    private int flagWidth() {
        for (int i = 0; i < sensors.size(); i++) {
            if ((recordMask & (1 << i)) != 0 && sensors.get(i).getSensorBitSize() > 0) {
                return sensors.get(i).getSensorBitSize();
            }
        }
        return 8;
    }

    /** One record: every recorded sensor's raw code at its width. The first field is never all ones or zero. */
    private boolean writeSample(long at) {
        int width = 0;
        for (int i = 0; i < sensors.size(); i++) {
            if (isRecorded(i)) {
                width += sensors.get(i).getSensorBitSize();
            }
        }
        if (width == 0 || !memory.fits(width + flagWidth() + 4)) {
            return false;
        }
        boolean first = true;
        for (int i = 0; i < sensors.size(); i++) {
            if (!isRecorded(i)) {
                continue;
            }
            int bits = sensors.get(i).getSensorBitSize();
            long raw = rawAt(i, at);
            if (first) {
                raw = Math.max(1, Math.min(raw, (1L << bits) - 2));
                first = false;
            }
            memory.appendBits(raw, bits);
        }
        samplesInRun++;
        samplesLogged++;
        lastSampleAt = at;
        return true;
    }

    private boolean isRecorded(int index) {
        return (recordMask & (1 << index)) != 0 && sensors.get(index).getSensorBitSize() > 0;
    }

    /** An extended event: flag, code 14, sub-code, time offset in nibbles, no data. */
    private void writeEvent(int subCode, int offsetSeconds) {
        int nibbles = 0;
        while (nibbles < 8 && (offsetSeconds >>> (4 * nibbles)) != 0) {
            nibbles++;
        }
        int flag = flagWidth();
        int bits = flag + 4 + 8 + 4 + nibbles * 4 + 4;
        if (!memory.fits(bits + flag + 4)) {
            return;
        }
        memory.appendBits((1L << flag) - 1, flag);
        memory.appendBits(14, 4);
        memory.appendBits(subCode, 8);
        memory.appendBits(nibbles, 4);
        memory.appendBits(offsetSeconds & 0xFFFFFFFFL, nibbles * 4);
        memory.appendBits(0, 4);
    }

    // ---------------------------------------------------------------- readings

    /** What sensor {@code index} measures at a moment, in SI units. */
    private double measured(int index, long at) {
        double day = Math.sin(2 * Math.PI * (at % DAY_MS) / DAY_MS);
        Sensor sensor = sensors.get(index);
        switch (sensor.getSensorType()) {
            case THERMISTOR:
            case SI7051_THERMISTOR:
            case CXTRANSPORT_THERMISTOR:
            case WATER_THERMISTOR:
                int probe = 0;
                for (int i = 0; i < index; i++) {
                    probe += sensors.get(i).getSensorType() == sensor.getSensorType() ? 1 : 0;
                }
                return temperatureC - 3.0 * probe + 0.8 * day;
            case GE_CHIPCAP2_RH:
            case RH_SENSIRION_SHT75:
            case RH_SENSIRION_SHT31:
                return humidity - 3.0 * day;
            case CARBON_DIOXIDE:
                return co2 + 80 * day;
            case LIGHT:
                return lux * (1 + 0.5 * day);
            case MILLIVOLTS:
                // Nernst: the electrode falls ~59 mV per pH unit at 25 C, less its own slope and plus its offset.
                return electrodeOffsetMv - electrodeSlopePercent / 100 * SensorMilliVolts.idealOffset(thermistorC(at), bufferPh);
            case PH:
                // The logger turns its mV into pH through its stored calibration.
                double calibrated = (measured(index - 1, at) - phOffset()) * 100 / phSlope();
                return SensorPH.getPH(thermistorC(at), calibrated);
            case DIFFERENTIAL_PRESSURE:
                // the water column's pressure in psi
                return waterColumnM * 1000 * 9.80665 / 6894.757;
            case ABSOLUTE_PRESSURE:
                return 14.696 + waterColumnM * 1000 * 9.80665 / 6894.757;
            case WATER_DEPTH:
                return referenceLevelM + (waterColumnM - columnAtReferenceM);
            default:
                return 0;
        }
    }

    private double thermistorC(long at) {
        return measured(0, at);
    }

    private boolean isBattery(int index) {
        return sensors.get(index).getSensorType().name().startsWith("BATTERYTYPE");
    }

    /** The raw code sensor {@code index} reports at a moment. */
    private long rawAt(int index, long at) {
        if (isBattery(index)) {
            return batteryRaw();
        }
        Sensor sensor = sensors.get(index);
        switch (sensor.getSensorType()) {
            case DIFFERENTIAL_PRESSURE:
            case WATER_DEPTH:
                // MX2001 sends these as big-endian floats
                return Float.floatToIntBits((float) measured(index, at)) & 0xFFFFFFFFL;
            case ABSOLUTE_PRESSURE:
                return Math.round(measured(index, at) * 1000);
            default:
                break;
        }
        int bits = Math.min(sensor.getSensorBitSize() > 0 ? sensor.getSensorBitSize() : 16, 16);
        double value = measured(index, at);
        if (sensor.getSensorType() == SensorType.PH) {
            return Float.floatToIntBits((float) value) & 0xFFFFFFFFL;
        }
        if (sensor.getSensorType() == SensorType.LIGHT) {
            // Exponent (top 4 bits) and mantissa: each exponent's codes rise on their own.
            long best = 0;
            for (int exponent = 0; exponent < 16; exponent++) {
                long code = search(sensor, value, exponent << 12, (exponent << 12) | 0xFFF);
                if (Math.abs(sensor.transfer((int) code, ValueUnits.SI) - value)
                        < Math.abs(sensor.transfer((int) best, ValueUnits.SI) - value)) {
                    best = code;
                }
            }
            return best;
        }
        return search(sensor, value, 0, (1 << bits) - 1);
    }

    /** The code in [low, high] whose transfer is nearest the value; the transfer must be monotonic there. */
    private static long search(Sensor sensor, double value, int low, int high) {
        boolean rising = sensor.transfer(high, ValueUnits.SI) >= sensor.transfer(low, ValueUnits.SI);
        int a = low;
        int b = high;
        while (a < b) {
            int mid = (a + b) >>> 1;
            double f = sensor.transfer(mid, ValueUnits.SI);
            if (Double.isNaN(f) || (rising ? f < value : f > value)) {
                a = mid + 1;
            } else {
                b = mid;
            }
        }
        if (a > low && Math.abs(sensor.transfer(a - 1, ValueUnits.SI) - value) <= Math.abs(sensor.transfer(a, ValueUnits.SI) - value)) {
            a--;
        }
        return a;
    }

    /** The smallest battery code the model's ad transfer shows as at least the battery percentage. */
    private int batteryRaw() {
        for (SensorModel channel : model.adChannels()) {
            if (channel.name().startsWith("BATTERY")) {
                for (int raw = 0; raw < 256; raw++) {
                    if (channel.transfer(new byte[]{(byte) raw}).doubleValue() >= batteryPercent) {
                        return raw;
                    }
                }
                return 255;
            }
        }
        return 255;
    }

    // ---------------------------------------------------------------- radio

    @Override
    protected byte[] advertisement() {
        if (dfuMode) {
            return secureDfuWindow ? OnsetAdvert.secureDfu(DFU_AD_VERSION, serial, model.pid())
                    : OnsetAdvert.dfu(DFU_AD_VERSION, serial, model.pid());
        }
        long time = now();
        byte[] values = new byte[0];
        for (int i = 0; i < model.adChannels().size() && i < sensors.size(); i++) {
            SensorModel channel = model.adChannels().get(i);
            // The MX2001's ad channels are its last three sensors (water temperature, battery, depth).
            int index = model == Model.MX2001 ? sensors.size() - model.adChannels().size() + i : i;
            long raw = rawAt(index, time);
            byte[] bytes = new byte[channel.adPacketLength()];
            for (int b = 0; b < bytes.length; b++) {
                bytes[b] = (byte) (raw >>> (8 * b));
            }
            values = OnsetFrames.concat(values, bytes);
        }
        boolean anyAlarm = false;
        for (boolean alarm : alarming) {
            anyAlarm |= alarm;
        }
        int flags = isLocked() ? 0x01 : 0x00;
        return OnsetAdvert.normal(model == Model.MX2501 ? AD_VERSION_MX2501 : AD_VERSION, serial, model.pid(), flags, anyAlarm ? 1 : 0, statusByte(), values);
    }

    private int statusByte() {
        return (justPowered ? 0x01 : 0) | (logging ? 0x02 : 0) | (delaying ? 0x04 : 0) | (waiting ? 0x08 : 0)
                | (notReadOut ? 0x10 : 0) | (memory.dataBits() % 8 != 0 ? 0x40 : 0);
    }

    @Override
    protected List<BluetoothGattService> services() {
        List<BluetoothGattService> services = new ArrayList<>();
        if (dfuMode && !model.usesSecureFWUpdate()) {
            services.add(service(LEGACY_DFU_SERVICE,
                    characteristic(LEGACY_CONTROL_POINT, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY),
                    characteristic(LEGACY_PACKET, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)));
            return services;
        }
        if (dfuMode) {
            services.add(service(SECURE_DFU_SERVICE,
                    characteristic(SECURE_CONTROL_POINT, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY),
                    characteristic(SECURE_PACKET, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)));
            return services;
        }
        services.add(commandService());
        // 2A26 holds the radio version on the MX1101/MX1102/MX2001 and the PIC version on the others.
        boolean radioFirst = model == Model.MX1101 || model == Model.MX1102 || model == Model.MX2001;
        services.add(service(DEVICE_INFO_SERVICE,
                decimal(FW_REVISION, radioFirst ? radioVersion : picVersion),
                decimal(SW_REVISION, radioFirst ? picVersion : radioVersion)));
        return services;
    }

    @Override
    protected void onConnecting() {
        authenticated = false;
    }

    @Override
    protected List<Notification> onWrite(UUID characteristic, byte[] request) {
        catchUp();
        if (dfuMode) {
            return onDfuWrite(characteristic, request);
        }
        boolean onsetCommand = CMD_CHARACTERISTIC.equals(characteristic) && request.length >= 4 && request[0] == 1 && request[1] == 1;
        if (picBootloader != null && !onsetCommand) {
            return onPicWrite(characteristic, request);
        }
        if (!onsetCommand) {
            // The data characteristic takes writes only while the PIC is in its bootloader.
            return Collections.emptyList();
        }
        int cmd = OnsetFrames.u8(request, 3);
        int sub = OnsetFrames.u8(request, 4);
        if (cmd == 0x05 && sub == 0x1C && OnsetFrames.u8(request, 5) == 0x01) {
            return authenticate(request);
        }
        if (cmd == 0x04 && sub == 0x09) {
            return answer(cmd, sub, 0, keyExchange(request));
        }
        if (isLocked() && !authenticated) {
            return answer(cmd, sub, STATUS_ERROR, new byte[0]);
        }
        switch (cmd << 8 | sub) {
            case 0x0100:
                stopRun();
                return ack(cmd, sub);
            case 0x0101:
                notReadOut = false;
                return ack(cmd, sub);
            case 0x0108:
                return bootload(request);
            case 0x010A:
                return startStopButton();
            case 0x010B:
                pages++;
                return ack(cmd, sub);
            case 0x010C:
                memory.eraseHeader();
                return ack(cmd, sub);
            case 0x020C:
                return alarmState();
            case 0x0301:
                channelMask = OnsetFrames.be16(request, 5);
                return ack(cmd, sub);
            case 0x0312:
                if (OnsetFrames.u8(request, 5) == 0x03) {
                    alarmChirping = false;
                }
                settings.put(cmd << 8 | sub, OnsetFrames.range(request, 5, 6));
                return ack(cmd, sub);
            case 0x0404:
                return newRead();
            case 0x0408:
                if (model == Model.MX2001) {
                    // GETWATERPARAMS shares its code with the pH calibration read
                    return answer(cmd, sub, 0, OnsetFrames.concat(new byte[]{0x04, 0x08},
                            OnsetFrames.be32Bytes(Float.floatToIntBits(referenceLevelM)),
                            OnsetFrames.be32Bytes(Float.floatToIntBits(waterDensity))));
                }
                return answer(cmd, sub, 0, OnsetFrames.concat(new byte[]{0x04, 0x08}, OnsetFrames.be16Bytes(phSlopeRaw),
                        OnsetFrames.be16Bytes(phOffsetRaw), OnsetFrames.be32Bytes(phCalSeconds), phCalData));
            case 0x0524:
                phSlopeRaw = (short) OnsetFrames.be16(request, 5);
                phOffsetRaw = (short) OnsetFrames.be16(request, 7);
                phCalSeconds = OnsetFrames.be32(request, 9);
                return ack(cmd, sub);
            case 0x0525:
                phCalibrating = OnsetFrames.u8(request, 5) == 0x00;
                return ack(cmd, sub);
            case 0x0526:
                int buffer = OnsetFrames.u8(request, 5);
                if (buffer > 2 || request.length < 18) {
                    return answer(cmd, sub, STATUS_ERROR, new byte[0]);
                }
                System.arraycopy(request, 6, phCalData, buffer * 12, 12);
                return ack(cmd, sub);
            case 0x020E:
                // GETREFREADING: the water level the logger now calculates
                return answer(cmd, sub, 0, OnsetFrames.concat(new byte[]{0x02, 0x0E},
                        OnsetFrames.be32Bytes(Float.floatToIntBits((float) (referenceLevelM + waterColumnM - columnAtReferenceM)))));
            case 0x0407:
                return remoteSensor();
            case 0x0521:
                return setWaterParams(request);
            case 0x0405:
                return status64();
            case 0x0500:
                memory.write(OnsetFrames.be16(request, 5), OnsetFrames.range(request, 7, 11));
                return ack(cmd, sub);
            case 0x051D:
                memory.write(OnsetFrames.be16(request, 5), OnsetFrames.range(request, 7, request.length));
                return ack(cmd, sub);
            case 0x051C:
                return setPasskey(request);
            case 0x0A01:
                return readMemory(request);
            default:
                if (cmd == 0x06) {
                    return launch(request);
                }
                if (cmd == 0x03 || cmd == 0x05 || cmd == 0x07) {
                    settings.put(cmd == 0x07 ? 0x0700 : cmd << 8 | sub, OnsetFrames.range(request, cmd == 0x07 ? 4 : 5, request.length));
                }
                return ack(cmd, sub);
        }
    }

    private List<Notification> authenticate(byte[] request) {
        byte[] key = OnsetFrames.range(request, 6, 6 + OnsetFrames.u8(request, 2) - 4);
        boolean ok;
        if (passkey.isEmpty()) {
            ok = true;
        } else if (model == Model.MX100) {
            ok = hasSessionKey() && Arrays.equals(key, OnsetUtil.encryptPasskey(passkey, sessionKeyBytes()));
        } else {
            ok = passkey.equals(new String(key, StandardCharsets.UTF_8));
        }
        authenticated = ok;
        return answer(0x05, 0x1C, ok ? 0 : STATUS_ERROR, new byte[0]);
    }

    private List<Notification> setPasskey(byte[] request) {
        byte[] key = OnsetFrames.range(request, 6, 6 + OnsetFrames.u8(request, 2) - 4);
        if (model == Model.MX100) {
            if (!hasSessionKey()) {
                return answer(0x05, 0x1C, STATUS_ERROR, new byte[0]);
            }
            key = sessionCipher(key);
        }
        passkey = new String(key, StandardCharsets.UTF_8);
        return answer(0x05, 0x1C, 0, new byte[0]);
    }

    private List<Notification> launch(byte[] request) {
        stopRun();
        int interval = OnsetFrames.be16(request, 6);
        int start = OnsetFrames.be24(request, 8);
        intervalSeconds = Math.max(1, interval);
        recordMask = channelMask;
        memory.eraseData();
        samplesLogged = 0;
        memoryFull = false;
        justPowered = false;
        notReadOut = true;
        deployments++;
        if (start == 1) {
            beginRun(now());
        } else if (start == 0) {
            waiting = true;
        } else {
            delaying = true;
            startAt = now() + start * 1000L;
        }
        return answer(0x06, 0, 0, new byte[0]);
    }

    private List<Notification> startStopButton() {
        catchUp();
        if (waiting) {
            waiting = false;
            beginRun(now());
        } else if (logging || delaying) {
            stopRun();
            // A pause: a model that restarts with its button then waits for the restart.
            waiting = model.allowsButtonRestart();
        } else if (deployments > 0 && !memoryFull && model.allowsButtonRestart()) {
            beginRun(now());
        }
        return ack(0x01, 0x0A);
    }

    private List<Notification> bootload(byte[] request) {
        boolean radio = OnsetFrames.u8(request, 5) == 0x55;
        if (radio) {
            // Acknowledge, then restart into the bootloader.
            later(() -> enterDfuMode(false), 300);
        } else {
            // The PIC starts its bootloader; the radio stays connected.
            picBootloader = new PicDfuTarget();
        }
        return ack(0x01, 0x08);
    }

    /** The PIC bootloader: commands on the command characteristic, the image on the data characteristic. */
    private List<Notification> onPicWrite(UUID characteristic, byte[] request) {
        if (CMD_DATA_CHARACTERISTIC.equals(characteristic)) {
            return Collections.singletonList(new Notification(CMD_DATA_CHARACTERISTIC, picBootloader.program(request)));
        }
        byte[] reply = picBootloader.command(request);
        if (picBootloader.isReset()) {
            picVersion = (short) picBootloader.version(picVersion);
            picBootloader = null;
        }
        return reply == null ? Collections.<Notification>emptyList()
                : Collections.singletonList(new Notification(CMD_CHARACTERISTIC, reply));
    }

    /** GETREMSENS: the probe's product id, firmware, serial, six pressure coefficients and calibration time. */
    private List<Notification> remoteSensor() {
        byte[] payload = OnsetFrames.concat(new byte[]{0x04, 0x07}, OnsetFrames.be16Bytes(PROBE_PID),
                OnsetFrames.be16Bytes(PROBE_FW), OnsetFrames.be32Bytes(PROBE_SERIAL));
        for (float coefficient : PROBE_COEFFICIENTS) {
            payload = OnsetFrames.concat(payload, OnsetFrames.be32Bytes(Float.floatToIntBits(coefficient)));
        }
        return answer(0x04, 0x07, 0, OnsetFrames.concat(payload, OnsetFrames.be32Bytes(PROBE_CAL_TIME)));
    }

    /** SETWATERPARAMS: [01][level BE float][01][density BE float][01][reference time BE int]; depth restarts from the level. */
    private List<Notification> setWaterParams(byte[] request) {
        referenceLevelM = Float.intBitsToFloat(OnsetFrames.be32(request, 6));
        waterDensity = Float.intBitsToFloat(OnsetFrames.be32(request, 11));
        referenceTime = OnsetFrames.be32(request, 16);
        columnAtReferenceM = waterColumnM;
        waterParamSets++;
        return ack(0x05, 0x21);
    }

    private List<Notification> alarmState() {
        byte[] payload = new byte[]{0x02, 0x0C};
        for (int i = 0; i < sensors.size(); i++) {
            if (!isBattery(i)) {
                payload = OnsetFrames.concat(payload, new byte[]{(byte) (alarming[i] ? 1 : 0)});
            }
        }
        return answer(0x02, 0x0C, 0, payload);
    }

    private List<Notification> newRead() {
        long time = now();
        byte[] payload = new byte[]{0x04, 0x04};
        boolean padBattery = model == Model.MX2203 || model == Model.MX2204 || model == Model.MX2501;
        for (int i = 0; i < sensors.size(); i++) {
            if (isBattery(i)) {
                if (padBattery) {
                    payload = OnsetFrames.concat(payload, new byte[4]);
                }
                payload = OnsetFrames.concat(payload, new byte[]{(byte) batteryRaw(), 0});
            } else {
                payload = OnsetFrames.concat(payload, OnsetFrames.be32Bytes((int) rawAt(i, time)));
            }
        }
        return answer(0x04, 0x04, 0, payload);
    }

    private List<Notification> status64() {
        int dataEnd = memory.dataEnd();
        int delayLeft = delaying ? (int) Math.max(0, (startAt - now() + 999) / 1000) : 0;
        int blocks = (dataEnd - LoggerMemory.DATA_START + 4095) / 4096;
        byte[] payload = OnsetFrames.concat(
                new byte[]{0x04, 0x05, (byte) statusByte()},
                OnsetFrames.be32Bytes(dataEnd),
                OnsetFrames.be16Bytes(intervalSeconds),
                new byte[]{(byte) (delayLeft >> 16), (byte) (delayLeft >> 8), (byte) delayLeft},
                new byte[]{0},
                OnsetFrames.be32Bytes(blocks),
                OnsetFrames.be32Bytes(4096),
                new byte[]{(byte) (alarmChirping ? 1 : 0)});
        if (OnsetUtil.isUsbLogger(model.name())) {
            payload = OnsetFrames.concat(payload, new byte[]{0});
        }
        return answer(0x04, 0x05, 0, payload);
    }

    private List<Notification> readMemory(byte[] request) {
        if (readsBeforeDrop >= 0 && readsBeforeDrop-- == 0) {
            endConnection(dropStatus);
            return Collections.emptyList();
        }
        int address = OnsetFrames.be32(request, 5);
        int count = OnsetFrames.be32(request, 9);
        if (count < 0 || count > OnsetFrames.maxPayload()) {
            return answer(0x0A, 0x01, STATUS_ERROR, new byte[0]);
        }
        return answer(0x0A, 0x01, 0, memory.read(address, count));
    }

    private List<Notification> onDfuWrite(UUID characteristic, byte[] request) {
        if (!model.usesSecureFWUpdate()) {
            byte[] reply = LEGACY_CONTROL_POINT.equals(characteristic) ? legacyDfu.control(request)
                    : LEGACY_PACKET.equals(characteristic) ? legacyDfu.packet(request) : null;
            if (legacyDfu.isReset()) {
                // The bootloader restarts as a logger, with the new image if it was activated.
                later(this::rebootFromDfu, 300);
            }
            return reply == null ? Collections.<Notification>emptyList()
                    : Collections.singletonList(new Notification(LEGACY_CONTROL_POINT, reply));
        }
        byte[] reply = null;
        if (SECURE_CONTROL_POINT.equals(characteristic)) {
            reply = dfu.control(request);
        } else if (SECURE_PACKET.equals(characteristic)) {
            reply = dfu.packet(request);
        }
        if (dfu.isImageComplete()) {
            // The bootloader activates the new image and restarts as a logger.
            later(this::rebootFromDfu, 300);
        }
        return reply == null ? Collections.<Notification>emptyList()
                : Collections.singletonList(new Notification(SECURE_CONTROL_POINT, reply));
    }

    private static List<Notification> answer(int cmd, int sub, int status, byte[] payload) {
        List<Notification> out = new ArrayList<>();
        for (byte[] packet : OnsetFrames.frame(cmd, sub, status, payload)) {
            out.add(new Notification(CMD_CHARACTERISTIC, packet));
        }
        return out;
    }

    private static List<Notification> ack(int cmd, int sub) {
        return answer(cmd, sub, 0, new byte[0]);
    }

    // ---------------------------------------------------------------- header

    /** The header a launch leaves: "HOBO", identity, times, options, the interval and one group per sensor. */
    private byte[] buildHeader(DateTime configured) {
        LoggerMemory.HeaderBuilder header = new LoggerMemory.HeaderBuilder("HOBO")
                .u32(0x880D, LoggerMemory.DATA_START)
                .u8(0x8863, 0)
                .u16(0x8801, HEADER_VERSION)
                .u16(0x8802, model.pid())
                .u16(0x8803, picVersion)
                .u16(0x88BD, radioVersion)
                .text(0x8804, "Example Instruments Ltd.")
                .text(0x8805, "HOBO " + model.name())
                .text(0x8806, Integer.toString(serial))
                .u8(0x88B7, 0)
                .u8(0x88B8, 0)
                .date(0x8807, configured.getYear(), configured.getMonthOfYear(), configured.getDayOfMonth(),
                        configured.getHourOfDay(), configured.getMinuteOfHour(), configured.getSecondOfMinute())
                .u32(0x8809, 1)
                .text(0x880A, Integer.toString(serial))
                .text(0x8834, "")
                .u32(0x880E, deployments)
                .date(0x880F, configured.getYear(), configured.getMonthOfYear(), configured.getDayOfMonth(),
                        configured.getHourOfDay(), configured.getMinuteOfHour(), configured.getSecondOfMinute())
                .u32(0x8812, 0)
                .u8(0x8813, 0)
                .text(0x8814, "UTC")
                .u32(0x881F, memory.size())
                .u8(0x8892, 0)
                .u8(0x88B1, 0)
                .u8(0x8893, 0)
                .u8(0x885F, 1)
                .u32(0x8808, intervalSeconds)
                .u8(0x88DE, 0);
        if (model == Model.MX2501) {
            header.tag(0x88D9, OnsetFrames.be16Bytes(phSlopeRaw))
                    .tag(0x88DA, OnsetFrames.be16Bytes(phOffsetRaw))
                    .u32(0x88DB, phCalSeconds)
                    .tag(0x88DC, phCalData.clone());
        }
        if (model == Model.MX2001) {
            header.u8(0x88CB, 0)
                    .u8(0x88CC, 0)
                    .f32(0x88C7, referenceLevelM)
                    .f32(0x886D, waterDensity)
                    .u32(0x88C8, referenceTime)
                    .f32(0x88CD, (float) waterColumnM)
                    .u16(0x88CE, PROBE_PID)
                    .u32(0x88C9, PROBE_SERIAL)
                    .u16(0x88CA, PROBE_FW)
                    .u32(0x88CF, PROBE_CAL_TIME);
        }
        for (int i = 0; i < sensors.size(); i++) {
            header.marker(0x8816)
                    .marker(0x8888)
                    .u8(0x880B, (recordMask & (1 << i)) != 0 ? 1 : 0)
                    .u8(0x880C, sensors.get(i).getSensorSelected());
            if (sensors.get(i).getSensorType() == SensorType.ABSOLUTE_PRESSURE) {
                byte[] values = new byte[0];
                for (float coefficient : PROBE_COEFFICIENTS) {
                    values = OnsetFrames.concat(values, OnsetFrames.be32Bytes(Float.floatToIntBits(coefficient)));
                }
                header.tag(0x8831, values);
            }
            header.marker(0x8811);
        }
        return header.build();
    }

    @Override
    public String toString() {
        return "logger " + model + " " + serial + (isLocked() ? " (locked)" : "") + (dfuMode ? " (DFU)" : "");
    }
}
