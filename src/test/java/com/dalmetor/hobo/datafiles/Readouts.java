package com.dalmetor.hobo.datafiles;

import com.dalmetor.hobo.SQLiteReadoutStore;
import com.dalmetor.hobo.api.UploadState;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: puts readout files in place as a readout does, without a logger: the .hobo file
 * (header tags, then 12-bit MX2201 temperature records, one a minute from 2024-01-02 03:04 UTC)
 * under filesDir/datafiles and its READOUTS row through the app's store. Mini graphs are left to
 * the data files screen, which draws the missing ones.
 */
public final class Readouts {

    private Readouts() {
    }

    /** Saves "label 2024-01-02 03_0n_00.hobo" (n = 7 + day offset) read out at that minute; returns its name. */
    public static String seed(String label, int minute, String group, boolean favorite, UploadState state, int... raw)
            throws IOException {
        String time = String.format("2024-01-02 03_%02d_00", minute);
        String name = label + " " + time + (state == null ? ".corrupted.hobo" : ".hobo");
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "datafiles");
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), hobo(label, raw));
        file.setLastModified(1_700_000_000_000L + minute * 60_000L);
        try (SQLiteReadoutStore store = new SQLiteReadoutStore(RuntimeEnvironment.getApplication())) {
            store.saveReadoutMetaData(new ReadoutMetaData(name, "2012345" + minute % 10,
                    String.format("01/02/2024 03:%02d:00 UTC", minute), label, group, favorite, "MX2201",
                    state == null ? UploadState.Finished : state, 0, true));
        }
        return name;
    }

    /** Header tags (2-byte id, 1-byte length, big-endian payload) in 4096 bytes, then the records. */
    public static byte[] hobo(String label, int... raw) {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        header.write('H'); header.write('O'); header.write('B'); header.write('O');
        tag(header, 0x8808, ByteBuffer.allocate(4).putInt(60).array());          // logging interval, s
        tag(header, 0x8812, new byte[4]);                                         // time zone offset 0
        tag(header, 0x8807, new byte[] { 20, 24, 1, 2, 3, 4, 0, 0 });              // configured 2024-01-02 03:04:00
        tag(header, 0x880F, new byte[] { 20, 24, 1, 2, 3, 4, 0, 0 });              // created with the launch
        tag(header, 0x88B4, new byte[] { 1 });                                    // log current values
        tag(header, 0x880A, label.getBytes(StandardCharsets.UTF_8));              // label
        tag(header, 0x8816, channel(1));                                          // temperature on
        tag(header, 0x8816, channel(0));                                          // battery off
        byte[] bytes = new byte[4096 + 64];
        Arrays.fill(bytes, (byte) 0xFF);
        byte[] tags = header.toByteArray();
        System.arraycopy(tags, 0, bytes, 0, tags.length);
        // Records are packed most significant bit first; the erased 0xFF after them reads as EOF.
        int bit = 4096 * 8;
        for (int value : raw) {
            for (int b = 11; b >= 0; b--, bit++) {
                int mask = 0x80 >> (bit % 8);
                bytes[bit / 8] = (byte) (((value >> b) & 1) == 1 ? bytes[bit / 8] | mask : bytes[bit / 8] & ~mask);
            }
        }
        return bytes;
    }

    private static byte[] channel(int enabled) {
        ByteArrayOutputStream group = new ByteArrayOutputStream();
        tag(group, 0x880B, new byte[] { (byte) enabled });
        tag(group, 0x8811, new byte[0]);
        return group.toByteArray();
    }

    private static void tag(ByteArrayOutputStream out, int id, byte[] payload) {
        out.write(id >> 8);
        out.write(id);
        out.write(payload.length);
        out.write(payload, 0, payload.length);
    }
}
