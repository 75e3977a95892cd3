/*
 * Builds a fixed two-byte request once in the constructor, 0x02 then 0x01, and returns it
 * unchanged; the reply is stored as given and the target is GattManager.NORDIC_CMD_CHARACTERISTIC.
 */
package com.dalmetor.hobo.commands;

import com.dalmetor.hobo.connect.GattManager;

import java.util.UUID;

public class CommandDFUINITPKTCOMPLETE implements OnsetCommandWithCharacteristic {
    private final CommandType commandType = CommandType.DFU_INITPKT_COMPLETE;
    private final byte[] commandRequestBytes;
    private byte[] commandResponseBytes;

    public CommandDFUINITPKTCOMPLETE(){
        commandRequestBytes = buildRequestCommand();
    }

    @Override
    public CommandType getCommandType() {
        return commandType;
    }

    @Override
    public byte[] getCommandRequestBytes() { return commandRequestBytes; }

    @Override
    public void setCommandResponseBytes(byte[] bytes) {
        // Keeps the array reference as passed; it stays null until the exchange sets it.
        commandResponseBytes = bytes;
    }

    @Override
    public byte[] getCommandResponseBytes() {
        return commandResponseBytes;
    }

    /**
     * Called only from the constructor, so each instance gets its own array holding the same two
     * bytes.
     */
    private byte[] buildRequestCommand() {
        byte[] commandBytes;
        commandBytes = new byte[]{(byte) 0x02, (byte) 0x01};
        return commandBytes;
    }

    @Override
    public UUID getCharacteristic() {
        return GattManager.NORDIC_CMD_CHARACTERISTIC;
    }
}
