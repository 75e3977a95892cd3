package com.dalmetor.hobo.commands.gateway;

import com.dalmetor.hobo.OnsetUtil;
import com.dalmetor.hobo.commands.OnsetCommand;
import com.dalmetor.hobo.gateway.ConnectionTestResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gateway only commands!
 *
 */
public class CheckNetworkTestCommand implements OnsetCommand {
    
    /***** LOGGER */
    private static final Logger LOG = LoggerFactory.getLogger(CheckNetworkTestCommand.class);

    /***** INSTANCE VARIABLES */
    private final CommandType commandType;
    
    private final byte [] commandRequestBytes;
    
    // Placeholder for the gateway response bytes!
    private byte [] commandResponseBytes;
    
    /***** CONSTRUCTOR */
    public CheckNetworkTestCommand(){
        this.commandType = CommandType.CHECKNETWORKTEST;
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
     *      1-byte == Logger Command number (0x20)
     */
    private byte [] buildRequestCommand(){
        // There is no payload, so packet length 0x02 covers the extension byte and command number
        // 0x20.
        return new byte [] {0x01, 0x01, 0x02, (byte) 0x80, 0x20};
    }
    
    /**
     * Call only after setCommandResponseBytes with at least 5 bytes. Byte 4 is the result code,
     * and the cast sign-extends, so 0x80-0xFF arrive negative; for example, 0xFF becomes -1.
     */
    public ConnectionTestResult parseResponse(){
        LOG.debug("CheckNetworkTestCommand response bytes: {}", OnsetUtil.bytesToHex(commandResponseBytes));
        
        // We're looking for data byte 5
        return ConnectionTestResult.findResultCode((short) commandResponseBytes[4]);
    }
    
}
