/*
 * Displays a connected gateway's label, serial, model, status, signal and lock state, and opens
 * its configuration and network-type screens. onCreate builds the action bar, reads the gateway's
 * advertisement and configuration properties, and records the connection in the DeviceStore it
 * opens. onResume subscribes to signal strength and gateway status from the injected Gatt,
 * restarts keep-alive and fills the views. onPause undoes those subscriptions and stops
 * keep-alive, and onDestroy closes the store. Status updates reach updateStatus through
 * StatusListener on the UI thread, and child-screen results either return the user to the device
 * list or mark the gateway locked and store its new name.
 */
package com.dalmetor.hobo.connected;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.dalmetor.hobo.AdPacketHandler;
import com.dalmetor.hobo.Advertisement;
import com.dalmetor.hobo.DeviceAdvertisementManager;
import com.dalmetor.hobo.DeviceLaunchPropertyManager;
import com.dalmetor.hobo.DeviceStore;
import com.dalmetor.hobo.GatewayAdvertisement;
import com.dalmetor.hobo.GatewayStatus;
import com.dalmetor.hobo.HoboBottomBar;
import com.dalmetor.hobo.ParcelableHoboDevice;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.connect.Gatt;
import com.dalmetor.hobo.connect.GattManager;
import com.dalmetor.hobo.gateway.GatewayConfigurationProperties;
import com.dalmetor.hobo.gateway.config.GatewayNetworkTypeActivity;
import com.dalmetor.hobo.utilities.DialogManager;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Activity which shows a connected gateway and allows its configuration.
 */
public class GatewayConnectedActivity extends IdleMonitoringActivity {
  /**
   * Result code which sends the user back to the device list.
   */
  public static final int GATEWAY_TAB_SWITCH = 26;
  /**
   * Extra key under which the gateway arrives here and is passed on to the child screens this
   * activity starts.
   */
  public static final String GATEWAY_KEY = "gateway";
  /**
   * Extra key read from the configure screen's result data to get the new gateway name.
   */
  public static final String GATEWAY_NAME = "GATEWAY_NAME";
  /**
   * Result code that, together with request code CONFIGURE_GATEWAY, sets configureLocked and
   * stores the returned name.
   */
  public static final int CONFIGURE_SUCCESS = 36;
  /**
   * Extra key telling the network type screen whether the latest status reports Ethernet.
   */
  public static final String ETHERNET_ENABLED = "ethernet_enabled";
  /**
   * Request code for the network type screen; its result goes to super unless it is
   * GATEWAY_TAB_SWITCH.
   */
  public static final int NETWORK_TYPE = 16;
  /* BEGIN STATIC VARIABLES */
  private static final Logger LOG = LoggerFactory.getLogger(GatewayConnectedActivity.class);
  /**
   * Request code for the configure screen, matched in onActivityResult.
   */
  private static final int CONFIGURE_GATEWAY = 1;
  private static final String CONFIGURE_LOCKED = "CONFIGURE_LOCKED";
  /**
   * Maps a scaled signal level to a bar drawable; keys run 0 to 6, and levels 5 and 6 both show
   * five bars.
   */
  private static final SparseIntArray signalLevels = new SparseIntArray(7);

  /* BEGIN INSTANCE VARIABLES */
  @InjectExtra(GatewayConnectedActivity.GATEWAY_KEY)
  private ParcelableHoboDevice gateway;
  /**
   * Set only when the advertisement for this gateway is a GatewayAdvertisement; while it is null,
   * setupViews leaves the signal, lock and network icons unchanged.
   */
  private GatewayAdvertisement gatewayAdvertisement;
  /**
   * Latest status from the listener or from restored state; it stays null until one arrives, and
   * the network settings click reads it.
   */
  private GatewayStatus gatewayStatus;
  /**
   * Raw, unscaled signal value last received, kept so it can be saved with instance state.
   */
  private int signalStrength;

  @Inject
  private DeviceStore deviceStore;
  @Inject
  private DeviceAdvertisementManager adManager;
  @Inject
  private DeviceLaunchPropertyManager propManager;
  @Inject
  private Gatt gattManager;

  /**
   * A single listener instance, so the object subscribed in onResume is the same one removed in
   * onPause.
   */
  private final GatewayStatusListener statusListener = new StatusListener();
  /**
   * Replaced on every onResume, because an RxJava CompositeSubscription that has been unsubscribed
   * cancels anything added to it afterwards.
   */
  private CompositeSubscription subscriptions;
  @Inject
  private KeepConnectionAlive keepAlive;
  @Inject
  private DialogManager dialogManager;
  private final String GATEWAY_STATUS = "gatewayStatusAvailable";
  private final String SIGNAL_STRENGTH = "signalStrengthView";

  @InjectView(R.id.configure_gateway) private View configure;
  @InjectView(R.id.network_settings) private View networkSettings;
  @InjectView(R.id.gateway_bottom_bar) private HoboBottomBar bottomBar;
  @InjectView(R.id.device_serial) private TextView deviceSerial;
  @InjectView(R.id.device_status) private TextView deviceStatus;
  @InjectView(R.id.device_label) private TextView deviceLabel;
  @InjectView(R.id.device_model) private TextView deviceModel;
  @InjectView(R.id.device_group) private TextView deviceGroup;
  @InjectView(R.id.loggers_in_range) private TextView loggersInRange;
  @InjectView(R.id.network_type_label) private TextView networkType;
  @InjectView(R.id.device_lock_status) private ImageView lockStatus;
  @InjectView(R.id.device_signal_strength) private ImageView signalStrengthView;
  @InjectView(R.id.device_network_status) private ImageView networkStatus;

  /**
   * Becomes true after a successful configure and then forces the locked icon, whatever the
   * advertisement says; it survives recreation through the saved state.
   */
  private boolean configureLocked = false;

  static {
    // For example, a scaled level of 3 selects the three-bar drawable.
    signalLevels.put(0, R.drawable.bt_no_bars);
    signalLevels.put(1, R.drawable.bt_one_bar);
    signalLevels.put(2, R.drawable.bt_two_bars);
    signalLevels.put(3, R.drawable.bt_three_bars);
    signalLevels.put(4, R.drawable.bt_four_bars);
    signalLevels.put(5, R.drawable.bt_five_bars);
    signalLevels.put(6, R.drawable.bt_five_bars);
  }

  @Override
  protected Logger getLogger() {
    return LOG;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_gateway_connected);

    ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.default_hobo_action_bar, null);
    TextView backButton = (TextView) actionBarLayout.findViewById(R.id.back_button_text);
    backButton.setText(R.string.cell_devices);
    backButton.setOnClickListener(v -> onBackPressed());

    TextView title = (TextView) actionBarLayout.findViewById(R.id.activity_title);
    title.setText(R.string.connected);

    // This is a place holder so that the title will be centered
    TextView menu = (TextView) actionBarLayout.findViewById(R.id.menu_action);
    menu.setText(R.string.cell_devices);
    menu.setVisibility(View.INVISIBLE);

    // getActionBar can return null depending on the theme, so the custom bar is only installed
    // when one exists.
    if (getActionBar() != null) {
      getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
      getActionBar().setCustomView(actionBarLayout);
      getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    bottomBar.registerListeners(R.id.device_list_view_button, this, false, true);
    bottomBar.setDeviceListButtonListener(view -> {
      onBackPressed();
      // Slides left to match the direction of going back to the device list.
      overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    });

    // Opened here and closed in onDestroy; it must be open before recordConnection below and
    // before setupViews reads labels in onResume.
    deviceStore.open();
    Advertisement advertisement = adManager.getAdvertisement(gateway);
    if (advertisement instanceof GatewayAdvertisement) {
      gatewayAdvertisement = (GatewayAdvertisement) advertisement;
    }

    GatewayConfigurationProperties properties = propManager.getConfigurationProperties(gateway.getSerialNumber());

    String propertiesLabel;
    // A label equal to the serial number means no custom name, so the formatted serial is recorded
    // instead.
    if (properties.getGatewayLabel().equals(gateway.getSerialNumber())) {
      propertiesLabel = String.format(getString(R.string.serial_number_format), gateway.getSerialNumber());
    } else {
      propertiesLabel = properties.getGatewayLabel();
    }

    // NaN coordinates are recorded as 0.0.
    double locationLat = Double.isNaN(properties.getLocationLatitude()) ? 0.0 : properties.getLocationLatitude();
    double locationLng = Double.isNaN(properties.getLocationLongitude()) ? 0.0 : properties.getLocationLongitude();

    deviceStore.recordConnection(gateway, propertiesLabel, locationLat, locationLng, "");

    setupListeners();
  }

  @Override
  protected void onResume() {
    super.onResume();

    subscriptions = new CompositeSubscription();
    // Emitted values are cast to Integer and handled on the main thread, because
    // updateSignalStrength changes a view.
    subscriptions.add(gattManager.signalStrength()
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(o -> updateSignalStrength((Integer) o)));
    gattManager.subscribeToGatewayStatus(statusListener);
    // The injected Gatt has to be a GattManager here, because the connected GATT handle for
    // keep-alive is read from it.
    keepAlive.restartKeepAlive(gateway, ((GattManager)gattManager).getConnectedGatt());
    resetIdleTimer();
    // Runs on every resume, so the label and lock icon reflect changes made by child screens.
    setupViews();
  }

  private void setupViews() {
    String storeLabel = deviceStore.getLabel(gateway);
    // Falls back to the formatted serial when the stored label is empty or equal to the serial
    // number.
    String label = (storeLabel.equals(gateway.getSerialNumber()) || storeLabel.isEmpty()) ?
        String.format(getString(R.string.serial_number_format), gateway.getSerialNumber()) :
        storeLabel;

    deviceLabel.setText(label);
    deviceSerial.setText(gateway.getSerialNumber());
    deviceModel.setText(gateway.getModelNumber());
    deviceStatus.setText(gateway.getDeviceStatus(this));

    // Gateways show the loggers in range in place of a group.
    deviceGroup.setVisibility(View.GONE);
    loggersInRange.setVisibility(View.VISIBLE);
    loggersInRange.setText(R.string.default_loggers_range);

    if (gatewayAdvertisement != null) {
      // Uses the advertisement's already-scaled strength as the key into signalLevels.
      signalStrengthView.setImageResource(signalLevels.get(gatewayAdvertisement.getDeviceScaledSignalStrength()));
      lockStatus.setImageResource((configureLocked || gatewayAdvertisement.isDeviceLocked()) ? R.drawable.locked : R.drawable.unlocked);
      networkStatus.setImageResource(gatewayAdvertisement.networkState().imageResource());
    }
  }

  private void setupListeners() {
    configure.setOnClickListener(view -> {
      // The Gatt is flagged as configuring before the configure screen starts.
      gattManager.setIsConfiguring(true);
      Intent configureActivity = new Intent(this, ConfigureGatewayActivity.class);
      configureActivity.putExtra(GATEWAY_KEY, gateway);
      startActivityForResult(configureActivity, CONFIGURE_GATEWAY);
    });
    networkSettings.setOnClickListener(view -> {
      Intent networkIntent = new Intent(this, GatewayNetworkTypeActivity.class);
      networkIntent.putExtra(GATEWAY_KEY, gateway);
      // False when no status has arrived yet.
      networkIntent.putExtra(ETHERNET_ENABLED, (gatewayStatus != null &&
          gatewayStatus.networkType() == GatewayStatus.NetworkType.ETHERNET));
      startActivityForResult(networkIntent, NETWORK_TYPE);
    });
  }

  private void updateStatus(GatewayStatus gatewayStatus) {
    this.gatewayStatus = gatewayStatus;
    // Make sure to update the gateway name if it was changed from the gateway side
    if (!gateway.getName().equals(gatewayStatus.gatewayName())) {
      deviceLabel.setText(gatewayStatus.gatewayName());
      deviceStore.updateLabel(gateway, gatewayStatus.gatewayName());

      GatewayConfigurationProperties gatewayProperties =
          propManager.getConfigurationProperties(gateway.getSerialNumber());
      gatewayProperties.setGatewayLabel(gatewayStatus.gatewayName());
    }

    deviceStatus.setText(gatewayStatus.configuredState().stringResource());
    networkStatus.setImageResource(gatewayStatus.networkState().imageResource());
    // Shows the count of loggers in range through the loggers_range format string.
    loggersInRange.setText(getString(R.string.loggers_range, gatewayStatus.numberLoggersInRange()));
    networkType.setText(gatewayStatus.networkType().stringResource());
  }

  final void updateSignalStrength(int signalStrength) {
    this.signalStrength = signalStrength;
    // Raw RSSI is scaled by AdPacketHandler before the lookup, so the live value and the
    // advertisement value use the same bar table.
    signalStrengthView.setImageResource(signalLevels.get(AdPacketHandler.getScaledRSSIValue(signalStrength)));
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // A GATEWAY_TAB_SWITCH result from any child also closes this screen, so the user ends up at
    // the device list; super is not called in that case.
    if (resultCode == GATEWAY_TAB_SWITCH) {
      onBackPressed();
      overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    } else {
      if (requestCode == CONFIGURE_GATEWAY && resultCode == CONFIGURE_SUCCESS) {
        getLogger().trace("Gateway configured successfully, resetting locked state.");
        // The resulting locked icon appears when setupViews runs again in onResume after
        // returning.
        configureLocked = true;
        // On success, the result data is expected to carry GATEWAY_NAME.
        deviceStore.updateLabel(gateway, data.getStringExtra(GATEWAY_NAME));
      }
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The flag lets restore know whether GatewayStatus wrote its own fields into the same bundle.
    outState.putBoolean(GATEWAY_STATUS, (gatewayStatus != null));
    if (gatewayStatus != null) {
      gatewayStatus.onSaveInstanceState(outState);
    }
    outState.putInt(SIGNAL_STRENGTH, signalStrength);
    outState.putBoolean(CONFIGURE_LOCKED, configureLocked);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    if (savedInstanceState.getBoolean(GATEWAY_STATUS)) {
      // Rebuilds the status from the fields that gatewayStatus.onSaveInstanceState put into the
      // bundle.
      gatewayStatus = new GatewayStatus(savedInstanceState);
    }
    signalStrength = savedInstanceState.getInt(SIGNAL_STRENGTH);
    configureLocked = savedInstanceState.getBoolean(CONFIGURE_LOCKED);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Releases what onResume acquired, so nothing updates views while paused.
    subscriptions.unsubscribe();
    gattManager.unsubscribeFromGatewayStatus(statusListener);
    keepAlive.stopKeepAlive();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    try {
      // close can throw IOException, which is only printed.
      deviceStore.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Implementation of the {@link GatewayStatusListener}.
   * Needs to run all of its code on the UI thread
   */
  final class StatusListener implements GatewayStatusListener {
    /**
     * Private constructor, so the statusListener field is the only instance.
     */
    private StatusListener() {}

    @Override
    public void statusUpdate(GatewayStatus status) {
      // Updates can come from a thread other than the UI thread, and updateStatus touches views,
      // so each one is posted to the UI thread.
      GatewayConnectedActivity.this.runOnUiThread(() -> updateStatus(status));
    }
  }
}
