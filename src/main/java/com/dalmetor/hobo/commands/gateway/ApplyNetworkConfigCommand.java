package com.dalmetor.hobo.commands.gateway;

import com.dalmetor.hobo.commands.OnsetCommand;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gateway only commands!
 *
 */
public class ApplyNetworkConfigCommand implements OnsetGatewayCommand {
    
    /***** LOGGER */
    private static final Logger LOG = LoggerFactory.getLogger(ApplyNetworkConfigCommand.class);

    /***** INSTANCE VARIABLES */
    private final OnsetCommand.CommandType commandType;
    
    /**
     * Built once at construction; every call returns this same array.
     */
    private final byte [] commandRequestBytes;
    
    // Placeholder for the gateway response bytes!
    private byte [] commandResponseBytes;

    /***** CONSTRUCTOR */
    public ApplyNetworkConfigCommand(){
        this.commandType = OnsetCommand.CommandType.APPLYNETWORKCONFIG;
        this.commandRequestBytes = buildRequestCommand();
    }
    
    /***** Overrides */
    
    @Override
    public OnsetCommand.CommandType getCommandType() {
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
     *      1-byte == Logger Command number (0x06)
     */
    private byte [] buildRequestCommand(){
        // Packet length 0x02 counts only the extension and command number bytes, because this
        // command has no payload.
        return new byte [] {0x01, 0x01, 0x02, (byte) 0x80, 0x06};
    }
    
    @Override
    public GatewayResponseCode parseGatewayResponse(){        
        LOG.info("ApplyNetworkConfigCommand response bytes: {}", commandResponseBytes);
        
        // The response code is bytes 2-3, and unrecognised codes become ERROR.
        // setCommandResponseBytes must run first or this throws NullPointerException. Missing
        // trailing bytes are zero-filled.
        final byte [] bytes = Arrays.copyOfRange(commandResponseBytes, 2, 4);        
        return GatewayResponseCode.fromCode(bytes).orElse(GatewayResponseCode.ERROR);
    }
    
}
