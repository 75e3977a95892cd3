package com.dalmetor.hobo.commands;

/**
 * The two constructors produce different 11-byte layouts. One has only the stop/keep flag, and the
 * other also fills fixed bytes 6 to 10.
 */
public class CommandAlarmChirp implements OnsetCommand {
    private final CommandType commandType = CommandType.ALARMCHIRP;
    private final byte[] commandRequestBytes;
    private byte[] commandResponseBytes;

    public CommandAlarmChirp(boolean chirpStop) {
        this.commandRequestBytes = buildRequestCommand(chirpStop);
    }

    /**
     * This is the full chirp request when reading an alerted logger.
     *
     * @param readEnabled Should the logger be read while the command in going.
     * @param chirpOn     Should the chirp remain on after the logger is read.
     */
    public CommandAlarmChirp(boolean readEnabled, boolean chirpOn) {
        this.commandRequestBytes = buildAltRequestCommand(readEnabled, chirpOn);

    }

    @Override
    public CommandType getCommandType() {
        return this.commandType;
    }

    @Override
    public byte[] getCommandRequestBytes() {
        return this.commandRequestBytes;
    }

    @Override
    public void setCommandResponseBytes(byte[] bytes) {
        this.commandResponseBytes = bytes;
    }

    @Override
    public byte[] getCommandResponseBytes() {
        return this.commandResponseBytes;
    }

    /**
     * Builds the bytes for a non-read command request
     *
     * @param stopChirp Should the chirp stop.
     * @return The request bytes.
     */
    private byte[] buildRequestCommand(boolean stopChirp) {
        byte[] commandBytes = new byte[11];
        commandBytes[0] = (byte) 0x01; //packet version
        commandBytes[1] = (byte) 0x01; //packet number
        commandBytes[2] = (byte) 0x03; //length
        commandBytes[3] = (byte) 0x03; //checksum
        commandBytes[4] = (byte) 0x12; //command id CONTROL_ALERTS

        // Byte 5 is 0x01 to keep chirping and 0x03 to stop. Bytes 6 to 10 stay zero in this form.
        if (!stopChirp) {
            commandBytes[5] = (byte) 0x01;
        } else {
            commandBytes[5] = (byte) 0x03;
        }

        return commandBytes;
    }

    /**
     * Builds bytes for command that controls chirping and allows for read while command is issued
     *
     * @param readEnabled Should the logger be read while issuing this command.
     * @param chirpOn     Should the chirp remain on.
     * @return The request bytes.
     */
    private byte[] buildAltRequestCommand(boolean readEnabled, boolean chirpOn) {
        byte[] commandBytes = new byte[11];
        commandBytes[0] = (byte) 0x01; //packet version
        commandBytes[1] = (byte) 0x01; //packet number
        // This form writes 0x08 as the length byte, while the non-read form writes 0x03.
        commandBytes[2] = (byte) 0x08; //length
        commandBytes[3] = (byte) 0x03; //checksum
        commandBytes[4] = (byte) 0x12; //command id CONTROL_ALERTS

        // readEnabled takes precedence: byte 5 becomes 0x02 and chirpOn is ignored. Otherwise byte
        // 5 is 0x00 for chirp off and 0x01 for chirp on.
        if (readEnabled) {
            commandBytes[5] = (byte) 0x02;
        } else {
            commandBytes[5] = (byte) (!chirpOn ? 0x00 : 0x01);
        }

        // Bytes 6 to 10 are the same constants on every call, whatever arguments are given.
        commandBytes[6] = (byte) 0x00;
        commandBytes[7] = (byte) 0x1E;
        commandBytes[8] = (byte) 0x00;
        commandBytes[9] = (byte) 0x27;
        commandBytes[10] = (byte) 0x60;
        return commandBytes;
    }
}
