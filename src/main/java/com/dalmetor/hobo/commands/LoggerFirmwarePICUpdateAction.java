/*
 * Drives a PIC firmware update as a queue of commands the caller drains one at a time. initialize
 * loads the image, pads it, takes its CRC16 and fills the queue in order: device query, one
 * program command per 1000-byte chunk, completion, verification against the CRC, reset and
 * clear-read. Progress is measured against the queue size recorded at initialize. cancel swaps
 * whatever remains for just reset and clear-read. The two process methods check the device's
 * replies to the program and verify steps.
 */
package com.dalmetor.hobo.commands;

import com.dalmetor.hobo.OnsetUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggerFirmwarePICUpdateAction {

    private final FirmwareUtil fwUtility;
    private Queue<OnsetCommandWithCharacteristic> firmwareCommands;
    private byte[] thePICFileBytes;
    private short imageCRC;
    private int commandCount = 0;
    private boolean canceled = false;

    private static final Logger LOG = LoggerFactory.getLogger(LoggerFirmwarePICUpdateAction.class);

    public LoggerFirmwarePICUpdateAction(FirmwareUtil fwUtility) {
        this.fwUtility = fwUtility;
        firmwareCommands = new LinkedBlockingQueue<>();
    }

    public double getPercentComplete() {
        // Counts drained commands against the total set by initialize, e.g. 10 queued with 3 left
        // gives 0.7; gives 0.0 before any initialize.
        return commandCount == 0 ? 0.0 : (double) (commandCount - firmwareCommands.size()) / commandCount;
    }

    public boolean initialize() {
        boolean result = true;

        thePICFileBytes = fwUtility.loadPICFirmwareFile();

        // An empty image reports failure and leaves the queue and counters as they were.
        if (thePICFileBytes.length == 0) {
            result = false;
        } else {
            LOG.info("initiateFirmwarePICUpdate thePICFileBytes.length PRE-padding: " + thePICFileBytes.length + ", imageCRC: " + imageCRC);

            // pad the file with 0xFF until the length is divisible by 20
            final int MAX_BLOCK_LENGTH = 20;
            // Appends one 0xFF byte per pass, e.g. a 2005-byte image grows to 2020 bytes.
            while (thePICFileBytes.length % MAX_BLOCK_LENGTH != 0) {
                thePICFileBytes = OnsetUtil.appendBytes(thePICFileBytes, new byte[]{-1});
            }
            // The CRC covers the padded image, so it must follow the padding and come before the
            // queue is built, because the verify command carries it.
            imageCRC = fwUtility.crc16Compute(thePICFileBytes);

            LOG.info("initiateFirmwarePICUpdate thePICFileBytes.length POST-padding: " + thePICFileBytes.length);
            LOG.info("initiateFirmwarePICUpdate imageCRC: " + imageCRC);

            firmwareCommands = buildPICUpdateOperationCommands();
            // Resets the flag so that cancel takes effect again after an earlier cancel.
            canceled = false;
            commandCount = firmwareCommands.size();
        }

        return result;
    }

    /**
     * Relies on thePICFileBytes and imageCRC having been set by initialize.
     */
    private Queue<OnsetCommandWithCharacteristic> buildPICUpdateOperationCommands() {
        Queue<OnsetCommandWithCharacteristic> picUpdateCommands = new LinkedBlockingQueue<>();

        CommandPIC_DFUQueryDevice pdfuQueryDevice = new CommandPIC_DFUQueryDevice();
        picUpdateCommands.add(pdfuQueryDevice);

        final int MAX_BLOCK_LENGTH = 1000;
        int iDataPos = 0;
        int iSubRangeEnd = Math.min(thePICFileBytes.length, MAX_BLOCK_LENGTH);
        long iEndPos = thePICFileBytes.length;

        // Each pass copies [iDataPos, iSubRangeEnd); e.g. 2500 bytes give chunks of 1000, 1000 and
        // 500, after which iDataPos reaches 3000 and the loop ends.
        while (iDataPos < iEndPos) {
            byte[] theData = Arrays.copyOfRange(thePICFileBytes, iDataPos, iSubRangeEnd);
            picUpdateCommands.add(new CommandPIC_DFUProgDev(theData));

            iDataPos += MAX_BLOCK_LENGTH;

            long iLength = Math.min(iEndPos - iDataPos, MAX_BLOCK_LENGTH);

            if (iDataPos + iLength > iEndPos) {
                break;
            }

            iSubRangeEnd += iLength;
        }

        CommandPIC_DFUProgComplete pdfuProgComplete = new CommandPIC_DFUProgComplete();
        picUpdateCommands.add(pdfuProgComplete);

        CommandPIC_DFUVerifyProgram pdfuVerifyProgram = new CommandPIC_DFUVerifyProgram(imageCRC);
        picUpdateCommands.add(pdfuVerifyProgram);

        CommandPIC_DFUResetDevice pdfuResetDevice = new CommandPIC_DFUResetDevice();
        picUpdateCommands.add(pdfuResetDevice);

        CommandClrRead clearRead = new CommandClrRead();
        picUpdateCommands.add(clearRead);

        return picUpdateCommands;
    }

    public OnsetCommandWithCharacteristic getNextCommand() {
        // Returns null once the queue is empty.
        return firmwareCommands.poll();
    }

    public boolean processVerifyProgramResponse(byte[] response) {
        boolean result;

        // The first byte is the response code and the second the status; success means a status of
        // 0.
        byte responseCode = Arrays.copyOfRange(response, 0, 2)[0];
        byte status = Arrays.copyOfRange(response, 1, 3)[0];

        LOG.info("processVerifyProgramResponse Response: " + responseCode + ", Status: " + status);

        result = status == 0;

        return result;
    }

    public boolean processProgramDeviceResponse(byte[] response) {
        boolean result = false;

        byte responseCode = Arrays.copyOfRange(response, 0, 2)[0];

        if(responseCode != 0x05) {
            LOG.warn("Unexpected response. Ignoring.");
        } else {
            // Bytes 1 to 4 form a little-endian int, unlike the big-endian header values; it is
            // only logged, and any reply starting with 0x05 counts as success.
            byte[] valueBytes = Arrays.copyOfRange(response, 1, 5);

            ByteBuffer bb = ByteBuffer.wrap(valueBytes).order(ByteOrder.LITTLE_ENDIAN);
            LOG.info("processProgramDeviceResponse Response: " + responseCode + ", Value: " + bb.getInt());

            result = true;
        }

        return result;
    }

    public void cancel() {
        // Only the first call after initialize acts: pending program commands are dropped and only
        // reset and clear-read remain.
        if (!canceled) {
            Queue<OnsetCommandWithCharacteristic> picUpdateCommands = new LinkedBlockingQueue<>();
            CommandPIC_DFUResetDevice pdfuResetDevice = new CommandPIC_DFUResetDevice();

            picUpdateCommands.add(pdfuResetDevice);

            CommandClrRead clearRead = new CommandClrRead();
            picUpdateCommands.add(clearRead);

            firmwareCommands = picUpdateCommands;
            canceled = true;
        }
    }
}
