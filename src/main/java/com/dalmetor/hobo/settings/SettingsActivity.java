/*
 * Builds the settings screen: each switch and picker is loaded from UserPreferences in onCreate
 * and writes changes back through it, and most changes are also reported to the analytics helper,
 * while rows open other settings screens. Turning on show-only-my-devices, or toggling the
 * troubleshooting log either way, goes through a non-cancelable confirmation dialog. A "no" answer
 * calls back into the activity, which resets the switch with ignoreEvent raised so its own
 * listener does not react. onResume drops the Bluetooth connection, refreshes the time-zone label
 * and restores the scroll position that onPause saved; the instance-state methods also carry it
 * across re-creation.
 */
package com.dalmetor.hobo.settings;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.inject.Inject;
import com.dalmetor.hobo.DefaultHoboActivity;
import com.dalmetor.hobo.HoboBottomBar;
import com.dalmetor.hobo.OnsetUtil;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.ValueUnits;
import com.dalmetor.hobo.connect.Gatt;
import com.dalmetor.hobo.connected.KeepConnectionAlive;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.inject.InjectView;

public final class SettingsActivity extends DefaultHoboActivity {
    private static final Logger LOG = LoggerFactory.getLogger(SettingsActivity.class);
    @Inject private KeepConnectionAlive keepAlive;
    @Inject private Gatt gattManager;
    /**
     * Backing store for every setting on this screen; the confirmation dialogs also write to it
     * through the activity.
     */
    @Inject private UserPreferences prefManager;
    @InjectView(R.id.hobo_link_row) private View hoboLink;
    @InjectView(R.id.units_picker) private UnitsPicker unitsPicker;
    @InjectView(R.id.my_devices) private Switch myDevices;
    @InjectView(R.id.troubleshooting_log) private Switch enableLogging;
    @InjectView(R.id.troubleshooting_log_view) private TextView troubleshootingText;
    @InjectView(R.id.troubleshooting_log_view_row) private View troubleshootingLogView;
    @InjectView(R.id.set_timezone_label) private TextView timeZoneLabel;
    @InjectView(R.id.set_timezone_auto) private Switch enableAutoTimeZone;
    @InjectView(R.id.timesave_configure_switch) private Switch timesaveConfigureSwitch;
    @InjectView(R.id.current_timezone_selection) private TextView timeZoneSelection;
    @InjectView(R.id.set_timezone_row) private View timeZoneRow;
    @InjectView(R.id.timesave_configure_row) private View timesaveConfigureRow;
    @InjectView(R.id.timesave_readout_switch) private Switch timesaveReadoutSwitch;
    @InjectView(R.id.timesave_readout_row) private View timesaveReadoutRow;
    @InjectView(R.id.settings_hobo_bottom_bar_layout) private HoboBottomBar bottomBar;
    @InjectView(R.id.diagnostics) private Switch diagnosticsSwitch;
    @InjectView(R.id.settings_scroll_container) private ScrollView scrollView;
    @InjectView(R.id.advanced_settings_row) private View advancedSettingsRow;

    /**
     * Raised only around the programmatic setChecked calls in the prevent... methods, so the
     * my-devices and logging listeners skip their work for those changes. The time-zone,
     * time-saving and diagnostics listeners do not check it.
     */
    private volatile boolean ignoreEvent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_settings);

        // Inflated with a null parent; setDisplayOptions with DISPLAY_SHOW_CUSTOM alone clears
        // every other display flag, so only this custom view, with its back text hidden, shows in
        // the action bar.
        ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.default_hobo_action_bar, null);
        ((TextView)actionBarLayout.findViewById(R.id.back_button_text)).setVisibility(View.GONE);
        ((TextView)actionBarLayout.findViewById(R.id.activity_title)).setText(R.string.settings);
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setCustomView(actionBarLayout);

        bottomBar.registerListeners(R.id.settings_button, this, true, false);

        hoboLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens HoboLinkActivity with useMxGatewaysTapped set to false, sliding in from
                // the right like the other sub-screens.
                Intent viewLog = new Intent(SettingsActivity.this, HoboLinkActivity.class)
                        .putExtra("useMxGatewaysTapped", false);
                SettingsActivity.this.startActivity(viewLog);
                SettingsActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        // The saved unit is shown before the listener is subscribed, so the listener is not yet
        // attached while the initial selection is made.
        unitsPicker.select(prefManager.getSavedUnits());
        unitsPicker.subscribe(new UnitsPicker.UnitListener() {
            @Override
            public void onUnitChanged(ValueUnits unit) {
                prefManager.storeUnitsSelection(unit);
                LOG.debug("Turning Updating Units to " + unit.name());
                Map<String, String> params = new HashMap<String, String>();
                // Parameter value takes the form "Units=" plus the enum constant name.
                params.put(getString(R.string.Param_Units), String.format("Units=%s", unit.name()));
                flurry.logEventWithParams(getString(R.string.Event_Units_Accessed), params);
            }
        });

        // Checked state is set before the listener is attached because Switch.setChecked fires
        // OnCheckedChangeListener; the reverse order would open the confirmation dialog on every
        // launch while the option is already on.
        myDevices.setChecked(prefManager.showOnlyMyDevices());
        myDevices.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // skip changes made by the activity itself
                if(!ignoreEvent) {
                    // Turning on is not stored here; the dialog's yes button stores it, and its no
                    // button unchecks the switch again.
                    if(isChecked) {
                        // Reuses a dialog already registered under the tag, for example one
                        // re-created by the framework, instead of showing a second one.
                        EnableShowOnlyMyDevicesConfirmation persistentDialog = (EnableShowOnlyMyDevicesConfirmation) getFragmentManager().findFragmentByTag("confirm_dialog");
                        if(persistentDialog ==null) {
                            persistentDialog = new EnableShowOnlyMyDevicesConfirmation();
                            persistentDialog.show(getFragmentManager(), "confirm_dialog");
                        }
                    }
                    else {
                        // Turning off needs no confirmation and is stored at once.
                        prefManager.showOnlyMyDevices(false);
                        LOG.debug("Turning Show Only My Devices OFF");
                        Map<String, String> params = new HashMap<String, String>();
                        params.put(getString(R.string.Param_ShowDeviceSelection), "Turned Off");
                        flurry.logEventWithParams(getString(R.string.Event_Show_My_Devices), params);
                    }
                }
            }
        });

        enableLogging.setChecked(prefManager.isTroubleshootingLogEnabled());
        enableLogging.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // skip changes made by the activity itself
                if(!ignoreEvent) {
                    // Logging asks for confirmation in both directions; each dialog stores the
                    // change on yes or reverts the switch on no.
                    if(isChecked) {
                        EnableTroubleshootingConfirmation persistentDialog = (EnableTroubleshootingConfirmation) getFragmentManager().findFragmentByTag("confirm_dialog");
                        if(persistentDialog ==null) {
                            persistentDialog = new EnableTroubleshootingConfirmation();
                            persistentDialog.show(getFragmentManager(), "confirm_dialog");
                        }
                    }
                    else {
                        DisableTroubleshootingConfirmation persistentDialog = (DisableTroubleshootingConfirmation) getFragmentManager().findFragmentByTag("confirm_dialog");
                        if(persistentDialog ==null) {
                            persistentDialog = new DisableTroubleshootingConfirmation();
                            persistentDialog.show(getFragmentManager(), "confirm_dialog");
                        }
                    }
                    // Row state and text colour follow the switch before the user answers;
                    // preventLoggingFromBeingEnabled and preventLoggingFromBeingDisabled restore
                    // them if the answer is no.
                    troubleshootingLogView.setEnabled(isChecked);
                    troubleshootingText.setTextColor(!isChecked ? getResources().getColor(R.color.light_grey_color) : Color.BLACK);
                }
            }
        });
        // Initial row state mirrors the stored flag: enabled with black text only when logging is
        // on.
        troubleshootingLogView.setEnabled(prefManager.isTroubleshootingLogEnabled());
        troubleshootingText.setTextColor(!prefManager.isTroubleshootingLogEnabled() ? getResources().getColor(R.color.light_grey_color) : Color.BLACK);
        troubleshootingLogView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent viewLog = new Intent(SettingsActivity.this, ViewLog.class);
                SettingsActivity.this.startActivity(viewLog);
            }
        });

        enableAutoTimeZone.setChecked(prefManager.isAutomaticTimeZoneEnabled());
        enableAutoTimeZone.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Enabling copies the device's default zone into the stored selection and shows it
                // at once, e.g. "Europe/Berlin" is displayed as "Berlin".
                if(isChecked) {
                    prefManager.enableAutomaticTimeZone();
                    LOG.debug("Turning Automatic Time Zone ON");
                    prefManager.setTimeZoneSelection(TimeZone.getDefault().getID());
                    Map<String, String> params = new HashMap<String, String>();
                    params.put(getString(R.string.Param_Time_Zone), String.format("Timezone=%s", TimeZone.getDefault().getID()));
                    flurry.logEventWithParams(getString(R.string.Event_Time_Zone), params);
                    timeZoneSelection.setText(parseTimeZoneId(prefManager.getTimeZoneSelection()));
                }
                else {
                    // Disabling keeps the last stored zone, so the manual picker starts from it.
                    prefManager.disableAutomaticTimeZone();
                    LOG.debug("Turning Automatic Time Zone OFF");
                }
                // The manual picker row is usable only while automatic time zone is off; its label
                // turns grey otherwise.
                timeZoneRow.setEnabled(!isChecked);
                timeZoneLabel.setTextColor(isChecked ? getResources().getColor(R.color.light_grey_color) : Color.BLACK);
            }
        });
        // Same rule applied to the initial state.
        timeZoneRow.setEnabled(!prefManager.isAutomaticTimeZoneEnabled());
        timeZoneRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent viewLog = new Intent(SettingsActivity.this, SelectTimeZone.class);
                SettingsActivity.this.startActivity(viewLog);
                SettingsActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
        timeZoneLabel.setTextColor(prefManager.isAutomaticTimeZoneEnabled() ? getResources().getColor(R.color.light_grey_color) : Color.BLACK);

        timesaveConfigureSwitch.setChecked(prefManager.isTimeSaveConfigureEnabled());
        timesaveConfigureSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    prefManager.enableTimeSaveConfigure();
                    LOG.debug("Turning Time-Saving Configure ON");
                }
                else {
                    // Switching the feature off also clears any launch choices made in the
                    // configure screen.
                    prefManager.disableTimeSaveConfigure();
                    LOG.debug("Turning Time-Saving Configure OFF");
                    // reset the time-saver launch settings to their defaults
                    prefManager.setLaunchSettingType(TSLaunchSettingType.SHOW_SCREEN);
                    prefManager.setLaunchContentsType(TSLaunchContentsType.CURRENT_LOGGER);
                    prefManager.setLaunchStartType(TSLaunchStartType.PREVIOUS_OPTION);
                    prefManager.setLaunchLabelType(TSLaunchLabelType.CURRENT_LOGGER_LABEL);

                }
            }
        });

        // Loaded before the listener is attached, so startup does not start or stop the analytics
        // session.
        diagnosticsSwitch.setChecked(prefManager.isDiagnosticSharingEnabled());
        diagnosticsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    prefManager.enableDiagnosticSharing();
                    LOG.debug("Turning Diagnostic Sharing ON");
                    // The session is started before the "on" event is logged so that event is
                    // recorded.
                    flurry.startFlurry(getApplicationContext(), "FLURRY_API_KEY_PLACEHOLDER");
                    flurry.logBasicEvent(getString(R.string.Event_Analytics_On));
                }
                else {
                    prefManager.disableDiagnosticSharing();
                    LOG.debug("Turning Diagnostic Sharing OFF");
                    // The "off" event is logged while the session is still running, then the
                    // session is stopped.
                    flurry.logBasicEvent(getString(R.string.Event_Analytics_Off));
                    stopFlurry();
                }
            }
        });

        // Tapping the row while the switch is off does nothing.
        timesaveConfigureRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(timesaveConfigureSwitch.isChecked()) {
                    // Code for starting the activity in question.
                    Intent tsConfigure = new Intent(SettingsActivity.this, TSConfigureActivity.class);
                    SettingsActivity.this.startActivity(tsConfigure);
                    SettingsActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            }
        });

        // Time-saving readout follows the configure row above: the switch stores the feature flag that
        // MultipleReadoutActivity reads for auto-share, and the row opens TSReadoutActivity while it is on.
        timesaveReadoutSwitch.setChecked(prefManager.isTimeSaveReadoutEnabled());
        timesaveReadoutSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    prefManager.enableTimeSaveReadout();
                }
                else {
                    prefManager.disableTimeSaveReadout();
                }
            }
        });

        // Opens the readout screen only while its switch is on; otherwise the tap is ignored.
        timesaveReadoutRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(timesaveReadoutSwitch.isChecked()) {
                    SettingsActivity.this.startActivity(new Intent(SettingsActivity.this, TSReadoutActivity.class));
                    SettingsActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            }
        });

        // Unlike the time-saving rows, this one always opens its screen.
        advancedSettingsRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Code for starting the activity to make the advanced settings come up.
                Intent advancedSettings = new Intent(SettingsActivity.this, AdvancedSettingsActivity.class);
                SettingsActivity.this.startActivity(advancedSettings);
                SettingsActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
    }

    /**
     * Ends the analytics session through the shared flurry helper; called only when diagnostic
     * sharing is switched off.
     */
    private void stopFlurry() {
        flurry.stopFlurry(this, true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, including the return from a sub-screen, so no device connection or
        // keep-alive outlives entry to settings.
        gattManager.disconnectGatt();
        keepAlive.stopKeepAlive();

        // The device zone can change while the app is away, so with automatic mode on the stored
        // selection is re-synced and reported each time.
        if(prefManager.isAutomaticTimeZoneEnabled()) {
            prefManager.setTimeZoneSelection(TimeZone.getDefault().getID());
            Map<String, String> params = new HashMap<String, String>();
            params.put(getString(R.string.Param_Time_Zone), String.format("Timezone=%s", TimeZone.getDefault().getID()));
            flurry.logEventWithParams(getString(R.string.Event_Time_Zone), params);
        }
        // Refreshed on every resume so a zone stored while another screen was open is shown.
        timeZoneSelection.setText(parseTimeZoneId(prefManager.getTimeZoneSelection()));
        // The lifecycle calls onRestoreInstanceState before onResume, so this post is queued after
        // the restored one and its position is applied last.
        scrollToPosition(OnsetUtil.getSettingsScrollPosition());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause so onResume can return to the same spot even when the activity
        // instance was not re-created.
        OnsetUtil.saveSettingsScrollPosition(scrollView.getScrollY());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Key must match the one read in onRestoreInstanceState.
        outState.putInt("scroll_position_y", scrollView.getScrollY());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // getInt yields 0 when the key is absent, which scrolls to the top.
        int positionY = savedInstanceState.getInt("scroll_position_y");
        scrollToPosition(positionY);
    }

    private void scrollToPosition(final int posY) {
        // Deferred through the view's message queue so the scroll runs after the current lifecycle
        // callback rather than against content that is not yet laid out.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, posY);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        onBackPressed();
        return true;
    }

    /**
     * Keeps the part after the first slash and before a second one, then turns underscores into
     * spaces; timeZoneId must not be null. Examples: "America/New_York" gives "New York",
     * "America/Argentina/Buenos_Aires" gives "Argentina", and "UTC" (no slash, i = -1) gives
     * "UTC".
     */
    private String parseTimeZoneId(String timeZoneId) {
        int i = timeZoneId.indexOf("/");
        int ii = timeZoneId.indexOf("/", i + 1);
        String s;
        if (ii < 0) {
            s = new String(timeZoneId.substring(((i >= 0) ? i + 1 : 0)));
        }
        else {
            s = new String(timeZoneId.substring(((i >= 0) ? i + 1 : 0), ii));
        }
        s.replace("_", " ");
        return s.replace("_", " ");
    }

    /**
     * Unchecks the switch without letting its listener open another dialog; called when the enable
     * confirmation is answered no.
     */
    private void preventOnlyMyDevicesBeingEnabled() {
        ignoreEvent = true;
        myDevices.setChecked(false);
        ignoreEvent = false;
    }

    /**
     * Reverts the logging switch and its row to the off state after the enable confirmation is
     * answered no, with the listener muted.
     */
    private void preventLoggingFromBeingEnabled() {
        ignoreEvent = true;
        enableLogging.setChecked(false);
        troubleshootingLogView.setEnabled(false);
        troubleshootingText.setTextColor(getResources().getColor(R.color.light_grey_color));
        ignoreEvent = false;
    }

    /**
     * Reverts the logging switch and its row to the on state after the disable confirmation is
     * answered no.
     */
    private void preventLoggingFromBeingDisabled() {
        ignoreEvent = true;
        enableLogging.setChecked(true);
        troubleshootingLogView.setEnabled(true);
        troubleshootingText.setTextColor(Color.BLACK);
        ignoreEvent = false;
    }

    /**
     * Declared static and public because the framework re-creates dialog fragments through a
     * no-argument constructor after configuration changes; state is reached through the hosting
     * activity instead of captured fields.
     */
    public static final class EnableShowOnlyMyDevicesConfirmation extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.enable_my_devices)
                    .setMessage(R.string.confirm_enable_my_devices)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            // The host is always a SettingsActivity, so the cast gives access to
                            // its private preferences and the prevent... methods.
                            SettingsActivity activity = ((SettingsActivity) getActivity());
                            activity.prefManager.showOnlyMyDevices(true);
                            LOG.debug("Turning Show Only My Device ON");
                            Map<String, String> params = new HashMap<String, String>();
                            params.put(getString(R.string.Param_ShowDeviceSelection), "Turned On");
                            activity.flurry.logEventWithParams(getString(R.string.Event_Show_My_Devices), params);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override  public void onClick(DialogInterface dialog, int which) {
                            SettingsActivity activity = ((SettingsActivity) getActivity());
                            // Undoes the checked state the user set before the dialog opened.
                            activity.preventOnlyMyDevicesBeingEnabled();
                            dialog.dismiss();
                        }
                    })
                    .create();
            // Neither tapping outside nor the back key dismisses the dialog, so the switch is not
            // left checked without an answer.
            dialog.setCanceledOnTouchOutside(false);
            setCancelable(false);
            return dialog;
        }
    }

    /**
     * Confirms turning the troubleshooting log on; yes stores the flag and logs an analytics
     * event, no reverts the switch and row.
     */
    public static final class EnableTroubleshootingConfirmation extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.enable_logging)
                    .setMessage(R.string.confirm_enable_logging)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            SettingsActivity activity = ((SettingsActivity) getActivity());
                            activity.prefManager.enableTroubleshootingLog();
                            LOG.debug("Turning Logging ON");
                            activity.flurry.logBasicEvent(getString(R.string.Event_Logging_On));
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override  public void onClick(DialogInterface dialog, int which) {
                            SettingsActivity activity = ((SettingsActivity) getActivity());
                            activity.preventLoggingFromBeingEnabled();
                            dialog.dismiss();
                        }
                    })
                    .create();
            // Neither tapping outside nor the back key dismisses the dialog, so the switch is not
            // left checked without an answer.
            dialog.setCanceledOnTouchOutside(false);
            setCancelable(false);
            return dialog;
        }
    }

    /**
     * Confirms turning the troubleshooting log off; yes clears the flag, no puts the switch and
     * row back to on.
     */
    public static final class DisableTroubleshootingConfirmation extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.disable_logging)
                    .setMessage(R.string.confirm_disable_logging)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            SettingsActivity activity = ((SettingsActivity) getActivity());
                            activity.prefManager.disableTroubleshootingLog();
                            activity.flurry.logBasicEvent(getString(R.string.Event_Logging_Off));
                            LOG.debug("Turning Logging OFF");
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override  public void onClick(DialogInterface dialog, int which) {
                            SettingsActivity activity = ((SettingsActivity) getActivity());
                            activity.preventLoggingFromBeingDisabled();
                            dialog.dismiss();
                        }
                    })
                    .create();
            // Neither tapping outside nor the back key dismisses the dialog, so the switch is not
            // left unchecked without an answer.
            dialog.setCanceledOnTouchOutside(false);
            setCancelable(false);
            return dialog;
        }
    }
}
