/*
 * Requests a live reading of the connected logger's sensors and converts the reply into one scaled
 * value per sensor. The caller stores the reply with setCommandResponseBytes, then calls
 * processNewRead64Response. That method checks the reply's first two bytes and picks a decoder by
 * the device's model. Both decoders walk the sensor list that the DeviceSensorManager holds for
 * the device's serial number, reading each sensor's field in list order from a running offset.
 * That list must therefore match the order and count of fields in the reply.
 */
package com.dalmetor.hobo.commands;

import com.dalmetor.hobo.HoboDevice;
import com.dalmetor.hobo.ValueUnits;
import com.dalmetor.hobo.device.config.RemoteWaterSensorLoggerProperties;
import com.dalmetor.hobo.device.sensors.DeviceSensorManager;
import com.dalmetor.hobo.device.sensors.Sensor;
import com.dalmetor.hobo.device.sensors.SensorAbsolutePressure;
import com.dalmetor.hobo.device.sensors.SensorBasic;
import com.dalmetor.hobo.device.sensors.SensorLight;
import com.dalmetor.hobo.device.sensors.SensorMilliVolts;
import com.dalmetor.hobo.device.sensors.SensorReadings;
import com.dalmetor.hobo.device.sensors.SensorType;
import com.dalmetor.hobo.device.sensors.SensorWaterThermistor;
import com.dalmetor.hobo.device.sensors.sensors.battery.BasicBattery;
import com.dalmetor.hobo.device.sensors.sensors.battery.SensorBatteryType11;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 |ACK |SyncByte |CommandByte |SubCommandByte| Checksum | << Request command format
 | 01 |   01    |    08      |     04       |   04     |
 */

public class CommandNewRead64 implements OnsetCommand{
    private static final Logger LOG = LoggerFactory.getLogger(CommandNewRead64.class);
    private final CommandType commandType = CommandType.NEWREAD64;
    private final byte[] commandRequestBytes;
    private byte[] commandResponseBytes;
    private final HoboDevice connectedDevice;
    private final DeviceSensorManager sensorManager;
    /**
     * Source of the pressure coefficients, used only for absolute pressure on the MX2001 path. It
     * may be null, in which case that value is 0.0.
     */
    private final RemoteWaterSensorLoggerProperties remoteSensorProperties;
    /**
     * Units passed through to the absolute pressure scaling.
     */
    private final ValueUnits currUnits;

    public CommandNewRead64(HoboDevice connectedDevice, DeviceSensorManager sensorManager, RemoteWaterSensorLoggerProperties remoteSensorProperties, ValueUnits currUnits) {
        commandRequestBytes = buildRequestCommand();
        this.connectedDevice = connectedDevice;
        this.sensorManager = sensorManager;
        this.remoteSensorProperties = remoteSensorProperties;
        this.currUnits = currUnits;
    }

    @Override
    public CommandType getCommandType() {
        return commandType;
    }

    @Override
    public byte[] getCommandRequestBytes() {
        return commandRequestBytes;
    }

    @Override
    public void setCommandResponseBytes(byte[] bytes) {
        this.commandResponseBytes = bytes;
    }

    @Override
    public byte[] getCommandResponseBytes() {
        return commandResponseBytes;
    }

    private byte[] buildRequestCommand() {
        byte[] commandBytes = new byte[11];
        commandBytes[0] = 1;
        commandBytes[1] = 1;
        commandBytes[2] = 8;
        commandBytes[3] = 4;
        commandBytes[4] = 4;

        return commandBytes;
    }

    public ArrayList<Number> processNewRead64Response() {
        // Returns null when the reply's first two bytes are not 4 and 4. Otherwise it uses the
        // MX2001 decoder for that model and the general decoder for every other model.
        return isValidNewRead64Response() ? Model.valueOf(connectedDevice.getModelNumber()) == Model.MX2001 ? process2001NewRead() : processNewRead() : null;
    }

    private ArrayList<Number> processNewRead() {
        ArrayList<Number> sensorValueList = new ArrayList<>();
        // Sensor fields start after the two header bytes.
        int offset = 2;
        Number theValue = 0;
        int sensorCount = sensorManager.getSensorList(connectedDevice.getSerialNumber()).size();

        for (int i = 0; i < sensorCount; i++) {

            Sensor theSensor = sensorManager.getSensorList(connectedDevice.getSerialNumber()).get(i);
            int sensorBytes;

            // Battery fields take two bytes and all other fields four. On MX2203, MX2204 and
            // MX2501 the four bytes before the battery field are skipped. For example, with a
            // thermistor, an RH sensor and a battery in that order, the general layout puts them
            // at bytes 2-5, 6-9 and 10-11, while those models read the battery at 14-15.
            if ((theSensor.getSensorType() == SensorType.BATTERYTYPE_00)
                    || (theSensor.getSensorType() == SensorType.BATTERYTYPE_11)
                    || (theSensor.getSensorType() == SensorType.BATTERYTYPE_13)
                    || (theSensor.getSensorType() == SensorType.BATTERYTYPE_2300)
                    || (theSensor.getSensorType() == SensorType.BATTERYTYPE_2200)
                    || (theSensor.getSensorType() == SensorType.BATTERYTYPE_2500)) {
                Model modelValue = Model.valueOf(connectedDevice.getModelNumber());
                if ((modelValue == Model.MX2203) || (modelValue == Model.MX2204) || (modelValue == Model.MX2501)) {
                    offset = offset + 4;
                }
                sensorBytes = 2;
            } else {
                sensorBytes = 4;
            }

            byte[] valueBytes = Arrays.copyOfRange(commandResponseBytes, offset, offset + sensorBytes);
            ByteBuffer bb = ByteBuffer.wrap(valueBytes);

            switch (theSensor.getSensorType()) {
                case BATTERYTYPE_00:
                case BATTERYTYPE_11:
                case BATTERYTYPE_13:
                case BATTERYTYPE_2300:
                case BATTERYTYPE_2200:
                case BATTERYTYPE_2500:
                    // Only the first of the two battery bytes is used, read as an unsigned value
                    // from 0 to 255 before scaling.
                    theValue = BasicBattery.class.cast(theSensor).getScaledBattery((short) (valueBytes[0] & 0xff));
                    break;
                case CARBON_DIOXIDE:
                    // The raw big-endian int is returned unscaled.
                    theValue = bb.getInt();
                    break;
                case GE_CHIPCAP2_RH:
                case RH_SENSIRION_SHT75:
                case RH_SENSIRION_SHT31:
                    theValue = SensorBasic.class.cast(theSensor).getScaledHumidity(bb.getInt());
                    break;
                case LIGHT:
                    theValue = SensorLight.class.cast(theSensor).getScaledLum(bb.getInt());
                    break;
                case CXTRANSPORT_THERMISTOR:
                case THERMISTOR:
                case SI7051_THERMISTOR:
                    theValue = SensorBasic.class.cast(theSensor).getScaledTemperature(bb.getInt());
                    break;
                case MILLIVOLTS:
                    theValue =  SensorMilliVolts.class.cast(theSensor).transfer(bb.getInt());
                    break;
                case PH:
                    // The float is stored as a Double.
                    theValue = (double) bb.getFloat();
                    break;
            }

            // Here i always equals the list's size, so this appends in sensor order.
            sensorValueList.add(i, theValue);
            // Advances past the field just read; any model-specific skip was already added above.
            offset += sensorBytes;
        }

        return sensorValueList;
    }

    private ArrayList<Number> process2001NewRead() {
        ArrayList<Number> sensorValueList = new ArrayList<>();
        // Same two-byte header as the general decoder.
        int offset = 2;

        Number theValue = 0;
        int sensorCount = sensorManager.getSensorList(connectedDevice.getSerialNumber()).size();

        for (int i = 0; i < sensorCount; i++) {
            Sensor theSensor = sensorManager.getSensorList(connectedDevice.getSerialNumber()).get(i);
            int sensorBytes;

            // On this model only BATTERYTYPE_11 takes two bytes, and no bytes are skipped before
            // it.
            if (theSensor.getSensorType() == SensorType.BATTERYTYPE_11) {
                sensorBytes = 2;
            } else {
                sensorBytes = 4;
            }
            byte[] valueBytes = Arrays.copyOfRange(commandResponseBytes, offset, offset + sensorBytes);
            ByteBuffer bb = ByteBuffer.wrap(valueBytes);


            switch (theSensor.getSensorType()) {
                case BATTERYTYPE_11:
                    short rawBatteryByte = (short) (valueBytes[0] & 0xff);
                    theValue = SensorBatteryType11.class.cast(theSensor).getScaledBattery(rawBatteryByte);
                    break;
                // Water depth and differential pressure arrive as ready floats and are stored
                // unchanged.
                case WATER_DEPTH:
                    theValue = (float) bb.getFloat();
                    break;
                case DIFFERENTIAL_PRESSURE:
                    theValue = (float) bb.getFloat();
                    break;
                case ABSOLUTE_PRESSURE:
                    // The raw pressure arrives as an int and is converted to float. It is then
                    // compensated using the current scaled temperature and the remote sensor's
                    // pressure coefficients.
                    float rawPressure = (float) Float.valueOf(bb.getInt());
                    SensorReadings currentReadings = sensorManager.getSensorReadings(connectedDevice.getSerialNumber());
                    // Without stored readings for this serial number, or without remote sensor
                    // properties, the pressure is reported as 0.0 rather than scaled.
                    if ((currentReadings == null) || (remoteSensorProperties == null)) {
                        theValue = 0.0;
                    } else {
                        float tempReading = (float) currentReadings.getScaledTemp();
                        theValue = SensorAbsolutePressure.class.cast(theSensor).getScaledAbsPressure(rawPressure, tempReading, remoteSensorProperties.getPressureCoefficients(), currUnits);
                    }
                    break;
                case WATER_THERMISTOR:
                    int rawTemp = bb.getInt();
                    theValue = SensorWaterThermistor.class.cast(theSensor).getScaledTemperature(rawTemp);
                    break;

            }
            sensorValueList.add(i, theValue);
            offset += sensorBytes;
        }

        return sensorValueList;
    }

    public boolean isValidNewRead64Response() {
        // Only the first element of each copied range is used, so this compares reply byte 0 and
        // reply byte 1 against 4. A null reply throws.
        byte[] cmdByte = Arrays.copyOfRange(commandResponseBytes, 0, 2);
        byte iCmdByte = cmdByte[0];

        byte[] subCmdByte = Arrays.copyOfRange(commandResponseBytes, 1, 3);
        byte iSubCmdByte = subCmdByte[0];

        if ((iCmdByte == 4) && (iSubCmdByte == 4)) {
            return true;
        } else {
            return false;
        }
    }
}
