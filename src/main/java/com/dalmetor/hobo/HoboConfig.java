package com.dalmetor.hobo;

import android.content.Context;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.name.Named;
import com.google.inject.name.Names;
import com.dalmetor.hobo.utilities.DialogManager;
import com.dalmetor.hobo.utilities.OnsetDialogManager;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Configuration for Guice dependency injection: the app-wide stores, dialogs and values.
 */
public final class HoboConfig extends AbstractModule {

    @Override
    protected void configure() {
        bind(DeviceStore.class).to(SQLiteDeviceStore.class);
        bind(GroupStore.class).to(SQLiteGroupStore.class);
        bind(ReadoutStore.class).to(SQLiteReadoutStore.class);
        bind(DialogManager.class).to(OnsetDialogManager.class);
        // Diffie-Hellman group shared with MX100 loggers and gateways: the prime 2^31 - 1 and its
        // primitive root 7.
        bindConstant().annotatedWith(Names.named("dhModulus")).to(Integer.MAX_VALUE);
        bindConstant().annotatedWith(Names.named("dhBase")).to(7);
        bind(ScheduledExecutorService.class).annotatedWith(Names.named("workerPool"))
                .toInstance(Executors.newScheduledThreadPool(2));
    }

    /**
     * Downloaded firmware files live in "firmware" under the app's private files directory.
     */
    @Provides @Named("firmwareDirectory") public File firmwareDirectory(Context appContext) {
        return new File(appContext.getFilesDir(), "firmware");
    }
}
