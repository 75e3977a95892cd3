package com.dalmetor.hobo.gateway.config;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.google.inject.Inject;
import com.dalmetor.hobo.GatewayStatus;
import com.dalmetor.hobo.HoboBottomBar;
import com.dalmetor.hobo.ParcelableHoboDevice;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.commands.OnsetCommand;
import com.dalmetor.hobo.commands.gateway.AddDnsAddressCommand;
import com.dalmetor.hobo.commands.gateway.ApplyNetworkConfigCommand;
import com.dalmetor.hobo.commands.gateway.CheckNetworkTestCommand;
import com.dalmetor.hobo.commands.gateway.GatewayResponseCode;
import com.dalmetor.hobo.commands.gateway.GetEthernetConfigCommand;
import com.dalmetor.hobo.commands.gateway.OnsetGatewayCommand;
import com.dalmetor.hobo.commands.gateway.SetDHCPCommand;
import com.dalmetor.hobo.commands.gateway.SetIPAddressCommand;
import com.dalmetor.hobo.commands.gateway.SetRouterCommand;
import com.dalmetor.hobo.commands.gateway.SetSubnetCommand;
import com.dalmetor.hobo.commands.gateway.TestNetworkCommand;
import com.dalmetor.hobo.connect.Gatt;
import com.dalmetor.hobo.connect.GattManager;
import com.dalmetor.hobo.connected.GatewayStatusListener;
import com.dalmetor.hobo.connected.IdleMonitoringActivity;
import com.dalmetor.hobo.gateway.ConnectionTestResult;
import com.dalmetor.hobo.utilities.DialogManager;
import com.dalmetor.hobo.utilities.OnsetDialogManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import java8.util.Optional;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;

/*
 * <p><b>Summary:</b>
 * Activity that allows users to edit the configuration
 * information for the gateway's Ethernet connection: DHCP, or a static
 * address, subnet mask, router and DNS servers. Saving sends the settings,
 * applies them and then runs the gateway's network test.
 *
 */
public class GatewayEthernetConfigurationActivity extends IdleMonitoringActivity {

    private static final String BUNDLE_LOADED_CONFIG = "loaded_config";
    private static final String BUNDLE_MAC_ADDRESS = "mac_address";
    private static final String BUNDLE_DHCP = "dhcp";
    private static final String BUNDLE_IP_ADDRESS = "ip_address";
    private static final String BUNDLE_SUBNET = "subnet";
    private static final String BUNDLE_ROUTER = "router";
    private static final String BUNDLE_DNS_PRIMARY = "dns_primary";
    private static final String BUNDLE_DNS_SECONDARY = "dns_secondary";
    private static final String BUNDLE_CONFIG_SAVED = "config_saved";

    private static final String GET_ETHERNET_CONFIG_DIALOG_TAG = "GET_ETHERNET_CONFIG_DIALOG_TAG";
    private static final String SET_ETHERNET_CONFIG_DIALOG_TAG = "SET_ETHERNET_CONFIG_DIALOG_TAG";
    private static final String TEST_NETWORK_DIALOG_TAG = "TEST_NETWORK_DIALOG_TAG";
    private static final String CANCELLED_NETWORK_TEST_DIALOG_TAG = "CANCELLED_NETWORK_TEST_DIALOG_TAG";
    private static final String SUCCESSFUL_TEST_NETWORK_RESULTS_DIALOG_TAG = "SUCCESSFUL_TEST_NETWORK_RESULTS_DIALOG_TAG";
    private static final String UNSUCCESSFUL_TEST_NETWORK_RESULTS_DIALOG_TAG = "UNSUCCESSFUL_TEST_NETWORK_RESULTS_DIALOG_TAG";
    private static final String VALIDATION_ERROR_DIALOG_TAG = "VALIDATION_ERROR_DIALOG_TAG";
    private static final String ERROR_SAVING_NETWORK_SETTINGS_DIALOG_TAG = "ERROR_SAVING_NETWORK_SETTINGS_DIALOG_TAG";

    /**
     * The delay between repeated network test polls, as on the Wi-Fi screen.
     */
    private static final long POLL_DELAY_MILLIS = 1500;

    private static final Logger LOG = LoggerFactory.getLogger(GatewayEthernetConfigurationActivity.class);

    @Inject
    private Gatt gattManager;

    @Inject
    private DialogManager dialogManager;

    private CompositeSubscription subscriptions;

    @InjectExtra("gateway")
    private ParcelableHoboDevice gateway;

    @InjectView(R.id.gateway_bottom_bar)
    private HoboBottomBar bottomBar;

    @InjectView(R.id.ethernet_mac_address)
    private TextView macAddress;

    @InjectView(R.id.ethernet_dhcp_switch)
    private Switch dhcp;

    @InjectView(R.id.ethernet_static_section)
    private View staticSection;

    @InjectView(R.id.ethernet_ip_address)
    private EditText ipAddress;

    @InjectView(R.id.ethernet_subnet_mask)
    private EditText subnetMask;

    @InjectView(R.id.ethernet_router_address)
    private EditText routerAddress;

    @InjectView(R.id.ethernet_dns_primary)
    private EditText primaryDns;

    @InjectView(R.id.ethernet_dns_secondary)
    private EditText secondaryDns;

    private final Handler handler = new Handler();
    private final StatusListener statusListener = new StatusListener();

    /**
     * The latest status from the keep-alive. The address commands need it to pick the byte form
     * (firmware that reports a version) or the older string form.
     */
    private volatile GatewayStatus gatewayStatus;

    private boolean configSaved = false;

    private boolean alreadyLoadedConfig = false;

    private boolean cancelNetworkTest = false;

    private boolean networkTestRunning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gateway_ethernet_configuration);

        ViewGroup actionBarLayout = (ViewGroup)getLayoutInflater().inflate(R.layout.default_hobo_action_bar, null);
        TextView backButton = (TextView) actionBarLayout.findViewById(R.id.back_button_text);
        backButton.setText(R.string.cancel);
        // Cancel goes through onBackPressed, so it returns the same config_saved result as the
        // system back key.
        backButton.setOnClickListener((View v) -> onBackPressed());
        ((TextView)actionBarLayout.findViewById(R.id.activity_title)).setText(R.string.ethernet_settings);
        TextView saveButton = (TextView)actionBarLayout.findViewById(R.id.menu_action);
        saveButton.setText(R.string.save);
        saveButton.setOnClickListener((View view) -> onSaveConfiguration());

        bottomBar.registerListeners(R.id.device_list_view_button, this, false, true);
        // Result 26 sends the callers back to the device list. finish() is called directly so the
        // result is not replaced by the one onBackPressed sets.
        bottomBar.setDeviceListButtonListener((View v) -> {
            setResult(26, new Intent());
            finish();
        });

        if(getActionBar() != null) {
            getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getActionBar().setCustomView(actionBarLayout);
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The static fields only matter, and are only editable, while DHCP is off.
        dhcp.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> showStaticSection(!isChecked));
        showStaticSection(!dhcp.isChecked());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new composite on every resume, because onPause unsubscribes the previous one.
        subscriptions = new CompositeSubscription();
        gattManager.subscribeToGatewayStatus(statusListener);

        // The gateway config is fetched only until one load succeeds. Later resumes keep whatever
        // is in the fields.
        if(!alreadyLoadedConfig) {
            dialogManager.getProgressDialog("", getString(R.string.getting_ethernet_settings), Optional.empty()).show(
                    getFragmentManager(), GET_ETHERNET_CONFIG_DIALOG_TAG);
            gattManager.sendBasicCommand(new GetEthernetConfigCommand());
        } else if(!networkTestRunning) {
            // On the fetch path, onEthernetConfigurationUpdate restarts the keep-alive.
            keepAlive.restartKeepAlive(gateway, ((GattManager)gattManager).getConnectedGatt());
        }

        // Results arrive on the Bluetooth side; the handlers change views and show dialogs, so
        // they run on the main thread.
        subscriptions.add(gattManager.getCommandResults()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onsetCommand -> {
                    OnsetCommand.CommandType type = onsetCommand.getCommandType();

                    switch(type) {
                        case GETETHERNETCONFIG:
                            onEthernetConfigurationUpdate(((GetEthernetConfigCommand) onsetCommand).parseResponse());
                            break;
                        // Each setting goes on to the next queued command only when the gateway
                        // accepted it.
                        case SETDHCP:
                        case SETIPADDRESS:
                        case SETSUBNETMASK:
                        case SETROUTER:
                        case ADDDNSADDRESS:
                            onSettingSaved(((OnsetGatewayCommand) onsetCommand).parseGatewayResponse());
                            break;
                        case APPLYNETWORKCONFIG:
                            onNetworkConfigurationComplete(((OnsetGatewayCommand) onsetCommand).parseGatewayResponse());
                            break;
                        // Polling for the test result starts only when the test command reports it
                        // was accepted.
                        case TESTNETWORK:
                            if(((TestNetworkCommand) onsetCommand).parseResponse()) {
                                checkNetworkTest();
                            } else {
                                onConnectionTestResult(ConnectionTestResult.FAILURE);
                            }
                            break;
                        case CHECKNETWORKTEST:
                            onConnectionTestResult(((CheckNetworkTestCommand)onsetCommand).parseResponse());
                            break;
                        // Result types not handled above only resume the pending command action,
                        // which lets a queued sequence continue.
                        default:
                            gattManager.resumeCommandAction();
                            break;
                    }
                })
        );

        if(networkTestRunning) {
            checkNetworkTest();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.subscriptions.unsubscribe();
        gattManager.unsubscribeFromGatewayStatus(statusListener);
        handler.removeCallbacksAndMessages(null);
        keepAlive.stopKeepAlive();
    }

    private void showStaticSection(boolean show) {
        staticSection.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Method called when user hits the save button in the actionbar. With DHCP on only the DHCP
     * flag is sent; otherwise the static settings are validated and sent in order, each one
     * acknowledged before the next, and the apply command comes last.
     */
    private void onSaveConfiguration() {
        boolean useDhcp = dhcp.isChecked();
        if(!useDhcp && !isValidEthernetConfig()) {
            return;
        }

        dialogManager.getProgressDialog("", getString(R.string.saving_ethernet_settings), Optional.empty()).show(
                getFragmentManager(), SET_ETHERNET_CONFIG_DIALOG_TAG);

        // The keep-alive stays stopped for the whole save and test sequence. Every path that ends
        // that sequence restarts it.
        keepAlive.stopKeepAlive();

        // Without a status yet, the builder's empty status (no firmware version) selects the
        // string form of the address commands.
        GatewayStatus status = gatewayStatus != null ? gatewayStatus : GatewayStatus.builder().build();
        if (gatewayStatus == null) {
            LOG.warn("No gateway status received yet, sending addresses in the string format");
        }

        Queue<OnsetCommand> configEthernetCommands = new LinkedBlockingQueue<>();
        configEthernetCommands.add(new SetDHCPCommand(useDhcp));
        if(!useDhcp) {
            configEthernetCommands.add(new SetIPAddressCommand(ipAddress.getText().toString().trim(), status));
            configEthernetCommands.add(new SetSubnetCommand(subnetMask.getText().toString().trim(), status));
            configEthernetCommands.add(new SetRouterCommand(routerAddress.getText().toString().trim(), status));
            for(String dnsAddress : getDnsAddresses()) {
                configEthernetCommands.add(new AddDnsAddressCommand(dnsAddress, status));
            }
        }
        configEthernetCommands.add(new ApplyNetworkConfigCommand());

        gattManager.kickoffCommands(configEthernetCommands);
    }

    private List<String> getDnsAddresses() {
        List<String> dnsAddresses = new ArrayList<>();
        for(EditText field : new EditText[]{primaryDns, secondaryDns}) {
            String address = field.getText().toString().trim();
            if(!address.isEmpty()) {
                dnsAddresses.add(address);
            }
        }
        return dnsAddresses;
    }

    /**
     * Checks the static settings: address, mask and router must be filled in (the gateway's own
     * validEthernetConfig) and, like any DNS servers given, be IP addresses.
     *
     * @return A boolean indicating whether the configuration is valid or not.
     */
    private boolean isValidEthernetConfig() {
        GatewayEthernetConfiguration configuration = new GatewayEthernetConfiguration(
                macAddress.getText().toString(), false,
                ipAddress.getText().toString().trim(),
                subnetMask.getText().toString().trim(),
                routerAddress.getText().toString().trim(),
                new JSONArray(getDnsAddresses()));

        StringBuilder validationErrorMessage = new StringBuilder();
        boolean isValid = configuration.validEthernetConfig();
        if(!isValid) {
            validationErrorMessage.append(getString(R.string.ethernet_fields_required_message)).append("\n");
        }

        List<String> addresses = new ArrayList<>();
        addresses.add(configuration.ipAddress());
        addresses.add(configuration.subnetMask());
        addresses.add(configuration.routerAddress());
        addresses.addAll(getDnsAddresses());
        for(String address : addresses) {
            if(!address.isEmpty() && !Patterns.IP_ADDRESS.matcher(address).matches()) {
                isValid = false;
                validationErrorMessage.append(String.format(getString(R.string.ethernet_invalid_address_message), address)).append("\n");
            }
        }

        if(!isValid) {
            dialogManager.getAlertDialog(getString(R.string.validation_error_title), validationErrorMessage.
                    toString().trim()).show(getFragmentManager(), VALIDATION_ERROR_DIALOG_TAG);
        }

        return isValid;
    }

    /* Callback for each acknowledged setting of the save sequence. */
    private void onSettingSaved(GatewayResponseCode responseCode) {
        if(responseCode == GatewayResponseCode.OK) {
            gattManager.resumeCommandAction();
        } else {
            // The rest of the queue is dropped; the next save starts a new one.
            showSavingError();
        }
    }

    /* The public callback for when the network configuration has been applied on the gateway.
     * Starts the network test. */
    public void onNetworkConfigurationComplete(GatewayResponseCode responseCode) {
        if(responseCode == GatewayResponseCode.OK) {
            dialogManager.dismissDialog(this, SET_ETHERNET_CONFIG_DIALOG_TAG);
            // configSaved is set only after the gateway answers OK to the apply command, and
            // onBackPressed returns it to the caller.
            configSaved = true;
            startNetworkTest();
        } else {
            showSavingError();
        }
    }

    private void showSavingError() {
        dialogManager.dismissDialog(this, SET_ETHERNET_CONFIG_DIALOG_TAG);
        dialogManager.getAlertDialog(getString(R.string.error), getString(R.string.error_saving_network_settings_message)).
                show(getFragmentManager(), ERROR_SAVING_NETWORK_SETTINGS_DIALOG_TAG);
        keepAlive.restartKeepAlive(gateway, ((GattManager)gattManager).getConnectedGatt());
    }

    /* The public callback for when the Ethernet configuration is pulled from the gateway via the
     * GetEthernetConfigCommand.*/
    public void onEthernetConfigurationUpdate(final GatewayEthernetConfiguration ethernetConfiguration) {
        // A null config leaves the progress dialog up and alreadyLoadedConfig false, so the next
        // resume fetches again. The keep-alive below is restarted either way.
        if(ethernetConfiguration != null) {
            macAddress.setText(ethernetConfiguration.macAddress());
            dhcp.setChecked(ethernetConfiguration.dhcpEnabled());
            ipAddress.setText(ethernetConfiguration.ipAddress());
            subnetMask.setText(ethernetConfiguration.subnetMask());
            routerAddress.setText(ethernetConfiguration.routerAddress());
            JSONArray dnsAddresses = ethernetConfiguration.dnsAddresses();
            primaryDns.setText(dnsAddresses != null ? dnsAddresses.optString(0) : "");
            secondaryDns.setText(dnsAddresses != null ? dnsAddresses.optString(1) : "");

            dialogManager.dismissDialog(this, GET_ETHERNET_CONFIG_DIALOG_TAG);
            alreadyLoadedConfig = true;
        }

        keepAlive.restartKeepAlive(gateway, ((GattManager)gattManager).getConnectedGatt());
    }

    /*
    * Public callback for the network test check update command
    * */
    public void onConnectionTestResult(ConnectionTestResult connectionTestResult) {
        // PENDING keeps polling every 1.5 s. SUCCESS and FAILURE end the test.
        if(!cancelNetworkTest) {
            switch(connectionTestResult) {
                case PENDING:
                    handler.postDelayed(this::checkNetworkTest, POLL_DELAY_MILLIS);
                    break;
                case SUCCESS:
                    networkTestRunning = false;
                    dialogManager.dismissDialog(this, TEST_NETWORK_DIALOG_TAG);
                    OnsetDialogManager.DefaultAlertDialogFragment successDialog = (OnsetDialogManager.DefaultAlertDialogFragment)dialogManager.getAlertDialog(
                            getString(R.string.success), getString(R.string.successful_ethernet_configuration));
                    successDialog.show(getFragmentManager(), SUCCESSFUL_TEST_NETWORK_RESULTS_DIALOG_TAG);

                    // Result 27 keeps the network type screen open. finish() is called directly
                    // so onBackPressed does not replace it.
                    successDialog.buttonClick().subscribe((Void aVoid) -> {
                        setResult(GatewayNetworkTypeActivity.NETWORK_COMPLETE, new Intent());
                        finish();
                    });
                    break;
                case FAILURE:
                    networkTestRunning = false;
                    dialogManager.dismissDialog(this, TEST_NETWORK_DIALOG_TAG);
                    dialogManager.getAlertDialog(getString(R.string.no_network_title),
                            getString(R.string.unsuccessful_ethernet_test_message)).show(getFragmentManager(),
                            UNSUCCESSFUL_TEST_NETWORK_RESULTS_DIALOG_TAG);
                    // A failed test leaves the saved configuration in place.
                    keepAlive.restartKeepAlive(gateway, ((GattManager)gattManager).getConnectedGatt());
                    break;
            }
        } else {
            dialogManager.dismissDialog(this, TEST_NETWORK_DIALOG_TAG);
            dialogManager.getAlertDialog(getString(R.string.canceled),
                    getString(R.string.canceled_testing_ethernet_connection)).show(getFragmentManager(), CANCELLED_NETWORK_TEST_DIALOG_TAG);
            // Cleared after handling so that a later test is not treated as cancelled.
            cancelNetworkTest = false;
            networkTestRunning = false;
            keepAlive.restartKeepAlive(gateway, ((GattManager)gattManager).getConnectedGatt());
        }
    }

    private void checkNetworkTest() {
        gattManager.sendBasicCommand(new CheckNetworkTestCommand());
    }

    private void startNetworkTest() {
        OnsetDialogManager.DefaultProgressDialogFragment testConnectionProgress = (OnsetDialogManager.DefaultProgressDialogFragment) dialogManager.getProgressDialog("",
                getString(R.string.testing_ethernet_connection), Optional.of(getString(R.string.cancel)));
        testConnectionProgress.show(getFragmentManager(), TEST_NETWORK_DIALOG_TAG);
        networkTestRunning = true;
        // The cancel is seen on the next CHECKNETWORKTEST response.
        testConnectionProgress.cancelClick().subscribe((Void aVoid) -> {
            cancelNetworkTest = true;
        });
        gattManager.sendBasicCommand(new TestNetworkCommand());
    }

    /**
     * Saves whether the config was loaded and the entered settings, so a recreated screen does
     * not fetch again over edits.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putBoolean(BUNDLE_LOADED_CONFIG, alreadyLoadedConfig);
        state.putBoolean(BUNDLE_CONFIG_SAVED, configSaved);
        state.putString(BUNDLE_MAC_ADDRESS, macAddress.getText().toString());
        state.putBoolean(BUNDLE_DHCP, dhcp.isChecked());
        state.putString(BUNDLE_IP_ADDRESS, ipAddress.getText().toString());
        state.putString(BUNDLE_SUBNET, subnetMask.getText().toString());
        state.putString(BUNDLE_ROUTER, routerAddress.getText().toString());
        state.putString(BUNDLE_DNS_PRIMARY, primaryDns.getText().toString());
        state.putString(BUNDLE_DNS_SECONDARY, secondaryDns.getText().toString());
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        // Runs after onCreate and before onResume, so onResume already knows whether the config
        // was loaded.
        alreadyLoadedConfig = state.getBoolean(BUNDLE_LOADED_CONFIG);
        configSaved = state.getBoolean(BUNDLE_CONFIG_SAVED);
        macAddress.setText(state.getString(BUNDLE_MAC_ADDRESS));
        dhcp.setChecked(state.getBoolean(BUNDLE_DHCP));
        ipAddress.setText(state.getString(BUNDLE_IP_ADDRESS));
        subnetMask.setText(state.getString(BUNDLE_SUBNET));
        routerAddress.setText(state.getString(BUNDLE_ROUTER));
        primaryDns.setText(state.getString(BUNDLE_DNS_PRIMARY));
        secondaryDns.setText(state.getString(BUNDLE_DNS_SECONDARY));
    }

    @Override
    public void onBackPressed() {
        // The result is set before finishing; set afterwards it would not reach the caller.
        Intent data = new Intent();
        data.putExtra(GatewayNetworkTypeActivity.EXTRA_CONFIG_SAVED, configSaved);
        LOG.info("configSaved: {}", configSaved);
        setResult(GatewayNetworkTypeActivity.ETHERNET_ACTIVITY_RESULT_CODE, data);
        super.onBackPressed();
    }

    /**
     * Keeps the latest gateway status the keep-alive reports.
     */
    private final class StatusListener implements GatewayStatusListener {
        @Override
        public void statusUpdate(GatewayStatus status) {
            gatewayStatus = status;
        }
    }
}
