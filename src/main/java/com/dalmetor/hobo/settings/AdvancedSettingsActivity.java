/*
 * Shows the two stored service URLs in editable fields and writes them back to UserPreferences
 * only after the user confirms. The Save action checks that neither field is empty. If both are
 * filled it opens a yes/no dialog whose Yes calls saveSettings; otherwise it opens an error dialog
 * listing the empty fields. The revert button opens another yes/no dialog whose Yes calls
 * revertToDefaultSettings, which stores fixed defaults, reloads the fields and shows a success
 * dialog. Each dialog is a nested DialogFragment that calls back into this activity through
 * getActivity(), so the dialogs work only when hosted here, and each is shown under its own tag.
 */
package com.dalmetor.hobo.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.inject.Inject;
import com.dalmetor.hobo.DefaultHoboActivity;
import com.dalmetor.hobo.HoboBottomBar;
import com.dalmetor.hobo.R;

import roboguice.inject.InjectView;

/*
 * This activity lets the user edit, save and revert the web service and firmware URLs.
 */

public final class AdvancedSettingsActivity extends DefaultHoboActivity  {
    /**
     * Views filled by injection from the layout set in onCreate, so they can only be read after
     * setContentView; prefs is the store that both Save and Revert write to.
     */
    @InjectView(R.id.edit_hobolink_url) private EditText hobolinkURL;
    @InjectView(R.id.edit_firmware_url) private EditText firmwareURL;
    @InjectView(R.id.advanced_settings_hobo_bottom_bar_layout) private HoboBottomBar
            bottomBar;
    @InjectView(R.id.revert_to_default_settings) private Button revertToDefault;
    @Inject private UserPreferences prefs;
    /**
     * Fragment-manager tags, one per kind of dialog. Each show() uses its tag and each click first
     * looks the tag up, so if that dialog is already attached no second copy is created.
     */
    public static final String CHANGE_ADVANCED_SETTINGS_TAG = "change_advanced_settings";
    public static final String REVERT_ADVANCED_SETTINGS_SUCCESSFUL_TAG = "revert_advanced_settings_successful";
    public static final String REVERT_ADVANCED_SETTINGS_TAG = "revert_advanced_settings";
    public static final String INVALID_URL_TAG = "invalid_url_tag";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced_settings);

        // The custom action bar is inflated with no parent because it is installed later through
        // setCustomView rather than added to a view group.
        LayoutInflater inflator = (LayoutInflater) getLayoutInflater();
        ViewGroup actionBarLayout = (ViewGroup) inflator.inflate(R.layout.default_hobo_action_bar,
                null);

        TextView backButton = (TextView)actionBarLayout.findViewById(R.id.back_button_text);
        // The left action bar text becomes Cancel and simply leaves the screen. Edits are dropped,
        // since nothing reaches prefs until a save is confirmed.
        backButton.setText(R.string.cancel);
        backButton.setOnClickListener(
                new View.OnClickListener() {
                @Override public void onClick(final View v) {
                    onBackPressed();
                }
            });

        TextView saveChanges = (TextView)actionBarLayout.findViewById(R.id.menu_action);
        saveChanges.setVisibility(View.VISIBLE);
        saveChanges.setText(R.string.save);
        saveChanges.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Only blank fields are rejected here; no URL format check is made. With both
                // fields filled the confirmation dialog is shown, and the values are written only
                // if the user picks Yes.
                if (!hobolinkURL.getText().toString().equals("") && !firmwareURL.getText().toString().equals("")) {
                    ChangeAdvancedSettingsAlertDialogFragment advancedSettingsAlert;
                    final FragmentManager fm = getFragmentManager();
                    advancedSettingsAlert = (ChangeAdvancedSettingsAlertDialogFragment)
                            fm.findFragmentByTag(CHANGE_ADVANCED_SETTINGS_TAG);

                    // A null lookup means no confirmation dialog is attached yet. If one is
                    // attached, the tap is ignored, so a double tap cannot open two.
                    if (advancedSettingsAlert == null) {
                        advancedSettingsAlert = ChangeAdvancedSettingsAlertDialogFragment.create(getString
                                        (R.string.save_settings_confirmation_message),
                                getString(R.string.save_settings_warning_message));
                        advancedSettingsAlert.show(fm, CHANGE_ADVANCED_SETTINGS_TAG);
                    }
                } else {
                    // The message lists each empty field. For example, both empty gives the
                    // Hobolink line, a newline, then the firmware line, while only the firmware
                    // field empty gives just the firmware line.
                    String errorMessage = "";
                    if (hobolinkURL.getText().toString().equals("")) {
                        errorMessage += getString(R.string.hobolink_url_cannot_be_blank) + "\n";
                    }
                    if (firmwareURL.getText().toString().equals("")) {
                        errorMessage += getString(R.string.fw_url_cannot_be_blank);
                    }

                    InvalidURLDialogFragment missingURLDialogFragment;
                    final FragmentManager fm = getFragmentManager();
                    missingURLDialogFragment = (InvalidURLDialogFragment)
                            fm.findFragmentByTag(INVALID_URL_TAG);

                    if (missingURLDialogFragment == null) {
                        missingURLDialogFragment = InvalidURLDialogFragment.create(getString
                                        (R.string.invalid_url_title),
                                errorMessage);
                        missingURLDialogFragment.show(fm, INVALID_URL_TAG);
                    }
                }
            }
        });

        TextView twoLineTitle = (TextView) actionBarLayout.findViewById(R.id.activity_title);
        twoLineTitle.setText(R.string.advanced_settings);
        // The inflated layout replaces the standard action bar contents, and the up affordance is
        // still shown.
        getActionBar().setDisplayShowCustomEnabled(true);
        getActionBar().setCustomView(actionBarLayout);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // The bottom bar's settings button leaves this screen the same way Cancel does, with the
        // same slide animation.
        bottomBar.registerListeners(R.id.settings_button, this, false, false);
        bottomBar.setSettingsButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onBackPressed();
            }
        });

        // The fields start from the stored values, so a Save with no edits writes the same URLs
        // back.
        hobolinkURL.setText(prefs.getHobolinkURL());
        firmwareURL.setText(prefs.getFirmwareUrl());

        // Revert does not touch prefs directly; it only opens a confirmation whose Yes calls
        // revertToDefaultSettings.
        revertToDefault.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                RevertAdvancedSettingsAlertDialogFragment revertAdvancedSettingsAlert;
                FragmentManager fm = getFragmentManager();
                revertAdvancedSettingsAlert = (RevertAdvancedSettingsAlertDialogFragment)
                        fm.findFragmentByTag(REVERT_ADVANCED_SETTINGS_TAG);

                if (revertAdvancedSettingsAlert == null) {
                    revertAdvancedSettingsAlert = RevertAdvancedSettingsAlertDialogFragment.create(getString
                                    (R.string.revert_settings_confirmation_message),
                            getString(R.string.revert_settings_warning_message));
                    revertAdvancedSettingsAlert.show(fm, REVERT_ADVANCED_SETTINGS_TAG);
                }
            }
        });
    }

    /**
     * Cancel, the bottom bar button and a confirmed save all leave through this method, so each
     * exit applies the slide-in-left/slide-out-right transition right after the back handling.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Called from the save dialog's Yes button. It copies both field texts into prefs as they are
     * and then leaves the screen.
     */
    public void saveSettings() {
        prefs.setHobolinkURL(hobolinkURL.getText().toString());
        prefs.setFirmwareURL(firmwareURL.getText().toString());
        onBackPressed();
    }

    /**
     * Called from the revert dialog's Yes button after that dialog dismisses itself. Both URLs are
     * set to the same fixed default, and the fields are then reloaded from prefs so they show what
     * was stored. A success dialog confirms the change while the user stays on this screen.
     */
    public void revertToDefaultSettings() {
        prefs.setHobolinkURL("https://webservice.example/");
        prefs.setFirmwareURL("https://webservice.example/");
        hobolinkURL.setText(prefs.getHobolinkURL());
        firmwareURL.setText(prefs.getFirmwareUrl());
        RevertAdvancedSettingsSuccessDialogFragment revertAdvancedSettingsSuccess;
        FragmentManager fm = getFragmentManager();
        revertAdvancedSettingsSuccess = (RevertAdvancedSettingsSuccessDialogFragment)
                fm.findFragmentByTag(REVERT_ADVANCED_SETTINGS_SUCCESSFUL_TAG);

        if (revertAdvancedSettingsSuccess == null) {
            revertAdvancedSettingsSuccess = RevertAdvancedSettingsSuccessDialogFragment.create
                    (getString
                            (R.string.successful_revert_to_default_title),
                            getString(R.string.successful_revert_to_default_message)
                    );
            revertAdvancedSettingsSuccess.show(fm, REVERT_ADVANCED_SETTINGS_SUCCESSFUL_TAG);
        }
    }

    /**
     * Dialog with a single OK button that confirms a revert. It is not cancelable, so only OK
     * closes it. The nested fragments are public static so the framework can recreate them from
     * their argument bundle when the activity is rebuilt.
     */
    public static class RevertAdvancedSettingsSuccessDialogFragment extends DialogFragment {

        /**
         * Creates a new instance of this class with the correct arguments placed in a bundle.
         * @param title The title of the alert dialog.
         * @param message The message of the alert dialog.
         * @return A new instance of this class with the correct arguments placed in a bundle.
         */
        public static RevertAdvancedSettingsSuccessDialogFragment create(String title, String message) {
            RevertAdvancedSettingsSuccessDialogFragment revertAdvancedSettingsSuccessDialogFragment = new
                    RevertAdvancedSettingsSuccessDialogFragment();
            Bundle args = new Bundle();
            args.putString("title", title);
            args.putString("message", message);
            revertAdvancedSettingsSuccessDialogFragment.setArguments(args);
            return revertAdvancedSettingsSuccessDialogFragment;
        }

        /**
         * The title and message come from the arguments set in create(), which survive recreation
         * of the fragment.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(getArguments().getString("title"))
                    .setMessage(getArguments().getString("message"))
                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    })
                    .setCancelable(false)
                    .create();
        }
    }

    /**
     * Yes/No confirmation for reverting. Yes closes the dialog first and then asks the host
     * activity to apply the defaults.
     */
    public static class RevertAdvancedSettingsAlertDialogFragment extends DialogFragment {

        /**
         * Creates a new instance of this class with the correct arguments placed in a bundle.
         * @param title The title of the alert dialog.
         * @param message The message of the alert dialog.
         * @return A new instance of this class with the correct arguments placed in a bundle.
         */
        public static RevertAdvancedSettingsAlertDialogFragment create(String title, String message) {
            RevertAdvancedSettingsAlertDialogFragment yesNoDialogFragment = new
                    RevertAdvancedSettingsAlertDialogFragment();
            Bundle args = new Bundle();
            args.putString("title", title);
            args.putString("message", message);
            yesNoDialogFragment.setArguments(args);
            return yesNoDialogFragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(getArguments().getString("title"))
                    .setMessage(getArguments().getString("message"))
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            ((AdvancedSettingsActivity) getActivity()).revertToDefaultSettings();
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    })
                    .setCancelable(false)
                    .create();
        }
    }

    /**
     * Yes/No confirmation for saving. Yes saves first, which also leaves the activity, and then
     * dismisses the dialog; No only closes it and keeps the edits on screen.
     */
    public static class ChangeAdvancedSettingsAlertDialogFragment extends DialogFragment {

        /**
         * Creates a new instance of this class with the correct arguments placed in a bundle.
         * @param title The title of the alert dialog.
         * @param message The message of the alert dialog.
         * @return A new instance of this class with the correct arguments placed in a bundle.
         */
        public static ChangeAdvancedSettingsAlertDialogFragment create(String title, String message) {
            ChangeAdvancedSettingsAlertDialogFragment yesNoDialogFragment = new
                    ChangeAdvancedSettingsAlertDialogFragment();
            Bundle args = new Bundle();
            args.putString("title", title);
            args.putString("message", message);
            yesNoDialogFragment.setArguments(args);
            return yesNoDialogFragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(getArguments().getString("title"))
                    .setMessage(getArguments().getString("message"))
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            ((AdvancedSettingsActivity) getActivity()).saveSettings();
                            dialogInterface.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    })
                    .setCancelable(false)
                    .create();
        }
    }

    /**
     * Error dialog that lists the blank fields. Its OK only closes it and leaves the fields as
     * they were, so they can be corrected.
     */
    public static class InvalidURLDialogFragment extends DialogFragment {

        /**
         * Creates a new instance of this class with the correct arguments placed in a bundle.
         * @param title The title of the alert dialog.
         * @param message The message of the alert dialog.
         * @return A new instance of this class with the correct arguments placed in a bundle.
         */
        public static InvalidURLDialogFragment create(String title, String message) {
            InvalidURLDialogFragment invalidURLDialogFragment = new
                    InvalidURLDialogFragment();
            Bundle args = new Bundle();
            args.putString("title", title);
            args.putString("message", message);
            invalidURLDialogFragment.setArguments(args);
            return invalidURLDialogFragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(getArguments().getString("title"))
                    .setMessage(getArguments().getString("message"))
                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    })
                    .setCancelable(false)
                    .create();
        }
    }
}
