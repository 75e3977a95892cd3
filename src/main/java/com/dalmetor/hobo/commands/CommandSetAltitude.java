package com.dalmetor.hobo.commands;

public class CommandSetAltitude implements OnsetCommand {
    private final CommandType commandType = CommandType.SETALTITUDE;
    private final byte[] commandRequestBytes;
    private byte[] commandResponseBytes;

    public CommandSetAltitude(double altitude) {
        this.commandRequestBytes = buildRequestCommand(altitude);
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
    public byte[] getCommandResponseBytes() {
        return this.commandResponseBytes;
    }

    @Override
    public void setCommandResponseBytes(byte[] bytes) {
        this.commandResponseBytes = bytes;
    }

    private byte[] buildRequestCommand(double altitude) {
        // Convert US altitude to altitude code for the commands
        int altitudeCode = calculateAltitudeCodeValueFromUSAltitude(altitude);

        // The length byte 0x06 counts indices 3 to 8. The code goes high byte first, unlike the
        // little-endian secure commands. 8487 is sent as 21 27.
        byte[] commandBytes = new byte[] {
                (byte) 0x01, (byte) 0x01, (byte) 0x06, (byte) 0x0C,
                (byte) 0x00, (byte) 0x00, 0x53,
                (byte)((altitudeCode >> 8) & 0xFF), (byte)(altitudeCode & 0xFF)
        };
        return commandBytes;
    }

    /**
     * Get the raw altitude sensor code to set altitude from feet.
     * @param altitude The altitude in feet to convert to altitude code.
     * @return The altitude in raw altitude code.
     */
    private int calculateAltitudeCodeValueFromUSAltitude(double altitude) {
        double factorA = 13.3856994e-6;
        double factorB = 0.248236975;
        double factorC = 8226.35872;

        // Only the squared term is rounded. The rest is summed as a double and truncated by the
        // cast. 1000 ft gives 13 + 248.237 + 8226.359 = 8487, and 0 ft gives 8226.
        return (int)(Math.round(altitude * altitude * factorA) + (factorB * altitude) + factorC);
    }
}
