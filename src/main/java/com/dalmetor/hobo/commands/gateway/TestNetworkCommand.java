package com.dalmetor.hobo.commands.gateway;

import com.dalmetor.hobo.OnsetUtil;
import com.dalmetor.hobo.commands.OnsetCommand;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Command to test the network configuration of a gateway
 *
 */
public class TestNetworkCommand implements OnsetCommand {

    /**
     * The Constant LOG.
     */
    private static final Logger LOG = LoggerFactory.getLogger(TestNetworkCommand.class);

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
     * Instantiates a new test network command.
     */
    public TestNetworkCommand() {
        this.commandType = OnsetCommand.CommandType.TESTNETWORK;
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
     * @return the command as bytes
     */
    private byte[] buildRequestCommand() {
        // Byte 2 (0x02) counts only the 0x80 and the index that follow it, with no trailing value
        // byte.
        final byte[] commandBytes = new byte[]{
                0x01, 0x01, 0x02, (byte) 0x80,
                0x07 // 7 Index 00000111

        };
        return commandBytes;
    }

    /**
     * Parses the gateway response.
     *
     * @return true, if test was a success
     */
    public boolean parseResponse() {
        // Call only after setCommandResponseBytes. Unlike the gateway commands, this returns a
        // plain boolean rather than a GatewayResponseCode.
        LOG.info("TestNetworkCommand response bytes: {}", OnsetUtil.bytesToHex(commandResponseBytes));
        // Success means byte 3 is zero, and no other byte is checked. A response shorter than four
        // bytes throws ArrayIndexOutOfBoundsException.
        return commandResponseBytes[3] == 0;
    }
}
