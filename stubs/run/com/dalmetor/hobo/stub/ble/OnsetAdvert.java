// Stand-in for the BLE logger/gateway device: the raw advertising records the devices send.
package com.dalmetor.hobo.stub.ble;

/**
 * Builds raw scan records (AD structures: length, type, data) in the three layouts the app reads:
 * the normal packet (manufacturer data from raw byte 8), the DFU packet (from raw byte 5) and the
 * secure-DFU packet (from raw byte 9). Manufacturer data starts with the company code C5 00.
 */
final class OnsetAdvert {

    static final int COMPANY_LOW = 0xC5;
    static final int COMPANY_HIGH = 0x00;
    private static final int TYPE_FLAGS = 0x01;
    private static final int TYPE_SERVICE_UUIDS_16 = 0x03;
    private static final int TYPE_TX_POWER = 0x0A;
    private static final int TYPE_MANUFACTURER = 0xFF;

    private OnsetAdvert() {
    }

    /**
     * The normal packet: flags AD, a tx-power AD, then 22 bytes of manufacturer data, so the
     * manufacturer data sits at raw[8..30).
     *
     * @param status   sub[14] (sub[11] for version 11), the status byte (loggers, version above 4)
     * @param alarmOrGatewayStatus sub[10]: loggers, above 0 means alarming; gateways, their status byte
     * @param sensors  the ad channel bytes from sub[15] (sub[12] for version 11)
     */
    static byte[] normal(int version, int serial, short pid, int flags, int alarmOrGatewayStatus, int status, byte[] sensors) {
        byte[] manufacturer = new byte[22];
        manufacturer[0] = (byte) COMPANY_LOW;
        manufacturer[1] = (byte) COMPANY_HIGH;
        manufacturer[2] = (byte) version;
        putSerialAndPid(manufacturer, 3, serial, pid);
        manufacturer[9] = (byte) flags;
        manufacturer[10] = (byte) alarmOrGatewayStatus;
        // Version 11 (the MX2501's nine channel bytes) moves the status to sub[11] and the channels to sub[12].
        int statusAt = version == 11 ? 11 : 14;
        manufacturer[statusAt] = (byte) status;
        System.arraycopy(sensors, 0, manufacturer, statusAt + 1, Math.min(sensors.length, 21 - statusAt));
        return OnsetFrames.concat(
                new byte[]{2, TYPE_FLAGS, 0x06},
                new byte[]{2, TYPE_TX_POWER, 0x00},
                ad(TYPE_MANUFACTURER, manufacturer));
    }

    /** The DFU packet: manufacturer data (company, version, serial, PID) at raw[5..14). */
    static byte[] dfu(int version, int serial, short pid) {
        return OnsetFrames.concat(new byte[]{2, TYPE_FLAGS, 0x06}, ad(TYPE_MANUFACTURER, dfuData(version, serial, pid)));
    }

    /**
     * The secure-DFU packet: the secure DFU service UUID (FE59) is listed first, which moves the
     * manufacturer data to raw[9..18) and keeps C5 00 out of the DFU window.
     */
    static byte[] secureDfu(int version, int serial, short pid) {
        return OnsetFrames.concat(new byte[]{2, TYPE_FLAGS, 0x06},
                ad(TYPE_SERVICE_UUIDS_16, new byte[]{0x59, (byte) 0xFE}),
                ad(TYPE_MANUFACTURER, dfuData(version, serial, pid)));
    }

    private static byte[] dfuData(int version, int serial, short pid) {
        byte[] data = new byte[9];
        data[0] = (byte) COMPANY_LOW;
        data[1] = (byte) COMPANY_HIGH;
        data[2] = (byte) version;
        putSerialAndPid(data, 3, serial, pid);
        return data;
    }

    private static void putSerialAndPid(byte[] into, int at, int serial, short pid) {
        byte[] serialBytes = OnsetFrames.le32Bytes(serial);
        System.arraycopy(serialBytes, 0, into, at, 4);
        into[at + 4] = (byte) pid;
        into[at + 5] = (byte) (pid >> 8);
    }

    private static byte[] ad(int type, byte[] data) {
        byte[] structure = new byte[data.length + 2];
        structure[0] = (byte) (data.length + 1);
        structure[1] = (byte) type;
        System.arraycopy(data, 0, structure, 2, data.length);
        return structure;
    }
}
