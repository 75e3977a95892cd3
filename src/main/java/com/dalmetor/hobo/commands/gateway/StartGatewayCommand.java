package com.dalmetor.hobo.commands.gateway;

import com.dalmetor.hobo.commands.OnsetCommand;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Command to start a gateway
 *
 */
public class StartGatewayCommand implements OnsetGatewayCommand {

    /**
     * The Constant LOG.
     */
    private static final Logger LOG = LoggerFactory.getLogger(StartGatewayCommand.class);

    /**
     * The command response bytes.
     */
    private byte[] commandResponseBytes;

    /**
     * The command type.
     */
    private final OnsetCommand.CommandType commandType;

    /**
     * The command request bytes.
     */
    private final byte[] commandRequestBytes;

    /**
     * Instantiates a new start gateway command.
     */
    public StartGatewayCommand() {
        this.commandType = OnsetCommand.CommandType.STARTGATEWAY;
        // The type is fixed and the request is built once here, so every instance sends the same
        // five bytes.
        this.commandRequestBytes = buildRequestCommand();
    }

    /* (non-Javadoc)
     * @see com.dalmetor.hobo.commands.OnsetCommand#getCommandType()
     */
    @Override
    public OnsetCommand.CommandType getCommandType() {
        return commandType;
    }

    /* (non-Javadoc)
     * @see com.dalmetor.hobo.commands.OnsetCommand#getCommandRequestBytes()
     */
    @Override
    public byte[] getCommandRequestBytes() {
        return commandRequestBytes;
    }

    /* (non-Javadoc)
     * @see com.dalmetor.hobo.commands.OnsetCommand#getCommandResponseBytes()
     */
    @Override
    public byte[] getCommandResponseBytes() {
        return commandResponseBytes;
    }

    /* (non-Javadoc)
     * @see com.dalmetor.hobo.commands.OnsetCommand#setCommandResponseBytes(byte[])
     */
    @Override
    public void setCommandResponseBytes(byte[] commandResponseBytes) {
        this.commandResponseBytes = commandResponseBytes;
    }

    /**
     * Builds the request command.
     *
     * @return the gateway OnsetGatewayCommand as bytes
     */
    private byte[] buildRequestCommand() {
        // Byte 2 (0x02) counts only the 0x80 and the index that follow it. Unlike the set
        // commands, there is no trailing 0x01.
        final byte[] commandBytes = new byte[]{
                0x01, 0x01, 0x02, (byte) 0x80,
                0x18 // 24 Index 00011000

        };
        return commandBytes;
    }

    @Override
    public GatewayResponseCode parseGatewayResponse() {
        // Call only after setCommandResponseBytes. Only byte 2 is tested here, and a response
        // shorter than two bytes throws.
        final byte statusCode =  Arrays.copyOfRange(commandResponseBytes, 2, 4)[0];    
        GatewayResponseCode response = GatewayResponseCode.ERROR;
        // A nonzero byte 2 is reported as ERROR without consulting fromCode.
        if (statusCode == 0) {
            // If we have success then convert returned bytes to status code
            final byte[] responseCode =  Arrays.copyOfRange(commandResponseBytes, 2, 4);  
            response = GatewayResponseCode.fromCode(responseCode).orElse(GatewayResponseCode.ERROR);
        }
        
        return response;
    }
}
