// Stand-in for the BLE logger/gateway device: how the device cuts an answer into notifications and reads request fields.
package com.dalmetor.hobo.stub.ble;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Answer framing as the app's OnsetCommandProcessor takes it apart: notifications of at most 20 bytes,
 * at most 127 of them (one-byte packet numbers).
 * <pre>
 *   single      [01][01][size][cmd][sub][status][payload]        size at most 14 (15 without sub)
 *   first of N  [01][N][cmd][sub][status][15 payload bytes]      (without sub: 15 bytes then one pad byte)
 *   middle k    [k][19 payload bytes]
 *   last        [N][size][size payload bytes]                    size at most 18
 * </pre>
 * Commands 6 and 7 carry no sub-command byte.
 */
public final class OnsetFrames {

    static final int MTU = 20;
    static final int MAX_PACKETS = 127;

    private OnsetFrames() {
    }

    static boolean hasSubCommand(int cmd) {
        return cmd != 6 && cmd != 7;
    }

    /** The notifications for one answer; {@code sub} is ignored for commands 6 and 7. */
    public static List<byte[]> frame(int cmd, int sub, int status, byte[] payload) {
        boolean withSub = hasSubCommand(cmd);
        byte[] head = withSub ? new byte[]{(byte) cmd, (byte) sub, (byte) status} : new byte[]{(byte) cmd, (byte) status};
        List<byte[]> packets = new ArrayList<>();
        if (3 + head.length + payload.length <= MTU) {
            byte[] single = new byte[3 + head.length + payload.length];
            single[0] = 1;
            single[1] = 1;
            single[2] = (byte) payload.length;
            System.arraycopy(head, 0, single, 3, head.length);
            System.arraycopy(payload, 0, single, 3 + head.length, payload.length);
            packets.add(single);
            return packets;
        }
        int firstBytes = 15;
        int rest = payload.length - firstBytes;
        int middles = rest / 19;
        int last = rest - middles * 19;
        int count = middles + 2;
        if (count > MAX_PACKETS) {
            throw new IllegalArgumentException("answer of " + payload.length + " bytes needs " + count + " packets");
        }
        byte[] first = new byte[MTU];
        first[0] = 1;
        first[1] = (byte) count;
        System.arraycopy(head, 0, first, 2, head.length);
        System.arraycopy(payload, 0, first, 2 + head.length, firstBytes);
        packets.add(first);
        int at = firstBytes;
        for (int k = 2; k <= middles + 1; k++) {
            byte[] middle = new byte[MTU];
            middle[0] = (byte) k;
            System.arraycopy(payload, at, middle, 1, 19);
            at += 19;
            packets.add(middle);
        }
        byte[] end = new byte[2 + last];
        end[0] = (byte) count;
        end[1] = (byte) last;
        System.arraycopy(payload, at, end, 2, last);
        packets.add(end);
        return packets;
    }

    /** Largest payload one answer can carry. */
    static int maxPayload() {
        return 15 + 19 * (MAX_PACKETS - 2) + 18;
    }

    // ---------------------------------------------------------------- request fields

    static int u8(byte[] request, int at) {
        return at < request.length ? request[at] & 0xFF : 0;
    }

    static int be16(byte[] request, int at) {
        return (u8(request, at) << 8) | u8(request, at + 1);
    }

    static int be24(byte[] request, int at) {
        return (u8(request, at) << 16) | be16(request, at + 1);
    }

    static int be32(byte[] request, int at) {
        return (be16(request, at) << 16) | be16(request, at + 2);
    }

    static int le32(byte[] request, int at) {
        return u8(request, at) | (u8(request, at + 1) << 8) | (u8(request, at + 2) << 16) | (u8(request, at + 3) << 24);
    }

    static byte[] range(byte[] request, int from, int to) {
        return Arrays.copyOfRange(request, Math.min(from, request.length), Math.max(Math.min(to, request.length), Math.min(from, request.length)));
    }

    static byte[] be16Bytes(int value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    static byte[] be32Bytes(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    static byte[] le32Bytes(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    static byte[] concat(byte[]... parts) {
        int length = 0;
        for (byte[] part : parts) {
            length += part.length;
        }
        byte[] all = new byte[length];
        int at = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, all, at, part.length);
            at += part.length;
        }
        return all;
    }
}
