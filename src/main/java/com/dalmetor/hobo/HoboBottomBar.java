/*
 * Custom navigation bar with four buttons that open the connect, data files, settings and about
 * screens. The constructor inflates the layout, injects the views and registers a one-shot layout
 * listener that places an unseen-files badge over the data files button. The badge count is read
 * from shared preferences and refreshed on every draw. A host activity must call
 * registerListeners, which highlights the current tab and wires one shared click listener. That
 * listener either switches screens directly or, when confirmation is requested, shows a dialog
 * that restarts the task at the chosen screen.
 */
package com.dalmetor.hobo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmetor.hobo.about.AboutActivity;
import com.dalmetor.hobo.connect.ConnectActivity;
import com.dalmetor.hobo.datafiles.DatafilesActivity;
import com.dalmetor.hobo.settings.SettingsActivity;

import java.util.ArrayList;
import java.util.List;

import roboguice.RoboGuice;
import roboguice.inject.InjectView;

/**
 * A simple bottom bar containing buttons for navigating between the main four
 * activities, an integer parameter must be passed in to represent which button
 * is selected. Buttons are also shown selected when the user is in the activities
 * associated with them.
 *
 * A flag is also drawn over the data file drawable indicating the number of unseen
 * datafiles there are.
 */
public class HoboBottomBar extends RelativeLayout {

    /**
     * Kept for reading the unseen-file preferences and their key strings.
     */
    private final Context context;

    @InjectView(R.id.device_list_view_button) private Button deviceListButton;
    @InjectView(R.id.data_file_button) private Button datafileButton;
    @InjectView(R.id.settings_button) private Button settingsButton;
    @InjectView(R.id.about_button) private Button aboutButton;
    @InjectView(R.id.unseen_data_file_count_text) private TextView unseenDataFileCount;

    /**
     * Set only by registerListeners. switchActivity launches new screens from it, and the buttons
     * have no click listeners before it is set.
     */
    private Activity parentActivity;

    public HoboBottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.hobo_bottom_bar, this);
        // As in HoboToggle, injection runs after inflation, so the @InjectView buttons exist.
        RoboGuice.getInjector(getContext()).injectMembers(this);
        RoboGuice.getInjector(getContext()).injectViewMembers(this);

        setBackgroundResource(R.color.background_grey);

        ViewTreeObserver observer = getViewTreeObserver();
        // The badge position depends on the data file button's laid-out left edge and width, which
        // exist only after the first layout pass.
        observer.addOnGlobalLayoutListener(new HoboBottomBarOnGlobalLayoutListener(this));
    }

    /**
     * Paints only the given button as selected, with a blue icon and text. Nothing here resets the
     * other three, and an id outside the four buttons changes nothing.
     */
    public void setSelected(int selectedButtonId){
        final int colorInt = getResources().getColor(R.color.onset_blue);

        switch(selectedButtonId) {
            case R.id.device_list_view_button:
                deviceListButton.setCompoundDrawablesWithIntrinsicBounds(
                        0, R.drawable.ic_tab_hobos_selected, 0, 0);
                deviceListButton.setTextColor(colorInt);
                break;
            case R.id.data_file_button:
                datafileButton.setCompoundDrawablesWithIntrinsicBounds(
                        0, R.drawable.ic_tab_datafiles_selected, 0, 0);
                datafileButton.setTextColor(colorInt);
                break;
            case R.id.settings_button:
                settingsButton.setCompoundDrawablesWithIntrinsicBounds(
                        0, R.drawable.ic_tab_settings_selected, 0, 0);
                settingsButton.setTextColor(colorInt);
                break;
            case R.id.about_button:
                aboutButton.setCompoundDrawablesWithIntrinsicBounds(
                        0, R.drawable.ic_tab_about_selected, 0, 0);
                aboutButton.setTextColor(colorInt);
                break;
        }
    }

    /**
     * The same listener instance serves all four buttons and tells them apart by view id.
     * stayOnSelected makes a tap on the current tab do nothing. confirmDisconnect sends every
     * other tap through a confirmation dialog instead of switching at once.
     */
    public void registerListeners(int selectedButtonId, Activity parent, boolean stayOnSelected, boolean confirmDisconnect){
        setSelected(selectedButtonId);
        parentActivity = parent;
        BottomBarButtonOnClickListener bottomBarListener = new BottomBarButtonOnClickListener(
                                                           selectedButtonId, parent,
                                                           stayOnSelected, confirmDisconnect);
        setDeviceListButtonListener(bottomBarListener);
        setDataFileListButtonListener(bottomBarListener);
        setSettingsButtonListener(bottomBarListener);
        setAboutButtonListener(bottomBarListener);
    }

    public void setDeviceListButtonListener(View.OnClickListener onClickListener) {
        this.deviceListButton.setOnClickListener(onClickListener);
    }

    public void setDataFileListButtonListener(View.OnClickListener onClickListener) {
        this.datafileButton.setOnClickListener(onClickListener);
    }

    public void setSettingsButtonListener(View.OnClickListener onClickListener) {
        this.settingsButton.setOnClickListener(onClickListener);
    }

    public void setAboutButtonListener(View.OnClickListener onClickListener) {
        this.aboutButton.setOnClickListener(onClickListener);
    }

    /**
     * Reads the count on every call, so a changed preference shows at the next draw. A missing key
     * reads as 0, and a count of 0 or less hides the badge. INVISIBLE rather than GONE keeps the
     * badge's space, so the layout doesn't shift.
     */
    private void drawUnseenFlag() {
        // Skipped in the layout editor preview, where isInEditMode is true.
        if (!isInEditMode()) {
            SharedPreferences settings = context.getSharedPreferences(
                    context.getString(R.string.unseen_file_storage), Context.MODE_PRIVATE);
            int unseenFileCount = settings.getInt(
                    context.getString(R.string.unseen_file_count), 0);

            if (unseenFileCount > 0) {
                unseenDataFileCount.setVisibility(View.VISIBLE);

                // Make flag
                unseenDataFileCount.setText(String.valueOf(unseenFileCount));
                unseenDataFileCount.setTextColor(context.getResources().getColor(R.color.white));
                unseenDataFileCount.setTypeface(null, Typeface.BOLD);
                unseenDataFileCount.setGravity(Gravity.CENTER);
                unseenDataFileCount.setBackground(
                        getUnseenCounterBackground(unseenFileCount));
            } else {
                unseenDataFileCount.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Refreshes the badge text and background before super.draw paints the children, so they
        // can show in this same frame.
        drawUnseenFlag();
        super.draw(canvas);
    }

    /**
     * Builds a red pill-shaped bitmap sized from the data files icon, with a radius of a quarter
     * of the icon width, and resizes the badge TextView to match. Example: a 48-pixel icon gives
     * radius 12. A count of 5 gives a 24x24 bitmap holding one circle. A count of 12 gives 36x24,
     * with circles centred at x=12 and x=24 joined by a rectangle from 12 to 24, leaving room for
     * two digits.
     */
    private Drawable getUnseenCounterBackground(int count) {
        Drawable datafileImage = getResources().getDrawable(R.drawable.ic_tab_datafiles);
        int raidius = datafileImage.getIntrinsicWidth()/4;

        int i;
        if (count > 9) {
            i = raidius * 3;
        } else {
            i = raidius * 2;
        }

        Bitmap b = Bitmap.createBitmap(i, raidius * 2, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(b);

        Paint paint = new Paint();

        // Draw background color
        paint.setColor(getResources().getColor(R.color.background_grey));
        // RGB_565 has no alpha, so the corners are painted in the bar's grey to blend in around
        // the circles.
        canvas.drawRect(0f, 0f, i, raidius*2, paint);

        // Draw circle
        paint.setColor(Color.RED);
        canvas.drawCircle(raidius, raidius, raidius, paint);

        // Draw back side if over 9
        if (count > 9) {
            canvas.drawCircle(raidius*2, raidius, raidius, paint);
            canvas.drawRect(raidius, 0f, raidius*2, raidius*2, paint);
        }

        canvas.save();

        unseenDataFileCount.setWidth(i);
        unseenDataFileCount.setHeight(raidius*2);

        return new BitmapDrawable(getResources(), b);
    }

    public class HoboBottomBarOnGlobalLayoutListener implements
            ViewTreeObserver.OnGlobalLayoutListener {
        private final RelativeLayout layout;

        public HoboBottomBarOnGlobalLayoutListener(RelativeLayout l) {
            this.layout = l;
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onGlobalLayout() {
            // Removes this to avoid infinite loop
            layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            // The badge sits at the button's left edge, plus half the button width (the icon's
            // centre), plus 40% of the icon width. Example: left 100, width 81 and a 48-pixel icon
            // give (int)140.5 = 140, then 140 + 19.2 = 159.2, which truncates to 159.
            Drawable datafileImage = getResources().getDrawable(R.drawable.ic_tab_datafiles);
            int left = datafileButton.getLeft();

            // Left of button, plus half the button width, plus 40% across the image
            int leftMargin = (int) ((int) (left + datafileButton.getWidth()*0.5) + datafileImage.getIntrinsicWidth()*0.4);

            RelativeLayout.LayoutParams params =
                    (RelativeLayout.LayoutParams) unseenDataFileCount.getLayoutParams();
            params.leftMargin = (int) leftMargin;
            // A raw pixel offset, not density-scaled.
            params.topMargin = 10;
            unseenDataFileCount.setLayoutParams(params);

            // Redraws now so the badge shows at its new position without waiting for the next
            // draw.
            drawUnseenFlag();
        }

    }

    /**
     * Enables a tab switch confirmation dialog to be displayed on the screen.
     * The "choice" passed in through the SwitchTabDialogFragment.create function
     * represents which tab switch the user wants to confirm.
     */
    public static final class SwitchTabDialogFragment extends DialogFragment {

        /**
         * The choice goes into the arguments bundle rather than a field, so it survives when the
         * framework recreates the fragment.
         */
        public static SwitchTabDialogFragment create(int tabChoice){
            SwitchTabDialogFragment SwitchTabDialogFragment = new SwitchTabDialogFragment();
            Bundle args = new Bundle();
            args.putInt("tabChoice", tabChoice);
            SwitchTabDialogFragment.setArguments(args);
            return SwitchTabDialogFragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final int tabChoice = getArguments().getInt("tabChoice");
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.confirm_tab_switch_title);
            builder.setMessage(R.string.confirm_tab_switch);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Class<?> selectedActivity;

                    // Same id-to-screen mapping as getSelectedActivity: any id other than the
                    // first three falls through to the about screen.
                    if (tabChoice == R.id.device_list_view_button) {
                        selectedActivity = ConnectActivity.class;
                    } else if (tabChoice == R.id.data_file_button) {
                        selectedActivity = DatafilesActivity.class;
                    } else if (tabChoice == R.id.settings_button) {
                        selectedActivity = SettingsActivity.class;
                    } else {
                        selectedActivity = AboutActivity.class;
                    }
                    final Intent intent = new Intent(
                            SwitchTabDialogFragment.this.getActivity(), selectedActivity);
                    // NEW_TASK with CLEAR_TASK discards every activity in the current task, so the
                    // chosen screen becomes the only one. From this dialog that happens for every
                    // tab, while a direct switch does it only for the device list.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    SwitchTabDialogFragment.this.getActivity().startActivity(intent);
                    // Zero for both resources turns off the transition animation for this launch.
                    SwitchTabDialogFragment.this.getActivity().overridePendingTransition(0,0);
                }
            });
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Do nothing
                }
            });

            AlertDialog d = builder.create();
            // Taps outside the dialog don't dismiss it. The back key still can, since cancelable
            // is left at its default.
            d.setCanceledOnTouchOutside(false);
            return d;
        }
    }

    public class BottomBarButtonOnClickListener implements View.OnClickListener {

        /**
         * Boxed on purpose: List.remove with an Integer removes the matching value, whereas an int
         * argument would be taken as an index.
         */
        final Integer selectedButtonId;
        final Activity parent;
        final boolean stayOnSelected;
        final boolean confirmDisconnect;

        public BottomBarButtonOnClickListener(int selectedButtonId, Activity parent,
                                              boolean stayOnSelected, boolean confirmDisconnect){
            this.selectedButtonId = selectedButtonId;
            this.parent = parent;
            this.stayOnSelected = stayOnSelected;
            this.confirmDisconnect = confirmDisconnect;
        }

        @Override
        public void onClick(View v) {
            // Rebuilt on every click, so removing the current tab never changes state shared
            // between clicks.
            List<Integer> possibleChoices = new ArrayList<>();
            possibleChoices.add(R.id.device_list_view_button);
            possibleChoices.add(R.id.data_file_button);
            possibleChoices.add(R.id.settings_button);
            possibleChoices.add(R.id.about_button);

            if (stayOnSelected){
                possibleChoices.remove(selectedButtonId);
            }

            final int id = v.getId();
            // An id outside the four buttons, or the current tab when stayOnSelected is set, is
            // ignored.
            if (possibleChoices.contains(id)){
                if (confirmDisconnect){
                    DialogFragment d = SwitchTabDialogFragment.create(id);
                    d.show(parent.getFragmentManager(), "confirm_tab_switch");
                } else {
                    // If we are switching back to the device list view, then slide in from the
                    // left, otherwise do a fade from a dead stop
                    // Also, clear the top if we are switching back to home view
                    if (id == R.id.device_list_view_button) {
                        // Going home slides in from the left and resets the task so the device
                        // list becomes its root. Other tabs fade from a standstill and stack on
                        // top of the current activity.
                        switchActivity(id, R.anim.slide_in_left, R.anim.slide_out_right, true);
                    } else {
                        switchActivity(id, 0, 0, false);
                    }
                }
            }
        }
    }

    private Class<?> getSelectedActivity(int selectedActivityButton){
        Class<?> selectedActivity;

        // We know that exactly one of the "if" conditions
        // is true. If none of the first three is true we can
        // correctly assume that it is about_button
        if (selectedActivityButton == R.id.device_list_view_button){
            selectedActivity = ConnectActivity.class;
        } else if (selectedActivityButton == R.id.data_file_button){
            selectedActivity = DatafilesActivity.class;
        } else if (selectedActivityButton == R.id.settings_button){
            selectedActivity = SettingsActivity.class;
        } else { // Otherwise it is AboutActivity we want
            selectedActivity = AboutActivity.class;
        }
        return selectedActivity;
    }

    /**
     * overridePendingTransition is called right after startActivity so it applies to this launch.
     * With clearTop false the new screen is pushed onto the existing task.
     */
    private void switchActivity(int tabChoice, int enterTransition,
                                int exitTransition, boolean clearTop) {
        Class<?> selectedActivity = getSelectedActivity(tabChoice);
        final Intent intent = new Intent(
                parentActivity, selectedActivity);

        if (clearTop) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }

        parentActivity.startActivity(intent);
        parentActivity.overridePendingTransition(enterTransition, exitTransition);
    }
}
