/*
 * Guice module for the connect package. It binds one single-thread scheduled executor named
 * "poller", chooses the scan callback by Android version, and makes the GATT manager and analytics
 * helper singletons. It also binds the Bluetooth scanner and the named scanLength constant, and
 * supplies the default Bluetooth adapter through a provider method.
 */
package com.dalmetor.hobo.connect;

import android.bluetooth.BluetoothAdapter;
import android.os.Build;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Scopes;
import com.google.inject.name.Names;
import com.dalmetor.hobo.FlurryHelper;
import com.dalmetor.hobo.FlurryWrapper;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Configuration for Guice dependency injection.
 */
public final class ConnectConfig extends AbstractModule {

    @Override
    protected void configure() {
        // One executor instance is bound, so every injection point that asks for "poller" shares
        // the same single thread.
        bind(ScheduledExecutorService.class)
                .annotatedWith(Names.named("poller"))
                .toInstance(Executors.newSingleThreadScheduledExecutor());

        // LOLLIPOP and later get HoboScanCallback; older releases get OldHoboScanCallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bind(HoboFinder.class).to(HoboScanCallback.class);
        } else {
            bind(HoboFinder.class).to(OldHoboScanCallback.class);
        }
        bind(Gatt.class).to(GattManager.class).in(Scopes.SINGLETON);
        bind(FlurryWrapper.class).to(FlurryHelper.class).in(Scopes.SINGLETON);
        bind(Scanner.class).to(BluetoothScanner.class);
        // Injected wherever a Long named "scanLength" is requested, with the value 3000.
        bindConstant().annotatedWith(Names.named("scanLength")).to(3000L);
    }

    @Provides
    public BluetoothAdapter getBluetoothAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }
}
