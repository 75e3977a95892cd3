/*
 * Shows a log file as a list and lets the user email it. On every resume and every
 * pull-to-refresh, a new background task has the injected adapter reload its contents while the
 * refresh indicator spins. It then notifies the list on the main thread; onPause cancels the
 * latest unfinished task. A custom action bar carries a back button and a share action that
 * attaches the log file's URI, taken from the injected locator.
 */
package com.dalmetor.hobo.settings;

import android.app.ActionBar;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.dalmetor.hobo.R;

import java.lang.ref.WeakReference;

import roboguice.activity.RoboActivity;
import roboguice.inject.InjectView;

public final class ViewLog extends RoboActivity {

    /**
     * Static, so the task holds no hidden reference to the activity; the refresh layout is held
     * weakly so a task outliving the screen does not keep the view alive, which is why each use
     * checks for null.
     */
    private static final class AsyncFileLoad extends AsyncTask<Void, Void, Void> {

        private final LogContentsAdapter adapter;
        private final WeakReference<SwipeRefreshLayout> swipeContainer;

        private AsyncFileLoad(LogContentsAdapter adapter, SwipeRefreshLayout swipeContainer) {
            this.adapter = adapter;
            this.swipeContainer = new WeakReference<>(swipeContainer);
        }

        @Override
        protected void onPreExecute() {

            SwipeRefreshLayout swipeRefreshLayout = swipeContainer.get();
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(true);
            }
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            // Runs on a worker thread, so the reload must not touch views; the list is told of the
            // change only in onPostExecute.
            adapter.refreshContents();

            return null;
        }

        /**
         * Runs on the main thread only after a load completes; AsyncTask skips it for a cancelled
         * task, so a cancelled load does not notify the list.
         */
        @Override
        protected void onPostExecute(Void result) {

            SwipeRefreshLayout swipeRefreshLayout = swipeContainer.get();
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(false);
            }
            adapter.notifyDataSetChanged();
        }
    }

    @InjectView(R.id.log_file_lines)
    private ListView logFileLines;

    @Inject
    private LogFileLocator locator;

    @Inject
    private LogContentsAdapter adapter;

    @InjectView(R.id.swipe_container)
    private SwipeRefreshLayout swipeContainer;

    private AsyncFileLoad asyncLoad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.view_log_file);

        // Inflated with no parent because setCustomView below attaches it to the action bar.
        ViewGroup actionBar = (ViewGroup) getLayoutInflater().inflate(R.layout.default_hobo_action_bar, null);

        TextView backButton = (TextView) actionBar.findViewById(R.id.back_button_text);
        backButton.setText(R.string.settings);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewLog.this.onBackPressed();
            }
        });

        TextView title = (TextView) actionBar.findViewById(R.id.activity_title);
        title.setText(R.string.console);

        TextView saveAndValidate = (TextView) actionBar.findViewById(R.id.menu_action);
        saveAndValidate.setText(R.string.share);
        saveAndValidate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                // Attaches the log file by the URI the locator creates; the message/rfc822 type
                // steers the chooser toward email apps.
                i.putExtra(Intent.EXTRA_STREAM, locator.createUriForLogFile());
                i.setType("message/rfc822");
                i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{getString(R.string.support_email_address)});
                i.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.troubleshooting_subject));

                startActivity(i);
            }
        });

        // Passing only the custom-view flag clears the other display options, so home-as-up is
        // turned back on afterwards.
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setCustomView(actionBar);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        logFileLines.setAdapter(adapter);

        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A new task each time, since an AsyncTask instance can execute only once.
                asyncLoad = new AsyncFileLoad(adapter, swipeContainer);
                asyncLoad.execute();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean menuHandled;
        switch (item.getItemId()) {
            // The home item behaves like the custom back button.
            case android.R.id.home:
                this.onBackPressed();
                menuHandled = true;
                break;
            default:
                menuHandled = super.onOptionsItemSelected(item);
        }

        return menuHandled;
    }

    @Override
    protected void onResume() {
        super.onResume();

        asyncLoad = new AsyncFileLoad(adapter, swipeContainer);
        asyncLoad.execute();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cancels only a pending or running task, and true lets its worker thread be interrupted;
        // only the task last stored in asyncLoad is checked.
        if (asyncLoad != null && asyncLoad.getStatus() != AsyncTask.Status.FINISHED) {
            asyncLoad.cancel(true);
        }
    }
}
