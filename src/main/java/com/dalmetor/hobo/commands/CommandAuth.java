/*
 * Builds an unlock request that carries a pass key and reads back whether the logger accepted it.
 * The constructor copies the key before building the packet, so later changes to the caller's
 * array do not alter the request. The response must be stored with setCommandResponseBytes before
 * processAuthResponse is called, because that method reads it directly.
 */
package com.dalmetor.hobo.commands;

import com.dalmetor.hobo.OnsetUtil;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandAuth implements OnsetCommand {
    private final static Logger LOG = LoggerFactory.getLogger(CommandAuth.class);
    private OnsetCommand.CommandType commandType =  CommandType.AUTHENTICATE;
    private byte[] commandRequestBytes;
    private byte[] commandResponseBytes;
    private byte[] passphrase;

    public CommandAuth(byte[] passKey) {
        // A null key throws NullPointerException here.
        this.passphrase = Arrays.copyOf(passKey, passKey.length);
        this.commandRequestBytes = buildRequestCommand();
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

    private byte[] buildRequestCommand() {
        // The length byte is the key length plus 4. A key of 252 bytes or more pushes that sum
        // past 0xFF, and the byte cast wraps it.
        byte[] commandBytes = new byte[]{
                (byte) 0x01, //packet version
                (byte) 0x01, //packet number
                (byte) (passphrase.length + 4), //length
                (byte) 0x05, //checksum

                (byte) 0x1C, //COMMAND_UNLOCK_CODE

                (byte) 0x01, //KEY_TYPE
        };
        // The key is placed after the six header bytes, and a single 0x00 byte is then added at
        // the end.
        byte[] comandWithPayload = OnsetUtil.appendBytes(commandBytes, passphrase);
        return OnsetUtil.appendBytes(comandWithPayload, new byte[]{(byte) 0x00});
    }

    public boolean processAuthResponse() {
        // A status byte of zero at index 5 means success. A response shorter than six bytes throws
        // ArrayIndexOutOfBoundsException, and a response that was never set throws
        // NullPointerException.
        byte statusByte = this.commandResponseBytes[5];
        return (statusByte == 0x00);
    }
}
