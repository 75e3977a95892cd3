package com.dalmetor.hobo.connected;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.google.inject.Inject;
import com.dalmetor.hobo.DeviceLaunchPropertyManager;
import com.dalmetor.hobo.HoboDevice;
import com.dalmetor.hobo.OnsetUtil;
import com.dalmetor.hobo.ParcelableHoboDevice;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.ReadoutStore;
import com.dalmetor.hobo.connect.Gatt;
import com.dalmetor.hobo.connect.NoopHoboConnectionListener;
import com.dalmetor.hobo.datafiles.ChartCreator;
import com.dalmetor.hobo.datafiles.LoggerData;
import com.dalmetor.hobo.device.config.LoggerLaunchProperties;
import com.dalmetor.hobo.settings.UserPreferences;
import com.rentavan.charts.ChartView;
import com.rentavan.charts.DateRange;
import com.rentavan.charts.ShinobiChart;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

/**
 * Screen shown while connected to a logger. Its dialog fragments cast getActivity() to this class,
 * so they must only be shown from here.
 */
public class ConnectedActivity extends IdleMonitoringActivity {
    private static final Logger LOG = LoggerFactory.getLogger(ConnectedActivity.class);

    /**
     * Bundle argument keys. Arguments survive fragment recreation, so the dialogs rebuild their
     * text from these.
     */
    private static final String BATTERY_PERCENTAGE = "battery_percentage";
    private static final String START_STOP_MESSAGE = "message";
    private static final String READOUT = "readout";
    private static final String POWER_RESET = "power_reset";

    @Inject private DeviceLaunchPropertyManager propManager;
    @Inject private UserPreferences prefManager;
    @Inject private ReadoutStore readoutStore;
    @Inject private ChartCreator chartCreator;

    @InjectExtra("device") private ParcelableHoboDevice hobo;
    private boolean isFavorite;

    @Inject private Gatt gattManager;

    @InjectView(R.id.device_label) private TextView label;

    private int batteryPercentage;
    private boolean storedRangeTime;
    private boolean loggedRangeTime;
    private String startRange;
    private String endRange;
    private boolean updatingFirmware;
    /**
     * Set by the first scan result whose address matches the logger after a firmware reboot. From
     * then on, later disconnects skip scanning and later scan results are ignored. Nothing in this
     * class sets it back to false.
     */
    private boolean mHasDetectedDeviceAfterNordicReboot = false;
    private final DFUScanCallback dfuScanCallback = new DFUScanCallback();

    /**
     * Every dialog here is non-cancelable, so it closes only through one of its buttons.
     */
    public static final class StopWarningDialog extends DialogFragment {
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final ConnectedActivity activity = (ConnectedActivity) getActivity();
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.startstop_stop_warning_title)
                    .setMessage(R.string.startstop_stop_warning_message)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            activity.performStartStopLoggingAction(0);
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .create();
            dialog.setCancelable(false);
            return dialog;
        }
    }

    /**
     * Stop passes 0, the same value StopWarningDialog's Yes passes. Pause passes 2. Cancel does
     * nothing.
     */
    public static final class StopPauseDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final ConnectedActivity activity = (ConnectedActivity) getActivity();
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.startstop_stoppause_warning_title)
                    .setMessage(R.string.startstop_stoppause_warning_message)
                    .setPositiveButton(R.string.startstop_stoppause_stop_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            activity.performStartStopLoggingAction(0);
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .setNeutralButton(R.string.startstop_stoppause_pause_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            activity.performStartStopLoggingAction(2);
                        }
                    })
                    .create();
            dialog.setCancelable(false);
            return dialog;
        }
    }

    public static final class ConfirmDialog extends DialogFragment {
        public static ConfirmDialog create(int batteryPercentage, boolean readout, boolean powerReset) {
            ConfirmDialog dialog = new ConfirmDialog();
            Bundle args = new Bundle();
            args.putInt(BATTERY_PERCENTAGE, batteryPercentage);
            args.putBoolean(READOUT, readout);
            args.putBoolean(POWER_RESET, powerReset);
            dialog.setArguments(args);
            return dialog;
        }
        /**
         * Text precedence: power reset wins over any battery state. Otherwise the 40% threshold
         * applies. For example, 35% with readout=false gives the combined readout and low battery
         * warning, 35% with readout=true gives the low battery readout warning, and 40% gives the
         * plain readout warning.
         */
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final ConnectedActivity activity = (ConnectedActivity) getActivity();
            int batteryPercentage = getArguments().getInt(BATTERY_PERCENTAGE);
            boolean readout = getArguments().getBoolean(READOUT);
            boolean powerReset = getArguments().getBoolean(POWER_RESET);
            // Only non-uber models get the extra readout_pwr_rst_non_uber text in the power reset
            // message.
            boolean uberLogger = OnsetUtil.isUberDevice(activity.hobo.getModelNumber());
            String s = powerReset ?
                    getString(R.string.readout_pwr_rst_base,
                            getString(!uberLogger ? R.string.readout_pwr_rst_non_uber : R.string.empty)) :
                    batteryPercentage < 40 && !readout ?
                            getString(R.string.readout_and_low_battery_warning) :
                                batteryPercentage < 40 ?
                                        getString(R.string.low_battery_readout_warning) :
                                            getString(R.string.readout_warning);
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.confirm_configure)
                    .setMessage(s)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            activity.startConfiguration();
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .create();
            dialog.setCancelable(false);
            return dialog;
        }
    }

    public static final class LowBatteryDialog extends DialogFragment {
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ConnectedActivity activity = (ConnectedActivity) getActivity();
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.low_battery_dialog_header)
                    .setMessage(R.string.low_battery_warning_message)
                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .create();
            dialog.setCancelable(false);
            return dialog;
        }
    }

    /**
     * Yes goes straight to readout instead of configuration.
     */
    public static final class ForceOffloadDialog extends DialogFragment {
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final ConnectedActivity activity = (ConnectedActivity) getActivity();
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.logger_config_error)
                    .setMessage(R.string.force_offload_msg)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    activity.startReadout();
                                }
                            }
                    )
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }
                    )
                    .create();
            dialog.setCancelable(false);
            return dialog;
        }
    }

    public static final class EmptyLoggerDialog extends DialogFragment {
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ConnectedActivity activity = (ConnectedActivity) getActivity();
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.empty_logger_title)
                    .setMessage(R.string.empty_logger_msg)
                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create();
            dialog.setCancelable(false);
            return dialog;
        }
    }

    public static final class StartStopPauseSuccessDialog extends DialogFragment {
        public static StartStopPauseSuccessDialog create (String message) {
            StartStopPauseSuccessDialog dialog = new StartStopPauseSuccessDialog();
            Bundle args = new Bundle();
            args.putString(START_STOP_MESSAGE, message);
            dialog.setArguments(args);
            return dialog;
        }
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String message = getArguments().getString(START_STOP_MESSAGE);
            ConnectedActivity activity = (ConnectedActivity) getActivity();
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.success)
                    .setMessage(message)
                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .create();
            dialog.setCancelable(false);
            return dialog;
        }
    }

    public static final class ChirpClearSucessDialog extends DialogFragment {
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ConnectedActivity activity = (ConnectedActivity) getActivity();
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.success)
                    .setMessage(R.string.clear_success)
                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).create();
            dialog.setCancelable(false);
            return dialog;
        }
    }

    public static final class UpdatePWFailureDialog extends DialogFragment {
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ConnectedActivity activity = (ConnectedActivity) getActivity();
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.error)
                    .setMessage(R.string.password_error)
                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).create();
            dialog.setCancelable(false);
            return dialog;
        }
    }

    /**
     * Listener used around a firmware update. While the gatt reports a reconnect after the
     * firmware reboot, each disconnect retries up to 3 times, 1 s apart. The disconnect after the
     * third retry ends the session. Otherwise it falls back to an LE scan for the logger.
     */
    private final class ReconnectToDFUDevice extends NoopHoboConnectionListener {

        private int failedAttempts = 0;

        @Override
        public void onDisconnect(HoboDevice device) {
            if ( gattManager.isReconnectFromFWReboot() ) {
                // failedAttempts counts retries. With the limit of 3, the 4th disconnect in a row
                // ends the session.
                if ( failedAttempts < 3 ) {
                    failedAttempts++;
                    try {
                        Thread.sleep(1000);
                        LOG.info("Attempting connection again");
                        // The 1 s sleep blocks the thread that delivered this callback before
                        // reconnecting.
                        gattManager.reconnectToHoboAfterFirmwareReboot();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    LOG.info("Could not reconnect to logger after FW update");
                    foregroundEndSession(IdleMonitoringActivity.DisconnectReason.LOST_CONNECTION);
                }
            }else {
                if ( mHasDetectedDeviceAfterNordicReboot ) {
                    getLogger().info("Already detected device once since firmware reboot, skipping");
                } else {
                    // Resets the retry count so a later reconnect phase gets all 3 attempts again.
                    failedAttempts = 0;
                    // The scan is started from the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getLogger().info("Starting LE Scan");
                            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                            btAdapter.startLeScan(dfuScanCallback);
                        }
                    });
                }
            }
        }

        /**
         * A connection failure ends the session only while a firmware update is in progress.
         * Otherwise it is ignored.
         */
        @Override
        public void onFailure(HoboDevice device) {
            if ( updatingFirmware) {
                LOG.debug("Failure while performing RADIO update, connection failure triggered.");
                foregroundEndSession(DisconnectReason.LOST_CONNECTION);
            }
        }
    }

    /**
     * Matches scan results by address against the "device" extra this activity was started with.
     * Only the first match triggers connectToDFUDevice.
     */
    private final class DFUScanCallback implements BluetoothAdapter.LeScanCallback {
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if ( mHasDetectedDeviceAfterNordicReboot ) {
                getLogger().info("onLeScan has already been stopped.  Ignoring additional results.");
            } else {
                ParcelableHoboDevice hobo = (ParcelableHoboDevice) getIntent().getExtras().getParcelable("device");
                getLogger().info("onLeScan " + device.getAddress() + " <?> " + hobo.getAddress());

                // The flag is set before connecting, so any further results are dropped.
                if ( device.getAddress().equals(hobo.getAddress()) ) {
                    mHasDetectedDeviceAfterNordicReboot = true;
                    connectToDFUDevice();
                }
            }
        }
    }

    /**
     * Sizes one mini chart, draws it and requests a snapshot. The file is written in
     * MiniGraphSnapshotListener.
     */
    public class CreateMiniGraph implements Runnable {
        final ChartView chartView;
        final LoggerData chartData;
        final Activity parentActivity;
        final DateTime readoutDateTime;
        final boolean drawPortrait;

        public CreateMiniGraph(ChartView chartView, LoggerData chartData, Activity parentActivity, DateTime readoutDateTime, boolean drawPortrait){
            this.chartView = chartView;
            this.chartData = chartData;
            this.parentActivity = parentActivity;
            this.readoutDateTime = readoutDateTime;
            this.drawPortrait = drawPortrait;
        }

        public void run() {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width;
            int height;
            // Height is always half the shorter screen side. Width is the shorter side for a
            // portrait image and the longer side for a landscape one. For example, on 1080x1920 in
            // either orientation, height is 540, and width is 1080 for portrait or 1920 for
            // landscape.
            if (OnsetUtil.isPortrait(parentActivity)){
                height = size.x / 2;
                if (drawPortrait)
                    width = size.x;
                else
                    width = size.y;
            } else {
                height = size.y / 2;
                if (drawPortrait)
                    width = size.y;
                else
                    width = size.x;
            }

            //Change inner linear layout parameters to expand past static height constraint when new graphs are added
            View ll = findViewById(R.id.connected_activity_inner_layout);
            // Pins the inner layout to its current measured height so that growing the outer
            // layout does not stretch it.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ll.getLayoutParams();
            params.height = ll.getMeasuredHeight();
            ll.setLayoutParams(params);

            View l = findViewById(R.id.connected_activity_layout);
            FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams) l.getLayoutParams();
            // MATCH_PARENT and WRAP_CONTENT are negative, so they also pass this check. A single
            // growth by 10 chart heights (5400 px at 540 each) normally lifts the height above the
            // screen height, so later charts do not grow it again.
            if (params2.height <= size.y){
                params2.height =  l.getHeight() + (height * 10);
            }
            l.setLayoutParams(params2);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
            // A landscape chart is pushed down by one chart height.
            if (!drawPortrait)
                lp.topMargin = height;
            chartView.setLayoutParams(lp);

            boolean alarmOccured = chartCreator.hasAlarms(chartData);
            ShinobiChart sc = chartView.getShinobiChart();
            sc.setOnSnapshotDoneListener(new MiniGraphSnapshotListener(chartView, readoutDateTime, alarmOccured, isFavorite, drawPortrait, parentActivity));

            ParcelableHoboDevice hobo = (ParcelableHoboDevice) getIntent().getExtras().getParcelable("device");
            LoggerLaunchProperties props = propManager.getLaunchProperties(hobo.getSerialNumber());
            String labelString;
            // When the label is just the serial number, it is shown as "(SN 12345)" instead.
            if (props.getLoggerLabel().equals(hobo.getSerialNumber())) {
                labelString = String.format("(SN %s)", hobo.getSerialNumber());
            } else {
                labelString = props.getLoggerLabel();
            }
            chartCreator.createMiniChartFromData(sc, chartData, labelString, parentActivity, hobo.getSerialNumber());

            try {
                Thread.sleep(100);
            } catch (Exception e) { /* do nothing */ }
            chartView.setVisibility(View.VISIBLE);
            // Only the first chart's displayed x range is kept. Every later chart reuses those
            // start and end strings.
            if (!loggedRangeTime) {
                loggedRangeTime = true;
                startRange = chartCreator.getRangeStringForDB( (DateRange) sc.getXAxis().getCurrentDisplayedRange(), true);
                endRange = chartCreator.getRangeStringForDB( (DateRange) sc.getXAxis().getCurrentDisplayedRange(), false);
            }
            // The snapshot is requested last, so startRange and endRange are already set when
            // onSnapshotDone reads them.
            chartView.getShinobiChart().redrawChart();
            chartView.getShinobiChart().requestSnapshot();
        }
    }

    /**
     * Writes the chart snapshot as a PNG, records the readout once, then hides the chart.
     * isFavorite is the value captured when the listener was created, not read later.
     */
    public class MiniGraphSnapshotListener implements ShinobiChart.OnSnapshotDoneListener {
        private final DateTime readoutDateTime;
        private final boolean alarmOccured;
        private final boolean isFavorite;
        private final boolean drawPortrait;
        private final ChartView chartView;
        private final Activity parentActivity;

        public MiniGraphSnapshotListener(ChartView chartView, DateTime readoutDateTime, boolean alarmOccurred, boolean favorite, boolean drawPortrait, Activity parentActivity) {
            this.readoutDateTime = readoutDateTime;
            alarmOccured = alarmOccurred;
            isFavorite = favorite;
            this.drawPortrait = drawPortrait;
            this.chartView = chartView;
            this.parentActivity = parentActivity;
        }

        @Override
        public void onSnapshotDone(Bitmap image) {
            // Canvas needs a mutable bitmap, and only an image that gets an overlay is wrapped in
            // one.
            if(isFavorite || alarmOccured) {
                Canvas canvas = new Canvas(image);
                if(isFavorite) {
                    Bitmap starImage =  BitmapFactory.decodeResource(getResources(), R.drawable.star);
                    Matrix matrix = new Matrix();
                    // Icons are drawn at half size. With a 64 px icon scaled to 32 px, the star
                    // lands at (16, 16) and the alarm icon at (64, 16), so they sit side by side
                    // near the top-left.
                    matrix.postScale(0.5f, 0.5f);
                    Bitmap starImageScaled = Bitmap.createBitmap(starImage, 0, 0, starImage.getWidth(), starImage.getHeight(), matrix, true);
                    starImage.recycle();
                    canvas.drawBitmap(starImageScaled, starImageScaled.getWidth() / 2, starImageScaled.getHeight() / 2, null);
                }
                if(alarmOccured) {
                    Bitmap alarmImage =  BitmapFactory.decodeResource(getResources(), R.drawable.clear_alarms);
                    Matrix matrix = new Matrix();
                    matrix.postScale(0.5f, 0.5f);
                    Bitmap alarmImageScaled = Bitmap.createBitmap(alarmImage, 0, 0, alarmImage.getWidth(), alarmImage.getHeight(), matrix, true);
                    alarmImage.recycle();
                    canvas.drawBitmap(alarmImageScaled, 2 * alarmImageScaled.getWidth(), alarmImageScaled.getHeight() / 2, null);
                }
                canvas.save();
            }

            ParcelableHoboDevice hobo = (ParcelableHoboDevice) getIntent().getExtras().getParcelable("device");
            LoggerLaunchProperties props = propManager.getLaunchProperties(hobo.getSerialNumber());
            String imageName = OnsetUtil.getFilename(props);
            String readoutString = OnsetUtil.getFormattedDate(readoutDateTime, props.getTimeZoneOffset());
            // File name is "<filename from props> <formatted readout date>.png". Its date uses the
            // logger's time zone offset.
            String fileName = String.format("%s %s.png", imageName, readoutString);
            String directoryName;
            if (drawPortrait) {
                directoryName = getString(R.string.png_portrait_directory);
            } else {
                directoryName = getString(R.string.png_landscape_directory);
            }
            // Portrait and landscape snapshots go to separate directories under the app's files
            // dir. mkdir just returns false if the directory already exists.
            File dir = new File(getApplicationContext().getFilesDir(), directoryName);
            dir.mkdir();
            File myPNG = new File(dir, fileName);
            try {
                OutputStream r = new FileOutputStream(myPNG);
                // PNG is lossless, so the quality value 80 has no effect.
                image.compress(Bitmap.CompressFormat.PNG, 80, r);
                r.close();
            } catch (IOException ex) {
                // ignored
            }
            // One readout row per activity. It carries the first snapshot's file name, the stored
            // range strings, the preferred time zone and the device default time zone.
            if (!storedRangeTime) {
                readoutStore.saveMiniGraphReadout(fileName, startRange, endRange, prefManager.getTimeZoneSelection(), TimeZone.getDefault().getID());
                storedRangeTime = true;
            }
            chartView.setVisibility(View.INVISIBLE);
            // Re-adding the chart with its own params moves it to the end of the layout's
            // children.
            LinearLayout linLayout = (LinearLayout) parentActivity.findViewById(R.id.connected_activity_layout);
            LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) chartView.getLayoutParams();
            linLayout.removeView(chartView);
            linLayout.addView(chartView, lp2);
        }
    }
}
