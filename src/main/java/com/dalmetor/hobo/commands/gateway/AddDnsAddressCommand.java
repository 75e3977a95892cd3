package com.dalmetor.hobo.commands.gateway;

import com.dalmetor.hobo.GatewayStatus;
import com.dalmetor.hobo.commands.OnsetCommand;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gateway only commands!
 *
 */
public class AddDnsAddressCommand implements OnsetGatewayCommand {
    
    /***** LOGGER */
    private static final Logger LOG = LoggerFactory.getLogger(AddDnsAddressCommand.class);


    /***** INSTANCE VARIABLES */
    // Setup these variables via construction
    private String dnsAddress;
    
    private final OnsetCommand.CommandType commandType;
    
    private final byte [] commandRequestBytes;
    
    // Placeholder for the gateway response bytes!
    private byte [] commandResponseBytes;

    /***** CONSTRUCTOR */
    public AddDnsAddressCommand(String dnsAddress, GatewayStatus gatewayStatus){
        // dnsAddress must be assigned before buildRequestCommand runs because both builders read
        // this field. Moving this line after the next would build from a null address.
        this.dnsAddress = dnsAddress;
        this.commandType = OnsetCommand.CommandType.ADDDNSADDRESS;
        this.commandRequestBytes = buildRequestCommand(gatewayStatus);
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
     *      1-byte == HE Message packet length
     *      1-byte == command extension (0x80)
     *      1-byte == Logger Command number (0x05)
     *      2-bytes == String length of the DNS Address, big endian
     *      X-bytes == String bytes of the dnsAddress 
     * 
     * When the gateway reports a firmware version, the address is sent as raw IP bytes instead,
     * falling back to this string format if the address can't be parsed.
     */
    private byte [] buildRequestCommand(GatewayStatus gatewayStatus){

        // The raw-IP form is tried only when a firmware version is present. An
        // UnknownHostException falls through to the string form below, so an unparseable address
        // still yields a string frame.
        if (gatewayStatus.firmwareVersion().isPresent()) {
        	LOG.trace("Firmware version present, building byte based IP comand");
    		try {
				return buildByteBasedRequestCommand();
			} catch (UnknownHostException ex) {
				LOG.warn("Unable to parse IP Address into bytes, using old command format!", ex);
			}
        }
        
        byte [] dnsAddressStringBytes = dnsAddress.getBytes(Charset.forName("UTF-8"));
        
        // Length of the address string, big endian ( network order )
        
        byte [] dnsAddressStringLengthBytes = ByteBuffer.allocate(2).putShort((short)dnsAddressStringBytes.length).order(ByteOrder.BIG_ENDIAN).array();
        
        byte [] tempBytes = new byte [7];
        
        // Packet length sent in the header: command extension (2) + string length (2) + string bytes
        int packetSize = 2 + 2 + dnsAddressStringBytes.length;
        
        // HE Frame Type (2 bytes )
        tempBytes[0] = 0x01;
        tempBytes[1] = 0x01;
        // HE Packet Length ( single byte )
        tempBytes[2] = (byte) packetSize;
        
        // Command Extension Rule
        tempBytes[3] = (byte) 0x80;
        // Command Number
        tempBytes[4] = (byte) 0x05;
        
        // Copy the bytes into the array ( 5 & 6 )
        System.arraycopy(dnsAddressStringLengthBytes, 0, tempBytes, 5, dnsAddressStringLengthBytes.length);
        
        // The 7 header bytes are followed by the string bytes. For example, an 8-byte address
        // string gives packetSize 12, length bytes 0x00 0x08 and a 15-byte command.
        byte [] fullCommand = new byte [ tempBytes.length + dnsAddressStringBytes.length ];
        
        // Copy the first 7 bytes into this new array
        System.arraycopy(tempBytes, 0, fullCommand, 0, tempBytes.length);
        
        // Copy the rest of the full dnsAddress into the bytes: Copy into fullCommand, starting at the last field, copy all of dnsAddressStringBytes,
        //    starting at index 0 and copy the full length
        System.arraycopy(dnsAddressStringBytes, 0, fullCommand, tempBytes.length, dnsAddressStringBytes.length);
        
        return fullCommand;
    }
    
    private byte [] buildByteBasedRequestCommand() throws UnknownHostException {
        // 5 header bytes + 4 IP address bytes
        final byte [] tempBytes = new byte [9];
        
        tempBytes[0] = 0x01;
        tempBytes[1] = 0x01;
        // 0x06 counts the extension and command number bytes (2) plus the 4 address bytes.
        tempBytes[2] = 0x06;
        tempBytes[3] = (byte) 0x80;
        // Command number 0x25 marks the raw-IP form, in place of 0x05 used by the string form.
        tempBytes[4] = 0x25;
        
        // getByName may resolve a host name, and a failure reaches the fallback as
        // UnknownHostException. Only a 4-byte IPv4 result fits this 9-byte frame; any other result
        // is reported the same way so the string form is used.
        final byte [] ipBytes = InetAddress.getByName(dnsAddress).getAddress();
        if (ipBytes.length != 4) {
            throw new UnknownHostException("Not an IPv4 address: " + dnsAddress);
        }
        
        System.arraycopy(ipBytes, 0, tempBytes, 5, ipBytes.length);
        
        return tempBytes;
    }
    
    @Override
    public GatewayResponseCode parseGatewayResponse(){
        
        LOG.info("AddDnsAddressCommand response bytes: {}", commandResponseBytes);
        
        // The response code is bytes 2-3, and codes fromCode does not recognise become ERROR.
        // setCommandResponseBytes must run first, and copyOfRange zero-fills positions past the
        // end.
        final byte [] bytes = Arrays.copyOfRange(commandResponseBytes, 2, 4);        
        return GatewayResponseCode.fromCode(bytes).orElse(GatewayResponseCode.ERROR);
    }
    
}
