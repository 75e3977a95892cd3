/*
 * Settings screen for uploading readouts to a HOBOlink account: a master upload switch, an account
 * row, a choice between the phone and a gateway as default uploader, and a Wi-Fi-only switch. All
 * state lives in UserPreferences. Most handlers write a preference and then call updateViews,
 * which derives each widget's enabled, checked and colour state from those preferences. Turning
 * uploads on with no stored user opens CredentialsActivity. onActivityResult then finishes
 * enabling if a user name was saved, and kickOffPendingUploads queues an upload for each pending
 * readout.
 */
package com.dalmetor.hobo.settings;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.google.inject.Inject;
import com.dalmetor.hobo.DefaultHoboActivity;
import com.dalmetor.hobo.HoboBottomBar;
import com.dalmetor.hobo.OnsetUtil;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.ReadoutStore;
import com.dalmetor.hobo.api.UploadState;
import com.dalmetor.hobo.utilities.DialogManager;

import java8.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class HoboLinkActivity extends DefaultHoboActivity {
    /**
     * Request code that lets onActivityResult recognise the return from CredentialsActivity.
     */
    private static final int ENTER_CREDENTIALS = 15;
    private static final Logger LOG = LoggerFactory.getLogger(HoboLinkActivity.class);
    private static final String UPLOAD_INFO_DIALOG_TAG = "upload_info_dialog_tag";

    @InjectView(R.id.contact_info_hobo_bottom_bar_layout)
    private HoboBottomBar bottomBar;
    @InjectView(R.id.account_row)
    private View account;
    @InjectView(R.id.upload_data)
    private Switch uploadData;
    @InjectView(R.id.current_user)
    private TextView currentUser;
    @InjectView(R.id.wifi_upload_toggle)
    private Switch wifiUpload;
    @InjectView(R.id.wifi_upload_toggle_label)
    private TextView wifiUploadLabel;
    @InjectView(R.id.upload_hobomobile_row)
    private View hoboMobileUploadRow;
    @InjectView(R.id.upload_hobomobile_label)
    private TextView hoboMobileUploadText;
    @InjectView(R.id.selected_checkmark_upload_hobomobile)
    private View hoboMobileUploadCheck;
    @InjectView(R.id.upload_hobomobile_info_icon)
    private View hoboMobileUploadInfo;
    @InjectView(R.id.upload_gateway_row)
    private View gatewayUploadRow;
    @InjectView(R.id.upload_gateway_label)
    private TextView gatewayUploadText;
    @InjectView(R.id.selected_checkmark_upload_gateway)
    private View gatewayUploadCheck;
    @InjectView(R.id.upload_gateway_info_icon)
    private View gatewayUploadInfo;

    protected TextView title;

    @Inject
    private UserPreferences userPreferences;
    @Inject
    private DialogManager dialogManager;
    @Inject
    private ReadoutStore readoutStore;

    /**
     * Set by the launching intent under the key below. It stays true until a gateway default has
     * been applied for a stored user, or until the credentials screen returns.
     */
    @InjectExtra("useMxGatewaysTapped")
    private boolean useMxGatewaysTapped;
    public static final String USE_MX_GATEWAYS_TAPPED = "useMxGatewaysTapped";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hobo_link);

        // The inflated view is not attached to a parent because it is handed to the action bar as
        // its custom view.
        ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.default_hobo_action_bar, null);

        TextView backButton = (TextView) actionBarLayout.findViewById(R.id.back_button_text);
        backButton.setText(R.string.settings);
        backButton.setOnClickListener(v -> onBackPressed());

        title = (TextView) actionBarLayout.findViewById(R.id.activity_title);
        title.setText(R.string.hobo_link);

        TextView menu = (TextView) actionBarLayout.findViewById(R.id.menu_action);
        menu.setText(R.string.settings);
        // INVISIBLE hides the menu text but keeps its space in the bar.
        menu.setVisibility(View.INVISIBLE);

        getActionBar().setDisplayShowCustomEnabled(true);
        getActionBar().setCustomView(actionBarLayout);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        bottomBar.registerListeners(R.id.settings_button, this, false, false);
        bottomBar.setSettingsButtonListener(v -> onBackPressed());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Listeners are attached on every resume, and each call replaces the previous listener on
        // that view.
        account.setOnClickListener(v -> {
            startActivityForResult(new Intent(this, CredentialsActivity.class), ENTER_CREDENTIALS);
            this.overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
        });

        // updateViews calls uploadData.setChecked with the value just stored, so this listener is
        // not fired a second time and does not loop.
        uploadData.setOnCheckedChangeListener((buttonView, isChecked) -> {
            flurry.logBasicEvent(getString(isChecked ? R.string.Event_HOBOlink_Share_On : R.string.Event_HOBOlink_Share_Off));

            // The preference is left off here. When the app comes back, onActivityResult runs
            // before onResume, and the updateViews in onResume sets the switch back to the stored
            // value if no user was saved.
            if (userPreferences.getHoboLinkUser().isEmpty() && isChecked) {
                startActivityForResult(new Intent(this, CredentialsActivity.class), ENTER_CREDENTIALS);
            } else {
                userPreferences.setHoboLinkUploadEnabled(isChecked);
                updateViews();

                if (isChecked) {
                    kickOffPendingUploads();
                } else {
                    LOG.debug("Upload disabled, cancelling all pending uploads.");
                    // cancelAll removes every job this app has scheduled, not only upload jobs.
                    JobScheduler scheduler = JobScheduler.class.cast(getSystemService(Context.JOB_SCHEDULER_SERVICE));
                    scheduler.cancelAll();
                }
            }
        });

        hoboMobileUploadRow.setOnClickListener(v -> {
            userPreferences.setDefaultUploadGateway(false);
            updateViews();
        });

        hoboMobileUploadInfo.setOnClickListener(v -> {
            dialogManager.getAlertDialog(
                    getString(R.string.empty),
                    getString(R.string.default_upload_hobomobile_info))
                    .show(getFragmentManager(), UPLOAD_INFO_DIALOG_TAG);
        });

        gatewayUploadRow.setOnClickListener(v -> {
            userPreferences.setDefaultUploadGateway(true);
            updateViews();
        });

        gatewayUploadInfo.setOnClickListener(v -> {
            dialogManager.getAlertDialog(
                    getString(R.string.empty),
                    getString(R.string.default_upload_gateway_info))
                    .show(getFragmentManager(), UPLOAD_INFO_DIALOG_TAG);
        });

        // Only the preference changes here. updateViews is not needed because no other widget
        // depends on the Wi-Fi choice.
        wifiUpload.setOnCheckedChangeListener((buttonView, isChecked) -> {
            userPreferences.setWiFiOnly(isChecked);
        });

        // Example with a stored user: the gateway becomes the default, the flag is cleared, and
        // checking the switch enables uploads. With no user the flag stays set, so setChecked
        // opens the credentials screen and the gateway default is applied there.
        if (useMxGatewaysTapped) {
            prefManager.setUseMxGatewaysTapped(true);

            if(!userPreferences.getHoboLinkUser().isEmpty()) {
                userPreferences.setDefaultUploadGateway(true);
                useMxGatewaysTapped = false;
            }

            // This fires the listener above only if the switch was off. If uploads are already
            // enabled, nothing more happens.
            uploadData.setChecked(true);
        }

        updateViews();
    }

    /**
     * Everything is disabled and greyed while uploading is off. The Wi-Fi switch is usable only
     * when the phone is the default uploader. Example: uploads on with the gateway as default
     * shows the gateway checkmark, hides the phone checkmark, and greys and disables the Wi-Fi
     * switch.
     */
    private void updateViews() {
        account.setEnabled(userPreferences.isUploadEnabled());
        uploadData.setChecked(userPreferences.isUploadEnabled());
        currentUser.setText(
                (userPreferences.isUploadEnabled() && !userPreferences.getHoboLinkUser().isEmpty()) ? userPreferences.getHoboLinkUser()
                        : getString(R.string.inactive_user));

        hoboMobileUploadRow.setEnabled(userPreferences.isUploadEnabled());
        hoboMobileUploadText.setTextColor(!userPreferences.isUploadEnabled() ? getResources().getColor(R.color.light_grey_color) : Color.BLACK);
        hoboMobileUploadCheck.setVisibility(
                (userPreferences.isUploadEnabled() && !userPreferences.isDefaultUploadGateway()) ? View.VISIBLE : View.GONE);

        gatewayUploadRow.setEnabled(userPreferences.isUploadEnabled());
        gatewayUploadText.setTextColor(!userPreferences.isUploadEnabled() ? getResources().getColor(R.color.light_grey_color) : Color.BLACK);
        gatewayUploadCheck.setVisibility((userPreferences.isUploadEnabled() && userPreferences.isDefaultUploadGateway()) ? View.VISIBLE : View.GONE);

        wifiUploadLabel.setTextColor((!userPreferences.isUploadEnabled() || userPreferences.isDefaultUploadGateway()) ? getResources().getColor(R.color.light_grey_color) : Color.BLACK);

        wifiUpload.setEnabled(userPreferences.isUploadEnabled() && !userPreferences.isDefaultUploadGateway());
        // The stored Wi-Fi choice is shown even while the switch is disabled.
        wifiUpload.setChecked(userPreferences.isWiFiOnly());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is ignored. Success is judged only by whether a user name is now stored.
        if (requestCode == ENTER_CREDENTIALS) {
            if (!userPreferences.getHoboLinkUser().isEmpty()) {
                userPreferences.setHoboLinkUploadEnabled(true);
                kickOffPendingUploads();

                // This completes a gateway preselection that onResume deferred because no user was
                // stored yet.
                if (useMxGatewaysTapped) {
                    userPreferences.setDefaultUploadGateway(true);
                }
            } else {
                flurry.logBasicEvent(getString(R.string.Event_HOBOlink_Share_Off));
            }

            // The flag is cleared on success and on cancel alike, so the next onResume does not
            // repeat the preselection.
            useMxGatewaysTapped = false;
        }
    }

    private void kickOffPendingUploads() {
        LOG.debug("Scheduling uploads of existing datafiles.");
        // Each pending readout is marked UploadPending and saved before its task is submitted, so
        // the stored state shows it as queued. One task is submitted per readout.
        StreamSupport.stream(readoutStore.findPendingUploads())
                .forEach(metaData -> {
                    metaData.updateUploadState(UploadState.UploadPending);
                    readoutStore.saveReadoutMetaData(metaData);
                    OnsetUtil.submitUploadTask(this, metaData, userPreferences);
                });
    }
}
