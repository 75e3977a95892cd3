/*
 * Lets the user name a new group and creates it in GroupStore. The Done text in the custom action
 * bar and the keyboard's done action both lead to validateAndSaveNewGroup. That method shows a
 * dialog for an empty or already existing name; otherwise it creates the group, logs an event and
 * finishes with RESULT_OK and the name in the groupName extra. groupStore is opened at the end of
 * onCreate and closed in onDestroy, so it is open whenever the user can trigger those checks.
 */
package com.dalmetor.hobo.device.config;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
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
import com.dalmetor.hobo.GroupStore;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.connected.IdleMonitoringActivity;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.inject.InjectView;

public class NewGroupActivity extends IdleMonitoringActivity {
    private final static Logger LOG = LoggerFactory.getLogger(NewGroupActivity.class);
    private EditText newGroupInput;
    @InjectView(R.id.edit_text_group)
    private ClearableEditText editText;
    @Inject
    private GroupStore groupStore;

    @Override
    protected Logger getLogger() {
        return LOG;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;
        switch (item.getItemId()) {
            // The up arrow hides the soft keyboard before going back so it does not stay over the
            // previous screen; Cancel calls onBackPressed without hiding it.
            case android.R.id.home:
                hideKeyboard();
                onBackPressed();
                isHandled = true;
                break;
            default:
                isHandled = super.onOptionsItemSelected(item);
                break;
        }

        return isHandled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_group_activity);

        // Inflated without a parent because it becomes the action bar's custom view.
        ViewGroup actionBarLayout =
                (ViewGroup) getLayoutInflater().inflate(R.layout.default_hobo_action_bar, null);

        TextView backButton = (TextView) actionBarLayout.findViewById(R.id.back_button_text);
        backButton.setText(R.string.cancel);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ((TextView) actionBarLayout.findViewById(R.id.activity_title)).setText(R.string.new_group_title);
        TextView saveAndValidate = (TextView) actionBarLayout.findViewById(R.id.menu_action);
        saveAndValidate.setText(R.string.done);
        saveAndValidate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validateAndSaveNewGroup();
            }
        });

        // DISPLAY_SHOW_CUSTOM replaces all display flags so only the custom layout shows; the call
        // two lines below adds the home-as-up flag back.
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setCustomView(actionBarLayout);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        editText.initialize(getString(R.string.group_hint));

        // The inner EditText of the clearable field, used for reading the text, the keyboard
        // action, the length filter and the window token for hiding the keyboard.
        newGroupInput = editText.getTextField();
        newGroupInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        newGroupInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the done action is consumed; other actions return false so the default
                // handling runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    validateAndSaveNewGroup();
                    return true;
                }
                return false;
            }
        });

        // Opened here and closed in onDestroy; doesGroupExist and createNewGroup in
        // validateAndSaveNewGroup use it in between.
        groupStore.open();
       // Caps names at 20 characters; setFilters replaces any filters the field already had.
       InputFilter filter = new InputFilter.LengthFilter(20);

        newGroupInput.setFilters(new InputFilter[] { filter });

    }

    private void validateAndSaveNewGroup() {
        String newGroupName = newGroupInput.getText().toString();
        // Only an empty string is rejected here; a name made only of spaces passes this check and
        // goes on to the duplicate check.
        if (newGroupName.isEmpty()) {
            InvalidGroupName dialog = new InvalidGroupName();
            dialog.show(getFragmentManager(), "dialog");
        } else if (groupStore.doesGroupExist(newGroupName)) {
            DuplicateGroupName dialog = new DuplicateGroupName();
            dialog.show(getFragmentManager(), "dialog");
        } else {
            hideKeyboard();
            groupStore.createNewGroup(newGroupName);
            Map<String, String> params = new HashMap<>();
            params.put(getString(R.string.Param_Group_Name),
                    String.format(getString(R.string.Param_Group_Name_Format), newGroupName));

            // Logs the creation event, with the group name formatted into the name parameter.
            flurry.logEventWithParams(getString(R.string.Event_Created_Group), params);

            Intent resultIntent = new Intent();
            resultIntent.putExtra("groupName", newGroupName);
            setResult(RESULT_OK, resultIntent);
            finish();
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Uses the input field's window token, so the keyboard opened for that field is the one
        // hidden.
        imm.hideSoftInputFromWindow(newGroupInput.getWindowToken(), 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A failed close is only printed; destruction continues.
        try {
            groupStore.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shown for an empty name; both error dialogs use the same fragment tag, and OK only
     * dismisses.
     */
    public static final class InvalidGroupName extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.invalid_group_title)
                    .setMessage(R.string.invalid_group_message)
                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create();
        }
    }

    /**
     * Shown when GroupStore already has a group with the entered name.
     */
    public static final class DuplicateGroupName extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.duplicate_group_title)
                    .setMessage(R.string.duplicate_group_message)
                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create();
        }
    }
}
