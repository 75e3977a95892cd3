/*
 * Asks the user for a device password and saves it as that device's passkey. onCreate hides the
 * action bar, sets up the clearable field as a single-line masked password input limited to ten
 * allowed characters, and titles the screen with the serial number of the "device" extra. OK
 * writes the passkey to the DeviceStore, opening and closing the store around that one write, and
 * returns RESULT_OK with the device. Cancel and back return RESULT_CANCELED. Both paths hide the
 * soft keyboard before finishing.
 */
package com.dalmetor.hobo.connect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.inject.Inject;
import com.dalmetor.hobo.ClearableEditText;
import com.dalmetor.hobo.DefaultHoboActivity;
import com.dalmetor.hobo.DeviceStore;
import com.dalmetor.hobo.ParcelableHoboDevice;
import com.dalmetor.hobo.PasswordCharacterFilter;
import com.dalmetor.hobo.R;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.inject.InjectView;

public class EnterPasswordActivity extends DefaultHoboActivity {
    /**
     * Logger.
     */
    private static final Logger LOG = LoggerFactory.getLogger(EnterPasswordActivity.class);

    @InjectView(R.id.header_label)
    private TextView passwordHeaderLabel;
    @InjectView(R.id.password_ok)
    private TextView passwordOK;
    @InjectView(R.id.password_cancel)
    private TextView passwordCancel;
    @InjectView(R.id.edit_text_group)
    private ClearableEditText editText;

    @Inject
    private DeviceStore deviceStore;

    /**
     * The inner text field of the ClearableEditText, taken in onCreate. hideKeyboard and the OK
     * listener both depend on it being set.
     */
    private EditText passwordInput;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // We don't need the default action bar. This is not a complex enough activity for that need.
        getActionBar().hide();

        setContentView(R.layout.enter_password_activity);

        // Create ClearableEditText with a dedicated password input type and hidden text
        editText.initialize(getString(R.string.password_hint));
        editText.setTextFieldInputType(
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordInput = editText.getTextField();
        passwordInput.setMaxLines(1);
        passwordInput.setEllipsize(TextUtils.TruncateAt.END);

        // We'll need a reference to the device object
        final ParcelableHoboDevice connectedDevice =
                (ParcelableHoboDevice) getIntent().getExtras().getParcelable("device");
        // The extra is optional and defaults to false. When true, the screen stays on while this
        // activity's window is showing.
        final boolean stayAwake = getIntent().getExtras().getBoolean("stayAwake", false);
        if (stayAwake) {
            // keep the screen on
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Add header text
        passwordHeaderLabel.setText(
            String.format(getString(R.string.enter_password), connectedDevice.getSerialNumber()));

        // Limit the password length and the allowed characters
        InputFilter lengthFilter = new InputFilter.LengthFilter(10);
        InputFilter characterFilter = new PasswordCharacterFilter();
        // setFilters replaces any filters the field already had. The length filter runs first,
        // then PasswordCharacterFilter limits which characters are accepted.
        passwordInput.setFilters(new InputFilter[]{lengthFilter, characterFilter});

        // Add listeners for dialog buttons (ok)
        passwordOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // store the password
                hideKeyboard();
                // The store is used only for this one write, so it is opened and closed within the
                // click instead of for the whole activity's life.
                deviceStore.open();
                deviceStore.updatePasskey(connectedDevice, passwordInput.getText().toString());
                try {
                    deviceStore.close();
                } catch(final IOException e) {
                    LOG.warn("Unable to close store.", e);
                }
                Intent data = new Intent();
                // The same device is returned so the caller knows which device the password
                // belongs to.
                data.putExtra("device", connectedDevice);
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });

        // Add listeners for dialog buttons (cancel)
        passwordCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelAndClose();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back also reports the prompt as cancelled and hides the keyboard, the same as the cancel
        // button.
        cancelAndClose();
    }

    private void cancelAndClose() {
        hideKeyboard();
        Intent data = new Intent();
        setResult(Activity.RESULT_CANCELED, data);
        finish();
    }

    private void hideKeyboard() {
        InputMethodManager imm =
            (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the password field's window token, so this works only after onCreate has assigned
        // passwordInput.
        imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
    }
}
