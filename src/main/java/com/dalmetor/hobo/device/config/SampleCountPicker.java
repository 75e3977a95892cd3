/*
 * Abstract dialog that lets the user pick a count from 1 to 5760 on a NumberPicker and hands it to
 * a subclass as a SampleDuration in seconds. The "title" argument is used as the title string
 * resource. The starting value comes from the "count" argument, or from saved state after a
 * configuration change, which onSaveInstanceState writes under the same key. Pressing OK hides the
 * keyboard, clamps the value, calls updateParent and dismisses.
 */
package com.dalmetor.hobo.device.config;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.NumberPicker;

import com.dalmetor.hobo.R;

public abstract class SampleCountPicker extends DialogFragment {

    @Override
    @SuppressLint("InflateParams")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View pickerView = getActivity().getLayoutInflater().inflate(R.layout.sample_count_picker, null);
        final NumberPicker sampleCount = (NumberPicker) pickerView.findViewById(R.id.sampleCount);
        sampleCount.setMinValue(1);
        sampleCount.setMaxValue(5760);
        // Without wrapping, scrolling past 5760 stops there instead of jumping back to 1.
        sampleCount.setWrapSelectorWheel(false);

        // Update selection after possible configuration change
        sampleCount.setValue(savedInstanceState == null ?
                getArguments().getInt("count") : savedInstanceState.getInt("count"));

        AlertDialog picker = new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getInt("title"))
                .setView(pickerView)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Send update to parent on save
                        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        // The picker can open the soft keyboard for typed entry, so the keyboard
                        // is closed before the dialog goes away.
                        imm.hideSoftInputFromWindow(sampleCount.getWindowToken(), 0);

                        SampleDuration newDuration = new SampleDuration();
                        int value = sampleCount.getValue();
                        // Clamps to the same bounds the picker was given.
                        if (value > 5760)
                            value = 5760;
                        else if (value < 1)
                            value = 1;

                        // The picked count is stored directly as seconds.
                        newDuration.setSecondsDuration(value);
                        updateParent(newDuration);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                } ).create();

        return picker;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Dialog dialog = getDialog();
        // Reads the live picker value from the shown dialog, so a rotation restores the user's
        // current choice rather than the original argument.
        NumberPicker count = (NumberPicker)dialog.findViewById(R.id.sampleCount);
        outState.putInt("count", count.getValue());
    }

    /**
     * Subclasses decide where the chosen duration goes; this is called only from the OK button.
     */
    protected abstract void updateParent(SampleDuration newDuration);
}
