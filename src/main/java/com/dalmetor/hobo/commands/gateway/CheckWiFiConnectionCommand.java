package com.dalmetor.hobo.commands.gateway;

import com.dalmetor.hobo.commands.OnsetCommand;
import com.dalmetor.hobo.gateway.WiFiConnectionState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gateway only commands!
 *
 */
public class CheckWiFiConnectionCommand implements OnsetCommand {
    
    /***** LOGGER */
    private static final Logger LOG = LoggerFactory.getLogger(CheckWiFiConnectionCommand.class);

    /***** INSTANCE VARIABLES */
    private final CommandType commandType;
    
    private final byte [] commandRequestBytes;
    
    // Placeholder for the gateway response bytes!
    private byte [] commandResponseBytes;
    
    /***** CONSTRUCTOR */
    public CheckWiFiConnectionCommand(){
        this.commandType = CommandType.CHECKWIFICONNECTION;
        this.commandRequestBytes = buildRequestCommand();
    }
    
    /***** Overrides */
    
    @Override
    public CommandType getCommandType() {
        return commandType;
    }
    
    @Override
    public byte[] getCommandRequestBytes() {
        return commandRequestBytes;
    }
    
    @Override
    public byte [] getCommandResponseBytes(){
        return commandResponseBytes;
    }
    
    @Override
    public void setCommandResponseBytes(byte [] bytes){
        this.commandResponseBytes = bytes;
    }
    
    /**
     * Byte structure:
     *      1-byte == HE message frame type (0x01)
     *      1-byte == total number of frames in the HE Message (0x01)
     *      1-byte == HE Message packet length (0x02)
     *      1-byte == command extension (0x80)
     *      1-byte == Logger Command number (0x1F)
     */
    private byte [] buildRequestCommand(){
        // There is no payload, so packet length 0x02 covers the extension byte and command number
        // 0x1F.
        return new byte [] {0x01, 0x01, 0x02, (byte) 0x80, 0x1F};
    }
    
    /**
     * Needs a response of at least 5 bytes, set beforehand. The state is byte 4, and the short
     * cast sign-extends, so 0xFF is looked up as -1 rather than 255.
     */
    public WiFiConnectionState parseResponse(){
        LOG.debug("CheckWifiConnectionCommand response bytes: {}", commandResponseBytes);

        // We're looking for data byte 5
        return WiFiConnectionState.findResponseCode((short) commandResponseBytes[4]);
    }
    
}
