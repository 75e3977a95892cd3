// Sets the scene for a run: the phone's Bluetooth and permissions, and the stand-in devices in range.
package com.dalmetor.hobo.stub;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.support.v4.content.FileProvider;

import com.dalmetor.hobo.settings.UserPreferences;
import com.google.inject.Key;
import com.google.inject.name.Names;
import com.dalmetor.hobo.stub.ble.BleScene;
import com.dalmetor.hobo.stub.web.WebServiceStandIn;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import roboguice.RoboGuice;

public final class Stage {

    private static BleScene ble;
    private static WebServiceStandIn web;
    /** The app of the last run in this process, whose screens Robolectric leaves open. */
    private static Application lastApp;

    private Stage() {
    }

    /**
     * Turns Bluetooth on and grants the location and Bluetooth permissions a user would grant, then puts
     * the stand-in devices in range. {@code devices} is a BleScene spec: comma-separated
     * {@code kind:MODEL:SERIAL[:option...]} with kind logger, locked (password as first option), dfu,
     * securedfu or gateway, for example
     * "logger:MX2301:20123456,locked:MX1101:20123457:1234,gateway:MXGTW1:20200001,dfu:MX2201:20123458";
     * empty gives one logger, one locked logger and one gateway.
     */
    public static void prepare(Phone phone, String devices) {
        // An earlier run's open screens keep their idle timers (wall clock): they would open "Still There?" and
        // end a session during this run.
        if (lastApp != null && lastApp != RuntimeEnvironment.getApplication()) {
            RoboGuice.getInjector(lastApp).getInstance(Key.get(ScheduledExecutorService.class, Names.named("idleMonitor"))).shutdownNow();
        }
        lastApp = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // An installed app has an install time (Robolectric leaves it at 0); About shows it as the build date.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
                RuntimeEnvironment.getApplication().getPackageName()).lastUpdateTime = System.currentTimeMillis();
        forgetFileProviderRoots();
        ble = BleScene.parse(devices);
        ble.install();
        UserPreferences prefs = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(UserPreferences.class);
        prefs.setHobolinkURL(web().url());
        prefs.setFirmwareURL(web().url());
    }

    /**
     * The web-service stand-in the app's URL settings point at, started once: its account is -Daccount
     * (user:password, default demo:demo; user id 1, account pass key 1234), its firmware folder -Dfirmware
     * (default: an empty temporary folder).
     */
    public static synchronized WebServiceStandIn web() {
        if (web == null) {
            String[] account = System.getProperty("account", "demo:demo").split(":", 2);
            try {
                String folder = System.getProperty("firmware");
                File firmware = folder != null ? new File(folder) : Files.createTempDirectory("firmware").toFile();
                web = WebServiceStandIn.start(new WebServiceStandIn.Account(account[0], account[1], 1L, 1234), firmware);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return web;
    }

    /**
     * FileProvider keeps the roots it read for an authority for the life of the process, but each
     * run has its own files directory: a second run in the same process would be refused its files.
     */
    private static void forgetFileProviderRoots() {
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The stand-in devices of the last prepare, for checks (logging started, password set, gateway name...). */
    public static BleScene ble() {
        return ble;
    }
}
