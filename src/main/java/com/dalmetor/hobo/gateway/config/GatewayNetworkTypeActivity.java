/*
 * Screen where the user picks how a gateway connects: the toggle's LEFT side means Ethernet, and
 * the RIGHT side means WiFi. Tapping the row opens the matching configuration activity for a
 * result. onActivityResult then either passes result code 26 back to the caller, stays open on
 * NETWORK_COMPLETE, or closes. Click subscriptions and the gateway keep-alive are started in
 * onResume and stopped in onPause, so they run only while the screen is in the foreground.
 */
package com.dalmetor.hobo.gateway.config;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.inject.Inject;
import com.jakewharton.rxbinding.view.RxView;
import com.dalmetor.hobo.HoboBottomBar;
import com.dalmetor.hobo.ParcelableHoboDevice;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.connect.Gatt;
import com.dalmetor.hobo.connect.GattManager;
import com.dalmetor.hobo.connected.IdleMonitoringActivity;
import com.dalmetor.hobo.utilities.HoboToggle;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

import rx.subscriptions.CompositeSubscription;

public class GatewayNetworkTypeActivity extends IdleMonitoringActivity {

    public static final String EXTRA_CONFIG_SAVED = "config_saved";

    /* Network config activity start request codes */
    private final int WIFI_ACTIVITY_REQUEST_CODE = 100;
    /**
     * onActivityResult looks only at the result code, so both requests are handled alike.
     */
    private final int ETHERNET_ACTIVITY_REQUEST_CODE = 101;

    public static final int WIFI_ACTIVITY_RESULT_CODE = 1000;
    public static final int ETHERNET_ACTIVITY_RESULT_CODE = 1001;

    /* Result code from a network configuration activity after which this activity stays open.
     * Result code 26 is passed back up the chain; any other result closes this activity. */
    public static final int NETWORK_COMPLETE = 27;

    @InjectView (R.id.gateway_bottom_bar) private HoboBottomBar bottomBar;
    @InjectExtra ("gateway") private ParcelableHoboDevice gateway;
    /**
     * Decides which toggle side is selected when the screen first opens.
     */
    @InjectExtra ("ethernet_enabled") private boolean isEthernetConfigured;
    @InjectView (R.id.network_layout) private View networkTypeRow;
    @InjectView (R.id.network_toggle) private HoboToggle networkTypeToggle;

    /**
     * onResume casts this to GattManager, so the injected implementation must be a GattManager or
     * a ClassCastException follows.
     */
    @Inject private Gatt gattManager;

    /**
     * Recreated on every onResume because a CompositeSubscription that has been unsubscribed
     * immediately unsubscribes anything added to it later.
     */
    private CompositeSubscription subscriptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gateway_network_type);

        ViewGroup actionBarLayout =
                (ViewGroup) getLayoutInflater().inflate(R.layout.default_hobo_action_bar, null);

        TextView backButton = actionBarLayout.findViewById(R.id.back_button_text);
        backButton.setText(R.string.cancel);
        backButton.setOnClickListener(v -> onBackPressed());

        TextView title = actionBarLayout.findViewById(R.id.activity_title);
        title.setText(R.string.network_type);

        TextView menu = actionBarLayout.findViewById(R.id.menu_action);
        menu.setText(R.string.hobos);
        // INVISIBLE rather than GONE keeps the menu's space, so the title stays in place.
        menu.setVisibility(View.INVISIBLE);

        bottomBar.registerListeners(R.id.device_list_view_button, this, false, true);
        // The device-list button returns code 26 to the caller and closes, matching the 26 branch
        // of onActivityResult.
        bottomBar.setDeviceListButtonListener(v -> {
            Intent resultIntent = new Intent();
            setResult(26, resultIntent);
            onBackPressed();
        });

        // getActionBar can return null, for example under a theme without an action bar; the
        // custom bar is then skipped.
        if (getActionBar() != null) {
            getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getActionBar().setCustomView(actionBarLayout);
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Set default state for toggle based on whether ethernet is configured
        networkTypeToggle.toggleButton(isEthernetConfigured
                                                       ? HoboToggle.ButtonType.LEFT
                                                       : HoboToggle.ButtonType.RIGHT);
    }

    @Override
    protected void onResume() {
        super.onResume();
        subscriptions = new CompositeSubscription();

        networkTypeToggle.setNewOnClickListener();
        // The toggle is read at tap time: RIGHT opens WiFi setup, and every other state opens
        // Ethernet setup.
        subscriptions.add(RxView.clicks(networkTypeRow)
                                .subscribe(v ->
                                        launchNetworkConfiguration(networkTypeToggle.isToggled(HoboToggle.ButtonType.RIGHT)
                                                                           ? HoboToggle.ButtonType.RIGHT
                                                                           : HoboToggle.ButtonType.LEFT)));

        keepAlive.restartKeepAlive(gateway, ((GattManager) gattManager).getConnectedGatt());
    }

    private void launchNetworkConfiguration(HoboToggle.ButtonType buttonType) {
        // LEFT starts the Ethernet activity with request code 101; RIGHT starts the WiFi activity
        // with 100. The gateway extra is passed on either way.
        Intent intent = new Intent (this, (buttonType == HoboToggle.ButtonType.LEFT
                ? GatewayEthernetConfigurationActivity.class : GatewayWifiConfigurationActivity.class));
        intent.putExtra("gateway", gateway);
        startActivityForResult(intent,
                               (buttonType == HoboToggle.ButtonType.LEFT)
                               ? ETHERNET_ACTIVITY_REQUEST_CODE
                               : WIFI_ACTIVITY_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For example, a child returning 26 makes this screen return 26 and close. 27 leaves it
        // open for another choice, and any other code, including a plain back press, closes it
        // without setting a result.
        if (resultCode == 26) {
            setResult(26, new Intent());
            onBackPressed();
        } else if (resultCode != NETWORK_COMPLETE){
            onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with onResume: this drops the row-click subscription and stops the keep-alive
        // started there.
        subscriptions.unsubscribe();
        keepAlive.stopKeepAlive();
    }
}
