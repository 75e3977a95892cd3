package com.dalmetor.hobo.settings;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.google.common.collect.Sets;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.ValueUnits;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A row of two equal-width toggle buttons, US and SI, with exactly one checked at a time. Changes
 * in the selected units are reported to subscribed listeners.
 */
public class UnitsPicker extends LinearLayout {
    private final ToggleButton us;
    private final ToggleButton si;

    /**
     * Map a ValueUnits to the button associated with it.
     */
    private final Map<ValueUnits, ToggleButton> buttonMap = new EnumMap<ValueUnits, ToggleButton>(ValueUnits.class);
    /**
     * Subscribing the same listener twice registers it once.
     */
    private final Set<UnitListener> listeners = new HashSet<UnitListener>();

    /**
     * Listen for changes in the units by registering a UnitListener with the picker.
     */
    public interface UnitListener {
        void onUnitChanged(ValueUnits unit);
    }

    public UnitsPicker(final Context context) {
        this(context, null);
    }

    public UnitsPicker(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UnitsPicker(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        setOrientation(HORIZONTAL);

        // One shared params object. Width 0 with weight 1 splits the row evenly between the two
        // buttons.
        final LinearLayout.LayoutParams params =
            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);

        params.weight = 1.0f;

        us = new ToggleButton(context);
        // View.generateViewId needs API level 17 or later.
        us.setId(View.generateViewId());
        us.setLayoutParams(params);
        us.setBackgroundResource(R.drawable.left_toggle_button);
        us.setTextColor(getResources().getColorStateList(R.color.toggle_button_text));
        us.setTextOn(getResources().getString(R.string.units_us));
        us.setTextOff(getResources().getString(R.string.units_us));
        us.setMaxLines(1);
        us.setEllipsize(TextUtils.TruncateAt.END);

        si = new ToggleButton(context);
        si.setId(View.generateViewId());
        si.setLayoutParams(params);
        si.setBackgroundResource(R.drawable.right_toggle_button);
        si.setTextColor(getResources().getColorStateList(R.color.toggle_button_text));
        si.setTextOn(getResources().getString(R.string.units_si));
        si.setTextOff(getResources().getString(R.string.units_si));
        si.setMaxLines(1);
        si.setEllipsize(TextUtils.TruncateAt.END);

        final Set<ToggleButton> buttons = Sets.newHashSet(us, si);

        // Only one button can be checked at a time; the checked one is disabled until the other is picked.
        for (final ToggleButton button : buttons) {
            button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                    // Uncheck events are ignored, so listeners hear once per selection.
                    if (isChecked) {
                        for (final ToggleButton other : buttons) {
                            if (other != button) {
                                other.setChecked(false);
                                other.setEnabled(true);
                            }
                        }

                        button.setEnabled(false);
                        for (final UnitListener listener : listeners) {
                            listener.onUnitChanged(getSelectedUnits());
                        }
                    }
                }
            });
        }

        // No listeners are registered yet and buttonMap is still empty, so this initial check
        // notifies nobody.
        us.setChecked(true);
        us.setEnabled(false);

        buttonMap.put(ValueUnits.US, us);
        buttonMap.put(ValueUnits.SI, si);

        // The add order sets the on-screen order, which the left and right drawables assume.
        addView(us);
        addView(si);
    }

    /**
     * Returns the current selection so the caller can sync without waiting for a change.
     */
    public ValueUnits subscribe(final UnitListener listener) {
        listeners.add(listener);
        return getSelectedUnits();
    }

    public void select(final ValueUnits units) {
        // Selecting the already-checked units fires no callback.
        buttonMap.get(units).setChecked(true);
    }

    private ValueUnits getSelectedUnits() {
        for (final Map.Entry<ValueUnits, ToggleButton> entry : buttonMap.entrySet()) {
            if (entry.getValue().isChecked()) {
                return entry.getKey();
            }
        }

        // Not reached while the one-checked rule holds.
        throw new IllegalStateException("One of the buttons must be checked");
    }
}
