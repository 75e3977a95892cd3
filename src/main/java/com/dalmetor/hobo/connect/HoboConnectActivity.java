package com.dalmetor.hobo.connect;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGatt;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.google.inject.Inject;
import com.dalmetor.hobo.Advertisement;
import com.dalmetor.hobo.DefaultHoboActivity;
import com.dalmetor.hobo.DeviceAdvertisementManager;
import com.dalmetor.hobo.DeviceLaunchPropertyManager;
import com.dalmetor.hobo.DeviceStatus64Manager;
import com.dalmetor.hobo.DeviceStore;
import com.dalmetor.hobo.GroupStore;
import com.dalmetor.hobo.HoboDevice;
import com.dalmetor.hobo.LoggerStatus;
import com.dalmetor.hobo.OnsetUtil;
import com.dalmetor.hobo.ParcelableHoboDevice;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.connected.ConnectedActivity;
import com.dalmetor.hobo.connected.FirmwareProcessListener;
import com.dalmetor.hobo.connected.GatewayConnectedActivity;
import com.dalmetor.hobo.connected.KeepConnectionAlive;
import com.dalmetor.hobo.device.config.LoggerLaunchProperties;
import com.dalmetor.hobo.device.sensors.DeviceSensorManager;
import com.dalmetor.hobo.gateway.GatewayConfigurationProperties;
import com.dalmetor.hobo.utilities.DialogManager;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.fragment.provided.RoboFragment;

import rx.subscriptions.CompositeSubscription;

/**
 * Base of the device list screens. It connects to a tapped device, shows progress while the
 * connection is made, and on success opens ConnectedActivity for a logger or
 * GatewayConnectedActivity for a gateway. A locked logger first asks for its password.
 * Subclasses hold the list fragment.
 */
public abstract class HoboConnectActivity extends DefaultHoboActivity implements Connector {

    private static final Logger LOG = LoggerFactory.getLogger(HoboConnectActivity.class);

    /**
     * Request code for EnterPasswordActivity, matched in onActivityResult.
     */
    private static final int ENTER_PASSWORD = 40;
    private static final String PROGRESS_TAG = "progress";

    /**
     * Set once per process; see onCreate.
     */
    private static boolean startupFlagSet = false;

    protected boolean connecting;
    /**
     * A new composite is made in each onResume and unsubscribed in onPause; subclasses add to it
     * after calling super.onResume.
     */
    protected CompositeSubscription subscriptions;

    @Inject protected DeviceLaunchPropertyManager propManager;
    @Inject protected Gatt gatt;
    @Inject protected DeviceSensorManager sensorManager;
    @Inject protected DeviceAdvertisementManager adManager;
    @Inject private DeviceStatus64Manager status64Manager;
    @Inject private DeviceStore deviceStore;
    @Inject private GroupStore groupStore;
    @Inject private DialogManager dialogManager;
    @Inject private KeepConnectionAlive keepAlive;

    protected final HoboConnectionListener connListener = new DeviceConnector();
    protected final FirmwareProcessListener dfuConnectionListener = new DFUConnector();

    @Override
    protected Logger getLogger() {
        return LOG;
    }

    /**
     * Tag of the device list fragment in the FragmentManager.
     */
    protected abstract String getTag();

    /**
     * Id of the view that holds the device list fragment.
     */
    protected abstract int getContainerId();

    protected abstract RoboFragment getDeviceFragment();

    @Override
    public abstract boolean isConnecting();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // OnsetUncaughtExceptionHandler relaunches with EXIT after a crash; the app closes.
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
        }
        // HoboConnectFragment runs its once-per-start block while running_startup is true and then
        // writes false; it is set true again once per process here.
        if (!startupFlagSet) {
            startupFlagSet = true;
            getSharedPreferences(getString(R.string.startup_check), 0).edit()
                    .putBoolean(getString(R.string.running_startup), true).apply();
        }
        deviceStore.open();
    }

    @Override
    protected void onResume() {
        super.onResume();
        subscriptions = new CompositeSubscription();
        // After a recreation the restored connecting flag means an attempt is still under way,
        // and this instance's listeners take over from the destroyed one's.
        if (connecting) {
            gatt.subscribe(connListener);
            gatt.subscribeToFirmware(dfuConnectionListener);
        } else {
            // Back on the list no session is open: like the settings screen, the list drops a
            // connection a connected screen left open and stops its keep-alive.
            gatt.disconnectGatt();
            keepAlive.stopKeepAlive();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        subscriptions.unsubscribe();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        gatt.unsubscribe(connListener);
        gatt.unsubscribeFromFirmware(dfuConnectionListener);
        try {
            deviceStore.close();
        } catch (IOException e) {
            LOG.warn("Could not close device store", e);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("connecting", connecting);
    }

    /**
     * Ignores further calls while a connection is in progress.
     */
    @Override
    public void connectTo(HoboDevice device) {
        if (!isConnecting()) {
            connecting = true;
            if (device.isDFUDevice()) {
                gatt.subscribeToFirmware(dfuConnectionListener);
            } else {
                gatt.subscribe(connListener);
            }
            ConnectingProgress dialog = ConnectingProgress.create(device, getDeviceName(device));
            dialog.show(getFragmentManager(), PROGRESS_TAG);
            sensorManager.setInitialSensorCollection(device.getSerialNumber(), OnsetUtil.constructInitialSensorCollection(this, device.getModelNumber(), prefManager));
            Advertisement ad = adManager.getAdvertisement(device);
            if (device.isDFUDevice()) {
                gatt.connectToDFUDevice(this, device);
            } else {
                gatt.connectToBluetoothGatt(this, device, ad.isDeviceLocked());
            }
        }
    }

    /**
     * Abandons a connection attempt, if any, and closes the link.
     */
    @Override
    public void disconnect() {
        stopConnecting();
        gatt.disconnectGatt();
    }

    /**
     * The app went to the background while this screen was shown.
     */
    public void didEnterBackground() {
        LOG.info("Entered background, disconnecting");
        disconnect();
    }

    public void showDisconnectDialog(String title, String message) {
        showDialog(dialogManager.getAlertDialog(title, message), "disconnect_dialog");
    }

    public void showRestoreConfigDialog() {
        showDialog(dialogManager.getAlertDialog(getString(R.string.restore_config_title),
                getString(R.string.restore_config_message)), "restore_config_dialog");
    }

    public void showUpdateErrorDialog(String deviceName) {
        showDialog(dialogManager.getAlertDialog(getString(R.string.error),
                String.format(getString(R.string.update_water_params_failed), deviceName)), "update_error_dialog");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ENTER_PASSWORD) {
            connecting = false;
            // The password is stored by EnterPasswordActivity; connecting again uses it.
            if (resultCode == Activity.RESULT_OK && data != null) {
                HoboDevice device = data.getParcelableExtra("device");
                connectTo(device);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Shown with state loss allowed: onNewIntent may run before the FragmentManager is resumed.
     */
    private void showDialog(DialogFragment dialog, String tag) {
        getFragmentManager().beginTransaction().add(dialog, tag).commitAllowingStateLoss();
    }

    private String getDeviceName(HoboDevice device) {
        String label = deviceStore.getLabel(device);
        // Falls back to the formatted serial number when the device has no stored label.
        return label.isEmpty() ? String.format(getString(R.string.serial_number_format), device.getSerialNumber()) : label;
    }

    private void stopConnecting() {
        connecting = false;
        gatt.unsubscribe(connListener);
        gatt.unsubscribeFromFirmware(dfuConnectionListener);
        dialogManager.dismissDialog(this, PROGRESS_TAG);
    }

    /**
     * The link is handed to the connected screen, which listens from then on.
     */
    private void startConnectedScreen(final HoboDevice device) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stopConnecting();
                Intent connected;
                if (device.isGateway()) {
                    connected = new Intent(HoboConnectActivity.this, GatewayConnectedActivity.class);
                    connected.putExtra(GatewayConnectedActivity.GATEWAY_KEY, ParcelableHoboDevice.create(device));
                } else {
                    connected = new Intent(HoboConnectActivity.this, ConnectedActivity.class);
                    connected.putExtra("device", ParcelableHoboDevice.create(device));
                }
                startActivity(connected);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
    }

    private void failConnection(final HoboDevice device) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (connecting) {
                    stopConnecting();
                    gatt.disconnectGatt();
                    showDialog(dialogManager.getAlertDialog(getString(R.string.connection_failed_title),
                            String.format(getString(R.string.connection_failed_message), getDeviceName(device))),
                            "connection_failed_dialog");
                }
            }
        });
    }

    private String getLauncherName() {
        String appName = getString(getApplicationInfo().labelRes);
        String appVersion = String.format(getString(R.string.launcher_version), "2.0", OnsetUtil.getBuildNumber(this));
        return String.format(getString(R.string.launcher_format), appName, appVersion, getString(R.string.platform), Build.VERSION.RELEASE);
    }

    private final class DeviceConnector implements HoboConnectionListener {

        @Override
        public void onHeaderDownloaded(HoboDevice device, LoggerLaunchProperties properties) {
            properties.setLauncherName(getLauncherName());
            propManager.addProperties(device.getSerialNumber(), properties);
            String propertiesGroup = properties.getGroupName() == null ? getString(R.string.empty) : properties.getGroupName();
            deviceStore.updateGroupName(device, propertiesGroup);

            groupStore.open();
            // A group is created only if the name is not empty and no such group exists yet.
            if (!propertiesGroup.isEmpty() && !groupStore.doesGroupExist(propertiesGroup)) {
                groupStore.createNewGroup(propertiesGroup);
            }
        }

        @Override
        public void onConnect(HoboDevice device, BluetoothGatt btGatt, LoggerStatus status) {
            LOG.info("Connected to device {}, recording the connection.", device.getSerialNumber());
            if (device.isGateway()) {
                // A gateway sends no header; GatewayConnectedActivity reads these properties.
                if (propManager.getConfigurationProperties(device.getSerialNumber()) == null) {
                    GatewayConfigurationProperties gatewayProperties = new GatewayConfigurationProperties(device.getSerialNumber());
                    if (!device.getName().isEmpty()) {
                        gatewayProperties.setGatewayLabel(device.getName());
                    }
                    propManager.addConfigurationProperties(device.getSerialNumber(), gatewayProperties);
                }
            } else {
                LoggerLaunchProperties properties = propManager.getLaunchProperties(device.getSerialNumber());
                if (properties != null) {
                    // A label equal to the serial number is replaced by the formatted serial string.
                    String propertiesLabel = properties.getLoggerLabel().equals(device.getSerialNumber())
                            ? String.format(getString(R.string.serial_number_format), device.getSerialNumber())
                            : properties.getLoggerLabel();
                    // NaN coordinates are stored as 0.
                    double locationLat = Double.isNaN(properties.getLocationLatitude()) ? 0 : properties.getLocationLatitude();
                    double locationLong = Double.isNaN(properties.getLocationLongitude()) ? 0 : properties.getLocationLongitude();
                    deviceStore.recordConnection(device, propertiesLabel, locationLat, locationLong, properties.getFirmwareVersionString());
                    deviceStore.updateLastConnectTime(device);
                }
                // set 64 status bytes
                if (status != null) {
                    status64Manager.addStatus(device, status);
                }
            }
            startConnectedScreen(device);
        }

        /**
         * Only reached while connecting: the listener is unsubscribed once connected.
         */
        @Override
        public void onDisconnect(HoboDevice device) {
            failConnection(device);
        }

        /**
         * The link is closed and the password asked for; onActivityResult connects again on
         * RESULT_OK.
         */
        @Override
        public void onAccessDenied(final HoboDevice device) {
            gatt.disconnectGatt();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopConnecting();
                    // Still connecting until the password screen returns.
                    connecting = true;
                    Intent enterPassword = new Intent(HoboConnectActivity.this, EnterPasswordActivity.class);
                    enterPassword.putExtra("device", ParcelableHoboDevice.create(device));
                    startActivityForResult(enterPassword, ENTER_PASSWORD);
                }
            });
        }

        @Override
        public void onFailure(HoboDevice device) {
            failConnection(device);
        }

        @Override
        public void onGattFailure() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (connecting) {
                        stopConnecting();
                        showDialog(dialogManager.getAlertDialog(getString(R.string.connection_failed_title),
                                getString(R.string.connection_failed_bluetooth)), "connection_failed_dialog");
                    }
                }
            });
        }
    }

    /**
     * Listens while connecting to a device in DFU mode for recovery.
     */
    private final class DFUConnector implements FirmwareProcessListener {
        @Override
        public void didIssueWriteForPIC() { }

        @Override
        public void onPICUpdateProgress(double pct) { }

        @Override
        public void onPICUpdateComplete(boolean success) { }

        @Override
        public void onRadioUpdateProgress(double pct) { }

        @Override
        public void onRadioUpdateComplete(boolean success) { }

        @Override
        public void onConnect(HoboDevice device) {
            startConnectedScreen(device);
        }

        /**
         * While connecting, any disconnect is a failed attempt.
         */
        @Override
        public void onDFUDisconnect(boolean isCancelling, boolean fwComplete, HoboDevice device, int status, boolean isFirstAttempt) {
            failConnection(device);
        }
    }

    /**
     * Progress shown under the "progress" tag while a connection is made. Its cancel button
     * abandons the attempt. Only the name is shown, so the device itself is not kept.
     */
    public static class ConnectingProgress extends DialogFragment {

        /**
         * The name travels in the arguments so it survives the framework recreating the dialog.
         */
        public static ConnectingProgress create(HoboDevice device, String deviceName) {
            ConnectingProgress dialog = new ConnectingProgress();
            Bundle args = new Bundle();
            args.putString("deviceName", deviceName);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            setCancelable(false);
            ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setIndeterminate(true);
            dialog.setMessage(String.format(getString(R.string.connecting_to_device), getArguments().getString("deviceName")));
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    ((Connector) getActivity()).disconnect();
                }
            });
            return dialog;
        }
    }
}
