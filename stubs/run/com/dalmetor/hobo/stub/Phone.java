// Stand-in for the phone and its user under Robolectric: starts the app from its launcher intent, keeps the
// activity stack as Android would, and taps, types, goes back, reads the screen and takes pictures of it.
package com.dalmetor.hobo.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class Phone {

    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Intent startedWith;
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, Intent startedWith, int requestCode) {
            this.controller = controller;
            this.startedWith = startedWith;
            this.requestCode = requestCode;
        }
    }

    private final Deque<Screen> stack = new ArrayDeque<>();
    private final List<Intent> sent = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private int pictures;

    /** Starts the activity that the manifest names for the launcher intent, as the home screen does. */
    public Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty()) {
            throw new IllegalStateException("no launcher activity in the manifest");
        }
        main.setClassName(app, found.get(0).activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        start(main, -1);
        settle();
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().controller.get();
    }

    /** Runs the main looper and follows every activity start and finish until the screen is still. */
    public void settle() {
        for (int round = 0; round < 50; round++) {
            ShadowLooper.idleMainLooper();
            boolean changed = false;
            ShadowActivity.IntentForResult next;
            // Robolectric hands back the newest start first; several at once (a task stack) start oldest first.
            Deque<ShadowActivity.IntentForResult> started = new ArrayDeque<>();
            while ((next = shadowOf(app).getNextStartedActivityForResult()) != null) {
                started.push(next);
            }
            for (ShadowActivity.IntentForResult one : started) {
                start(one.intent, one.requestCode);
                changed = true;
            }
            while (!stack.isEmpty() && top().isFinishing()) {
                finishTop();
                changed = true;
            }
            if (!changed) {
                return;
            }
        }
    }

    public void waitFor(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        settle();
    }

    /** Lets real time pass (up to 10 s) until {@code done}, for work on other threads such as web calls. */
    public void await(java.util.function.BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            settle();
        }
    }

    /** Presses the home button: the top screen pauses and stops, and the app is in the background. */
    public void home() {
        stack.peek().controller.pause().stop();
        ShadowLooper.idleMainLooper();
    }

    /** Brings the app back from the background (its recent-apps entry): the top screen starts again. */
    public void resume() {
        stack.peek().controller.restart().start().resume();
        settle();
    }

    /** Intents the app sent to other apps (e-mail, browser, chooser), oldest first. */
    public List<Intent> sent() {
        return sent;
    }

    /** Taps the visible view whose text, content description or id name is {@code what}. */
    public void tap(String what) {
        View view = find(what);
        if (view == null) {
            throw new IllegalArgumentException("nothing on screen called '" + what + "'");
        }
        View target = view;
        // A list row is tapped through its list, as a finger on the row would be.
        while (target.getParent() instanceof View && !target.isClickable()) {
            View parent = (View) target.getParent();
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(target);
                list.performItemClick(target, position, list.getItemIdAtPosition(position));
                settle();
                return;
            }
            target = parent;
        }
        if (!target.isEnabled()) {
            // A disabled view takes no touch; performClick would still run its listener.
        } else if (target instanceof CompoundButton || target.isClickable()) {
            target.performClick();
        } else {
            view.performClick();
        }
        settle();
    }

    /** Swipes the list row holding the view called {@code what} from its right edge to its left, as a finger would. */
    public void swipeLeft(String what) {
        View row = find(what);
        if (row == null) {
            throw new IllegalArgumentException("nothing on screen called '" + what + "'");
        }
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        float y = row.getHeight() / 2f;
        float right = row.getWidth() - 1;
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, right, y, 0));
        for (int step = 1; step <= 4; step++) {
            row.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * step, MotionEvent.ACTION_MOVE, right * (4 - step) / 4, y, 0));
        }
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 0, y, 0));
        waitFor(1000);
    }

    /** Replaces the text of the field whose id name (or hint) is {@code field}. */
    public void type(String field, String text) {
        EditText edit = field(field);
        edit.requestFocus();
        edit.setText(text);
        settle();
    }

    /** Turns the number picker whose id name is {@code what} to {@code value}, as a swipe on it would. */
    public void pick(String what, int value) {
        View view = find(what);
        if (!(view instanceof NumberPicker)) {
            throw new IllegalArgumentException("no number picker called '" + what + "'");
        }
        NumberPicker picker = (NumberPicker) view;
        int old = picker.getValue();
        picker.setValue(value);
        NumberPicker.OnValueChangeListener listener = shadowOf(picker).getOnValueChangeListener();
        if (listener != null && old != picker.getValue()) {
            listener.onValueChange(picker, old, picker.getValue());
        }
        settle();
    }

    /** Presses the view called {@code what} (its text, description or id name), holds it for {@code millis} of phone time, releases. */
    public void hold(String what, long millis) {
        View view = find(what);
        if (view == null) {
            throw new IllegalArgumentException("nothing on screen called '" + what + "'");
        }
        // The finger lands on the middle of the view and the window hands the touch down to it.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View window = view.getRootView();
        long down = android.os.SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        waitFor(millis);
        window.dispatchTouchEvent(MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** Flips the first switch inside the view called {@code what} (or that view itself), as a finger on it would. */
    public void flip(String what) {
        View view = find(what);
        CompoundButton toggle = view == null ? null : firstSwitch(view);
        if (toggle == null) {
            throw new IllegalArgumentException("no switch in '" + what + "'");
        }
        toggle.performClick();
        settle();
    }

    private static CompoundButton firstSwitch(View view) {
        if (view instanceof CompoundButton && view.isShown()) {
            return (CompoundButton) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            CompoundButton found = firstSwitch(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Scrolls the list or scroll view called {@code what} down by its own height, as a swipe up on it would. */
    public void scroll(String what) {
        View view = find(what);
        if (view == null) {
            throw new IllegalArgumentException("nothing on screen called '" + what + "'");
        }
        if (view instanceof AbsListView) {
            ((AbsListView) view).scrollListBy(view.getHeight());
        } else {
            view.scrollBy(0, view.getHeight());
        }
        settle();
    }

    /** Presses the keyboard's action key (search, done, go) in the field whose id name or hint is {@code field}. */
    public void submit(String field) {
        field(field).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
    }

    /** The text field called {@code what}, or the one inside a compound field (a text box with a clear button). */
    private EditText field(String what) {
        View view = find(what);
        while (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0 && !(view instanceof EditText)) {
            View inner = null;
            for (int i = 0; i < ((ViewGroup) view).getChildCount() && inner == null; i++) {
                View child = ((ViewGroup) view).getChildAt(i);
                inner = child instanceof EditText || child instanceof ViewGroup ? child : null;
            }
            view = inner;
        }
        if (!(view instanceof EditText)) {
            throw new IllegalArgumentException("no text field called '" + what + "'");
        }
        return (EditText) view;
    }

    public void back() {
        Dialog dialog = topDialog();
        if (dialog != null) {
            dialog.onBackPressed();
        } else {
            top().onBackPressed();
        }
        settle();
    }

    /** Chooses the options-menu or action-bar item with this title or id name. */
    public void menu(String what) {
        Activity activity = top();
        int id = idOf(what);
        if (id == 0) {
            android.view.Menu menu = shadowOf(activity).getOptionsMenu();
            if (menu != null) {
                for (int i = 0; i < menu.size(); i++) {
                    if (what.equalsIgnoreCase(String.valueOf(menu.getItem(i).getTitle()))) {
                        id = menu.getItem(i).getItemId();
                    }
                }
            }
        }
        if (id == 0 && ("home".equals(what) || "up".equals(what))) {
            id = android.R.id.home;
        }
        MenuItem item = new RoboMenuItem(id);
        activity.onOptionsItemSelected(item);
        settle();
    }

    /** The texts a person sees: the top dialog's, else the top activity's. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        Dialog dialog = topDialog();
        View root = dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
        collect(root, out);
        return out;
    }

    /** Draws the screen (and a dialog on it) into a PNG file under target/screens. */
    public File picture(String name) throws IOException {
        View root = top().getWindow().getDecorView();
        int w = Math.max(root.getWidth(), 1);
        int h = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        Dialog dialog = topDialog();
        if (dialog != null) {
            View dialogView = dialog.getWindow().getDecorView();
            canvas.drawColor(0x80000000);
            canvas.save();
            canvas.translate((w - dialogView.getWidth()) / 2f, (h - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
            canvas.restore();
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, String.format("%02d-%s.png", ++pictures, name.replaceAll("[^A-Za-z0-9_-]", "_")));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    public View find(String what) {
        Dialog dialog = topDialog();
        View found = null;
        if (dialog != null) {
            found = find(dialog.getWindow().getDecorView(), what);
        }
        if (found == null) {
            found = find(top().getWindow().getDecorView(), what);
        }
        return found;
    }

    private View find(View root, String what) {
        int id = idOf(what);
        if (id != 0) {
            View byId = root.findViewById(id);
            if (byId != null && byId.isShown()) {
                return byId;
            }
        }
        // Words a person reads come before an icon's description (an icon may be described as its row's action).
        View byText = findByText(root, what, false);
        return byText != null ? byText : findByText(root, what, true);
    }

    private View findByText(View view, String what, boolean description) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && !description) {
            TextView text = (TextView) view;
            if (what.equalsIgnoreCase(text.getText().toString().trim())
                    || (text.getHint() != null && what.equalsIgnoreCase(text.getHint().toString()))) {
                return view;
            }
        }
        if (description && view.getContentDescription() != null && what.equalsIgnoreCase(view.getContentDescription().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findByText(group.getChildAt(i), what, description);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** An id of the app, else of the platform (as a SearchView's search_src_text). */
    private int idOf(String name) {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        return id != 0 ? id : app.getResources().getIdentifier(name, "id", "android");
    }

    private static void collect(View view, List<String> out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                out.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    private Dialog topDialog() {
        Dialog showing = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                showing = dialog;
            }
        }
        return showing;
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent, int requestCode) {
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
            sent.add(intent);
            return;
        }
        Class<? extends Activity> type;
        try {
            type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        int flags = intent.getFlags();
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
            for (boolean wasTop = true; !stack.isEmpty(); wasTop = false) {
                close(stack.pop(), wasTop);
            }
        } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            boolean present = false;
            for (Screen screen : stack) {
                present |= screen.controller.get().getClass() == type;
            }
            if (present) {
                boolean existingOnTop = top().getClass() == type;
                for (boolean wasTop = true; top().getClass() != type; wasTop = false) {
                    close(stack.pop(), wasTop);
                }
                Screen existing = stack.peek();
                if ((flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                    if (existingOnTop) {
                        existing.controller.pause().newIntent(intent).resume();
                    } else {
                        existing.controller.newIntent(intent).restart().start().resume();
                    }
                    return;
                }
                close(stack.pop(), existingOnTop);
            }
        }
        // As Android does: the old screen pauses, the new one starts, then the old one stops (so the
        // app never counts as backgrounded between two screens).
        Screen previous = stack.peek();
        if (previous != null) {
            previous.controller.pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        stack.push(new Screen(controller, intent, requestCode));
        controller.setup();
        if (previous != null) {
            previous.controller.stop();
        }
    }

    /** Destroys a screen taken off the stack: the top one is resumed, those under it were already stopped. */
    private void close(Screen screen, boolean wasTop) {
        if (wasTop) {
            screen.controller.pause().stop();
        }
        screen.controller.destroy();
    }

    private void finishTop() {
        Screen done = stack.pop();
        Activity finished = done.controller.get();
        ShadowActivity shadow = shadowOf(finished);
        done.controller.pause();
        if (stack.isEmpty()) {
            done.controller.stop().destroy();
            return;
        }
        Screen caller = stack.peek();
        if (done.requestCode >= 0) {
            shadowOf(caller.controller.get()).receiveResult(done.startedWith, shadow.getResultCode(),
                    shadow.getResultIntent());
        }
        caller.controller.restart().start().resume();
        done.controller.stop().destroy();
    }

    /** Turns the phone's Bluetooth on or off as its quick setting does: the adapter changes and the system says so. */
    public void bluetooth(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        settle();
    }

    /** Turns the phone's GPS off, or on at the given place (its last known location). */
    public void gps(boolean on, double latitude, double longitude) {
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        if (on) {
            Location here = new Location(LocationManager.GPS_PROVIDER);
            here.setLatitude(latitude);
            here.setLongitude(longitude);
            here.setTime(System.currentTimeMillis());
            shadowOf(locations).simulateLocation(here);
        }
        settle();
    }

    /**
     * Gives the phone a Wi-Fi connection to {@code ssid}, which becomes its active network, or with null
     * leaves it on its mobile network without Wi-Fi.
     */
    public void wifi(String ssid) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(ssid != null ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, ssid != null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(connectivity).setActiveNetworkInfo(ssid != null ? wifi : connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE));
        WifiInfo connection = ShadowWifiInfo.newInstance();
        if (ssid != null) {
            // Android quotes a name that reads as UTF-8.
            shadowOf(connection).setSSID("\"" + ssid + "\"");
        }
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(connection);
        settle();
    }

    /**
     * Runs the app's pending scheduled jobs whose network constraint the phone meets, as the system's job
     * scheduler does: each in a new instance of its JobService, until it calls jobFinished. A job that
     * finished without asking to be rescheduled is dropped; one that asked stays pending. Returns what
     * became of each job.
     */
    @SuppressWarnings("unchecked")
    public List<String> runJobs() {
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        boolean connected = network != null && network.isConnected();
        List<String> outcomes = new ArrayList<>();
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            String type = job.getService().getClassName();
            String name = "job " + job.getId() + " " + type.substring(type.lastIndexOf('.') + 1);
            if (job.getNetworkType() == JobInfo.NETWORK_TYPE_ANY && !connected
                    || job.getNetworkType() == JobInfo.NETWORK_TYPE_UNMETERED && (!connected || connectivity.isActiveNetworkMetered())) {
                outcomes.add(name + ": waiting for its network");
                continue;
            }
            ServiceController<? extends JobService> controller;
            try {
                controller = Robolectric.buildService((Class<? extends JobService>) Class.forName(type));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            Boolean reschedule = runJob(controller.create().get(), job.getId(), job.getExtras());
            if (reschedule == null) {
                outcomes.add(name + ": still running after 20 s");
                continue;
            }
            if (!reschedule) {
                scheduler.cancel(job.getId());
            }
            controller.destroy();
            outcomes.add(name + ": " + (reschedule ? "rescheduled" : "finished"));
        }
        settle();
        return outcomes;
    }

    /**
     * Runs the scheduled job {@code id} in {@code service} as the system does and lets its work finish (20 s at
     * most); returns whether it asked to be rescheduled, or null while it still runs.
     */
    public static Boolean runJob(JobService service, int id, PersistableBundle extras) {
        JobParameters params = new JobParameters(null, null, id, extras, null, null, 0, false, false, false, null, null, null);
        // A job that returns true works on its own threads until it calls jobFinished.
        if (!service.onStartJob(params)) {
            return false;
        }
        for (long end = System.currentTimeMillis() + 20_000; !shadowOf(service).getIsJobFinished()
                && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.yield();
        }
        return shadowOf(service).getIsJobFinished() ? shadowOf(service).getIsRescheduleNeeded() : null;
    }

    /** Drags the view called {@code what} down from its top, as a finger pulls a list to refresh it. */
    public void pull(String what) {
        View view = find(what);
        if (view == null) {
            throw new IllegalArgumentException("nothing on screen called '" + what + "'");
        }
        // Robolectric would run view animations on its own and drop them unfinished; here the
        // drawing below runs them.
        ShadowView.setUseRealViewAnimations(true);
        long start = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, 1, 0));
        for (int step = 1; step <= 10; step++) {
            view.dispatchTouchEvent(MotionEvent.obtain(start, start + step * 16, MotionEvent.ACTION_MOVE, x,
                    1 + step * view.getHeight() / 10f, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 176, MotionEvent.ACTION_UP, x, view.getHeight(), 0));
        // The spinner reports the pull when its view animation ends, which happens in drawing: the
        // screen is drawn frame by frame for a second, as the display would.
        View root = view.getRootView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 60; frame++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            Object attachInfo = ReflectionHelpers.getField(root, "mAttachInfo");
            if (attachInfo != null) {
                ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
            }
            root.draw(canvas);
        }
        ShadowView.setUseRealViewAnimations(false);
        settle();
    }

    /** Every activity on the stack, top first (for checks). */
    public List<Activity> activities() {
        List<Activity> out = new ArrayList<>();
        for (Iterator<Screen> it = stack.iterator(); it.hasNext(); ) {
            out.add(it.next().controller.get());
        }
        return out;
    }
}
