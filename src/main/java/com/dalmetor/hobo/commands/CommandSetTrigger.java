package com.dalmetor.hobo.commands;

import com.dalmetor.hobo.OnsetUtil;
import com.dalmetor.hobo.device.config.LoggerLaunchProperties;
import com.dalmetor.hobo.device.sensors.Sensor;

/**
 * Sets the alarm or burst trigger of one sensor.
 *
 * Mode byte: 1 = low limit, 2 = high limit, 3 = low and high limit.
 * Alarms send the number of samples before the alarm trips and the trip action
 * (1 = consecutive, 2 = cumulative); burst triggers send no sample count and action 3.
 */
public class CommandSetTrigger implements OnsetCommand {
    private final CommandType commandType = CommandType.SETTRIGGER;
    private final byte[] commandRequestBytes;
    private byte[] commandResponseBytes;
    
    public CommandSetTrigger(Sensor theSensor, int sensorPosition, Model model, LoggerLaunchProperties launchProperties) {
        commandRequestBytes = buildRequestCommand(theSensor, sensorPosition, model, launchProperties);
    }

    public CommandType getCommandType() {
        return commandType;
    }

    public byte[] getCommandRequestBytes() {
        return commandRequestBytes;
    }

    public byte[] getCommandResponseBytes() {
        return commandResponseBytes;
    }

    public void setCommandResponseBytes(byte[] bytes) {
        commandResponseBytes = bytes;
    }
    
    /**
     * Builds an 11-byte request: 5 header bytes, the sensor number, then mode, a two-byte sample
     * count and an action byte. Bytes not written stay 0.
     */
    private byte[] buildRequestCommand(final Sensor theSensor, int sensorPosition, Model model, LoggerLaunchProperties launchProperties) {
        byte[] commandBytes = new byte[11];
        byte cmdPos = 0;
        commandBytes[cmdPos++] = (byte) 0x01; //Header
        commandBytes[cmdPos++] = (byte) 0x01; //Header
        commandBytes[cmdPos++] = (byte) 0x08; //Data Length
        commandBytes[cmdPos++] = (byte) 0x05; //Data Length
        commandBytes[cmdPos++] = (byte) 0x19; //Response Type
        commandBytes[cmdPos++] = (byte) sensorPosition; //Sensor Number
        
        byte bTrigMode = 0;
        if (theSensor.hasAlarms()) {
            if (theSensor.isLowAlarmEnabled()) {
                bTrigMode = (byte) 0x01;
            }
            if (theSensor.isHighAlarmEnabled()) {
                // Adding 0x02 to the low limit's 0x01 gives mode 3 when both limits are on. With
                // neither enabled, mode 0 is sent.
                bTrigMode = (byte) (bTrigMode + 0x02);
            }            
            commandBytes[cmdPos++] = bTrigMode;
            // The cast keeps only the low 16 bits of the count, which is then sent big-endian,
            // high byte first.
            short iTrigSampleLimit = (short) OnsetUtil.getNumberSamplesBeforeAlarmTrips(theSensor.getSecondsBeforeAlarmTrips(), model, launchProperties);
            //If the number of samples is == 1, there is no hysteresis on the logger
            if (iTrigSampleLimit == 1) {
                // A count of 1 is sent as 0. Every other count is sent unchanged.
                iTrigSampleLimit = 0;
            }
            commandBytes[cmdPos++] = (byte) ((iTrigSampleLimit >> 8) & 0xff); //MSH
            commandBytes[cmdPos++] = (byte) (iTrigSampleLimit & 0xff); //LSH
            // If the action is neither of these values, no action byte is written and that byte
            // stays 0.
            if (theSensor.getTripAlarmAction() == Sensor.TripAlarmAction.TRIP_ALARM_CONSECUTIVE) {
                commandBytes[cmdPos++] = (byte) 0x01;
            } else if (theSensor.getTripAlarmAction() == Sensor.TripAlarmAction.TRIP_ALARM_CUMULATIVE) {
                commandBytes[cmdPos++] = (byte) 0x02;
            }
        } else {
            //BURST TRIGGER
            if (theSensor.isBurstLowLimitEnabled()) {
                bTrigMode = (byte) 0x01;
            }
            if (theSensor.isBurstHighLimitEnabled()) {
                bTrigMode = (byte) (bTrigMode + 0x02);
            }            
            commandBytes[cmdPos++] = bTrigMode;
            //burst trigger is not hysteresis
            commandBytes[cmdPos++] = (byte) 0x00;
            commandBytes[cmdPos++] = (byte) 0x00;
            // Action 3 marks a burst trigger. The two zero bytes before it take the place of the
            // sample count.
            commandBytes[cmdPos++] = (byte) 0x03;
        }
        return commandBytes;
    }
}
