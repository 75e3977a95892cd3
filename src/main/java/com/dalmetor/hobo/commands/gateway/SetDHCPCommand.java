/*
 * Builds a six-byte request that turns DHCP on or off on the gateway and maps the reply to a
 * GatewayResponseCode.
 */
package com.dalmetor.hobo.commands.gateway;

import com.dalmetor.hobo.commands.OnsetCommand;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetDHCPCommand implements OnsetGatewayCommand {
    private static final Logger LOG = LoggerFactory.getLogger(SetDHCPCommand.class);
    /**
     * Read only once, while the constructor builds the request bytes.
     */
    private boolean dhcpEnabled;
    private final CommandType commandType;
    private final byte[] commandRequestBytes;
    private byte[] commandResponseBytes;

    public SetDHCPCommand(boolean dhcpEnabled) {
        this.dhcpEnabled = dhcpEnabled;
        commandType = CommandType.SETDHCP;
        commandRequestBytes = this.buildRequestCommand();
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
        commandResponseBytes = bytes;
    }

    @Override
    public byte[] getCommandResponseBytes() {
        return commandResponseBytes;
    }

    private byte[] buildRequestCommand() {
        // The length byte 0x03 counts bytes 3 to 5. Byte 5 is 0x01 when DHCP is enabled and 0x00
        // otherwise.
        byte[] commandBytes = new byte[6];
        commandBytes[0] = 0x01;
        // type
        commandBytes[1] = 0x01;
        // length of payload
        commandBytes[2] = 0x03;
        commandBytes[3] = (byte) 0x80;
        //Set DHCP Command
        commandBytes[4] = 0x01;
        // DHCP enabled flag
        commandBytes[5] = (dhcpEnabled) ? (byte) 0x01 : (byte) 0x00;

        return commandBytes;
    }

    /**
     * Reads bytes 2-3 of the stored reply, and an unrecognised code becomes ERROR.
     * setCommandResponseBytes must be called first, because a null reply throws.
     */
    @Override
    public GatewayResponseCode parseGatewayResponse() {
        byte[] responseCode = Arrays.copyOfRange(commandResponseBytes, 2, 4);
        return GatewayResponseCode.fromCode(responseCode).orElse(GatewayResponseCode.ERROR);
    }
}
