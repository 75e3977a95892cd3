/*
 * Shows the corrupted data file screen with Up navigation and a bottom bar whose data file list
 * button opens DatafilesActivity. Both routes use the slide-in-left, slide-out-right transition.
 */
package com.dalmetor.hobo.datafiles;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.dalmetor.hobo.DefaultHoboActivity;
import com.dalmetor.hobo.HoboBottomBar;
import com.dalmetor.hobo.R;

import roboguice.inject.InjectView;

public class CorruptedDataFileActivity extends DefaultHoboActivity {

    @InjectView(R.id.corrupted_data_file_hobo_bottom_bar_layout) private HoboBottomBar bottomBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.corrupted_data_file);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        bottomBar.registerListeners(R.id.data_file_button,this,false,false);
        // Routes the data file list button to BottomBarReturnOnClickListener.
        bottomBar.setDataFileListButtonListener(new BottomBarReturnOnClickListener(this));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean handled = false;
        switch(item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                // Called right after onBackPressed so the closing transition slides in from the
                // left and out to the right.
                this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Inner class so it can reach this activity for overridePendingTransition; it does not finish
     * this activity, which stays on the back stack.
     */
    public class BottomBarReturnOnClickListener implements View.OnClickListener {

        private final Context parent;

        public BottomBarReturnOnClickListener(final Context parent){
            this.parent = parent;
        }

        @Override
        public void onClick(View v)
        {   Intent intent = new Intent(this.parent,DatafilesActivity.class);
            parent.startActivity(intent);
            // The transition is applied right after startActivity so the new screen slides in from
            // the left.
            CorruptedDataFileActivity.this.overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
        }
    }
}
