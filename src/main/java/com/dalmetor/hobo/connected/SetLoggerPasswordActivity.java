/*
 * Collects a passkey for the logger passed in the launching intent and sends it to the device
 * through the injected Gatt manager. onCreate reads the "device" and "wasLocked" extras, builds
 * the header and input field, and opens the device store, which stays open until onDestroy. The
 * Done button and the keyboard's Done action both go through validateAndSavePassword. The reset
 * button skips that validation and sends an empty passkey. Either way, updatePasskey records the
 * requested state in isLocked and pendingPasskey before the asynchronous call, and PassKeyResult
 * reads them back when the device answers.
 */
package com.dalmetor.hobo.connected;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.inject.Inject;
import com.dalmetor.hobo.ClearableEditText;
import com.dalmetor.hobo.DeviceLaunchPropertyManager;
import com.dalmetor.hobo.DeviceStore;
import com.dalmetor.hobo.ParcelableHoboDevice;
import com.dalmetor.hobo.PasswordCharacterFilter;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.commands.Model;
import com.dalmetor.hobo.connect.Gatt;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.inject.InjectView;

/**
 * This activity runs a dialog to get the user to input a new password for a
 * connected device
 *
 */
public class SetLoggerPasswordActivity extends IdleMonitoringActivity {

    /**
     * Activity that asks for a new password for a connected logger, writes it to the device and,
     * once the device accepts it, to the local store, then finishes with the outcome as its result.
     */
    private static final Logger LOG = LoggerFactory
            .getLogger(SetLoggerPasswordActivity.class);

    /**
     * Supplies the launch properties whose logger label appears in the header.
     */
    @Inject
    private DeviceLaunchPropertyManager propManager;
    /**
     * Logger being edited, taken from the "device" intent extra in onCreate; the methods that read
     * it assume onCreate has already run.
     */
    private ParcelableHoboDevice device;

    @InjectView(R.id.logger_header_label)
    private TextView loggerLabelHeader;
    /**
     * Wrapper around the password field; its inner EditText is cached in passwordInput.
     */
    @InjectView(R.id.edit_text_group)
    private ClearableEditText editText;
    /**
     * Reset control, shown only when the logger was locked; tapping it sends an empty passkey,
     * which unlocks the logger.
     */
    @InjectView(R.id.password_reset_button)
    private TextView passwordReset;
    @InjectView(R.id.password_reset_details)
    private TextView passwordResetDetails;

    @Inject
    private Gatt gattManager;
    /**
     * Opened in onCreate and closed in onDestroy; the passkey read in onCreate and the write in
     * PassKeyResult rely on it being open.
     */
    @Inject
    private DeviceStore deviceStore;

    /**
     * One callback instance reused for every passkey command this activity sends.
     */
    private final PassKeyResult pkResult = new PassKeyResult();

    /**
     * Lock state requested by the last updatePasskey call; it is returned as the "isLocked" extra
     * whether or not the command succeeded, so only the result code tells the caller if it took
     * effect.
     */
    private boolean isLocked;

    /**
     * Passkey to write to the local store once the device accepts the command (null clears it).
     */
    private String pendingPasskey;

    /**
     * Inner text field of editText, cached in onCreate; hideKeyboard uses its window token.
     */
    private EditText passwordInput;

    @Override
    protected Logger getLogger() {
        return LOG;
    }

    /**
     * The Up arrow hides the soft keyboard first, then behaves like Back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case android.R.id.home:
                hideKeyboard();
                onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_logger_password);
        // Custom action bar with a Cancel button that acts as Back, a title, and a Done action
        // that validates and sends the password.
        final ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater()
                .inflate(R.layout.default_hobo_action_bar, null);
        final TextView backButton = (TextView) actionBarLayout
                .findViewById(R.id.back_button_text);
        backButton.setText(R.string.cancel);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ((TextView) actionBarLayout.findViewById(R.id.activity_title))
                .setText(R.string.set_logger_password);

        final TextView saveAndValidate = (TextView) actionBarLayout
                .findViewById(R.id.menu_action);
        saveAndValidate.setText(R.string.done);
        saveAndValidate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAndSavePassword();
            }
        });

        // Setting only DISPLAY_SHOW_CUSTOM turns off the default title so the inflated layout
        // replaces it; the Up flag is added afterwards because setDisplayOptions overwrites all
        // display flags.
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setCustomView(actionBarLayout);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Masked single-line field; the Done key on the soft keyboard runs the same validation as
        // the action bar's Done button.
        editText.initialize(getString(R.string.new_password_hint));
        editText.setTextFieldInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordInput = editText.getTextField();
        passwordInput.setMaxLines(1);
        passwordInput.setEllipsize(TextUtils.TruncateAt.END);
        passwordInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        passwordInput
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {

                    @Override
                    public boolean onEditorAction(TextView view,
                            int actionID, KeyEvent event) {
                        boolean consumed = false;
                        // Other editor actions are left unconsumed so their default handling still
                        // applies.
                        if (actionID == EditorInfo.IME_ACTION_DONE) {
                            validateAndSavePassword();
                            consumed = true;
                        }
                        return consumed;
                    }
                });

        // The launching intent must carry extras holding the device under the "device" key;
        // without extras this line throws.
        device = getIntent().getExtras().getParcelable("device");

        final String loggerLabel = propManager
                .getLaunchProperties(device.getSerialNumber()).getLoggerLabel();

        final String headerText;
        // Only the serial is shown when there is no label or the label equals the serial;
        // otherwise the header shows label and serial together.
        if (loggerLabel == null || device.getSerialNumber().equals(loggerLabel)) {
            headerText = String
                    .format(getString(R.string.serial_number_format),
                            device.getSerialNumber());
        } else {
            headerText = String.format(
                    getString(R.string.label_serial_format), loggerLabel,
                    device.getSerialNumber());
        }
        loggerLabelHeader.setText(headerText);

        // The stored passkey read right after this prefills the field when the logger was locked.
        deviceStore.open();
        final String passkey = deviceStore.getPasskey(device);

        // wasLocked decides whether the field is prefilled with the stored passkey and whether the
        // reset button is offered.
        final boolean deviceWasLocked = getIntent().getExtras().getBoolean(
                "wasLocked");
        passwordReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updatePasskey("");
            }
        });
        if (deviceWasLocked) {
            passwordInput.setText(passkey);
            // Puts the cursor after the prefilled text so typing appends to it.
            passwordInput.setSelection(passwordInput.getText().length());
            passwordReset.setVisibility(View.VISIBLE);
        } else {
            passwordReset.setVisibility(View.GONE);
        }
        // MX100 loggers get the base reset description; every other model gets the extended one.
        passwordResetDetails
                .setText(getString(noPasswordButtonReset() ? R.string.password_reset_desc_base
                        : R.string.password_reset_desc_extended));

        // Limits input to 10 characters and to what PasswordCharacterFilter accepts; setFilters
        // replaces any filters the field already had.
        final InputFilter lengthFilter = new InputFilter.LengthFilter(10);
        final InputFilter characterFilter = new PasswordCharacterFilter();
        passwordInput.setFilters(new InputFilter[] { lengthFilter,
                characterFilter });
    }

    /**
     * True when the device's model number resolves to Model.MX100.
     */
    private boolean noPasswordButtonReset() {
        return Model.valueOf(device.getModelNumber()) == Model.MX100;
    }

    /**
     * Closes the store opened in onCreate; a failed close is only logged.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            deviceStore.close();
        } catch (final IOException e) {
            getLogger().warn("Could not clean up deviceStore", e);
        }
    }

    /**
     * Shown when Done is pressed with an empty field; OK only dismisses it and leaves the activity
     * open.
     */
    public static final class PasswordRequired extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.password_required_title)
                    .setMessage(R.string.password_required_message)
                    .setNeutralButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();
                                }
                            }).create();
        }
    }

    /**
     * Progress dialog shown while a passkey command is in flight; it stays until
     * dismissUpdatingPWDialog finds it by its "saving" tag.
     */
    public static final class UpdatingPWProgress extends DialogFragment {

        public static UpdatingPWProgress create() {
            return new UpdatingPWProgress();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setTitle(R.string.saving_password);
            dialog.setMessage(getString(R.string.saving_password));
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }
    }

    /**
     * Receives "" from the reset button and the typed text from validateAndSavePassword, so an
     * empty passkey comes only from the reset path.
     */
    private void updatePasskey(String passkey) {
        showUpdatingPWDialog();
        hideKeyboard();

        // An empty passkey unlocks the logger and, once the device accepts it, clears the stored
        // passkey (null); anything else locks it.
        isLocked = !passkey.equals("");
        pendingPasskey = isLocked ? passkey : null;
        // Asynchronous; isLocked and pendingPasskey are set above so that PassKeyResult sees the
        // values for this request.
        gattManager.setLoggerPasskey(pkResult, passkey);
    }

    /**
     * The "saving" tag must match the one dismissUpdatingPWDialog looks up.
     */
    private void showUpdatingPWDialog() {
        final DialogFragment dialog = UpdatingPWProgress.create();
        dialog.show(getFragmentManager(), "saving");
    }

    /**
     * Does nothing if no "saving" dialog is found.
     */
    private void dismissUpdatingPWDialog() {
        final DialogFragment dialog = (DialogFragment) getFragmentManager()
                .findFragmentByTag("saving");
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * An empty field shows PasswordRequired and sends nothing; only the reset button can send the
     * empty passkey that unlocks the logger.
     */
    private void validateAndSavePassword() {
        final String newPassword = passwordInput.getText().toString();

        if (newPassword.isEmpty()) {
            final DialogFragment newFragment = new PasswordRequired();
            newFragment.show(getFragmentManager(), "dialog");
        } else {
            updatePasskey(newPassword);
        }
    }

    /**
     * Uses passwordInput's window token, so onCreate must have run.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
    }

    /**
     * Handles the device's answer to a passkey command and ends the activity in every case.
     */
    private final class PassKeyResult implements PasskeyResponse {

        @Override
        public void onCommandCompleted(boolean wasSuccessful) {
            // The local store changes only when the device accepted the command, which keeps it in
            // step with the logger.
            if (wasSuccessful) {
                deviceStore.updatePasskey(device, pendingPasskey);
            }
            dismissUpdatingPWDialog();
            final Intent resultIntent = new Intent();
            // didMakeRequest is always true here, while isLocked reports the state that was
            // requested.
            resultIntent.putExtra("didMakeRequest", true);
            resultIntent.putExtra("isLocked", isLocked);
            // A failed command also yields RESULT_CANCELED, but unlike backing out it carries
            // didMakeRequest set to true.
            setResult(wasSuccessful ? Activity.RESULT_OK
                    : Activity.RESULT_CANCELED, resultIntent);
            finish();
        }
    }
}
