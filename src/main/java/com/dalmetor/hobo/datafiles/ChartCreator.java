/*
 * Builds and styles line charts of logger readings on a ShinobiChart. readoutFile parses a stored
 * HOBO readout into LoggerData. createMiniChartFromData then picks the sensor types to plot from
 * the logger's model and logging mode, and loadHOBOData removes old series and axes and adds one
 * series per visible channel, with channels of the same measurement kind sharing one y-axis.
 * setupChart must run before any series are added, because it installs the date-time x-axis that
 * series attach to and the listeners that re-pick tick spacing and label formats when the visible
 * range changes. Unit titles and tick labels follow the user's saved unit system and time-zone
 * preferences.
 */
package com.dalmetor.hobo.datafiles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.format.DateFormat;

import com.google.common.collect.ImmutableList;
import com.google.common.io.Files;
import com.google.inject.Inject;
import com.dalmetor.hobo.DeviceLaunchPropertyManager;
import com.dalmetor.hobo.DeviceStore;
import com.dalmetor.hobo.OnsetUtil;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.ReadoutStore;
import com.dalmetor.hobo.ValueUnits;
import com.dalmetor.hobo.commands.ChannelData;
import com.dalmetor.hobo.commands.DataPoint;
import com.dalmetor.hobo.commands.Model;
import com.dalmetor.hobo.commands.ReadoutParser;
import com.dalmetor.hobo.device.config.LoggerLaunchProperties;
import com.dalmetor.hobo.device.sensors.DeviceSensorManager;
import com.dalmetor.hobo.device.sensors.SensorType;
import com.dalmetor.hobo.settings.UserPreferences;
import com.rentavan.charts.Axis;
import com.rentavan.charts.AxisStyle;
import com.rentavan.charts.AxisTitleStyle;
import com.rentavan.charts.ChartStyle;
import com.rentavan.charts.ChartUtils;
import com.rentavan.charts.DataAdapter;
import com.rentavan.charts.DateFrequency;
import com.rentavan.charts.DateRange;
import com.rentavan.charts.DateTimeAxis;
import com.rentavan.charts.GridlineStyle;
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

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import java8.util.Optional;

import org.joda.time.DateTime;
import org.joda.time.Hours;
import org.joda.time.Minutes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChartCreator {

    private static final Logger LOG = LoggerFactory.getLogger(ChartCreator.class);

    /**
     * Collaborators for readout parsing and chart labelling; prefManager supplies the unit system
     * and time zone used in titles and tick labels.
     */
    private final FileLocator locator;
    private final ReadoutStore readoutStore;
    private final DeviceLaunchPropertyManager propManager;
    private final DeviceSensorManager sensorManager;
    private final UserPreferences prefManager;
    private final DeviceStore deviceStore;
    private final LoggerDataManager loggerDataManager;
    private final Context context;

    /**
     * Injected constructor. The Context field is what readoutFile, getRangeStringForDB and the
     * readout parser use, while the chart methods use the Context passed to them.
     */
    @Inject
    public ChartCreator(FileLocator locator, ReadoutStore readoutStore, DeviceLaunchPropertyManager propManager,
                        DeviceSensorManager sensorManager, UserPreferences prefManager,
                        DeviceStore deviceStore, LoggerDataManager loggerDataManager, Context context) {
        this.locator = locator;
        this.readoutStore = readoutStore;
        this.propManager = propManager;
        this.sensorManager = sensorManager;
        this.prefManager = prefManager;
        this.deviceStore = deviceStore;
        this.loggerDataManager = loggerDataManager;
        this.context = context;
    }


    /**
     * Chart setup runs first so the x-axis exists, then the model name from the stored launch
     * properties decides which sensor types are plotted. Model.valueOf throws
     * IllegalArgumentException for a name with no matching constant. Models with no case here
     * leave the list empty, so no series are added. Example: an MX1102 yields thermistor, RH and
     * CO2; an MX2001 logging stats only also gets differential pressure.
     */
    public void createMiniChartFromData(final ShinobiChart chart, final LoggerData chartData, final String title,
                                        final Context context, final String serialNumber) {

        //Setup the basic stuff for the chart.
        setupChart(chart, title);

        //Work backwards here, checking which sensors/channels to show.
        final List<SensorType> sensorsToShow = new ArrayList<>();

        // Launch properties for this serial number supply both the model name and the logging
        // mode; statsOnly affects only the MX2001 case.
        LoggerLaunchProperties props = propManager.getLaunchProperties(serialNumber);
        String modelNumber = props.getModelNameString();
        boolean statsOnly = (props.getLoggingMode() == LoggerLaunchProperties.LoggingModeOptions.LOG_STATS_ONLY);
        final Model modelValue = Model.valueOf(modelNumber);
        switch (modelValue) {

            case MX100:
                sensorsToShow.add(SensorType.CXTRANSPORT_THERMISTOR);
                break;
            case MX1101:
            case MX1102:
                sensorsToShow.add(SensorType.THERMISTOR);
                sensorsToShow.add(SensorType.GE_CHIPCAP2_RH);
                //If 1102, add CO2 as well
                if (modelValue == Model.MX1102) {
                    sensorsToShow.add(SensorType.CARBON_DIOXIDE);
                }
                break;
            case MX2501:
                sensorsToShow.add(SensorType.THERMISTOR);
                sensorsToShow.add(SensorType.PH);
                break;
            case MX2201:
            case MX2203:
            case MX2204:
            case MX2205:
            case MX2303:
            case MX2304:
            case MX2305:
                sensorsToShow.add(SensorType.SI7051_THERMISTOR);
                break;
            // MX2301 and MX2302 take the SHT75 RH type, while the A variants take SHT31.
            case MX2301A:
            case MX2302A:
            case MX2301:
            case MX2302:
                sensorsToShow.add(SensorType.SI7051_THERMISTOR);
                sensorsToShow.add(modelValue == Model.MX2301 || modelValue == Model.MX2302 ? SensorType.RH_SENSIRION_SHT75 : SensorType.RH_SENSIRION_SHT31);
                break;
            case MX2202:
                sensorsToShow.add(SensorType.SI7051_THERMISTOR);
                sensorsToShow.add(SensorType.LIGHT);
                break;
            case MX2001:
                sensorsToShow.add(SensorType.WATER_THERMISTOR);
                sensorsToShow.add(SensorType.WATER_DEPTH);
                //If stats only, add DiffPressure
                if (statsOnly) {
                    sensorsToShow.add(SensorType.DIFFERENTIAL_PRESSURE);
                }
                break;
            // Unlisted models add nothing, so loadHOBOData finds no visible channels.
            default:
                break;
        }

        //Now load the HOBO data.
        loadHOBOData(chart, chartData, sensorsToShow, context);

    }


    /**
     * Returns true as soon as one channel reports an alarm; a LoggerData with no channels gives
     * false.
     */
    public boolean hasAlarms(LoggerData chartData) {
        boolean toReturn = false;

        for (final ChannelData sensor : chartData.getChannels()) {
            if (sensor.alarmOccurred()) {
                toReturn = true;
                break;
            }
        }
        return toReturn;
    }


    /**
     * Reads the HOBO-format file for this data file and parses it using the serial and model
     * number from the readout metadata saved under the file's name. Returns null when no metadata
     * is found or reading the bytes throws IOException; the error is only logged, so callers must
     * handle null.
     */
    public LoggerData readoutFile(DataFile datafile) {
        final File file = locator.getIOFile(datafile, Format.HOBO);
        Optional<ReadoutMetaData> metaData = readoutStore.findReadoutMetaData(datafile.getName());

        LoggerData realDevice;

        if (metaData.isPresent()) {
            try {
                final byte[] datafileBytes = Files.toByteArray(file);
                // The parser gets the serial and model number from the stored metadata, not from
                // the file; the model number is passed again to createRealDeviceData.
                ReadoutParser theParser = new ReadoutParser(datafileBytes, sensorManager, propManager, metaData.get().deviceSerialNumber(),
                                                metaData.get().modelNumber(), prefManager, deviceStore, loggerDataManager, context);
                realDevice = theParser.createRealDeviceData(metaData.get().modelNumber());
                return realDevice;
            } catch (IOException e) {
                LOG.error("Error encountered while trying to readout data!", e);
            }
        }

        return null;
    }

    /**
     * Filters the logger's channels down to the requested sensor types, keeping channel order and
     * only the first channel seen for each sensor real number. Example: if two requested channels
     * share real number 1, only the earlier one is charted. A channel whose type is not requested
     * is never put in the map, so it does not block later channels with the same real number.
     */
    private List<ChannelData> getVisibleChannels(LoggerData chartData, List<SensorType> sensorsToDisplay) {
        final List<ChannelData> visibleChannels = new ArrayList<>();

        //If chart data has neither of the same sensor real # as another one in the list, add it
        final Map<Integer, ChannelData> sensorMap = new HashMap<>();
        for (final ChannelData sensor : chartData.getChannels()) {
            if (sensorsToDisplay.contains(sensor.getChannelType())) {
                if (!sensorMap.containsKey(sensor.getSensorRealNumber())) {
                    visibleChannels.add(sensor);
                    sensorMap.put(sensor.getSensorRealNumber(), sensor);
                }
            }
        }
        return visibleChannels;
    }

    /**
     * Rebuilds the chart's y-axes and series from the visible channels. The first channel of a
     * measurement group creates and styles that group's axis in its own series color, and later
     * channels of the group reuse it. After all series are added, some axes are repositioned when
     * there is no temperature axis, and every axis, x included, has its default range fixed.
     */
    private void loadHOBOData(final ShinobiChart chart, final LoggerData chartData,
                              final List<SensorType> sensorsToDisplay, final Context context) {

        //Clear out any previous series in the chart.
        final Iterator<Axis<?, ?>> axisIterator = ImmutableList.copyOf(chart.getAllYAxes()).iterator();
        while (axisIterator.hasNext()) {
            final Axis<?, ?> oldYAxis = axisIterator.next();
            final Iterator<Series<?>> seriesIterator = ImmutableList.copyOf(chart.getSeriesForAxis(oldYAxis)).iterator();
            while (seriesIterator.hasNext()) {
                final Series<?> series = seriesIterator.next();
                chart.removeSeries(series);
            }
            chart.removeYAxis(oldYAxis);
        }

        //Axes.
        NumberAxis tempAxis = null;
        NumberAxis rhAxis = null;

        NumberAxis co2Axis = null;

        NumberAxis depthAxis = null;
        NumberAxis lightAxis = null;
        NumberAxis mvAxis = null;
        NumberAxis phAxis = null;

        //Keep a separate index of colors for series so the colors are coordinated.
        int seriesIndex = 0;

        // Colors come from seriesIndex, which counts added series from 0, so the n-th visible
        // channel gets the n-th color whether or not it created a new axis.
        final List<ChannelData> visibleChannels = getVisibleChannels(chartData, sensorsToDisplay);

        for (final ChannelData sensor : visibleChannels) {

            final SensorType sensorType = sensor.getChannelType();
            final int colorResource = DatafileGraphColors.getColorResource(seriesIndex);

            //Axis for the data. If we don't have one for this sensor type yet, set one up. Else use the one we have.
            NumberAxis yAxis;
            // Thermistor kinds and dew point all share the temperature axis; each branch matches
            // only once its slot has been filled.
            if ((sensorType == SensorType.CXTRANSPORT_THERMISTOR || sensorType == SensorType.THERMISTOR
                    || sensorType == SensorType.SI7051_THERMISTOR || sensorType == SensorType.DEWPOINT || sensorType == SensorType.WATER_THERMISTOR)
                    && tempAxis != null) {
                yAxis = tempAxis;
            } else if ((sensorType == SensorType.GE_CHIPCAP2_RH || sensorType == SensorType.RH_SENSIRION_SHT75
                    || sensorType == SensorType.RH_SENSIRION_SHT31) && rhAxis != null) {
                yAxis = rhAxis;
            } else if (sensorType == SensorType.CARBON_DIOXIDE && co2Axis != null) {
                yAxis = co2Axis;
            } else if ((sensorType == SensorType.WATER_DEPTH
                    || sensorType == SensorType.DIFFERENTIAL_PRESSURE) && depthAxis != null) {
                yAxis = depthAxis;
            } else if (sensorType == SensorType.LIGHT && lightAxis != null) {
                yAxis = lightAxis;
            } else if (sensorType == SensorType.MILLIVOLTS && mvAxis != null) {
                yAxis = mvAxis;
            } else if (sensorType == SensorType.PH && phAxis != null) {
                yAxis = phAxis;
            } else {
                // First channel of its group: the new axis is styled with this series' color
                // resource, so its ticks and title match this line.
                yAxis = new NumberAxis();

                //Set up the new axis, our list of axes, and the chart.
                setupAxis(sensorType, yAxis, context, colorResource);
                chart.addYAxis(yAxis);
                if (sensorType == SensorType.CXTRANSPORT_THERMISTOR || sensorType == SensorType.THERMISTOR
                        || sensorType == SensorType.SI7051_THERMISTOR || sensorType == SensorType.DEWPOINT || sensorType == SensorType.WATER_THERMISTOR) {
                    tempAxis = yAxis;
                } else if (sensorType == SensorType.GE_CHIPCAP2_RH || sensorType == SensorType.RH_SENSIRION_SHT75
                        || sensorType == SensorType.RH_SENSIRION_SHT31) {
                    rhAxis = yAxis;
                } else if (sensorType == SensorType.CARBON_DIOXIDE) {
                    co2Axis = yAxis;
                } else if (sensorType == SensorType.WATER_DEPTH
                        || sensorType == SensorType.DIFFERENTIAL_PRESSURE) {
                    depthAxis = yAxis;
                } else if (sensorType == SensorType.LIGHT) {
                    lightAxis = yAxis;
                } else if (sensorType == SensorType.MILLIVOLTS) {
                    mvAxis = yAxis;
                } else if (sensorType == SensorType.PH) {
                    phAxis = yAxis;
                } else {
                    // Any sensor type outside the listed groups is kept in the rhAxis slot, so it
                    // takes part in the RH positioning and HUMIDITY range matching below.
                    rhAxis = yAxis;
                }
            }

            //Work out the range padding.
            final double sensorRange = (sensor.getMaximumValue() - sensor.getMinimumValue());
            // High padding is 1% of this channel's value span and only ever grows, so a shared
            // axis keeps the largest padding among its channels. Example: min 20.0 and max 30.0
            // give a span of 10.0 and padding 0.1; a later channel on the same axis with span 4.0
            // (padding 0.04) leaves 0.1 in place.
            final double padding = 0.01 * sensorRange;
            if (yAxis.getRangePaddingHigh() == null || (yAxis.getRangePaddingHigh() != null && yAxis.getRangePaddingHigh() < padding)) {
                yAxis.setRangePaddingHigh(padding);
            }

            //Create the data series.
            final LineSeries dataSeries = new LineSeries();
            final DataAdapter<Date, Double> adapter = new SimpleDataAdapter<Date, Double>();
            // Each reading becomes a point keyed by a java.util.Date built from the reading's
            // millisecond time, added in the channel's own order.
            for (final DataPoint dataPoint : sensor.getDataPoints()) {
                final Double value = dataPoint.getResult();
                final Date date = new Date(dataPoint.getTime().getMillis());
                adapter.add(new com.rentavan.charts.DataPoint<>(date, value));
            }
            dataSeries.setDataAdapter(adapter);
            ((LineSeriesStyle)dataSeries.getStyle()).setLineColor(context.getResources().getColor(colorResource));

            // Unit for the series title: temperatures and depth follow the saved unit system,
            // light switches between the lum and lux strings, millivolts and pH use fixed strings,
            // and any other type keeps its own unit description. setupAxis repeats the same choice
            // for the axis title.
            String unitDisplay = sensorType.getUnitDescription();
            if (sensorType == SensorType.CXTRANSPORT_THERMISTOR || sensorType == SensorType.THERMISTOR
                    || sensorType == SensorType.SI7051_THERMISTOR || sensorType == SensorType.DEWPOINT || sensorType == SensorType.WATER_THERMISTOR) {
                if (prefManager.getSavedUnits() == ValueUnits.US) {
                    unitDisplay = context.getString(R.string.degress_F);
                } else {
                    unitDisplay = context.getString(R.string.degress_C);
                }
            } else {
                if (sensorType == SensorType.WATER_DEPTH) {
                    if (prefManager.getSavedUnits() == ValueUnits.US) {
                        unitDisplay = context.getString(R.string.feet_abrv);
                    } else {
                        unitDisplay = context.getString(R.string.meters_abrv);
                    }
                } else if (sensorType == SensorType.LIGHT) {
                    if (prefManager.getSavedUnits() == ValueUnits.US) {
                        unitDisplay = context.getString(R.string.lum);
                    } else {
                        unitDisplay = context.getString(R.string.lux);
                    }
                } else if (sensorType == SensorType.MILLIVOLTS) {
                    unitDisplay = context.getString(R.string.mv_unit);
                } else if (sensorType == SensorType.PH) {
                    unitDisplay = context.getString(R.string.ph_unit);
                }
            }
            // Example: a channel named Temperature with US units gets its name, a comma and space,
            // then the degress_F string.
            dataSeries.setTitle(sensor.getChannelName() + ", " + unitDisplay);

            //Add the series.
            chart.addSeries(dataSeries, chart.getXAxis(), yAxis);
            // Advances the color index only after the series is added, so the next visible channel
            // gets the next color.
            seriesIndex++;
        } //end for

        //If we ONLY have non-temp axis, then we need to put that axis in NORMAL position on the LEFT side.
        if (tempAxis == null && rhAxis != null && co2Axis == null) {
            rhAxis.setPosition(Axis.Position.NORMAL);
        }

        // CO2 moves left only when there is neither a temperature nor an RH axis; otherwise it
        // keeps the REVERSE position from setupAxis.
        if (tempAxis == null && rhAxis == null && co2Axis != null) {
            co2Axis.setPosition(Axis.Position.NORMAL);
        }

        // Depth and light each move left whenever there is no temperature axis, whatever other
        // axes exist; millivolt and pH axes are never moved here and stay in REVERSE.
        if (tempAxis == null && depthAxis != null) {
            depthAxis.setPosition(Axis.Position.NORMAL);
        }

        if (tempAxis == null && lightAxis != null) {
            lightAxis.setPosition(Axis.Position.NORMAL);
        }

        //Fix the X-Range - this should be done only after all the series are added.
        Axis<?, ?> x = chart.getXAxis();
        // The x-axis is fixed first; if its displayed range is rejected, matchRange falls back to
        // a one-second window starting now.
        matchRange(x, AxisType.DATE_TIME);

        // Each group's range is fixed only if some channel created that group's axis.
        if (tempAxis != null) {
            matchRange(tempAxis, AxisType.TEMPERATURE);
        }

        if (rhAxis != null) {
            matchRange(rhAxis, AxisType.HUMIDITY);
        }

        if (co2Axis != null) {
            matchRange(co2Axis, AxisType.CO2);
        }

        if (depthAxis != null) {
            matchRange(depthAxis, AxisType.DEPTH);
        }

        if (lightAxis != null) {
            matchRange(lightAxis, AxisType.LIGHT);
        }

        if (mvAxis != null) {
            matchRange(mvAxis, AxisType.MILLIVOLTS);
        }

        if (phAxis != null) {
            matchRange(phAxis, AxisType.PH);
        }
    }


    /**
     * Formats either the start or the end of a date range as a string for storage. The pattern
     * comes from the readout_range_time_pattern resource passed through getBestDateTimePattern,
     * and the result is post-processed by OnsetUtil.formatRangeDate. This SimpleDateFormat keeps
     * the default time zone, unlike the axis labels, which use the zone chosen in preferences.
     */
    public String getRangeStringForDB(final DateRange theRange, boolean isStartRange) {

        final String bestPattern = DateFormat.getBestDateTimePattern(Locale.US, context.getString(R.string.readout_range_time_pattern));
        final SimpleDateFormat sdf = new SimpleDateFormat(bestPattern, Locale.US);
        //Use US Locale so ranges are all the same when they are saved in DB.

        return OnsetUtil.formatRangeDate(sdf.format(isStartRange ? theRange.getMinimum() : theRange.getMaximum()));
    }



    /**
     * Tells matchRange which fallback range to apply when an axis's displayed range is rejected.
     */
    private enum AxisType {DATE_TIME, TEMPERATURE, HUMIDITY, CO2,  DEPTH, LIGHT, MILLIVOLTS, PH};
    /**
     * Copies the axis's currently displayed range into its default range. If the chart rejects it
     * with IllegalArgumentException, the date axis gets a one-second window starting at the
     * current time and every number axis gets 38.0 to 41.0. In this file DATE_TIME is passed with
     * the chart's x-axis and every other type with a NumberAxis, which is what the unchecked casts
     * rely on.
     */
    @SuppressWarnings("unchecked")
    private <T extends Comparable<T>, V> void matchRange(final Axis<T, V> axis, AxisType axisType) {
        try {
            axis.setDefaultRange((Range<T>) axis.getCurrentDisplayedRange());
        } catch (IllegalArgumentException ex) {
            LOG.warn("Invalid range for the chart, possibly due to no data. Setting defaults.", ex);

            if (axisType == AxisType.DATE_TIME) {
                final Date minDate = new Date();
                final Date maxDate = new Date(minDate.getTime() + 1000);
                final Range<Date> dateRange = new DateRange(minDate, maxDate);
                axis.setDefaultRange((Range<T>) dateRange);
            }

            if (axisType == AxisType.HUMIDITY || axisType == AxisType.TEMPERATURE
                    || axisType == AxisType.CO2 || axisType == AxisType.DEPTH
                    || axisType == AxisType.LIGHT || axisType == AxisType.MILLIVOLTS
                    || axisType == AxisType.PH) {
                final Range<Double> range = new NumberRange(38.0, 41.0);
                axis.setDefaultRange((Range<T>) range);
            }
        }
    }


    /**
     * Generic setup of the chart. Some more axial stuff in setupAxis();
     */
    public void setupChart(final ShinobiChart chart, final String title) {

        //The chart itself:
        chart.setTitle(title);
        // Replaces the chart style and title style with new objects before configuring them, so
        // nothing carries over from earlier styling of a reused chart.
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

        //X-axis:
        final DateTimeAxis axis = new DateTimeAxis();
        // The x-axis is a DateTimeAxis with black ticks, labels and gridlines. The range listener
        // installed below casts the chart's x-axis to DateTimeAxis, so it must stay a date-time
        // axis.
        axis.setStyle(new AxisStyle());
        axis.getStyle().setTickStyle(new TickStyle());
        axis.getStyle().getTickStyle().setLineColor(Color.BLACK);
        axis.getStyle().getTickStyle().setLabelColor(Color.BLACK);
        axis.getStyle().getTickStyle().setLabelTextSize(10.0f);
        axis.getStyle().getTickStyle().setMinorTicksShown(true);
        axis.getStyle().getTickStyle().setLineWidth(2.0f);
        axis.getStyle().getTickStyle().setLineLength(5.0f);
        axis.getStyle().getTickStyle().setTickGap(5.0f);
        axis.getStyle().setInterSeriesPadding(0.2f);
        axis.getStyle().setInterSeriesSetPadding(0.2f);
        axis.getStyle().setGridlineStyle(new GridlineStyle());
        axis.getStyle().getGridlineStyle().setLineWidth(0.5f);
        axis.getStyle().setLineColor(Color.BLACK);
        axis.getStyle().getGridlineStyle().setGridlinesShown(true);
        chart.setXAxis(axis);

        // Listeners are installed only after setXAxis, because the range listener captures the
        // x-axis present at this point.
        setChartAxisRangeListener(chart);
    }

    /**
     * Registers two chart listeners: one re-picks tick spacing and label format from the width of
     * the displayed date range, the other controls which tick labels are drawn.
     */
    private void setChartAxisRangeListener(final ShinobiChart chart) {

        // Captured once, so the listener keeps formatting this axis object even if a different
        // x-axis is set later.
        final DateTimeAxis axis = (DateTimeAxis) chart.getXAxis();

        //This is the listener that will be called when you stop panning, or having changed focus.  You can use it to dynamically alter your axis to suit the new date range.
        chart.setOnAxisRangeChangeListener(new ShinobiChart.OnAxisRangeChangeListener() {
            // Runs for any changed axis but always reads the x-axis range. Whole hours and whole
            // minutes are both computed from the same span, and the first matching branch wins.
            // For example, 30 hours gives daily major ticks with 12-hour minors, and 40 minutes
            // gives 15-minute majors with 5-minute minors. If the span calculation throws, both
            // counts stay 0 and the under-a-minute branch applies.
            @Override
            public void onAxisRangeChange(Axis<?, ?> changedAxis) {
                DateRange xRange = (DateRange) axis.getCurrentDisplayedRange();
                Date minDate = (Date) xRange.getMinimum();
                Date maxDate = (Date) xRange.getMaximum();
                int hoursBetween = 0;
                int minutesBetween = 0;
                try {
                    hoursBetween = Hours.hoursBetween(new DateTime(minDate), new DateTime(maxDate)).getHours();
                    minutesBetween = Minutes.minutesBetween(new DateTime(minDate), new DateTime(maxDate)).getMinutes();
                } catch (Exception e) {
                    LOG.debug("Encountered an exception determining the date range, continuing with 0.");
                }

                String bestPattern;
                SimpleDateFormat dateFormat;

                //We need to test how many hours the date range spans and apply an appropriate axis
                if (hoursBetween > 120) { //More than 5 days
                    bestPattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "dd MMM");
                    dateFormat = new SimpleDateFormat(bestPattern, Locale.getDefault());
                    // Labels are formatted in the time zone chosen in preferences rather than the
                    // device default; every branch below does the same.
                    dateFormat.setTimeZone(TimeZone.getTimeZone(prefManager.getTimeZoneSelection()));

                    axis.setExpectedLongestLabel("XX XXX");
                    int daysBetween = hoursBetween / 24;

                    //Aim for between 5 and 9 major tick labels on the chart.
                    int dayFrequency = Math.max(daysBetween % 10, 5);

                    // Major spacing in days is daysBetween divided by dayFrequency, where
                    // dayFrequency is daysBetween modulo 10 but at least 5. Example: 240 hours
                    // gives 10 days; 10 % 10 = 0, so dayFrequency is 5 and majors fall every 2
                    // days. Similarly, 200 hours gives 8 days, dayFrequency 8 and daily majors.
                    // This branch needs at least 5 days and dayFrequency never exceeds 9, so the
                    // quotient is at least 1.
                    axis.setMajorTickFrequency(new DateFrequency(daysBetween / dayFrequency, DateFrequency.Denomination.DAYS));
                    axis.setMinorTickFrequency(new DateFrequency(1, DateFrequency.Denomination.DAYS));
                    axis.setLabelFormat(dateFormat);
                } else if (hoursBetween >= 24) { //At least one day, so major tics once per day
                    bestPattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "dd MMM");
                    dateFormat = new SimpleDateFormat(bestPattern, Locale.getDefault());
                    dateFormat.setTimeZone(TimeZone.getTimeZone(prefManager.getTimeZoneSelection()));

                    axis.setExpectedLongestLabel("XX XXX");
                    axis.setMajorTickFrequency(new DateFrequency(1, DateFrequency.Denomination.DAYS));
                    axis.setMinorTickFrequency(new DateFrequency(12, DateFrequency.Denomination.HOURS));
                    axis.setLabelFormat(dateFormat);
                } else if (hoursBetween < 24 && hoursBetween >= 12) { // Just over half a day, so major tics every 6 hours
                    bestPattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEE jj:mm");
                    dateFormat = new SimpleDateFormat(bestPattern, Locale.getDefault());
                    dateFormat.setTimeZone(TimeZone.getTimeZone(prefManager.getTimeZoneSelection()));

                    axis.setExpectedLongestLabel("XXX XX:XX");
                    axis.setMajorTickFrequency(new DateFrequency(6, DateFrequency.Denomination.HOURS));
                    axis.setMinorTickFrequency(new DateFrequency(3, DateFrequency.Denomination.HOURS));
                    axis.setLabelFormat(dateFormat);
                } else if (hoursBetween < 12 && hoursBetween >= 3) { // Less than half a day and at least three hours
                    bestPattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEE jj:mm");
                    dateFormat = new SimpleDateFormat(bestPattern, Locale.getDefault());
                    dateFormat.setTimeZone(TimeZone.getTimeZone(prefManager.getTimeZoneSelection()));

                    axis.setExpectedLongestLabel("XXX XX:XX");
                    axis.setMajorTickFrequency(new DateFrequency(2, DateFrequency.Denomination.HOURS));
                    axis.setMinorTickFrequency(new DateFrequency(1, DateFrequency.Denomination.HOURS));
                    axis.setLabelFormat(dateFormat);
                } else if (hoursBetween < 3 && hoursBetween >= 1) { // Just over one hour
                    bestPattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEE jj:mm");
                    dateFormat = new SimpleDateFormat(bestPattern, Locale.getDefault());
                    dateFormat.setTimeZone(TimeZone.getTimeZone(prefManager.getTimeZoneSelection()));

                    axis.setExpectedLongestLabel("XXX XX:XX");
                    axis.setMajorTickFrequency(new DateFrequency(1, DateFrequency.Denomination.HOURS));
                    axis.setMinorTickFrequency(new DateFrequency(30, DateFrequency.Denomination.MINUTES));
                    axis.setLabelFormat(dateFormat);
                } else if (hoursBetween < 1 && minutesBetween >= 15) { // Just less than one hour
                    bestPattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEE jj:mm");
                    dateFormat = new SimpleDateFormat(bestPattern, Locale.getDefault());
                    dateFormat.setTimeZone(TimeZone.getTimeZone(prefManager.getTimeZoneSelection()));

                    axis.setExpectedLongestLabel("XXX XX:XX");
                    axis.setMajorTickFrequency(new DateFrequency(15, DateFrequency.Denomination.MINUTES));
                    axis.setMinorTickFrequency(new DateFrequency(5, DateFrequency.Denomination.MINUTES));
                    axis.setLabelFormat(dateFormat);
                } else if (minutesBetween < 15 && minutesBetween >= 5) { //Just greater than five minutes
                    bestPattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEE jj:mm");
                    dateFormat = new SimpleDateFormat(bestPattern, Locale.getDefault());
                    dateFormat.setTimeZone(TimeZone.getTimeZone(prefManager.getTimeZoneSelection()));

                    axis.setExpectedLongestLabel("XXX XX:XX");
                    axis.setMajorTickFrequency(new DateFrequency(3, DateFrequency.Denomination.MINUTES));
                    axis.setMinorTickFrequency(new DateFrequency(1, DateFrequency.Denomination.MINUTES));
                    axis.setLabelFormat(dateFormat);
                } else if (minutesBetween < 5 && minutesBetween >= 1) { // Just greater than a minute
                    bestPattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEE jj:mm");
                    dateFormat = new SimpleDateFormat(bestPattern, Locale.getDefault());
                    dateFormat.setTimeZone(TimeZone.getTimeZone(prefManager.getTimeZoneSelection()));

                    axis.setExpectedLongestLabel("XXX XX:XX");
                    axis.setMajorTickFrequency(new DateFrequency(1, DateFrequency.Denomination.MINUTES));
                    axis.setMinorTickFrequency(new DateFrequency(30, DateFrequency.Denomination.SECONDS));
                    axis.setLabelFormat(dateFormat);
                } else { // Less than a minute
                    bestPattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEE jj:mm");
                    dateFormat = new SimpleDateFormat(bestPattern, Locale.getDefault());
                    dateFormat.setTimeZone(TimeZone.getTimeZone(prefManager.getTimeZoneSelection()));

                    axis.setExpectedLongestLabel("XXX XX:XX");
                    axis.setMajorTickFrequency(new DateFrequency(30, DateFrequency.Denomination.SECONDS));
                    axis.setMinorTickFrequency(new DateFrequency(10, DateFrequency.Denomination.SECONDS));
                    axis.setLabelFormat(dateFormat);
                }
            }
        });

        //Adjust which tick mark labels are shown so we don't overlap
        chart.setOnTickMarkDrawListener(new ShinobiChart.OnTickMarkDrawListener() {
            // Shared across calls. It is set after a shown major label is drawn, and toggled for
            // horizontal major ticks whose labels the chart hid, so only every other such tick
            // gets a label.
            private boolean shouldSkipDrawingTickMarkLabel = false;

            // Draws the tick line when shown. A major tick whose label the chart shows is labelled
            // as usual, but minor ticks with shown labels get no label text. For a horizontal
            // major tick whose label the chart hid, the label is drawn only if the previous
            // decision did not just draw one, so hidden labels come back on at most every second
            // such tick. Vertical ticks with hidden labels stay unlabelled.
            @Override
            public void onDrawTickMark(Canvas canvas, TickMark tickMark, Rect rect, Rect rect2, Axis<?, ?> axis) {
                if (tickMark.isLineShown()) {
                    ChartUtils.drawTickMarkLine(canvas, tickMark);
                }
                if (tickMark.isLabelShown()) {
                    if (tickMark.isMajor()) {
                        ChartUtils.drawText(canvas, tickMark.getLabelText(), tickMark.getLabelCenter().x,
                                tickMark.getLabelCenter().y, tickMark.getLabelPaint());
                        shouldSkipDrawingTickMarkLabel = true;
                    }
                } else if (axis.getOrientation() == Axis.Orientation.HORIZONTAL
                        && tickMark.isMajor()) {
                    if (!shouldSkipDrawingTickMarkLabel) {
                        ChartUtils.drawText(canvas, tickMark.getLabelText(), tickMark.getLabelCenter().x,
                                tickMark.getLabelCenter().y, tickMark.getLabelPaint());
                        shouldSkipDrawingTickMarkLabel = true;
                    } else {
                        shouldSkipDrawingTickMarkLabel = false;
                    }
                }
            }
        });
    }

    /**
     * Setup axis for the chart
     */
    private void setupAxis(SensorType sensorType, Axis<?, ?> axis, Context context, int index) {

        // index is a color resource ID, not a position, and is resolved to a color here; ticks,
        // axis line and title all take that color, so the axis matches the series that created it.
        final int color = context.getResources().getColor(index);

        axis.setStyle(new AxisStyle());
        axis.getStyle().setTickStyle(new TickStyle());
        axis.getStyle().getTickStyle().setLineColor(color);
        axis.getStyle().getTickStyle().setLabelColor(color);
        axis.getStyle().getTickStyle().setLabelTextSize(10.0f);
        axis.getStyle().getTickStyle().setMinorTicksShown(true);
        axis.getStyle().getTickStyle().setLineWidth(2.0f);
        axis.getStyle().getTickStyle().setLineLength(5.0f);
        axis.getStyle().getTickStyle().setTickGap(5.0f);
        axis.getStyle().setInterSeriesPadding(0.2f);
        axis.getStyle().setInterSeriesSetPadding(0.2f);
        // Unlike the x-axis, gridlines are not switched on here; only their width is set.
        axis.setTickMarkClippingModeHigh(TickMark.ClippingMode.NEITHER_PERSIST);

        axis.getStyle().setGridlineStyle(new GridlineStyle());
        axis.getStyle().getGridlineStyle().setLineWidth(0.5f);
        axis.getStyle().setLineColor(color);

        axis.getStyle().setTitleStyle(new AxisTitleStyle());
        axis.getStyle().getTitleStyle().setTextColor(color);
        axis.getStyle().getTitleStyle().setTextSize(15.0f);
        axis.getStyle().getTitleStyle().setOrientation(Title.Orientation.VERTICAL);
        axis.getStyle().getTitleStyle().setPosition(Title.Position.CENTER);
        axis.getStyle().getTitleStyle().setMargin(0);
        axis.getStyle().getTitleStyle().setPadding(0);

        // The axis title uses the same unit choice as the series titles in loadHOBOData, so a
        // change to one should be mirrored in the other.
        String unitDisplay = sensorType.getUnitDescription();
        if (sensorType == SensorType.CXTRANSPORT_THERMISTOR || sensorType == SensorType.THERMISTOR
                || sensorType == SensorType.SI7051_THERMISTOR || sensorType == SensorType.DEWPOINT || sensorType == SensorType.WATER_THERMISTOR) {
            if (prefManager.getSavedUnits() == ValueUnits.US) {
                unitDisplay = context.getString(R.string.degress_F);
            } else {
                unitDisplay = context.getString(R.string.degress_C);
            }
        } else {
            if (sensorType == SensorType.WATER_DEPTH) {
                if (prefManager.getSavedUnits() == ValueUnits.US) {
                    unitDisplay = context.getString(R.string.feet_abrv);
                } else {
                    unitDisplay = context.getString(R.string.meters_abrv);
                }
            } else if (sensorType == SensorType.LIGHT) {
                if (prefManager.getSavedUnits() == ValueUnits.US) {
                    unitDisplay = context.getString(R.string.lum);
                } else {
                    unitDisplay = context.getString(R.string.lux);
                }
            } else if (sensorType == SensorType.MILLIVOLTS) {
                unitDisplay = context.getString(R.string.mv_unit);
            } else if (sensorType == SensorType.PH) {
                unitDisplay = context.getString(R.string.ph_unit);
            }
        }
        axis.setTitle(unitDisplay);

        //The tick lines are on the right.
        if (sensorType == SensorType.GE_CHIPCAP2_RH || sensorType == SensorType.RH_SENSIRION_SHT75
                || sensorType == SensorType.RH_SENSIRION_SHT31 || sensorType == SensorType.CARBON_DIOXIDE
                || sensorType == SensorType.WATER_DEPTH
                || sensorType == SensorType.LIGHT
                || sensorType == SensorType.DIFFERENTIAL_PRESSURE
                || sensorType == SensorType.MILLIVOLTS
                || sensorType == SensorType.PH) {
            // RH, CO2, depth, light, differential pressure, millivolt and pH axes start in REVERSE
            // position, while temperature and any other types keep the default. loadHOBOData moves
            // some of them back to NORMAL when no temperature axis exists.
            axis.setPosition(Axis.Position.REVERSE);
        }
    }

}
