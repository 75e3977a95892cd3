/*
 * A two-button segmented toggle: a horizontal layout whose LEFT and RIGHT ToggleButtons take their
 * text and size from XML attributes, with selections reported on buttonToggled. By default,
 * checking one button unchecks the other and disables itself, so the pair acts like radio buttons.
 * setNewOnClickListener switches to a click-driven mode in which both buttons stay enabled. The
 * buttons map, filled in the constructor, is read by every other method, and types in
 * disabledButtons are skipped in both modes.
 */
package com.dalmetor.hobo.utilities;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.dalmetor.hobo.R;

import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.RoboGuice;

import rx.Observable;
import rx.subjects.PublishSubject;

public class HoboToggle extends LinearLayout {
    private static final Logger LOG = LoggerFactory.getLogger(HoboToggle.class);

    public static enum ButtonType {LEFT, RIGHT}

    private final Map<ButtonType, ToggleButton> buttons = Maps.newHashMap();
    /**
     * Emits the selected ButtonType only to subscribers present at the time.
     */
    private PublishSubject<ButtonType> typeToggled = PublishSubject.create();
    private final Set<ButtonType> disabledButtons = Sets.newHashSet();

    public HoboToggle(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Make the left/right buttons laid out horizontally
        setOrientation(HORIZONTAL);

        // Inflate all views and inject all members
        inflate(context, R.layout.hobo_toggle, this);
        RoboGuice.getInjector(getContext()).injectMembers(this);

        // Process attributes
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.HoboToggle, 0, 0);
        // Missing size attributes fall back to MATCH_PARENT; present ones are read as pixel sizes
        // by getDimensionPixelSize.
        int toggleWidth = a.getDimensionPixelSize(3, LayoutParams.MATCH_PARENT);
        int toggleHeight = a.getDimensionPixelSize(4, LayoutParams.MATCH_PARENT);
        //Set up the left button
        String leftButtonText = a.getString(0);
        // A missing left text throws after recycling the TypedArray; the right text is checked
        // only after the array is recycled, since nothing else is read from it.
        if (leftButtonText == null) {
            a.recycle();
            throw new IllegalArgumentException("HoboToggle requires a left_button attribute");
        }
        ToggleButton leftButton = (ToggleButton) findViewById(R.id.left_button);
        buttons.put(ButtonType.LEFT, leftButton);
        // The same text is used for the on and off states, so checking changes only the button's
        // look, not its label.
        leftButton.setTextOn(leftButtonText);
        leftButton.setTextOff(leftButtonText);
        leftButton.setText(leftButtonText);
        adjustWidthHeight(leftButton, toggleWidth, toggleHeight);
        //Set up the right button
        String rightButtonText = a.getString(2);
        a.recycle();
        if (rightButtonText == null) {
            throw new IllegalArgumentException("HoboToggle requires a right_button attribute");
        }
        ToggleButton rightButton = (ToggleButton) findViewById(R.id.right_button);
        buttons.put(ButtonType.RIGHT, rightButton);
        rightButton.setTextOn(rightButtonText);
        rightButton.setTextOff(rightButtonText);
        rightButton.setText(rightButtonText);
        adjustWidthHeight(rightButton, toggleWidth, toggleHeight);
    }

    public HoboToggle(Context context) {
        this(context, null);
    }

    private void adjustWidthHeight(ToggleButton button, int widthDp, int heightDp) {
        LinearLayout.LayoutParams params = (LayoutParams) button.getLayoutParams();
        params.width = widthDp;
        params.height = heightDp;
        button.setLayoutParams(params);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // The constructor has already filled buttons, so both buttons get a listener here.
        for (final ButtonType type : buttons.keySet()) {
            buttons.get(type).setOnCheckedChangeListener((ButtonView, isChecked) -> {
                // Unchecked events do nothing, so the setChecked(false) calls below do not
                // recurse. Example: checking RIGHT emits RIGHT, unchecks and re-enables LEFT, then
                // disables RIGHT so tapping it again cannot uncheck it.
                if (isChecked) {
                    for (ButtonType buttonType : buttons.keySet()) {
                        // Types in disabledButtons are neither emitted nor changed.
                        if (!disabledButtons.contains(buttonType)) {
                            if (buttonType == type) {
                                typeToggled.onNext(type);
                            } else {
                                buttons.get(buttonType).setChecked(false);
                                buttons.get(buttonType).setEnabled(true);
                            }
                        }
                    }
                    // This runs even when the button's own type is in disabledButtons, although
                    // nothing is emitted for it then.
                    ButtonView.setEnabled(false);
                }
            });
        }
    }

    // Replaces the checked-change listeners with click listeners on all buttons
    public void setNewOnClickListener() {
        for (final ButtonType type : buttons.keySet()) {
            // Re-enabling each button undoes the lock left by the checked-change mode.
            buttons.get(type).setEnabled(true);
            buttons.get(type).setOnCheckedChangeListener(null);
            // ToggleButton flips its own state before onClick runs, so setChecked(true) turns a
            // tapped button back on; tapping the already selected button keeps it checked and
            // emits its type again.
            buttons.get(type).setOnClickListener(v -> {
                for (ButtonType buttonType : buttons.keySet()) {
                    if (!disabledButtons.contains(buttonType)) {
                        if (buttonType == type) {
                            buttons.get(type).setChecked(true);
                            typeToggled.onNext(type);
                        } else {
                            buttons.get(buttonType).setChecked(false);
                        }
                    }
                }
            });
        }
    }

    public Observable<ButtonType> buttonToggled() {
        return typeToggled;
    }

    /**
     * With the default listeners a state change here emits the type and unchecks the other button.
     * After setNewOnClickListener it only checks this button, without emitting or unchecking the
     * other. If the button is already checked, nothing happens in either mode.
     */
    public void toggleButton(HoboToggle.ButtonType type){
        LOG.debug("Selected type is: {}", type);
        buttons.get(type).setChecked(true);
    }

    public boolean isToggled(HoboToggle.ButtonType type){
        return buttons.get(type).isChecked();
    }
}
