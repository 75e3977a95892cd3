/*
 * Builds a horizontal row of five equal-width toggle buttons that act as a single-choice selector
 * of the Field a search matches. Checking a button unchecks and re-enables the others, disables
 * the checked one so it cannot be unchecked by a tap, and tells every subscribed FilterListener
 * which Field is now selected. buttonMap links each Field to its button: select uses it to check a
 * button from code, and getSelectedField uses it to map the checked button back to its Field. The
 * picker starts with the "all" button selected.
 */
package com.dalmetor.hobo.connect;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.google.common.collect.Sets;
import com.dalmetor.hobo.Field;
import com.dalmetor.hobo.R;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class FilterPicker extends LinearLayout {
    private final ToggleButton all;
    private final ToggleButton label;
    private final ToggleButton serial;
    private final ToggleButton group;
    private final ToggleButton model;

    /**
     * Map a Field to the button associated with that field.
     */
    private final Map<Field, ToggleButton> buttonMap = new EnumMap<Field, ToggleButton>(Field.class);
    /**
     * Used as a set: the values are always null, and registering the same listener twice keeps a
     * single entry. Listeners are notified in HashMap order, which is not the order they
     * subscribed.
     */
    private final Map<FilterListener, Void> listeners = new HashMap<FilterListener, Void>();

    /**
     * Hides or shows the group filter.
     * @param showFilters True if the group filter is to be hidden; otherwise it is shown
     */
    public void showGatewayFilters(boolean showFilters) {
        // Only the group button changes; a true argument hides it and the other four buttons share
        // the freed width.
        if (showFilters) {
            group.setVisibility(GONE);
        }
        else {
            group.setVisibility(VISIBLE);
        }
    }

    /**
     * Listen for changes in the search field by registering a FilterListener with the picker.
     */
    public interface FilterListener {
        void onFilterChanged(Field selected);
    }

    public FilterPicker(final Context context) {
        this(context, null);
    }

    public FilterPicker(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FilterPicker(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        setOrientation(HORIZONTAL);

        // A width of zero with weight 1 makes the five buttons split the row width evenly. This
        // single params object is shared by every button.
        final LinearLayout.LayoutParams params =
            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);

        params.weight = 1.0f;

        all = new ToggleButton(context);
        all.setId(View.generateViewId());
        all.setLayoutParams(params);
        all.setBackgroundResource(R.drawable.left_toggle_button);
        all.setTextColor(getResources().getColorStateList(R.color.toggle_button_text));
        all.setTextOn(getResources().getString(R.string.all));
        all.setTextOff(getResources().getString(R.string.all));
        all.setMaxLines(1);
        all.setEllipsize(TextUtils.TruncateAt.END);

        label = new ToggleButton(context);
        label.setId(View.generateViewId());
        label.setLayoutParams(params);
        label.setBackgroundResource(R.drawable.middle_toggle_button);
        label.setTextColor(getResources().getColorStateList(R.color.toggle_button_text));
        label.setTextOn(getResources().getString(R.string.name));
        label.setTextOff(getResources().getString(R.string.name));
        label.setMaxLines(1);
        label.setEllipsize(TextUtils.TruncateAt.END);

        serial = new ToggleButton(context);
        serial.setId(View.generateViewId());
        serial.setLayoutParams(params);
        serial.setBackgroundResource(R.drawable.middle_toggle_button);
        serial.setTextColor(getResources().getColorStateList(R.color.toggle_button_text));
        serial.setTextOn(getResources().getString(R.string.search_serial));
        serial.setTextOff(getResources().getString(R.string.search_serial));
        serial.setMaxLines(1);
        serial.setEllipsize(TextUtils.TruncateAt.END);

        group = new ToggleButton(context);
        group.setId(View.generateViewId());
        group.setLayoutParams(params);
        group.setBackgroundResource(R.drawable.middle_toggle_button);
        group.setTextColor(getResources().getColorStateList(R.color.toggle_button_text));
        group.setTextOn(getResources().getString(R.string.group));
        group.setTextOff(getResources().getString(R.string.group));
        group.setMaxLines(1);
        group.setEllipsize(TextUtils.TruncateAt.END);

        model = new ToggleButton(context);
        model.setId(View.generateViewId());
        model.setLayoutParams(params);
        model.setBackgroundResource(R.drawable.right_toggle_button);
        model.setTextColor(getResources().getColorStateList(R.color.toggle_button_text));
        model.setTextOn(getResources().getString(R.string.search_model));
        model.setTextOff(getResources().getString(R.string.search_model));
        model.setMaxLines(1);
        model.setEllipsize(TextUtils.TruncateAt.END);

        // A HashSet has no fixed iteration order; the order shown on screen comes only from the
        // addView calls at the end.
        final Set<ToggleButton> buttons = Sets.newHashSet(all, label, serial, group, model);

        // Only one button can be checked at a time; the checked one is disabled until another is picked.
        for (final ToggleButton button : buttons) {
            // Without the theme's side padding a fifth of a 360dp row holds the longest label.
            button.setPadding(0, button.getPaddingTop(), 0, button.getPaddingBottom());
            button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                    // Uncheck events are ignored, including the ones fired by setChecked(false) on
                    // the other buttons below, so listeners are called once per pick.
                    if (isChecked) {
                        for (final ToggleButton other : buttons) {
                            if (other != button) {
                                other.setChecked(false);
                                other.setEnabled(true);
                            }
                        }

                        button.setEnabled(false);
                        for (final FilterListener listener : listeners.keySet()) {
                            listener.onFilterChanged(getSelectedField());
                        }
                    }
                }
            });
        }

        // Checking fires the handler above, which unchecks the others. No listener has subscribed
        // yet and buttonMap is still empty, so getSelectedField is not reached during
        // construction.
        all.setChecked(true);
        all.setEnabled(false);

        buttonMap.put(Field.ALL, all);
        buttonMap.put(Field.GROUP, group);
        buttonMap.put(Field.LABEL, label);
        buttonMap.put(Field.SERIAL, serial);
        buttonMap.put(Field.MODEL, model);

        addView(all);
        addView(label);
        addView(serial);
        addView(group);
        addView(model);
    }

    /**
     * Returns the current selection so a new listener can start in step with the picker without
     * waiting for the next change.
     */
    public Field subscribe(final FilterListener listener) {
        listeners.put(listener, null);
        return getSelectedField();
    }

    public void select(final Field field) {
        // Every field placed in buttonMap has a button; any other value, including null, makes get
        // return null and this call throw NullPointerException. Checking a button that is already
        // checked fires no change, so listeners are not notified again.
        buttonMap.get(field).setChecked(true);
    }

    private Field getSelectedField() {
        // EnumMap iterates in Field declaration order, and the first checked button wins. The
        // check handler keeps exactly one button checked, so the exception below is reached only
        // if that rule is broken.
        for (final Map.Entry<Field, ToggleButton> entry : buttonMap.entrySet()) {
            if (entry.getValue().isChecked()) {
                return entry.getKey();
            }
        }

        throw new IllegalStateException("One of the buttons must be checked");
    }
}
