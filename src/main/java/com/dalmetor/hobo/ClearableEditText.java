package com.dalmetor.hobo;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

/**
 * A text field with a clear button at its end. The button empties the field and is shown only
 * while the field holds text. initialize must be called once before use.
 */
public class ClearableEditText extends RelativeLayout {

    private final EditText textField;
    private final ImageButton clearButton;

    public ClearableEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        clearButton = new ImageButton(context);
        // View.generateViewId needs API level 17 or later.
        clearButton.setId(View.generateViewId());
        clearButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        clearButton.setBackgroundColor(Color.TRANSPARENT);
        clearButton.setVisibility(GONE);
        final LayoutParams buttonParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.addRule(ALIGN_PARENT_END);
        buttonParams.addRule(CENTER_VERTICAL);

        textField = new EditText(context);
        textField.setId(View.generateViewId());
        final LayoutParams fieldParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        fieldParams.addRule(START_OF, clearButton.getId());
        fieldParams.addRule(CENTER_VERTICAL);

        addView(textField, fieldParams);
        addView(clearButton, buttonParams);

        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                textField.setText("");
                textField.requestFocus();
            }
        });
    }

    /**
     * Sets the hint and starts following the text, so the clear button shows only while the
     * field is not empty.
     */
    public void initialize(final String hint) {
        textField.setHint(hint);
        if (clearsWithText()) {
            textField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) { }

                @Override
                public void onTextChanged(final CharSequence s, final int start, final int before, final int count) { }

                @Override
                public void afterTextChanged(final Editable s) {
                    showClearButton(s.length() > 0);
                }
            });
            showClearButton(textField.length() > 0);
        }
    }

    public void setTextFieldInputType(final int type) {
        textField.setInputType(type);
    }

    public EditText getTextField() {
        return textField;
    }

    /**
     * True when the clear button follows the text; a subclass that shows it by hand returns false.
     */
    protected boolean clearsWithText() {
        return true;
    }

    protected void showClearButton(final boolean show) {
        clearButton.setVisibility(show ? VISIBLE : GONE);
    }
}
