package com.dalmetor.hobo.commands.gateway;

import com.dalmetor.hobo.OnsetUtil;
import com.dalmetor.hobo.commands.OnsetCommand;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gateway only commands!
 *
 */
public class CnfgGatewayCommand implements OnsetGatewayCommand {
    
    /***** LOGGER */
    private static final Logger LOG = LoggerFactory.getLogger(CnfgGatewayCommand.class);


    /***** INSTANCE VARIABLES */
    private final OnsetCommand.CommandType commandType;
    
    private final byte [] commandRequestBytes;
    
    // Placeholder for the gateway response bytes!
    private byte [] commandResponseBytes;

    /***** CONSTRUCTOR */
    public CnfgGatewayCommand(){
        this.commandType = OnsetCommand.CommandType.CONFIGUREGATEWAY;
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
     *      1-byte == Logger Command number (0x17)
     */
    private byte [] buildRequestCommand(){
        // There is no payload, so packet length 0x02 covers the extension byte and command number
        // 0x17.
        return new byte [] {0x01, 0x01, 0x02, (byte) 0x80, 0x17};
    }
    
    @Override
    public GatewayResponseCode parseGatewayResponse(){        
        // bytesToHex logs the response contents in hex.
        LOG.info("CnfgGatewayCommand response bytes: {}", OnsetUtil.bytesToHex(commandResponseBytes));
        
        // The response code is bytes 2-3, and unrecognised codes become ERROR.
        // setCommandResponseBytes must run first; short responses are zero-filled past their end.
        final byte [] bytes = Arrays.copyOfRange(commandResponseBytes, 2, 4);        
        return GatewayResponseCode.fromCode(bytes).orElse(GatewayResponseCode.ERROR);
    }
    
}
