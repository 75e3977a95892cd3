/*
 * Hosts the device list screen and routes disconnect results from other screens into dialogs. On
 * first creation onCreate adds a ConnectFragment under the "connect" tag into the connect_view
 * container; on recreation it only restores the connecting flag. It also swaps in a custom action
 * bar whose toggle picks the logger or gateway list. onResume syncs that toggle with the stored
 * preference and subscribes so each change is saved and passed to a visible fragment. onNewIntent
 * turns a result code and device serial into one or two dialogs; the nested dialog restarts the
 * fragment's advertisement poller when OK is pressed.
 */
package com.dalmetor.hobo.connect;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmetor.hobo.Advertisement;
import com.dalmetor.hobo.HoboBottomBar;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.connected.IdleMonitoringActivity;
import com.dalmetor.hobo.device.config.LoggerLaunchProperties;
import com.dalmetor.hobo.utilities.HoboToggle;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.fragment.provided.RoboFragment;
import roboguice.inject.InjectView;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * Activity for connecting to bluetooth HOBO devices
 */
public final class ConnectActivity extends HoboConnectActivity {

    private static final Logger LOG = LoggerFactory.getLogger(ConnectActivity.class);

    /**
     * Filled by view injection from the connect_activity layout, so onCreate uses it only after
     * setContentView.
     */
    @InjectView(R.id.connect_hobo_bottom_bar_layout)
    private HoboBottomBar bottomBar;
    /**
     * Found in the custom action bar layout inflated in onCreate, which runs before onResume reads
     * it.
     */
    private HoboToggle listToggle;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.connect_activity);

        // The framework restores an existing fragment when the activity is recreated, so the
        // fragment is added only on first creation; otherwise a second copy would be stacked under
        // the same tag.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(getContainerId(), new ConnectFragment(),
                    getTag()).commit();
        } else {
            // Restores the inherited connecting flag that isConnecting reports.
            connecting = savedInstanceState.getBoolean("connecting");
        }

        // Inflated without a parent because it is handed to the action bar as its custom view.
        final ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater()
                .inflate(R.layout.default_hobo_action_bar, null);
        final TextView backButton = (TextView) actionBarLayout.findViewById(R.id.back_button_text);
        // The back text and the title are hidden so the list toggle takes their place in the bar.
        backButton.setVisibility(View.GONE);
        actionBarLayout.findViewById(R.id.activity_title).setVisibility(View.GONE);
        listToggle = (HoboToggle) actionBarLayout.findViewById(R.id.title_toggle);
        listToggle.setVisibility(View.VISIBLE);

        getActionBar().setDisplayShowCustomEnabled(true);
        getActionBar().setCustomView(actionBarLayout);
        getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

        bottomBar.registerListeners(R.id.device_list_view_button, this, true, false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Starts the toggle on the saved list, for example LOGGER selects LEFT and GATEWAY selects
        // RIGHT; the map below uses the same pairing in reverse, so both sides stay consistent.
        listToggle.toggleButton(prefManager.deviceListSelection() == Advertisement
                .AdvertisementType.LOGGER ?
                HoboToggle.ButtonType.LEFT : HoboToggle.ButtonType.RIGHT);
        // Subscribed on every onResume and kept in the inherited subscriptions collection
        // alongside the activity's other subscriptions.
        subscriptions.add(listToggle.buttonToggled().map(new Func1<HoboToggle.ButtonType,
                Advertisement.AdvertisementType>() {
            @Override
            public Advertisement.AdvertisementType call(final HoboToggle.ButtonType buttonType) {
                return buttonType == HoboToggle.ButtonType.LEFT ? Advertisement.AdvertisementType
                        .LOGGER : Advertisement.AdvertisementType.GATEWAY;
            }
        }).subscribe(new Action1<Advertisement.AdvertisementType>() {
            @Override
            public void call(final Advertisement.AdvertisementType listType) {
                // The choice is stored first, so it holds even when the fragment is not visible;
                // the fragment's own onResume reads it back and switches its list.
                prefManager.setDeviceListSelection(listType);
                // Looked up with the same tag used when the fragment was added in onCreate.
                final ConnectFragment connectFragment =
                        (ConnectFragment) getFragmentManager().findFragmentByTag(getTag());
                if (connectFragment != null && connectFragment.isVisible())
                    connectFragment.switchListType(listType);
            }
        }));
    }

    /**
     * The dialog below looks the fragment up with the literal "connect", so this value must stay
     * the same as that string.
     */
    @Override
    protected String getTag() {
        return "connect";
    }

    @Override
    protected int getContainerId() {
        return R.id.connect_view;
    }

    @Override
    protected RoboFragment getDeviceFragment() {
        return new ConnectFragment();
    }

    @Override
    public boolean isConnecting() {
        return connecting;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Reads the result code, which is 0 if the extra is absent, and builds dialogs only when a
        // device serial is also present.
        if (intent != null) {
            final Bundle extras = intent.getExtras();
            if (extras != null) {
                final int resultCode = intent.getExtras().getInt("resultCode");
                LOG.info("Connect Activity -- On new intent -- Result Code: {}", resultCode);

                final String deviceSerial = intent.getExtras().getString("deviceSerial");
                if (deviceSerial != null) {
                    final LoggerLaunchProperties properties =
                            propManager.getLaunchProperties(deviceSerial);
                    final String deviceName;
                    // Uses the logger label only when it differs from the serial; otherwise the
                    // serial is wrapped in serial_number_format, so a logger whose label equals
                    // its serial "12345" is shown through that format.
                    if (properties != null && !properties.getLoggerLabel().equals(deviceSerial)) {
                        deviceName = properties.getLoggerLabel();
                    } else {
                        deviceName = String.format(getString(R.string.serial_number_format),
                                deviceSerial);
                    }

                    // Compares the code against each disconnect reason's extra code in turn; a
                    // code that matches no reason shows nothing.
                    if (resultCode == IdleMonitoringActivity.DisconnectReason
                            .TIMEOUT.extraCode()) {
                        showDisconnectInactivityDialog(deviceName);
                    } else if (resultCode == IdleMonitoringActivity.DisconnectReason
                            .LOST_CONNECTION.extraCode()) {
                        LOG.warn("Disconnect Reason: LOST_CONNECTION");
                        showDisconnectDialog(getString(R.string.device_disconnect),
                                String.format(getString(R.string.connection_lost), deviceName));
                    } else if (resultCode == IdleMonitoringActivity.DisconnectReason
                            .LOST_CONNECTION_CONFIGURE_TIMEOUT.extraCode()) {
                        LOG.info("Disconnect Reason LOST_CONNECTION_CONFIGURE_TIMEOUT");
                        // Shows the configure timeout message and then the generic lost-connection
                        // message, one call after the other.
                        showDisconnectDialog(getString(R.string.config_timeout_title),
                                String.format(getString(R.string.config_timeout_message), deviceName));
                        showDisconnectDialog(getString(R.string.device_disconnect),
                                String.format(getString(R.string.connection_lost), deviceName));
                    } else if (resultCode == IdleMonitoringActivity.DisconnectReason.FORCE_DISCONNECTED.extraCode()) {
                        showDisconnectDialog(getString(R.string.device_disconnect),
                                String.format(getString(R.string.connection_closed), deviceName));
                    } else if (resultCode == IdleMonitoringActivity.DisconnectReason.RESTORE_CONFIG.extraCode()) {
                        // The restore case shows its dialog without using the device name.
                        showRestoreConfigDialog();
                    } else if (resultCode == IdleMonitoringActivity.DisconnectReason.UPDATE_WATER_PARAM_FAIL
                            .extraCode()) {
                        // Shows the lost-connection message followed by the update error for the
                        // same device.
                        showDisconnectDialog(getString(R.string.device_disconnect),
                                String.format(getString(R.string.connection_lost), deviceName));
                        showUpdateErrorDialog(deviceName);
                    } else if (resultCode == IdleMonitoringActivity.DisconnectReason.FW_FAILURE.extraCode()) {
                        // Shows the lost-connection message followed by the firmware failure
                        // message.
                        showDisconnectDialog(getString(R.string.device_disconnect),
                                String.format(getString(R.string.connection_lost), deviceName));
                        showDisconnectDialog(getString(R.string.error),
                                String.format(getString(R.string.fw_failure_message), deviceName));
                    } else if (resultCode == IdleMonitoringActivity.DisconnectReason.FW_COMPLETE.extraCode()) {
                        // The firmware-complete message is not formatted with the device name.
                        showDisconnectDialog(getString(R.string.fw_complete_title),
                                getString(R.string.fw_complete_message));
                    }
                }
            }
        }
    }

    /**
     * Shown through the fragment manager under the "disconnect_dialog" tag.
     */
    private void showDisconnectInactivityDialog(final String deviceName) {
        final DisconnectInactivityDialog dialog = DisconnectInactivityDialog.create(deviceName);
        dialog.show(getFragmentManager(), "disconnect_dialog");
    }

    /**
     * Dialog with an OK button that will attempt to start the logger advertisement
     * poll when OK is clicked.
     */
    public static final class DisconnectInactivityDialog extends DialogFragment {

        /**
         * Stores the name in the fragment arguments rather than a field, so it is still there when
         * the framework recreates the dialog.
         */
        @Nonnull
        public static ConnectActivity.DisconnectInactivityDialog create(@Nonnull final String
                                                                                deviceName) {
            final ConnectActivity.DisconnectInactivityDialog dialog =
                    new ConnectActivity.DisconnectInactivityDialog();
            final Bundle args = new Bundle();
            args.putString("deviceName", deviceName);
            dialog.setArguments(args);
            return dialog;
        }

        @Nonnull
        @Override
        public Dialog onCreateDialog(@Nullable final Bundle savedInstanceState) {
            // Reads back the name stored by create.
            final String deviceName = getArguments().getString("deviceName");
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.device_disconnect)
                    .setMessage(String.format(getString(R.string.inactivity_disconnect),
                            deviceName))
                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(@Nullable final DialogInterface dialogInterface,
                                            final int i) {
                            // After dismissing, looks up the connect fragment by its "connect" tag
                            // and restarts the poller only if that fragment exists.
                            dialogInterface.dismiss();
                            final ConnectFragment connect =
                                    (ConnectFragment) getFragmentManager()
                                            .findFragmentByTag("connect");
                            if (connect != null) connect.startAdvertisementPoller();
                        }
                    })
                    .create();
        }
    }
}
