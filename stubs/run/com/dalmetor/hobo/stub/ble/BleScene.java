// Stand-in for the BLE logger/gateway device: the set of simulated devices in range, built from a devices spec.
package com.dalmetor.hobo.stub.ble;

import com.dalmetor.hobo.commands.Model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The devices around the phone. Spec: devices separated by commas, each
 * {@code kind:MODEL:SERIAL[:option...]}.
 * <ul>
 * <li>{@code logger} a logger, launched an hour ago logging every 60 s;</li>
 * <li>{@code locked} the same with a password, the first option without '=' (for example
 * {@code locked:MX1101:20123457:1234});</li>
 * <li>{@code dfu} / {@code securedfu} a logger sitting in its radio's bootloader, advertising the DFU
 * packet (raw byte 5) or, for a secure-DFU model (MX2201-MX2205), the secure-DFU packet (raw byte 9);</li>
 * <li>{@code gateway} a gateway (model MXGTW1).</li>
 * </ul>
 * Logger options: {@code fresh} (never launched, erased header), {@code corrupt} (a launch cut short left
 * its header unreadable), {@code since=S} (launched S seconds
 * ago), {@code interval=S}, {@code battery=PERCENT}, {@code temp=CELSIUS}, {@code rh=PERCENT},
 * {@code radio=N}, {@code pic=N} (firmware versions), {@code rssi=DBM}, {@code ph=PH} (the buffer an MX2501's
 * electrode stands in; 7 unless given). Gateway options:
 * {@code account=N} (locked to the cloud account with that pass key), {@code fw=VERSION}, {@code rssi=DBM}.
 * An empty spec gives {@link #DEFAULT}.
 */
public final class BleScene {

    public static final String DEFAULT = "logger:MX2301:20123456,locked:MX1101:20123457:1234,gateway:MXGTW1:20200001";

    private final List<FakeBlePeripheral> devices = new ArrayList<>();

    private BleScene() {
    }

    public static BleScene parse(String spec) {
        String text = spec == null || spec.trim().isEmpty() ? DEFAULT : spec.trim();
        BleScene scene = new BleScene();
        for (String entry : text.split(",")) {
            if (!entry.trim().isEmpty()) {
                scene.devices.add(scene.create(entry.trim()));
            }
        }
        return scene;
    }

    private FakeBlePeripheral create(String entry) {
        String[] fields = entry.split(":");
        if (fields.length < 3) {
            throw new IllegalArgumentException("device '" + entry + "' is not kind:MODEL:SERIAL[:option...]");
        }
        String kind = fields[0].trim().toLowerCase();
        Model model = Model.valueOf(fields[1].trim().toUpperCase());
        int serial = Integer.parseInt(fields[2].trim());
        List<String> options = new ArrayList<>();
        for (int i = 3; i < fields.length; i++) {
            options.add(fields[i].trim());
        }
        if (kind.equals("gateway")) {
            if (model != Model.MXGTW1) {
                throw new IllegalArgumentException("a gateway is an MXGTW1, not " + model);
            }
            FakeHoboGateway gateway = new FakeHoboGateway(serial);
            for (String option : options) {
                String value = option.substring(option.indexOf('=') + 1);
                if (option.startsWith("account=")) {
                    gateway.lockToAccount(Integer.parseInt(value));
                } else if (option.startsWith("fw=")) {
                    gateway.setFirmwareVersion(value);
                } else if (option.startsWith("rssi=")) {
                    gateway.setRssi(Integer.parseInt(value));
                } else {
                    throw new IllegalArgumentException("unknown gateway option '" + option + "'");
                }
            }
            gateway.setLoggersInRange(() -> {
                int heard = 0;
                for (FakeHoboLogger logger : loggers()) {
                    heard += logger.isInRange() && !logger.isInDfuMode() ? 1 : 0;
                }
                return heard;
            });
            return gateway;
        }
        if (!kind.equals("logger") && !kind.equals("locked") && !kind.equals("dfu") && !kind.equals("securedfu")) {
            throw new IllegalArgumentException("unknown device kind '" + kind + "' (logger, locked, dfu, securedfu, gateway)");
        }
        FakeHoboLogger logger = new FakeHoboLogger(model, serial);
        boolean fresh = false;
        boolean corrupt = false;
        int since = 3600;
        int interval = 60;
        for (String option : options) {
            String value = option.substring(option.indexOf('=') + 1);
            if (!option.contains("=") && !option.equals("fresh") && !option.equals("corrupt")) {
                if (!kind.equals("locked")) {
                    throw new IllegalArgumentException("a password is given to a 'locked' device only: " + entry);
                }
                logger.setPasskey(option);
            } else if (option.equals("fresh")) {
                fresh = true;
            } else if (option.equals("corrupt")) {
                corrupt = true;
            } else if (option.startsWith("since=")) {
                since = Integer.parseInt(value);
            } else if (option.startsWith("interval=")) {
                interval = Integer.parseInt(value);
            } else if (option.startsWith("battery=")) {
                logger.setBattery(Integer.parseInt(value));
            } else if (option.startsWith("temp=")) {
                logger.setTemperature(Double.parseDouble(value));
            } else if (option.startsWith("ph=")) {
                logger.setBufferPh(Double.parseDouble(value));
            } else if (option.startsWith("rh=")) {
                logger.setHumidity(Double.parseDouble(value));
            } else if (option.startsWith("radio=")) {
                logger.setFirmware(Integer.parseInt(value), logger.picVersion());
            } else if (option.startsWith("pic=")) {
                logger.setFirmware(logger.radioVersion(), Integer.parseInt(value));
            } else if (option.startsWith("rssi=")) {
                logger.setRssi(Integer.parseInt(value));
            } else {
                throw new IllegalArgumentException("unknown logger option '" + option + "'");
            }
        }
        if (kind.equals("locked") && !logger.isLocked()) {
            throw new IllegalArgumentException("a locked logger needs its password: " + entry);
        }
        if (!fresh) {
            logger.launchedBefore(since, interval);
        }
        if (corrupt) {
            logger.interruptLaunch();
        }
        if (kind.equals("dfu") || kind.equals("securedfu")) {
            logger.enterDfuMode(kind.equals("securedfu"));
        }
        return logger;
    }

    /** Brings every device into range and starts its advertising. */
    public void install() {
        for (FakeBlePeripheral device : devices) {
            device.install();
        }
    }

    public void uninstall() {
        for (FakeBlePeripheral device : devices) {
            device.uninstall();
        }
    }

    public List<FakeBlePeripheral> devices() {
        return Collections.unmodifiableList(devices);
    }

    public FakeBlePeripheral device(String serial) {
        for (FakeBlePeripheral device : devices) {
            if (device.serial().equals(serial)) {
                return device;
            }
        }
        throw new IllegalArgumentException("no device with serial " + serial);
    }

    public FakeHoboLogger logger(String serial) {
        return (FakeHoboLogger) device(serial);
    }

    public FakeHoboGateway gateway(String serial) {
        return (FakeHoboGateway) device(serial);
    }

    public List<FakeHoboLogger> loggers() {
        List<FakeHoboLogger> loggers = new ArrayList<>();
        for (FakeBlePeripheral device : devices) {
            if (device instanceof FakeHoboLogger) {
                loggers.add((FakeHoboLogger) device);
            }
        }
        return loggers;
    }

    public List<FakeHoboGateway> gateways() {
        List<FakeHoboGateway> gateways = new ArrayList<>();
        for (FakeBlePeripheral device : devices) {
            if (device instanceof FakeHoboGateway) {
                gateways.add((FakeHoboGateway) device);
            }
        }
        return gateways;
    }
}
