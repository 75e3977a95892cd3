// Stand-in for the BLE logger/gateway device: what a logger's bootloaders read in a firmware image they have received.
package com.dalmetor.hobo.stub.ble;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A logger runs the firmware it was sent and reports the version built into it. The app's PIC and
 * legacy-DFU commands send an image with its CRC (and, for the radio, its size) but no version, so
 * the stand-in reads the version from the image: its images, the files of the web stand-in's
 * firmware folder, name it as the text {@code VERSION=n}. An image without it leaves the version as
 * it was.
 */
final class FirmwareImage {

    private static final Pattern VERSION = Pattern.compile("VERSION=(\\d{1,5})");

    private FirmwareImage() {
    }

    /** The version the image names, or {@code otherwise}. */
    static int version(byte[] image, int otherwise) {
        Matcher named = VERSION.matcher(new String(image, StandardCharsets.ISO_8859_1));
        return named.find() ? Integer.parseInt(named.group(1)) : otherwise;
    }

    /** CRC-16/CCITT (polynomial 0x1021, start 0xFFFF, most significant bit first), as the app sends it. */
    static int crc16(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            crc &= 0xFFFF;
        }
        return crc;
    }
}
