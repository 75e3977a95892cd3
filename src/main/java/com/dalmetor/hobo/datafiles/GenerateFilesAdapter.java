/*
 * Backs a list of data files being converted to one format, one row per file name. The caller
 * changes rows through setStatus, updateProgress and setCancelListener; each writes its state and
 * calls notifyDataSetChanged, so getView redraws every row from that state. Statuses live in the
 * map the activity passes in and shares, while percentages stay in this adapter. A file missing
 * from the status map is drawn as WAITING.
 */
package com.dalmetor.hobo.datafiles;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalmetor.hobo.R;
import com.dalmetor.hobo.ReadoutStore;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import java8.util.Optional;

/**
 * One row per data file being converted: the readout's title, the state of its conversion (a
 * progress bar and percentage while generating) and a cancel button while it generates.
 */
public final class GenerateFilesAdapter extends BaseAdapter {

    /**
     * Saved by name in the activity's state, so names must stay as they are.
     */
    public enum ConversionStatus {
        WAITING, GENERATING, CANCELLING, CANCELLED, DONE, ERROR
    }

    /**
     * Row order is the order of this list; getItem indexes it directly and getItemId returns the
     * position, so ids follow positions, not files.
     */
    private final List<String> files;
    private final Activity context;
    private final ReadoutStore readoutStore;
    private final Format format;
    /** The activity's own map: it reads the statuses set here back. */
    private final HashMap<String, ConversionStatus> fileStatus;
    /**
     * Percent per file name, read only while that file is GENERATING. A missing entry shows as 0.
     */
    private final HashMap<String, Integer> progress = new HashMap<>();
    /**
     * Stays null until setCancelListener is called; until then the visible cancel button gets no
     * listener.
     */
    private View.OnClickListener cancelListener;

    public GenerateFilesAdapter(List<String> files, Activity context, ReadoutStore readoutStore,
                                Format format, HashMap<String, ConversionStatus> fileStatus) {
        this.files = files;
        this.context = context;
        this.readoutStore = readoutStore;
        this.format = format;
        this.fileStatus = fileStatus;
    }

    /**
     * The listener of the cancel button, which only the row being generated shows.
     */
    public void setCancelListener(View.OnClickListener cancelListener) {
        this.cancelListener = cancelListener;
        notifyDataSetChanged();
    }

    /**
     * @param percent 0 to 100
     */
    public void updateProgress(String file, int percent) {
        progress.put(file, percent);
        notifyDataSetChanged();
    }

    public void setStatus(String file, ConversionStatus status) {
        fileStatus.put(file, status);
        // A file set to GENERATING again, such as after a retry, starts its bar at 0 instead of
        // its last percent.
        if (status == ConversionStatus.GENERATING) {
            progress.put(file, 0);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public String getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(context).inflate(R.layout.generate_file_item, parent, false);
        }
        ImageView icon = (ImageView) row.findViewById(R.id.generate_file_icon);
        TextView name = (TextView) row.findViewById(R.id.generate_file_name);
        TextView statusText = (TextView) row.findViewById(R.id.generate_file_status);
        ProgressBar progressBar = (ProgressBar) row.findViewById(R.id.generate_file_progress);
        View cancel = row.findViewById(R.id.generate_file_cancel);

        final String file = getItem(position);
        icon.setImageResource(getIconResource());
        // The readout's title; a file without metadata shows its file name.
        Optional<ReadoutMetaData> metaData = readoutStore.findReadoutMetaData(file);
        name.setText(metaData.isPresent() ? metaData.get().readoutTitle() : file);

        // Files the conversion has not reached yet have no entry in the shared map, so they show
        // the waiting text.
        ConversionStatus status = fileStatus.get(file);
        if (status == null) {
            status = ConversionStatus.WAITING;
        }
        boolean generating = status == ConversionStatus.GENERATING;
        progressBar.setVisibility(generating ? View.VISIBLE : View.GONE);
        cancel.setVisibility(generating ? View.VISIBLE : View.GONE);
        // Rows are reused through convertView. Clearing the listener on rows that are not
        // generating stops a recycled row from keeping the cancel action of the file it showed
        // before.
        cancel.setOnClickListener(generating ? cancelListener : null);
        if (generating) {
            Integer percent = progress.get(file);
            // The value is clamped to 0..100 before it reaches the bar and the text. For example,
            // 130 shows as "100%", -5 as "0%", and no entry as "0%".
            int value = percent == null ? 0 : Math.max(0, Math.min(100, percent));
            progressBar.setMax(100);
            progressBar.setProgress(value);
            statusText.setText(String.format(Locale.getDefault(), "%d%%", value));
        } else {
            statusText.setText(getStatusResource(status));
        }
        return row;
    }

    /**
     * HOBO and CONFIG both fall to the default readout icon. Both image formats share one icon.
     */
    private int getIconResource() {
        switch (format) {
            case CSV:
                return R.drawable.csv;
            case TEXT:
                return R.drawable.txt;
            case XLSX:
                return R.drawable.xlsx;
            case Image:
            case ImagePrint:
                return R.drawable.image;
            default:
                return R.drawable.hobo;
        }
    }

    /**
     * WAITING falls to the default. GENERATING never gets here, because getView shows the
     * percentage for it instead.
     */
    private static int getStatusResource(ConversionStatus status) {
        switch (status) {
            case CANCELLING:
                return R.string.cancelling;
            case CANCELLED:
                return R.string.canceled;
            case DONE:
                return R.string.done;
            case ERROR:
                return R.string.error;
            default:
                return R.string.waiting;
        }
    }
}
