/*
 * Screen for renaming a connected gateway and sending the new label and a device location to it
 * through the injected gattManager. onCreate loads the stored properties and keeps a separate
 * baseline copy, which survives recreation through saved state. onResume starts a location lookup,
 * restarts the keep-alive and subscribes to command results. validateAndContinue writes the label
 * and coordinates into the working copy, and configure builds a command queue from the working
 * copy and the baseline. Each OK result releases the next command until STARTGATEWAY succeeds; any
 * other code clears the queue and shows an error. onPause stops the keep-alive and drops the
 * subscription.
 */
package com.dalmetor.hobo.connected;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.inject.Inject;
import com.dalmetor.hobo.DeviceLaunchPropertyManager;
import com.dalmetor.hobo.HoboBottomBar;
import com.dalmetor.hobo.LabelCharacterFilter;
import com.dalmetor.hobo.OnsetUtil;
import com.dalmetor.hobo.ParcelableHoboDevice;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.commands.OnsetCommand;
import com.dalmetor.hobo.commands.gateway.GatewayConfigurationAction;
import com.dalmetor.hobo.commands.gateway.GatewayResponseCode;
import com.dalmetor.hobo.commands.gateway.OnsetGatewayCommand;
import com.dalmetor.hobo.connect.Gatt;
import com.dalmetor.hobo.connect.GattManager;
import com.dalmetor.hobo.device.config.LabelActivity;
import com.dalmetor.hobo.device.config.Locator;
import com.dalmetor.hobo.gateway.GatewayConfigurationProperties;
import com.dalmetor.hobo.utilities.DialogManager;
import com.dalmetor.hobo.utilities.OnsetDialogManager;

import java.util.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

public class ConfigureGatewayActivity extends IdleMonitoringActivity
{
	public static final String SUCCESS_DIALOG_TAG = "SUCCESS_DIALOG_TAG";
	public static final String CONFIGURE_ERROR_TAG = "CONFIGURE_ERROR_TAG";
	private static final Logger LOG = LoggerFactory.getLogger(ConfigureGatewayActivity.class);
	/**
	 * Fragment tag of the progress dialog; the result handler, configure and the dismiss calls all
	 * find the dialog by this tag, so they must use the same value.
	 */
	public static final String CONFIGURING_GATEWAY = "CONFIGURING_GATEWAY";
	@Inject
	private DialogManager dialogManager;

	@InjectView(R.id.start_config)
	private View startConfig;

	@InjectView(R.id.configure_name)
	private EditText gatewayName;

	@InjectView(R.id.gateway_bottom_bar)
	private HoboBottomBar bottomBar;

	@InjectExtra(value = "gateway")
	private ParcelableHoboDevice connectedGateway;

	// Location Services
	@Inject
	private LocationManager locationManager;
	@Inject
	private Locator locator;
	@Inject
	private Gatt gattManager;
	@Inject
	private DeviceLaunchPropertyManager propManager;

	/**
	 * Working copy read from propManager in onCreate; validateAndContinue writes the new label and
	 * coordinates into it before configure builds commands from it.
	 */
	private GatewayConfigurationProperties updatedConfigurationProperties;
	/**
	 * Baseline captured before any edits, kept across recreation by onSaveInstanceState and passed
	 * with the working copy to GatewayConfigurationAction.
	 */
	private GatewayConfigurationProperties originalConfigurationProperties;

	/**
	 * Created in each onResume and unsubscribed in onPause, so command results are handled only
	 * between those two calls.
	 */
	private CompositeSubscription subscriptions;

	// Default location used until a lookup succeeds
	private double locationLat = 1001.0;
	/**
	 * Only a successful lookup in fetchLocation replaces these values; if none has completed,
	 * validateAndContinue sends them unchanged.
	 */
	private double locationLong = 1001.0;

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// Only the baseline is saved; onCreate reads the working copy from propManager again.
		savedInstanceState.putParcelable("originalProperties", originalConfigurationProperties);
	}

	@Override
	protected void onCreate(Bundle onSavedInstanceState)
	{
		super.onCreate(onSavedInstanceState);
		setContentView(R.layout.activity_configure_gateway);

		ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.default_hobo_action_bar, null);
		TextView backButton = (TextView) actionBarLayout.findViewById(R.id.back_button_text);
		TextView title = (TextView) actionBarLayout.findViewById(R.id.activity_title);
		TextView saveAndValidate = (TextView) actionBarLayout.findViewById(R.id.menu_action);

		backButton.setText(R.string.cancel);
		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});
		title.setText(R.string.configure);
		saveAndValidate.setText(R.string.cancel);
		// The right-hand action item is hidden, so this screen offers only back, the start view
		// and the Done key.
		saveAndValidate.setVisibility(View.INVISIBLE);

		startConfig.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				validateAndContinue();
			}
		});

		// Bottom Bar setup
		bottomBar.registerListeners(R.id.device_list_view_button, ConfigureGatewayActivity.this, false, true);

		bottomBar.setDeviceListButtonListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Sets result code 26 with an empty Intent before leaving, so the caller receives
				// that code instead of the one a plain back press leaves.
				setResult(26, new Intent());
				onBackPressed();
			}
		});

		// The custom bar is installed only when the activity has an action bar.
		if (getActionBar() != null)
		{
			getActionBar().setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_CUSTOM);
			getActionBar().setCustomView(actionBarLayout);
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// Read on every creation, including recreation after a configuration change.
		updatedConfigurationProperties = propManager.getConfigurationProperties(connectedGateway.getSerialNumber());

		// Create the original configuration settings if this is a fresh call to this activity.
		if (onSavedInstanceState == null)
		{
			// A new instance built from the loaded properties and used as the baseline; the
			// working copy is then stored for this serial number.
			originalConfigurationProperties = new GatewayConfigurationProperties(updatedConfigurationProperties);

			// Record the Gateway values in storage.
			propManager.addConfigurationProperties(connectedGateway.getSerialNumber(), updatedConfigurationProperties);
		}
		else
		{
			// On recreation the saved baseline is restored rather than rebuilt from the stored
			// properties, which may already hold edits.
			originalConfigurationProperties = onSavedInstanceState.getParcelable("originalProperties");
		}

		setupViews();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// The lookup finishes asynchronously, so a tap on start soon after resuming may still send
		// the default coordinates.
		fetchLocation();

		// The keep-alive runs while the screen is in the foreground; onPause and configure stop
		// it.
		keepAlive.restartKeepAlive(connectedGateway, ((GattManager) gattManager).getConnectedGatt());

		subscriptions = new CompositeSubscription();
		// Each result first advances the progress dialog and is then judged by its gateway
		// response code.
		subscriptions.add(gattManager.getCommandResults()
									 // Update dialog for progress.
									 .doOnNext(new Action1<OnsetCommand>()
									 {
										 // Finds the progress dialog by CONFIGURING_GATEWAY and
										 // adds one step for each command result.
										 @Override
										 public void call(OnsetCommand onsetCommand)
										 {
											 ((GatewayConfigureProgressDialog) getFragmentManager().findFragmentByTag(CONFIGURING_GATEWAY)).incrementProgress();
										 }
									 })
									 .subscribe(new Action1<OnsetCommand>()
									 {
										 @Override
										 public void call(OnsetCommand result)
										 {
											 // Cast to an OnsetGatewayCommand
											 final GatewayResponseCode commandResponse = ((OnsetGatewayCommand) result).parseGatewayResponse();

											 // OK on any command other than STARTGATEWAY lets
											 // gattManager send the next queued command; OK on
											 // STARTGATEWAY ends the sequence with the success
											 // dialog.
											 if (commandResponse == GatewayResponseCode.OK)
											 {
												 if (result.getCommandType() != OnsetCommand.CommandType.STARTGATEWAY)
												 {
													 gattManager.resumeCommandAction();
												 }
												 else
												 {
													 dialogManager.dismissDialog(ConfigureGatewayActivity.this, CONFIGURING_GATEWAY);
													 OnsetDialogManager.DefaultAlertDialogFragment successDialog = (OnsetDialogManager.DefaultAlertDialogFragment) dialogManager.getAlertDialog(
														 getString(R.string.configure_success), getString(commandResponse.getStringResource()));
													 successDialog.show(getFragmentManager(), SUCCESS_DIALOG_TAG);

													 // The activity returns result 36, with the label
													 // under GATEWAY_NAME, and finishes only after the
													 // user presses the success dialog's button.
													 successDialog.buttonClick().subscribe(new Action1<Void>()
													 {
														 @Override
														 public void call(Void aVoid)
														 {
															 setResult(36,
																 new Intent().putExtra("GATEWAY_NAME", updatedConfigurationProperties.getGatewayLabel()));
															 finish();
														 }
													 });
												 }
											 }
											 else
											 {
												 // Handle errors.
												 dialogManager.dismissDialog(ConfigureGatewayActivity.this, CONFIGURING_GATEWAY);
												 // Clearing the queue stops any further commands
												 // after a failed one; the keep-alive, stopped in
												 // configure, is then restarted.
												 gattManager.clearCommandQueue();
												 dialogManager.getAlertDialog(getString(R.string.error), getString(commandResponse.getStringResource())).show(getFragmentManager(), CONFIGURE_ERROR_TAG);
												 keepAlive.restartKeepAlive(connectedGateway, ((GattManager) gattManager).getConnectedGatt());
											 }
										 }
									 }));
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Mirrors onResume: a fresh CompositeSubscription is created on the next resume because
		// this one is unsubscribed here.
		keepAlive.stopKeepAlive();

		subscriptions.unsubscribe();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean consumed;
		switch (item.getItemId())
		{
		// The home button behaves like the cancel text and calls onBackPressed.
		case android.R.id.home:
			onBackPressed();
			consumed = true;
			break;
		default:
			consumed = super.onOptionsItemSelected(item);
			break;
		}

		return consumed;
	}

	private void setupViews()
	{
		gatewayName.setImeOptions(EditorInfo.IME_ACTION_DONE);
		// The Done key runs the same validation as the start view.
		gatewayName.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
			{
				boolean consumed = false;
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					validateAndContinue();
					consumed = true;
				}
				return consumed;
			}
		});

		// The field starts from the stored label for this serial number.
		GatewayConfigurationProperties properties = propManager.getConfigurationProperties(connectedGateway.getSerialNumber());
		gatewayName.setText(properties.getGatewayLabel());

		// Limits the label to 30 characters and to what LabelCharacterFilter accepts; setFilters
		// replaces any earlier filters on the field.
		InputFilter lengthFilter = new InputFilter.LengthFilter(30);
		InputFilter characterFilter = new LabelCharacterFilter();
		gatewayName.setFilters(new InputFilter[] { lengthFilter, characterFilter });
	}

	@Override
	protected Logger getLogger()
	{
		return LOG;
	}

	private void fetchLocation()
	{
		// The lookup runs only when the GPS provider is enabled; otherwise the current coordinates
		// stay as they are.
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
		{
			ListenableFuture<Location> userLocation = locator.lookupLocation();
			Futures.addCallback(userLocation, new FutureCallback<Location>()
			{
				@Override
				public void onSuccess(Location result)
				{
					locationLat = result.getLatitude();
					locationLong = result.getLongitude();
				}

				@Override
				public void onFailure(Throwable t)
				{
					// Do nothing, the default location values are kept.
				}
			});
		}

	}

	/**
	 * An empty label shows InvalidLoggerLabel and sends nothing. Any other label is stored
	 * together with the latest coordinates, and then configure runs.
	 */
	private void validateAndContinue()
	{
		String newLabel = gatewayName.getText().toString();
		if (newLabel.isEmpty())
		{
			LabelActivity.InvalidLoggerLabel dialog = new LabelActivity.InvalidLoggerLabel();
			dialog.show(getFragmentManager(), "dialog");
		}
		else
		{
			updatedConfigurationProperties.setGatewayLabel(newLabel);
			updatedConfigurationProperties.setLocationLatitude(locationLat);
			updatedConfigurationProperties.setLocationLongitude(locationLong);

			OnsetUtil.hideKeyboard(ConfigureGatewayActivity.this);
			configure();
		}
	}

	private void configure()
	{
		// Launch the Progress Dialog
		GatewayConfigureProgressDialog configuringProgress = GatewayConfigureProgressDialog.create(getString(R.string.empty), getString(R.string.configuring_gateway));
		// The dialog is shown before any command is sent, so the result handler can find it under
		// CONFIGURING_GATEWAY.
		configuringProgress.show(getFragmentManager(), CONFIGURING_GATEWAY);

		// prefManager and flurry come from the superclass; the queue is built from the working
		// copy and the baseline.
		Queue<OnsetCommand> commands = new GatewayConfigurationAction(this, connectedGateway, updatedConfigurationProperties, originalConfigurationProperties, prefManager, flurry).constructConfigurationCommands();

		if (!commands.isEmpty())
		{
			// The keep-alive stays off while the commands run; only the error branch of the result
			// handler or the next onResume restarts it.
			keepAlive.stopKeepAlive();
			getLogger().debug("Non-Empty Command Queue. Kicking Off Process...");
			gattManager.kickoffCommands(commands);
		}
		else
		{
			getLogger().warn("Encountered Empty Command Queue.");
			// The progress dialog shown above is added only once pending transactions run.
			getFragmentManager().executePendingTransactions();
			// With the empty queue nothing reaches the result handler, so the dialog is dismissed
			// here and replaced by an error.
			dialogManager.dismissDialog(ConfigureGatewayActivity.this, CONFIGURING_GATEWAY);
			dialogManager.getAlertDialog(getString(R.string.error), getString(R.string.configure_gateway_error)).show(getFragmentManager(), CONFIGURE_ERROR_TAG);
		}
	}

	/**
	 * Progress dialog that cannot be cancelled; the result handler advances it once per command
	 * result.
	 */
	public static class GatewayConfigureProgressDialog extends OnsetDialogManager.DefaultProgressDialogFragment
	{
		public static GatewayConfigureProgressDialog create(String title, String message)
		{
			GatewayConfigureProgressDialog dialog = new GatewayConfigureProgressDialog();
			Bundle args = new Bundle();
			args.putString("title", title);
			args.putString("message", message);
			// The canCancel argument is set to false in the bundle passed to the base dialog
			// fragment.
			args.putBoolean("canCancel", false);
			dialog.setArguments(args);
			return dialog;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			ProgressDialog progressDialog = (ProgressDialog) super.onCreateDialog(savedInstanceState);
			progressDialog.setIndeterminate(true);
			// The maximum is 8 steps, and incrementProgress adds one step per command result.
			progressDialog.setMax(8);
			return progressDialog;
		}

		public void incrementProgress()
		{
			// Reads the current progress and stores it plus one, so for example three results take
			// it from 0 to 3.
			ProgressDialog dialog = (ProgressDialog) getDialog();
			int currentProgress = dialog.getProgress();
			dialog.setProgress(currentProgress + 1);
		}
	}
}
