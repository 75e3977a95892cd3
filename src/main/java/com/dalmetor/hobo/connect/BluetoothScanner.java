/*
 * Starts and stops Bluetooth LE scans on the injected adapter and sends the results to one
 * HoboFinder, which also holds the detection listener. On Lollipop and later it asks for the
 * adapter's LE scanner, scans in low-latency mode and casts the finder to ScanCallback. Older
 * releases pass the finder to the adapter's legacy LE scan methods. The same finder instance is
 * given to both start and stop, so the platform can match the stop call to the running scan.
 */
package com.dalmetor.hobo.connect;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.os.Build;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation for {@link Scanner} that delegates to Bluetooth API.
 */
@TargetApi(23)
public class BluetoothScanner implements Scanner {

    private static final Logger LOG = LoggerFactory.getLogger(BluetoothScanner.class);

    private final BluetoothAdapter adapter;
    // Compat for Bluetooth Callback API varies depending on API level.
    private final HoboFinder callback;

    @Inject
    public BluetoothScanner(final BluetoothAdapter adapter, final HoboFinder callback) {
        this.adapter = adapter;
        this.callback = callback;
    }

    @Override
    public boolean isEnabled() {
        return adapter.isEnabled();
    }

    @Override
    public void subscribe(final HoboDetectionListener sweepListener) {
        callback.subscribe(sweepListener);
    }

    @Override
    public void startScan() {
        // Starting is skipped while the adapter is off; stopScan has no such check.
        if(isEnabled()){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                final BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
                final ScanSettings settings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .build();
                // An empty filter list applies no filtering, so every advertisement reaches the
                // callback.
                final List<ScanFilter> filters = new ArrayList<>();
                // getBluetoothLeScanner returns null when Bluetooth is off; in that case the scan
                // is not started and only a warning is logged.
                if (scanner != null) {
                    scanner.startScan(filters, settings, (ScanCallback) callback);
                } else {
                    LOG.warn("NULL BluetoothLeScanner");
                }
            } else {
                // On older releases the finder itself is the adapter's LE scan callback.
                adapter.startLeScan(callback);
            }
        }
    }

    @Override
    public void stopScan() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            // The same null guard as in startScan applies: a missing scanner is logged and the
            // stop is skipped.
            if (scanner != null) {
                scanner.stopScan((ScanCallback)callback);
            } else {
                LOG.warn("NULL BluetoothLeScanner");
            }
        } else {
            adapter.stopLeScan(callback);
        }
    }
}
