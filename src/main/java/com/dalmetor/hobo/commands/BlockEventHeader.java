/*
 * Holds the decoded header of one block of logged events as plain mutable values: a started-time
 * offset, block number and logging interval, battery and button status, one alarm-clear flag for
 * each of four channels, and the start and end addresses of the block's data bits. Callers fill it
 * through the setters or through the address constructor. No setter checks its argument.
 */
package com.dalmetor.hobo.commands;

public class BlockEventHeader {

    private int startedTimeOffset;
    private int blockNumber;
    private int loggingInterval;

    private boolean goodBattery;
    private boolean buttonUp;

    private boolean chan1AlarmClear;
    private boolean chan2AlarmClear;
    private boolean chan3AlarmClear;
    private boolean chan4AlarmClear;

    private int dataBitStartAddress;
    private int dataBitEndAddress;

    /**
     * Leaves every field at its Java default, so all ints are 0 and every status flag is false.
     * The address constructor instead starts the flags at true.
     */
    public BlockEventHeader() {
    }

    /**
     * Starts a header with every status flag true, the counters and the start address at 0, and
     * the end address derived from the given address.
     */
    public BlockEventHeader(int address) {
        this.startedTimeOffset = 0;
        this.blockNumber = 0;
        this.loggingInterval = 0;
        this.goodBattery = true;
        this.buttonUp = true;
        this.chan1AlarmClear = true;
        this.chan2AlarmClear = true;
        this.chan3AlarmClear = true;
        this.chan4AlarmClear = true;
        this.dataBitStartAddress = 0;
        // For example, address 0 gives 32767 and address 100 gives 32867. An address above
        // Integer.MAX_VALUE - 32767 overflows int and wraps negative.
        this.dataBitEndAddress = 32768 + address - 1;
    }

    public int getBlockNumber() {
        return this.blockNumber;
    }

    public void setStartedTimeOffset(int startedTimeOffset) {
        this.startedTimeOffset = startedTimeOffset;
    }

    public void setBlockNumber(int blockNumber) {
        this.blockNumber = blockNumber;
    }

    public void setLoggingInterval(int loggingInterval) {
        this.loggingInterval = loggingInterval;
    }

    public void setGoodBattery(boolean goodBattery) {
        this.goodBattery = goodBattery;
    }

    public void setButtonUp(boolean buttonUp) {
        this.buttonUp = buttonUp;
    }

    public void setChan1AlarmClear(boolean chan1AlarmClear) {
        this.chan1AlarmClear = chan1AlarmClear;
    }

    public void setChan2AlarmClear(boolean chan2AlarmClear) {
        this.chan2AlarmClear = chan2AlarmClear;
    }

    public void setChan3AlarmClear(boolean chan3AlarmClear) {
        this.chan3AlarmClear = chan3AlarmClear;
    }

    public void setChan4AlarmClear(boolean chan4AlarmClear) {
        this.chan4AlarmClear = chan4AlarmClear;
    }

    public void setDataBitStartAddress(int dataBitStartAddress) {
        this.dataBitStartAddress = dataBitStartAddress;
    }

    public void setDataBitEndAddress(int dataBitEndAddress) {
        this.dataBitEndAddress = dataBitEndAddress;
    }

    public int getStartedTimeOffset(){ return startedTimeOffset; }
    public int getDataBitStartAddress(){ return dataBitStartAddress; }
    public int getDataBitEndAddress(){ return dataBitEndAddress; }
    public int getLoggingInterval(){ return loggingInterval; }
    public boolean isGoodBattery(){ return goodBattery; }
    public boolean isButtonUp(){ return buttonUp; }
    public boolean isChan1AlarmClear(){ return chan1AlarmClear; }
    public boolean isChan2AlarmClear(){ return chan2AlarmClear; }
    public boolean isChan3AlarmClear(){ return chan3AlarmClear; }
    public boolean isChan4AlarmClear(){ return chan4AlarmClear; }

}
