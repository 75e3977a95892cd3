/*
 * Asks the gateway for its name and writes the answer into a shared GatewayStatus.Builder. The
 * request frame is fixed in the constructor. The caller sends getCommandRequestBytes, stores the
 * reply with setCommandResponseBytes, and only then calls processGatewayName, which throws a
 * NullPointerException if no reply has been stored.
 */
package com.dalmetor.hobo.commands.gateway;

import com.dalmetor.hobo.GatewayStatus;
import com.dalmetor.hobo.OnsetUtil;
import com.dalmetor.hobo.commands.OnsetCommand;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import java8.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CommandGatewayName implements OnsetCommand {
    
    /***** LOGGER */
    private static final Logger LOG = LoggerFactory.getLogger(CommandGatewayName.class);
    
    /***** INSTANCE VARIABLES */
    private final CommandType commandType;
    
    private final byte [] commandRequestBytes;
    
    // Placeholder for the gateway response bytes!
    private byte [] commandResponseBytes;
    
    /**
     * Held by reference, so processGatewayName changes the caller's builder rather than a copy of
     * it.
     */
    private final GatewayStatus.Builder builder;
    
    /***** CONSTRUCTOR */
    public CommandGatewayName(GatewayStatus.Builder builder) {
        this.commandType = CommandType.GATEWAYNAME;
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
        
        // Only indices 0 to 4 are filled below, so the last six of the eleven bytes stay zero and
        // go out as part of the request.
        byte [] commandBytes = new byte [11];
        
        // HE Frame Type (2 bytes )
        commandBytes[0] = 0x01;
        commandBytes[1] = 0x01;

        // HE Packet Length ( single byte )
        commandBytes[2] = (byte) 2;
              
        // Command Extension Rule
        commandBytes[3] = (byte) 0x80;
        // Command Number
        commandBytes[4] = (byte) 0x0E;
        
        return commandBytes;
    }
    
    public GatewayStatus.Builder processGatewayName(){
                
        // Name length is a 2-byte value at offset 4, followed by the name itself
        final short nameLength = ByteBuffer.wrap(commandResponseBytes, 4, 2).getShort();
                
        // ByteBuffer reads big-endian, so bytes 0x00 0x05 at offsets 4 and 5 give a length of 5
        // and copy offsets 6 to 10. A length that runs past the reply's end is padded with zeros,
        // and a length with the top bit set is negative and makes copyOfRange throw.
        final byte [] nameBytes = Arrays.copyOfRange(commandResponseBytes, 6, (nameLength + 6));
        
        Optional<String> gatewayName;
        
        try{
            gatewayName = Optional.of(new String(nameBytes, "UTF-8"));
        } catch (UnsupportedEncodingException ex){
            LOG.error("Unable to process name with bytes: {}!", OnsetUtil.bytesToHex(nameBytes));
            gatewayName = Optional.empty();
        }
        
        // When decoding fails, the builder keeps whatever name it already had.
        gatewayName.ifPresent(this.builder::gatewayName);
        
        return this.builder;
    }
    
}
