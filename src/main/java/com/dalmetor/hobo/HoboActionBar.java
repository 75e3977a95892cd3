/*
 * A custom action bar view that inflates its own layout into itself and offers setters for the
 * title, the edit label and the back controls.
 */
package com.dalmetor.hobo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import roboguice.inject.InjectView;

public class HoboActionBar extends RelativeLayout {
    @InjectView(R.id.action_bar_back_arrow)
    private ImageView actionBarBackArrow;

    @InjectView(R.id.action_bar_back_text)
    private TextView actionBarBackText;

    @InjectView(R.id.action_bar_title)
    private TextView actionBarTitleText;

    @InjectView(R.id.action_bar_edit)
    private TextView actionBarEditText;

    public HoboActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.action_bar_layout, this);
    }

    public void setTitleText(String text) { actionBarTitleText.setText(text); }
    public void setEditVisible(int visibility) { actionBarEditText.setVisibility(visibility); }
    /**
     * The arrow and the back text share one visibility value, such as View.GONE.
     */
    public void setBackVisible(int visibility) {
        actionBarBackArrow.setVisibility(visibility);
        actionBarBackText.setVisibility(visibility);
    }
}
