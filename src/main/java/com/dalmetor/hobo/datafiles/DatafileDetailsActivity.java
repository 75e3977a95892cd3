/*
 * Shows one stored logger readout as a zoomable chart and lets the user share, view or print it in
 * several formats. On creation the readout's metadata gives the serial and model numbers, and a
 * ParseHoboData task parses the raw file off the main thread into LoggerData. That result fills
 * the drawer's channel and event adapter, which loadHoboData reads to build one y-axis per sensor
 * family plus event icons. Exports go through a ConversionFragment found by tag, whose progress
 * stream a ConversionObserver follows, while the isConverting, loadedData and haltedHoboLoad flags
 * decide whether parsing may start, must wait or must be restarted. Those flags, the visible
 * channels and the wake-lock state are saved in the instance bundle, so a recreated activity
 * resumes where the previous one stopped.
 */
package com.dalmetor.hobo.datafiles;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.content.FileProvider;
import android.support.v4.print.PrintHelper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.io.Files;
import com.google.inject.Inject;
import com.dalmetor.hobo.DefaultHoboActivity;
import com.dalmetor.hobo.DeviceLaunchPropertyManager;
import com.dalmetor.hobo.DeviceStore;
import com.dalmetor.hobo.LoggerEvent;
import com.dalmetor.hobo.OnsetUtil;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.ReadoutStore;
import com.dalmetor.hobo.ValueUnits;
import com.dalmetor.hobo.commands.ChannelData;
import com.dalmetor.hobo.commands.DataPoint;
import com.dalmetor.hobo.commands.EventDataPoint;
import com.dalmetor.hobo.commands.Model;
import com.dalmetor.hobo.commands.ReadoutParser;
import com.dalmetor.hobo.device.config.ConfigurationOptions;
import com.dalmetor.hobo.device.config.LoggerLaunchProperties;
import com.dalmetor.hobo.device.config.RemoteWaterSensorLoggerProperties;
import com.dalmetor.hobo.device.sensors.DeviceSensorManager;
import com.dalmetor.hobo.device.sensors.SensorType;
import com.dalmetor.hobo.settings.UserPreferences;
import com.rentavan.charts.AnnotationsManager;
import com.rentavan.charts.Axis;
import com.rentavan.charts.AxisStyle;
import com.rentavan.charts.AxisTitleStyle;
import com.rentavan.charts.CategoryAxis;
import com.rentavan.charts.ChartFragment;
import com.rentavan.charts.ChartStyle;
import com.rentavan.charts.ChartUtils;
import com.rentavan.charts.DataAdapter;
import com.rentavan.charts.DateFrequency;
import com.rentavan.charts.DateRange;
import com.rentavan.charts.DateTimeAxis;
import com.rentavan.charts.DefaultTooltipView;
import com.rentavan.charts.GridlineStyle;
import com.rentavan.charts.Legend;
import com.rentavan.charts.LegendStyle;
import com.rentavan.charts.LineSeries;
import com.rentavan.charts.LineSeriesStyle;
import com.rentavan.charts.MainTitleStyle;
import com.rentavan.charts.NumberAxis;
import com.rentavan.charts.NumberRange;
import com.rentavan.charts.Range;
import com.rentavan.charts.Series;
import com.rentavan.charts.ShinobiChart;
import com.rentavan.charts.SimpleDataAdapter;
import com.rentavan.charts.TickMark;
import com.rentavan.charts.TickStyle;
import com.rentavan.charts.Title;
import com.rentavan.charts.Tooltip;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import java8.util.Optional;
import java8.util.function.Function;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import org.joda.time.DateTime;
import org.joda.time.Hours;
import org.joda.time.Minutes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Implements Converter so that ConversionProgress.onCancel can reach cancelConversions through
 * getActivity() without knowing this concrete class.
 */
public class DatafileDetailsActivity extends DefaultHoboActivity implements Converter {

	/**
	 * Request code for LoggerDetailsActivity; onActivityResult only reacts to results carrying
	 * this code.
	 */
	private static final int LOGGER_DETAILS = 55;

    private static final Logger LOG = LoggerFactory.getLogger(DatafileDetailsActivity.class);

	@InjectView(R.id.data_file_details_frame)
    private DrawerLayout drawerLayout;
	
	@InjectView(R.id.data_file_menu)
    private ListView graphMenu;
    /**
     * Built in ParseHoboData.onPostExecute and read by loadHoboData for the visible channels and
     * events; it stays null until the first parse finishes, which is why onSaveInstanceState
     * checks for null.
     */
    DataFileGraphOptionsAdapter graphMenuAdapter;

	/**
	 * Found by id in onCreate; its onResume and onPause are forwarded by hand from this activity's
	 * lifecycle methods.
	 */
	ChartFragment chartView;

    @Inject private UserPreferences prefManager;
	@Inject private DeviceLaunchPropertyManager propManager;
	@Inject private DeviceStore deviceStore;
	@Inject private DeviceSensorManager sensorManager;
	@Inject private ConfigurationOptions options;
	@Inject private FileLocator locator;
	@Inject private ReadoutStore readoutStore;
	@Inject private LoggerDataManager loggerDataManager;

	@InjectView(R.id.start_date) private TextView startDate;
	@InjectView(R.id.end_date) private TextView endDate;

    final Handler handler = new Handler();

    @InjectView(R.id.date_bar)
    private View dateBar;

    /**
     * Name of the readout file passed in the "datafile" extra; it keys the readout metadata
     * lookup, the loggerDataManager entry and every file the locator resolves.
     */
    @InjectExtra("datafile") private String fileName;

    /**
     * Created in onCreate without reference counting, so a single release undoes any number of
     * acquire calls made by repeated exports.
     */
    private PowerManager.WakeLock generateFileWakeLock;

    /**
     * True from launchConversionProcess until completion, an error or cancelConversions. While it is set,
     * graph parsing is held off.
     */
    private boolean isConverting = false;
    private Format targetFormat;
    /**
     * Set by onResume when a conversion runs while no parse task is alive; cancelConversions
     * restarts parsing when it finds this set, and onPause clears it.
     */
    private boolean haltedHoboLoad = false;
    /**
     * Becomes true once the first parse result has been drawn and is restored from the bundle;
     * while true, onCreate skips setupChart and onPostExecute skips loadHoboData.
     */
    private boolean loadedData = false;
    private String serialNumber;
    private String modelNumber;
    /**
     * targetFormat and shareAction are only meaningful while isConverting is set; they are saved
     * then so onResume can rebuild the ConversionObserver with the same file name and action.
     */
    private Action shareAction;
    /**
     * The current parse task; null or cancelled means no parse is running, which onResume and
     * cancelConversions use to decide on starting a new one.
     */
    private ParseHoboData asyncTask;
    /**
     * Subscription to the worker's progress stream; dropped in onPause and rebuilt in onResume
     * when a conversion is still marked as running.
     */
    private Subscription subscription;
    /**
     * True while any checked axis shows a range other than its default; it selects the enabled or
     * disabled reset-zoom icon and survives recreation through the bundle.
     */
    private boolean zoomLevelChanged = false;
    /**
     * Computed from the logger's logging mode in onPostExecute before the default channel list is
     * built, since that list for MX2001 depends on it.
     */
    private boolean statsOnly;
    private static final String WAKELOCK_WAS_HELD = "wakelock_was_held";
    /**
     * Channel names and event labels that were visible when state was last saved; when present
     * they replace the model defaults on the next parse result.
     */
    private ArrayList<String> previousVisibleChannels;
    private ArrayList<Integer> previousVisibleEvents;
    private static final String VISIBLE_CHANNEL_NAMES = "visible_channel_names";
    private static final String VISIBLE_EVENT_NAMES = "visible_event_names";
    /**
     * Carried between tick-mark draw callbacks so hidden horizontal major labels alternate between
     * drawn and skipped.
     */
    private boolean shouldSkipDrawingTickMarkLabel = false;

    /**
     * Reads and parses the readout on a background thread; onPostExecute, on the main thread,
     * turns the result into the drawer adapter and, on the first load, the chart.
     */
    private final class ParseHoboData extends AsyncTask<DataFile, Void, LoggerData>{

        private GraphProgress graphProgressDialog;

        @Override
        protected void onPreExecute() {
            // After recreation the spinner fragment may already exist under its tag and is reused;
            // a new spinner is shown only when no conversion is running, so no graph spinner
            // appears behind a conversion dialog.
            GraphProgress progress = (GraphProgress)getFragmentManager().findFragmentByTag("graph-progress");
            if(progress == null) {
                if (!isConverting) {
                    graphProgressDialog = GraphProgress.create(true);
                    graphProgressDialog.show(getFragmentManager(), "graph-progress");
                }
            }
            else {
                graphProgressDialog = progress;
            }
        }

        @Override
        protected LoggerData doInBackground(DataFile... params) {
            // Cancellation is checked before the read, after the read and before parsing, so
            // onPause can stop the work between steps; a cancelled task returns null and AsyncTask
            // then calls onCancelled instead of onPostExecute.
            LoggerData data;
        	LOG.info("Parsing hobo data to load into ShinobiChart.");
        	File file = locator.getIOFile(params[0], Format.HOBO);
        	byte[] datafileBytes;
			try {
			    if(isCancelled()) {return null;}
			    datafileBytes = Files.toByteArray(file);
			    if(isCancelled()) {return null;}
			    ReadoutParser theParser = new ReadoutParser(datafileBytes, sensorManager, propManager,
				        serialNumber, modelNumber, prefManager, deviceStore, loggerDataManager, DatafileDetailsActivity.this);
			    // The parser receives the activity, the managers and the serial and model numbers,
			    // and createRealDeviceData builds the LoggerData for the given model.
			    data = isCancelled() ? null : theParser.createRealDeviceData(modelNumber);
			}
			catch (IOException e) {
				LOG.error("Error while parsing data", e);
				// Cancelling here routes an I/O failure to onCancelled, which dismisses a visible
				// spinner, instead of onPostExecute.
				cancel(true);
				data = null;
			}
			
			return data;
		}

        @Override
		protected void onPostExecute(LoggerData result) {
            // statsOnly must be set before getDefaultChannelsForModel runs below, because the
            // MX2001 default list depends on it.
            statsOnly = propManager.getLaunchProperties(serialNumber).getLoggingMode().equals(LoggerLaunchProperties.LoggingModeOptions.LOG_STATS_ONLY);
            if(result != null) {
                graphMenuAdapter = new DataFileGraphOptionsAdapter(DatafileDetailsActivity.this, result, prefManager,
                        getSensorTypesForModel(modelNumber), propManager.getLaunchProperties(serialNumber));
            }
            else {
                LOG.warn("No result from parsing task");
            }
			// With a null result the adapter set here is whatever the field already held from an
			// earlier parse.
			graphMenu.setAdapter(graphMenuAdapter);
            // Channels saved before recreation win over the model defaults; events are only
            // restored when a saved list exists, otherwise the adapter keeps its own choice.
            if(previousVisibleChannels != null) {
                graphMenuAdapter.setVisibleChannels(previousVisibleChannels, statsOnly);
            }
            else {
                graphMenuAdapter.setVisibleChannels(getDefaultChannelsForModel(modelNumber), statsOnly);
            }
            if(previousVisibleEvents != null) {
                graphMenuAdapter.setVisibleEvents(previousVisibleEvents);
            }

            // The parsed data is registered under the file name so other screens can reach it;
            // onDestroy removes the same entry.
            loggerDataManager.addLoggerData(fileName, result);
            // Drawing happens only once per load; onActivityResult clears loadedData before
            // reparsing so a requested redraw passes this check again.
            if(!loadedData) {
                loadedData = true;
                loadHoboData(chartView.getShinobiChart(), false);
            }

            LOG.debug("Dismissing graph progress spinner");
            // The spinner is dismissed only after the chart has been rebuilt, keeping the user
            // blocked while loadHoboData runs.
            graphProgressDialog.dismiss();

		}

        @Override
        protected void onCancelled(LoggerData result) {
            LOG.warn("Parsing task was cancelled prematurely");
            if(graphProgressDialog != null && graphProgressDialog.isVisible()) {
                graphProgressDialog.dismiss();
            }
        }

        /**
         * Chooses the sensor types the graph menu offers for a model; Model.valueOf throws
         * IllegalArgumentException for an unknown name and a model without a case yields an empty
         * list. For example MX2301 gives SI7051_THERMISTOR, RH_SENSIRION_SHT75 and DEWPOINT, while
         * MX2301A gives SHT31 instead of SHT75.
         */
        private ArrayList<SensorType> getSensorTypesForModel(String modelNumber) {
            ArrayList<SensorType> sensorsToGraph = new ArrayList<>();
            Model modelValue = Model.valueOf(modelNumber);
            switch (modelValue){
                case MX2001:
                    sensorsToGraph.add(SensorType.DIFFERENTIAL_PRESSURE);
                    sensorsToGraph.add(SensorType.ABSOLUTE_PRESSURE);
                    sensorsToGraph.add(SensorType.WATER_THERMISTOR);
                    sensorsToGraph.add(SensorType.WATER_DEPTH);
                    sensorsToGraph.add(SensorType.BARO_PRES);
                    break;
                case MX1101:
                    sensorsToGraph.add(SensorType.THERMISTOR);
                    sensorsToGraph.add(SensorType.GE_CHIPCAP2_RH);
                    sensorsToGraph.add(SensorType.DEWPOINT);
                    break;
                case MX1102:
                    sensorsToGraph.add(SensorType.THERMISTOR);
                    sensorsToGraph.add(SensorType.GE_CHIPCAP2_RH);
                    sensorsToGraph.add(SensorType.DEWPOINT);
                    sensorsToGraph.add(SensorType.CARBON_DIOXIDE);
                    break;
                case MX2202:
                    sensorsToGraph.add(SensorType.SI7051_THERMISTOR);
                    sensorsToGraph.add(SensorType.LIGHT);
                    break;
                case MX2201:
                case MX2203:
                case MX2204:
                case MX2303:
                case MX2304:
                case MX2305:
                    sensorsToGraph.add(SensorType.SI7051_THERMISTOR);
                    break;
                case MX2301:
                case MX2302:
                case MX2301A:
                case MX2302A:
                    sensorsToGraph.add(SensorType.SI7051_THERMISTOR);
                    sensorsToGraph.add(modelValue == Model.MX2301 || modelValue == Model.MX2302 ? SensorType.RH_SENSIRION_SHT75 : SensorType.RH_SENSIRION_SHT31);
                    sensorsToGraph.add(SensorType.DEWPOINT);
                    break;
                case MX100:
                    sensorsToGraph.add(SensorType.CXTRANSPORT_THERMISTOR);
                    break;
                case MX2501:
                    sensorsToGraph.add(SensorType.THERMISTOR);
                    sensorsToGraph.add(SensorType.MILLIVOLTS);
                    sensorsToGraph.add(SensorType.PH);
                    break;
            }
            return sensorsToGraph;
        }

        /**
         * Builds the channel display names that start visible when nothing was saved, read from
         * string resources so they follow the device locale; MX2001 adds differential pressure
         * only in stats-only mode.
         */
        private ArrayList<String> getDefaultChannelsForModel(String modelNumber) {
            ArrayList<String> defaultChannels = new ArrayList<>();
            switch(Model.valueOf(modelNumber)) {
                case MX100:
                case MX2201:
                case MX2203:
                case MX2204:
                case MX2304:
                case MX2305:
                    defaultChannels.add(getString(R.string.temperature_short_name));
                    break;
                case MX1101:
                case MX2301:
                case MX2302:
                case MX2301A:
                case MX2302A:
                    defaultChannels.add(getString(R.string.temperature_short_name));
                    defaultChannels.add(getString(R.string.humidity));
                    break;
                case MX1102:
                    defaultChannels.add(getString(R.string.temperature_short_name));
                    defaultChannels.add(getString(R.string.humidity));
                    defaultChannels.add(getString(R.string.co2));
                    break;
                case MX2001:
                    defaultChannels.add(getString(R.string.water_level));
                    defaultChannels.add(getString(R.string.temperature_short_name));
                    if(statsOnly) {
                        defaultChannels.add(getString(R.string.diff_pres_short_name));
                    }
                    break;
                case MX2202:
                    defaultChannels.add(getString(R.string.temperature_short_name));
                    defaultChannels.add(getString(R.string.light_short_name));
                    break;
                case MX2303:
                    defaultChannels.add(getString(R.string.temperature_short_name));
                    defaultChannels.add(getString(R.string.temperature_short_name));
                    break;
                case MX2501:
                    defaultChannels.add(getString(R.string.temperature_short_name));
                    defaultChannels.add(getString(R.string.pH_short_name));
                    break;
            }
            return defaultChannels;
        }
    }

    /**
     * Order matters here: metadata must be read before model-specific setup, the background worker
     * must exist before any conversion, and flags must be restored before deciding whether to set
     * up the chart and start parsing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.data_file_detail);



        // A custom action bar whose Done text acts like the back button.
        ViewGroup v = (ViewGroup)getLayoutInflater().inflate(R.layout.default_hobo_action_bar, null);
        TextView btn = (TextView)v.findViewById (R.id.back_button_text);
        btn.setText(R.string.done);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        getActionBar().setCustomView(v);

        options.resetSensors();

        // Paired with close in onPause; onResume opens it again for each foreground period.
        deviceStore.open();

        Optional<ReadoutMetaData> metaData = readoutStore.findReadoutMetaData(fileName);

        // Without readout metadata there is no serial or model number to work with, so the
        // activity refuses to start.
        if(!metaData.isPresent()) {
            throw new IllegalArgumentException("Could not find data file for processing!");
        }

        serialNumber = metaData.get().deviceSerialNumber();
        modelNumber = metaData.get().modelNumber();

        // Older readouts may lack a model number in their metadata, so the model recorded for the
        // serial number in the device store is used.
        if(modelNumber == null) {
            modelNumber = deviceStore.getModelNumber(serialNumber);
        }

        // For MX2001 the bottom sensor settings are registered with loggerDataManager, which the
        // parser receives, before the parse task below starts; settings saved with this readout
        // take precedence over the device's current ones.
        if(Model.valueOf(modelNumber) == Model.MX2001) {
            RemoteWaterSensorLoggerProperties remoteSensorProperties = readoutStore.getReadoutBottomSensorProperties(fileName);
            if(remoteSensorProperties == null) {
                remoteSensorProperties = deviceStore.getBottomSensorProperties(serialNumber);
            }
            loggerDataManager.addSensorProperties(serialNumber, remoteSensorProperties);
        }

        // The worker is added only when none exists under its tag, so a recreated activity keeps
        // using the same worker and any conversion it is running.
        ConversionFragment background = (ConversionFragment)getFragmentManager().findFragmentByTag("background-worker");
        if(background == null) {
            getFragmentManager().beginTransaction().add(new ConversionFragment(), "background-worker").commit();
        }

        chartView = (ChartFragment)getFragmentManager().findFragmentById(R.id.data_file_chart);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);

        // Hides the up arrow while the drawer is open and restores it and the Done title when the
        // drawer closes, matching the drawer toggle in onOptionsItemSelected.
        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                getActionBar().setDisplayHomeAsUpEnabled(false);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                setTitle(R.string.done);
                getActionBar().setDisplayHomeAsUpEnabled(true);
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        // Restores flags and visible selections written by onSaveInstanceState; the list fields
        // stay null on a first start so defaults apply.
        if(savedInstanceState != null) {
            isConverting = savedInstanceState.getBoolean("isConverting", false);
            haltedHoboLoad = savedInstanceState.getBoolean("haltedHoboLoad", false);
            loadedData = savedInstanceState.getBoolean("loadedData", false);
            zoomLevelChanged = savedInstanceState.getBoolean("zoomChanged", false);
            previousVisibleChannels = savedInstanceState.getStringArrayList(VISIBLE_CHANNEL_NAMES);
            previousVisibleEvents = savedInstanceState.getIntegerArrayList(VISIBLE_EVENT_NAMES);
        }

        // setupChart styles the chart and adds the date-time x-axis; after recreation with data
        // already loaded it is skipped.
        if(!loadedData){
            setupChart(chartView.getShinobiChart());
        }

        // While a conversion runs no parse starts here; cancelConversions or a later onResume
        // starts it instead.
        if(!isConverting){
            asyncTask = new ParseHoboData();
            asyncTask.execute(new DataFile[]{new DataFile(fileName)});
        }


        PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
        generateFileWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "My Tag");
        generateFileWakeLock.setReferenceCounted(false);

        // Reacquires the lock if the previous instance held it when state was saved, covering a
        // conversion that was running across recreation.
        if(savedInstanceState != null) {
            if(savedInstanceState.getBoolean(WAKELOCK_WAS_HELD)) {
                generateFileWakeLock.acquire();
            }
        }

        // isConverting can only be true here if it came from the bundle, so savedInstanceState is
        // non-null in this branch.
        if(isConverting) {
            targetFormat = (Format)savedInstanceState.getSerializable("targetFormat");
            shareAction = (Action)savedInstanceState.getSerializable("shareAction");
        }
	}

    /**
     * Reopens the store, reattaches to a running conversion, updates the wake lock and halted-load
     * state, and restarts parsing that onPause interrupted.
     */
    @Override
    protected void onResume() {
        super.onResume();
        deviceStore.open();

        chartView.onResume();

        if(isConverting) {
            LOG.debug("Reattaching progress listener");
            // Rebuilds the export file name exactly as launchConversionProcess does: the stored
            // readout time is reparsed from the database pattern and reformatted with the file
            // pattern in the user's chosen time zone, then combined with the logger label by the
            // format.
            String readoutTime = readoutStore.findReadoutMetaData(fileName).get().readoutTime();
            String originalPattern = getString(R.string.readout_time_pattern);
            SimpleDateFormat readoutStoreFormat = OnsetUtil.getDateFormatForDB(originalPattern);
            SimpleDateFormat fileDateFormat = new SimpleDateFormat(
                    getString(R.string.readout_file_time_pattern), Locale.US);
            fileDateFormat.setTimeZone(TimeZone.getTimeZone(prefManager.getTimeZoneSelection()));
            String label = OnsetUtil.getFilename(propManager.getLaunchProperties(serialNumber));
            ConversionProgress dialog = (ConversionProgress)getFragmentManager().findFragmentByTag("conversion-progress");
            ConversionFragment worker = (ConversionFragment)getFragmentManager().findFragmentByTag("background-worker");
            String fileReadoutTime = OnsetUtil.getFileReadoutTime(readoutTime, readoutStoreFormat, fileDateFormat);
            // The observer gets the dialog found by tag, which may be null if it no longer exists;
            // ConversionObserver checks for that on completion and error.
            subscription = worker.progress().observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                    .subscribe(new ConversionObserver(dialog, targetFormat, targetFormat.getFileName(label, fileReadoutTime), shareAction));

        }

        // With no conversion running there is no reason to keep the screen on, so a lock left from
        // an earlier export is released.
        if(!isConverting) {
            if (generateFileWakeLock.isHeld()) {
                generateFileWakeLock.release();
            }
        }
        else {
            // A conversion is running and no parse is alive, so parsing is recorded as halted and
            // cancelConversions will start it.
            if(asyncTask == null || asyncTask.isCancelled()) {
                haltedHoboLoad = true;
            }
        }
        // A spinner fragment still present while no data is loaded means a parse was cut off by
        // onPause, so a fresh task is started; without a spinner the restart is left to other
        // paths.
        if((asyncTask == null || asyncTask.isCancelled())  && !loadedData) {
            GraphProgress progress = (GraphProgress)getFragmentManager().findFragmentByTag("graph-progress");
            if(progress != null) {
                LOG.debug("Restarting parsing...");
                asyncTask = new ParseHoboData();
                asyncTask.execute(new DataFile[]{new DataFile(fileName)});
            }
        }

        // The listener is installed again and the start and end date fields refreshed from the
        // current x range.
        setChartAxisRangeListener(chartView.getShinobiChart());

    }

    /**
     * Saves the visible channels by name and events by their LoggerEvent label, and also copies
     * them into the fields so a parse result arriving later in this same instance reapplies them.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putBoolean("isConverting", isConverting);
        savedInstanceState.putBoolean("haltedHoboLoad", haltedHoboLoad);
        savedInstanceState.putBoolean("loadedData", loadedData);
        savedInstanceState.putBoolean("zoomChanged", zoomLevelChanged);
        if(isConverting) {
            savedInstanceState.putSerializable("targetFormat", targetFormat);
            savedInstanceState.putSerializable("shareAction", shareAction);
        }
        if(graphMenuAdapter != null) {
            Collection<ChannelData> visibleChannels = graphMenuAdapter.getVisibleChannels();
            ArrayList<String> channelNames = new ArrayList<String>();
            for(ChannelData channel : visibleChannels) {
                channelNames.add(channel.getChannelName());
            }
            savedInstanceState.putStringArrayList(VISIBLE_CHANNEL_NAMES, channelNames);
            previousVisibleChannels = channelNames;
            ArrayList<Integer> eventNames = new ArrayList<Integer>();
            Collection<EventDataPoint> events = graphMenuAdapter.getVisibleEvents();
            for(EventDataPoint event : events) {
                eventNames.add(LoggerEvent.fromEventCode(event.getEventCode(), event.getEventSubCode()).getLabel());
            }
            savedInstanceState.putIntegerArrayList(VISIBLE_EVENT_NAMES, eventNames);
            previousVisibleEvents = eventNames;

        }
        // Recorded so onCreate can reacquire the lock in the recreated activity.
        savedInstanceState.putBoolean(WAKELOCK_WAS_HELD, generateFileWakeLock.isHeld());
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Parsing is cancelled and the progress subscription dropped because both deliver to this
     * activity's views; onResume restarts or reattaches them.
     */
    @Override
	protected void onPause() {
        super.onPause();
		
		chartView.onPause();

        LOG.debug("Cancelling parsing task");
        if(asyncTask != null) {
            asyncTask.cancel(true);
        }
        
        if(subscription != null) {
            subscription.unsubscribe();
        }

        try {
			deviceStore.close();
		} catch (IOException e) {
			LOG.error("Unable to close device store!", e);
		}

        // Cleared on every pause; onResume sets it again if the conditions still hold.
        haltedHoboLoad = false;

	}

    /**
     * Removes this file's parsed data, releases the wake lock and deletes every snapshot image
     * written for sharing.
     */
    @SuppressLint("Wakelock")
    @Override
	protected void onDestroy() {
		super.onDestroy();
        loggerDataManager.removeLoggerData(fileName);
        if(generateFileWakeLock.isHeld()) {
            generateFileWakeLock.release();
        }

        //clean dir of all images in the snapshots
        File dir = new File(getApplicationContext().getFilesDir(), "snapshots");
        if(dir.exists())
        {
            File[] files = dir.listFiles();
            for(File file: files)
                file.delete();
        }
    }

    /**
     * Rebuilds all y-axes and series from the adapter's visible channels, assigning each sensor
     * family one shared axis, then places axes, adds event icons and records the current ranges as
     * defaults; the x-axis created by setupChart is kept.
     */
    final void loadHoboData(ShinobiChart chart, boolean resetZoom) {


        // The axis and series lists are copied first because removing items changes the chart's
        // own collections during the loop.
        for(Axis<?,?> y: ImmutableList.copyOf(chart.getAllYAxes())) {

            for(Series<?> series: ImmutableList.copyOf(chart.getSeriesForAxis(y))) {
                chart.removeSeries(series);
            }
            chart.removeYAxis(y);
        }

        // One axis per sensor family: the first channel of a family creates it and later channels
        // of that family reuse it.
        NumberAxis tempAxis = null, rhAxis = null, co2Axis = null, pressureAxis = null, depthAxis = null, lightAxis = null, mvAxis = null, phAxis = null;
        boolean hasExtraChannels = false;

        int seriesIndex = 0;
        int basePressureCount = 0;

        for(ChannelData channel : graphMenuAdapter.getVisibleChannels()) {
            SensorType channelType = channel.getChannelType();
            String name = channel.getChannelName();
            // Colours come from the series index, so an axis takes the colour of the first channel
            // placed on it.
            int colorResource = DatafileGraphColors.getColorResource(seriesIndex);
            // The legend is only needed when an axis may carry several series, as with statistic
            // channels, dewpoint or pressure, so these set hasExtraChannels.
            if(name.contains(getString(R.string.max)) || name.contains(getString(R.string.min)) ||
                    name.contains(getString(R.string.avg)) || name.contains(getString(R.string.std_dev)) ||
                    channelType == SensorType.DEWPOINT) {
                hasExtraChannels = true;
            }
            if(channelType == SensorType.ABSOLUTE_PRESSURE || channelType == SensorType.BARO_PRES
                    || channelType == SensorType.DIFFERENTIAL_PRESSURE) {
                hasExtraChannels = true;
                // Counts pressure channels; the pressure axis moves to the normal side only when
                // exactly one is shown.
                basePressureCount++;
            }
             NumberAxis yAxis;
            if((channelType == SensorType.CXTRANSPORT_THERMISTOR || channelType == SensorType.THERMISTOR
                                || channelType == SensorType.SI7051_THERMISTOR || channelType == SensorType.DEWPOINT
                                || channelType == SensorType.WATER_THERMISTOR) && tempAxis != null) {
                yAxis = tempAxis;
            }
            else if((channelType == SensorType.GE_CHIPCAP2_RH
                    || channelType == SensorType.RH_SENSIRION_SHT75
                    || channelType == SensorType.RH_SENSIRION_SHT31) && rhAxis != null) {
                yAxis = rhAxis;
            }
            else if(channelType == SensorType.CARBON_DIOXIDE && co2Axis != null) {
                yAxis = co2Axis;
            }
            else if((channelType == SensorType.ABSOLUTE_PRESSURE || channelType == SensorType.BARO_PRES
                    || channelType == SensorType.DIFFERENTIAL_PRESSURE) && pressureAxis != null) {
                yAxis = pressureAxis;
            }
            else if((channelType == SensorType.WATER_DEPTH) && depthAxis != null) {
                yAxis = depthAxis;
            }
            else if(channelType == SensorType.LIGHT && lightAxis != null) {
                yAxis = lightAxis;
            }
            else if(channelType == SensorType.MILLIVOLTS && mvAxis != null) {
                yAxis = mvAxis;
            }
            else if(channelType == SensorType.PH && phAxis != null) {
                yAxis = phAxis;
            }
            else {
                // The final else stores the new axis as co2Axis, so any type outside the listed
                // families also lands in that slot.
                yAxis = new NumberAxis();
                setupAxis(channelType, yAxis, colorResource);
                chart.addYAxis(yAxis);

                if (channelType == SensorType.CXTRANSPORT_THERMISTOR || channelType == SensorType.THERMISTOR
                        || channelType == SensorType.SI7051_THERMISTOR || channelType == SensorType.DEWPOINT
                        || channelType == SensorType.WATER_THERMISTOR) {
                    tempAxis = yAxis;
                } else if (channelType == SensorType.GE_CHIPCAP2_RH
                        || channelType == SensorType.RH_SENSIRION_SHT75
                        || channelType == SensorType.RH_SENSIRION_SHT31) {
                    rhAxis = yAxis;
                } else if (channelType == SensorType.ABSOLUTE_PRESSURE || channelType == SensorType.BARO_PRES
                        || channelType == SensorType.DIFFERENTIAL_PRESSURE) {
                    pressureAxis = yAxis;
                }
                else if(channelType == SensorType.WATER_DEPTH) {
                    depthAxis = yAxis;
                }
                else if (channelType == SensorType.LIGHT) {
                    lightAxis = yAxis;
                }
                else if(channelType == SensorType.MILLIVOLTS) {
                    mvAxis = yAxis;
                }
                else if(channelType == SensorType.PH) {
                    phAxis = yAxis;
                }
                else {
                    co2Axis = yAxis;
                }
            }
            // Top padding is one percent of the channel's span and the axis keeps the largest
            // request; for example a channel from 20 to 30 asks for 0.1, and a second channel on
            // the same axis spanning 50 raises it to 0.5.
            double channelRange = channel.getMaximumValue() - channel.getMinimumValue();
            double padding = channelRange * .01;
            if((yAxis.getRangePaddingHigh() == null) || yAxis.getRangePaddingHigh() < padding) {
                yAxis.setRangePaddingHigh(padding);
            }
            LineSeries dataSeries = new LineSeries();
            DataAdapter<Date, Double> adapter = new SimpleDataAdapter<>();
            for(DataPoint dataPoint : channel.getDataPoints()) {
                Double value = dataPoint.getResult();
                // Chart points take java.util.Date, so the reading's time is converted through its
                // milliseconds.
                Date date = new Date(dataPoint.getTime().getMillis());
                adapter.add(new com.rentavan.charts.DataPoint(date, value));
            }
            dataSeries.setDataAdapter(adapter);
            dataSeries.setCrosshairEnabled(true);
            ((LineSeriesStyle)dataSeries.getStyle()).setLineColor(getResources().getColor(colorResource));
            // Units follow the saved unit preference for temperature, pressure, depth and light;
            // millivolts and pH use fixed strings; other types keep the sensor's own unit
            // description.
            String displayUnit = channelType.getUnitDescription();
            if (channelType == SensorType.CXTRANSPORT_THERMISTOR
                    || channelType == SensorType.THERMISTOR
                    || channelType == SensorType.SI7051_THERMISTOR
                    || channelType == SensorType.DEWPOINT
                    || channelType == SensorType.WATER_THERMISTOR)
            {
                displayUnit = prefManager.getSavedUnits() == ValueUnits.US ? getString(R.string.degress_F) : getString(R.string.degress_C);
            }
            else if(channelType == SensorType.ABSOLUTE_PRESSURE || channelType == SensorType.DIFFERENTIAL_PRESSURE
                    || channelType == SensorType.BARO_PRES) {
                displayUnit = prefManager.getSavedUnits() == ValueUnits.US ? getString(R.string.lbs_per_in) : getString(R.string.k_pascal);
            }
            else if(channelType == SensorType.WATER_DEPTH) {
                displayUnit = prefManager.getSavedUnits() == ValueUnits.US ? getString(R.string.feet_abrv) : getString(R.string.meters_abrv);
            }
            else if(channelType == SensorType.LIGHT) {
                displayUnit = prefManager.getSavedUnits() == ValueUnits.US ? getString(R.string.lum) : getString(R.string.lux);
            }
            else if(channelType == SensorType.MILLIVOLTS) {
                displayUnit = getString(R.string.mv_unit);
            }
            else if(channelType == SensorType.PH) {
                displayUnit = getString(R.string.ph_unit);
            }
            // The legend shows each series as the channel name followed by a comma and its unit.
            dataSeries.setTitle(channel.getChannelName() + ", " + displayUnit);
            chart.addSeries(dataSeries, chart.getXAxis(), yAxis);
            seriesIndex++;

        }

        // The event axis is added later, so a count of one here means a single data axis.
        if(chart.getAllYAxes().size()==1) {
            //If they only have one axis, no problem, just show the darn gridlines.
            chart.getYAxis().getStyle().getGridlineStyle().setGridlinesShown(true);
        }

        //Put the humidity axis on the normal side if there is no temperature axis and no co2 axis
        if(tempAxis == null && rhAxis != null && co2Axis == null) {
            // setupAxis puts non-temperature axes on the reverse side; when no temperature axis
            // occupies the normal side, one of them is moved there so the normal side is not left
            // empty.
            rhAxis.setPosition(Axis.Position.NORMAL);
        }

        //DO the same thing if they only have a co2 axis
        if(tempAxis == null && rhAxis == null && co2Axis != null) {
            co2Axis.setPosition(Axis.Position.NORMAL);
        }

        if(tempAxis == null && pressureAxis != null && depthAxis == null && basePressureCount == 1) {
            pressureAxis.setPosition(Axis.Position.NORMAL);
        }

        if(tempAxis == null && pressureAxis == null && depthAxis != null) {
            depthAxis.setPosition(Axis.Position.NORMAL);
        }

        if(tempAxis == null && lightAxis != null) {
            lightAxis.setPosition(Axis.Position.NORMAL);
        }

        if(tempAxis == null && mvAxis == null && phAxis != null) {
            phAxis.setPosition(Axis.Position.NORMAL);
        }

        if(tempAxis == null && mvAxis != null && phAxis == null) {
            mvAxis.setPosition(Axis.Position.NORMAL);
        }

        if(hasExtraChannels) {
            chart.getLegend().setVisibility(View.VISIBLE);
        }
        else {
            chart.getLegend().setVisibility(View.INVISIBLE);
        }
        // A zero-width category axis from -1 to 1 holds event icons at value 0, drawing them along
        // the middle of the plot without affecting data axes.
        CategoryAxis eventAxis = new CategoryAxis(new NumberRange(-1D, 1D));
        eventAxis.setWidth(0);
        chart.addYAxis(eventAxis);

        AnnotationsManager annotationsManager = chart.getAnnotationsManager();
        // Old annotations are cleared so a redraw does not duplicate event icons.
        annotationsManager.removeAllAnnotations();

        for(EventDataPoint event : graphMenuAdapter.getVisibleEvents()) {
            LoggerEvent eventType = LoggerEvent.fromEventCode(event.getEventCode(), event.getEventSubCode());
            // Only event types switched on in the drawer get an icon.
            if(graphMenuAdapter.isEventEnabled(eventType)) {
                ImageView icon = new ImageView(this);
                icon.setImageResource(eventType.getIcon());
                annotationsManager.addViewAnnotation(icon, event.getEventTimeStamp().toDate(), 0, chart.getXAxis(), eventAxis);
            }
        }

        Axis<?, ?> x = chart.getXAxis();

        //Make sure all the ranges are setup for good initial zoom.
        matchRange(x, AxisType.DATE_TIME);
        if(tempAxis != null) {
            matchRange(tempAxis, AxisType.TEMPERATURE);
        }
        if(rhAxis != null) {
            matchRange(rhAxis, AxisType.HUMIDITY);
        }
        if(co2Axis != null) {
            matchRange(co2Axis, AxisType.CO2);
        }
        if(pressureAxis != null) {
            matchRange(pressureAxis, AxisType.PRESSURE);
        }
        if(depthAxis != null) {
            matchRange(depthAxis, AxisType.DEPTH);
        }
        if(lightAxis != null) {
            matchRange(lightAxis, AxisType.LIGHT);
        }
        if(mvAxis != null) {
            matchRange(mvAxis, AxisType.MILLIVOLTS);
        }
        if(phAxis != null) {
            matchRange(phAxis, AxisType.PH);
        }

        // The menu may not exist yet on the first load; onCreateOptionsMenu then sets the icon
        // from zoomLevelChanged.
        if(menu != null) {
            menu.findItem(R.id.action_reset).setIcon(R.drawable.toolbar_reset_zoom_disabled);
        }

        Map<String, String> params = new HashMap<>();
        params.put(getString(R.string.Param_Serial_Number), String.format(getString(R.string.Param_Serial_Number_Format), serialNumber));

        flurry.logEventWithParams(getString(R.string.Event_Data_Plot), params);
	}

    /**
     * Saves the axis's current range as its default; if the chart rejects that range, a
     * placeholder is used instead: one second from now for the time axis, 38.0 to 41.0 for any
     * data axis.
     */
    private <T extends Comparable<T>, V> void matchRange(Axis<T,V> axis, AxisType axisType) {
        try {
            axis.setDefaultRange(axis.getCurrentDisplayedRange());
        }
        catch(IllegalArgumentException ex) {
            LOG.warn("Invalid range for the chart, possibly due to no data. Setting defaults.", ex);
            if(axisType == AxisType.DATE_TIME) {
                Date minDate = new Date();
                Date maxDate = new Date(minDate.getTime() + 1000);
                Range<Date> dateRange = new DateRange(minDate, maxDate);
                axis.setDefaultRange((Range<T>)dateRange);
            }
            if(axisType == AxisType.HUMIDITY || axisType == AxisType.TEMPERATURE
                    || axisType == AxisType.CO2 || axisType == AxisType.PRESSURE || axisType == AxisType.DEPTH
                    || axisType == AxisType.LIGHT || axisType == AxisType.MILLIVOLTS || axisType == AxisType.PH) {
                Range<Double> range = new NumberRange(38.0, 41.0);
                axis.setDefaultRange((Range<T>)range);
            }
        }
    }

    /**
     * Sets the title from the readout metadata, the tooltip, chart and legend styles and the
     * pannable date-time x-axis, then installs the range and tick listeners.
     */
    private void setupChart(final ShinobiChart chart) {
        LOG.info("Setting up the ShinobiChart...");
        chart.setTitle(readoutStore.findReadoutMetaData(fileName).get().readoutTitle());

        // SimpleDateFormat is not thread-safe, so each thread gets its own; the pattern follows
        // the device locale and the time zone follows the user's setting.
        final ThreadLocal<SimpleDateFormat> sdf = new ThreadLocal<SimpleDateFormat>() {
            @Override protected SimpleDateFormat initialValue() {
                String bestPattern = DateFormat.getBestDateTimePattern(Locale.getDefault(),"MM/dd/yyyy HH:mm:ss");
                SimpleDateFormat format = new SimpleDateFormat(bestPattern, Locale.getDefault());
                format.setTimeZone(TimeZone.getTimeZone(prefManager.getTimeZoneSelection()));
                return format;
            }
        };

        chart.setOnTrackingInfoChangedForTooltipListener(new ShinobiChart.OnTrackingInfoChangedForTooltipListener() {
            private final DecimalFormat yAxisFormat = new DecimalFormat("0.00");

            @Override
            public void onTrackingInfoChanged(Tooltip tooltip, com.rentavan.charts.DataPoint<?, ?> dataPoint,
                                              com.rentavan.charts.DataPoint<?, ?> dataPointPosition,
                                              com.rentavan.charts.DataPoint<?, ?> interpolatedDataPointPosition) {
                // The text shows the nearest real point's time and value, for example a value of
                // 21.5 shown as 21.50, while the tooltip sits at the interpolated position.
                if (interpolatedDataPointPosition != null) {
                    // move the tooltip to this point
                    tooltip.setCenter(interpolatedDataPointPosition);
                    // grab the current tooltip text view
                    DefaultTooltipView defaultView = (DefaultTooltipView) tooltip.getView();
                    Date x = (Date) dataPoint.getX();
                    Double y = (Double) dataPoint.getY();

                    // update the tooltip text
                    defaultView.setText(sdf.get().format(x) +", "+ yAxisFormat.format(y));
                }
            }
        });

        chart.setStyle(new ChartStyle());
        chart.getStyle().setBackgroundColor(Color.WHITE);

        chart.setTitleStyle(new MainTitleStyle());
        chart.getTitleStyle().setTextColor(Color.BLACK);
        chart.getTitleStyle().setTextSize(14);
        chart.getTitleStyle().setTypeface(Typeface.DEFAULT_BOLD);
        chart.getTitleStyle().setMargin(0);
        chart.getTitleStyle().setCentersOn(Title.CentersOn.CHART);
        chart.getTitleStyle().setOverlapsChart(false);
        chart.getTitleStyle().setPosition(Title.Position.CENTER);

        final Legend legend = chart.getLegend();
        legend.setPlacement(Legend.Placement.INSIDE_PLOT_AREA);
        legend.setStyle(new LegendStyle());
        legend.getStyle().setBackgroundColor(Color.WHITE);
        legend.getStyle().setCornerRadius(3f);
        legend.getStyle().setBorderColor(Color.BLACK);
        legend.getStyle().setSymbolAlignment(Legend.SymbolAlignment.RIGHT);
        legend.getStyle().setBorderWidth(2.0f);
        legend.getStyle().setPadding(8.0f);
        legend.getStyle().setRowVerticalMargin(4.0f);
        legend.getStyle().setSymbolCornerRadius(3.0f);
        legend.getStyle().setTypeface(Typeface.DEFAULT_BOLD);
        legend.getStyle().setTextSize(12);
        legend.getStyle().setTextColor(getResources().getColor(R.color.legend));
        // The legend starts hidden; loadHoboData shows it once it knows whether several series
        // share an axis.
        legend.setVisibility(View.INVISIBLE);

        // Panning and zooming may leave both the default and maximum ranges; double-tap is
        // disabled so only gestures change the view.
        DateTimeAxis axis = new DateTimeAxis();
        axis.enableGesturePanning(true);
        axis.enableGestureZooming(true);
        axis.allowPanningOutOfDefaultRange(true);
        axis.allowPanningOutOfMaxRange(true);
        axis.enableDoubleTap(false);
        axis.setStyle(new AxisStyle());
        axis.getStyle().setTickStyle(new TickStyle());
        axis.getStyle().getTickStyle().setLineColor(Color.BLACK);
        axis.getStyle().getTickStyle().setLabelColor(Color.BLACK);
        axis.getStyle().getTickStyle().setLabelTextSize(10f);
        axis.getStyle().getTickStyle().setMinorTicksShown(true);
        axis.getStyle().getTickStyle().setLineWidth(2f);
        axis.getStyle().getTickStyle().setLineLength(5f);
        axis.getStyle().getTickStyle().setTickGap(5f);
        axis.getStyle().setInterSeriesPadding(0.2f);
        axis.getStyle().setInterSeriesSetPadding(0.2f);
        axis.getStyle().setGridlineStyle(new GridlineStyle());
        axis.getStyle().getGridlineStyle().setLineWidth(0.5f);
        axis.getStyle().setLineColor(Color.BLACK);
        axis.getStyle().getGridlineStyle().setGridlinesShown(true);
        chart.setXAxis(axis);

        setChartAxisRangeListener(chart);

	}

    /**
     * Refreshes the start and end date fields now and on every range change, chooses tick spacing
     * and label format from the x span, and updates the reset-zoom state.
     */
    private void setChartAxisRangeListener(final ShinobiChart chart) {
        final DateTimeAxis axis = (DateTimeAxis)chart.getXAxis();
        setMinAndMaxRangeFields(axis);
        chart.setOnAxisRangeChangeListener(new ShinobiChart.OnAxisRangeChangeListener() {
            @Override
            public void onAxisRangeChange(Axis<?, ?> changedAxis) {
                DateRange xRange =  (DateRange)axis.getCurrentDisplayedRange();
                Date minDate = xRange.getMinimum();
                Date maxDate = xRange.getMaximum();

                setMinAndMaxRangeFields(axis);

                // If the span cannot be computed both values stay 0, which falls through every
                // test to the final branch with 30-second major ticks.
                int hoursBetween = 0;
                int minutesBetween = 0;

                try {
                    DateTime dt1 = new DateTime(minDate);
                    DateTime dt2 = new DateTime(maxDate);
                    //Calculate difference between the two dates
                    hoursBetween = Hours.hoursBetween(dt1, dt2).getHours();
                    minutesBetween = Minutes.minutesBetween(dt1, dt2).getMinutes();
                } catch (Exception e) {
                    LOG.debug("Encountered an exception determining the date range, continuing with 0.");
                }

                // Over 120 hours ticks are in days: daysBetween % 10, at least 5, divides the
                // span. For 30 days that is max(0, 5) = 5, so majors every 6 days; for 17 days it
                // is 7, so every 2 days.
                if (hoursBetween > 120) {
                    String bestPattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "dd MMM");
                    SimpleDateFormat dateFormat = new SimpleDateFormat(bestPattern, Locale.getDefault());
                    dateFormat.setTimeZone(TimeZone.getTimeZone(prefManager.getTimeZoneSelection()));
                    axis.setExpectedLongestLabel("XX XXX");
                    int daysBetween = hoursBetween / 24;
                    int dayFrequency = Math.max((daysBetween % 10), 5);
                    axis.setMajorTickFrequency(new DateFrequency((daysBetween / dayFrequency), DateFrequency.Denomination.DAYS));
                    axis.setMinorTickFrequency(new DateFrequency(1, DateFrequency.Denomination.DAYS));
                    axis.setLabelFormat(dateFormat);
                } else if (hoursBetween >= 24) {
                    String bestPattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "dd MMM");
                    SimpleDateFormat dateFormat = new SimpleDateFormat(bestPattern, Locale.getDefault());
                    dateFormat.setTimeZone(TimeZone.getTimeZone(prefManager.getTimeZoneSelection()));
                    axis.setExpectedLongestLabel("XX XXX");
                    axis.setMajorTickFrequency(new DateFrequency(1, DateFrequency.Denomination.DAYS));
                    axis.setMinorTickFrequency(new DateFrequency(12, DateFrequency.Denomination.HOURS));
                    axis.setLabelFormat(dateFormat);
                } else if (hoursBetween < 24 && hoursBetween >= 12) {
                    String bestPattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEE jj:mm");
                    SimpleDateFormat dateFormat = new SimpleDateFormat(bestPattern, Locale.getDefault());
                    dateFormat.setTimeZone(TimeZone.getTimeZone(prefManager.getTimeZoneSelection()));
                    axis.setExpectedLongestLabel("XXX XX:XX");
                    axis.setMajorTickFrequency(new DateFrequency(6, DateFrequency.Denomination.HOURS));
                    axis.setMinorTickFrequency(new DateFrequency(3, DateFrequency.Denomination.HOURS));
                    axis.setLabelFormat(dateFormat);
                } else if (hoursBetween < 12 && hoursBetween >= 3) {
                    String bestPattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEE jj:mm");
                    SimpleDateFormat dateFormat = new SimpleDateFormat(bestPattern, Locale.getDefault());
                    dateFormat.setTimeZone(TimeZone.getTimeZone(prefManager.getTimeZoneSelection()));
                    axis.setExpectedLongestLabel("XXX XX:XX");
                    axis.setMajorTickFrequency(new DateFrequency(2, DateFrequency.Denomination.HOURS));
                    axis.setMinorTickFrequency(new DateFrequency(1, DateFrequency.Denomination.HOURS));
                    axis.setLabelFormat(dateFormat);
                } else if (hoursBetween < 3 && hoursBetween >= 1) {
                    String bestPattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEE jj:mm");
                    SimpleDateFormat dateFormat = new SimpleDateFormat(bestPattern, Locale.getDefault());
                    dateFormat.setTimeZone(TimeZone.getTimeZone(prefManager.getTimeZoneSelection()));
                    axis.setExpectedLongestLabel("XXX XX:XX");
                    axis.setMajorTickFrequency(new DateFrequency(1, DateFrequency.Denomination.HOURS));
                    axis.setMinorTickFrequency(new DateFrequency(30, DateFrequency.Denomination.MINUTES));
                    axis.setLabelFormat(dateFormat);
                } else if (hoursBetween < 1 && minutesBetween >= 15) {
                    String bestPattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEE jj:mm");
                    SimpleDateFormat dateFormat = new SimpleDateFormat(bestPattern, Locale.getDefault());
                    dateFormat.setTimeZone(TimeZone.getTimeZone(prefManager.getTimeZoneSelection()));
                    axis.setExpectedLongestLabel("XXX XX:XX");
                    axis.setMajorTickFrequency(new DateFrequency(15, DateFrequency.Denomination.MINUTES));
                    axis.setMinorTickFrequency(new DateFrequency(5, DateFrequency.Denomination.MINUTES));
                    axis.setLabelFormat(dateFormat);
                } else if (minutesBetween < 15 && minutesBetween >= 5) {
                    String bestPattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEE jj:mm");
                    SimpleDateFormat dateFormat = new SimpleDateFormat(bestPattern, Locale.getDefault());
                    dateFormat.setTimeZone(TimeZone.getTimeZone(prefManager.getTimeZoneSelection()));
                    axis.setExpectedLongestLabel("XXX XX:XX");
                    axis.setMajorTickFrequency(new DateFrequency(3, DateFrequency.Denomination.MINUTES));
                    axis.setMinorTickFrequency(new DateFrequency(1, DateFrequency.Denomination.MINUTES));
                    axis.setLabelFormat(dateFormat);
                } else if (minutesBetween < 5 && minutesBetween >= 1) {

                    String bestPattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEE jj:mm");
                    SimpleDateFormat dateFormat = new SimpleDateFormat(bestPattern, Locale.getDefault());
                    dateFormat.setTimeZone(TimeZone.getTimeZone(prefManager.getTimeZoneSelection()));
                    axis.setExpectedLongestLabel("XXX XX:XX");
                    axis.setMajorTickFrequency(new DateFrequency(1, DateFrequency.Denomination.MINUTES));
                    axis.setMinorTickFrequency(new DateFrequency(30, DateFrequency.Denomination.SECONDS));
                    axis.setLabelFormat(dateFormat);
                } else {
                    String bestPattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEE jj:mm");
                    SimpleDateFormat dateFormat = new SimpleDateFormat(bestPattern, Locale.getDefault());
                    dateFormat.setTimeZone(TimeZone.getTimeZone(prefManager.getTimeZoneSelection()));
                    axis.setExpectedLongestLabel("XXX XX:XX");
                    axis.setMajorTickFrequency(new DateFrequency(30, DateFrequency.Denomination.SECONDS));
                    axis.setMinorTickFrequency(new DateFrequency(10, DateFrequency.Denomination.SECONDS));
                    axis.setLabelFormat(dateFormat);
                }

                // Only the x-axis and titled data axes count; the untitled event axis is ignored.
                // The icon and flag follow the axis that just changed.
                if(changedAxis.getTitle() != null || changedAxis.equals(axis)) {
                    Range<?> currentRange = changedAxis.getCurrentDisplayedRange();
                    Range<?> defaultRange = changedAxis.getDefaultRange();
                    if(menu != null) {
                        MenuItem zoomReset = menu.findItem(R.id.action_reset);
                        if(currentRange.equals(defaultRange)) {
                            zoomLevelChanged = false;
                            zoomReset.setIcon(R.drawable.toolbar_reset_zoom_disabled);
                        }
                        else {
                            zoomLevelChanged = true;
                            zoomReset.setIcon(R.drawable.toolbar_reset_zoom);
                        }
                    }
                }

            }
        });

        // A horizontal major tick whose label the chart hides is skipped right after any drawn
        // major label, and otherwise drawn; with three hidden labels after a shown one, the first
        // is skipped, the second drawn, the third skipped. Minor tick labels are never drawn here.
        chart.setOnTickMarkDrawListener(new ShinobiChart.OnTickMarkDrawListener() {
            @Override
            public void onDrawTickMark(Canvas canvas, TickMark tickMark, Rect clipRect, Rect bounds, Axis<?, ?> axis) {
                // Major labels are drawn; on the horizontal axis, major labels the chart hides
                // are drawn on every other major tick.
                if (tickMark.isLineShown()) {
                    ChartUtils.drawTickMarkLine(canvas, tickMark);
                }
                if (tickMark.isLabelShown()) {
                    if (tickMark.isMajor()) {
                        ChartUtils.drawText(canvas, tickMark.getLabelText(), tickMark.getLabelCenter().x, tickMark.getLabelCenter().y, tickMark.getLabelPaint());
                        shouldSkipDrawingTickMarkLabel = true;
                    }
                } else if (axis.getOrientation() == Axis.Orientation.HORIZONTAL && tickMark.isMajor()) {
                    if(!shouldSkipDrawingTickMarkLabel) {
                        ChartUtils.drawText(canvas, tickMark.getLabelText(), tickMark.getLabelCenter().x, tickMark.getLabelCenter().y, tickMark.getLabelPaint());
                        shouldSkipDrawingTickMarkLabel = true;
                    }
                    else {
                        shouldSkipDrawingTickMarkLabel = false;
                    }
                }
            }
        });
    }

    /**
     * Writes the x-axis's displayed start and end into the date bar in the user's time zone; the
     * same bar is appended under chart snapshots.
     */
    private void setMinAndMaxRangeFields(DateTimeAxis axis) {
        DateRange xRange =  (DateRange)axis.getCurrentDisplayedRange();
        String bestPattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "MM/dd/yyyy HH:mm:ss z");
        SimpleDateFormat sdf = new SimpleDateFormat(bestPattern, Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone(prefManager.getTimeZoneSelection()));
        startDate.setText(OnsetUtil.formatRangeDate(sdf.format(xRange.getMinimum())));
        endDate.setText(OnsetUtil.formatRangeDate(sdf.format(xRange.getMaximum())));
    }

    /**
     * Styles a new data axis in its series colour and titles it with the unit; every
     * non-temperature family is placed on the reverse side, and loadHoboData may move one back.
     */
    private void setupAxis(SensorType sensorType, Axis<?,?> axis, int colorResource) {
        int color = getResources().getColor(colorResource);
        axis.enableGesturePanning(true);
        axis.enableGestureZooming(true);
        axis.allowPanningOutOfDefaultRange(true);
        axis.allowPanningOutOfMaxRange(true);
        axis.enableDoubleTap(false);
        axis.setStyle(new AxisStyle());
        axis.getStyle().setTickStyle(new TickStyle());
        axis.getStyle().getTickStyle().setLineColor(color);
        axis.getStyle().getTickStyle().setLabelColor(color);
        axis.getStyle().getTickStyle().setLabelTextSize(10f);
        axis.getStyle().getTickStyle().setMinorTicksShown(true);
        axis.getStyle().getTickStyle().setLineWidth(2f);
        axis.getStyle().getTickStyle().setLineLength(5f);
        axis.getStyle().getTickStyle().setTickGap(5f);
        axis.getStyle().setInterSeriesPadding(0.2f);
        axis.getStyle().setInterSeriesSetPadding(0.2f);
        axis.setTickMarkClippingModeHigh(TickMark.ClippingMode.NEITHER_PERSIST);
        axis.getStyle().setGridlineStyle(new GridlineStyle());
        axis.getStyle().getGridlineStyle().setLineWidth(0.5f);
        axis.getStyle().setLineColor(color);
        axis.getStyle().setTitleStyle(new AxisTitleStyle());
        axis.getStyle().getTitleStyle().setTextColor(color);
        axis.getStyle().getTitleStyle().setTextSize(15f);
        axis.getStyle().getTitleStyle().setOrientation(Title.Orientation.VERTICAL);
        axis.getStyle().getTitleStyle().setPosition(Title.Position.CENTER);
        axis.getStyle().getTitleStyle().setMargin(0);
        axis.getStyle().getTitleStyle().setPadding(0);

        //setup the y-axis title
        String displayUnit = sensorType.getUnitDescription();
        if (sensorType == SensorType.CXTRANSPORT_THERMISTOR
                    || sensorType == SensorType.THERMISTOR || sensorType == SensorType.SI7051_THERMISTOR
                || sensorType == SensorType.DEWPOINT || sensorType == SensorType.WATER_THERMISTOR) {
            displayUnit = prefManager.getSavedUnits() == ValueUnits.US ? getString(R.string.degress_F) : getString(R.string.degress_C);
		}
        else if(sensorType == SensorType.ABSOLUTE_PRESSURE || sensorType == SensorType.DIFFERENTIAL_PRESSURE
                || sensorType == SensorType.BARO_PRES) {
            displayUnit = prefManager.getSavedUnits() == ValueUnits.US ? getString(R.string.lbs_per_in) : getString(R.string.k_pascal);
        }
        else if(sensorType == SensorType.WATER_DEPTH) {
            displayUnit = prefManager.getSavedUnits() == ValueUnits.US ? getString(R.string.feet_abrv): getString(R.string.meters_abrv);
        }
        else if(sensorType == SensorType.LIGHT) {
            displayUnit = prefManager.getSavedUnits() == ValueUnits.US ? getString(R.string.lum): getString(R.string.lux);
        }
        else if(sensorType == SensorType.MILLIVOLTS) {
            displayUnit = getString(R.string.mv_unit);
        }
        else if(sensorType == SensorType.PH) {
            displayUnit = getString(R.string.ph_unit);
        }

        axis.setTitle(displayUnit);
        if(sensorType == SensorType.GE_CHIPCAP2_RH
                || sensorType == SensorType.RH_SENSIRION_SHT75 || sensorType == SensorType.RH_SENSIRION_SHT31
                || sensorType == SensorType.CARBON_DIOXIDE || sensorType == SensorType.WATER_DEPTH
                || sensorType == SensorType.LIGHT || sensorType == SensorType.ABSOLUTE_PRESSURE
                || sensorType == SensorType.BARO_PRES || sensorType == SensorType.DIFFERENTIAL_PRESSURE
                || sensorType == SensorType.MILLIVOLTS || sensorType == SensorType.PH) {
            axis.setPosition(Axis.Position.REVERSE);

        }
    }

    /**
     * Stays null until onCreateOptionsMenu runs; loadHoboData and the range listener check it
     * before changing the reset icon.
     */
    private Menu menu;
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.datafile_details, menu);
        this.menu = menu;
        // Restores the enabled reset icon after recreation when the saved zoom differed from the
        // default.
        if(zoomLevelChanged) {
            menu.findItem(R.id.action_reset).setIcon(R.drawable.toolbar_reset_zoom);
        }
        getActionBar().setDisplayHomeAsUpEnabled(true);
        return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Home returns directly with its slide transition; every other item falls through to the
        // superclass.
        boolean handled = true;
	    int id = item.getItemId();

	    switch (id) {

            case android.R.id.home:
                onBackPressed();
                overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
                return handled;
	        case R.id.action_reset:
                resetZoom();
                break;
	        case R.id.action_share:
                FileTypeSelectionDialog dialog = new FileTypeSelectionDialog();
                dialog.show(getFragmentManager(), "dialog");
	            break;
	        case R.id.action_logger_details:

                Intent loggerDetails = new Intent(this, LoggerDetailsActivity.class);
                loggerDetails.putExtra("serial", serialNumber);
                loggerDetails.putExtra("datafile", fileName);
                startActivityForResult(loggerDetails, LOGGER_DETAILS);
	            break;
            case R.id.action_show_drawer:
                // Opening the drawer clears the title and hides the up arrow; closing reverses
                // this, as the drawer listener does for swipes.
                if(drawerLayout.isDrawerVisible(GravityCompat.END)) {
                    drawerLayout.closeDrawer(GravityCompat.END);
                    setTitle(R.string.done);
                    getActionBar().setDisplayHomeAsUpEnabled(true);
                }
                else {
                    drawerLayout.openDrawer(GravityCompat.END);
                    setTitle(R.string.empty);
                    getActionBar().setDisplayHomeAsUpEnabled(false);
                }

                break;
        }

	    return super.onOptionsItemSelected(item);
	}

    /**
     * When LoggerDetailsActivity asks for a redraw, the file is parsed again and loadedData is
     * cleared so the result is drawn; during a conversion the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == LOGGER_DETAILS) {
            if(data != null) {
                boolean redraw = data.getExtras().getBoolean("redraw");
                if(redraw) {
                    if(!isConverting) {
                        loadedData = false;
                        asyncTask = new ParseHoboData();
                        asyncTask.execute(new DataFile[]{new DataFile(fileName)});
                    }
                }
            }
        }
    }

    /**
     * Called when the conversion dialog is cancelled: clears the flag, releases the screen lock,
     * stops the worker and starts any parse that was held off during the conversion.
     */
    @Override
    public void cancelConversions() {
       isConverting = false;
       if(generateFileWakeLock.isHeld()) {
           generateFileWakeLock.release();
       }
       ConversionFragment background = (ConversionFragment)getFragmentManager().findFragmentByTag("background-worker");
       background.cancelConversions();
       if(haltedHoboLoad) {
           haltedHoboLoad = false;
           asyncTask = new ParseHoboData();
           asyncTask.execute(new DataFile[]{new DataFile(fileName)});
       }
    }

    /**
     * Moves the x-axis and every titled data axis back to the default ranges captured by
     * matchRange; titled axes are cast to NumberAxis and NumberRange.
     */
    private void resetZoom() {
        menu.findItem(R.id.action_reset).setIcon(R.drawable.toolbar_reset_zoom_disabled);
        zoomLevelChanged = false;
        final DateTimeAxis timeAxis = (DateTimeAxis) chartView.getShinobiChart().getXAxis();
        timeAxis.requestCurrentDisplayedRange(
                (((DateRange)timeAxis.getDefaultRange()).getMinimum()),
                (((DateRange)timeAxis.getDefaultRange()).getMaximum()));
        List<Axis<?, ?>> yAxis = chartView.getShinobiChart().getAllYAxes();
        for(Axis<?,?> axis: yAxis) {
            //The event axis has no title, skip it.
            if(axis.getTitle() != null) {
                ((NumberAxis)axis).requestCurrentDisplayedRange(
                        (((NumberRange) axis.getDefaultRange()).getMinimum()),
                        (((NumberRange) axis.getDefaultRange()).getMaximum()));
            }
        }
    }

    /**
     * The wake lock is taken for every format. It is released in onResume once no conversion runs,
     * in cancelConversions, on a conversion error, or in onDestroy.
     */
    private void showShareOptionsFor(Format format, Action shareAction) {
        // Image and print requests wait for an asynchronous snapshot handled by
        // SnapshotGeneratedListener; HOBO shares the stored file as is; every other format runs
        // through the background conversion.
        generateFileWakeLock.acquire();
        if(format == Format.Image || format == Format.ImagePrint) {
            chartView.getShinobiChart().setOnSnapshotDoneListener(new SnapshotGeneratedListener(this, format, shareAction));
            ConversionProgress conversionDialog = new ConversionProgress();
            conversionDialog.show(getFragmentManager(), "image-generation-progress");
            chartView.getShinobiChart().requestSnapshot();
        }
        else if (format == Format.HOBO) {
            showUpdatedShareOptions(locator.getUriFor(new DataFile(fileName), format), fileName, format, shareAction);
        }
        else {
            launchConversionProcess(format, shareAction);
        }
    }

    /**
     * The format is handed over as its ordinal in the dialog arguments, so it survives the dialog
     * being recreated.
     */
    private void showActionSelection(Format theFormat) {
        FileActionSelectionDialog dialog = FileActionSelectionDialog.create(theFormat);
        dialog.show(getFragmentManager(), "action_dialog");
    }

    /**
     * ImagePrint goes to the print helper; other formats pick a MIME type, log an event with the
     * serial number and open a chooser. Share sends the URI as a stream; view opens it in a new
     * task with read permission granted.
     */
    private void showUpdatedShareOptions(Uri uriFor, String fileName, Format theFormat, Action shareAction) {
        if(theFormat == Format.ImagePrint) {
            LOG.debug("Showing image print");
            doGraphImagePrint(uriFor, fileName);
        }
        else {

            Map<String, String> params = new HashMap<>();
            params.put(getString(R.string.Param_Serial_Number), String.format(getString(R.string.Param_Serial_Number_Format), serialNumber));
            String theType = "*/*";
            switch (theFormat) {
                case CSV:
                    theType = "text/csv";
                    flurry.logEventWithParams(getString(R.string.Event_Export_To_CSV), params);
                    break;
                case HOBO:
                    theType = "application/octet-stream";
                    flurry.logEventWithParams(getString(R.string.Event_Export_To_HOBO), params);
                    break;
                case TEXT:
                    theType = "text/plain";
                    flurry.logEventWithParams(getString(R.string.Event_Export_To_TXT), params);
                    break;
                case Image:
                    theType = "image/png";
                    flurry.logEventWithParams(getString(R.string.Event_Export_To_Image), params);
                    break;
                case XLSX:
                    theType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
                    flurry.logEventWithParams(getString(R.string.Event_Export_To_XLSX), params);
                    break;
            }
            Intent shareFile = new Intent();
            if (shareAction == Action.SHARE) {
                shareFile.setAction(Intent.ACTION_SEND);
                shareFile.putExtra(Intent.EXTRA_STREAM, uriFor);
                shareFile.putExtra(Intent.EXTRA_SUBJECT, String.format(fileName));
                shareFile.setType(theType);
            } else {
                shareFile.setAction(Intent.ACTION_VIEW);
                shareFile.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                shareFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareFile.setDataAndType(uriFor, theType);
            }
            LOG.debug("Showing activity chooser");
            startActivity(Intent.createChooser(shareFile, String.format(
                    getString(shareAction == Action.SHARE ? R.string.share_title_format : R.string.view_title_format), fileName)));
        }
    }

    /**
     * Follows the worker's progress stream: each value updates the dialog, completion opens share
     * options, and an error resets the converting state and releases the wake lock.
     */
    private final class ConversionObserver implements Observer<Integer> {
        private final ConversionProgress dialog;
        private final Format format;
        private final String fileName;
        private final Action shareAction;

        private ConversionObserver(ConversionProgress dialog, Format format, String fileName, Action shareAction) {
            this.dialog = dialog;
            this.format = format;
            this.fileName = fileName;
            this.shareAction = shareAction;
        }

        @Override
        public void onCompleted() {
            // Completion is acted on only while isConverting is set, so a conversion cancelled
            // through cancelConversions does not open share options afterwards.
            if(isConverting) {
                LOG.debug("Conversion complete, displaying share options");
                if (dialog != null) {
                    dialog.dismiss();
                }
                LOG.debug("Sharing file {}", fileName);
                isConverting = false;
                showUpdatedShareOptions(locator.getUriFor(new DataFile(fileName), format), fileName, format, shareAction);
            }
        }

        @Override
        public void onError(Throwable e) {
            LOG.error("Encountered error while converting data file {} to format {}. {}", fileName, format, e);
            if(isConverting) {
                isConverting = false;
                if (dialog != null) {
                    dialog.dismiss();
                }
                if(generateFileWakeLock.isHeld()) {
                    generateFileWakeLock.release();
                }
            }
        }

        @Override
        public void onNext(Integer t) {
            dialog.updateProgress(t);
        }
    }

    /**
     * Marks the conversion as running before the dialog and worker start, so a parse requested
     * meanwhile is held off; the format and action are kept for saving state, and the output name
     * joins the logger label with the readout time formatted for file names.
     */
    private void launchConversionProcess(Format format, Action action) {
        isConverting = true;
        targetFormat = format;
        shareAction = action;
        String label = OnsetUtil.getFilename(propManager.getLaunchProperties(serialNumber));
        ConversionFragment background = (ConversionFragment)getFragmentManager().findFragmentByTag("background-worker");
        File fileToConvert = locator.getIOFile(new DataFile(fileName), Format.HOBO);
        ConversionProgress dialog = new ConversionProgress();
        dialog.show(getFragmentManager(), "conversion-progress");
        background.convert(format, fileToConvert);
        String originalPattern = getString(R.string.readout_time_pattern);
        SimpleDateFormat readoutStoreFormat = OnsetUtil.getDateFormatForDB(originalPattern);
        SimpleDateFormat fileDateFormat = new SimpleDateFormat(getString(R.string.readout_file_time_pattern), Locale.US);
        fileDateFormat.setTimeZone(TimeZone.getTimeZone(prefManager.getTimeZoneSelection()));
        String readoutTime = readoutStore.findReadoutMetaData(fileName).get().readoutTime();
        String fileReadoutTime = OnsetUtil.getFileReadoutTime(readoutTime, readoutStoreFormat, fileDateFormat);
        // Progress is observed on the main thread because the observer updates dialog views.
        subscription = background.progress().observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe(new ConversionObserver(dialog, format, format.getFileName(label, fileReadoutTime), action));
    }

    /**
     * Prints the snapshot image scaled to fit the page; a missing image file is logged instead of
     * failing.
     */
    private void doGraphImagePrint(Uri imageUri, String jobName) {

        PrintHelper imagePrinter = new PrintHelper(this);
        imagePrinter.setScaleMode(PrintHelper.SCALE_MODE_FIT);

        try {
            imagePrinter.printBitmap(jobName, imageUri);
        }
        catch(FileNotFoundException ex) {
            LOG.warn("Error Printing: {}", ex);
            ex.printStackTrace();
        }
    }

    /**
     * Retained progress dialog for conversions and snapshots, running from 0 to 100; it is not
     * cancellable by the user, and a cancel routes to the activity's cancelConversions.
     */
    public final static class ConversionProgress extends DialogFragment {

        public static ConversionProgress newInstance() {
            ConversionProgress dialog = new ConversionProgress();
            return dialog;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setRetainInstance(true);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Restores the bar position saved in onSaveInstanceState.
            int progress = savedInstanceState != null ? savedInstanceState.getInt("progress") : 0;

            final ProgressDialog conversionDialog = new ProgressDialog(getActivity());
            conversionDialog.setMessage(getString(R.string.progress_msg, 0));
            conversionDialog.setTitle(R.string.converting_title);
            conversionDialog.setIndeterminate(false);
            conversionDialog.setProgress(progress);
            conversionDialog.setMax(100);
            conversionDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            conversionDialog.setCancelable(false);
            conversionDialog.setCanceledOnTouchOutside(false);
            return conversionDialog;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);

            outState.putInt("progress", ProgressDialog.class.cast(getDialog()).getProgress());
        }

        public void updateProgress(int percentage) {
            ((ProgressDialog)getDialog()).setMessage(getString(R.string.progress_msg, percentage));
            ((ProgressDialog)getDialog()).setProgress(percentage);
        }

        @Override
        public void onDestroyView() {
            // Clearing the dismiss message stops the retained dialog from being dismissed when its
            // view is torn down during a configuration change.
            if (getDialog() != null && getRetainInstance()) {
                getDialog().setDismissMessage(null);
            }
            super.onDestroyView();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            LOG.debug("Cancelling conversions");
            ((Converter)getActivity()).cancelConversions();
        }
    }

    /**
     * Indeterminate spinner shown while a readout is parsed; the firstTime argument picks between
     * the creating and progress messages.
     */
    public final static class GraphProgress extends DialogFragment {

        static GraphProgress create(boolean firstTime) {
            GraphProgress graphProgress = new GraphProgress();
            Bundle args = new Bundle();

            args.putBoolean("firstTime", firstTime);

            graphProgress.setArguments(args);
            return graphProgress;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setIndeterminate(true);
            dialog.setMessage(getArguments().getBoolean("firstTime") ? getString(R.string.chart_creating) : getString(R.string.chart_progress));
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }
    }

    /**
     * Lists the shareable formats, including ImagePrint only when the system can print. HOBO and
     * ImagePrint go straight to sharing; other formats first ask whether to share or view.
     */
    public final static class FileTypeSelectionDialog extends DialogFragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            getDialog().setTitle(R.string.datafile_share_dialog_title);
            return inflater.inflate(R.layout.data_file_formats, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            ListView options = (ListView)view.findViewById(R.id.file_format_options);
            List<Format> supportedTypes = new ArrayList<>();
            for(Format format: Format.shareableValues()) {
                if (format == Format.ImagePrint) {
                    if(PrintHelper.systemSupportsPrint()){
                        supportedTypes.add(format);
                    }
                }
                else {
                    supportedTypes.add(format);
                }
            }
            options.setAdapter(new DataFileFormatAdapter(getActivity(), supportedTypes));
            options.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    DatafileDetailsActivity activity = (DatafileDetailsActivity)getActivity();
                    Format theFormat = (Format)parent.getItemAtPosition(position);
                    if(theFormat != null) {
                        if(theFormat == Format.HOBO || theFormat == Format.ImagePrint) {
                            activity.showShareOptionsFor(theFormat, Action.SHARE);
                        }
                        else {
                            activity.showActionSelection(theFormat);
                        }
                        dismiss();
                    }
                }
            });
        }
    }

    /**
     * Asks whether the chosen format should be shared or viewed; the format arrives as an ordinal
     * and is looked up in Format.values().
     */
    public final static class FileActionSelectionDialog extends DialogFragment {

        public static FileActionSelectionDialog create(Format theFormat) {
            FileActionSelectionDialog dialog = new FileActionSelectionDialog();
            Bundle args = new Bundle();
            args.putInt("format", theFormat.ordinal());
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            getDialog().setTitle(R.string.datafile_action_dialog_title);
            return inflater.inflate(R.layout.data_file_formats, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            final Format theFormat = Format.values()[getArguments().getInt("format")];
            ListView options = (ListView)view.findViewById(R.id.file_format_options);
            final Context context = getActivity();
            //grab this out here so we don't create multiple instances
            final Map<String, Action> actionMapping = Maps.newHashMap();
            List<String> supportedActions = StreamSupport.stream(Arrays.asList(Action.values())).map(new Function<Action, String>() {
                @Override
                public String apply(Action action) {
                    String actionString = context.getString(action.displayNameResource());
                    actionMapping.put(actionString, action);
                    return actionString;
                }
            }).collect(Collectors.<String>toList());

            options.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.datafile_share_action_item, supportedActions));
            options.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    DatafileDetailsActivity activity = (DatafileDetailsActivity)getActivity();
                    Action action = actionMapping.get((String)parent.getItemAtPosition(position));
                    activity.showShareOptionsFor(theFormat, action);
                    dismiss();
                }
            });

        }
    }

    /**
     * Tells matchRange which placeholder range to use when an axis has no valid range.
     */
    private enum AxisType{
        DATE_TIME,
        TEMPERATURE,
        HUMIDITY,
        CO2,
        PRESSURE,
        DEPTH,
        LIGHT,
        MILLIVOLTS,
        PH
    }

    /**
     * Immutable holder grouping a converter, a target format and the file it applies to.
     */
    public class DataFileParams {
        private final DataFileConverter theConverter;
        private final Format theFormat;
        private final File theFile;

        public DataFileConverter getTheConverter() {
            return theConverter;
        }
        public Format getTheFormat() {
            return theFormat;
        }
        public File getTheFile() { return theFile; }

        public DataFileParams(DataFileConverter theConverter, Format theFormat, File theFile) {
            this.theConverter = theConverter;
            this.theFormat = theFormat;
            this.theFile = theFile;
        }
    }

    /**
     * Turns a chart snapshot into a shareable PNG: the date bar is appended below the image, it is
     * written to the snapshots folder, the progress dialog is closed and share options open for
     * the file's provider URI.
     */
    public class SnapshotGeneratedListener implements ShinobiChart.OnSnapshotDoneListener{

        private final Context context;
        private final Format imageFormat;
        private final Action shareAction;

        public SnapshotGeneratedListener(Context context, Format imageFormat, Action shareAction) {
            this.context = context;
            this.imageFormat = imageFormat;
            this.shareAction = shareAction;
        }

        @Override
        public void onSnapshotDone(Bitmap bitmap) {

            //create date bitmap
            Bitmap secondary = OnsetUtil.createBitmapWithAppendedView(bitmap, dateBar);

            // The image is named after the readout file with its extension replaced, so a file
            // named readout.hobo gives readout.png.
            String nameWOExtension = fileName.substring(0, fileName.lastIndexOf("."));
            String imageFilename = String.format("%s.png", nameWOExtension);

            //write the bytes in file
            File dir = new File(getApplicationContext().getFilesDir(), "snapshots");
            // mkdir does nothing if the folder already exists; onDestroy empties the same folder.
            dir.mkdir();
            File fileWithinMyDir = new File(dir, imageFilename);
            try (OutputStream stream = new FileOutputStream(fileWithinMyDir)) {
                // PNG is lossless, so the quality value of 80 has no effect on the output.
                secondary.compress(Bitmap.CompressFormat.PNG, 80, stream);
            } catch (IOException e) {
                LOG.error("Could not save the graph image {}", fileWithinMyDir.getAbsolutePath(), e);
            }

            // The dialog is looked up by the tag used in showShareOptionsFor; it is set to full
            // progress before it is dismissed.
            ConversionProgress conversionDialog = (ConversionProgress)getFragmentManager().findFragmentByTag("image-generation-progress");
            if(conversionDialog != null) {
                conversionDialog.updateProgress(100);
                if(conversionDialog.getDialog().isShowing()) {
                    conversionDialog.dismiss();
                }
            }
            else {
                Log.w("onSnapshotDone", "NULL dialog");
            }


            // A FileProvider URI lets the receiving app read a file kept in this app's private
            // storage.
            Uri imageUri = FileProvider.getUriForFile(context,"com.dalmetor.hobo.fileprovider", fileWithinMyDir);

            showUpdatedShareOptions(imageUri, imageFilename, imageFormat, shareAction);

        }


    }
}
