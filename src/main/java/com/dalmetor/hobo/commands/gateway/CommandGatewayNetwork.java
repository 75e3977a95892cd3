/*
 * Queries the gateway's network type and records it in a shared GatewayStatus.Builder. The
 * five-byte request is built once in the constructor. After the reply is stored through
 * setCommandResponseBytes, processGatewayNetwork reads it and sets the builder's network type, so
 * calling it before a reply is stored fails on the null array.
 */
package com.dalmetor.hobo.commands.gateway;

import com.dalmetor.hobo.GatewayStatus;
import com.dalmetor.hobo.commands.OnsetCommand;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CommandGatewayNetwork implements OnsetCommand {
    
    /***** LOGGER */
    private static final Logger LOG = LoggerFactory.getLogger(CommandGatewayNetwork.class);
    
    /***** INSTANCE VARIABLES */
    private final CommandType commandType;
    
    private final byte [] commandRequestBytes;
    
    // Placeholder for the gateway response bytes!
    private byte [] commandResponseBytes;
    
    private final GatewayStatus.Builder builder;
    
    /***** CONSTRUCTOR */
    public CommandGatewayNetwork(GatewayStatus.Builder builder) {
        this.commandType = CommandType.GATEWAYNETWORK;
        this.commandRequestBytes = buildRequestCommand();
        this.builder = builder;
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
    public void setCommandResponseBytes(byte [] bytes){
        this.commandResponseBytes = bytes;
    }
    
    @Override
    public byte [] getCommandResponseBytes(){
        return commandResponseBytes;
    }
    
    private byte [] buildRequestCommand(){
        
        byte [] commandBytes = new byte [] {0x01, 0x01, 0x02, (byte) 0x80, 0x1C};
        return commandBytes;
        
    }
    
    public GatewayStatus.Builder processGatewayNetwork(){
        
        // status is reply byte 2, which is also the first byte of the two-byte response code at
        // offsets 2 and 3.
        byte status = Arrays.copyOfRange(commandResponseBytes, 2, 4)[0];
        byte [] responseCode = Arrays.copyOfRange(commandResponseBytes, 2, 4);
        
        // If the command wasn't successful or the gateway responded with an error, set to 'UNKNOWN' state
        if((status != 0) || (GatewayResponseCode.fromCode(responseCode).orElse(GatewayResponseCode.ERROR) == GatewayResponseCode.ERROR)){
            this.builder.networkType(GatewayStatus.NetworkType.UNKNOWN);
        } else {
            // The network type is picked by ordinal: a byte 4 of 1 selects the second NetworkType
            // constant. A value at or past the number of constants, or a negative byte, throws
            // ArrayIndexOutOfBoundsException.
            this.builder.networkType(GatewayStatus.NetworkType.values()[commandResponseBytes[4]]);
        }
        
        // Returns the same builder it was given, now carrying a network type.
        return this.builder;
    }
    
}
