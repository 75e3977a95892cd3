/*
 * List adapter for log lines that can reload its contents on demand.
 */
package com.dalmetor.hobo.settings;

import android.widget.ListAdapter;

public interface LogContentsAdapter extends ListAdapter {
    void refreshContents();

    void notifyDataSetChanged();
}
