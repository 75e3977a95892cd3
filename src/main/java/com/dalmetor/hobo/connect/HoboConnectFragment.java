/*
 * Drives a device list that scans for Bluetooth loggers and gateways in short repeated bursts,
 * records each supported detection, and can swap the list for a filtered search view.
 * onViewCreated wires the Bluetooth receiver, the detection listener and the search controls, then
 * runs one scan at once. onResume registers the receiver and schedules ScanPoller on the injected
 * executor every six seconds; each run starts a scan if none is active and posts StopScan on the
 * main handler after scanLength, and stopping writes the adapter's devices into the store. The
 * volatile scanning flag and the polling future are shared by these paths, and onPause cancels
 * both. deviceAdapter and the two device lists are never assigned in this class, yet onViewCreated
 * and updateAdapter use them, so they must be set beforehand.
 */
package com.dalmetor.hobo.connect;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.dalmetor.hobo.Advertisement;
import com.dalmetor.hobo.BluetoothDisconnectDialogFragment;
import com.dalmetor.hobo.DeviceAdvertisementManager;
import com.dalmetor.hobo.DeviceStore;
import com.dalmetor.hobo.Field;
import com.dalmetor.hobo.HoboDevice;
import com.dalmetor.hobo.OnsetUncaughtExceptionHandler;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.commands.Model;
import com.dalmetor.hobo.settings.UserPreferences;
import com.dalmetor.hobo.utilities.DialogManager;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import java8.util.function.Predicate;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import org.slf4j.Logger;

import roboguice.fragment.provided.RoboFragment;
import roboguice.inject.InjectView;

/**
 * Subclasses supply the logger, the recycler view that shows the list, and what a pull-to-refresh
 * does.
 */
public abstract class HoboConnectFragment extends RoboFragment {
    /**
     * Matched in onActivityResult to recognise the system Bluetooth enable request.
     */
    protected static final int REQUEST_BLUETOOTH = 1;
    /**
     * Matched in onRequestPermissionsResult to recognise the coarse location request.
     */
    protected static final int PERMISSIONS_REQUEST_LOCATION = 5;
    private static final String AUTO_LOGOUT_DIALOG = "AUTO_LOGOUT_DIALOG";
    /**
     * These three listeners are made once per fragment; onViewCreated subscribes the first two,
     * and the receiver is registered and unregistered on each resume and pause.
     */
    protected final BluetoothStateReceiver receiver = new BluetoothStateReceiver();
    protected final BluetoothListener bluetoothListener = new EnableBluetooth();
    protected final StoreDevice deviceListener = new StoreDevice();
    @InjectView(R.id.all_devices)
    protected RecyclerView deviceList;
    @InjectView(R.id.swipe_container)
    protected SwipeRefreshLayout swipeContainer;
    @Inject
    @Named("poller")
    protected ScheduledExecutorService poller;
    @Inject
    protected DeviceStore store;
    @Inject
    @Named("scanLength")
    protected long scanLength;
    @Inject
    protected DeviceAdvertisementManager adManager;
    @Inject
    protected Scanner scanner;
    protected Handler handler;
    protected DeviceAdapter deviceAdapter;
    /**
     * Written both by ScanPoller, which can run on the poller thread, and by stopScanIfRunning on
     * the main thread, so it is volatile to keep the latest value visible to both.
     */
    protected volatile boolean scanning = false;
    /**
     * Set when Bluetooth is switched off so the next onResume skips the enable prompt; onResume
     * clears it, so it suppresses only one prompt.
     */
    protected boolean justDisabledBluetooth = false;
    /**
     * Full sets of seen loggers and gateways; search filters these, and updateAdapter only appends
     * devices not already present.
     */
    protected List<HoboDevice> superLoggerSet;
    protected List<HoboDevice> superGatewaySet;
    protected ConnectSearchAdapter searchAdapter;
    /**
     * When true, the next onResume scrolls the list back to the top and clears the flag.
     */
    protected boolean resetFromIndex = false;
    @InjectView(R.id.connect_search_devices)
    protected SearchView search;
    @InjectView(R.id.cancel_search_button)
    protected Button cancelSearch;
    @InjectView(R.id.filter_picker)
    protected FilterPicker filter;
    @InjectView(R.id.gateway_splash_screen)
    protected GatewaySplashScreen gatewaySplashScreen;
    /**
     * Field the search matches on; the filter lambda replaces it and SearchPredicate reads it at
     * test time, not at construction.
     */
    protected final AtomicReference<Field> field = new AtomicReference<>();
    /**
     * While true, EnableBluetooth ignores every Bluetooth state change.
     */
    private boolean isToggling;
    /**
     * Keeps the location permission request to at most one per fragment instance, even if the user
     * denies it.
     */
    private boolean locationPermissionRequested = false;
    @Inject
    protected GattManager gattManager;
    @Inject
    protected DialogManager dialogManager;
    /**
     * Handle to the scheduled ScanPoller; null means nothing is scheduled, which
     * startAdvertisementPoller checks so it never schedules twice.
     */
    protected volatile ScheduledFuture<?> polling;

    @Inject
    protected UserPreferences prefManager;

    @Inject
    private LocationManager locationManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        getLogger().trace("onCreate() HoboConnectFragment started");
        super.onCreate(savedInstanceState);
        // Opened before any view exists, since detections and search both read the store.
        store.open();
        getLogger().trace("onCreate() HoboConnectFragment ended");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.device_list, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Made on the main thread, so StopScan and the data-change posts run there.
        handler = new Handler();

        receiver.subscribe(bluetoothListener);

        // The adapter learns the current Bluetooth state before any detections can arrive.
        deviceAdapter.setBluetoothDisabled(!scanner.isEnabled());
        scanner.subscribe(deviceListener);
        getRecyclerView().setLayoutManager(new LinearLayoutManager(view.getContext()));
        getRecyclerView().setAdapter(deviceAdapter);

        setupSearchLogic();

        // The SearchView's inner text field is reached through the platform id looked up by name,
        // so its text size can be set to 16sp.
        int searchSrcTextId = getResources().getIdentifier("android:id/search_src_text", null, null);
        TextView searchText = (TextView) search.findViewById(searchSrcTextId);
        searchText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

        swipeContainer.setColorSchemeResources(R.color.progress_a, R.color.progress_b,
                R.color.progress_c, R.color.progress_d);

        swipeContainer.setOnRefreshListener(() -> refreshList());

        // Starts one scan straight away rather than waiting for the poller, which starts only in
        // onResume.
        runScan();
    }

    private void setupSearchLogic() {
        search.setOnClickListener((v) -> search.requestFocus());
        cancelSearch.setOnClickListener(v -> search.clearFocus());

        // Gaining focus while the gateway splash is hidden builds a fresh search adapter from the
        // current lists, attaches the query listener and searches at once, so a restored query
        // shows results. Any other focus change returns to the device adapter; the query listener
        // is detached before the query is cleared, so clearing it does not run a search.
        search.setOnQueryTextFocusChangeListener((view, hasFocus) -> {
            if (hasFocus && gatewaySplashScreen.getVisibility() != View.VISIBLE) {
                searchAdapter = new ConnectSearchAdapter(getActivity(), adManager, superLoggerSet, store, prefManager);
                searchAdapter.setGateways(superGatewaySet);
                deviceList.setAdapter(searchAdapter);
                search.setOnQueryTextListener(new QueryChangeListener());
                cancelSearch.setVisibility(View.VISIBLE);
                filter.setVisibility(View.VISIBLE);
                search(search.getQuery().toString());
            } else {
                deviceList.setAdapter(deviceAdapter);
                search.setOnQueryTextListener(null);
                cancelSearch.setVisibility(View.GONE);
                filter.setVisibility(View.GONE);
                search.setQuery("", false);
            }
        });

        // The value filter.subscribe returns becomes the starting field; each later pick replaces
        // it and reruns the search with the current query.
        field.set(filter.subscribe((f) -> {
            field.set(f);
            search(search.getQuery().toString());
        }));
    }

    /**
     * The source list follows the stored list-selection preference: gateways when it is GATEWAY,
     * loggers otherwise. Each is streamed from an immutable copy, so devices appended by
     * updateAdapter during filtering do not disturb it; the matches then replace the search
     * adapter's results.
     */
    public void search(String query) {
        final List<HoboDevice> filteredList;
        if (prefManager.deviceListSelection() == Advertisement.AdvertisementType.GATEWAY) {
            filteredList =  StreamSupport.stream(ImmutableList.copyOf(superGatewaySet))
                    .filter(new SearchPredicate(query))
                    .collect(Collectors.toList());
        } else {
            filteredList = StreamSupport.stream(ImmutableList.copyOf(superLoggerSet))
                    .filter(new SearchPredicate(query))
                    .collect(Collectors.toList());
        }

        searchAdapter.updateResults(filteredList);
        searchAdapter.notifyDataSetChanged();
    }

    private void hideKeyboard() {
        final InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
    }

    /**
     * Copies the DFU flag from the device's latest advertisement, so StoreDevice must add the
     * advertisement before calling this. Example: with field SERIAL and query "12", a new device
     * with serial "20123" passes the predicate and joins the live results; a device already in the
     * results only has its last sweep updated.
     */
    protected void updateAdapter(HoboDevice device) {
        device.setIsDFUDevice(adManager.getAdvertisement(device).getIsDFUDevice());
        // A logger and a gateway are each added once; contains relies on HoboDevice equality.
        if (!device.isGateway() && !superLoggerSet.contains(device)) {
            superLoggerSet.add(device);
        } else if (device.isGateway() && superGatewaySet != null && !superGatewaySet.contains(device)) {
            superGatewaySet.add(device);
        }
        if (searchAdapter != null ) {
            if(!searchAdapter.getResults().contains(device) && new SearchPredicate(search.getQuery().toString()).test(device)) {
                searchAdapter.addToResults(device);
            }
            searchAdapter.updateLastSweep(device);
        }

    }

    /**
     * Gateway features need both the MX preference and uploads on. Example: GATEWAY with MX tapped
     * but uploads off gives gatewaysEnabled false, so the splash appears, the swipe list hides and
     * the search field takes no input (TYPE_NULL). For the non-gateway type mxFeaturesDisabled is
     * always false.
     */
    public void switchListType(Advertisement.AdvertisementType listType) {
        final boolean isMx = prefManager.isUseMxGatewaysTapped();
        final boolean uploadEnabled = prefManager.isUploadEnabled();
        final boolean gatewaysEnabled = isMx && uploadEnabled;
        final boolean mxFeaturesDisabled = (listType == Advertisement.AdvertisementType.GATEWAY) && !gatewaysEnabled;

        filter.showGatewayFilters(listType == Advertisement.AdvertisementType.GATEWAY);

        search.setQueryHint(listType == Advertisement.AdvertisementType.GATEWAY ?
                getString(R.string.search_gateways) :
                getString(R.string.search_devices));

        // Clearing focus runs the focus listener's else branch, putting the device adapter back
        // before the splash state changes.
        search.clearFocus();
        search.setInputType(mxFeaturesDisabled ? InputType.TYPE_NULL : InputType.TYPE_CLASS_TEXT);

        gatewaySplashScreen.setVisibility(mxFeaturesDisabled ? View.VISIBLE : View.GONE);
        swipeContainer.setVisibility(mxFeaturesDisabled ? View.GONE : View.VISIBLE);

        deviceAdapter.notifyDataSetChanged();
        if (searchAdapter != null) {
            searchAdapter.notifyDataSetChanged();
            // search picks its source from the stored list selection, so this refreshes results
            // against whichever list that preference names.
            search(search.getQuery().toString());
        }
    }

    protected abstract Logger getLogger();

    public abstract RecyclerView getRecyclerView();

    protected abstract void refreshList();

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The filter is shown only while the search field has focus, so its visibility stands for
        // "searching". Both values are saved before clearFocus, because the focus listener then
        // empties the query.
        outState.putBoolean("searching", filter.getVisibility() == View.VISIBLE);
        outState.putString("search_query", search.getQuery().toString());
        search.clearFocus();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            boolean searching = savedInstanceState.getBoolean("searching");
            String searchQuery = savedInstanceState.getString("search_query");
            // Setting the query without submitting and then requesting focus lets the focus
            // listener rebuild the search adapter and search with the restored text.
            if (searching) {
                search.setQuery(searchQuery, false);
                search.requestFocus();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences settings = getActivity().getSharedPreferences(getString(R.string.startup_check), 0);
        // The startup flag defaults to true and is written false on every resume, so the startup
        // block runs only while the flag is true, until it is set true again.
        boolean startupRun = settings.getBoolean(getString(R.string.running_startup), true);

        //setup Crash Handler and turn Hobo Log on
        if (startupRun) {
            // Installed as the default handler for every thread that has none of its own, using
            // the application context.
            Thread.setDefaultUncaughtExceptionHandler(new OnsetUncaughtExceptionHandler(getActivity().getApplicationContext()));

            //adds shared pref to trigger display of location request dialog on startup
            prefManager.setShowRequestLocationPrompt(true);

            // Re-applies a troubleshooting log setting that the preferences already mark as
            // enabled.
            if (prefManager.isTroubleshootingLogEnabled()) {
                prefManager.enableTroubleshootingLog();
            }

            checkVersionUpdate();
        }

        // set running_startup to false after startup has run
        settings.edit().putBoolean(getString(R.string.running_startup), false).apply();


        // The enable prompt appears only if Bluetooth was not just switched off here, the
        // preference asks for it or this is startup, and the scanner reports it disabled; clearing
        // the preference stops it showing again.
        if (!justDisabledBluetooth && (prefManager.showRequestBluetoothPrompt() || startupRun) && !scanner.isEnabled()) {
            prefManager.setShowRequestBluetoothPrompt(false);
            getLogger().trace("Requesting that the user enable bluetooth");
            showBluetoothRequest();
        }
        justDisabledBluetooth = false;

        // Registered here and unregistered in onPause, so each register is paired with exactly one
        // unregister.
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        getActivity().registerReceiver(receiver, filter);

        if (resetFromIndex) {
            resetFromIndex = false;
            getRecyclerView().smoothScrollToPosition(0);
        }

        // The periodic sweep (and the location prompt) runs while the list is shown; onPause
        // stops it.
        startAdvertisementPoller();
    }

    /**
     * Undoes onResume: the receiver is released and both the scheduled polling and any live scan
     * stop.
     */
    @Override
    public void onPause() {
        super.onPause();

        getActivity().unregisterReceiver(receiver);
        stopAdvertisementPollerAndOngoingScan();
    }

    /**
     * Runs only in the startup block. Example: a saved version of 22 with a non-empty stored user
     * or password logs the user out and shows the auto-logout dialog; a saved 23 skips this. The
     * version is then saved as 23, so it happens once.
     */
    private void checkVersionUpdate() {
        final int updateCode = 23;

        if (prefManager.getPreviouslySavedVersion() < updateCode) {
            //user is logged in
            if (!prefManager.getHoboLinkUser().isEmpty() || !prefManager.getHoboLinkPassword().isEmpty()) {
                prefManager.logoutUser();
                DialogFragment dialog = dialogManager.getAlertDialog(getString(R.string.auto_logout_title), getString(R.string.auto_logout_message));
                dialog.show(getFragmentManager(), AUTO_LOGOUT_DIALOG);
            }
        }
        prefManager.setSavedVersion(updateCode);
    }

    /**
     * The result comes back to onActivityResult under REQUEST_BLUETOOTH.
     */
    protected void showBluetoothRequest() {
        final Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBluetooth, REQUEST_BLUETOOTH);
    }

    /**
     * Runs a ScanPoller directly on the caller's thread: at most one new scan plus a stop posted
     * for scanLength later.
     */
    public void runScan() {
        new ScanPoller(scanner).run();
    }

    /**
     * cancel(true) may interrupt a poll in progress; nulling the future lets
     * startAdvertisementPoller schedule a new one.
     */
    public void stopAdvertisementPollerAndOngoingScan() {
        if (polling != null) {
            polling.cancel(true);
            polling = null;
        }
        stopScanIfRunning();
    }

    /**
     * Also runs when the permission is granted; the null check on polling keeps that from
     * scheduling a second poller.
     */
    public void startAdvertisementPoller() {

        checkForLocationPermission();


        //prompts user to enable location services for BLE scanning
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            if (prefManager.showRequestLocationPrompt()) {
                EnableLocationDialog dialog =
                        (EnableLocationDialog) getFragmentManager().findFragmentByTag("enable_settings");
                if (dialog == null) {
                    dialog = new EnableLocationDialog();
                    dialog.show(getFragmentManager(), "enable_settings");
                    prefManager.setShowRequestLocationPrompt(false);
                }
            }
        }
        // Fixed delay is counted from the end of each run, and a run returns right after posting
        // its stop, so runs start about six seconds apart. If scanLength is longer than that, the
        // next run sees scanning still true and only posts another stop, and the earlier StopScan
        // ends the scan.
        if (polling == null && scanner.isEnabled()) {
            polling = poller.scheduleWithFixedDelay(new ScanPoller(scanner), 0, 6, TimeUnit.SECONDS);
        }
    }

    public void setToggling(boolean toggle) {
        isToggling = toggle;
    }

    /**
     * Marking the adapter not scanning happens every time; the rest runs only if a scan is live.
     * Device statuses are refreshed, loggers and gateways are written to the store, and both the
     * list and any search results are told their data changed.
     */
    protected void stopScanIfRunning() {
        deviceAdapter.setScanning(false);
        if (scanning) {
            swipeContainer.setRefreshing(false);
            getLogger().trace("Stopping a BLE scan");
            scanner.stopScan();
            scanning = false;

            deviceAdapter.updateDeviceStatus();
            Set<HoboDevice> knownDevices = deviceAdapter.getAllLoggers();
            store.update(knownDevices);
            store.update(deviceAdapter.getAllGateways());
            deviceAdapter.dataChanged();

            if (searchAdapter != null) {
                searchAdapter.updateDeviceStatus();
                searchAdapter.dataChanged();
            }
        }
    }

    public BluetoothEnabledAdapter getBluetoothAdapter() {
        return deviceAdapter;
    }

    /**
     * The host activity is cast to Connector. A request made while a connection is already in
     * progress is ignored; otherwise connecting also stops polling and any scan.
     */
    protected void connectTo(HoboDevice hobo) {
        Connector connector = (Connector) getActivity();
        if (!connector.isConnecting()) {
            connector.connectTo(hobo);

            stopAdvertisementPollerAndOngoingScan();
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        getLogger().trace("Received result from another activity");
        if (requestCode == REQUEST_BLUETOOTH) {
            getLogger().trace("Received response from Bluetooth request");
            // A cancelled request leaves the adapter's disabled state as it was.
            if (resultCode == Activity.RESULT_OK) {
                deviceAdapter.setBluetoothDisabled(!scanner.isEnabled());
                deviceAdapter.notifyDataSetChanged();
            }
        }
    }

    public BluetoothStateReceiver getBSR() {
        return receiver;
    }

    private void checkForLocationPermission() {
        // The flag is set before asking, so later resumes do not ask again whatever the answer.
        if (!locationPermissionRequested && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            locationPermissionRequested = true;
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSIONS_REQUEST_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_LOCATION:
                // An empty grant array, as on a cancelled request, counts as denial and schedules
                // nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startAdvertisementPoller();
                }
                break;
        }
    }

    private boolean isModelSupported(String modelNumber) {
        return Model.validModelName(modelNumber);
    }

    /**
     * Case-insensitive substring test on the field chosen in the filter. Example: query "Temp"
     * with field LABEL and label "Room Temp" lowercases to "room temp", which contains "temp", so
     * it matches. An empty query matches every device, since every string contains "".
     */
    private final class SearchPredicate implements Predicate<HoboDevice> {
        private final String query;

        public SearchPredicate(String query) {
            this.query = query;
        }

        @Override
        public boolean test(HoboDevice hoboDevice) {
            final String group = store.getGroupName(hoboDevice).toLowerCase();
            final String label = store.getLabel(hoboDevice).toLowerCase();
            final String serial = hoboDevice.getSerialNumber().toLowerCase();
            final String model = hoboDevice.getModelNumber().toLowerCase();
            final boolean match;
            switch (field.get()) {
                case ALL:
                    match = serial.contains(query.toLowerCase())
                            || label.contains(query.toLowerCase())
                            || group.contains(query.toLowerCase())
                            || model.contains(query.toLowerCase());
                    break;
                case SERIAL:
                    match = serial.contains(query.toLowerCase());
                    break;
                case LABEL:
                    match = label.contains(query.toLowerCase());
                    break;
                case GROUP:
                    match = group.contains(query.toLowerCase());
                    break;
                case MODEL:
                    match = model.contains(query.toLowerCase());
                    break;
                default:
                    match = false;
                    break;
            }
            return match;
        }
    }

    /**
     * Unsupported models are logged and dropped. The advertisement is stored before updateAdapter,
     * which reads it back for the DFU flag.
     */
    final class StoreDevice implements HoboDetectionListener {
        @Override
        public void onHoboDetected(HoboDevice hobo, Advertisement advertisement) {
            if (isModelSupported(hobo.getModelNumber())) {
                store.recordScan(hobo);
                adManager.addAdvertisement(hobo, advertisement);
                updateAdapter(hobo);
            } else {
                getLogger().trace("Encountered unsupported model -- ignoring");
            }
        }

        @Override
        public void onHoboBatchDetected(Map<HoboDevice, Advertisement> advertisements) {
            Set<HoboDevice> devices = advertisements.keySet();

            // Each entry of a batch goes through the same model check, recording and list update
            // as a single detection.
            for (HoboDevice hobo : devices) {
                if (isModelSupported(hobo.getModelNumber())) {
                    store.recordScan(hobo);
                    adManager.addAdvertisement(hobo, advertisements.get(hobo));
                    updateAdapter(hobo);
                } else {
                    getLogger().trace("Encountered unsupported model -- ignoring");
                }
            }
        }
    }

    /**
     * Scheduled on the poller executor, or called directly by runScan. Only one scan is started at
     * a time, but a stop is posted on every run; postDelayed treats scanLength as milliseconds.
     */
    private final class ScanPoller implements Runnable {
        private final Scanner scanner;

        private ScanPoller(Scanner scanner) {
            this.scanner = scanner;
        }

        public void run() {
            if (!scanning) {
                getLogger().trace("Starting a BLE scan");
                scanning = true;
                deviceAdapter.setScanning(scanning);
                scanner.startScan();
            }

            handler.postDelayed(new StopScan(), scanLength);

        }
    }

    private final class StopScan implements Runnable {
        public void run() {
            stopScanIfRunning();
        }
    }

    /**
     * Switching off stops polling and scanning, disconnects through the host Connector, marks the
     * next resume to skip the enable prompt, and shows the disconnect dialog in the child fragment
     * manager. Switching on re-enables the prompt preference, starts the poller and scans at once.
     * Either way the adapter's flag is updated and its data-change call is posted to the handler's
     * thread.
     */
    private final class EnableBluetooth implements BluetoothListener {
        public void onStateChange(boolean enabled) {
            if (!isToggling) {
                if (!enabled) {
                    stopAdvertisementPollerAndOngoingScan();

                    Connector connector = (Connector) getActivity();
                    connector.disconnect();

                    justDisabledBluetooth = true;
                    prefManager.setShowRequestBluetoothPrompt(false);

                    final BluetoothDisconnectDialogFragment diconnectDialog = BluetoothDisconnectDialogFragment.create(true);
                    diconnectDialog.show(getChildFragmentManager(), "disconnect_dialog");
                } else {
                    prefManager.setShowRequestBluetoothPrompt(true);

                    // onResume doesn't get called here, so the poller is started directly.
                    startAdvertisementPoller();

                    runScan();
                }
                getBluetoothAdapter().setBluetoothDisabled(!enabled);
                handler.post(() -> getBluetoothAdapter().dataChanged());
            }
        }
    }

    public static final class InactiveDeviceDialog extends DialogFragment {
        /**
         * The name goes in the arguments so it is still there when the system recreates the
         * dialog; it is formatted into the out-of-range message.
         */
        public static InactiveDeviceDialog create(String name) {
            final InactiveDeviceDialog dialog = new InactiveDeviceDialog();
            final Bundle args = new Bundle();
            args.putString("name", name);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final String name = getArguments().getString("name");
            final AlertDialog inactiveDeviceDialog = new AlertDialog.Builder(getActivity()).create();
            inactiveDeviceDialog.setTitle(getActivity().getString(R.string.not_in_range_title));
            inactiveDeviceDialog.setMessage(String.format(getActivity().getString(R.string.not_in_range_message), name));
            inactiveDeviceDialog.setButton(AlertDialog.BUTTON_POSITIVE, getActivity()
                            .getString(R.string.ok),
                    (dlog, which) -> dlog.dismiss());
            return inactiveDeviceDialog;
        }
    }

    private final class QueryChangeListener implements SearchView.OnQueryTextListener {

        /**
         * An empty submission is ignored and leaves the keyboard up; a non-empty one searches and
         * hides it.
         */
        @Override
        public boolean onQueryTextSubmit(String query) {
            getLogger().trace("Search Submit Query: {}", query);

            if (!query.isEmpty()) {
                search(query);
                hideKeyboard();
            }

            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            getLogger().trace("Search Text: {}", newText);

            search(newText);
            return true;
        }
    }

    public static final class EnableLocationDialog extends DialogFragment {
        /**
         * DialogFragment needs a public no-argument constructor so the system can recreate it.
         */
        public EnableLocationDialog() {
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.enable_location_for_scanning)
                    .setPositiveButton(R.string.settings,
                            (dialog, which) -> {
                                dialog.dismiss();
                                startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));

                            })
                    .setNegativeButton(R.string.cancel,
                            (dialog, which) -> {
                                dialog.dismiss();
                            });
            //makes dialog not able to be cancelled by touching outside the dialog or by pressing the back button
            AlertDialog dialog = builder.create();
            dialog.setCancelable(false);

            return dialog;
        }
    }

}
