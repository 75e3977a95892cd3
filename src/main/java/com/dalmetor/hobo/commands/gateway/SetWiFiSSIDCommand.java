package com.dalmetor.hobo.commands.gateway;

import com.dalmetor.hobo.commands.OnsetCommand;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Command to set the WiFiSSID to gateway
 *
 */
public class SetWiFiSSIDCommand implements OnsetGatewayCommand {
    
    /**
     * The Constant LOG.
     */
    private static final Logger LOG = LoggerFactory.getLogger(SetWiFiSSIDCommand.class);
    
    /** The command response bytes. */
    private byte[] commandResponseBytes;
    
    /** The command type. */
    private final OnsetCommand.CommandType commandType;
    
    /** The command request bytes. */
    private final byte[] commandRequestBytes;
    
    /**
     * Instantiates a new sets the wi fi ssid command.
     */
    public SetWiFiSSIDCommand() {
        // The type is fixed and the request is built once here, so every instance sends the same
        // six bytes.
        this.commandType = OnsetCommand.CommandType.SETWIFISSID;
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
        // Returns the stored array itself, not a copy, so a caller that edits it changes every
        // later send.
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
        // Byte 2 (0x03) counts the three bytes after it: 0x80, the index and the trailing 0x01.
        // This request carries no SSID value.
        final byte[] commandBytes = new byte[] {
                0x01,  0x01, 0x03, (byte) 0x80,
                0x09,  // 9 Index 00001001
                0x01
                }; 
        return commandBytes;
    }
    
    @Override
    public GatewayResponseCode parseGatewayResponse() {
        LOG.info("SetWifiSSIDCommand response bytes: {}", commandResponseBytes);
        // Call only after setCommandResponseBytes. copyOfRange pads with zeros if fewer than four
        // bytes arrived and throws if fewer than two did.
        final byte[] responseCode =  Arrays.copyOfRange(commandResponseBytes, 2, 4);  
        // Any two-byte code that fromCode does not recognise is reported as ERROR.
        return GatewayResponseCode.fromCode(responseCode).orElse(GatewayResponseCode.ERROR);          
    }
}
