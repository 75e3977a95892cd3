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
 * The SetSubnet command. Gateways that report a firmware version take the mask as
 * raw bytes; older firmware takes it as a string.
 *
 */
public class SetSubnetCommand implements OnsetGatewayCommand {
    
    /** The Constant LOG. */
    private static final Logger LOG = LoggerFactory.getLogger(SetSubnetCommand.class);
    
    /**
     * Set only in the constructor and read by both request builders.
     */
    private String subnet;
    
    /** The command response bytes. */
    private byte[] commandResponseBytes;
    
    /** The command type. */
    private final OnsetCommand.CommandType commandType;
    
    /** The command request bytes. */
    private final byte[] commandRequestBytes;
    
    /**
     * Instantiates a new sets the Gateway Subnet command.
     *
     * @param subnet the subnet
     * @param gatewayStatus the gateway status
     */
    public SetSubnetCommand(String subnet, GatewayStatus gatewayStatus) {
        // Must be assigned before buildRequestCommand runs, because both builders read this field.
        this.subnet = subnet;
        this.commandType = OnsetCommand.CommandType.SETSUBNETMASK;
        this.commandRequestBytes = buildRequestCommand(gatewayStatus);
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
     * @see com.dalmetor.hobo.commands.OnsetCommand#setCommandResponseBytes(byte[])
     */
    @Override
    public void setCommandResponseBytes(byte[] commandResponseBytes) {
        this.commandResponseBytes = commandResponseBytes;        
    }
    
    /* (non-Javadoc)
     * @see com.dalmetor.hobo.commands.OnsetCommand#getCommandResponseBytes()
     */
    @Override
    public byte[] getCommandResponseBytes() {
        return commandResponseBytes;
    }
    
    /**
     * Builds the request command.
     *
     * @param gatewayStatus the gateway status
     * @return the byte[]
     */
    private byte[] buildRequestCommand(GatewayStatus gatewayStatus) {
        // Only whether a firmware version is present matters here, not its value. If the mask
        // cannot be turned into bytes, the string format below is used, so the constructor never
        // throws UnknownHostException.
        if (gatewayStatus.firmwareVersion().isPresent()) {
            LOG.trace("Firmware version present, building byte based IP comand");
            try { 
                // Firmware reports a version, use the byte based command format
                return buildByteBasedRequestCommand();
            } catch (UnknownHostException ex) {
                LOG.warn("Unable to parse IP Address into bytes, using old command format!", ex);
            }
        }
        // Otherwise use the older command format 
        final byte[] subnetBytes = subnet.getBytes(Charset.forName("UTF-8"));
        // Two-byte big-endian length of the UTF-8 text. For example, 13 bytes gives 0x00 0x0D.
        final byte[] lengthOfSubnet = ByteBuffer.allocate(2).putShort((short) subnetBytes.length).order(ByteOrder.BIG_ENDIAN).array();
       
        final byte[] commandBytes = new byte[7];
        final int lengthOfPayload = subnetBytes.length + 4; // 2 for Length 2 for Width
        
        commandBytes[0] = 0x01;
        commandBytes[1] = 0x01; // To set Gateway Parameter
        commandBytes[2] = (byte) lengthOfPayload; // Length of the settings
        commandBytes[3] = (byte) 0x80;   // Request Command send to Gateway
        commandBytes[4] = (byte) 0x03;   // 3 Index 0000 0011
        commandBytes[5] = lengthOfSubnet[0]; // Length of Subnet address
        commandBytes[6] = lengthOfSubnet[1];
        
        // need to build a byte array to put the pieces together
        final byte[] payload = new byte[commandBytes.length + subnetBytes.length];
        System.arraycopy(commandBytes, 0, payload, 0, commandBytes.length);
        System.arraycopy(subnetBytes, 0, payload, commandBytes.length, subnetBytes.length);
        return payload;
    }
    
    /**
     * Build the byte based request command.
     *
     * @return the byte[]
     * @throws UnknownHostException if the IP address can't be parsed
     */
    private byte[] buildByteBasedRequestCommand() throws UnknownHostException {
        // Five header bytes followed by four mask bytes. Byte 2 (0x06) counts the 0x80, the index
        // and the four mask bytes.
        final byte[] commandBytes = new byte[9];
        commandBytes[0] = 0x01;
        commandBytes[1] = 0x01; // To set Gateway Parameter
        commandBytes[2] = 0x06; // Length of the settings
        commandBytes[3] = (byte) 0x80;   // Request Command send to Gateway
        // The string format uses index 0x03 for this command; this format uses 0x23.
        commandBytes[4] = (byte) 0x23;   // 35 Index 0010 0011
        // getByName parses the dotted mask like an address. A value it cannot parse or resolve
        // throws UnknownHostException, and the caller falls back to the string format.
        final byte[] ipBytes = InetAddress.getByName(subnet).getAddress();
        if (ipBytes.length != commandBytes.length - 5) {
            // Only four-byte masks fit this format; others use the string format.
            throw new UnknownHostException("Not a four-byte mask: " + subnet);
        }
        System.arraycopy(ipBytes, 0, commandBytes, 5, ipBytes.length);
        return commandBytes;
    }
    
    @Override
    public GatewayResponseCode parseGatewayResponse() {
        LOG.info("SetSubnetCommand response bytes: {}", commandResponseBytes);
        // Call only after setCommandResponseBytes. The code is bytes 2 and 3. copyOfRange pads
        // with zeros if fewer than four bytes arrived and throws if fewer than two did. Unknown
        // codes become ERROR.
        final byte[] responseCode =  Arrays.copyOfRange(commandResponseBytes, 2, 4);        
        return GatewayResponseCode.fromCode(responseCode).orElse(GatewayResponseCode.ERROR);          
    }
}
