/*
 * Shows a three-page swipeable guide, with one image and one caption per page, under a custom
 * action bar whose back text and home-as-up item both go through onBackPressed. The inner
 * ImageAdapter builds each page on demand from two parallel resource arrays and hands the page
 * view back to the ViewPager as its key. When the launching intent carries a true "datafile"
 * extra, onCreate also turns off the idle monitor, the background disconnect and the keep-alive
 * inherited from IdleMonitoringActivity before the pager is set up.
 */
package com.dalmetor.hobo.device.config;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmetor.hobo.R;
import com.dalmetor.hobo.connected.IdleMonitoringActivity;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class WaterParametersInfoActivity extends IdleMonitoringActivity {

    /**
     * RoboGuice fills imagePager from the layout passed to setContentView, so it can only be used
     * after that call; editDatafile comes from the launching intent's "datafile" extra.
     */
    @InjectView(R.id.image_pager)
    private ViewPager imagePager;
    @InjectExtra("datafile")
    private boolean editDatafile;
    
    /**
     * The home item, enabled as "up" in onCreate, does the same as the custom back text; any other
     * item falls through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
        case android.R.id.home:
            onBackPressed();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.water_params_info_activity);
        
        // Inflated with no parent because it is handed to the action bar through setCustomView
        // further down rather than added to a view hierarchy here.
        ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.default_hobo_action_bar, null);
        TextView backBtn = (TextView) actionBarLayout.findViewById(R.id.back_button_text);
        backBtn.setText(R.string.back); 

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        
        TextView title = (TextView) actionBarLayout.findViewById(R.id.activity_title);
        title.setText(R.string.water_parameter_info);
        // The right-hand action slot is hidden with INVISIBLE rather than GONE, so it still takes
        // its space in the action bar layout.
        TextView helpBtn = (TextView)actionBarLayout.findViewById(R.id.menu_action);
        helpBtn.setText(R.string.back); 
        helpBtn.setVisibility(View.INVISIBLE);
        
        // setDisplayOptions with only DISPLAY_SHOW_CUSTOM replaces every display flag, hiding the
        // standard title; setDisplayHomeAsUpEnabled afterwards turns the up flag back on.
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setCustomView(actionBarLayout);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // These three calls run only when the datafile extra is true; otherwise the monitoring set
        // up by the base class stays active.
        if(editDatafile) {
            turnOffIdleMonitor();
            turnOffBackgroundDisconnect();
            keepAlive.stopKeepAlive();
        }
        
        imagePager.setAdapter(new ImageAdapter(this));
    }
    
    /**
     * images and text are parallel arrays: page i shows images[i] with text[i], and the page count
     * comes from images.length, so both arrays must keep the same length and order.
     */
    public class ImageAdapter extends PagerAdapter{
        Context context;
        private int[] images = new int[] {
                R.drawable.wizard_a,
                R.drawable.wizard_b,
                R.drawable.wizard_c};
        private int[] text = new int[] {
                R.string.water_params_wizard_a_text,
                R.string.water_params_wizard_b_text,
                R.string.water_params_wizard_c_text};
        
        public ImageAdapter(Context context){
            this.context = context;
        }
        
        @Override
        public int getCount() {
            return images.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity comparison works because instantiateItem returns the page view itself as
            // the key object.
            return (view == (View)object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated without attaching, then added to the container by hand so the same view can
            // be returned as the page key.
            View v = LayoutInflater.from(context).inflate(R.layout.water_params_info_item_layout, null, false);

            TextView textView = (TextView) v.findViewById(R.id.water_params_info_text);
            textView.setText(text[position]);
            ImageView imageView = (ImageView) v.findViewById(R.id.water_params_info_image);
            imageView.setImageResource(images[position]);

            ((ViewPager)container).addView(v, 0);
            return v;
        }
        
        /**
         * The object passed back is the view returned by instantiateItem, so removing it detaches
         * exactly that page.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager)container).removeView((View)object); 
        }
    }    
}
