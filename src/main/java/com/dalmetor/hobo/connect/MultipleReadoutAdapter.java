/*
 * Rows are built in getView from four sources: the label from DeviceStore, the saved file name
 * from ReadoutStore, the status from the shared map and the percentage from the adapter's own
 * progress map. The activity drives the rows only through setStatus, updateProgress and
 * setCancelListener, and each of these calls notifyDataSetChanged so every visible row is redrawn
 * from the maps. Positions follow the order of the list given to the constructor. Progress lives
 * only here and is never cleared, but the bar is hidden outside READING.
 */
package com.dalmetor.hobo.connect;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalmetor.hobo.DeviceStore;
import com.dalmetor.hobo.HoboDevice;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.ReadoutStore;
import com.dalmetor.hobo.connect.MultipleReadoutActivity.PostReadoutAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One row per logger of a multiple readout: name, serial, status, download progress and a cancel
 * button while that logger is being read. Statuses are kept in the map handed to the constructor,
 * so the activity reads back what setStatus wrote.
 */
public class MultipleReadoutAdapter extends BaseAdapter {

    /**
     * The names are saved in the activity's instance state, so they must not change.
     */
    public enum ReadoutStatus {
        /**
         * getView shows the cancel button only for PREPARING and READING, and the progress bar
         * only for READING.
         */
        WAITING,
        PREPARING,
        READING,
        /**
         * A DONE row shows the most recent saved readout file in place of the serial, and its text
         * depends on the post-readout action.
         */
        DONE,
        CANCELLING,
        CANCELLED,
        CANCELLED_ATUTHENTICATION,
        ERROR_CONNECTION,
        ERROR_HEADER,
        EMPTY_LOGGER,
        FAILED_RELAUNCH
    }

    /**
     * The list is copied, so later changes to the caller's list leave the rows and their positions
     * unchanged.
     */
    private final List<HoboDevice> devices;
    private final PostReadoutAction postReadoutAction;
    private final Activity context;
    private final DeviceStore deviceStore;
    private final ReadoutStore readoutStore;
    /**
     * This is the caller's own map, not a copy, so writes here and in the activity are seen by
     * both.
     */
    private final Map<HoboDevice, ReadoutStatus> statuses;
    /**
     * Download percentage per device, 0 to 100.
     */
    private final Map<HoboDevice, Integer> progress = new HashMap<HoboDevice, Integer>();
    /**
     * Null until setCancelListener runs; rows drawn before that get no click listener on their
     * button.
     */
    private View.OnClickListener cancelListener;

    public MultipleReadoutAdapter(List<? extends HoboDevice> devices, PostReadoutAction postReadoutAction, Activity context,
                                  DeviceStore deviceStore, ReadoutStore readoutStore, Map<HoboDevice, ReadoutStatus> statuses) {
        this.devices = new ArrayList<HoboDevice>(devices);
        this.postReadoutAction = postReadoutAction;
        this.context = context;
        this.deviceStore = deviceStore;
        this.readoutStore = readoutStore;
        this.statuses = statuses;
    }

    /**
     * The listener behind every row's cancel button. It cancels the logger being read, which is the
     * only row that shows the button.
     */
    public void setCancelListener(View.OnClickListener cancelListener) {
        this.cancelListener = cancelListener;
        // Rows already on screen are redrawn so their button picks up the new listener.
        notifyDataSetChanged();
    }

    public ReadoutStatus getStatus(HoboDevice device) {
        // Null for a device that never had a status set.
        return statuses.get(device);
    }

    public void setStatus(HoboDevice device, ReadoutStatus status) {
        statuses.put(device, status);
        notifyDataSetChanged();
    }

    public void updateProgress(HoboDevice device, int percentage) {
        progress.put(device, percentage);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public HoboDevice getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids are not stable if the list order changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result;
        // A recycled cell is reused; only a missing one is inflated.
        if (convertView == null) {
            result = LayoutInflater.from(context).inflate(R.layout.multiple_readout_cell, parent, false);
        } else {
            result = convertView;
        }

        HoboDevice device = getItem(position);
        ReadoutStatus status = getStatus(device);

        TextView label = (TextView) result.findViewById(R.id.readout_device_label);
        TextView serial = (TextView) result.findViewById(R.id.readout_device_serial);
        TextView statusText = (TextView) result.findViewById(R.id.readout_status);
        ProgressBar progressBar = (ProgressBar) result.findViewById(R.id.readout_progress);
        View cancel = result.findViewById(R.id.readout_cancel_button);

        deviceStore.open();
        String storeLabel = deviceStore.getLabel(device);
        // An empty label or one equal to the serial shows the formatted serial, e.g. a stored
        // label "10012345" on logger 10012345 is shown through serial_number_format.
        label.setText(storeLabel.isEmpty() || storeLabel.equals(device.getSerialNumber())
                ? String.format(context.getString(R.string.serial_number_format), device.getSerialNumber())
                : storeLabel);

        // A finished row names the file the readout was saved to.
        String file = status == ReadoutStatus.DONE ? readoutStore.getMostRecentReadoutForSerial(device.getSerialNumber()) : null;
        // Falls back to the serial when the status is not DONE or the store has no file for the
        // serial.
        serial.setText(file != null ? file : device.getSerialNumber());
        statusText.setText(getStatusText(status));

        Integer percentage = progress.get(device);
        // A device with no progress reported yet starts the bar at 0.
        progressBar.setProgress(percentage == null ? 0 : percentage);
        progressBar.setVisibility(status == ReadoutStatus.READING ? View.VISIBLE : View.GONE);

        // Every row is set explicitly, because a recycled cell may still show an old button.
        boolean cancellable = status == ReadoutStatus.PREPARING || status == ReadoutStatus.READING;
        cancel.setVisibility(cancellable ? View.VISIBLE : View.GONE);
        // A null listener is set on rows that cannot cancel, so a recycled cell keeps no listener
        // from an earlier row.
        cancel.setOnClickListener(cancellable ? cancelListener : null);

        return result;
    }

    private String getStatusText(ReadoutStatus status) {
        int text;
        switch (status) {
            case PREPARING:
                text = R.string.multiple_readout_preparing;
                break;
            case READING:
                text = R.string.multiple_readout_reading;
                break;
            case DONE:
                // STOP picks the stopped text and RESTART the restarted text; any other action
                // gives the plain done text.
                text = postReadoutAction == PostReadoutAction.STOP ? R.string.multiple_readout_done_stopped
                        : postReadoutAction == PostReadoutAction.RESTART ? R.string.multiple_readout_done_restarted
                        : R.string.multiple_readout_done;
                break;
            case CANCELLING:
                text = R.string.cancelling;
                break;
            case CANCELLED:
                text = R.string.multiple_readout_cancelled;
                break;
            case CANCELLED_ATUTHENTICATION:
                text = R.string.multiple_readout_cancelled_password;
                break;
            case ERROR_CONNECTION:
                text = R.string.multiple_readout_error_connection;
                break;
            case ERROR_HEADER:
                text = R.string.multiple_readout_error_header;
                break;
            case EMPTY_LOGGER:
                text = R.string.multiple_readout_empty;
                break;
            case FAILED_RELAUNCH:
                text = R.string.multiple_readout_failed_relaunch;
                break;
            case WAITING:
            // WAITING shares the fallback branch with any status not listed above.
            default:
                text = R.string.multiple_readout_waiting;
                break;
        }
        return context.getString(text);
    }
}
