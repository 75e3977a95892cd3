// Stand-in for the BLE logger/gateway device: a logger's memory (header, then bit-packed records) as the device keeps it.
package com.dalmetor.hobo.stub.ble;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The logger's memory image. Bytes 0..4095 hold the header ("HOBO" then tags), logged data starts at
 * byte 4096. Erased memory reads 0xFF. Records are written most significant bit first, the order
 * OnsetUtil.getBits reads them in.
 */
final class LoggerMemory {

    static final int HEADER_SIZE = 4096;
    static final int DATA_START = 4096;

    private final byte[] bytes;
    /** Next free bit of the data area, counted from byte 0. */
    private long writeBit = DATA_START * 8L;

    LoggerMemory(int size) {
        bytes = new byte[size];
        Arrays.fill(bytes, (byte) 0xFF);
    }

    int size() {
        return bytes.length;
    }

    /** count bytes from address; past the end reads as erased memory. */
    byte[] read(int address, int count) {
        byte[] out = new byte[Math.max(count, 0)];
        Arrays.fill(out, (byte) 0xFF);
        if (address >= 0 && address < bytes.length) {
            System.arraycopy(bytes, address, out, 0, Math.min(out.length, bytes.length - address));
        }
        return out;
    }

    void write(int address, byte[] data) {
        for (int i = 0; i < data.length; i++) {
            if (address + i >= 0 && address + i < bytes.length) {
                bytes[address + i] = data[i];
            }
        }
    }

    void eraseHeader() {
        Arrays.fill(bytes, 0, Math.min(HEADER_SIZE, bytes.length), (byte) 0xFF);
    }

    void eraseData() {
        if (bytes.length > DATA_START) {
            Arrays.fill(bytes, DATA_START, bytes.length, (byte) 0xFF);
        }
        writeBit = DATA_START * 8L;
    }

    /** Bits logged since byte 4096. */
    long dataBits() {
        return writeBit - DATA_START * 8L;
    }

    /** First byte address after the logged data (the "data pointer" STATUS64 reports). */
    int dataEnd() {
        return (int) ((writeBit + 7) / 8);
    }

    boolean fits(int bits) {
        return writeBit + bits <= bytes.length * 8L;
    }

    /** Appends the low {@code width} bits of value, most significant first. */
    void appendBits(long value, int width) {
        for (int i = width - 1; i >= 0; i--) {
            int bit = (int) ((value >>> i) & 1);
            int index = (int) (writeBit >>> 3);
            int mask = 0x80 >>> (int) (writeBit & 7);
            if (bit == 1) {
                bytes[index] |= (byte) mask;
            } else {
                bytes[index] &= (byte) ~mask;
            }
            writeBit++;
        }
    }

    boolean headerLabelIs(String label) {
        return Arrays.equals(read(0, 4), label.getBytes(StandardCharsets.US_ASCII));
    }

    /** Header tags: 16-bit id (big-endian), one length byte, payload (this device writes no tag above 127 bytes). */
    static final class HeaderBuilder {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        HeaderBuilder(String label) {
            byte[] start = label.getBytes(StandardCharsets.US_ASCII);
            out.write(start, 0, start.length);
        }

        HeaderBuilder tag(int id, byte[] value) {
            out.write(id >> 8);
            out.write(id);
            if (value.length > 0x7F) {
                throw new IllegalArgumentException("header tag longer than 127 bytes");
            }
            out.write(value.length);
            out.write(value, 0, value.length);
            return this;
        }

        HeaderBuilder marker(int id) {
            return tag(id, new byte[0]);
        }

        HeaderBuilder u8(int id, int value) {
            return tag(id, new byte[]{(byte) value});
        }

        HeaderBuilder u16(int id, int value) {
            return tag(id, OnsetFrames.be16Bytes(value));
        }

        HeaderBuilder u32(int id, int value) {
            return tag(id, OnsetFrames.be32Bytes(value));
        }

        HeaderBuilder f32(int id, float value) {
            return tag(id, ByteBuffer.allocate(4).putFloat(value).array());
        }

        HeaderBuilder text(int id, String value) {
            return tag(id, value.getBytes(StandardCharsets.UTF_8));
        }

        /** [year/100][year%100][month][day][hour][minute][second][hundredths]. */
        HeaderBuilder date(int id, int year, int month, int day, int hour, int minute, int second) {
            return tag(id, new byte[]{(byte) (year / 100), (byte) (year % 100), (byte) month, (byte) day,
                    (byte) hour, (byte) minute, (byte) second, 0});
        }

        int length() {
            return out.size();
        }

        /** Ends the tags with FF FF. */
        byte[] build() {
            out.write(0xFF);
            out.write(0xFF);
            return out.toByteArray();
        }
    }
}
