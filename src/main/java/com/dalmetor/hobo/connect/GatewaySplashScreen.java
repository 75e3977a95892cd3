/*
 * Custom ConstraintLayout that inflates the gateway splash layout into itself and wires three
 * clickable views. Two of them open web pages, whose URLs come from string resources, in whatever
 * app handles viewing them. The third starts SettingsActivity with HoboLinkActivity on top of it.
 * Every constructor ends in the three-argument one, which stores the Context before setupLinks
 * attaches the listeners. A device with no app able to open the page gets a short toast rather
 * than a crash.
 */
package com.dalmetor.hobo.connect;

import android.app.TaskStackBuilder;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Toast;

import com.dalmetor.hobo.R;
import com.dalmetor.hobo.settings.HoboLinkActivity;
import com.dalmetor.hobo.settings.SettingsActivity;

public class GatewaySplashScreen extends ConstraintLayout {
    private final Context context;
    public GatewaySplashScreen(Context context) {
        this(context,null);
    }
    public GatewaySplashScreen(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public GatewaySplashScreen(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.gateway_splash_screen,this);
        // The field is set before setupLinks so it is ready for the listeners, which read it only
        // when a view is clicked.
        this.context = context;
        setupLinks();
    }
    private void setupLinks(){
        findViewById(R.id.learn_more)
                .setOnClickListener(v -> openWebsite(context.getString(R.string.gateway_learn_more_website)));
        findViewById(R.id.account_setup).
                setOnClickListener(v -> openWebsite(context.getString(R.string.hobolink_setup_website)));
        findViewById(R.id.use_gateways_button)
                .setOnClickListener(v -> {
                    Intent settingsIntent = new Intent(context, SettingsActivity.class);
                    // TaskStackBuilder starts the intents as a single new task with settings at
                    // the bottom. Pressing back from HoboLinkActivity therefore lands on
                    // SettingsActivity, not on the screen holding this view.
                    settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    Intent hlIntent = new Intent(context, HoboLinkActivity.class);
                    // Marks HoboLinkActivity as opened from the use-gateways button.
                    hlIntent.putExtra("useMxGatewaysTapped",true);
                    TaskStackBuilder.create(context)
                            .addNextIntent(settingsIntent)
                            .addNextIntent(hlIntent)
                            .startActivities();

                });
    }

    private void openWebsite(String url){
        final Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        try {
            context.startActivity(i);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context.getApplicationContext(), context.getString(R.string.no_web_app),
            Toast.LENGTH_SHORT).show();
        }
    }
}
