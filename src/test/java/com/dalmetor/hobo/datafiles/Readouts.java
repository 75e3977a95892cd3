package com.dalmetor.hobo.datafiles;

import com.dalmetor.hobo.SQLiteReadoutStore;
import com.dalmetor.hobo.api.UploadState;
import com.dalmetor.hobo.device.config.RemoteWaterSensorLoggerProperties;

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
 * (header tags, then the records, one a minute from 2024-01-02 03:04 UTC) under
 * filesDir/datafiles and its READOUTS row through the app's store. Mini graphs are left to the
 * data files screen, which draws the missing ones.
 */
public final class Readouts {

    private Readouts() {
    }

    /**
     * An MX2201 file of 12-bit temperature records, "label 2024-01-02 03_mm_00.hobo" read out at that
     * minute (".corrupted.hobo" for a null state); returns its name.
     */
    public static String seed(String label, int minute, String group, boolean favorite, UploadState state, int... raw)
            throws IOException {
        return save(label, minute, group, favorite, state, "MX2201", temperature(label, raw));
    }

    /** The bytes of an MX2201 readout: temperature on (12-bit records of these raw values), battery off. */
    public static byte[] temperature(String label, int... raw) {
        long[][] samples = new long[raw.length][];
        for (int i = 0; i < raw.length; i++) {
            samples[i] = new long[] { raw[i] };
        }
        return hobo(label, new byte[0], new byte[][] { channel(1), channel(0) }, new int[] { 12 }, samples);
    }

    /**
     * An MX2001 file: differential pressure (32 bits), absolute pressure with its probe's
     * coefficients (16), water temperature (10); battery off and the water level derived. The
     * reference level is 1.5 m at the launch, the density follows the temperature; the probe's
     * properties are stored with the readout, as a readout stores them.
     */
    public static String seedWaterLevel(String label, int minute) throws IOException {
        float[] coefficients = { 0f, 1f, 0f, 0f, 0f, 0f };
        ByteArrayOutputStream water = new ByteArrayOutputStream();
        tag(water, 0x88CB, new byte[] { 0 });                                    // reference level in meters
        tag(water, 0x88C7, ByteBuffer.allocate(4).putFloat(1.5f).array());       // reference level
        tag(water, 0x88CC, new byte[] { 0 });                                    // density in kg/m3
        tag(water, 0x886D, new byte[4]);                                         // density 0: derived
        tag(water, 0x88C8, new byte[4]);                                         // reference time offset
        ByteBuffer probe = ByteBuffer.allocate(4 * coefficients.length);
        for (float coefficient : coefficients) {
            probe.putFloat(coefficient);
        }
        ByteArrayOutputStream absolute = new ByteArrayOutputStream();
        tag(absolute, 0x8831, probe.array());
        byte[] hobo = hobo(label, water.toByteArray(),
                new byte[][] { channel(1), channel(1, absolute.toByteArray()), channel(1), channel(0), channel(0) },
                new int[] { 32, 16, 10 }, new long[][] { { 1000, 30000, 500 }, { 1010, 30010, 510 }, { 1020, 30020, 520 } });
        String name = save(label, minute, "", false, UploadState.Finished, "MX2001", hobo);
        RemoteWaterSensorLoggerProperties properties = new RemoteWaterSensorLoggerProperties();
        properties.setModelNumber((short) 1);
        properties.setSerialNumber(555);
        properties.setPressureCoefficients(coefficients);
        try (SQLiteReadoutStore store = new SQLiteReadoutStore(RuntimeEnvironment.getApplication())) {
            store.recordReadoutBottomSensorProperties(name, properties);
        }
        return name;
    }

    private static String save(String label, int minute, String group, boolean favorite, UploadState state,
                               String model, byte[] hobo) throws IOException {
        String name = String.format("%s 2024-01-02 03_%02d_00%s", label, minute, state == null ? ".corrupted.hobo" : ".hobo");
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "datafiles");
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), hobo);
        file.setLastModified(1_700_000_000_000L + minute * 60_000L);
        try (SQLiteReadoutStore store = new SQLiteReadoutStore(RuntimeEnvironment.getApplication())) {
            store.saveReadoutMetaData(new ReadoutMetaData(name, "2012345" + minute % 10,
                    String.format("01/02/2024 03:%02d:00 UTC", minute), label, group, favorite, model,
                    state == null ? UploadState.Finished : state, 0, true));
        }
        return name;
    }

    /**
     * Header tags (2-byte id, 1-byte length, big-endian payload) in 4096 bytes, then each sample's
     * records of the given bit widths.
     */
    private static byte[] hobo(String label, byte[] extraTags, byte[][] channels, int[] bits, long[][] samples) {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        header.write('H'); header.write('O'); header.write('B'); header.write('O');
        tag(header, 0x8808, ByteBuffer.allocate(4).putInt(60).array());          // logging interval, s
        tag(header, 0x8812, new byte[4]);                                         // time zone offset 0
        tag(header, 0x8807, new byte[] { 20, 24, 1, 2, 3, 4, 0, 0 });              // configured 2024-01-02 03:04:00
        tag(header, 0x880F, new byte[] { 20, 24, 1, 2, 3, 4, 0, 0 });              // created with the launch
        tag(header, 0x88B4, new byte[] { 1 });                                    // log current values
        tag(header, 0x880A, label.getBytes(StandardCharsets.UTF_8));              // label
        header.write(extraTags, 0, extraTags.length);
        for (byte[] channel : channels) {
            tag(header, 0x8816, channel);
        }
        byte[] bytes = new byte[4096 + 64];
        Arrays.fill(bytes, (byte) 0xFF);
        byte[] tags = header.toByteArray();
        System.arraycopy(tags, 0, bytes, 0, tags.length);
        // Records are packed most significant bit first; the erased 0xFF after them reads as EOF.
        int bit = 4096 * 8;
        for (long[] sample : samples) {
            for (int i = 0; i < sample.length; i++) {
                for (int b = bits[i] - 1; b >= 0; b--, bit++) {
                    int mask = 0x80 >> (bit % 8);
                    bytes[bit / 8] = (byte) (((sample[i] >> b) & 1) == 1 ? bytes[bit / 8] | mask : bytes[bit / 8] & ~mask);
                }
            }
        }
        return bytes;
    }

    /** A channel group: enabled or not, with any further tags. */
    private static byte[] channel(int enabled, byte[]... more) {
        ByteArrayOutputStream group = new ByteArrayOutputStream();
        tag(group, 0x880B, new byte[] { (byte) enabled });
        for (byte[] tags : more) {
            group.write(tags, 0, tags.length);
        }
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
