package com.dalmetor.hobo.commands;

import com.google.common.primitives.UnsignedBytes;
import com.dalmetor.hobo.OnsetUtil;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class will process a command's response data and validate packet integrity. Once the command has met the entirety
 * of the response payload it will set the private variable commandComplete.
 */
public class OnsetCommandProcessor {

    private static final Logger LOG = LoggerFactory.getLogger(OnsetCommandProcessor.class);
    private static final int FIFTEEN_BITS = 0x7FFF; //The Maximum value of 15 bits or Less is 32767

    private final OnsetCommand theCommand;
    private boolean commandComplete;
    private int repsonseLength;
    private byte[] fullResponseBytes;
    private int packetTracker;

    public OnsetCommandProcessor(final OnsetCommand theCommand) {
        this.theCommand = theCommand;
        commandComplete = false;
        repsonseLength = 0;
        fullResponseBytes = new byte[0];
        packetTracker = 0;
    }

    /**
     * Handles one packet, read from the command's current response bytes. The layout is: packet
     * number; total packet count on packet 1; payload size on the last packet; on packet 1, the
     * command, optional sub-command and status bytes; then the payload.
     */
    public void processCommandResponse() {
        final byte[] theResponse = theCommand.getCommandResponseBytes();
        byte iOffset = 0;

        final byte iXValue = Arrays.copyOfRange(theResponse, iOffset, 2)[0];
        final short iXValue16;

        // A flagged number spans two little-endian bytes masked to 15 bits, (b0 | b1 << 8) &
        // 0x7FFF. An unflagged number is the single byte.
        if (OnsetUtil.isBitSet(iXValue, 8)) {
            final byte[] xValueByte = Arrays.copyOfRange(theResponse, iOffset, 2);
            iXValue16 = (short) ((UnsignedBytes.toInt(xValueByte[0]) | UnsignedBytes.toInt(xValueByte[1]) << 8) & FIFTEEN_BITS);

            iOffset = 2;
        } else {
            iXValue16 = iXValue;
            iOffset = 1;
        }
        if (iXValue16 == 1) {
            final byte iYValue = Arrays.copyOfRange(theResponse, iOffset, (iOffset + 2))[0];
            final short iYValue16;

            if (OnsetUtil.isBitSet(iYValue, 8)) {
                final byte[] yValueByte = Arrays.copyOfRange(theResponse, iOffset, (iOffset + 2));
                iYValue16 = (short) ((UnsignedBytes.toInt(yValueByte[0]) | UnsignedBytes.toInt(yValueByte[1]) << 8) & FIFTEEN_BITS);
                iOffset += 2;
            } else {
                iYValue16 = iYValue;
                iOffset += 1;
            }
            repsonseLength = iYValue16;
        }

        //MAX 20 Byte MTU Size
        final short iPayloadSize16;
        // The count is read before this check, so a one-packet response, being both first and
        // last, takes this branch and reads an explicit size.
        if (iXValue16 == repsonseLength) {     // last expected packet

            final byte iPayloadSize = Arrays.copyOfRange(theResponse, iOffset, (iOffset + 2))[0];

            if (OnsetUtil.isBitSet(iPayloadSize, 8)) {
                final byte[] sizeValueByte = Arrays.copyOfRange(theResponse, iOffset, (iOffset + 2));
                iPayloadSize16 = (short) ((UnsignedBytes.toInt(sizeValueByte[0]) | UnsignedBytes.toInt(sizeValueByte[1]) << 8) & FIFTEEN_BITS);
                iOffset += 2;
            } else {
                iPayloadSize16 = iPayloadSize;
                iOffset += 1;
            }
        } else if (iXValue16 == 1) {             // first packet
            // For example, with a one-byte number and a one-byte count: 20 - (2 + 3) = 15 payload
            // bytes.
            iPayloadSize16 = (short) (20 - (iOffset + 3));   // 20 bytes mtu... remaining after the header read so far and the cmd, sub cmd and status bytes
        } else {                          // 2nd or later packet, but not last packet
            // For example, with a one-byte number: 20 - 1 = 19 payload bytes.
            iPayloadSize16 = (short) (20 - iOffset); // remaining after the packet number bytes
        }

        if (iXValue16 == 1) {
            final byte iCmdByte = Arrays.copyOfRange(theResponse, iOffset, (iOffset + 2))[0];
            iOffset += 1;
            // Commands 6 and 7 carry no sub-command byte.
            if (iCmdByte != 7 && iCmdByte != 6) {
                // sub command byte, skipped
                final byte iSubCmdByte = Arrays.copyOfRange(theResponse, iOffset, (iOffset + 2))[0];
                iOffset += 1;
            }

            // status byte
            final byte iStatusByte = Arrays.copyOfRange(theResponse, iOffset, (iOffset + 2))[0];
            iOffset += 1;

            // A nonzero status drops the packet. Nothing is appended, and neither packetTracker
            // nor commandComplete changes.
            if (iStatusByte != 0) {
                LOG.warn("OCP: iStatusByte != 0");
                return;
            } else {
                packetTracker = iXValue;
            }

        } else {
            //check to see if we missed a packet entirely
            if (packetTracker + 1 != iXValue16) {
                LOG.warn("OCP: Encountered Unexpected Packet");
                return;
            }
            packetTracker = iXValue16;
        }

        // the rest of the payload
        if (iPayloadSize16 > 0) {
            // copyOfRange pads with zeros when the packet is shorter than the stated size.
            final byte[] payloadBytes = Arrays.copyOfRange(theResponse, iOffset, iOffset + iPayloadSize16);
            fullResponseBytes = OnsetUtil.appendBytes(fullResponseBytes, payloadBytes);
        }

        //End of Packet loop
        if (iXValue16 == repsonseLength) {
            theCommand.setCommandResponseBytes(fullResponseBytes);
            commandComplete = true;
            fullResponseBytes = new byte[0];
        } else {
            commandComplete = false;
        }
    }

    public boolean isCommandComplete() {
        return commandComplete;
    }

}
