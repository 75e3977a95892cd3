// Stand-in for the BLE logger/gateway device: the bootloader of a logger's PIC (sensor processor) during a PIC update.
package com.dalmetor.hobo.stub.ble;

import java.io.ByteArrayOutputStream;

/**
 * Started by BOOTLOAD without the radio flag. It takes one-byte commands on the command
 * characteristic: 02 query, 06 programming complete, 07 verify (then the CRC-16 of the image,
 * low byte first), 08 reset; and the image in pieces of up to 20 bytes on the data characteristic.
 * Each piece is answered on the data characteristic with 05 and the bytes received so far (LE32);
 * query, complete and verify are answered [command][status], status 0 meaning done. On reset the
 * PIC runs the new image if it verified, else its old one.
 */
final class PicDfuTarget {

    private static final int QUERY = 0x02;
    private static final int PROGRAM = 0x05;
    private static final int COMPLETE = 0x06;
    private static final int VERIFY = 0x07;
    private static final int RESET = 0x08;
    private static final int DONE = 0x00;
    private static final int FAILED = 0x01;
    private static final int BYTES_PER_PACKET = 20;

    private final ByteArrayOutputStream image = new ByteArrayOutputStream();
    private boolean complete;
    private boolean verified;
    private boolean reset;

    /** The answer to a command, or null (reset is not answered). */
    byte[] command(byte[] request) {
        int opcode = OnsetFrames.u8(request, 0);
        switch (opcode) {
            case QUERY:
                return new byte[]{QUERY, BYTES_PER_PACKET};
            case COMPLETE:
                complete = image.size() > 0;
                return new byte[]{COMPLETE, (byte) (complete ? DONE : FAILED)};
            case VERIFY:
                verified = complete && request.length >= 3
                        && (OnsetFrames.le32(request, 1) & 0xFFFF) == FirmwareImage.crc16(image.toByteArray());
                return new byte[]{VERIFY, (byte) (verified ? DONE : FAILED)};
            case RESET:
                reset = true;
                return null;
            default:
                return new byte[]{(byte) opcode, FAILED};
        }
    }

    /** Takes one piece of the image. */
    byte[] program(byte[] piece) {
        image.write(piece, 0, piece.length);
        return OnsetFrames.concat(new byte[]{PROGRAM}, OnsetFrames.le32Bytes(image.size()));
    }

    boolean isReset() {
        return reset;
    }

    /** The version the PIC runs after its reset. */
    int version(int old) {
        return verified ? FirmwareImage.version(image.toByteArray(), old) : old;
    }
}
