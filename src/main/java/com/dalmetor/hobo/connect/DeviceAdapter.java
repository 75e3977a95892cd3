package com.dalmetor.hobo.connect;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmetor.hobo.Advertisement;
import com.dalmetor.hobo.DeviceAdvertisementManager;
import com.dalmetor.hobo.DeviceStore;
import com.dalmetor.hobo.GatewayAdvertisement;
import com.dalmetor.hobo.HoboDevice;
import com.dalmetor.hobo.LoggerAdvertisement;
import com.dalmetor.hobo.ParcelableHoboDevice;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.settings.UserPreferences;

import java8.util.Optional;

/**
 * Base of the device lists. Subclasses lay out the rows and map positions to devices through
 * getItem; device rows (loggers from hobo_list_cell, gateways from hobo_gateway_cell) are bound
 * here by bindView. A device that is not inactive counts as in range: tapping it connects through
 * the hosting activity, which must implement Connector; tapping one out of range explains why it
 * cannot be reached.
 */
public abstract class DeviceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements BluetoothEnabledAdapter {

    /**
     * Scaled signal strength to bar image. Levels 5 and 6 share the five-bar image; a level with
     * no entry shows no bars.
     */
    private static final SparseIntArray signalLevels = new SparseIntArray(7);

    static {
        signalLevels.put(0, R.drawable.bt_no_bars);
        signalLevels.put(1, R.drawable.bt_one_bar);
        signalLevels.put(2, R.drawable.bt_two_bars);
        signalLevels.put(3, R.drawable.bt_three_bars);
        signalLevels.put(4, R.drawable.bt_four_bars);
        signalLevels.put(5, R.drawable.bt_five_bars);
        signalLevels.put(6, R.drawable.bt_five_bars);
    }

    protected final Activity context;
    protected final DeviceAdvertisementManager adManager;
    protected final DeviceStore store;
    protected final UserPreferences prefManager;
    protected boolean bluetoothDisabled;
    /**
     * Set while a BLE sweep runs; the empty row says it is searching.
     */
    protected volatile boolean scanning;

    public DeviceAdapter(Activity context, DeviceAdvertisementManager adManager, DeviceStore store, UserPreferences prefManager) {
        this.context = context;
        this.adManager = adManager;
        this.store = store;
        this.prefManager = prefManager;
    }

    /**
     * The device shown at a position, or empty for header, group and empty rows.
     */
    public abstract Optional<HoboDevice> getItem(int position);

    /**
     * Whether the list shows loggers or gateways, as saved in the preferences.
     */
    public Advertisement.AdvertisementType getListType() {
        return prefManager.deviceListSelection();
    }

    /**
     * Redraws the whole list. Callers on the scan and poller threads are moved to the main thread.
     */
    @Override
    public void dataChanged() {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public void setScanning(boolean scanning) {
        this.scanning = scanning;
        dataChanged();
    }

    /**
     * Binds a logger or gateway row. The position must hold a device.
     */
    protected void bindView(RecyclerView.ViewHolder holder, int position) {
        final HoboDevice device = getItem(position).get();
        if (holder instanceof LoggerViewHolder) {
            final LoggerViewHolder logger = (LoggerViewHolder) holder;
            bindRow(logger.itemView, device, logger.label, logger.serial, logger.model, logger.lockStatus,
                    logger.favoriteStatus, logger.signalStrength, logger.status);
            // A logger in range whose advertisement reports an alarm shows the alarm icon.
            final Advertisement advertisement = adManager.getAdvertisement(device);
            logger.alarmStatus.setVisibility(isInRange(device) && advertisement instanceof LoggerAdvertisement
                    && ((LoggerAdvertisement) advertisement).isDeviceAlarming() ? View.VISIBLE : View.GONE);
            logger.info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Intent deviceInfo = new Intent(context, DeviceInfoActivity.class);
                    deviceInfo.putExtra("device", ParcelableHoboDevice.create(device));
                    context.startActivity(deviceInfo);
                    context.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            });
        } else if (holder instanceof GatewayViewHolder) {
            final GatewayViewHolder gateway = (GatewayViewHolder) holder;
            bindRow(gateway.itemView, device, gateway.label, gateway.serial, gateway.model, gateway.lockStatus,
                    gateway.favoriteStatus, gateway.signalStrength, gateway.status);
            final Advertisement advertisement = adManager.getAdvertisement(device);
            if (advertisement instanceof GatewayAdvertisement && isInRange(device)) {
                gateway.networkStatus.setVisibility(View.VISIBLE);
                gateway.networkStatus.setImageResource(((GatewayAdvertisement) advertisement).networkState().imageResource());
            } else {
                gateway.networkStatus.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void bindRow(View itemView, final HoboDevice device, TextView label, TextView serial, TextView model,
                         ImageView lockStatus, ImageView favoriteStatus, ImageView signalStrength, TextView status) {
        final boolean inRange = isInRange(device);
        final String name = getDisplayName(device);
        // The advertisement is missing for a device not seen since the app started.
        final Advertisement advertisement = adManager.getAdvertisement(device);

        label.setText(name);
        serial.setText(device.getSerialNumber());
        model.setText(device.getModelNumber());
        // The row keeps the device first listed; its state is the one its latest advertisement reports.
        status.setText(!inRange ? context.getString(R.string.not_in_range_title)
                : advertisement != null ? advertisement.getStatus(context) : device.getDeviceStatus(context));
        final int textColor = ContextCompat.getColor(context, inRange ? R.color.active_device : R.color.inactive_device);
        status.setTextColor(textColor);

        final boolean locked = advertisement != null ? advertisement.isDeviceLocked() : device.getLastKnownLockStatus();
        lockStatus.setImageResource(locked ? R.drawable.locked : R.drawable.unlocked);

        store.open();
        favoriteStatus.setVisibility(store.getFavoriteFlag(device) ? View.VISIBLE : View.INVISIBLE);
        favoriteStatus.setImageResource(R.drawable.star);

        signalStrength.setImageResource(inRange && advertisement != null
                ? signalLevels.get(advertisement.getDeviceScaledSignalStrength(), R.drawable.bt_no_bars)
                : R.drawable.bt_no_bars);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInRange(device)) {
                    ((Connector) context).connectTo(device);
                } else {
                    HoboConnectFragment.InactiveDeviceDialog.create(name)
                            .show(context.getFragmentManager(), "inactive_device_dialog");
                }
            }
        });
    }

    /**
     * The stored label, or the formatted serial number when the label is empty or repeats the
     * serial.
     */
    private String getDisplayName(HoboDevice device) {
        store.open();
        final String storeLabel = store.getLabel(device);
        return storeLabel.isEmpty() || storeLabel.equals(device.getSerialNumber())
                ? String.format(context.getString(R.string.serial_number_format), device.getSerialNumber())
                : storeLabel;
    }

    /**
     * Inactive devices missed two sweeps in a row (or Bluetooth is off); an UNKNOWN device missed
     * only the last one and is still tried.
     */
    private boolean isInRange(HoboDevice device) {
        return !bluetoothDisabled && device.getState() != HoboDevice.State.INACTIVE;
    }

    /**
     * One logger row of hobo_list_cell.
     */
    protected class LoggerViewHolder extends RecyclerView.ViewHolder {
        protected final TextView label;
        protected final TextView serial;
        protected final TextView model;
        protected final ImageView lockStatus;
        protected final ImageView favoriteStatus;
        protected final ImageView signalStrength;
        protected final TextView status;
        protected final View info;
        protected final View alarmStatus;

        public LoggerViewHolder(View itemView) {
            super(itemView);
            label = (TextView) itemView.findViewById(R.id.device_label);
            serial = (TextView) itemView.findViewById(R.id.device_serial);
            model = (TextView) itemView.findViewById(R.id.device_model);
            lockStatus = (ImageView) itemView.findViewById(R.id.device_lock_status);
            favoriteStatus = (ImageView) itemView.findViewById(R.id.device_favorite_status);
            signalStrength = (ImageView) itemView.findViewById(R.id.device_signal_strength);
            status = (TextView) itemView.findViewById(R.id.device_status);
            info = itemView.findViewById(R.id.device_info_button);
            alarmStatus = itemView.findViewById(R.id.device_alarm_status);
        }
    }

    /**
     * The single row of active_empty, shown in place of devices when none are listed. Its root is
     * the TextView.
     */
    protected class EmptyViewHolder extends RecyclerView.ViewHolder {
        private final TextView message;

        public EmptyViewHolder(View itemView) {
            super(itemView);
            message = (TextView) itemView;
        }

        public void bind() {
            if (bluetoothDisabled) {
                message.setText(R.string.device_list_bluetooth_off);
            } else if (scanning) {
                message.setText(R.string.device_list_searching);
            } else {
                message.setText(getListType() == Advertisement.AdvertisementType.GATEWAY
                        ? R.string.device_list_no_gateways : R.string.device_list_no_loggers);
            }
        }
    }
}
