// Start command: runs the app under Robolectric as a phone would, with the user's steps from -Dsteps or
// -Dsteps.file, printing the screen's texts and writing a PNG of it (target/screens) after each step.
package com.dalmetor.hobo.stub;

import android.app.Activity;
import android.content.Intent;

import com.dalmetor.hobo.stub.ble.FakeHoboLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    private static int shownOutside;

    @Test
    public void run() throws Exception {
        List<String> steps = new ArrayList<>();
        String inline = System.getProperty("steps", "");
        steps.addAll(Arrays.asList(inline.split(";")));
        String file = System.getProperty("steps.file");
        if (file != null) {
            steps.addAll(Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8));
        }
        Phone phone = new Phone();
        Stage.prepare(phone, System.getProperty("devices", ""));
        // The phone's state before the app starts: -Dbluetooth=off, -Dgps=off or -Dgps=LAT,LON.
        if (System.getProperty("bluetooth") != null) {
            phone.bluetooth(System.getProperty("bluetooth").equals("on"));
        }
        if (System.getProperty("gps") != null) {
            gps(phone, System.getProperty("gps"));
        }
        phone.launch();
        show(phone, "start");
        for (String step : steps) {
            step = step.trim();
            if (step.isEmpty() || step.startsWith("#")) {
                continue;
            }
            System.out.println("> " + step);
            String verb = step.contains(":") ? step.substring(0, step.indexOf(':')) : step;
            String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1).trim() : "";
            switch (verb) {
                case "tap":
                    phone.tap(arg);
                    break;
                case "type":
                    phone.type(arg.substring(0, arg.indexOf('=')).trim(), arg.substring(arg.indexOf('=') + 1));
                    break;
                case "back":
                    phone.back();
                    break;
                case "menu":
                    phone.menu(arg);
                    break;
                case "wait":
                    // Phone time passes in slices, with a little real time for the app's own threads
                    // (scan poller, web calls).
                    for (long passed = 0; passed < Long.parseLong(arg); passed += 100) {
                        Thread.sleep(20);
                        phone.waitFor(100);
                    }
                    break;
                case "pull":
                    phone.pull(arg);
                    break;
                case "bluetooth":
                    phone.bluetooth(arg.equals("on"));
                    break;
                case "gps":
                    gps(phone, arg);
                    break;
                case "drop":
                    Stage.ble().device(arg).dropConnection();
                    break;
                case "comeback":
                    Stage.ble().device(arg).comeBack();
                    break;
                case "hold":
                    phone.hold(arg.substring(0, arg.lastIndexOf(':')), Long.parseLong(arg.substring(arg.lastIndexOf(':') + 1)));
                    for (FakeHoboLogger logger : Stage.ble().loggers()) {
                        System.out.println("   [" + logger + ": paged " + logger.pages() + " times so far]");
                    }
                    break;
                case "pick":
                    phone.pick(arg.substring(0, arg.indexOf('=')).trim(), Integer.parseInt(arg.substring(arg.indexOf('=') + 1).trim()));
                    break;
                case "switch":
                    phone.flip(arg);
                    break;
                case "scroll":
                    phone.scroll(arg);
                    break;
                case "home":
                    phone.home();
                    break;
                case "resume":
                    phone.resume();
                    break;
                case "jobs":
                    List<String> outcomes = phone.runJobs();
                    for (String outcome : outcomes) {
                        System.out.println("   [" + outcome + "]");
                    }
                    if (outcomes.isEmpty()) {
                        System.out.println("   [no scheduled jobs]");
                    }
                    // What the web service holds now (its one account is user 1).
                    for (FakeHoboLogger logger : Stage.ble().loggers()) {
                        System.out.println("   [web service: " + Stage.web().uploads(logger.serial()).size() + " readout uploads for "
                                + logger.serial() + "]");
                    }
                    System.out.println("   [web service: " + Stage.web().configurations(1L).size() + " logger configurations]");
                    break;
                case "set":
                    set(arg.substring(0, arg.indexOf(':')), arg.substring(arg.indexOf(':') + 1, arg.indexOf('=')),
                            arg.substring(arg.indexOf('=') + 1));
                    phone.settle();
                    break;
                case "wifi":
                    phone.wifi(arg.equals("off") ? null : arg);
                    break;
                case "web":
                    Stage.web().setDown(arg.equals("down"));
                    break;
                default:
                    throw new IllegalArgumentException("unknown step '" + step + "' (tap:, type:field=text, back, menu:, "
                            + "wait:ms, pull:, bluetooth:on|off, gps:off|lat,lon, drop:serial, comeback:serial, hold:x:ms, "
                            + "pick:x=n, switch:, scroll:, home, resume, jobs, set:serial:key=value, wifi:ssid|off, web:down|up)");
            }
            show(phone, step);
        }
    }

    /** Changes a stand-in device's conditions: temp, rh, ph, battery, rssi, or alarm=N (sensor N's alarm trips). */
    private static void set(String serial, String key, String value) {
        switch (key) {
            case "rssi":
                Stage.ble().device(serial).setRssi(Integer.parseInt(value));
                break;
            case "temp":
                Stage.ble().logger(serial).setTemperature(Double.parseDouble(value));
                break;
            case "rh":
                Stage.ble().logger(serial).setHumidity(Double.parseDouble(value));
                break;
            case "ph":
                Stage.ble().logger(serial).setBufferPh(Double.parseDouble(value));
                break;
            case "battery":
                Stage.ble().logger(serial).setBattery(Integer.parseInt(value));
                break;
            case "alarm":
                Stage.ble().logger(serial).setAlarm(Integer.parseInt(value), true);
                break;
            default:
                throw new IllegalArgumentException("unknown condition '" + key + "' (temp, rh, ph, battery, rssi, alarm)");
        }
    }

    private static void gps(Phone phone, String arg) {
        String[] at = arg.split(",");
        phone.gps(!arg.equals("off"), at.length == 2 ? Double.parseDouble(at[0]) : 0, at.length == 2 ? Double.parseDouble(at[1]) : 0);
    }

    private static void show(Phone phone, String step) throws Exception {
        Activity top = phone.top();
        System.out.println("== " + (top == null ? "(no screen)" : top.getClass().getSimpleName()));
        if (top == null) {
            return;
        }
        for (String text : phone.texts()) {
            System.out.println("   " + text);
        }
        while (phone.sent().size() > shownOutside) {
            Intent sent = phone.sent().get(shownOutside++);
            // A chooser carries the intent that the user picks an app for (an e-mail with its files).
            Intent inner = sent.getParcelableExtra(Intent.EXTRA_INTENT);
            System.out.println("   [sent outside the app: " + sent + (inner == null ? "" : " with " + inner + ": to "
                    + Arrays.toString(inner.getStringArrayExtra(Intent.EXTRA_EMAIL)) + ", subject "
                    + inner.getStringExtra(Intent.EXTRA_SUBJECT) + ", files " + (inner.hasExtra(Intent.EXTRA_STREAM)
                    ? inner.getExtras().get(Intent.EXTRA_STREAM) : "none")) + "]");
        }
        System.out.println("   [picture " + phone.picture(step) + "]");
    }
}
