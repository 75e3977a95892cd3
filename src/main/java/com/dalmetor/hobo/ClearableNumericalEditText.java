package com.dalmetor.hobo;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;

/**
 * A ClearableEditText for signed decimal numbers. Its clear button does not follow the text: the
 * owner shows it while the value is being edited and hides it when editing ends.
 */
public class ClearableNumericalEditText extends ClearableEditText {

    public ClearableNumericalEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setTextFieldInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                | InputType.TYPE_NUMBER_FLAG_SIGNED);
    }

    public void toggleClearButton(final boolean show) {
        showClearButton(show);
    }

    @Override
    protected boolean clearsWithText() {
        return false;
    }
}
