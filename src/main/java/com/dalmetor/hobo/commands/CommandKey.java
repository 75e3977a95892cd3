/*
 * Sends a four-byte key to the logger and turns the logger's answer into a shared four-byte key.
 * The request is fixed at construction from the first four bytes of the given key array. Once the
 * reply is stored with setCommandResponseBytes, parseKeyResponse raises the logger's value to the
 * stored exponent modulo the stored modulus.
 */
package com.dalmetor.hobo.commands;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandKey implements OnsetCommand {

    private static final Logger LOG = LoggerFactory.getLogger(CommandKey.class);
    private BigInteger modulus;
    private short exponent;

    private final byte[] key = new byte[4];

    private CommandType commandType = CommandType.KEYCOMMAND;
    private byte[] commandRequestBytes;
    private byte[] commandResponseBytes;

    public CommandKey(byte[] key, BigInteger modulus, short exponent) {
        // Copies exactly four bytes, so the argument must hold at least four; any extra bytes are
        // ignored.
        System.arraycopy(key, 0, this.key, 0, 4);
        this.commandRequestBytes = buildRequestCommand();
        this.modulus = modulus;
        this.exponent = exponent;
    }

    private byte[] buildRequestCommand() {
        return new byte[]{1, 1, 6, 4, 9, key[0], key[1], key[2], key[3]};
    }

    public byte[] parseKeyResponse() {
        byte[] loggerKey = Arrays.copyOfRange(commandResponseBytes, 6, 10);
        // Bytes 6-9 of the reply are read little-endian as a signed int, unlike the big-endian
        // parsing in the other commands.
        int decoded = ByteBuffer.wrap(loggerKey).order(ByteOrder.LITTLE_ENDIAN).getInt();
        LOG.debug("Public key from their side (B): {}", decoded);

        // K = (B^exponent) mod modulus -- the key shared with the logger.
        BigInteger sharedKey = BigInteger.valueOf(decoded).modPow(BigInteger.valueOf(exponent), modulus);
        LOG.debug("Computed private key shared with logger (K)");

        // intValue keeps only the low 32 bits of the result, and those are written out big-endian.
        return ByteBuffer.allocate(4).putInt(sharedKey.intValue()).array();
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

}
