/*
 * Builds a fixed request that switches the logger's LCD launch display on or off, following the
 * diagram below. The flag chosen at construction becomes byte 5: 1 to enable, 0 to disable. The
 * class stores any reply but does not parse it.
 */
package com.dalmetor.hobo.commands;

/*
 |ACK |SyncByte |CommandByte |SubCommandByte|    | EnableLCD |
 | 01 |   01    |    03      |     03       | 10 |   01/00   |

 */

public class CommandLcdLaunch implements OnsetCommand{
    private CommandType commandType = CommandType.LCDLAUNCH;
    private byte[] commandRequestBytes;
    private byte[] commandResponseBytes;

    public CommandLcdLaunch(boolean showLcdLaunch) {
        this.commandRequestBytes = buildRequestCommand(showLcdLaunch);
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

    private byte[] buildRequestCommand(boolean showLcdLaunch) {
        // Bytes 6 to 10 stay zero; byte 4 is the 0x10 shown in the diagram.
        byte[] commandBytes = new byte[11];
        commandBytes[0] = 1;
        commandBytes[1] = 1;
        commandBytes[2] = 3;
        commandBytes[3] = 3;
        commandBytes[4] = 16;
        if (showLcdLaunch) {
            commandBytes[5] = (byte) 1;
        } else {
            commandBytes[5] = (byte) 0;
        }

        return commandBytes;
    }
}
