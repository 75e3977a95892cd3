// Stand-in for the BLE logger/gateway device: the legacy-DFU bootloader of a logger's radio (models without the secure DFU).
package com.dalmetor.hobo.stub.ble;

import java.io.ByteArrayOutputStream;

/**
 * Receives an application image the way a legacy DFU bootloader does. Control-point requests:
 * 01 start (then 04 for an application, the sizes following on the packet characteristic as
 * softdevice, bootloader and application LE32; without it the application size alone), 02 init
 * (alone: the image's CRC-16 follows; 02 00 ... 02 01: an init packet ending in the CRC-16), 08
 * receipt interval (LE16), 03 receive the image, 04 validate, 05 activate and reset, 06 reset.
 * Start, init, receive and validate are answered [10][request][status] (1 success, 2 invalid state,
 * 3 not supported, 4 data size, 5 CRC error); while the image comes in, every receipt-interval
 * packets are answered [11][bytes received LE32].
 */
final class LegacyDfuTarget {

    private static final int START = 0x01;
    private static final int INIT = 0x02;
    private static final int RECEIVE = 0x03;
    private static final int VALIDATE = 0x04;
    private static final int ACTIVATE = 0x05;
    private static final int RESET = 0x06;
    private static final int RECEIPT_REQUEST = 0x08;
    private static final int RESPONSE = 0x10;
    private static final int RECEIPT = 0x11;
    private static final int APPLICATION = 0x04;
    private static final int SUCCESS = 1;
    private static final int INVALID_STATE = 2;
    private static final int NOT_SUPPORTED = 3;
    private static final int DATA_SIZE = 4;
    private static final int CRC_ERROR = 5;

    /** What the packet characteristic carries next. */
    private enum Expecting { NOTHING, SIZE, SIZES, CRC, INIT_PACKET, IMAGE }

    private final ByteArrayOutputStream initPacket = new ByteArrayOutputStream();
    private final ByteArrayOutputStream image = new ByteArrayOutputStream();
    private Expecting expecting = Expecting.NOTHING;
    private int imageSize = -1;
    private Integer crc;
    private int receiptInterval;
    private int packets;
    private boolean validated;
    private boolean activated;
    private boolean reset;

    /** The answer to a control-point write, or null. */
    byte[] control(byte[] request) {
        int opcode = OnsetFrames.u8(request, 0);
        switch (opcode) {
            case START:
                if (request.length > 1 && OnsetFrames.u8(request, 1) != APPLICATION) {
                    return response(START, NOT_SUPPORTED);
                }
                image.reset();
                packets = 0;
                validated = false;
                expecting = request.length > 1 ? Expecting.SIZES : Expecting.SIZE;
                return null;
            case INIT:
                if (request.length == 1) {
                    expecting = Expecting.CRC;
                } else if (OnsetFrames.u8(request, 1) == 0x00) {
                    initPacket.reset();
                    expecting = Expecting.INIT_PACKET;
                } else {
                    expecting = Expecting.NOTHING;
                    if (initPacket.size() < 2) {
                        return response(INIT, INVALID_STATE);
                    }
                    crc = OnsetFrames.le32(initPacket.toByteArray(), initPacket.size() - 2) & 0xFFFF;
                    return response(INIT, SUCCESS);
                }
                return null;
            case RECEIPT_REQUEST:
                receiptInterval = OnsetFrames.u8(request, 1) | (OnsetFrames.u8(request, 2) << 8);
                return null;
            case RECEIVE:
                if (imageSize < 0) {
                    return response(RECEIVE, INVALID_STATE);
                }
                expecting = Expecting.IMAGE;
                return null;
            case VALIDATE:
                if (image.size() != imageSize) {
                    return response(VALIDATE, INVALID_STATE);
                }
                validated = crc == null || crc == FirmwareImage.crc16(image.toByteArray());
                return response(VALIDATE, validated ? SUCCESS : CRC_ERROR);
            case ACTIVATE:
                activated = validated;
                reset = true;
                return null;
            case RESET:
                reset = true;
                return null;
            default:
                return response(opcode, NOT_SUPPORTED);
        }
    }

    /** Takes a write on the packet characteristic; the answer, or null. */
    byte[] packet(byte[] data) {
        switch (expecting) {
            case SIZE:
                imageSize = OnsetFrames.le32(data, 0);
                expecting = Expecting.NOTHING;
                return response(START, SUCCESS);
            case SIZES:
                expecting = Expecting.NOTHING;
                if (OnsetFrames.le32(data, 0) != 0 || OnsetFrames.le32(data, 4) != 0) {
                    // A softdevice or bootloader: this target takes applications only.
                    return response(START, NOT_SUPPORTED);
                }
                imageSize = OnsetFrames.le32(data, 8);
                return response(START, SUCCESS);
            case CRC:
                crc = OnsetFrames.le32(data, 0) & 0xFFFF;
                expecting = Expecting.NOTHING;
                return response(INIT, SUCCESS);
            case INIT_PACKET:
                initPacket.write(data, 0, data.length);
                return null;
            case IMAGE:
                image.write(data, 0, data.length);
                packets++;
                if (image.size() > imageSize) {
                    expecting = Expecting.NOTHING;
                    return response(RECEIVE, DATA_SIZE);
                }
                if (image.size() == imageSize) {
                    expecting = Expecting.NOTHING;
                    return response(RECEIVE, SUCCESS);
                }
                return receiptInterval > 0 && packets % receiptInterval == 0
                        ? OnsetFrames.concat(new byte[]{RECEIPT}, OnsetFrames.le32Bytes(image.size())) : null;
            default:
                return null;
        }
    }

    /** True once the app has had the bootloader reset (after activating a good image, or to give up). */
    boolean isReset() {
        return reset;
    }

    /** The radio version after the reset: the new image's if it was activated. */
    int version(int old) {
        return activated ? FirmwareImage.version(image.toByteArray(), old) : old;
    }

    private static byte[] response(int request, int status) {
        return new byte[]{RESPONSE, (byte) request, (byte) status};
    }
}
