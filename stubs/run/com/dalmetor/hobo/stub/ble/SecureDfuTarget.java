// Stand-in for the BLE logger/gateway device: the secure-DFU bootloader of a logger in DFU mode.
package com.dalmetor.hobo.stub.ble;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.WireFormat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;

/**
 * Receives an image the way a secure-DFU bootloader does: objects are selected, created, filled
 * through the packet characteristic and executed on the control point. Each control-point request
 * gets a notification [60][opcode][result][data...]; result 1 is success. Offsets and CRC-32 values
 * cover everything received for an object type so far. The command object is the init packet.
 */
final class SecureDfuTarget {

    static final int COMMAND_OBJECT = 1;
    static final int DATA_OBJECT = 2;
    private static final int RESPONSE = 0x60;
    private static final int SUCCESS = 0x01;
    private static final int OP_NOT_SUPPORTED = 0x02;
    private static final int INVALID_PARAMETER = 0x03;
    private static final int INSUFFICIENT_RESOURCES = 0x04;
    private static final int OPERATION_NOT_PERMITTED = 0x08;
    private static final int MAX_COMMAND_OBJECT = 256;
    private static final int MAX_DATA_OBJECT = 4096;

    private final ByteArrayOutputStream commandBytes = new ByteArrayOutputStream();
    private final ByteArrayOutputStream dataBytes = new ByteArrayOutputStream();
    private int currentType;
    private int objectSize;
    private int objectOffset;
    private int receiptInterval;
    private int packetsSinceReceipt;
    private int dataObjectsExecuted;
    private boolean imageComplete;

    /** The answer to a control-point write. */
    byte[] control(byte[] request) {
        int opcode = OnsetFrames.u8(request, 0);
        switch (opcode) {
            case 0x06: {
                int type = OnsetFrames.u8(request, 1);
                if (type != COMMAND_OBJECT && type != DATA_OBJECT) {
                    return result(opcode, INVALID_PARAMETER);
                }
                return OnsetFrames.concat(result(opcode, SUCCESS), OnsetFrames.le32Bytes(maxSize(type)),
                        OnsetFrames.le32Bytes(received(type).size()), OnsetFrames.le32Bytes((int) crc(type)));
            }
            case 0x01: {
                int type = OnsetFrames.u8(request, 1);
                int size = OnsetFrames.le32(request, 2);
                if (type != COMMAND_OBJECT && type != DATA_OBJECT) {
                    return result(opcode, INVALID_PARAMETER);
                }
                if (size <= 0 || size > maxSize(type)) {
                    return result(opcode, INSUFFICIENT_RESOURCES);
                }
                currentType = type;
                objectSize = size;
                objectOffset = 0;
                packetsSinceReceipt = 0;
                return result(opcode, SUCCESS);
            }
            case 0x02:
                receiptInterval = OnsetFrames.u8(request, 1) | (OnsetFrames.u8(request, 2) << 8);
                packetsSinceReceipt = 0;
                return result(opcode, SUCCESS);
            case 0x03:
                return checksum();
            case 0x04:
                if (currentType == 0 || objectOffset != objectSize) {
                    return result(opcode, OPERATION_NOT_PERMITTED);
                }
                if (currentType == DATA_OBJECT) {
                    dataObjectsExecuted++;
                    // The last object of an image is the one shorter than the largest object.
                    imageComplete = objectSize < MAX_DATA_OBJECT;
                }
                currentType = 0;
                return result(opcode, SUCCESS);
            default:
                return result(opcode, OP_NOT_SUPPORTED);
        }
    }

    /** Takes one packet of object data; answers a checksum every receiptInterval packets, else null. */
    byte[] packet(byte[] data) {
        if (currentType == 0) {
            return null;
        }
        received(currentType).write(data, 0, data.length);
        objectOffset += data.length;
        if (receiptInterval > 0 && ++packetsSinceReceipt >= receiptInterval) {
            packetsSinceReceipt = 0;
            return checksum();
        }
        return null;
    }

    boolean isImageComplete() {
        return imageComplete;
    }

    int imageBytes() {
        return dataBytes.size();
    }

    int dataObjectsExecuted() {
        return dataObjectsExecuted;
    }

    /** The version of the image: the init packet's fw_version, else the one the image names, else {@code otherwise}. */
    int version(int otherwise) {
        Object command = field(commandBytes.toByteArray(), 1);
        if (!(command instanceof byte[])) {
            Object signed = field(commandBytes.toByteArray(), 2);
            command = signed instanceof byte[] ? field((byte[]) signed, 1) : null;
        }
        Object init = command instanceof byte[] ? field((byte[]) command, 2) : null;
        Object version = init instanceof byte[] ? field((byte[]) init, 1) : null;
        return version instanceof Long ? (int) (long) (Long) version : FirmwareImage.version(dataBytes.toByteArray(), otherwise);
    }

    /**
     * A field of a protocol-buffer message (the init packet is one: Packet {command = 1, signed_command
     * = 2 {command = 1}}, Command {op_code = 1, init = 2}, InitCommand {fw_version = 1, ...}): the bytes
     * of a length-delimited field, the Long of a varint one, null when absent or unreadable.
     */
    private static Object field(byte[] message, int number) {
        try {
            CodedInputStream in = CodedInputStream.newInstance(message);
            for (int tag = in.readTag(); tag != 0; tag = in.readTag()) {
                if (WireFormat.getTagFieldNumber(tag) == number && WireFormat.getTagWireType(tag) == WireFormat.WIRETYPE_VARINT) {
                    return in.readUInt64();
                }
                if (WireFormat.getTagFieldNumber(tag) == number && WireFormat.getTagWireType(tag) == WireFormat.WIRETYPE_LENGTH_DELIMITED) {
                    return in.readByteArray();
                }
                in.skipField(tag);
            }
        } catch (IOException e) {
            // Not a message of that shape.
        }
        return null;
    }

    private byte[] checksum() {
        int type = currentType == 0 ? DATA_OBJECT : currentType;
        return OnsetFrames.concat(result(0x03, SUCCESS), OnsetFrames.le32Bytes(received(type).size()),
                OnsetFrames.le32Bytes((int) crc(type)));
    }

    private ByteArrayOutputStream received(int type) {
        return type == COMMAND_OBJECT ? commandBytes : dataBytes;
    }

    private long crc(int type) {
        CRC32 crc = new CRC32();
        crc.update(received(type).toByteArray());
        return crc.getValue();
    }

    private static int maxSize(int type) {
        return type == COMMAND_OBJECT ? MAX_COMMAND_OBJECT : MAX_DATA_OBJECT;
    }

    private static byte[] result(int opcode, int result) {
        return new byte[]{(byte) RESPONSE, (byte) opcode, (byte) result};
    }
}
