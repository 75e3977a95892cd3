/*
 * Shows a log file in a list, one row per line that has text. refreshContents reads the whole file
 * into a new list and then swaps it in. The adapter methods and getView all read whichever list is
 * current, so a reload never changes a list that is already being read.
 */
package com.dalmetor.hobo.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.dalmetor.hobo.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FileLogContentsAdapter extends BaseAdapter implements LogContentsAdapter {
    private static final Logger LOG = LoggerFactory.getLogger(FileLogContentsAdapter.class);

    private final File logFile;
    private final LayoutInflater inflater;
    private final Context context;
    /**
     * The list is replaced as a whole by refreshContents and never changed in place. It is
     * volatile so a list built on one thread is seen by another. It starts empty, so getCount
     * returns 0 until the first refresh.
     */
    private volatile List<String> lines = new ArrayList<>();

    @Inject
    public FileLogContentsAdapter(@Named("logFile") File logFile, Context context) {
        this.logFile = logFile;
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public void refreshContents() {
        List<String> newLines = new ArrayList<>();
        // Try-with-resources closes the reader whether the loop ends normally or by an
        // IOException.
        try (BufferedReader in = new BufferedReader(new FileReader(logFile))) {
            context.getString(R.string.empty);

            String curr = in.readLine();
            while (curr != null) {
                // Lines that are empty or hold only whitespace are skipped, so list positions
                // count only lines with text.
                if (!curr.trim().isEmpty()) {
                    newLines.add(curr);
                }

                curr = in.readLine();
            }
        } catch (IOException e) {
            LOG.error("Could not read log file", e);
        }

        lines = newLines;
    }

    @Override
    public int getCount() {
        return lines.size();
    }

    @Override
    public String getItem(int position) {
        return lines.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids do not stay with a line across refreshes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view;
        // A recycled row is reused as is, and only a new row is inflated from the layout.
        if (convertView == null) {
            view = (TextView) inflater.inflate(R.layout.log_line, parent, false);
        } else {
            view = (TextView) convertView;
        }

        view.setText(getItem(position));
        return view;
    }
}
