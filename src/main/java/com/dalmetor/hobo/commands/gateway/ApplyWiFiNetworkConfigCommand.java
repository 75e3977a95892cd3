package com.dalmetor.hobo.commands.gateway;

import com.dalmetor.hobo.commands.OnsetCommand;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* Gateway only commands!
*
*/
public class ApplyWiFiNetworkConfigCommand implements OnsetGatewayCommand {
	
	/***** LOGGER */
	private static final Logger LOG = LoggerFactory.getLogger(ApplyWiFiNetworkConfigCommand.class);
	
	/***** INSTANCE VARIABLES */
	private final OnsetCommand.CommandType commandType;
	
	private final byte [] commandRequestBytes;
	
	// Placeholder for the gateway response bytes!
	private byte [] commandResponseBytes;
	
	/***** CONSTRUCTOR */
	public ApplyWiFiNetworkConfigCommand(){
	    this.commandType = OnsetCommand.CommandType.APPLYWIFINETWORKCONFIG;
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
	*      1-byte == Logger Command number (0x0B)
	*/
	private byte [] buildRequestCommand(){
	    // This is the same fixed 5-byte frame as other payload-free commands; only command number
	    // 0x0B differs.
	    return new byte [] {0x01, 0x01, 0x02, (byte) 0x80, 0x0B};
	}
	
	@Override
	public GatewayResponseCode parseGatewayResponse(){
	    LOG.info("ApplyNetworkConfigCommand response bytes: {}", commandResponseBytes);
	    
	    // The response code is bytes 2-3, and unrecognised codes become ERROR. Response bytes must
	    // be set beforehand, and missing trailing bytes are zero-filled.
	    final byte [] bytes = Arrays.copyOfRange(commandResponseBytes, 2, 4);        
	    return GatewayResponseCode.fromCode(bytes).orElse(GatewayResponseCode.ERROR);
	}
	
	}
