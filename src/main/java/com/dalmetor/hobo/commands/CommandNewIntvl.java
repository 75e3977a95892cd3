/*
 * Builds an 11-byte request that sets one logging interval entry: an interval number, a sample
 * count and a logging interval. Each field is packed high byte first after a five-byte header. The
 * constructor turns a negative interval number into an all-zero entry, and the class only stores
 * any reply.
 */
package com.dalmetor.hobo.commands;

/*
     Request command format: ACK | SyncByte | CMDByte | SUBCMDByte | ?? | Interval Number | NumSamples (2 bytes) | LoggingInterval (2 bytes)
        0 |   1   | 2 |       3  |       4      |     5        |   6-7       |    8 - 9
    Current Version: 01 | 01 | 08 | 05 | 04 | xx | xx | xx | xx | xx | xx

        A negative interval number sends 0, 0, 0.
*/

public class CommandNewIntvl implements OnsetCommand{
    private final CommandType commandType = CommandType.NEWINTVL;
    private final byte[] commandRequestBytes;
    private byte[] commandResponseBytes;


    public CommandNewIntvl(int intervalNumber, int loggingInterval, int numberOfSamples) {
        if (intervalNumber < 0) {
            // Any negative interval number, such as -1, sends bytes 5 to 9 as zeros whatever the
            // other arguments are.
            commandRequestBytes = buildRequestCommand((short) 0,0,0);
        } else {
            commandRequestBytes = buildRequestCommand((short) intervalNumber, loggingInterval, numberOfSamples);
        }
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
    public byte[] getCommandResponseBytes() {
        return commandResponseBytes;
    }

    @Override
    public void setCommandResponseBytes(byte[] bytes) {
        commandResponseBytes = bytes;
    }

    private byte[] buildRequestCommand(short intervalNumber, int loggingInterval, int numberOfSamples) {
        byte[] commandBytes = new byte[11];
        commandBytes[0] = 1;
        commandBytes[1] = 1;
        commandBytes[2] = 8;
        commandBytes[3] = 5;
        commandBytes[4] = 4;

        // Byte #6 -> interval number
        commandBytes[5] = (byte) intervalNumber;

        // Byte #7 & 8 -> number of samples
        commandBytes[6] = (byte)((numberOfSamples >> 8) & 0xff);
        // Two bytes, high first: 300 samples (0x012C) become 0x01 then 0x2C, and values above
        // 65535 lose their upper bits.
        commandBytes[7] = (byte)(numberOfSamples & 0xff);

        // Byte #9 & 10 -> logging interval
        commandBytes[8] = (byte)((loggingInterval >> 8) & 0xff);
        commandBytes[9] = (byte)(loggingInterval & 0xff);

        return commandBytes;
    }
}
