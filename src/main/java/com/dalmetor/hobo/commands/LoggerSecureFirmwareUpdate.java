/*
 * Runs a secure firmware update of a DAT init file and a BIN image, where each device reply
 * decides the next commands. initialize queues only the DAT create, PRN setting, write and
 * checksum. processResponse checks the reported offset and CRC32 against the local file, then
 * appends either the next write of the current object or, after a checksum reply, an execute plus
 * the next BIN object of up to 4096 bytes. sentDat switches both the CRC check and the build path
 * from DAT to BIN, and progress is BIN writes queued over the count calculateNumberOfWrites
 * precomputes.
 */
package com.dalmetor.hobo.commands;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.CRC32;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible for completing the secure firmware update action on the Loggers.
 *
 */
public class LoggerSecureFirmwareUpdate implements LoggerFirmwareUpdateAction {

    private static final Logger LOG = LoggerFactory.getLogger(LoggerSecureFirmwareUpdate.class);
    /**
     * volatile so that a queue swapped in by cancel is seen by the thread polling it.
     */
    private volatile Queue<OnsetCommandWithCharacteristic> firmwareCommands;
    private byte[] theBINFileBytes;
    private byte[] theDATFileBytes;
    private int commandCount = 0;
    private boolean canceled = false;
    private boolean sentDat = false;
    private boolean isFWComplete = false;
    private int currentBinOffset = 0;
    /**
     * currentBinOffset is the position inside the current BIN object and currentBinCreateSize that
     * object's size; a write that makes them equal is the object's last.
     */
    private int currentBinCreateSize = 4096;
    private int commandsCompleted = 0;
    private final FirmwareUtil fwUtility;

    public LoggerSecureFirmwareUpdate(FirmwareUtil fwUtility) {
        this.fwUtility = fwUtility;
    }

    @Override
    public double getPercentComplete() {
        return commandCount == 0 ? 0 : ((commandsCompleted / (double) commandCount));
    }

    @Override
    public boolean initialize() {
        boolean loaded = false;
        theDATFileBytes = fwUtility.loadSecureFirmwareFile(FirmwareUtil.SecureFileType.DAT);
        theBINFileBytes = fwUtility.loadSecureFirmwareFile(FirmwareUtil.SecureFileType.BIN);
        if (theDATFileBytes.length != 0 && theBINFileBytes.length != 0) {
            firmwareCommands = buildSecureDatOperationCommands();
            commandCount = (int) calculateNumberOfWrites();
            canceled = false;
            loaded = true;
        } else {
            LOG.warn("Abort -- could not load FW file");
        }
        return loaded;
    }

    private Queue<OnsetCommandWithCharacteristic> buildSecureDatOperationCommands() {
        Queue<OnsetCommandWithCharacteristic> secureUpdateCommands = new LinkedBlockingQueue<>();

        // Create, write and checksum the DAT object
        secureUpdateCommands.add(new CommandSecureCreate(FirmwareUtil.SecureFileType.DAT, theDATFileBytes.length));
        secureUpdateCommands.add(new CommandSecureSetPRN(0));
        secureUpdateCommands.add(new CommandSecureWrite(theDATFileBytes, false));
        secureUpdateCommands.add(new CommandSecureCalcCheckSum());

        return secureUpdateCommands;
    }

    /**
     * The first call executes the DAT, selects BIN with PRN 12 and creates the first object. Later
     * calls execute the object just checksummed and create the next from the reported offset,
     * sized to what is left, e.g. 5000 bytes give objects of 4096 and 904; an offset at the end
     * only sets isFWComplete.
     */
    private void buildSecureBinOperationCommands(int offset) {

        int createSize = 4096;
        int writeSize = 240;

        if (!sentDat) {
            sentDat = true;
            firmwareCommands.add(new CommandSecureExecute());
            firmwareCommands.add(new CommandSecureSelect(FirmwareUtil.SecureFileType.BIN));
            firmwareCommands.add(new CommandSecureSetPRN(12));
            if (createSize > theBINFileBytes.length) {
                createSize = theBINFileBytes.length;
            }
            firmwareCommands.add(new CommandSecureCreate(FirmwareUtil.SecureFileType.BIN, createSize));
            currentBinOffset = 0;
            currentBinCreateSize = createSize;

            createNextWriteCommand(0, Math.min(writeSize, createSize));

        } else {
            firmwareCommands.add(new CommandSecureExecute());
            if (offset < theBINFileBytes.length) {

                if (offset + createSize > theBINFileBytes.length) {
                    createSize = theBINFileBytes.length - offset;
                }

                if (writeSize > createSize) {
                    writeSize = createSize;
                }
                firmwareCommands.add(new CommandSecureCreate(FirmwareUtil.SecureFileType.BIN, createSize));
                currentBinCreateSize = createSize;
                currentBinOffset = 0;

                createNextWriteCommand(offset, writeSize);
            } else {
                isFWComplete = true;
            }
        }
    }

    private void createNextWriteCommand(int offset, int writeSize) {
        boolean isLastWrite;
        boolean fullWrite = true;

        currentBinOffset += writeSize;
        if (currentBinOffset == currentBinCreateSize) {
            isLastWrite = true;
        } else {
            isLastWrite = false;
        }
        commandsCompleted++;
        // offset is the absolute file position while currentBinOffset counts within the object;
        // the flag is true only for a full 240-byte write, and each queued write advances the
        // progress count.
        firmwareCommands.add(new CommandSecureWrite(Arrays.copyOfRange(theBINFileBytes, offset, offset + writeSize), writeSize != 240 ? false : fullWrite));
        // The checksum reply for a filled object leads to buildSecureBinOperationCommands.
        if (isLastWrite) {
            CommandSecureCalcCheckSum calcCheckSum = new CommandSecureCalcCheckSum();
            firmwareCommands.add(calcCheckSum);

        }
    }

    /**
     * Counts 240-byte writes per object of up to 4096 bytes, rounding each object up. E.g. 5000
     * bytes: 4096 takes 17 writes of 240 plus one of 16, and the 904 left take 4, for 22.
     */
    private long calculateNumberOfWrites() {
        int defaultCreateSize = 4096;
        int defaultWriteSize = 240;
        long dataPos = 0;
        long writeCount = 0;
        long tempPos = 0;
        long createSize;
        long tempWriteSize;
        long endPos = theBINFileBytes.length;

        while (dataPos < endPos) {
            createSize = endPos - dataPos;
            if (createSize > defaultCreateSize) {
                createSize = defaultCreateSize;
            }

            while (tempPos < createSize) {
                tempWriteSize = defaultCreateSize - tempPos;

                if (tempWriteSize > defaultWriteSize) {
                    tempWriteSize = defaultWriteSize;
                }

                tempPos += tempWriteSize;
                writeCount += 1;
            }
            dataPos += tempPos;
            tempPos = 0;
        }
        return writeCount;
    }

    public boolean isFWComplete() {
        return isFWComplete;
    }

    @Override
    public void cancel() {
        if (!canceled) {
            Queue<OnsetCommandWithCharacteristic> radioUpdateCommands = new LinkedBlockingQueue<>();
            radioUpdateCommands.add(new CommandRadioResetDevice());
            firmwareCommands = radioUpdateCommands;
            canceled = true;
        }
    }

    @Override
    public OnsetCommandWithCharacteristic getNextCommand() {
        // Returns null once the queue is empty; new commands appear only through processResponse
        // or cancel.
        return firmwareCommands.poll();
    }

    public boolean processResponse(byte[] responseBytes, boolean isCheckCalcSum) {

        int offset;
        long crc;
        boolean success;

        // Offset sits little-endian at bytes 3-6 and CRC at 7-10; the mask turns the signed int
        // into the unsigned range CRC32 returns.
        offset = ByteBuffer.wrap(responseBytes, 3, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        crc = ByteBuffer.wrap(responseBytes, 7, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;

        if (verifyCRC(offset, crc)) {
            // Other replies queue the next write, shortened to what remains of the object, e.g. at
            // 720 of a 904-byte object the next write is 184 bytes.
            if (isCheckCalcSum) {
                buildSecureBinOperationCommands(offset);
            } else {
                // Shorter write when the remainder of the object is less than the max write size
                createNextWriteCommand(offset, currentBinOffset + 240 > currentBinCreateSize ? currentBinCreateSize - currentBinOffset : 240);
            }
            success = true;
        } else {
            LOG.error("CRC verification failed!");
            success = false;
        }
        return success;
    }

    private boolean verifyCRC(int offset, long crc) {
        boolean result = false;
        byte[] data;
        LOG.debug("SECUREFW: VerifyCRC=> offset: {}; crc: {}; binFile: {}", offset, crc, sentDat);
        if (sentDat) {
            data = theBINFileBytes;
        } else {
            data = theDATFileBytes;
        }

        // The CRC32 covers the first offset bytes of the DAT file until sentDat is set, and of the
        // BIN file after that; an offset beyond the file's length fails.
        if (offset <= data.length) {
            byte[] bytesToCheck = Arrays.copyOfRange(data, 0, offset);
            CRC32 crc32 = new CRC32();
            crc32.update(bytesToCheck);
            long calcCrcValue = crc32.getValue();
            LOG.debug("SECUREFW: Calcualted CRC: {}", calcCrcValue);
            result = crc == calcCrcValue;
        }
        return result;
    }
}
