/*
 * Screen for editing the deployment label of the device passed in the "device" intent extra.
 * onCreate builds a custom action bar with Cancel and Done, loads the launch properties for the
 * device's serial number from the property manager and puts the current label into the text field.
 * Done, from the bar or the keyboard action, goes through validateAndSaveLabel, which writes a
 * non-empty label onto those properties and finishes, or shows InvalidLoggerLabel for an empty
 * one. Cancel and Up hide the keyboard and go back without writing the label.
 */
package com.dalmetor.hobo.device.config;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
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
import com.dalmetor.hobo.LabelCharacterFilter;
import com.dalmetor.hobo.ParcelableHoboDevice;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.connected.IdleMonitoringActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.inject.InjectView;

public class LabelActivity extends IdleMonitoringActivity {

    private static final Logger LOG = LoggerFactory.getLogger(LabelActivity.class);

    @Inject
    private DeviceLaunchPropertyManager propManager;

    private LoggerLaunchProperties updatedLaunchProperties;
    private ParcelableHoboDevice connectedDevice;

    @InjectView(R.id.edit_text_group)
    private ClearableEditText editText;

    private EditText labelInput;


    @Override
    protected Logger getLogger() {
        return LOG;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // Up hides the keyboard before navigating back, matching the Cancel button.
            case android.R.id.home:
                hideKeyboard();
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.label_activity);

        // Inflated with no parent because it is handed to the action bar as its custom view.
        ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.default_hobo_action_bar, null);
        TextView startMenuButton = (TextView) actionBarLayout.findViewById(R.id.back_button_text);
        startMenuButton.setText(R.string.cancel);
        startMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                LabelActivity.this.onBackPressed();
            }
        });

        TextView title = (TextView) actionBarLayout.findViewById(R.id.activity_title);
        title.setText(R.string.deployment_label);

        TextView saveAndValidate = (TextView) actionBarLayout.findViewById(R.id.menu_action);
        saveAndValidate.setText(R.string.done);
        saveAndValidate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validateAndSaveLabel();
            }
        });

        // Custom action bar with the Up button shown.
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setCustomView(actionBarLayout);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        editText.initialize(getString(R.string.label_hint));
        labelInput = editText.getTextField();
        labelInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        labelInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        labelInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the Done action is consumed; other editor actions return false so default
                // handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    validateAndSaveLabel();

                    return true;
                }

                return false;
            }
        });

        // Needs the intent extras to carry a parcelable device under "device"; without it the
        // lookup here fails before the label can be loaded.
        connectedDevice = getIntent().getExtras().getParcelable("device");
        updatedLaunchProperties = propManager.getLaunchProperties(connectedDevice.getSerialNumber());

        labelInput.setText(updatedLaunchProperties.getLoggerLabel());
        // Places the cursor after the preloaded label so typing appends to it.
        labelInput.setSelection(labelInput.getText().length());

        // Installed after the stored label is loaded, so the 20-character limit and the character
        // filter constrain later edits, not the text already set.
        InputFilter maxLength = new InputFilter.LengthFilter(20);
        InputFilter characterFilter = new LabelCharacterFilter();
        labelInput.setFilters(new InputFilter[]{maxLength, characterFilter});
    }

    /**
     * The only path that writes the label: empty input leaves the properties unchanged and keeps
     * the screen open.
     */
    private void validateAndSaveLabel() {
        String newLabel = labelInput.getText().toString();

        if (newLabel.isEmpty()) {
            InvalidLoggerLabel error = new InvalidLoggerLabel();
            error.show(getFragmentManager(), "dialog");
        } else {
            hideKeyboard();
            // Mutates the properties object obtained from the manager, so the change is visible to
            // other holders of that object.
            updatedLaunchProperties.setLoggerLabel(newLabel);
            finish();
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the text field's window token, so the field must already be attached; flags 0 hides
        // the keyboard unconditionally.
        imm.hideSoftInputFromWindow(labelInput.getWindowToken(), 0);
    }

    /**
     * Static nested dialog that is shown when Done is pressed on an empty label; its one OK button
     * just dismisses it.
     */
    public static final class InvalidLoggerLabel extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            AlertDialog noMoreSamples = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.invalid_config)
                    .setMessage(R.string.logger_label_error)
                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create();

            return noMoreSamples;
        }


    }
}
