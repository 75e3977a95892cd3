/*
 * Reads out a queue of selected loggers one after another over Bluetooth, then can convert the
 * saved files and share them. startNextReadout advances through the queue and connects to each
 * device. Callbacks on DeviceConnector, StatusListener and MultiReadoutProgressUpdated then carry
 * that device through connection, byte download, parsing, chart snapshots and saveReadout.
 * postReadoutAction then continues, stops or relaunches the logger, and completeReadout moves on
 * to the next device. When the queue is exhausted, convertNextFile and ConvertFileObserver convert
 * the .hobo files one at a time and shareFiles hands them to a chooser, whose return
 * onActivityResult handles. The per-device ReadoutDetails, the adapter's statuses, both queue
 * indices and the file lists are shared by all of these and survive recreation through the
 * instance-state Bundle.
 */
package com.dalmetor.hobo.connect;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.dalmetor.hobo.Advertisement;
import com.dalmetor.hobo.DeviceAdvertisementManager;
import com.dalmetor.hobo.DeviceLaunchPropertyManager;
import com.dalmetor.hobo.DeviceStatus64Manager;
import com.dalmetor.hobo.DeviceStore;
import com.dalmetor.hobo.GroupStore;
import com.dalmetor.hobo.HoboDevice;
import com.dalmetor.hobo.LoggerStatus;
import com.dalmetor.hobo.OnsetUtil;
import com.dalmetor.hobo.ParcelableHoboDevice;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.ReadoutStore;
import com.dalmetor.hobo.api.UploadState;
import com.dalmetor.hobo.commands.LoggerLaunchAction;
import com.dalmetor.hobo.commands.LoggerReadoutAction;
import com.dalmetor.hobo.commands.Model;
import com.dalmetor.hobo.commands.ReadoutListener;
import com.dalmetor.hobo.commands.ReadoutParser;
import com.dalmetor.hobo.connect.MultipleReadoutAdapter.ReadoutStatus;
import com.dalmetor.hobo.connected.IdleMonitoringActivity;
import com.dalmetor.hobo.connected.LaunchListener;
import com.dalmetor.hobo.connected.StartStopLoggerResponse;
import com.dalmetor.hobo.datafiles.ChartCreator;
import com.dalmetor.hobo.datafiles.ConversionFragment;
import com.dalmetor.hobo.datafiles.DataFile;
import com.dalmetor.hobo.datafiles.FileLocator;
import com.dalmetor.hobo.datafiles.Format;
import com.dalmetor.hobo.datafiles.LoggerData;
import com.dalmetor.hobo.datafiles.LoggerDataManager;
import com.dalmetor.hobo.datafiles.ReadoutMetaData;
import com.dalmetor.hobo.device.config.LoggerLaunchProperties;
import com.dalmetor.hobo.device.config.LoggerLaunchProperties.LoggerHeaderStatus;
import com.dalmetor.hobo.device.config.LoggerLaunchProperties.StartLoggingOptions;
import com.dalmetor.hobo.device.config.RemoteWaterSensorLoggerProperties;
import com.dalmetor.hobo.device.sensors.DeviceSensorManager;
import com.dalmetor.hobo.settings.UserPreferences;
import com.rentavan.charts.ChartView;
import com.rentavan.charts.DateRange;
import com.rentavan.charts.ShinobiChart;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import java8.util.Optional;
import java8.util.function.Function;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Activity driving the multi-logger readout; listener callbacks change adapter state through
 * runOnUiThread, and the readout order is kept in currentIndex rather than in the listeners
 * themselves.
 */
public class MultipleReadoutActivity extends IdleMonitoringActivity {

	private static final Logger LOG = LoggerFactory.getLogger(MultipleReadoutActivity.class);
    private MultipleReadoutAdapter adapter;

    /**
     * Not final: onDisconnect sets it to null and StatusListener.onAlarmStatusUpdate creates a new
     * one when needed, which is why onResume checks it for null before subscribing.
     */
    private MultiReadoutProgressUpdated progressListener = new MultiReadoutProgressUpdated();
    private final DeviceConnector connectionListener = new DeviceConnector();
    private final StatusListener statusListener = new StatusListener();
    private final MRStopResult stopResult = new MRStopResult();
    private final LaunchStatus launchStatus = new LaunchStatus();
    private final BluetoothListener toggleListener = new ToggleBluetooth();

    /**
     * True from the end of a byte download until postReadoutAction runs; the cancel button reads
     * it to decide between moving to the next device at once and leaving that to completeReadout.
     */
    private boolean isProcessingData;

    /**
     * Created per device in onAlarmStatusUpdate and holds the downloaded bytes that saveReadout
     * writes; it cannot go into a Bundle, so onSaveInstanceState parks it in the GattManager and
     * onCreate takes it back.
     */
    private LoggerReadoutAction readoutAction;

    private ReadoutParser theParser;

    @Inject private ChartCreator chartCreator;
    @Inject private ReadoutStore readoutStore;
    @Inject protected DeviceStatus64Manager status64Manager;
    @Inject private DeviceStore deviceStore;
    @Inject protected Gatt gatt;
    @Inject protected DeviceAdvertisementManager adManager;
    @Inject private DeviceLaunchPropertyManager propManager;
    @Inject private DeviceSensorManager sensorManager;
    @Inject private LoggerDataManager loggerDataManager;
    @Inject private UserPreferences prefManager;
    @Inject private GroupStore groupStore;
    @Inject private FileLocator locator;

    /**
     * One entry per queued device, keyed by the same objects held in devicesToReadout, so every
     * lookup made with getCurrentDevice() or a captured device finds an entry.
     */
    private HashMap<HoboDevice, ReadoutDetails> readoutDetails;

    /**
     * Names of the .hobo files saved in this pass, in save order; only successful writes are
     * added, and currentASIndex walks this list during conversion.
     */
    private ArrayList<String> readoutFiles;
    @InjectView(R.id.multiple_action_list) private ListView readoutList;
    @InjectView(R.id.re_draw_data_file_landscape_mini_chart) private ChartView landscapeMiniChartView;
    @InjectView(R.id.re_draw_data_file_portrait_mini_chart) private ChartView portraitMiniChartView;
    private ImageView retryButton;

    /**
     * Must be the exact name of a PostReadoutAction constant, because onCreate passes it to
     * valueOf, which throws for any other string.
     */
    @InjectExtra("post_action") private String postReadoutSelection;
    private PostReadoutAction postReadoutAction;

    @InjectExtra( "selected_devices" ) private Parcelable[] selectedDevices;
    private ArrayList<HoboDevice> devicesToReadout;

    /**
     * Files handed to the share intent: the raw .hobo names when the format is HOBO, otherwise the
     * names generated by conversion, which are deleted once sharing returns.
     */
    private ArrayList<String> filesToShare;

    /**
     * Set by the first cancel tap so repeated taps do nothing; startNextReadout clears it for the
     * next device.
     */
    private boolean isCanceling;
    /**
     * Set when cancel arrives while data is being processed, so completeReadout leaves the
     * CANCELLED status in place instead of marking the device DONE.
     */
    private boolean canceledDuringDataProcessing;
    /*
     * Data files Conversion
     */
    private Format format;
    /**
     * False only while a conversion pass is under way; onResume uses it to reattach the progress
     * observer, and the finish button uses it to cancel conversions first.
     */
    private boolean convertingDone;
    private boolean readoutDone;
    private boolean conversionCancelled;
    /**
     * Index into readoutFiles of the file being converted; -1 means no file has been taken yet, so
     * the first getNextFile returns index 0.
     */
    private int currentASIndex;

    /**
     * Set once the queue has been started so that onResume, which runs after every pause and
     * recreation, does not start it again.
     */
    private boolean readoutStarted;
    /**
     * Index into devicesToReadout of the device being read; -1 before the first device and reset
     * to -1 by a retry.
     */
    private int currentIndex;
    /**
     * Counts devices abandoned after repeated connection failures; a non-zero value at the end of
     * the queue enables the retry button and prompt.
     */
    private int numberFailed;

    private TextView finishTextView;
    public int snapshotCount;

    /**
     * Conversion progress subscription; onPause releases it and onResume or convertNextFile
     * replaces it.
     */
    private Subscription subscription;

    /**
     * Request codes for startActivityForResult, told apart in onActivityResult.
     */
    public static final int ENTER_PASSWORD = 30;
    public static final int SHARE_FILES = 70;

    @Override
    protected Logger getLogger() {
        return LOG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.multiple_action_activity);

        System.gc();
        // The screen stays on while loggers are read; setDoneAndClearScreenOnFlag clears the flag
        // once the queue finishes.
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );

        turnOffIdleMonitor();
        turnOffBackgroundDisconnect();

        setMultiReadoutActive();

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // The conversion worker is looked up by the "background-worker" tag and added only when
        // absent, so a recreated activity keeps using the existing one; every later conversion
        // step finds it by that tag.
        FragmentManager fm = getFragmentManager();
        ConversionFragment background = (ConversionFragment) fm.findFragmentByTag( "background-worker");
        if( null == background ) {
            fm.beginTransaction()
                .add( new ConversionFragment(), "background-worker")
                .commit();
        }

        ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate( R.layout.readout_devices_action_bar, null );
        finishTextView = (TextView) actionBarLayout.findViewById( R.id.readout_devices_finish );
        finishTextView.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When a conversion pass is still running, it is cancelled before the activity is
                // left.
                if( !convertingDone ) {
                    FragmentManager fm = getFragmentManager();
                    ConversionFragment background = (ConversionFragment) fm.findFragmentByTag( "background-worker");
                    background.cancelConversions();
                }
                onBackPressed();
            }
        });

        TextView title = (TextView) actionBarLayout.findViewById( R.id.readout_devices_title );
        // Converts the extra into the enum that selects the title here and the step taken after
        // each saved readout.
        postReadoutAction = PostReadoutAction.valueOf( postReadoutSelection );

        // Any action other than CONTINUE or RESTART gets the stop title.
        title.setText( postReadoutAction == PostReadoutAction.CONTINUE ? R.string.readout_multiple_dailog_and_continue :
                       (postReadoutAction == PostReadoutAction.RESTART ? R.string.readout_multiple_dailog_and_restart :
                        R.string.readout_multiple_dailog_and_stop) );

        retryButton = (ImageView) actionBarLayout.findViewById( R.id.retry_failed_button );

        getActionBar().setDisplayHomeAsUpEnabled( true );
        getActionBar().setHomeButtonEnabled( true );
        getActionBar().setDisplayShowCustomEnabled( true );
        getActionBar().setCustomView( actionBarLayout );

        View listLayout = findViewById( R.id.multiple_action_list );
        // The list is pinned to the screen width, for example 1080 on a 1080x1920 display.
        RelativeLayout.LayoutParams listParams = (RelativeLayout.LayoutParams) listLayout.getLayoutParams();
        listParams.width = size.x;
        listLayout.setLayoutParams( listParams );

        RelativeLayout listViewLayout = (RelativeLayout) findViewById( R.id.multile_action_layout );
        FrameLayout.LayoutParams parentParams = (FrameLayout.LayoutParams) listViewLayout.getLayoutParams();
        // The parent is made wider than the screen by the screen height; on a 1080x1920 display it
        // becomes 3000 wide.
        parentParams.width = size.x + size.y;
        listViewLayout.setLayoutParams( parentParams );

        devicesToReadout = new ArrayList<>();
        // Every selected entry must be a ParcelableHoboDevice, or the cast throws
        // ClassCastException.
        for( Parcelable parcelableDevice : selectedDevices ) {
            devicesToReadout.add( (ParcelableHoboDevice) parcelableDevice );
        }

        readoutDetails = new HashMap<>();
        HashMap<HoboDevice, ReadoutStatus> readoutStatus = new HashMap<>();
        // No saved state means a fresh run: every device starts WAITING with empty details;
        // otherwise all progress is read back from the keys written in onSaveInstanceState.
        if( null == savedInstanceState ) {
            readoutDone = false;
            readoutStarted = false;
            // -1 makes the first getNextDevice call return the device at index 0.
            currentIndex = -1;
            numberFailed = 0;

            for( HoboDevice device : devicesToReadout ) {
                readoutDetails.put( device, new ReadoutDetails() );
                readoutStatus.put( device, ReadoutStatus.WAITING );
            }

            // True here means no conversion is pending, so onResume does not try to reattach to
            // one.
            convertingDone = true;
            conversionCancelled = false;
            currentASIndex = -1;
            readoutFiles = new ArrayList<>();
            filesToShare = new ArrayList<>();
        } else {
            readoutDone = savedInstanceState.getBoolean( "readout_done" );
            readoutStarted = savedInstanceState.getBoolean( "readout_started" );
            currentIndex = savedInstanceState.getInt( "current_index" );
            numberFailed = savedInstanceState.getInt( "number_failed" );
            for( HoboDevice device : devicesToReadout ) {
                // Each status is stored under the bare serial number and parsed back with valueOf;
                // details use prefixed keys, for example serial "A1" gives "A1_title".
                readoutStatus.put( device, ReadoutStatus.valueOf( savedInstanceState.getString( device.getSerialNumber() ) ) );
                ReadoutDetails detail = new ReadoutDetails();
                detail.loggedRangeTime = savedInstanceState.getBoolean(
                        String.format( "%s_logged_range_time", device.getSerialNumber() ) );
                detail.storedRangeTime = savedInstanceState.getBoolean(
                        String.format( "%s_stored_range_time", device.getSerialNumber() ) );
                detail.baseFileName = savedInstanceState.getString(
                        String.format( "%s_base_filename", device.getSerialNumber() ) );
                detail.endRange = savedInstanceState.getString(
                        String.format( "%s_end_range", device.getSerialNumber() ) );
                detail.startRange = savedInstanceState.getString(
                        String.format( "%s_start_range", device.getSerialNumber() ) );
                detail.title = savedInstanceState.getString(
                        String.format( "%s_title", device.getSerialNumber() ) );
                readoutDetails.put( device, detail );
            }

            // The action and parser left in the GattManager by onSaveInstanceState are taken back
            // so an in-progress readout can continue.
            readoutAction = ((GattManager) gatt).getReadoutAction();
            theParser = ((GattManager) gatt).getReadoutParser();

            readoutFiles = savedInstanceState.getStringArrayList( "readout_files" );
            filesToShare = savedInstanceState.getStringArrayList( "files_to_share" );
            convertingDone = savedInstanceState.getBoolean( "converting_done" );
            conversionCancelled = savedInstanceState.getBoolean( "conversion_cancelled" );
            currentASIndex = savedInstanceState.getInt( "current_as_index" );
        }

        // A restored finished run shows the done label again and lets the screen turn off.
        if( readoutDone ) {
            setDoneAndClearScreenOnFlag();
        }

        // The retry button is usable only after the queue has finished with at least one failure;
        // otherwise it is grayed and disabled.
        if( !readoutDone || numberFailed == 0 ) {
            setGrayScale( retryButton, true );
            retryButton.setEnabled( false );
        } else {
            retryButton.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RetryReadout dialog = new RetryReadout();
                    dialog.show( getFragmentManager(), "retry_dialog" );
                }
            });
        }

        // The adapter holds every device's ReadoutStatus; this activity reads and changes them
        // only through getStatus and setStatus.
        adapter = new MultipleReadoutAdapter(devicesToReadout, postReadoutAction, this,
                                             deviceStore, readoutStore, readoutStatus );
        adapter.setCancelListener( new CancelReadoutOnClickListener() );
        readoutList.setAdapter( adapter );

        // Read once per creation; it decides whether conversion runs and which MIME type and file
        // names sharing uses.
        format = prefManager.getReadoutFileFormatType();
    }

    /**
     * Saturation 0 renders the image in gray and 1 restores its colors, which is how the retry
     * button shows it is disabled.
     */
    private void setGrayScale(ImageView v, boolean isSet) {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation( isSet ? 0 : 1 );
        ColorMatrixColorFilter cf = new ColorMatrixColorFilter(matrix);
        v.setColorFilter( cf );
    }

    @Override
    public void onSaveInstanceState( Bundle savedInstanceState ) {
        savedInstanceState.putBoolean( "readout_done", readoutDone );
        savedInstanceState.putBoolean( "readout_started", readoutStarted );
        savedInstanceState.putInt( "current_index", currentIndex );
        savedInstanceState.putInt( "number_failed", numberFailed );
        // Statuses come from the adapter, as the adapter is rebuilt from this map when the
        // activity is recreated.
        for( HoboDevice device : devicesToReadout ) {
            savedInstanceState.putString( device.getSerialNumber(), adapter.getStatus( device ).toString() );
            ReadoutDetails details = readoutDetails.get( device );
            savedInstanceState.putBoolean( String.format( "%s_logged_range_time", device.getSerialNumber() ),
                    details.loggedRangeTime );
            savedInstanceState.putBoolean( String.format( "%s_stored_range_time", device.getSerialNumber() ),
                    details.storedRangeTime );
            savedInstanceState.putString( String.format( "%s_base_filename", device.getSerialNumber() ), details.baseFileName );
            savedInstanceState.putString( String.format( "%s_end_range", device.getSerialNumber() ), details.endRange );
            savedInstanceState.putString( String.format( "%s_start_range", device.getSerialNumber() ), details.startRange );
            savedInstanceState.putString( String.format( "%s_title", device.getSerialNumber() ), details.title );
        }

        // Objects that cannot go into a Bundle are parked in the GattManager, from which onCreate
        // takes them back.
        if( null != readoutAction ) {
            ((GattManager) gatt).saveReadoutAction( readoutAction );
        }

        if( null != theParser ) {
            ((GattManager) gatt).saveReadoutParser( theParser );
        }

        savedInstanceState.putBoolean( "converting_done", convertingDone );
        savedInstanceState.putBoolean( "conversion_cancelled", conversionCancelled );
        savedInstanceState.putInt( "current_as_index", currentASIndex );
        savedInstanceState.putStringArrayList( "readout_files", readoutFiles );
        savedInstanceState.putStringArrayList( "files_to_share", filesToShare );
        super.onSaveInstanceState( savedInstanceState );
    }

    @Override
    protected void onPause() {
        // All gatt and parser subscriptions and the conversion subscription are dropped while
        // paused; onResume subscribes the gatt listeners again.
        super.onPause();
        portraitMiniChartView.onPause();
        landscapeMiniChartView.onPause();
        gatt.unsubscribe( connectionListener );
        gatt.unsubscribeFromStatus( statusListener );
        gatt.unsubscribeFromReadoutProgress( progressListener );
        if( null != theParser ) {
            theParser.unsubscribeFromParsingProgress( progressListener );
        }

        if( null != subscription ) {
            subscription.unsubscribe();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        portraitMiniChartView.onResume();
        landscapeMiniChartView.onResume();
        gatt.subscribe( connectionListener );
        gatt.subscribeToStatus( statusListener );
        if( null != progressListener ) {
            gatt.subscribeToReadoutProgress( progressListener );
        }

        // The queue is started only once per run; later resumes leave the running readout alone.
        if( !readoutStarted ) {
            startNextReadout();
        }

        // After a pause or recreation during conversion, a new observer is attached to the
        // worker's progress, reusing the progress dialog found by its tag.
        if( !convertingDone ) {
            String filename = getCurrentFile();
            ConversionProgress dialog = (ConversionProgress) getFragmentManager()
                    .findFragmentByTag("file-generation-progress");
            ConversionFragment background = (ConversionFragment) getFragmentManager()
                    .findFragmentByTag("background-worker");

            subscription = background.progress().observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io()).subscribe(new ConvertFileObserver(filename, dialog));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        closeDeviceStore();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After password entry succeeds the same device is connected again; a cancelled entry
        // marks it and moves to the next device.
        if( requestCode == ENTER_PASSWORD ) {
            if( resultCode == RESULT_OK ) {
                connectToDevice( getCurrentDevice() );
            } else {
                updateAdapterStatus( ReadoutStatus.CANCELLED_ATUTHENTICATION );
                startNextReadout();
            }
        } else if( requestCode == SHARE_FILES ) {
            // Matches the ignoreBackground call made before the chooser was started.
            stopIgnoringBackground();
            // Converted copies are deleted after sharing, while the .hobo originals in the data
            // file directory are kept.
            if( format != Format.HOBO ) {
                getLogger().info( "Deleting converted files..." );
                for( String filename : filesToShare ) {
                    File file = locator.getIOFile( new DataFile(filename), format );
                    file.delete();
                }
            }

            // clear the lists of readout and shared files.
            readoutFiles.clear();
            filesToShare.clear();

            // Outside the email auto-share mode, the retry prompt is shown after sharing returns
            // when some devices failed.
            if( !prefManager.isAutoShareEmailEnabled() && numberFailed > 0 ) {
                RetryReadout dialog = new RetryReadout();
                dialog.show( getFragmentManager(), "retry_dialog" );
            }
        } else {
            super.onActivityResult( requestCode, resultCode, data );
        }
    }

    /**
     * The device is looked up when the runnable runs on the UI thread, not when this method is
     * called, so it marks whichever device currentIndex points to at that moment.
     */
    private void updateAdapterStatus( final ReadoutStatus status ) {
        runOnUiThread( new Runnable() {
            @Override
            public void run() {
                HoboDevice device = getCurrentDevice();
                adapter.setStatus( device, status );
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The Bluetooth link is closed before leaving so no connection stays open behind the
        // previous screen.
        gatt.disconnectGatt();
        super.onBackPressed();
        overridePendingTransition( R.anim.slide_in_top, R.anim.slide_out_bottom );
    }

    /**
     * Requires currentIndex to be between 0 and size - 1; at -1, before the first device, the list
     * lookup throws.
     */
    private HoboDevice getCurrentDevice() {
        return devicesToReadout.get( currentIndex );
    }

    private boolean hasMoreDevices() {
        // With 3 devices, currentIndex -1 gives 0 < 3 and true, while currentIndex 2 gives 3 < 3
        // and false.
        return currentIndex + 1 < devicesToReadout.size();
    }

    private HoboDevice getNextDevice() {
        ++currentIndex;
        return devicesToReadout.get( currentIndex );
    }

    /**
     * Marks the current device PREPARING, installs its initial sensor collection, then connects
     * through the DFU path or the normal GATT path with the lock flag from its advertisement;
     * results arrive on DeviceConnector.
     */
    private void connectToDevice( HoboDevice device ) {
        updateAdapterStatus( ReadoutStatus.PREPARING );
        getLogger().info( "Attempting to connect to device {}.", device.getSerialNumber() );
        Advertisement ad = adManager.getAdvertisement( device );
        sensorManager.setInitialSensorCollection( device.getSerialNumber(),
                OnsetUtil.constructInitialSensorCollection(this, device.getModelNumber(), prefManager) );

        if( device.isDFUDevice() ) {
            gatt.connectToDFUDevice( this, device );
        } else {
            gatt.connectToBluetoothGatt( this, device, ad.isDeviceLocked() );
        }
    }

    /**
     * Advances the queue by one device, skipping those that are not ready; when none are left, it
     * finishes the run and may start auto-share or prompt for a retry.
     */
    private void startNextReadout() {
        isCanceling = false;
        canceledDuringDataProcessing = false;
        if( hasMoreDevices() ) {
            readoutStarted = true;
            HoboDevice device = getNextDevice();
            ReadoutStatus status = adapter.getStatus( device );
            // Only devices still WAITING or ones that failed to connect earlier are read; this is
            // how a retry pass re-reads just the failed devices.
            if( status == ReadoutStatus.WAITING ||
                status == ReadoutStatus.ERROR_CONNECTION ) {
                adapter.updateProgress( getCurrentDevice(), 0 );
                connectToDevice( device );
            } else {
                // current logger is in a non-ready state, so let's continue with the rest until complete.
                getLogger().info( "Not reading out device {} as it is currently in state {}.", device.getSerialNumber(), status );
                // Each recursive call advances currentIndex by one, so the recursion depth is
                // bounded by the number of queued devices.
                startNextReadout();
            }
        } else {
            getLogger().info( "Finished reading out devices." );
            setDoneAndClearScreenOnFlag();

            // we've reached the end of the readout queues, so let's set readout done now.
            readoutDone = true;
            // The retry listener is attached here as well as in onCreate because in this case the
            // button was disabled when onCreate ran.
            if( numberFailed > 0 ) {
                getLogger().info( "Encountered readout failures, will prompt retry." );
                retryButton.setEnabled( true );
                setGrayScale( retryButton, false );
                retryButton.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RetryReadout dialog = new RetryReadout();
                        dialog.show( getFragmentManager(), "retry_dialog" );
                    }
                });
            }

            // Auto-share runs only when at least one file was saved and the preference is on; the
            // HOBO format is shared directly, and other formats are converted first.
            if( readoutFiles.size() > 0 && prefManager.isTimeSaveReadoutEnabled() ) {
                getLogger().info( "Auto-share is enabled for format {}.", format );
                if( format == Format.HOBO ) { // no conversion needed.
                    filesToShare.addAll( readoutFiles );
                    shareFiles();
                } else {
                    getLogger().info( "Beginning conversion of {} file(s).", readoutFiles.size() );
                    getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
                    convertNextFile();
                }
            } else if( numberFailed > 0 ) {
                RetryReadout dialog = new RetryReadout();
                dialog.show( getFragmentManager(), "retry_dialog" );
            }
        }
    }

    /**
     * Converts one file per call; ConvertFileObserver calls this again on completion or error, so
     * the files are converted one after another until none remain or the pass is cancelled.
     */
    private void convertNextFile() {
        getLogger().info( "Checking to see if there are more files to convert." );
        // A cancelled pass goes straight to the finishing branch and shares nothing.
        if( !conversionCancelled && hasMoreFiles() ) {
            convertingDone = false;
            String filename = getNextFile();
            getLogger().info( "Starting conversion of file {}.", filename );
            ConversionFragment background = (ConversionFragment) getFragmentManager()
                    .findFragmentByTag("background-worker");

            // always convert from the hobo file.
            File fileToConvert = locator.getIOFile( new DataFile(filename), Format.HOBO );
            background.convert(format, fileToConvert);

            ConversionProgress dialog = (ConversionProgress) getFragmentManager()
                    .findFragmentByTag("file-generation-progress");
            // The progress dialog is created for the first file only and reused for the rest of
            // the pass, including after recreation.
            if( dialog == null ) {
                dialog = ConversionProgress.create(format, readoutFiles.size());
                dialog.show( getFragmentManager(), "file-generation-progress" );
            }

            subscription = background.progress().observeOn( AndroidSchedulers.mainThread() )
                    .subscribeOn( Schedulers.io() ).subscribe( new ConvertFileObserver( filename, dialog ) );
        } else {
            // all devices have been readout and converted.
            getLogger().info( "No new files to convert." );
            // The finishing branch marks both the readout and the conversion done, dismisses the
            // progress dialog and shares whatever was converted, unless cancelled.
            setDoneAndClearScreenOnFlag();

            readoutDone = true;
            convertingDone = true;

            ConversionProgress progressDialog = (ConversionProgress) getFragmentManager()
                                                    .findFragmentByTag("file-generation-progress");
            if( progressDialog != null ) {
                progressDialog.dismiss();
            }

            if( filesToShare.size() > 0 && !conversionCancelled ) {
                shareFiles();
            }
        }
    }

    private boolean hasMoreFiles() {
        // With 2 files, currentASIndex 0 gives 1 < 2 and true, while currentASIndex 1 gives 2 < 2
        // and false.
        return currentASIndex + 1 < readoutFiles.size();
    }

    private String getNextFile() {
        // Must only follow a true hasMoreFiles, or the list lookup throws.
        ++currentASIndex;
        return readoutFiles.get( currentASIndex );
    }

    private String getCurrentFile() {
        // Valid only while a conversion has taken a file; onResume calls it only when
        // convertingDone is false.
        return readoutFiles.get( currentASIndex );
    }

    /**
     * Builds one ACTION_SEND_MULTIPLE intent with a URI for every file in filesToShare, then
     * starts a chooser for the result code SHARE_FILES, so onActivityResult cleans up afterwards.
     */
    private void shareFiles() {
        Intent shareFile = new Intent();
        shareFile.setAction(Intent.ACTION_SEND_MULTIPLE);

        ArrayList<Uri> uriForFiles = new ArrayList<>();
        for( String filename : filesToShare ) {
            uriForFiles.add( locator.getUriFor(new DataFile(filename), format) );
        }

        shareFile.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriForFiles);

        StringBuilder emailBody = new StringBuilder();
        emailBody.append( getString( R.string.auto_share_email_body ) ).append( "\n" );

        // The body lists a title for each raw .hobo name in readoutFiles, because the metadata is
        // stored under those names; a file without metadata adds nothing.
        for( String rawFilename : readoutFiles ) {
            Optional<ReadoutMetaData> metaData = readoutStore.findReadoutMetaData( rawFilename );
            emailBody.append( metaData.map(new Function<ReadoutMetaData, String>() {
                @Override
                public String apply(ReadoutMetaData metaData) {
                    return metaData.readoutTitle() + "\n";
                }
            }).orElse("") );
        }

        shareFile.putExtra( Intent.EXTRA_TEXT, emailBody.toString() );

        // The email mode sets an email MIME type, a subject and the stored recipients; the other
        // mode uses the file format's MIME type.
        if( prefManager.isAutoShareEmailEnabled() ) {
            shareFile.setType("message/rfc822");

            String subject = prefManager.getReadoutSubject();
            // A missing or empty subject preference falls back to the default subject string.
            if( null == subject || subject.isEmpty() ) {
                subject = getString( R.string.auto_share_email_subject );
            }

            shareFile.putExtra( Intent.EXTRA_SUBJECT, subject );

            Set<String> recipients = prefManager.getReadoutRecipients();
            // Recipients are added only when at least one is stored; toArray fills the presized
            // array.
            if( recipients.size() > 0 ) {
                String[] recipientArray = new String[recipients.size()];
                recipientArray = recipients.toArray( recipientArray );
                shareFile.putExtra( Intent.EXTRA_EMAIL, recipientArray );
            }

            try {
                // With no app to handle the chooser, a toast is shown and the SHARE_FILES result
                // never arrives.
                ignoreBackground();
                startActivityForResult( Intent.createChooser(shareFile, getString(R.string.send_mail_chooser_title)),
                                        SHARE_FILES );
            } catch( ActivityNotFoundException e ) {
                Toast.makeText( getApplicationContext(), getString(R.string.support_email_no_email_clients), Toast.LENGTH_SHORT).show();
            }
        } else {
            getLogger().info( "Finished reading out devices." );

            switch( format ) {
                case CSV:
                    shareFile.setType( "text/csv" );
                    break;
                case HOBO:
                    shareFile.setType("application/octet-stream");
                    break;
                case TEXT:
                    shareFile.setType("text/plain");
                    break;
                default:
                    shareFile.setType( "*/*" );
                    break;
            }

            // The subject format gets the file count, the format name and a plural suffix only
            // when more than one file is shared.
            shareFile.putExtra( Intent.EXTRA_SUBJECT,
                    String.format(getString( R.string.multi_email_subject_format),
                                  uriForFiles.size(), format.toString(),
                                  (uriForFiles.size() > 1 ? getString(R.string.add_plural) : getString( R.string.empty))));

            getLogger().debug( "Showing activity chooser" );

            ignoreBackground();
            startActivityForResult( Intent.createChooser(shareFile,
                    String.format( getString( R.string.fileshare_chooser_title ), uriForFiles.size(), format) ), SHARE_FILES );

        }
    }

    /**
     * Runs once per saved readout: RESTART and STOP send a command and continue from its callback,
     * while CONTINUE goes on to the next device at once.
     */
    private void postReadoutAction() {
        isProcessingData = false;
        if( postReadoutAction == PostReadoutAction.RESTART ) {
            getLogger().info( "Restarting Logger" );
            relaunchLogger();
        } else if( postReadoutAction == PostReadoutAction.STOP ) {
            getLogger().info( "Stopping Logger" );
            gatt.issueStopCommand( stopResult );
        } else {
            completeReadout();
        }
    }

    private void completeReadout() {
        // The device is captured before posting so the DONE status lands on the device just read,
        // even though startNextReadout then advances currentIndex.
        final HoboDevice device = getCurrentDevice();
        runOnUiThread( new Runnable() {
            @Override
            public void run() {
                // Skipped when the user cancelled during processing, so the CANCELLED status
                // stays.
                if( !canceledDuringDataProcessing ) {
                    adapter.setStatus( device, ReadoutStatus.DONE );
                }
                startNextReadout();
            }
        });

        // Ends the timed readout event that onAlarmStatusUpdate started for this device.
        flurry.endTimedEvent( getString( R.string.Event_Readout_Logger ) );
    }

    /**
     * Disconnects and advances the queue together on the UI thread; used wherever a device is
     * abandoned or skipped.
     */
    private void disconnectAndStartNext() {
        runOnUiThread( new Runnable() {
            @Override
            public void run() {
                gatt.disconnectGatt();
                startNextReadout();
            }
        });
    }

    /**
     * Relaunches the current logger from its stored launch properties, marked valid, set to start
     * on interval and with the deployment number raised by one, for example 5 becomes 6.
     */
    private void relaunchLogger() {
        HoboDevice device = getCurrentDevice();
        final LoggerLaunchProperties properties = propManager.getLaunchProperties( device.getSerialNumber() );

        properties.setHeaderIsCorrupt( false );
        properties.setHeaderStatus( LoggerHeaderStatus.HEADER_IS_VALID );
        properties.setStartOptions( StartLoggingOptions.START_ON_INTERVAL );
        properties.setDeploymentNumber( properties.getDeploymentNumber() + 1 );

        // LaunchStatus is subscribed before the commands are sent so that the completion callback
        // reaches it; it unsubscribes itself.
        gatt.setIsLaunching( true );
        gatt.subscribeToLaunch( launchStatus );
        LoggerLaunchAction launchAction = new LoggerLaunchAction(properties, device, sensorManager,
                                                                 prefManager, flurry, this, properties);

        Model model = Model.valueOf( device.getModelNumber() );
        // Only the MX2001 model gets its remote sensor properties added to the launch.
        if( model == Model.MX2001  ) {
            launchAction.setRemoteSensorProperties( propManager.getRemoteSensorProperties(device.getSerialNumber()) );
        }

        // The commands are handed to gatt only when the launch procedure queued at least one.
        launchAction.initiateLaunchProcedure();
        if( !launchAction.isCommandQueueEmpty() ) {
            gatt.kickoffCommands( launchAction.getLaunchCommands() );
        }
    }

    /**
     * Creates a chart from readout data and takes a screen shot.
     * Saves the file to be used in the list view and removes itself from view.
     */
    public void createMiniChart( final HoboDevice device, LoggerData theData ) {
        // Portrait goes first so the displayed time range recorded by populateAndSnapshot comes
        // from the portrait chart.
        populateAndSnapshot( portraitMiniChartView, theData, true, device );

        System.gc();

        populateAndSnapshot( landscapeMiniChartView, theData, false, device );
    }

    /**
     * Sizes the chart view, fills it with the data and requests a snapshot;
     * MiniGraphSnapshotListener saves the image and hides the view again.
     */
    private void populateAndSnapshot( ChartView chartView, LoggerData data, boolean drawPortrait, HoboDevice device ) {
        chartView.setVisibility( View.INVISIBLE );

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int width, height;
        // A top margin of one full screen height places the chart's top edge at the bottom of the
        // display.
        int topMargin = size.y;
        // On a 1080x1920 portrait display both charts are 540 high, the portrait one 1080 wide and
        // the landscape one 1920 wide; in landscape the same two widths come from the swapped
        // sides.
        if( OnsetUtil.isPortrait(this) ) {
            height = size.x / 2;
            if( drawPortrait ) {
                width = size.x;
            } else {
                width = size.y;
            }
        } else {
            height = size.y / 2;
            if( drawPortrait ) {
                width = size.y;
            } else {
                width = size.x;
            }
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( width, height );
        params.topMargin = topMargin;
        chartView.setLayoutParams( params );

        ShinobiChart chart = chartView.getShinobiChart();
        chartCreator.createMiniChartFromData( chart, data, readoutDetails.get( device ).title,
                this, device.getSerialNumber() );
        chartView.setVisibility( View.VISIBLE );

        // The range is recorded from the first chart drawn for a device only; later charts for the
        // same device keep it.
        if( !readoutDetails.get( device ).loggedRangeTime ) {
            readoutDetails.get( device ).loggedRangeTime = true;
            readoutDetails.get( device ).startRange =
                    chartCreator.getRangeStringForDB( (DateRange) chart.getXAxis().getCurrentDisplayedRange(), true );
            readoutDetails.get( device ).endRange =
                    chartCreator.getRangeStringForDB( (DateRange) chart.getXAxis().getCurrentDisplayedRange(), false );
        }

        // Alarm presence is computed here and passed to the listener, which uses it to draw the
        // alarm badge.
        boolean alarmOccured = chartCreator.hasAlarms( data );

        chart.setOnSnapshotDoneListener( new MiniGraphSnapshotListener(chartView, alarmOccured, drawPortrait, device));
        chartView.getShinobiChart().requestSnapshot();
    }

    /**
     * Either flag gives a corrupted name: base "Lab_1" becomes "Lab_1.corrupted.hobo", otherwise
     * "Lab_1.hobo". The metadata and the readoutFiles entry are recorded only after the bytes are
     * written. The unseen count goes up for every non-corrupt file, parse errors included. The
     * method ends with the post-readout step, which drives the queue, so it runs once per readout.
     */
    private void saveReadout( HoboDevice device, DateTime readoutDateTime, boolean hasError, boolean isCorrupt ) {
        LoggerLaunchProperties properties = propManager.getLaunchProperties( device.getSerialNumber() );
        String filename;
        if( hasError | isCorrupt ) {
            filename = String.format( "%s.corrupted.hobo", readoutDetails.get(device).baseFileName );
        } else {
            filename = String.format( "%s.hobo", readoutDetails.get(device).baseFileName );
        }

        try {
            // Data files live in the app-private "datafiles" directory; mkdir also runs when the
            // directory already exists.
            File datafileDir = new File( getApplicationContext().getFilesDir(), "datafiles");
            datafileDir.mkdir();

            File fileWithinMyDir = new File( datafileDir, filename );

            // The stream is closed in the finally block whether or not the write succeeds.
            FileOutputStream outStream = new FileOutputStream( fileWithinMyDir );
            try {
                outStream.write( readoutAction.getReadoutDataBytes() );
            } finally {
                outStream.close();
            }

            // The readout time is stored with readout_time_pattern in the device's default zone;
            // ConvertFileObserver parses it back with the same pattern.
            String readoutLabelTime = OnsetUtil.getDateStringForDB(
                    readoutDateTime.toDate(), TimeZone.getDefault(), getString(R.string.readout_time_pattern));

            // A logger without a group name gets the empty string resource instead of null.
            String group = (String) com.google.common.base.Optional.fromNullable( properties.getGroupName() )
                    .or( getString( R.string.empty ) );
            deviceStore.open();
            boolean favorite = deviceStore.getFavoriteFlag( device );

            // New metadata starts as pending upload, with the title from ReadoutDetails and the
            // favorite flag read just above.
            readoutStore.saveReadoutMetaData( new ReadoutMetaData(filename, device.getSerialNumber(), readoutLabelTime,
                    readoutDetails.get(device).title, group, favorite, device.getModelNumber(), UploadState.UploadPending,
                    0, true) );
            // Added only after the write and metadata succeed, so a failed save is never converted
            // or shared.
            readoutFiles.add( filename );
        } catch (FileNotFoundException e) {
            getLogger().error( "File could not be found", e );
        } catch (IOException e ) {
            getLogger().error( "Could not save readout file", e );
        }

        if( !isCorrupt ) {
            SharedPreferences settings = getSharedPreferences(getString(R.string.unseen_file_storage), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            int currentUnseenCount = settings.getInt(getString(R.string.unseen_file_count), 0);
            editor.putInt( getString(R.string.unseen_file_count), currentUnseenCount + 1 );
            editor.commit();
        }

        // The parser is released here so the next device starts with a new one.
        if( null != theParser ) {
            theParser.unsubscribeFromParsingProgress( progressListener );
            theParser = null;
        }

        postReadoutAction();
    }

    /**
     * Cycles the Bluetooth adapter: it requests the off state here, and ToggleBluetooth requests
     * it back on once the off state is reported.
     */
    public void requestBluetoothToggle() {
        receiver.subscribe( toggleListener );
        boolean status = BluetoothAdapter.getDefaultAdapter().disable();
        if( status ) {
            getLogger().debug( "Bluetooth OFF Request successful" );
        } else {
            getLogger().warn("Encountered trouble requesting Bluetooth OFF");
        }
    }

    public String getLauncherName() {
        String launcher;

        String appName = getString( R.string.empty );

        // The app name comes from the application's label resource.
        int stringId = getApplicationInfo().labelRes;
        appName = getString( stringId );

        String appVersion = String.format( getString(R.string.launcher_version),
                "2.0", OnsetUtil.getBuildNumber(this));

        String platformName = getString(R.string.platform);
        String platformVersion = Build.VERSION.RELEASE;

        // The launcher string combines app name, app version with build number, platform name and
        // OS release through the launcher_format resource.
        launcher = String.format( getString(R.string.launcher_format), appName, appVersion, platformName, platformVersion );

        getLogger().info( "Launcher String: " + launcher );

        return launcher;
    }

    private void closeDeviceStore() {
        try {
            deviceStore.close();
        } catch (IOException e) {
            getLogger().error("Could not close device store. ", e);
        }
    }

    /**
     * Cancels the worker and sets conversionCancelled, which stops ConvertFileObserver from
     * recording generated names and makes convertNextFile finish without sharing.
     */
    private void cancelConversions() {
        getLogger().debug( "Cancelling conversions" );
        ConversionFragment background = (ConversionFragment) getFragmentManager()
                .findFragmentByTag("background-worker");
        background.cancelConversions();

        conversionCancelled = true;
    }

    /**
     * Shows the bold done label and lets the screen turn off again.
     */
    private void setDoneAndClearScreenOnFlag() {
        finishTextView.setText( R.string.done );
        finishTextView.setTypeface( null, Typeface.BOLD );
        getWindow().clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
    }

    /**
     * Per-device readout state saved across recreation: the chart's displayed range and whether it
     * was taken and stored, the base name shared by the .hobo file and chart images, and the
     * display title.
     */
    private class ReadoutDetails {
        public boolean loggedRangeTime;
        public boolean storedRangeTime;

        public String startRange;
        public String endRange;
        public String baseFileName;
        public String title;

        public ReadoutDetails() {
            loggedRangeTime = false;
            storedRangeTime = false;
            startRange = MultipleReadoutActivity.this.getString(R.string.empty);
            endRange = MultipleReadoutActivity.this.getString(R.string.empty);
            baseFileName = MultipleReadoutActivity.this.getString(R.string.empty);
            title = MultipleReadoutActivity.this.getString( R.string.empty );
        }
    }

    /**
     * What happens after each successful download; the name arrives as an extra and the choice is
     * applied in postReadoutAction.
     */
    public enum PostReadoutAction {
        CONTINUE,
        STOP,
        RESTART
    }

    /**
     * Connection callbacks for the current device; it counts failed connection attempts across
     * reconnects and decides when a device is given up.
     */
    protected final class DeviceConnector implements HoboConnectionListener {

        /**
         * Reset on a successful connect, on access denied and after giving up, so each device
         * starts from zero.
         */
        private int failedAttempts = 0;

        @Override
        public void onHeaderDownloaded(HoboDevice device, LoggerLaunchProperties properties) {
            properties.setLauncherName( getLauncherName() );
            String serialNumber = device.getSerialNumber();
            getLogger().info("onHeaderDownloaded, serial number: " + serialNumber);
            propManager.addProperties(serialNumber, properties);
            String propertiesGroup = (String) com.google.common.base.Optional.fromNullable(properties.getGroupName())
                    .or(getString(R.string.empty));
            deviceStore.updateGroupName(device, propertiesGroup);

            groupStore.open();
            if (!propertiesGroup.isEmpty() && !groupStore.doesGroupExist(propertiesGroup)) {
                groupStore.createNewGroup(propertiesGroup);
            }
        }

        /**
         * Records the connection and status, then abandons the device if its header is corrupt or
         * it holds no data yet; otherwise the device stays connected for the readout.
         */
        public void onConnect( HoboDevice device, BluetoothGatt btGatt, LoggerStatus status ) {
            getLogger().info( "Connected to device {}, recording the connection.", device.getSerialNumber() );
            failedAttempts = 0;

            LoggerLaunchProperties properties = propManager.getLaunchProperties( device.getSerialNumber() );
            String propertiesLabel;

            // A label equal to the serial number is replaced by the formatted serial string when
            // recorded.
            if( properties.getLoggerLabel().equals(device.getSerialNumber()) ) {
                propertiesLabel = String.format( getString(R.string.serial_number_format), device.getSerialNumber() );
            } else {
                propertiesLabel = properties.getLoggerLabel();
            }

            double locationLat = properties.getLocationLatitude();
            double locationLong = properties.getLocationLongitude();
            // NaN coordinates are stored as 0.
            if( Double.isNaN( properties.getLocationLatitude() ) ) {
                locationLat = 0;
            }

            if( Double.isNaN( properties.getLocationLongitude() ) ) {
                locationLong = 0;
            }

            deviceStore.open();
            deviceStore.recordConnection( device, propertiesLabel, locationLat, locationLong, properties.getFirmwareVersionString() );
            deviceStore.updateLastConnectTime( device );

            // set 64 status bytes
            if( status != null )
                status64Manager.addStatus( device, status );

            // Both early exits set a status other than WAITING or ERROR_CONNECTION, so a retry
            // pass skips these devices.
            if( properties.isHeaderIsCorrupt() ) {
                getLogger().info("Header is corrupt for device {}, moving to next device.", device.getSerialNumber());
                updateAdapterStatus( ReadoutStatus.ERROR_HEADER );
                disconnectAndStartNext();
            } else if( status != null && ( status.isDelaying()
                    || status.isWaitingButtonStart( 4096, Model.valueOf(device.getModelNumber()) ) ) ) {
                getLogger().info("Device {} is empty, moving to next device.", device.getSerialNumber());
                updateAdapterStatus( ReadoutStatus.EMPTY_LOGGER );

                disconnectAndStartNext();
            }
        }

        /**
         * Drops the readout objects and the progress listener, then counts the disconnect as a
         * failed attempt and may reconnect.
         */
        public void onDisconnect( HoboDevice device ) {
            gatt.unsubscribeFromReadoutProgress( progressListener );
            if( null != readoutAction ) {
                readoutAction.removeListeners();
            }
            theParser = null;
            readoutAction = null;
            progressListener = null;
            attemptReconnection( device );
        }

        /**
         * Disconnects and asks for the password; the ENTER_PASSWORD result reconnects the same
         * device or skips it.
         */
        public void onAccessDenied( HoboDevice device ) {
            failedAttempts = 0;
            gatt.disconnectGatt();
            Intent enterPassword = new Intent(MultipleReadoutActivity.this, EnterPasswordActivity.class);
            enterPassword.putExtra("device", ParcelableHoboDevice.create(device));
            enterPassword.putExtra("stayAwake", true);
            startActivityForResult( enterPassword, ENTER_PASSWORD );
        }

        public void onFailure( HoboDevice device ) {
            // A device whose relaunch failed was already abandoned by LaunchStatus, so it is not
            // reconnected.
            ReadoutStatus status = adapter.getStatus( device );
            if( status != ReadoutStatus.FAILED_RELAUNCH ) {
                attemptReconnection( device );
            }
        }

        /**
         * The first three failures reconnect; the fourth sets ERROR_CONNECTION, counts the device
         * in numberFailed and moves on, so a device gets its first attempt plus three retries.
         */
        private void attemptReconnection( HoboDevice device ) {
            failedAttempts += 1;
            gatt.unsubscribeFromReadoutProgress( progressListener );
            if( null != readoutAction ) {
                readoutAction.removeListeners();
            }

            if( failedAttempts >= 4 ) { // too many failures
                getLogger().info( "Giving up and moving on after {} attempts", failedAttempts );
                updateAdapterStatus( ReadoutStatus.ERROR_CONNECTION );
                ++numberFailed;

                failedAttempts = 0;
                disconnectAndStartNext();
            } else {
                getLogger().info( "Could not connect to the device after {} attempts, retrying connection",
                        failedAttempts );
                if( device.isDFUDevice() ) {
                    gatt.connectToDFUDevice( MultipleReadoutActivity.this, device );
                } else {
                    gatt.connectToBluetoothGatt(MultipleReadoutActivity.this, device,
                                                adManager.getAdvertisement(device).isDeviceLocked());
                }
            }
        }

        /**
         * Offers the user a Bluetooth off-and-on cycle through BluetoothToggleDialogFragment.
         */
        @Override
        public void onGattFailure() {
            BluetoothToggleDialogFragment toggleDialog = BluetoothToggleDialogFragment.create();
            toggleDialog.show( getFragmentManager(), "toggle_dialog" );
        }
    }

    /**
     * Handles the end of relaunchLogger's launch: success disconnects and completes the readout,
     * failure marks FAILED_RELAUNCH and moves on without completing it.
     */
    public final class LaunchStatus implements LaunchListener {
        @Override
        public void onLaunchComplete( final boolean successful ) {
            runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    gatt.unsubscribeFromLaunch(launchStatus);
                    if( successful ) {
                        gatt.disconnectGatt();
                        completeReadout();
                    } else {
                        updateAdapterStatus( ReadoutStatus.FAILED_RELAUNCH );
                        disconnectAndStartNext();
                    }
                }
            });
        }
    }

    /**
     * Only onAlarmStatusUpdate acts; the other status callbacks are ignored.
     */
    private final class StatusListener implements HoboStatusListener
    {

        public void onStatusUpdate( HoboDevice device, ArrayList<Number> updatedValues ) { }

        /**
         * The readout of the current device begins here: progress is subscribed, the status
         * becomes READING, a new readout action starts and a timed event opens.
         */
        public void onAlarmStatusUpdate( HoboDevice device, Boolean alarming ) {
            getLogger().info( "Attempting to start readout of device {}.", device.getSerialNumber() );
            // onDisconnect may have dropped the listener, so a new one is created before
            // subscribing.
            if( null == progressListener ) {
                progressListener = new MultiReadoutProgressUpdated();
            }

            gatt.subscribeToReadoutProgress( progressListener );
            updateAdapterStatus(ReadoutStatus.READING);

            readoutAction = new LoggerReadoutAction( gatt );
            readoutAction.initiateReadoutProcedure();

            Map<String, String> params = new HashMap<>();
            params.put( getString(R.string.Param_Serial_Number),
                        String.format( getString(R.string.Param_Serial_Number_Format), device.getSerialNumber()) );
            flurry.logTimedEventWithParams( getString(R.string.Event_Readout_Logger), params );
        }

        @Override
        public void onRSSIUpdate(HoboDevice device, int newRSSI) { }

        @Override
        public void onRemoteSensorStatusUpdate(HoboDevice device, RemoteWaterSensorLoggerProperties properties) { }
    }

    /**
     * Receives the result of the stop command that postReadoutAction sends for STOP.
     */
    private final class MRStopResult implements StartStopLoggerResponse {
        /**
         * completeReadout, and so the next device, follows only a successful stop; the link is
         * closed first.
         */
        public void onCommandCompleted( boolean result ) {
            if( result ) {
                gatt.disconnectGatt();
                completeReadout();
            }
        }
    }

    /**
     * Asks whether to cycle Bluetooth; yes calls requestBluetoothToggle on the hosting activity,
     * which therefore must be a MultipleReadoutActivity.
     */
    public static class BluetoothToggleDialogFragment extends DialogFragment {

        public static BluetoothToggleDialogFragment create() {
            return new BluetoothToggleDialogFragment();
        }

        @Override
        public Dialog onCreateDialog( Bundle savedInstanceState) {

            AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
            builder.setTitle(R.string.bluetooth_toggle_title);
            builder.setMessage(R.string.bluetooth_toggle);

            builder.setPositiveButton( R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    MultipleReadoutActivity activity = (MultipleReadoutActivity) getActivity();
                    activity.requestBluetoothToggle();
                }
            });
            builder.setNegativeButton( R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // do nothing just close the dialog.
                }
            });

            return builder.create();
        }
    }

    /**
     * Second half of the toggle: an off state triggers an enable request, and an on state is only
     * logged.
     */
    private final class ToggleBluetooth implements BluetoothListener {
        @Override
        public void onStateChange(boolean enabled) {
            if( !enabled ) {
                getLogger().debug( "Bluetooth Switched OFF successfully" );
                boolean status = BluetoothAdapter.getDefaultAdapter().enable();
                if( status ) {
                    getLogger().debug( "Bluetooth ON Request successful" );
                } else {
                    getLogger().warn("Encountered trouble requesting Bluetooth ON");
                }
            } else {
                getLogger().debug( "Bluetooth Switched ON successfully" );
            }
        }
    }

    /**
     * Readout and parsing progress for the current device; its download-complete callback runs the
     * parse, chart and save steps.
     */
    private final class MultiReadoutProgressUpdated implements ReadoutListener {

        /**
         * Taken once per download so the base file name and the stored readout time match.
         */
        private DateTime readoutDateTime;

        public void onStatus64Updated( LoggerStatus status, String modelNumber ) { }
        public void onBlockComplete( byte[] fullResponse ) { }

        @Override
        public void onReadoutCanceled() {
            gatt.unsubscribeFromReadoutProgress( progressListener );
            if( theParser != null ) {
                theParser.unsubscribeFromParsingProgress( progressListener );
            }
        }

        @Override
        public void onReadoutProgressUpdated() {
            // The percentage is computed on the callback's thread and only the adapter update is
            // posted to the UI thread.
            final int percentage = readoutAction.calculateProgress(getCurrentDevice().getModelNumber());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getLogger().debug("percentage: {}", percentage);
                    adapter.updateProgress(getCurrentDevice(), percentage);
                }
            });
        }

        @Override
        public void onVerifyProgressUpdated() { }

        @Override
        public void onByteDownloadComplete() {
            final HoboDevice device = getCurrentDevice();
            runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    // The bar is set to full once all bytes are in, before parsing starts.
                    adapter.updateProgress( device, 100 );
                }
            });

            isProcessingData = true;
            // Only CONTINUE drops the link here. STOP and RESTART still need the connection to
            // send their commands after the file is saved; MRStopResult and LaunchStatus close it
            // once the command has finished.
            if( postReadoutAction == PostReadoutAction.CONTINUE ) {
                gatt.disconnectGatt();
            }

            // do parsing and chart generation
            theParser = new ReadoutParser( readoutAction.getReadoutDataBytes(), sensorManager, propManager,
                    device.getSerialNumber(), device.getModelNumber(), prefManager, deviceStore, loggerDataManager,
                    MultipleReadoutActivity.this );
            theParser.subscribeToParsingProgress( progressListener );

            // The readout time uses the phone's default time zone; the file name below formats it
            // with the logger's own offset.
            readoutDateTime = new DateTime( DateTimeZone.forTimeZone(TimeZone.getDefault()) );

            // Saving basic file information.
            final LoggerLaunchProperties properties = propManager.getLaunchProperties( device.getSerialNumber() );
            String label = OnsetUtil.getFilename( properties );

            String fileReadoutDate =
                    OnsetUtil.getFormattedDate(readoutDateTime, properties.getTimeZoneOffset());

            // For example, a label "Lab_1" and a formatted date combine through basefile_format
            // into the base used by the .hobo file and both chart images.
            readoutDetails.get( device ).baseFileName =
                    String.format( getString(R.string.basefile_format), label, fileReadoutDate );
            // title is shown on the chart and saved with the readout metadata.
            readoutDetails.get( device ).title = properties.getLoggerLabel().equals(device.getSerialNumber()) ?
                    String.format(getString(R.string.alt_serial_number_format), device.getSerialNumber())
                    : properties.getLoggerLabel();

            // Corrupt header or data skips parsing and charting and saves the bytes under a
            // corrupted name.
            if(properties.isHeaderIsCorrupt() || properties.isDataCorrupt()) {
                saveReadout( device, readoutDateTime, false, true );
            } else {
                final LoggerData theData = theParser.createRealDeviceData(properties.getModelNameString());
                // Status code 0 is the only result treated as a clean parse; any other code saves
                // the file as corrupted and draws no chart.
                if(theData.getParsingStatusCode() == 0) {

                    System.gc();

                    // Charting and saving run together on the UI thread, the chart first so its
                    // range is logged before postReadoutAction can move to the next device.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            createMiniChart(device, theData);
                            saveReadout( device, readoutDateTime, false, false );
                        }
                    });
                } else {
                    getLogger().error("Encountered error parsing data file: {}", theData.getParsingStatusCode());
                    saveReadout( device, readoutDateTime, true, false );
                }
            }
        }
    }

    /**
     * Saves one chart snapshot as a PNG with favorite and alarm badges, stores the device's range
     * once and then hides the chart view.
     */
    private class MiniGraphSnapshotListener implements ShinobiChart.OnSnapshotDoneListener {

        private final ChartView chartView;
        private final boolean alarmOccured;
        private final boolean drawPortrait;
        private final HoboDevice device;

        private MiniGraphSnapshotListener(final ChartView chartView, final boolean alarmOccured,
                                          final boolean drawPortrait, final HoboDevice device) {
            this.chartView = chartView;
            this.alarmOccured = alarmOccured;
            this.drawPortrait = drawPortrait;
            this.device = device;
        }

        @Override
        public void onSnapshotDone(Bitmap bitmap) {
            // add star to bitmap
            deviceStore.open();

            // The device store is reopened here because this callback can arrive after other steps
            // have used it.
            boolean isFavorite = deviceStore.getFavoriteFlag(device);
            if (isFavorite || alarmOccured) {
                Canvas canvas = new Canvas(bitmap);

                if (isFavorite) {
                    Bitmap favoriteImage = BitmapFactory.decodeResource(getResources(), R.drawable.star);
                    Matrix matrix = new Matrix();
                    // Both badges are drawn at half their resource size.
                    matrix.postScale(.5f, .5f);
                    Bitmap resizedFavorite = Bitmap.createBitmap(favoriteImage, 0, 0, favoriteImage.getWidth(), favoriteImage.getHeight(), matrix, true);
                    favoriteImage.recycle();

                    // With a 40x40 scaled star, the star is drawn at (20, 20) and an alarm badge
                    // of the same size at (80, 20), so the two sit side by side.
                    canvas.drawBitmap(resizedFavorite, resizedFavorite.getWidth() / 2,
                            resizedFavorite.getHeight() / 2, null);
                }

                if (alarmOccured) {
                    Bitmap alarmImage = BitmapFactory.decodeResource(getResources(), R.drawable.clear_alarms);
                    Matrix matrix = new Matrix();
                    matrix.postScale(.5f, .5f);
                    Bitmap resizedAlarm = Bitmap.createBitmap(alarmImage, 0, 0, alarmImage.getWidth(), alarmImage.getHeight(), matrix, true);
                    alarmImage.recycle();

                    canvas.drawBitmap(resizedAlarm, resizedAlarm.getWidth() * 2, resizedAlarm.getHeight() / 2, null);
                }

                canvas.save();
            }

            // Both orientations use the same file name and are told apart only by their directory.
            String filename = String.format( "%s.png", readoutDetails.get( device ).baseFileName );
            String imageDirectory;
            if( drawPortrait ) {
                imageDirectory = getString( R.string.png_portrait_directory );
            } else {
                imageDirectory = getString( R.string.png_landscape_directory );
            }

            File datafileDir = new File( getApplicationContext().getFilesDir(), imageDirectory );
            datafileDir.mkdir();
            File fileWithinMyDir = new File( datafileDir, filename );

            try {
                OutputStream stream = new FileOutputStream( fileWithinMyDir );
                try {
                    bitmap.compress( Bitmap.CompressFormat.PNG, 80, stream );
                } finally {
                    stream.close();
                }
            } catch( IOException e ) {
                getLogger().error( "Could not save chart image", e );
            }

            // Two snapshots arrive for each device, so the range row is saved once; the flag is
            // set in finally so a failed save is not tried again by the second snapshot.
            if( !readoutDetails.get(device).storedRangeTime ) {
                try {
                    readoutStore.saveMiniGraphReadout( filename,
                            readoutDetails.get( device ).startRange,
                            readoutDetails.get( device ).endRange,
                            prefManager.getTimeZoneSelection(), TimeZone.getDefault().getID() );
                } finally {
                    readoutDetails.get( device ).storedRangeTime = true;
                }
            }

            // The chart view is shrunk to one pixel and hidden until the next device's chart is
            // drawn.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( 1, 1 );

            chartView.setLayoutParams(params);
            chartView.setVisibility( View.INVISIBLE );
        }
    }

    /**
     * Watches one file's conversion: progress updates the dialog, and completion or error starts
     * the next file through convertNextFile.
     */
    private final class ConvertFileObserver implements Observer<Integer> {
        /**
         * Progress is logged only on multiples of 5, for example at 10 and 15 but not at 12.
         */
        private final Integer FREQUENCY = 5;
        private final String filename;
        private final ConversionProgress progressDialog;

        public ConvertFileObserver( String filename, ConversionProgress progressDialog ) {
            this.filename = filename;
            this.progressDialog = progressDialog;
        }

        @Override
        public void onCompleted() {
            getLogger().info( "Conversion completed." );

            // A cancelled pass records no generated file name.
            if( !conversionCancelled ) {
                String originalPattern = getString(R.string.readout_time_pattern);
                SimpleDateFormat readoutStoreFormat = OnsetUtil.getDateFormatForDB( originalPattern );
                SimpleDateFormat fileDateFormat =
                        new SimpleDateFormat(getString(R.string.readout_file_time_pattern), Locale.US);

                Optional<ReadoutMetaData> metaData = readoutStore.findReadoutMetaData( filename );
                if( metaData.isPresent() ) {
                    // The generated name is rebuilt the same way the converter names it: label
                    // from the launch properties plus the stored readout time reformatted to the
                    // file time pattern.
                    String label = OnsetUtil.getFilename( propManager.getLaunchProperties(metaData.get().deviceSerialNumber()) );

                    String fileReadoutTime =
                            OnsetUtil.getFileReadoutTime( metaData.get().readoutTime(), readoutStoreFormat, fileDateFormat );
                    String generatedFile = format.getFileName( label, fileReadoutTime );
                    filesToShare.add( generatedFile );
                }
            }

            convertNextFile();
        }

        /**
         * A failed file gets no entry in filesToShare, so it is left out of sharing while the pass
         * continues.
         */
        @Override
        public void onError(Throwable e) {
            getLogger().error( "Encountered error while converting file {}. {}", filename, e );
            // Just try to convert the next file.
            convertNextFile();
        }

        @Override
        public void onNext(Integer t) {
            if( t % FREQUENCY == 0 ) {
                getLogger().info( "Progress of conversion updated: {}", t );
            }

            // Updates the dialog with the file being converted as well as its percentage.
            progressDialog.updateProgress( t, currentASIndex );
        }
    }

    /**
     * Asks whether to read out the failed devices again; yes calls retryFailedReadouts on the
     * hosting activity, and outside touches do not dismiss it.
     */
    public static final class RetryReadout extends DialogFragment {

        public static RetryReadout create( HoboDevice device ) {
            RetryReadout dialog = new RetryReadout();
            Bundle args = new Bundle();
            dialog.setArguments( args );

            return dialog;
        }

        @Override
        public Dialog onCreateDialog( Bundle savedInstanceState ) {
            AlertDialog retryDialog = new AlertDialog.Builder( getActivity() )
                        .setTitle(R.string.readout_multiple_retry_title)
                        .setMessage(R.string.readout_multiple_retry_message)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                ((MultipleReadoutActivity)getActivity()).retryFailedReadouts();
                            }
                        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                dismiss();
                            }
                        }).create();
            retryDialog.setCanceledOnTouchOutside( false );

            return retryDialog;
        }
    }

    /**
     * Progress dialog for a conversion pass, retained across recreation and showing overall
     * progress across all files.
     */
    public static final class ConversionProgress extends DialogFragment {

        /**
         * 1-based number of the file shown in the message.
         */
        private int currentIndex;

        public static ConversionProgress create( Format format, int totalFilesCount ) {
            ConversionProgress dialog = new ConversionProgress();
            Bundle args = new Bundle();
            args.putString( "format", format.toString() );
            args.putInt( "total_files_count", totalFilesCount );
            dialog.setArguments( args );

            return dialog;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate( savedInstanceState );
            // Retaining the instance keeps the same dialog object, which ConvertFileObserver
            // holds, across recreation.
            setRetainInstance( true );
            if( null == savedInstanceState ) {
                currentIndex = 1;
            } else {
                currentIndex = savedInstanceState.getInt( "current_index" );
            }
        }

        @Override
        public Dialog onCreateDialog( Bundle savedInstanceState ) {
            int progress;
            // The saved progress is restored when the dialog is rebuilt after recreation.
            if( null != savedInstanceState ) {
                progress = savedInstanceState.getInt( "progress" );
            } else {
                progress = 0;
            }

            ProgressDialog conversionDialog = new ProgressDialog( getActivity() );
            conversionDialog.setMessage( String.format(getString(R.string.auto_share_progress_dialog_message), currentIndex,
                                                       getArguments().getInt("total_files_count")) );
            conversionDialog.setTitle( getString(R.string.auto_share_progress_dialog_title, getArguments().getString("format")) );
            conversionDialog.setIndeterminate( false );
            conversionDialog.setProgress( progress );
            // Progress runs from 0 to 100 across the whole pass, not per file.
            conversionDialog.setMax( 100 );
            conversionDialog.setProgressStyle( ProgressDialog.STYLE_HORIZONTAL );
            conversionDialog.setCancelable( false );
            conversionDialog.setCanceledOnTouchOutside( false );

            return conversionDialog;
        }

        @Override
        public void onSaveInstanceState( Bundle outState) {
            super.onSaveInstanceState( outState );
            outState.putInt( "progress", ((ProgressDialog)getDialog()).getProgress());

            // Also save the current index for when the orientation changes to still show the correct
            // value.
            outState.putInt( "current_index", currentIndex );
        }

        public void updateProgress( int percentage, int fileIndex ) {
            // With 3 files, fileIndex 1 and 50 percent, the message shows file 2 of 3 and the bar
            // shows (100 + 50) / 3 = 50.
            currentIndex = fileIndex+1;

            ((ProgressDialog)getDialog()).setMessage( String.format(getString(R.string.auto_share_progress_dialog_message),
                                                                    currentIndex,
                                                                    getArguments().getInt("total_files_count")) );
            ((ProgressDialog)getDialog()).setProgress( (fileIndex * 100 + percentage) / getArguments().getInt("total_files_count") );
        }

        @Override
        public void onDestroyView() {
            // Clearing the dismiss message keeps the retained dialog from being dismissed when its
            // view is destroyed on recreation.
            if (getDialog() != null && getRetainInstance())
                getDialog().setDismissMessage(null);
            super.onDestroyView();
        }

        @Override
        public void onCancel( DialogInterface dialog ) {
            // Cancelling the dialog cancels the whole conversion pass.
            MultipleReadoutActivity activity = (MultipleReadoutActivity) getActivity();
            activity.cancelConversions();
        }
    }

    /**
     * Cancels the current device's readout: listeners are dropped, the link is closed and the
     * device is marked CANCELLED.
     */
    public class CancelReadoutOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if( !isCanceling ) {
                isCanceling = true;
                updateAdapterStatus( ReadoutStatus.CANCELLING );
                // remove listeners
                if( null != readoutAction ) {
                    readoutAction.removeListeners();
                }

                // now disconnect
                gatt.disconnectGatt();
                updateAdapterStatus( ReadoutStatus.CANCELLED );

                // During processing, the queue is left for completeReadout to advance, since
                // saveReadout still has to run.
                if( !isProcessingData ) {
                    startNextReadout();
                } else {
                    canceledDuringDataProcessing = true;
                }
            }
        }
    }

    /**
     * Resets the queue, file lists and conversion state for a new pass; startNextReadout then
     * reconnects only devices that are WAITING or failed to connect.
     */
    private void retryFailedReadouts() {
        currentIndex = -1;
        currentASIndex = -1;
        numberFailed = 0;
        readoutDone = false;


        readoutFiles = new ArrayList<>();
        filesToShare = new ArrayList<>();
        convertingDone = true;
        conversionCancelled = false;

        setGrayScale( retryButton, true );
        retryButton.setEnabled( false );
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
        startNextReadout();
    }
}
