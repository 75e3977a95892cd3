/*
 * Lets the user view and change the Wi-Fi network name and password stored on a gateway reached
 * over Bluetooth GATT, then walks the gateway through a chain of checks: save, wait for the
 * network, wait for an IP address, run a network test. On resume it subscribes to the gateway's
 * command-result stream and routes each result by command type to a handler. Each handler either
 * sends the next command, which continues the chain, or ends it with a dialog and a restarted
 * keep-alive. Boolean fields shared by the handlers record whether the config was loaded or saved,
 * whether the user cancelled a stage, and whether a test is running, so that onResume can pick up
 * where a paused chain left off. The result code and extras returned to the caller depend on which
 * control closes the screen.
 */
package com.dalmetor.hobo.gateway.config;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.inject.Inject;
import com.jakewharton.rxbinding.view.RxView;
import com.dalmetor.hobo.HoboBottomBar;
import com.dalmetor.hobo.OnsetUtil;
import com.dalmetor.hobo.ParcelableHoboDevice;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.commands.OnsetCommand;
import com.dalmetor.hobo.commands.gateway.ApplyWiFiNetworkConfigCommand;
import com.dalmetor.hobo.commands.gateway.CheckNetworkTestCommand;
import com.dalmetor.hobo.commands.gateway.CheckWiFiConnectionCommand;
import com.dalmetor.hobo.commands.gateway.CheckWiFiIPAddressCommand;
import com.dalmetor.hobo.commands.gateway.GatewayResponseCode;
import com.dalmetor.hobo.commands.gateway.GetWiFiNetworkConfigCommand;
import com.dalmetor.hobo.commands.gateway.OnsetGatewayCommand;
import com.dalmetor.hobo.commands.gateway.SetWiFiPasswordCommand;
import com.dalmetor.hobo.commands.gateway.SetWiFiSSIDCommand;
import com.dalmetor.hobo.commands.gateway.TestNetworkCommand;
import com.dalmetor.hobo.connect.Gatt;
import com.dalmetor.hobo.connect.GattManager;
import com.dalmetor.hobo.connected.IdleMonitoringActivity;
import com.dalmetor.hobo.gateway.ConnectionTestResult;
import com.dalmetor.hobo.gateway.WiFiConnectionState;
import com.dalmetor.hobo.utilities.DialogManager;
import com.dalmetor.hobo.utilities.OnsetDialogManager;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import java8.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

import rx.subscriptions.CompositeSubscription;

/*
 * <p><b>Summary:</b>
 * Activity that allows users to edit the configuration
 * information for the gateway's wifi connection
 *
 */
public class GatewayWifiConfigurationActivity extends IdleMonitoringActivity  {

    /**
     * Bundle keys are used only by onSaveInstanceState and onRestoreInstanceState; if the two
     * sides do not use the same constant, a restore falls back to false or null.
     */
    private final String BUNDLE_NET_SSID = "network_ssid";
    private final String BUNDLE_NET_PASS = "network_password";
    private final String BUNDLE_LOADED_CONFIG = "loaded_config";
    private final String BUNDLE_CONFIG_SAVED = "config_saved";
    /**
     * Fragment tags: every progress dialog is dismissed with dialogManager.dismissDialog using the
     * same tag it was shown with, so a show and its matching dismiss must keep sharing one
     * constant.
     */
    private static final String CANCELLED_NETWORK_TEST_DIALOG_TAG = "CANCELLED_NETWORK_TEST_DIALOG_TAG";
    private static final String INVALID_WIFI_PASSWORD_DIALOG_TAG = "INVALID_WIFI_PASSWORD_DIALOG_TAG";
    private static final String CONNECTION_TIMEOUT_DIALOG_TAG = "CONNECTION_TIMEOUT_DIALOG_TAG";

    private static final String GET_WIFI_CONFIG_DIALOG_TAG = "GET_WIFI_CONFIG_DIALOG_TAG";
    private static final String SET_WIFI_CONFIG_DIALOG_TAG = "SET_WIFI_CONFIG_DIALOG_TAG";
    private static final String LOOKING_FOR_WIFI_DIALOG_TAG = "LOOKING_FOR_WIFI_DIALOG_TAG";
    private static final String WAITING_FOR_WIFI_IP_ADDRESS_DIALOG_TAG = "WAITING_FOR_WIFI_IP_ADDRESS_DIALOG_TAG";
    private static final String TEST_NETWORK_DIALOG_TAG = "TEST_NETWORK_DIALOG_TAG";
    private static final String SUCCESSFUL_TEST_NETWORK_RESULTS_DIALOG_TAG = "SUCCESSFUL_TEST_NETWORK_RESULTS_DIALOG_TAG";
    private static final String UNSUCCESSFUL_TEST_NETWORK_RESULTS_DIALOG_TAG = "UNSUCCESSFUL_TEST_NETWORK_RESULTS_DIALOG_TAG";
    private static final String VALIDATION_ERROR_DIALOG_TAG = "VALIDATION_ERROR_DIALOG_TAG";
    private static final String ERROR_SAVING_NETWORK_SETTINGS_DIALOG_TAG = "ERROR_SAVING_NETWORK_SETTINGS_DIALOG_TAG";

    private static final Logger LOG = LoggerFactory.getLogger(GatewayWifiConfigurationActivity.class);

    /**
     * Declared as Gatt but cast to GattManager wherever the connected GATT is needed to restart
     * the keep-alive, so the injected instance must be a GattManager or those casts throw
     * ClassCastException.
     */
    @Inject
    private Gatt gattManager;

    @Inject
    private DialogManager dialogManager;

    /**
     * Recreated in every onResume and unsubscribed in every onPause, so command results that
     * arrive while the activity is paused are not routed to the handlers below.
     */
    private CompositeSubscription subscriptions;

    @InjectExtra("gateway")
    private ParcelableHoboDevice gateway;

    @InjectView(R.id.gateway_bottom_bar)
    private HoboBottomBar bottomBar;

    @InjectView(R.id.use_current_wifi)
    private TextView useCurrentNetworkTitle;

    @InjectView(R.id.current_network_layout)
    private View currentNetworkLayout;

    @InjectView(R.id.current_network_name)
    private TextView currentNetwork;

    @InjectView(R.id.network_label)
    private EditText network;

    @InjectView(R.id.network_password)
    private EditText password;

    /**
     * Becomes true only when the gateway answers the apply command with OK. It stays true even if
     * the later checks fail or are cancelled, and onBackPressed returns it to the caller.
     */
    private boolean configSaved = false;

    /**
     * Becomes true once the gateway's stored SSID and password are shown. This stops onResume from
     * fetching them again and overwriting what the user typed.
     */
    private boolean alreadyLoadedConfig = false;

    /**
     * Set by the Cancel button of the matching progress dialog. A flag is only read when the next
     * gateway reply for that stage arrives, so a cancel takes effect at the next poll rather than
     * at once. It is reset to false after the cancelled dialog is shown.
     */
    private boolean cancelLookingForNetwork = false;
    private boolean cancelLookingForIPAddress = false;
    private boolean cancelNetworkTest = false;

    /**
     * True from startNetworkTest until the test reports SUCCESS or FAILURE or is cancelled;
     * onResume reads it to resume polling the test and to leave the keep-alive stopped.
     */
    private boolean networkTestRunning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gateway_wifi_configuration);

        // Builds a custom action-bar view in which the back text becomes Cancel and the menu
        // action becomes Save.
        ViewGroup actionBarLayout = (ViewGroup)getLayoutInflater().inflate(R.layout.default_hobo_action_bar, null);
        TextView backButton = (TextView) actionBarLayout.findViewById(R.id.back_button_text);
        backButton.setText(R.string.cancel);
        // Cancel goes through onBackPressed, so it returns result 1000 with the config_saved
        // extra.
        backButton.setOnClickListener((View v) -> onBackPressed());
        ((TextView)actionBarLayout.findViewById(R.id.activity_title)).setText(R.string.wifi_settings);
        TextView saveButton = (TextView)actionBarLayout.findViewById(R.id.menu_action);
        saveButton.setText(R.string.save);
        saveButton.setOnClickListener((View view) -> onSaveConfiguration());

        bottomBar.registerListeners(R.id.device_list_view_button, this, false, true);
        bottomBar.setDeviceListButtonListener((View v) -> {
            // The device-list button closes the screen with result 26 and an empty intent, so the
            // caller gets no config_saved value on this path.
            Intent resultIntent = new Intent();
            setResult(26, resultIntent);
            finish(); // not onBackPressed, which would replace result 26 with 1000
        });

        // If the theme provides no action bar, the custom view holding Cancel and Save is never
        // attached.
        if(getActionBar() != null) {
            getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getActionBar().setCustomView(actionBarLayout);
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * onResume - called when the activity is initially displayed and
     * resumed after a loss of focus
     * <p></p>
     */
    @Override
    protected void onResume() {
        super.onResume();
        // A new CompositeSubscription is needed each time, because in RxJava 1 an unsubscribed
        // composite immediately unsubscribes anything added to it later.
        subscriptions = new CompositeSubscription();

        // On the first resume a progress dialog is shown and the gateway is asked for its stored
        // config; onWiFiConfigurationUpdate dismisses the dialog and starts the keep-alive. Later
        // resumes only restart the keep-alive, and not while a network test is still being polled.
        if(!alreadyLoadedConfig) {
            dialogManager.getProgressDialog("", getString(R.string.getting_wifi_settings), Optional.empty()).show(
                    getFragmentManager(), GET_WIFI_CONFIG_DIALOG_TAG);
            gattManager.sendBasicCommand(new GetWiFiNetworkConfigCommand());
        } else if(!networkTestRunning) {
            keepAlive.restartKeepAlive(gateway, ((GattManager)gattManager).getConnectedGatt());
        }

        subscriptions.add(gattManager.getCommandResults()
                .subscribe(onsetCommand -> {
                    OnsetCommand.CommandType type = onsetCommand.getCommandType();

                    // Each handler reached from this switch sends the next command of the chain
                    // itself, so the switch only has to route one reply at a time.
                    switch(type) {
                        case APPLYWIFINETWORKCONFIG:
                            onNetworkConfigurationComplete(((OnsetGatewayCommand) onsetCommand).parseGatewayResponse());
                            break;
                        case TESTNETWORK:
                            // A true parse means the gateway accepted the test request, and
                            // polling begins. A false parse is reported as a failed test.
                            if(((TestNetworkCommand) onsetCommand).parseResponse())
                                checkNetworkTest();
                            else
                                onConnectionTestResult(ConnectionTestResult.FAILURE);
                            break;
                        case CHECKNETWORKTEST:
                            onConnectionTestResult(((CheckNetworkTestCommand)onsetCommand).parseResponse());
                            break;
                        case CHECKWIFICONNECTION:
                            onWiFiStateUpdate(((CheckWiFiConnectionCommand)onsetCommand).parseResponse());
                            break;
                        case CHECKWIFIIPADDRESS:
                            onIPAddressUpdate(((CheckWiFiIPAddressCommand)onsetCommand).parseResponse());
                            break;
                        case GETWIFINETWORKCONFIG:
                            onWiFiConfigurationUpdate(((GetWiFiNetworkConfigCommand) onsetCommand).parseResponse());
                            break;
                        default:
                            // Results of any type not listed here go back to gattManager through
                            // resumeCommandAction and cause no UI change.
                            gattManager.resumeCommandAction();
                            break;
                    }
                })
        );

        // Called on every resume because the phone's own Wi-Fi may have changed while paused. Its
        // click subscription joins the fresh composite, so onPause removes it too.
        setupCurrentNetwork();

        // A test started before a pause is picked up again by requesting its status; the reply
        // arrives as CHECKNETWORKTEST through the subscription above.
        if(networkTestRunning) {
            checkNetworkTest();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops result routing and the current-network click handler. The keep-alive is stopped as
        // well and is restarted by the next onResume or by a handler that ends the chain.
        this.subscriptions.unsubscribe();
        keepAlive.stopKeepAlive();
    }

    private void setupCurrentNetwork() {
        ConnectivityManager connManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.
                CONNECTIVITY_SERVICE);

        if (connManager != null) {
            NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            // When the phone is not on Wi-Fi, the shortcut row is greyed out, shows the no-Wi-Fi
            // text and ignores taps.
            if (!wifi.isConnected()) {
                useCurrentNetworkTitle.setTextColor(ContextCompat.getColor(this, R.color.grey_color));
                currentNetwork.setTextColor(ContextCompat.getColor(this, R.color.grey_color));
                currentNetwork.setText(getString(R.string.no_wifi_detected));
                currentNetworkLayout.setClickable(false);
            } else {
                currentNetwork.setText(getCurrentWifiNetworkOnDevice());

                // Tapping the row copies the phone's SSID into the network field, moves the cursor
                // to its end, then clears and focuses the password field so the user types the
                // password for that network.
                subscriptions.add(RxView.clicks(currentNetworkLayout)
                        .subscribe((Void aVoid) -> {
                            network.setText(getCurrentWifiNetworkOnDevice());
                            network.setSelection(network.getText().toString().length());
                            password.requestFocus();
                            password.setText("");
                        }));
            }
        }
    }

    /* Method to get the SSID of the current wifi network on the user's device.
    * */
    private String getCurrentWifiNetworkOnDevice() {
        // getSystemService can return null, so the lookup is wrapped in an Optional and falls back
        // to an empty string.
        Optional<WifiManager> wifiManagerOptional = Optional.ofNullable((WifiManager)getApplicationContext().
                getSystemService(Context.WIFI_SERVICE));

        return wifiManagerOptional.map(wifiManager -> {
            WifiInfo info = wifiManager.getConnectionInfo();
            // Android reports a UTF-8 SSID wrapped in double quotes, so "\"Home\"" becomes Home.
            // Every quote character is removed, including any inside the name.
            return info.getSSID().replace("\"", "");
        }).orElse("");
    }

    /**
     * Method called when user hits the save button in the actionbar. Will check if the ssid and wifi password
     * are valid. If so, will send the event via the gattManager to save the ssid and wifi password of the
     * user selection. Will display a progress dialog while sending
     *
     */
    private void onSaveConfiguration() {
        if(isValidWiFiConfig()) {
            dialogManager.getProgressDialog("", getString(R.string.saving_wifi_settings), Optional.empty()).show(
                    getFragmentManager(), SET_WIFI_CONFIG_DIALOG_TAG);

            // The keep-alive stays off for the whole save-and-test chain. It is restarted only
            // where the chain ends with an error, invalid password, timeout, cancel, load or test
            // failure, or on a later resume.
            keepAlive.stopKeepAlive();

            // Order matters. SetWiFiSSIDCommand and SetWiFiPasswordCommand are built without
            // arguments, so each one stores the value carried by the set-data commands queued just
            // before it, and the apply step must come last.
            Queue<OnsetCommand> configWifiCommands = new LinkedBlockingQueue<>();

            //Need to add a few different commands to accomplish what we need.
            //1. Send the bytes for the SSID
            configWifiCommands.addAll(OnsetUtil.generateSetDataCommands(network.getText().toString()));
            //2. Send the command to set the gateway to use the WIFI network specified by the SSID
            configWifiCommands.add(new SetWiFiSSIDCommand());
            //3. Send the bytes for the WIFI password
            configWifiCommands.addAll(OnsetUtil.generateSetDataCommands(password.getText().toString()));
            //4. Send the command to set the gateway to use the specified network password
            configWifiCommands.add(new SetWiFiPasswordCommand());
            //5. Apply the network config stored to the gateway
            configWifiCommands.add(new ApplyWiFiNetworkConfigCommand());

            // Of the queued commands, only the apply command has a case in the result switch; it
            // leads to onNetworkConfigurationComplete.
            gattManager.kickoffCommands(configWifiCommands);
        }
    }

    /**
     * Method to check to see if the network settings are valid
     *
     * @return A boolean indicating whether the configuration is valid or not.
     */
    private boolean isValidWiFiConfig() {
        StringBuilder validationErrorMessage = new StringBuilder();
        boolean isValid = true;

        // Rules: the SSID must not be empty, and the password must be empty or at least 8 chars.
        // For example, an SSID "Lab" with password "abc" fails, "" passes and "abcdefgh" passes.
        // When both checks fail, the two messages are joined by a newline.
        if(network.getText().toString().isEmpty()) {
            isValid = false;
            validationErrorMessage.append(getString(R.string.ssid_validation_message)).append("\n");
        }

        if(!password.getText().toString().isEmpty() && password.getText().toString().length() < 8){
            isValid = false;
            validationErrorMessage.append(getString(R.string.password_validation_message));
        }

        // The error dialog is shown here, so the caller only needs to test the returned boolean
        // before sending anything.
        if(!isValid) {
            dialogManager.getAlertDialog(getString(R.string.validation_error_title), validationErrorMessage.
                    toString()).show(getFragmentManager(), VALIDATION_ERROR_DIALOG_TAG);
        }

        return isValid;
    }

    /* The public callback for when the network configuration has been saved to the gateway. Will
    * start the progress dialog for the network finding and then send a command to check on the
    * WIFI connection state.*/
    public void onNetworkConfigurationComplete(GatewayResponseCode responseCode) {
        // The saving dialog is dismissed whatever the response; codes other than the three tested
        // below cause no further action.
        dialogManager.dismissDialog(this, SET_WIFI_CONFIG_DIALOG_TAG);

        if(responseCode == GatewayResponseCode.ERROR_SAVING || responseCode == GatewayResponseCode.ERROR) {
            dialogManager.getAlertDialog(getString(R.string.error), getString(R.string.error_saving_network_settings_message)).
                    show(getFragmentManager(), ERROR_SAVING_NETWORK_SETTINGS_DIALOG_TAG);
            keepAlive.restartKeepAlive(gateway, ((GattManager)gattManager).getConnectedGatt());
        } else if(responseCode == GatewayResponseCode.OK) {
            // Cast to the concrete fragment because cancelClick is only available there.
            OnsetDialogManager.DefaultProgressDialogFragment networkSearchProgress = (OnsetDialogManager.DefaultProgressDialogFragment) dialogManager.getProgressDialog("",
                    getString(R.string.looking_for_wifi_network), Optional.of(getString(R.string.cancel)));
            networkSearchProgress.show(getFragmentManager(), LOOKING_FOR_WIFI_DIALOG_TAG);
            networkSearchProgress.cancelClick().subscribe((Void aVoid) -> {
                cancelLookingForNetwork = true;
            });
            // Marked saved as soon as the gateway accepts the config, before the network is known
            // to work.
            configSaved = true;
            gattManager.sendBasicCommand(new CheckWiFiConnectionCommand());
        }
    }

    /* The public callback for when a new WIFI configuration is pulled from the gateway via the
     * GetWiFiNetworkConfigCommand.*/
    public void onWiFiConfigurationUpdate(final GatewayWiFiConfiguration wiFiConfiguration) {
        // The views are updated through runOnUiThread because this callback is reached from the
        // command-result subscription.
        runOnUiThread(() -> {
            // A null config leaves the progress dialog showing and alreadyLoadedConfig false, so
            // the next resume asks the gateway again.
            if(wiFiConfiguration != null) {
                network.setText(wiFiConfiguration.getWifiSSID());
                password.setText(wiFiConfiguration.getWifiPassword());

                dialogManager.dismissDialog(this, GET_WIFI_CONFIG_DIALOG_TAG);
                alreadyLoadedConfig = true;
            }
        });

        // Runs whether or not the config was null, and outside the UI runnable.
        keepAlive.restartKeepAlive(gateway, ((GattManager)gattManager).getConnectedGatt());
    }

    /* The public callback for when a new WIFI connection state is recieved from the gateway via
    * the CheckWiFiConnectionCommand. Keeps polling until the gateway is connected, rejects the
    * password or gives up, then either waits for an IP address or reports the error.
    * */
    public void onWiFiStateUpdate(final WiFiConnectionState wiFiConnectionState) {
        // Only states that lead to another poll wait 1.5 s, so repeated connection checks are
        // spaced 1500 ms apart. The wait blocks whatever thread delivered the reply.
        if(!cancelLookingForNetwork && (wiFiConnectionState == WiFiConnectionState.UNKNOWN
                || wiFiConnectionState == WiFiConnectionState.NETWORK_FOUND)) {
            sleep();
        }
        runOnUiThread(() -> {
            // The cancel flag is read again inside the UI runnable, so a cancel made during the
            // wait is honoured here.
            if(!cancelLookingForNetwork) {

                switch (wiFiConnectionState) {
                    case CONNECTED:
                        //Wifi connection is finished, wait for an IP address
                        dialogManager.dismissDialog(this, LOOKING_FOR_WIFI_DIALOG_TAG);
                        OnsetDialogManager.DefaultProgressDialogFragment ipAddressProgress = (OnsetDialogManager.DefaultProgressDialogFragment) dialogManager.getProgressDialog("",
                                getString(R.string.waiting_for_ip_address), Optional.of(getString(R.string.cancel)));
                        ipAddressProgress.show(getFragmentManager(), WAITING_FOR_WIFI_IP_ADDRESS_DIALOG_TAG);
                        ipAddressProgress.cancelClick().subscribe((Void aVoid) -> {
                            cancelLookingForIPAddress = true;
                        });
                        gattManager.sendBasicCommand(new CheckWiFiIPAddressCommand());
                        break;
                    case UNKNOWN:
                    case NETWORK_FOUND:
                        //send another command to check the wifi connection status after a break.
                        gattManager.sendBasicCommand(new CheckWiFiConnectionCommand());
                        break;
                    case INVALID_PASSWORD:
                        dialogManager.dismissDialog(this, LOOKING_FOR_WIFI_DIALOG_TAG);
                        dialogManager.getAlertDialog(getString(R.string.invalid_wifi_password_title),
                                getString(R.string.invalid_wifi_password_message)).show(getFragmentManager(), INVALID_WIFI_PASSWORD_DIALOG_TAG);
                        keepAlive.restartKeepAlive(gateway, ((GattManager)gattManager).getConnectedGatt());
                        break;
                    // Any state other than the four named cases is reported as a connection
                    // timeout, and the chain ends.
                    default:
                        dialogManager.dismissDialog(this, LOOKING_FOR_WIFI_DIALOG_TAG);
                        dialogManager.getAlertDialog(getString(R.string.connection_timeout_title),
                                getString(R.string.connection_timeout_message)).show(getFragmentManager(), CONNECTION_TIMEOUT_DIALOG_TAG);
                        keepAlive.restartKeepAlive(gateway, ((GattManager)gattManager).getConnectedGatt());
                }
            } else {
                dialogManager.dismissDialog(this, LOOKING_FOR_WIFI_DIALOG_TAG);
                dialogManager.getAlertDialog(getString(R.string.canceled),
                        getString(R.string.canceled_testing_wifi_connection)).show(getFragmentManager(), CANCELLED_NETWORK_TEST_DIALOG_TAG);
                // Resetting the flag lets a later save poll again instead of stopping at its first
                // reply.
                cancelLookingForNetwork = false;
                keepAlive.restartKeepAlive(gateway, ((GattManager)gattManager).getConnectedGatt());
            }
        });
    }

    /*
    * Public callback for the CheckWiFiIPAddressCommand.
    * */
    public void onIPAddressUpdate(boolean hasIpAddress) {
        // Polls for an IP address every 1.5 s until the gateway reports one, which starts the
        // network test, or until the user cancels.
        if(!cancelLookingForIPAddress) {
            if(hasIpAddress) {
                dialogManager.dismissDialog(this, WAITING_FOR_WIFI_IP_ADDRESS_DIALOG_TAG);
                startNetworkTest();
            } else {
                sleep();
                gattManager.sendBasicCommand(new CheckWiFiIPAddressCommand());
            }
        } else {
            dialogManager.dismissDialog(this, WAITING_FOR_WIFI_IP_ADDRESS_DIALOG_TAG);
            dialogManager.getAlertDialog(getString(R.string.canceled),
                    getString(R.string.canceled_testing_wifi_connection)).show(getFragmentManager(), CANCELLED_NETWORK_TEST_DIALOG_TAG);
            cancelLookingForIPAddress = false;
            keepAlive.restartKeepAlive(gateway, ((GattManager)gattManager).getConnectedGatt());
        }
    }

    /*
    * Public callback for the network test check update command
    * */
    public void onConnectionTestResult(ConnectionTestResult connectionTestResult) {
        if(!cancelNetworkTest) {
            switch(connectionTestResult) {
                // PENDING waits 1.5 s and asks again; each check reply comes back here, so this is
                // the polling loop for the test.
                case PENDING:
                    sleep();
                    checkNetworkTest();
                    break;
                // On success the keep-alive is not restarted, because pressing OK finishes the
                // activity.
                case SUCCESS:
                    networkTestRunning = false;
                    dialogManager.dismissDialog(this, TEST_NETWORK_DIALOG_TAG);
                    OnsetDialogManager.DefaultAlertDialogFragment successDialog = (OnsetDialogManager.DefaultAlertDialogFragment)dialogManager.getAlertDialog(
                            getString(R.string.success), getString(R.string.successful_wifi_configuration));
                    successDialog.show(getFragmentManager(), SUCCESSFUL_TEST_NETWORK_RESULTS_DIALOG_TAG);

                    successDialog.buttonClick().subscribe((Void aVoid) -> {
                        // Result 27 is returned without the config_saved extra.
                        setResult(27, new Intent());
                        finish();
                    });
                    break;
                case FAILURE:
                    networkTestRunning = false;
                    dialogManager.dismissDialog(this, TEST_NETWORK_DIALOG_TAG);
                    dialogManager.getAlertDialog(getString(R.string.no_network_title),
                            getString(R.string.unsuccessful_wifi_test_message)).show(getFragmentManager(),
                            UNSUCCESSFUL_TEST_NETWORK_RESULTS_DIALOG_TAG);
                    keepAlive.restartKeepAlive(gateway, ((GattManager)gattManager).getConnectedGatt());
                    break;
            }
        } else {
            // The cancel path clears both flags, so onResume will not resume polling a test the
            // user abandoned.
            dialogManager.dismissDialog(this, TEST_NETWORK_DIALOG_TAG);
            dialogManager.getAlertDialog(getString(R.string.canceled),
                    getString(R.string.canceled_testing_wifi_connection)).show(getFragmentManager(), CANCELLED_NETWORK_TEST_DIALOG_TAG);
            cancelNetworkTest = false;
            networkTestRunning = false;
            keepAlive.restartKeepAlive(gateway, ((GattManager)gattManager).getConnectedGatt());
        }
    }

    /**
     * The reply arrives as CHECKNETWORKTEST and is passed to onConnectionTestResult.
     */
    private void checkNetworkTest() {
        gattManager.sendBasicCommand(new CheckNetworkTestCommand());
    }

    private void startNetworkTest() {
        OnsetDialogManager.DefaultProgressDialogFragment testConnectionProgress = (OnsetDialogManager.DefaultProgressDialogFragment) dialogManager.getProgressDialog("",
                getString(R.string.testing_wifi_connection), Optional.of(getString(R.string.cancel)));
        testConnectionProgress.show(getFragmentManager(), TEST_NETWORK_DIALOG_TAG);
        // The running flag is set before the test command is sent, so a pause at any point after
        // this makes onResume resume polling.
        networkTestRunning = true;
        testConnectionProgress.cancelClick().subscribe((Void aVoid) -> {
            cancelNetworkTest = true;
        });
        gattManager.sendBasicCommand(new TestNetworkCommand());
    }

    /**
     * Blocks the calling thread for 1500 ms. If the thread is interrupted, the stack trace is
     * printed and the wait ends early.
     */
    private void sleep() {
        try {
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * onSaveInstanceState - called before the activity goes into the background.
     * We save whether the config was loaded or saved and the entered network name and password.
     * <p></p>
     *
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        // Only these four values are kept; networkTestRunning and the cancel flags start from
        // their defaults after the activity is recreated.
        super.onSaveInstanceState(state);

        state.putBoolean(BUNDLE_LOADED_CONFIG, alreadyLoadedConfig);
        state.putBoolean(BUNDLE_CONFIG_SAVED, configSaved);
        state.putString(BUNDLE_NET_SSID, network.getText().toString());
        state.putString(BUNDLE_NET_PASS, password.getText().toString());
    }

    /**
     * onRestoreInstance - restore any saved settings on this activity
     *
     */
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);

        // Android calls this after onCreate and before onResume, so a restored true value makes
        // onResume skip the fetch and keeps the restored text in the fields.
        alreadyLoadedConfig = state.getBoolean(BUNDLE_LOADED_CONFIG);
        configSaved = state.getBoolean(BUNDLE_CONFIG_SAVED);
        network.setText(state.getString(BUNDLE_NET_SSID));
        password.setText(state.getString(BUNDLE_NET_PASS));
    }

    @Override
    public void onBackPressed() {
        Intent data = new Intent();
        // The caller receives whether the gateway accepted a new configuration, under result code
        // 1000; it is set before super.onBackPressed() finishes, or it would not reach the caller.
        data.putExtra("config_saved", configSaved);
        // Logs the value being returned to the caller.
        LOG.info("configSaved: {}", configSaved);
        setResult(1000, data);
        super.onBackPressed();
    }

}
