package com.dalmetor.hobo.commands;

import com.dalmetor.hobo.LoggerStatus;
import com.dalmetor.hobo.OnsetUtil;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * This command is used to look at the status of the logger.
 */
public class CommandStatus64 implements OnsetCommand {
    private OnsetCommand.CommandType commandType = OnsetCommand.CommandType.STATUS64;
    private byte[] commandRequestBytes;
    private byte[] commandResponseBytes;
    
    public CommandStatus64() {
        commandRequestBytes = buildRequestCommand();
    }
    
    public CommandType getCommandType() {
        return commandType;
    }
    
    public byte[] getCommandRequestBytes() {
        return commandRequestBytes;
    }
    
    public void setCommandResponseBytes(byte[] bytes) {
        commandResponseBytes = bytes;
    }
    
    public byte[] getCommandResponseBytes() {
        return commandResponseBytes;
    }
    
    /**
     * The request is the header only, padded with zeros to 11 bytes.
     */
    private byte[] buildRequestCommand() {
        byte[] commandBytes = new byte[11];
        byte cmdPos = 0;
        commandBytes[cmdPos++] = (byte) 0x01; //Header
        commandBytes[cmdPos++] = (byte) 0x01; //Header
        commandBytes[cmdPos++] = (byte) 0x08; //Data Length
        commandBytes[cmdPos++] = (byte) 0x04; //Data Length 
        commandBytes[cmdPos++] = (byte) 0x05; //Response Type
        return commandBytes;
    }
    
    /**
     * Take the response bytes from this command and build a logger status with it. Some logger
     * types will have more bytes in the response than others due to different logger capabilities,
     * so the processing is a bit more involved than a simple translation from bytes
     * to Java primitives.
     * 
     * @return a logger status
     */
    public LoggerStatus processStatus64Response() {
        // Layout from index 2: status byte, 4-byte deployment time, 2-byte interval, 3-byte delay,
        // wrap byte, 4-byte block count and 4-byte block size, ending at index 21. copyOfRange
        // pads with zeros past the end, so fields beyond a short response read as 0. A null
        // response throws.
        LoggerStatus loggerStatus = new LoggerStatus();
        byte[] statusByteArray;
        // Indexes 0 and 1 are skipped and never read.
        int iOffset = 2; //Status data starts at the third byte of the response
        
        //Logger status byte
        statusByteArray = Arrays.copyOfRange(commandResponseBytes, iOffset, iOffset + 1);
        iOffset++;
        byte statusByte = statusByteArray[0];

        //Deployment time & Date
        statusByteArray = Arrays.copyOfRange(commandResponseBytes, iOffset, iOffset + 4);
        ByteBuffer bb = ByteBuffer.wrap(statusByteArray);
        loggerStatus.setDtfp(bb.getInt());
        iOffset += 4;

        //Sample interval time
        statusByteArray = Arrays.copyOfRange(commandResponseBytes, iOffset, iOffset + 2);
        ByteBuffer bb2 = ByteBuffer.wrap(statusByteArray);
        // getShort is signed, so an interval above 32767 comes out negative.
        loggerStatus.setIntervalTime(bb2.getShort());
        iOffset += 2;
        
        //Delay value
        byte[] longArray = new byte[4];
        // The delay is 3 bytes big-endian. For example, 00 01 2C gives 300.
        statusByteArray = Arrays.copyOfRange(commandResponseBytes, iOffset, iOffset + 3);
        //Need to prepend 0's for bytebuffer to compile this 3 bytes into an integer
        longArray[0] = (byte) 0x00;
        longArray[1] = statusByteArray[0];
        longArray[2] = statusByteArray[1];
        longArray[3] = statusByteArray[2];
        ByteBuffer bb3 = ByteBuffer.wrap(longArray);
        int delayValue = bb3.getInt();
        loggerStatus.setDelayTime(delayValue);
        iOffset += 3;

        //Wrapped bit
        statusByteArray = Arrays.copyOfRange(commandResponseBytes, iOffset, iOffset + 1);
        loggerStatus.setWrapped((statusByteArray[0] == (byte) 0x01));
        iOffset++;
        
        //Block count
        statusByteArray = Arrays.copyOfRange(commandResponseBytes, iOffset, iOffset + 4);
        ByteBuffer bb4 = ByteBuffer.wrap(statusByteArray);
        loggerStatus.setBlockCount(bb4.getInt());
        iOffset += 4;
        
        //Block size
        statusByteArray = Arrays.copyOfRange(commandResponseBytes, iOffset, iOffset + 4);
        ByteBuffer bb5 = ByteBuffer.wrap(statusByteArray);
        loggerStatus.setBlockSize(bb5.getInt());
        iOffset += 4;

        //Alarm chirp, only in longer responses
        if (commandResponseBytes.length > 21) {
            statusByteArray = Arrays.copyOfRange(commandResponseBytes, iOffset, iOffset + 1);
            loggerStatus.setAlarmChirpOn((statusByteArray[0] == (byte) 0x01));
            iOffset++;
        }
        //Check if USB bit is on
        if (commandResponseBytes.length > 22) {
            statusByteArray = Arrays.copyOfRange(commandResponseBytes, iOffset, iOffset + 2);
            loggerStatus.setUsbPowered((statusByteArray[0] == (byte) 0x01));
            iOffset++;
        }

        // Flags are only ever set to true here. Bits 5 and 7 are not read.
        if (OnsetUtil.isBitSet(statusByte, 0)) {
            loggerStatus.setJustPowered(true);
        }
        if (OnsetUtil.isBitSet(statusByte, 1)) {
            loggerStatus.setLogging(true);
        }
        if (OnsetUtil.isBitSet(statusByte, 2)) {
            loggerStatus.setDelaying(true);
        }
        if (OnsetUtil.isBitSet(statusByte, 3)) {
            loggerStatus.setWaiting(true);
        }
        if (OnsetUtil.isBitSet(statusByte, 4)) {
            loggerStatus.setNotReadout(true);
        }
        if (OnsetUtil.isBitSet(statusByte, 6)) {
            loggerStatus.setDtfpOnNybble(true);
        }
        return loggerStatus;
    }
}
