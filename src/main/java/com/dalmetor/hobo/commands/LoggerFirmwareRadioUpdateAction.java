/*
 * Drives a radio firmware update through a queue of device commands. initialize loads the image,
 * pads it, computes its CRC16 and builds the whole command sequence up front. The caller then
 * pulls commands with getNextCommand, passes device replies to processResponse and reads progress
 * from getPercentComplete. cancel swaps the queue for a single radio reset. The queue, the sent
 * counter and the canceled flag are shared between these calls, so initialize must run before
 * getNextCommand.
 */
package com.dalmetor.hobo.commands;

import com.dalmetor.hobo.OnsetUtil;
import com.dalmetor.hobo.connect.FWResponse;

import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible for completing the radio firmware update action on the Loggers.
 *
 */
public class LoggerFirmwareRadioUpdateAction implements LoggerFirmwareUpdateAction {

    private static final Logger LOG = LoggerFactory.getLogger(LoggerFirmwareRadioUpdateAction.class);
    private Queue<OnsetCommandWithCharacteristic> firmwareCommands;
    private byte[] theRadioFileBytes;
    private short imageCRC;
    private int commandCount = 0;
    private int commandsSent = 0;
    private boolean canceled = false;
    private final FirmwareUtil fwUtility;
    private String model;

    public LoggerFirmwareRadioUpdateAction(FirmwareUtil fwUtility, String model) {

        this.fwUtility = fwUtility;
        this.model = model;
    }

    @Override
    public double getPercentComplete() {
        // Returns a fraction from 0 to 1. The min holds it at 1 once the appended reset commands
        // push commandsSent past commandCount, e.g. 12 built commands and 13 polled give 12/12 =
        // 1.0. Before initialize, commandCount is 0, so the result is 0.
        return commandCount == 0 ? 0 : (Math.min(commandsSent, commandCount) / (double) commandCount);
    }

    @Override
    public boolean initialize() {
        boolean loaded = true;
        theRadioFileBytes = fwUtility.loadRadioFirmwareFile();
        if (theRadioFileBytes.length != 0) {
            LOG.info("initiateFirmwareRadioUpdate theRadioFileBytes.length PRE-padding: " + theRadioFileBytes.length + ", imageCRC: " + imageCRC);
            // Pads with 0xFF bytes to a multiple of 20, e.g. 1003 bytes gain 17 to reach 1020; the
            // CRC below is taken over the padded bytes, so padding must come first.
            while (theRadioFileBytes.length % 20 != 0) {
                theRadioFileBytes = OnsetUtil.appendBytes(theRadioFileBytes, new byte[]{(byte) 255});
            }
            imageCRC = fwUtility.crc16Compute(theRadioFileBytes);
            LOG.info("initiateFirmwareRadioUpdate theRadioFileBytes.length POST-padding: " + theRadioFileBytes.length);
            LOG.info("initiateFirmwareRadioUpdate imageCRC: " + imageCRC);
            // The queue is rebuilt from the padded image and its CRC, and the counters and cancel
            // flag are reset so progress restarts from zero.
            firmwareCommands = buildRFWUpdateOperationCommands();
            commandCount = firmwareCommands.size();
            commandsSent = 0;
            canceled = false;
        } else {
            LOG.warn("Abort -- could not load FW file");
            loaded = false;
        }
        return loaded;
    }

    /**
     * Order is DFU start, then either length, CRC init and CRC value, or (when
     * OnsetUtil.isUberDevice is true for the model) start arguments and an init packet carrying
     * the CRC, then receipt, image-receive mode, the data writes, validate and activate.
     */
    private Queue<OnsetCommandWithCharacteristic> buildRFWUpdateOperationCommands() {
        Queue<OnsetCommandWithCharacteristic> radioUpdateCommands = new LinkedBlockingQueue<>();

        // Create DFU_START command
        boolean useNewFWProcess = OnsetUtil.isUberDevice(model);
        CommandDFUStart dfuStart = new CommandDFUStart(useNewFWProcess,imageCRC);
        radioUpdateCommands.add(dfuStart);

        if (!useNewFWProcess) {
            // Write the length of the file
            CommandDFUStartValue dfuStartValue = new CommandDFUStartValue(theRadioFileBytes.length);
            radioUpdateCommands.add(dfuStartValue);

            CommandDFUCRCInit dfuCrcInit = new CommandDFUCRCInit();
            radioUpdateCommands.add(dfuCrcInit);

            CommandDFUCRCValue dfuCrcValue = new CommandDFUCRCValue(imageCRC);
            radioUpdateCommands.add(dfuCrcValue);
        } else {
            CommandDFUStartArguments dfuStartArguments = new CommandDFUStartArguments(theRadioFileBytes.length);
            radioUpdateCommands.add(dfuStartArguments);

            CommandDFUINITPKT dfuinitpkt = new CommandDFUINITPKT();
            radioUpdateCommands.add(dfuinitpkt);

            CommandDFUINITPKTArguments dfuinitpktArguments = new CommandDFUINITPKTArguments(imageCRC);
            radioUpdateCommands.add(dfuinitpktArguments);

            CommandDFUINITPKTCOMPLETE dfuinitpktcomplete = new CommandDFUINITPKTCOMPLETE();
            radioUpdateCommands.add(dfuinitpktcomplete);

        }

        CommandDFUReceipt dfuReceipt = new CommandDFUReceipt();
        radioUpdateCommands.add(dfuReceipt);

        // Enter image receive mode
        CommandDFUImgRcv dfuImgRcv = new CommandDFUImgRcv();
        radioUpdateCommands.add(dfuImgRcv);

        int iDataPos = 0;
        // Splits the image into 500-byte writes with a shorter last block, e.g. 1040 bytes give
        // ranges 0-500, 500-1000 and 1000-1040; an image under 500 bytes gives one write.
        int iSubRangeEnd = Math.min(theRadioFileBytes.length, 500);
        long iEndPos = theRadioFileBytes.length;

        int iMinUploadSize = 500;

        while (iDataPos < iEndPos) {
            // Copy the buffer and create a block
            byte[] theData = Arrays.copyOfRange(theRadioFileBytes, iDataPos, iSubRangeEnd);
            CommandDFUWrite dfuWrite = new CommandDFUWrite(theData);
            radioUpdateCommands.add(dfuWrite);

            // Increment
            iDataPos += iMinUploadSize;
            // The min of remaining data or data to upload
            long iLength = Math.min(iEndPos - iDataPos, iMinUploadSize);
            // Check that we are not running over the end
            if ((iDataPos + iLength) > iEndPos) {
                break;
            }
            // End position after this step
            iSubRangeEnd += iLength;

        }
        // VALIDATE
        CommandDFUValidate dfuValidate = new CommandDFUValidate();
        radioUpdateCommands.add(dfuValidate);

        // ACTIVATE
        CommandDFUActivate dfuActivate = new CommandDFUActivate();
        radioUpdateCommands.add(dfuActivate);

        return radioUpdateCommands;
    }

    @Override
    public void cancel() {
        // Only the first call acts: it drops unsent commands, leaves one radio reset, and the
        // canceled flag then stops commandsSent from advancing.
        if (!canceled) {
            Queue<OnsetCommandWithCharacteristic> radioUpdateCommands = new LinkedBlockingQueue<>();
            radioUpdateCommands.add(new CommandRadioResetDevice());
            firmwareCommands = radioUpdateCommands;
            canceled = true;
        }
    }

    @Override
    public OnsetCommandWithCharacteristic getNextCommand() {
        OnsetCommandWithCharacteristic nextCommand = firmwareCommands.poll();
        if (nextCommand != null && !canceled) {
            commandsSent++;
        }
        // Refilling with a reset whenever the queue empties means that once the sequence is used
        // up, or after cancel, every further call returns a reset command rather than null.
        if (firmwareCommands.size() == 0) {
            LOG.debug("getNextCommand sized = 0, resetting device");
            firmwareCommands.add(new CommandRadioResetDevice());
        }
        return nextCommand;
    }

    public FWResponse processResponse(byte[] value) {
        // Byte 0 is the response code; for code 16, byte 1 is the echoed command and byte 2 the
        // status.
        byte[] responseBytes = Arrays.copyOfRange(value, 0, 2);
        byte responseCode = responseBytes[0];
        FWResponse response;
        // Response code 16 carries a command echo and a status
        if (responseCode == 16) {
            byte[] echoBytes = Arrays.copyOfRange(value, 1, 3);
            byte commandEcho = echoBytes[0];

            byte[] statusBytes = Arrays.copyOfRange(value, 2, 4);
            byte status = statusBytes[0];

            LOG.info("processResponse Response: " + responseCode + ", Command Echo: " + commandEcho + ", Status: " + status);
            // The status byte is used as a 1-based position in FWResponseStatusCode, so status 1
            // maps to the first constant.
            response = new FWResponse(responseCode, commandEcho, FWResponse.FWResponseStatusCode.values()[status - 1]);
        } else {
            // Any other code is reported as DFU_SUCCESS with an echo of 0.
            response = new FWResponse(responseCode, (byte) 0, FWResponse.FWResponseStatusCode.DFU_SUCCESS);
        }

        return response;
    }

}
