package com.dalmetor.hobo.commands;

import com.dalmetor.hobo.OnsetUtil;

public class CommandPasskey implements OnsetCommand {
    private CommandType commandType = CommandType.PASSKEY;
    private byte[] commandRequestBytes;
    private byte[] commandResponseBytes;

    public CommandPasskey(byte[] passkey){
        this.commandRequestBytes = buildRequestCommand(passkey);
    }

    @Override
    public CommandType getCommandType(){
        return this.commandType;
    }

    @Override
    public byte[] getCommandRequestBytes(){
        return this.commandRequestBytes;
    }

    @Override
    public void setCommandResponseBytes(byte[] bytes){ this.commandResponseBytes = bytes;  }

    @Override
    public byte[] getCommandResponseBytes(){ return this.commandResponseBytes; }


    private byte[] buildRequestCommand(byte[] passKey) {

        // The length byte counts every byte after it: three header bytes, the passkey and the
        // terminator. A 6-byte passkey gives 10, and the request is 7 + passkey.length bytes.
        // Above 251 bytes the cast wraps.
        byte[] commandBytes = new byte[] {
                (byte) 0x01, (byte) 0x01, (byte) (passKey.length + 3 + 1), (byte) 0x05, (byte) 0x1C, (byte) 0x00 //Header bytes
        };

        byte[] comandWithPayload = OnsetUtil.appendBytes(commandBytes, passKey);
        byte[] comandWithPayloadPlusNullTerm = OnsetUtil.appendBytes(comandWithPayload, new byte[]{0x00}); //add a null terminating 00 byte

        return comandWithPayloadPlusNullTerm;
    }
    /**
     * Call only after setCommandResponseBytes with at least 6 bytes. Otherwise the index read
     * throws.
     */
    public boolean processPasskeyResponse(){
        //status byte is the last one after the header is removed which is 5 bytes.
        //The last 00 returned bytes just null terminates the status byte
        byte statusByte = commandResponseBytes[5];
        if (statusByte == 0x00)
            return true; // if equal to 00 then everything is OK
        else
            return false; // if not equal to 0 then everything is not OK
    }
}
