/*
 * Builds the fixed gateway status request and decodes the gateway's reply into a
 * GatewayStatus.Builder. The caller sends getCommandRequestBytes, stores the reply with
 * setCommandResponseBytes, and only then calls processGatewayResponse. That method reads fixed
 * big-endian offsets and, when the reply is long enough, a length-prefixed firmware string.
 */
package com.dalmetor.hobo.commands.gateway;

import com.dalmetor.hobo.GatewayAdvertisement;
import com.dalmetor.hobo.GatewayStatus;
import com.dalmetor.hobo.OnsetUtil;
import com.dalmetor.hobo.commands.OnsetCommand;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import java8.util.Optional;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CommandGatewayStatus implements OnsetCommand {
    private static final Logger LOG = LoggerFactory.getLogger(CommandGatewayStatus.class);

    private final CommandType commandType = CommandType.GATEWAYSTATUS;
    private final byte[] commandRequestBytes;
    private byte[] commandResponseBytes;

    public CommandGatewayStatus() {
        commandRequestBytes = this.buildRequestCommand();
    }

    @Override
    public CommandType getCommandType() {
        return commandType;
    }

    @Override
    public byte[] getCommandRequestBytes() {
        return commandRequestBytes;
    }

    @Override
    public void setCommandResponseBytes(byte[] bytes) {
        commandResponseBytes = bytes;
    }

    @Override
    public byte[] getCommandResponseBytes() {
        return commandResponseBytes;
    }

    private byte[] buildRequestCommand() {
        // The array is 11 bytes but only indexes 0 to 4 are set. The length byte 0x02 counts the
        // two bytes from index 3, so the six trailing bytes stay zero.
        byte[] commandBytes = new byte[11];
        commandBytes[0] = 0x01;
        // type
        commandBytes[1] = (byte) 0x01;
        // length of payload
        commandBytes[2] = (byte) 0x02;
        commandBytes[3] = (byte) 0x80;
        // Status command
        commandBytes[4] = (byte) 0x19;
        return commandBytes;
    }

    /**
     * Needs a reply of at least 17 bytes. Byte 4 packs flags: bit 0 is configured, bit 1 is
     * running, and the bits from 2 up index NetworkState. Because byte 4 is sign-extended before
     * the shift, its top bit must be clear. For example, 0x07 gives configured, running and
     * network state 1. Bytes 5-8 and 9-12 are signed seconds added to PROTOBUF_TIMESTAMP_DATE.
     * Bytes 13-14 are the logger count, and bytes 15-16 are an ordinal into
     * GatewayStatusIdentifier.
     */
    public GatewayStatus.Builder processGatewayResponse() {
        byte[] fullStatus = Arrays.copyOfRange(commandResponseBytes, 2, 4);
        LOG.trace("Status: {}; Response: {}", OnsetUtil.bytesToHex(new byte[]{fullStatus[0]}), OnsetUtil.bytesToHex(commandResponseBytes));
        DateTime lastLoggerOffload = OnsetUtil.PROTOBUF_TIMESTAMP_DATE.plusSeconds(ByteBuffer.wrap(commandResponseBytes, 5, 4).getInt());
        DateTime lastITCContact = OnsetUtil.PROTOBUF_TIMESTAMP_DATE.plusSeconds(ByteBuffer.wrap(commandResponseBytes, 9, 4).getInt());

        short numberLoggersInRange = ByteBuffer.wrap(commandResponseBytes, 13, 2).getShort();
        GatewayStatus.GatewayStatusIdentifier statusCode = GatewayStatus.GatewayStatusIdentifier.values()[ByteBuffer.wrap(commandResponseBytes, 15, 2).getShort()];
        Optional<String> firmwareVersion = parseFirmwareVersion();
        return new GatewayStatus.Builder()
                .configured(OnsetUtil.isBitSet(commandResponseBytes[4], 0))
                .running(OnsetUtil.isBitSet(commandResponseBytes[4], 1))
                .networkState(GatewayAdvertisement.NetworkState.values()[(commandResponseBytes[4]) >> 2])
                .lastLoggerOffload(lastLoggerOffload)
                .lastITCContact(lastITCContact)
                .numberLoggersInRange(numberLoggersInRange)
                .status(statusCode)
                .firmwareVersion(firmwareVersion);
    }

    /**
     * Bytes 17-18 give the firmware string length, and the string starts at byte 19. A reply
     * shorter than 19 bytes yields empty. If the length runs past the end of the reply,
     * copyOfRange pads with zero bytes, and those end up in the string.
     */
    private Optional<String> parseFirmwareVersion() {
        Optional<String> firmwareVersion;
        if (commandResponseBytes.length < 19) {
            firmwareVersion = Optional.empty();
        } else {
            try {
                short firmwareVersionLength = ByteBuffer.wrap(commandResponseBytes, 17, 2).getShort();
                byte[] firmwareVersionBytes = Arrays.copyOfRange(commandResponseBytes, 19, 19 + firmwareVersionLength);
                String fwVersion = new String(firmwareVersionBytes, "UTF-8");
                firmwareVersion = Optional.of(fwVersion);
            } catch (UnsupportedEncodingException ex) {
                LOG.warn("Unable to parse firmware version.", ex);
                firmwareVersion = Optional.empty();
            }
        }
        return firmwareVersion;
    }

}
