/*
 * Bootstraps the application process when the base context is attached. It first removes any stale
 * dex-install completion sticky broadcast. Then, on one background thread, it installs the
 * secondary dex files and, through reflection, gets a BackgroundDisconnector from the RoboGuice
 * base injector and calls its start method. Only after all of that succeeds does it send the
 * completion broadcast again, and attachBaseContext returns without waiting.
 */
package com.dalmetor.hobo;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.multidex.MultiDex;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class HoboApp extends Application {
    @Override
    protected void attachBaseContext(final Context base) {
        // Must come first: removeStickyBroadcast and the other context calls below delegate to the
        // base context attached here.
        super.attachBaseContext(base);
        // RoboGuice reads injection points by reflection: the app ships no annotation database.
        roboguice.RoboGuice.setUseAnnotationDatabases(false);

        // Clear any dex install completion broadcast left over from a previous run
        removeStickyBroadcast(new Intent("com.dalmetor.hobo.INSTALL_DEX_COMPLETE"));

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                MultiDex.install(HoboApp.this);

                // The background disconnector is started using reflection to avoid having the
                // classes loaded before MultiDex actually finished installing the dex
                try {
                    Class<?> roboGuice = Class.forName("roboguice.RoboGuice");
                    Method getBaseApplicationInjector = roboGuice.getDeclaredMethod("getOrCreateBaseApplicationInjector", Application.class);
                    Object injectorInstance = getBaseApplicationInjector.invoke(null, HoboApp.this);
                    Class<?> injectorClass = Class.forName("com.google.inject.Injector");
                    Class<?> backgroundDisconnector = Class.forName("com.dalmetor.hobo.BackgroundDisconnector");
                    Method getInstance = injectorClass.getDeclaredMethod("getInstance", Class.class);
                    Object instance = getInstance.invoke(injectorInstance, backgroundDisconnector);
                    Method startMethod = backgroundDisconnector.getDeclaredMethod("start");
                    startMethod.invoke(instance);

                    Log.d("TRACE", "Sending sticky broadcast");
                    // Reached only when every reflective step succeeded. A sticky broadcast is
                    // kept after delivery, so a receiver registered later still gets it.
                    sendStickyBroadcast(new Intent("com.dalmetor.hobo.INSTALL_DEX_COMPLETE"));
                } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                    // On any failure the completion broadcast is never sent.
                    // InvocationTargetException wraps an exception thrown inside the injector
                    // lookup or inside start itself.
                    Log.wtf("FATAL", "Could not start the application -- bootstrapping dex and RoboGuice failed", e );
                }
            }
        });
        // Refuses new tasks, but the queued task still runs, and the thread ends once it finishes.
        executor.shutdown();
    }
}
