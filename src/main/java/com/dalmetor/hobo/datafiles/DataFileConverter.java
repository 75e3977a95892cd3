/*
 * Converts a logger readout file into an XLSX workbook, a comma-separated file or a tab-separated
 * text file in the app's private files directory, and returns the new file's bare name.
 * convertFile reads the bytes, has ReadoutParser build a LoggerData, then dispatches on Format to
 * createXLSXFile or createTXTCSVFile. Both writers build column headers from the channels and the
 * distinct events, then walk the merged rows from createMergedRowsAndEvents, turning each
 * DateTime, DataPoint and EventDataPoint into a cell or field. The XLSX path also fills a details
 * sheet from launch properties, sensor settings and per-channel statistics. Progress goes to
 * weakly held listeners, and a cancel flag polled between stages makes any stage return null.
 */
package com.dalmetor.hobo.datafiles;

import android.content.Context;
import android.text.format.DateFormat;

import com.mivovia.bolton.io.WorkbookSerializer;
import com.mivovia.bolton.spreadsheet.Alignment;
import com.mivovia.bolton.spreadsheet.CellBuilder;
import com.mivovia.bolton.spreadsheet.Dimensions;
import com.mivovia.bolton.spreadsheet.Font;
import com.mivovia.bolton.spreadsheet.FontBuilder;
import com.mivovia.bolton.spreadsheet.RowBuilder;
import com.mivovia.bolton.spreadsheet.Style;
import com.mivovia.bolton.spreadsheet.StyleBuilder;
import com.mivovia.bolton.spreadsheet.TextDecoration;
import com.mivovia.bolton.spreadsheet.WorkbookBuilder;
import com.mivovia.bolton.spreadsheet.WorksheetBuilder;
import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.google.inject.Inject;
import com.dalmetor.hobo.DeviceLaunchPropertyManager;
import com.dalmetor.hobo.DeviceStore;
import com.dalmetor.hobo.OnsetUtil;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.ValueUnits;
import com.dalmetor.hobo.commands.ChannelData;
import com.dalmetor.hobo.commands.DataPoint;
import com.dalmetor.hobo.commands.EventDataPoint;
import com.dalmetor.hobo.commands.EventList;
import com.dalmetor.hobo.commands.Model;
import com.dalmetor.hobo.commands.ReadoutParser;
import com.dalmetor.hobo.device.config.LoggerLaunchProperties;
import com.dalmetor.hobo.device.config.LoggingInterval;
import com.dalmetor.hobo.device.config.PhCalibration;
import com.dalmetor.hobo.device.config.RemoteWaterSensorLoggerProperties;
import com.dalmetor.hobo.device.config.SampleDuration;
import com.dalmetor.hobo.device.sensors.DeviceSensorManager;
import com.dalmetor.hobo.device.sensors.Sensor;
import com.dalmetor.hobo.device.sensors.SensorCarbonDioxide;
import com.dalmetor.hobo.device.sensors.SensorDifferentialPressure;
import com.dalmetor.hobo.device.sensors.SensorType;
import com.dalmetor.hobo.device.sensors.SensorWaterDepth;
import com.dalmetor.hobo.settings.UserPreferences;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.WeakHashMap;

import java8.util.Comparators;
import java8.util.Optional;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The only state that outlives a single call is the cancel flag and the last reported percentage,
 * so two conversions running at once on one instance share both.
 */
public class DataFileConverter {

    private static final Logger LOG = LoggerFactory.getLogger(DataFileConverter.class);

    private final Context theContext;
    private final DeviceSensorManager sensorManager;
    private final DeviceLaunchPropertyManager propManager;
    private final UserPreferences prefManager;
    private final DeviceStore deviceStore;
    private final LoggerDataManager loggerDataManager;

    /**
     * Raised by cancelConversion and cleared at the start of convertFile. Work is never
     * interrupted mid-step: the flag is only read at fixed checkpoints, and each checkpoint that
     * sees it returns null.
     */
    private boolean isCancelled;

    /**
     * Fraction of the merged row count used as the stride between progress checks. With 5,000 rows
     * the stride is 50, so a report is considered about once per percent.
     */
    private final double REPORTING_FREQUENCY = 0.01;
    /**
     * Last percentage sent to listeners. The row loops send a new value only when it is at least
     * this one, so progress never goes backward within a run. Each writer resets it to 1 and then
     * 2 before its row loop starts.
     */
    private int progressPercentage = 0;

    /**
     * Listeners are keys of a WeakHashMap with null Void values, so the map works as a weak set. A
     * listener that nothing else references drops out without an unsubscribe call. Notification
     * follows keySet order, which is not defined.
     */
    private final Map<DataFileConversionListener, Void> conversionProgressListeners = new WeakHashMap<>();

    /**
     * Every collaborator is injected. The cancel flag starts cleared.
     */
    @Inject
    public DataFileConverter(
            DeviceLaunchPropertyManager propManager,
            DeviceSensorManager sensorManager,
            Context theContext,
            UserPreferences prefManager,
            DeviceStore deviceStore,
            LoggerDataManager loggerDataManager) {

        this.propManager = propManager;
        this.sensorManager = sensorManager;
        this.theContext = theContext;
        this.prefManager = prefManager;
        this.deviceStore = deviceStore;
        this.loggerDataManager = loggerDataManager;
        this.isCancelled = false;
    }

    /**
     * Only raises the flag. The running conversion notices it at its next checkpoint and returns
     * null; the next convertFile call clears it again.
     */
    public void cancelConversion() {
        isCancelled = true;
    }

    /**
     * Returns the bare name of the written file, not a path, or null when cancelled, when a writer
     * returns null, or when parsing or writing throws. serialNumber and model must describe the
     * readout: launch properties and sensors are looked up by serial number, and Model.valueOf is
     * applied to model.
     */
    public String convertFile(Format format,
                              File fileToConvert,
                              String readoutTime,
                              String serialNumber,
                              String model) {

        // Cleared first so a cancel left over from an earlier run does not abort this one.
        isCancelled = false;

        byte[] datafileBytes = null;
        try {
            // The whole file is read into memory. An IOException is only printed and leaves
            // datafileBytes null, which skips parsing, so the caller receives the initial
            // newFileName value rather than null.
            datafileBytes = Files.toByteArray(fileToConvert);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Initial value, returned unchanged when the file could not be read or when the format
        // matches no case below.
        String newFileName = theContext.getString(R.string.empty);
        if (datafileBytes != null) {
            ReadoutParser theParser = new ReadoutParser(
                    datafileBytes,
                    sensorManager, propManager, serialNumber, model, prefManager,
                    deviceStore, loggerDataManager, theContext);
            try {
                // Parsing runs before the first cancel checkpoint, so a cancel issued during a
                // long parse takes effect only after it finishes.
                LoggerData theData = theParser.createRealDeviceData(model);

                if (isCancelled) {
                    return null;
                }

                // CSV and TEXT share one writer that differs only in the separator and in CSV-only
                // quoting. XLSX has its own writer because it builds three sheets.
                switch (format) {
                    case XLSX:
                        newFileName = createXLSXFile(theData, serialNumber, readoutTime, model, fileToConvert.getName());
                        break;
                    case CSV:
                        newFileName = createTXTCSVFile(theData, serialNumber, ",", format, readoutTime, model);
                        break;
                    case TEXT:
                        newFileName = createTXTCSVFile(theData, serialNumber, "\t", format, readoutTime, model);
                        break;
                }
            } catch (Exception e) {
                // Every exception from parsing or from either writer ends here, including failed
                // casts, missing list entries and serializer errors, so the caller just sees null.
                LOG.error("Encountered unexpected error parsing logger data for file {}", fileToConvert, e);
                return null;
            }
        }

        LOG.debug("Wrote file to {}", newFileName);
        return newFileName != null? newFileName : null;
    }

    /**
     * Function to create xlsx files
     */
    private String createXLSXFile(
            LoggerData theData, String serialNumber,
            String readoutTime, String modelNumber, String fileName) {

        // Creates one workbook with the data, events and details sheets. The sheets are created
        // here in that order before any rows are added, and that order is the order they appear in
        // the file.
        final WorkbookBuilder wbBuilder = WorkbookBuilder.newBuilder()
                .disableNumberTypeAttribute();

        // Model.valueOf throws IllegalArgumentException for a string that is not a Model constant;
        // convertFile turns that into a null result.
        final Model modelValue = Model.valueOf(modelNumber);

        // Shared styles. The decimal styles are picked later by substrings of channel and event
        // names, and dateFormat displays the Date values produced in the row loop.
        final Style rightStyle= StyleBuilder.newBuilder().setAlignment(new Alignment(
                Alignment.Horizontal.RIGHT, null)).build();
        final Style noDecimalNumberStyle = StyleBuilder.newBuilder().setFormat("#,##0").build();
        final Style twoDecimalNumberStyle = StyleBuilder.newBuilder().setFormat("0.00").build();
        final Style threeDecimalNumberStyle = StyleBuilder.newBuilder().setFormat("#,##0.000").build();
        final Style fourDecimalNumberStyle = StyleBuilder.newBuilder().setFormat("#,##0.0000").build();
        final Style dateFormat = StyleBuilder.newBuilder().setFormat("yyyy-MM-dd HH:mm:ss").build();

        final WorksheetBuilder dataBuilder = wbBuilder.newSheet()
                .setName(theContext.getString(R.string.sheet_data));
        final WorksheetBuilder eventDataBuilder = wbBuilder.newSheet()
                .setName(theContext.getString(R.string.sheet_events));
        final WorksheetBuilder detailsBuilder = wbBuilder.newSheet()
                .setName(theContext.getString(R.string.sheet_details));

        // properties is used without a null check, so a missing entry for this serial number ends
        // in convertFile's catch. remoteSensorProperties may be null, and each use below checks
        // it.
        final LoggerLaunchProperties properties = propManager.getLaunchProperties(serialNumber);
        final RemoteWaterSensorLoggerProperties remoteSensorProperties = loggerDataManager.getSensorProperties(serialNumber);

        String title;
        // A label equal to the serial number means no custom name was given, so the title uses the
        // alternate serial-number format instead of repeating the bare number.
        if(properties.getLoggerLabel().equals(serialNumber)) {
            title = String.format(theContext.getString(R.string.alt_serial_number_format), serialNumber);
        }
        else {
            title = properties.getLoggerLabel();
        }

        String plotTitle = String.format(theContext.getString(R.string.plot_title_format), title);

        // Setup the title to be displayed and bolded.
        final Font bold = FontBuilder.newBuilder().setDecorations(TextDecoration.BOLD).build();
        final Style titleStyle = StyleBuilder.newBuilder().setFont(bold).build();

        // Formats the title with our logger name; Title:{LoggerName}
        int dataColumnCount = 2;
        // The title cell's dimensions cover the index and date columns plus one per channel. For
        // example, three channels give a width of five by one row; Math.max keeps the width at
        // least one.
        dataColumnCount += theData.getChannels().size();
        dataBuilder.newRow().newCell().setStringValue(plotTitle).setStyle(titleStyle)
                .setDimensions(new Dimensions(Math.max(dataColumnCount, 1), 1));

        eventDataBuilder.newRow().newCell().setStringValue(plotTitle).setStyle(titleStyle);
        detailsBuilder.newRow().newCell().setStringValue(theContext.getString(R.string.sheet_details)).setStyle(titleStyle);

        // Gets the proper timezone based on user preferences.
        final TimeZone timeZone = TimeZone.getTimeZone(prefManager.getTimeZoneSelection());
        // The offset is taken for the current instant, so the header reflects whatever daylight
        // saving is in effect now, not at each sample's time. A zone five hours behind gives the
        // Joda ID "-05:00".
        final DateTimeZone zone = DateTimeZone.forOffsetHours(OnsetUtil.getHoursFromMilliSeconds(timeZone.getOffset(new Date().getTime())));
        final String sheetTimeZone = zone.toString();

        // Create the header row for the data and add the timezone
        final RowBuilder dataHeader = dataBuilder.newRow();
        dataHeader.newCell().setStringValue("#");
        // Only signed IDs get the GMT prefix; the colon is dropped in both cases. "-05:00" becomes
        // "GMT -0500", while a zero offset gives Joda's "UTC", which has no sign and is shown
        // without a prefix.
        dataHeader.newCell().setStringValue(
                String.format(theContext.getString(R.string.cell_date_format),
                        !sheetTimeZone.contains("-") && !sheetTimeZone.contains("+") ? sheetTimeZone.replace(":", "") : "GMT " + sheetTimeZone.replace(":", "")));

        final RowBuilder eventDataHeader = eventDataBuilder.newRow();
        eventDataHeader.newCell().setStringValue("#");
        eventDataHeader.newCell().setStringValue(
                String.format(theContext.getString(R.string.cell_date_format),
                        !sheetTimeZone.contains("-") && !sheetTimeZone.contains("+") ? sheetTimeZone.replace(":", "") : "GMT " + sheetTimeZone.replace(":", "")));

        // Create a list of each channel of data
        final Map<String, String> channelRows = new HashMap<>();
        // The list fixes column order. The map is only read for its key set, which seeds each
        // row's blank template, so its values never reach the output.
        final List<String> channelIndexes = new ArrayList<>();

        //  List the events in the order that they are listed
        final Map<String, String> eventRows = new HashMap<>();
        final List<String> eventIndexes = new ArrayList<>();

        // Loop thru channels and add string to the list
        for (ChannelData theChannelData : theData.getChannels()) {
            // This unmodified export name is the lookup key for row values. A DataPoint whose
            // getChannelName differs from it is warned about in the row loop, and its column stays
            // blank.
            final String chName = theChannelData.getChannelNameForExport(modelValue);
            String seriesName = chName;
            // Parentheses are removed from the header text only, e.g. "Temp (°C)" becomes "Temp
            // °C"; the key kept in channelIndexes keeps its parentheses.
            seriesName = seriesName.replace("(", "");
            seriesName = seriesName.replace(")", "");

            dataHeader.newCell().setStringValue(seriesName);

            channelIndexes.add(chName);
            channelRows.put(chName, " ");
        }

        //  To cut down on the number of similar events, this will trim any
        //  reccuring events down to just the first occurance of it.
        //  This will remove any events that are filtered out by EventList::isValidEventName.
        //  This ensures we have an event for each action a user would care about in the
        //  datafile but only one and is user friendly.
        final Set<String> eventsSet = new HashSet<>();
        // The set holds every name that has already produced a column, so later repeats are
        // skipped and each column follows the first time its event appears.
        final EventList theEventList = new EventList(theContext);

        // Loop thru and add events to the list
        for (EventDataPoint theEvent : theData.getEvents()) {

            String eventName = theEvent.getEventName();
            // Started events are left out unless the logger was configured to start on a button
            // push.
            if(eventName.equals(theContext.getString(R.string.started)) &&
               !properties.getStartOptions().equals(LoggerLaunchProperties.StartLoggingOptions.START_ON_BUTTON_PUSH)) { continue; }

            if (!theEventList.isValidEventName(eventName)) { continue; }
            if (eventsSet.contains(eventName)) { continue; }
            eventsSet.add(eventName);
            // The column label comes from the event name. The literal comparisons below ("Manual
            // Calibration", "Reference Water Level" and others) match only when this returns
            // exactly that text.
            String headerData = OnsetUtil.getEventLabelFromEventName(eventName);

            // Both calibration event columns get a ppm unit suffix.
            if (headerData.equals("Manual Calibration") || headerData.equals("Automatic Calibration")) {
                headerData = headerData + ", ppm";
            }

            // alarmClearIndex maps a channel N alarm-clear label to sensor list position N-1 so
            // that sensor's unit name can be appended. For Model.MX2001, a channel 1 clear that
            // carries a special value gets a pressure unit chosen by the saved unit preference
            // instead.
            Optional<Integer> alarmClearIndex = Optional.empty();
            if (headerData.equals(theContext.getString(R.string.event_chan1_clear))) {
                if (modelValue == Model.MX2001 && theEvent.getEventSpecialValue() != null) {
                    headerData += ", " + theContext.getString(
                            prefManager.getSavedUnits() == ValueUnits.SI
                                    ? R.string.k_pascal
                                    : R.string.lbs_per_in);
                } else {
                    alarmClearIndex = Optional.of(0);
                }
            } else if (headerData.equals(theContext.getString(R.string.event_chan2_clear))) {
                alarmClearIndex = Optional.of(1);
            } else if (headerData.equals(theContext.getString(R.string.event_chan3_clear))) {
                alarmClearIndex = Optional.of(2);
            } else if (headerData.equals(theContext.getString(R.string.event_chan4_clear))) {
                alarmClearIndex = Optional.of(3);
            }

            if (alarmClearIndex.isPresent()) {
                // Unit name index 1 is used for SI and 0 otherwise. For example, a channel 2 clear
                // with SI saved reads getSensorList(serial).get(1).getUnitNames().get(1). The
                // sensor list needs more entries than the index, or the call throws.
                final String units = sensorManager.getSensorList(serialNumber)
                        .get(alarmClearIndex.get())
                        .getUnitNames()
                        .get(prefManager.getSavedUnits() == ValueUnits.SI ? 1 : 0);
                headerData += ", " + units;
            }

            // For this model, the reference level and density columns take their units from the
            // water-depth sensor's own unit flags, not from the global unit preference. The sensor
            // is fetched for every event column of this model and cast without a type check.
            if (modelValue == Model.MX2001) {
                final SensorWaterDepth waterDepthSensor =
                        (SensorWaterDepth) sensorManager.getSensorByType(
                                serialNumber, SensorType.WATER_DEPTH);

                if (headerData.equals("Reference Water Level")) {
                    headerData += ", " + (waterDepthSensor.isReferenceWaterLevelUnitSI()
                            ? theContext.getString(R.string.meters_abrv)
                            : theContext.getString(R.string.feet_abrv));
                }

                if (headerData.equals("Water Density")) {
                    headerData += ", " + (waterDepthSensor.isWaterDensityUnitSI()
                            ? theContext.getString(R.string.water_density_si_units_text)
                            : theContext.getString(R.string.water_density_us_units_text));
                }
            }

            // The header cell, the column order and the blank-value key are added together, so the
            // header, eventIndexes and each row's output stay aligned.
            eventDataHeader.newCell().setStringValue(headerData);
            eventIndexes.add(eventName);
            eventRows.put(eventName, " ");
        }

        // channelIndex and eventIndex number the rows of the data and events sheets separately,
        // starting at 1. counter counts merged rows for progress.
        int channelIndex = 1;
        int eventIndex = 1;
        int counter = 1;

        // Convert the xlsx data
        String filename;
        if (isCancelled) {
            return null;
        }

        // Convert the data into a readable xlsx format.
        progressPercentage = 1;
        // The fixed 1 and 2 percent steps mark that the headers are built and that the rows are
        // merged, before per-row progress begins.
        for (DataFileConversionListener listener : conversionProgressListeners.keySet()) {
            listener.onConversionProgressUpdated(progressPercentage);
        }

        // Merge ChannelData outputStrings
        final List<List<Object>> dataSetRows = theData.createMergedRowsAndEvents(Format.XLSX, modelValue);

        // A null merge result ends the conversion with null, the same as a cancel.
        if (dataSetRows == null) {
            return null;
        }

        if (isCancelled) {
            return null;
        }

        // Second fixed step, sent only after the merge succeeded and no cancel was seen.
        progressPercentage = 2;
        for (DataFileConversionListener listener : conversionProgressListeners.keySet()) {
            listener.onConversionProgressUpdated(progressPercentage);
        }

        // Go through each row for the data set and add values from the channels
        for (List<Object> currentRow : dataSetRows) {

            // Create a temp map to hold the Rows for output for this Event in the data set
            Map<String, Object> tempChannelMap = new HashMap<>();
            // Both temp maps hold a "Row" value map and an "Indexes" column list under string
            // keys. Their "Row" entries are the same clearedRows object, so channel and event
            // values from one merged row go into one map keyed by channel or event name.
            Map<String, Object> tempEventMap = new HashMap<>();

            // Create a temp Row to hold the data we want
            final Map<String, String> clearedRows = new HashMap<>();
            // Populate the temp Row with any key values from the perm Row
            for (String str : channelRows.keySet()) {
                // Every known key starts as a single space, so a column with no value in this row
                // still gets a cell. " " fails Double.parseDouble, so it is written as text.
                clearedRows.put(str, " ");
            }

            for (String str : eventRows.keySet()) {
                clearedRows.put(str, " ");
            }

            // Fill temp Row with values from the Row
            tempChannelMap.put("Row", clearedRows);
            // channelIndexes is shared across rows, not copied, so every row is written in the
            // header's column order.
            tempChannelMap.put("Indexes", channelIndexes);

            tempEventMap.put("Row", clearedRows);
            tempEventMap.put("Indexes", eventIndexes);

            boolean containsChannels = false;
            boolean containsEvents = false;

            // Starts at the current time and is replaced only when the row's DateTime parses. A
            // row with no DateTime, or with a failed parse, gets the conversion time as its date.
            Date outputDate = new DateTime(DateTimeZone.forTimeZone(TimeZone.getDefault())).toDate();
            // The DateTime is formatted in the user's chosen zone with the locale's best pattern,
            // then parsed back in the device's default zone. The resulting Date therefore displays
            // the chosen zone's wall-clock time in a sheet that stores dates without a zone; for
            // example, 12:00 UTC with a chosen zone of UTC+2 becomes a Date showing 14:00.
            String bestPattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat outputFormat = new SimpleDateFormat(bestPattern, Locale.getDefault());

            // Depends only on the row count, although it is recomputed each row. 250 rows give
            // (int) 2.5 = 2; fewer than 100 rows give 0, which is raised to 1 so the modulo below
            // never divides by zero.
            int modNumber = (int)(dataSetRows.size() * REPORTING_FREQUENCY);
            if (modNumber == 0) {
                modNumber = 1;
            }

            for (Object obj : currentRow) {

                // Check if the object is a DateTime.
                if (obj.getClass() == DateTime.class) {
                    // Types are matched by exact class, so an instance of a subclass of these
                    // three types is ignored.
                    DateTime theDate = (DateTime) obj;
                    // Uses the same pattern as outputFormat so that the parse below can read the
                    // string back.
                    final String dateString =
                            OnsetUtil.getFormattedDateWithPattern(theDate,
                                    TimeZone.getTimeZone(prefManager.getTimeZoneSelection()), bestPattern);

                    try {
                        outputDate = outputFormat.parse(dateString);
                    } catch (ParseException e) {
                        LOG.error("Couldn't parse date string! {}", dateString, e);
                    }

                    // Check if the object is a data point
                } else if (obj.getClass() == DataPoint.class) {
                    DataPoint theDataPoint = (DataPoint) obj;
                    final String chName = theDataPoint.getChannelName();

                    // An unknown channel name is only logged. Its value is still stored in the row
                    // map, but no column reads it, so it does not appear in the sheet.
                    if (!channelIndexes.contains(chName)) {
                        LOG.warn("No channel index mapped for {}. Known channels are {}", chName, channelIndexes);
                    }
                    ((Map<String, String>) tempChannelMap.get("Row")).put(chName, String.valueOf(theDataPoint.getResult()));

                    // Marks that this merged row produces a row on the data sheet.
                    containsChannels = true;

                    // Check if the object is an event data point
                } else if (obj.getClass() == EventDataPoint.class) {
                    final EventDataPoint theEventData = (EventDataPoint) obj;

                    String value;
                    // The value is chosen in priority order: the special value text if present,
                    // then the number for alarm clears, calibrations, reference level, water
                    // density and water detect, otherwise the logged marker text.
                    if (theEventData.getEventSpecialValue() != null) {
                        value = theEventData.getEventSpecialValue();
                    } else if (theEventData.getEventName().equals(theContext.getString(R.string.event_chan1_clear)) ||
                            theEventData.getEventName().equals(theContext.getString(R.string.event_chan2_clear)) ||
                            theEventData.getEventName().equals(theContext.getString(R.string.event_chan3_clear)) ||
                            theEventData.getEventName().equals(theContext.getString(R.string.event_chan4_clear)) ||
                            theEventData.getEventName().equals(theContext.getString(R.string.event_host_cal)) ||
                            theEventData.getEventName().equals(theContext.getString(R.string.event_int_cal)) ||
                            theEventData.getEventName().equals(theContext.getString(R.string.event_reference_water_level)) ||
                            theEventData.getEventName().equals(theContext.getString(R.string.event_water_density)) ||
                            theEventData.getEventName().equals(theContext.getString(R.string.event_water_detect))) {
                        // Stored as text and parsed again below, where the column name picks the
                        // number format.
                        value = String.valueOf(theEventData.getNumericValue());
                    } else {
                        value = theContext.getString(R.string.event_logged);
                    }

                    ((Map<String, String>) tempEventMap.get("Row")).put(theEventData.getEventName(), value);

                    // Marks that this merged row produces a row on the events sheet.
                    containsEvents = true;
                    }
            }

            // Now that we have filled the temp Row, write out the values for each index to the file
            if (containsChannels) {
                // One merged row can add a data-sheet row, an events-sheet row, both or neither,
                // depending on which object types it held.
                final RowBuilder row = dataBuilder.newRow();

                // Mx Index
                row.newCell().setNumberValue(channelIndex);
                // Date
                row.newCell().setDateValue(outputDate).setStyle(dateFormat);

                // For each channel index, push the value in the temp Row for that index to the output
                for (String name : (List<String>) tempChannelMap.get("Indexes")) {
                    // Looks values up in the row map shared with the event branch, so keys are
                    // channel names.
                    final Map<String, String> valueMap = (Map<String, String>) tempChannelMap.get("Row");
                    String value = valueMap.get(name);

                    // Each value is parsed again. Parsable strings become numeric cells with a
                    // name-based format, and anything else stays as text. Strings written with
                    // String.valueOf(double) always parse back, including NaN and Infinity.
                    Double numberValue = 0.0;
                    boolean isNumber = false;
                    try {
                        numberValue = Double.parseDouble(value);
                        isNumber = true;
                    } catch (NumberFormatException e) {
                        // Not a number.
                    }

                    if (isNumber) {
                        final CellBuilder dataCell = row.newCell().setNumberValue(numberValue);
                        // Decimal places depend on name substrings checked in this order: "Press"
                        // gives 4 for US and 3 for SI, "Water Level" gives 3 for US and 4 for SI,
                        // "Intensity" gives none, and everything else gives 2. A name containing
                        // both "Press" and "Water Level" follows the pressure rule.
                        if (name.contains("Press")) {
                            if (prefManager.getSavedUnits() == ValueUnits.US) {
                                dataCell.setStyle(fourDecimalNumberStyle);
                            } else {
                                dataCell.setStyle(threeDecimalNumberStyle);
                            }
                        } else if (name.contains("Water Level")) {
                            if (prefManager.getSavedUnits() == ValueUnits.US) {
                                dataCell.setStyle(threeDecimalNumberStyle);
                            } else {
                                dataCell.setStyle(fourDecimalNumberStyle);
                            }
                        } else if (name.contains("Intensity")) {
                            dataCell.setStyle(noDecimalNumberStyle);
                        } else {
                            dataCell.setStyle(twoDecimalNumberStyle);
                        }
                    } else {
                        // Reached mainly by the blank " " placeholder of a channel with no value
                        // in this row.
                        row.newCell().setStringValue(value);
                    }
                }
                // Incremented only when a data-sheet row was written, so the numbers in the index
                // column stay contiguous.
                channelIndex++;
            }

            // Event rows carry their own number and date, so event timestamps can be read without
            // the data sheet.
            if (containsEvents) {
                final RowBuilder row = eventDataBuilder.newRow();

                row.newCell().setNumberValue(eventIndex);
                row.newCell().setDateValue(outputDate).setStyle(dateFormat);

                for (String name : (List<String>) tempEventMap.get("Indexes")) {
                    final Map<String, String> valueMap = (Map<String, String>) tempEventMap.get("Row");
                    String value = valueMap.get(name);

                    Double numberValue = 0.0;
                    boolean isNumber = false;
                    try {
                        numberValue = Double.parseDouble(value);
                        isNumber = true;
                    } catch (NumberFormatException e) {
                        // Not a number.
                    }

                    if (isNumber) {
                        // A zero water density is written as the derived-density text instead of a
                        // number. This branch comes before the general density branch below, so it
                        // takes precedence.
                        if (name.contains("Water Density") && numberValue == 0.0) {
                            row.newCell()
                                    .setStringValue(theContext.getString(R.string.water_density_temp))
                                    .setStyle(rightStyle);
                        } else if (name.contains("Water Detect")) {
                            // A value of exactly 1.0 gives the "in" text; any other number gives
                            // the "out" text.
                            row.newCell()
                                    .setStringValue(numberValue == 1.0
                                            ? theContext.getString(R.string.water_event_in)
                                            : theContext.getString(R.string.water_event_out))
                                    .setStyle(rightStyle);
                        } else if (name.contains("Reference Water Level")) {
                            // Reference level decimals follow the water-depth sensor's unit flag:
                            // 4 for SI, 3 otherwise. The sensor is looked up for each such cell.
                            final SensorWaterDepth waterDepthSensor = (SensorWaterDepth) sensorManager.getSensorByType(serialNumber, SensorType.WATER_DEPTH);
                            if (waterDepthSensor.isReferenceWaterLevelUnitSI()) {
                                row.newCell()
                                        .setNumberValue(numberValue)
                                        .setStyle(fourDecimalNumberStyle);
                            } else {
                                row.newCell()
                                        .setNumberValue(numberValue)
                                        .setStyle(threeDecimalNumberStyle);
                            }
                        } else if (name.contains("Water Density")) {
                            row.newCell().setNumberValue(numberValue)
                                    .setStyle(threeDecimalNumberStyle);
                        } else if(name.contains("Chan 2 Alarm Cleared") && modelValue == Model.MX2202) {
                            // The channel 2 alarm-clear value for Model.MX2202 is shown without
                            // decimals; on other models it takes the two-decimal default.
                            row.newCell().setNumberValue(numberValue)
                                    .setStyle(noDecimalNumberStyle);
                        } else {
                            row.newCell().setNumberValue(numberValue)
                                    .setStyle(twoDecimalNumberStyle);
                        }
                    } else {
                        // Text values such as the logged marker or a special value are right
                        // aligned, like numbers.
                        row.newCell().setStringValue(value).setStyle(rightStyle);
                    }
                }
                eventIndex++;
            }

            // Example: counter 150 of 300 rows gives 0.5 and 50 percent. A report is made only on
            // stride multiples and only when the percentage is not below the last one sent. The
            // cancel check sits here, so it runs at most once per stride.
            final double progress = (double)counter / dataSetRows.size();
            final int percentage = (int) Math.round(100 * progress);
            if (counter % modNumber == 0 && percentage >= progressPercentage) {

                if (isCancelled) {
                    return null;
                }

                progressPercentage = percentage;
                for (DataFileConversionListener listener : conversionProgressListeners.keySet()) {
                    listener.onConversionProgressUpdated(progressPercentage);
                }
            }

            // counter starts at 1, so the last row reaches exactly 100 percent.
            counter++;
        }

        /** Details tab **/

        // Add the device info section to the details tab
        detailsBuilder.newRow().newCell().setStringValue(theContext.getString(R.string.cell_devices));
        // The details sheet uses skipped cells as indentation: section headings in the first
        // column, subsections in the second, labels in the third with values in the fourth, and
        // alarm or burst labels one column further right.
        detailsBuilder.newRow().skipCell().newCell().setStringValue(theContext.getString(R.string.cell_device_info));

        RowBuilder product = detailsBuilder.newRow();
        product.skipCell().skipCell().newCell().setStringValue(theContext.getString(R.string.product));
        // For Model.MX2001 with remote sensor properties, the product name gets the sensor PID
        // appended after a hyphen.
        if(modelValue == Model.MX2001 && remoteSensorProperties != null) {
            product.newCell().setStringValue(properties.getModelNameString() + "-" + remoteSensorProperties.getPID())
                    .setStyle(rightStyle);
        } else {
            product.newCell().setStringValue(properties.getModelNameString()).setStyle(rightStyle);
        }
        RowBuilder serial = detailsBuilder.newRow();
        serial.skipCell().skipCell().newCell().setStringValue(theContext.getString(R.string.serial));
        serial.newCell().setStringValue(properties.getSerialNumber()).setStyle(rightStyle);

        RowBuilder firmware = detailsBuilder.newRow();
        firmware.skipCell().skipCell().newCell().setStringValue(theContext.getString(R.string.firmware_version));
        firmware.newCell().setStringValue(properties.getFirmwareVersionString()).setStyle(rightStyle);

        RowBuilder manufacturer = detailsBuilder.newRow();
        manufacturer.skipCell().skipCell().newCell().setStringValue(theContext.getString(R.string.cell_manufacturer));
        manufacturer.newCell().setStringValue(properties.getManufacturerName()).setStyle(rightStyle);

        RowBuilder memory = detailsBuilder.newRow();
        memory.skipCell().skipCell().newCell().setStringValue(theContext.getString(R.string.cell_memory));
        // Memory size comes from the model string, not from the readout.
        memory.newCell().setNumberValue(OnsetUtil.getMemorySize(modelNumber)).setStyle(rightStyle);

        // Format the date with the proper timezone before sending it to the file
        final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
        // The launch offset in seconds becomes an ID such as "GMT+05:30". For a zero offset the
        // Joda ID is "UTC", giving "GMTUTC". TimeZone does not recognise that ID and falls back to
        // GMT, which has the same zero offset.
        final TimeZone dateTimeZone = TimeZone
                .getTimeZone("GMT" + DateTimeZone
                        .forOffsetMillis((int) (properties.getTimeZoneOffset() * 1000L))
                        .getID());
        // This formatter first renders the creation, launch and pH calibration times in the
        // logger's launch offset. Inside the channel statistics loop its zone is switched to the
        // user's chosen zone for sample times, so rows that rely on the launch offset must stay
        // above that loop.
        formatter.setTimeZone(dateTimeZone);

        // The "Z" pattern letter appends a numeric offset, e.g. +0530, so the text shows which
        // offset was used.
        final String createdDateString = String.format("%s", formatter.format(properties.getCreationDate().toDate()));

        RowBuilder created = detailsBuilder.newRow();
        created.skipCell().skipCell().newCell().setStringValue(theContext.getString(R.string.cell_header));
        created.newCell().setStringValue(createdDateString).setStyle(rightStyle);

        /** Add Sensor info for Mx2001 **/
        if(modelValue ==  Model.MX2001) {
            // Remote sensor details are listed only for this model; each value falls back to
            // "Unknown" when no sensor properties were found.
            detailsBuilder.newRow().skipCell().newCell().setStringValue(theContext.getString(R.string.cell_sensor_info));

            RowBuilder modelNum = detailsBuilder.newRow();
            modelNum.skipCell().skipCell().newCell().setStringValue(theContext.getString(R.string.model_number));
            modelNum.newCell().setStringValue(remoteSensorProperties == null ? "Unknown" : remoteSensorProperties.getPID()).setStyle(rightStyle);

            RowBuilder range = detailsBuilder.newRow();
            range.skipCell().skipCell().newCell().setStringValue(theContext.getString(R.string.range));
            range.newCell().setStringValue(remoteSensorProperties == null ? "Unknown" : remoteSensorProperties.getSensorRange()).setStyle(rightStyle);

            RowBuilder snum = detailsBuilder.newRow();
            snum.skipCell().skipCell().newCell().setStringValue(theContext.getString(R.string.serial));
            snum.newCell().setStringValue(remoteSensorProperties == null ? "Unknown" : String.format("%d", remoteSensorProperties.getSerialNumber())).setStyle(rightStyle);

            RowBuilder firmwareVersion = detailsBuilder.newRow();
            firmwareVersion.skipCell().skipCell().newCell().setStringValue(theContext.getString(R.string.firmware_version));
            firmwareVersion.newCell().setStringValue(remoteSensorProperties == null ? "Unknown" : String.format("%d", remoteSensorProperties.getFirmwareRevision())).setStyle(rightStyle);

            // Calibration time is stored as seconds after REFERENCE_DATE and printed in the
            // device's default zone and locale. A value of 0 is shown as "Unknown", as for missing
            // properties.
            final DateTimeFormatter dtFmt = DateTimeFormat.forPattern("MM/dd/yyyy HH:mm:ss z")
                .withZone(DateTimeZone.forTimeZone(TimeZone.getDefault()))
                .withLocale(Locale.getDefault());

            RowBuilder calibrationDate = detailsBuilder.newRow();
            calibrationDate.skipCell().skipCell().newCell().setStringValue(theContext.getString(R.string.calibration_date));
            calibrationDate.newCell().setStringValue(
                    remoteSensorProperties == null ? "Unknown"
                : remoteSensorProperties.getCalibrationTime() == 0 ? "Unknown"
                : dtFmt.print(OnsetUtil.REFERENCE_DATE.plusSeconds(remoteSensorProperties.getCalibrationTime()))).setStyle(rightStyle);
        }

        detailsBuilder.newRow().skipCell().newCell().setStringValue(theContext.getString(R.string.deployment_info));

        RowBuilder label = detailsBuilder.newRow();
        label.skipCell().skipCell().newCell().setStringValue(theContext.getString(R.string.name));
        label.newCell().setStringValue(properties.getLoggerLabel()).setStyle(rightStyle);

        // The location row is written only when the coordinates pass the validity check; otherwise
        // the section has no location line.
        if(OnsetUtil.validLocation(properties.getLocationLatitude(), properties.getLocationLongitude())) {
            RowBuilder location = detailsBuilder.newRow();
            location.skipCell().skipCell().newCell().setStringValue(theContext.getString(R.string.location));
            location.newCell().setStringValue(OnsetUtil.getFormattedLocation(properties.getLocationLatitude(), properties.getLocationLongitude())).setStyle(rightStyle);
        }

        RowBuilder group = detailsBuilder.newRow();
        group.skipCell().skipCell().newCell().setStringValue(theContext.getString(R.string.group_name));
        group.newCell().setStringValue(properties.getGroupName()).setStyle(rightStyle);

        if(modelValue == Model.MX2001) {
            // Don't output water level information for the stats-only logging mode
            if (properties.getLoggingMode() != LoggerLaunchProperties.LoggingModeOptions.LOG_STATS_ONLY) {
                // Don't output reference level or density if there is no pressure channel
                if (((SensorDifferentialPressure) sensorManager.getSensorByType(serialNumber, SensorType.DIFFERENTIAL_PRESSURE)).isSensorEnabled()) {
                    // Both casts assume sensors of these types exist for the serial number; a
                    // failure ends in convertFile's catch.
                    final SensorWaterDepth waterDepthSensor =
                        ((SensorWaterDepth) sensorManager.getSensorByType(serialNumber, SensorType.WATER_DEPTH));
                    RowBuilder referenceWaterLevel = detailsBuilder.newRow();
                    referenceWaterLevel.skipCell().skipCell().newCell().setStringValue(theContext.getString(R.string.reference_water_level));
                    // Grouped output with decimals matching the sensor's unit: SI 1234.5 gives
                    // "1,234.5000" followed by the meter abbreviation, and the non-SI form uses
                    // three decimals.
                    referenceWaterLevel.newCell().setStringValue(
                        String.format(waterDepthSensor.isReferenceWaterLevelUnitSI() ? "%,.4f%s" : "%,.3f%s",
                            waterDepthSensor.getReferenceWaterLevel(),
                            waterDepthSensor.isReferenceWaterLevelUnitSI()
                                ? theContext.getString(R.string.meters_abrv)
                                : theContext.getString(R.string.feet_abrv)
                        )
                    ).setStyle(rightStyle);

                    final DateTimeFormatter dtf = DateTimeFormat.forPattern("MM/dd/yyyy HH:mm:ss z")
                        .withZone(DateTimeZone.forTimeZone(TimeZone.getDefault()))
                        .withLocale(Locale.getDefault());
                    // Reference time is the launch configure date plus the sensor's reference-time
                    // seconds; for example, 3,600 seconds prints one hour after launch, in the
                    // device's default zone.
                    RowBuilder referenceTime = detailsBuilder.newRow();
                    referenceTime.skipCell().skipCell().newCell().setStringValue(theContext.getString(R.string.reference_time));
                    referenceTime.newCell().setStringValue(
                    dtf.print(propManager.getLaunchProperties(serialNumber).getConfigureDate()
                        .plusSeconds(waterDepthSensor.getReferenceWaterLevelTime()))).setStyle(rightStyle);

                    RowBuilder waterDensity = detailsBuilder.newRow();
                    waterDensity.skipCell().skipCell().newCell().setStringValue(theContext.getString(R.string.water_density));
                    // When density is derived, the derived-density text replaces the number and
                    // unit.
                    waterDensity.newCell().setStringValue(waterDepthSensor.hasDerivedWaterDensity()
                        ? theContext.getString(R.string.water_density_temp)
                        : String.format("%,.3f%s", waterDepthSensor.getWaterDensity(),
                            waterDepthSensor.isWaterDensityUnitSI()
                                ? theContext.getString(R.string.water_density_si_units)
                                : theContext.getString(R.string.water_density_us_units)
                        )).setStyle(rightStyle);
                }
            }
        }

        RowBuilder deployment = detailsBuilder.newRow();
        deployment.skipCell().skipCell().newCell().setStringValue(theContext.getString(R.string.deployment_number));
        // Written as a number cell, unlike most details values, which are text.
        deployment.newCell().setNumberValue(properties.getDeploymentNumber()).setStyle(rightStyle);

        // Let us know if and what the wrap mode is
        String wrapStatus;
        // The yes text is used as it is; the no text is upper-cased.
        if (properties.isWrapWhenFull()) {
            wrapStatus = theContext.getString(R.string.yes);
        } else {
            wrapStatus = theContext.getString(R.string.no).toUpperCase();
        }

        RowBuilder wrap = detailsBuilder.newRow();
        wrap.skipCell().skipCell().newCell().setStringValue(theContext.getString(R.string.cell_wrap));
        wrap.newCell().setStringValue(wrapStatus).setStyle(rightStyle);

        // Let us know when the logger was launched
        final String launchDateString = String.format("%s", formatter.format(properties.getConfigureDate().toDate()));
        // Formatted with the launch-offset formatter, which still has that zone at this point.
        RowBuilder date = detailsBuilder.newRow();
        date.skipCell().skipCell().newCell().setStringValue(theContext.getString(R.string.cell_config_time));
        date.newCell().setStringValue(launchDateString).setStyle(rightStyle);

        // Let us know the logging intervals
        List<LoggingInterval> intervals = properties.getLoggingIntervals();

        RowBuilder interval = detailsBuilder.newRow();
        interval.skipCell().skipCell().newCell().setStringValue(theContext.getString(R.string.logging_interval));

        // A single interval prints its duration only. With several intervals, sample counts are
        // split across them: totalIntervals starts as the data point count of the first channel,
        // and each interval's count is subtracted.
        if (intervals.size() == 1) {
            String loggingIntervalString = formatHoursMinutesSeconds(properties.getLoggingInterval());
            interval.newCell().setStringValue(loggingIntervalString);
        } else {
            // Example: 100 data points with intervals of 30 samples and then 0 samples. The first
            // row shows 30; the second, whose count 0 marks it as open-ended, shows the 70 that
            // remain. The first channel must exist here.
            int totalIntervals = theData.getChannels().get(0).getDataPoints().size();
            for (int i = 0; i < intervals.size(); i++) {
                LoggingInterval loggingInterval = intervals.get(i);
                String loggingIntervalString = formatHoursMinutesSeconds(loggingInterval.getLoggingInterval());
                totalIntervals -= loggingInterval.getNumberOfSamples();
                int numberOfSamples = loggingInterval.getNumberOfSamples() == 0 ? totalIntervals : loggingInterval.getNumberOfSamples();
                RowBuilder multiIntervalRow = detailsBuilder.newRow();
                multiIntervalRow.skipCell().skipCell().newCell().setStringValue(theContext.getString(R.string.cell_multi_interval, i + 1));
                // An interval whose count works out to zero or less shows its duration without a
                // sample count.
                if (numberOfSamples > 0) {
                    multiIntervalRow.newCell().setStringValue(theContext.getString(R.string.cell_multi_interval_value, loggingIntervalString, numberOfSamples));
                } else {
                    multiIntervalRow.newCell().setStringValue(loggingIntervalString);
                }
            }
        }

        // A second interval row is written only for burst or statistics modes. Its label is the
        // burst or statistics text; any other mode keeps the initial resource string.
        if (properties.getLoggingMode() != LoggerLaunchProperties.LoggingModeOptions.LOG_CURRENT_VALUE) {
            String intervalTypeString = theContext.getString(R.string.empty);
            if (properties.getLoggingMode() == LoggerLaunchProperties.LoggingModeOptions.LOG_CURRENT_WITH_BURST) {
                intervalTypeString = theContext.getString(R.string.burst_interval);
            } else if (properties.getLoggingMode() == LoggerLaunchProperties.LoggingModeOptions.LOG_CURRENT_AND_STATS ||
                    properties.getLoggingMode() == LoggerLaunchProperties.LoggingModeOptions.LOG_STATS_ONLY) {
                intervalTypeString = theContext.getString(R.string.statistics_sampling_interval);
            }
            String samplingIntervalString = formatHoursMinutesSeconds(properties.getSamplingInterval());

            RowBuilder sampling = detailsBuilder.newRow();
            sampling.skipCell().skipCell().newCell().setStringValue(intervalTypeString);
            sampling.newCell().setStringValue(samplingIntervalString);
        }

        // Add the battery level
        double batteryAtStart = properties.getStartBatteryValue();
        // The start battery value is formatted through a localized pattern and written as
        // right-aligned text.
        String batteryVolts = String.format(theContext.getString(R.string.cell_batt_value_format), batteryAtStart);

        RowBuilder battery = detailsBuilder.newRow();
        battery.skipCell().skipCell().newCell().setStringValue(theContext.getString(R.string.cell_batt_at_start));
        battery.newCell().setStringValue(batteryVolts).setStyle(rightStyle);

        // If we have pH calibration data we need to output the info to the xlsx file
        if (modelValue == Model.MX2501) {
            // pH calibrations are sorted by calibration date, oldest first, before numbering. Each
            // one writes a heading, slope, offset, one row per reading, and a date.
            final List<PhCalibration> sortedCalibrations = StreamSupport.stream(theData.getCalibrations())
                .sorted(Comparators.comparing((PhCalibration calibration) -> calibration
                        .getCalibrationDate()))
                .collect(Collectors.toList());

            int index = 1;
            for (PhCalibration pHCalibration :  sortedCalibrations) {
                detailsBuilder.newRow().newCell().setStringValue(theContext.getString(R.string.pH_calibration_info));
                detailsBuilder.newRow().skipCell().newCell().setStringValue(theContext.getString(R.string.pH_calibration, index));

                // Pull the slope value from the calibration and write it to the file
                RowBuilder slope = detailsBuilder.newRow();
                slope.skipCell().skipCell().newCell().setStringValue(theContext.getString(R.string.ph_slope));
                // Slope and offset go through localized format strings; the offset carries the mV
                // unit text.
                slope.newCell().setStringValue(theContext.getString(R.string.pH_slope_format, pHCalibration.getSlope()));

                // Pull the offset value from the calibration and write it to the file
                final String mvUnit = theContext.getString(R.string.mv_unit);
                RowBuilder offset = detailsBuilder.newRow();
                offset.skipCell().skipCell().newCell().setStringValue(theContext.getString(R.string.ph_offset));
                offset.newCell().setStringValue(theContext.getString(R.string.pH_offset_format, pHCalibration.getOffset(), mvUnit));

                // Pull the calibration points from the calibration and write them to the file
                for (PhCalibration.CalibrationReading calibrationReading : pHCalibration.getCalibrationReadings()) {
                    // One row per calibration reading, built by createCalibrationPointRow with
                    // this calibration's serial number.
                    createCalibrationPointRow(
                        calibrationReading,
                        detailsBuilder,
                        serialNumber);
                }

                // Let us know the date and time of the calibration
                final String s = pHCalibration.getCalibrationDate().equals(OnsetUtil.REFERENCE_DATE) ? theContext.getString(R.string.pH_logger_uncalibrated)
                    : String.format("%s", formatter.format(pHCalibration.getCalibrationDate().toDate()));

                // A date equal to REFERENCE_DATE marks an uncalibrated logger and is shown as text
                // instead of a time.
                final RowBuilder calibrationDate = detailsBuilder.newRow();
                calibrationDate.skipCell().skipCell().newCell().setStringValue(theContext.getString(R.string.date));
                calibrationDate.newCell().setStringValue(s);

                index++;
            }
        }

        // Checkpoint before the per-channel statistics, which can make several sensor lookups per
        // channel.
        if (isCancelled) {
            return null;
        }

        // Add the series stats for each channel
        for (ChannelData theChannelData : theData.getChannels()) {
            // The details name, not the export name, drives both the series label and the number
            // style, so the style rules here match on that name.
            final String chName = theChannelData.getChannelNameForDetails();

            final Style channelNumericalStyle;
            if (chName.contains("Press")) {
                if (prefManager.getSavedUnits() == ValueUnits.US) {
                    channelNumericalStyle = fourDecimalNumberStyle;
                } else {
                    channelNumericalStyle = threeDecimalNumberStyle;
                }
            } else if (chName.contains("Water Level")) {
                if (prefManager.getSavedUnits() == ValueUnits.US) {
                    channelNumericalStyle = threeDecimalNumberStyle;
                } else {
                    channelNumericalStyle = fourDecimalNumberStyle;
                }
            } else if (chName.contains("Intensity")) {
                channelNumericalStyle = noDecimalNumberStyle;
            } else {
                channelNumericalStyle = twoDecimalNumberStyle;
            }

            String seriesName = chName;
            seriesName = seriesName.replace("(", "");
            seriesName = seriesName.replace(")", "");

            // Add each channel name and its stats
            String seriesLabel = String.format(theContext.getString(R.string.cell_series_label_format), seriesName);
            // The parentheses-free name is used for both the label and the CO2 comparison below.
            detailsBuilder.newRow().newCell().setStringValue(seriesLabel);

            // The CO2 channel is recognised by comparing its parentheses-free name with the
            // parentheses-free CO2 axis name. That channel gets its own deployment block with
            // altitude compensation and calibration mode.
            String mainCO2Channel = theContext.getString(R.string.co2_axis_name).replace("(", "").replace(")", "");

            if (seriesName.equals(mainCO2Channel)) {
                detailsBuilder.newRow().skipCell().newCell().setStringValue(theContext.getString(R.string.deployment_info));

                // Cast without a type check; the lookup must return the CO2 sensor for this serial
                // number.
                final SensorCarbonDioxide co2Sensor = (SensorCarbonDioxide)sensorManager.getSensorByType(serialNumber, SensorType.CARBON_DIOXIDE);
                final boolean altitudeCompensationEnabled = co2Sensor.isAltitudeCompensationEnabled();

                final RowBuilder altitudeCompensationEnabledRow = detailsBuilder.newRow();
                altitudeCompensationEnabledRow.skipCell().skipCell().newCell().setStringValue(theContext.getString(R.string.co2_altitude_compensation_label));
                altitudeCompensationEnabledRow.newCell().setStringValue(theContext.getString(altitudeCompensationEnabled ? R.string.enabled : R.string.disabled));

                // The altitude value and unit row appears only when compensation is enabled; the
                // unit follows the sensor's own unit setting.
                if (altitudeCompensationEnabled) {
                    final RowBuilder altitudeCompensationRow = detailsBuilder.newRow();
                    altitudeCompensationRow.skipCell().skipCell().newCell().setStringValue(theContext.getString(R.string.co2_altitude));

                    final StringBuilder sb = new StringBuilder();
                    sb.append(co2Sensor.getAltitudeCompensation()).append(" ");
                    sb.append(theContext.getString(co2Sensor.getAltitudeCompensationUnits() == ValueUnits.SI ? R.string.meters : R.string.feet));

                    altitudeCompensationRow.newCell().setStringValue(sb.toString());
                }

                final RowBuilder calibrationRow = detailsBuilder.newRow();
                calibrationRow.skipCell().skipCell().newCell().setStringValue(theContext.getString(R.string.co2_calibration_label).replace(":", ""));

                // AUTO and MANUAL have their own texts; any other calibration value shows the
                // combined text.
                calibrationRow.newCell().setStringValue(
                    theContext.getString(
                        co2Sensor.getCalibration() == SensorCarbonDioxide.CO2Calibration.AUTO ? R.string.co2_calibration_value_auto : (
                        co2Sensor.getCalibration() == SensorCarbonDioxide.CO2Calibration.MANUAL ? R.string.co2_calibration_manual : R.string.co2_calibration_value_both)
                    )
                );
            }

            // Statistics channels (names with a min, max, avg or std dev suffix) skip alarm and
            // burst settings.
            if (!channelIsStats(theChannelData)) {
                for (Sensor theSensor : sensorManager.getSensorList(serialNumber)) {
                    // The sensor is matched by real number. The inner loop stops after the first
                    // matching sensor that writes an alarm or burst block; a match that writes
                    // neither lets the scan continue.
                    if (theSensor != null && theSensor.getAxisName() != null && theChannelData.getSensorRealNumber() == theSensor.getSensorRealNumber()) {
                        if (theSensor.hasAlarms()) {
                            // The CO2 channel already wrote its deployment heading above, so it is
                            // not repeated.
                            if (!seriesName.equals(mainCO2Channel)) {
                                detailsBuilder.newRow().skipCell().newCell().setStringValue(theContext.getString(R.string.deployment_info));
                            }
                            detailsBuilder.newRow().skipCell().skipCell().newCell().setStringValue(theContext.getString(R.string.cell_alarm_settings));

                            if (theSensor.isHighAlarmEnabled()) {
                                final double highAlarmValue = theSensor.getHighAlarmRealValue();

                                final RowBuilder highAlarm =  detailsBuilder.newRow();
                                highAlarm.skipCell().skipCell().skipCell().newCell().setStringValue(theContext.getString(R.string.cell_hi_alarm));

                                // A pressure alarm is shown as a depth: the reference level plus
                                // the alarm display limit, e.g. 1.2 + 0.3 = 1.5, printed as
                                // "1.5000" in meters for SI. The raw alarm pressure follows in
                                // parentheses, with 3 decimals for SI and 4 for US.
                                if (theSensor.getSensorType() == SensorType.DIFFERENTIAL_PRESSURE) {
                                    final SensorWaterDepth waterDepthSensor =
                                            (SensorWaterDepth) sensorManager.getSensorByType(serialNumber, SensorType.WATER_DEPTH);
                                    final float referenceWaterLevel = waterDepthSensor.getReferenceWaterLevel();
                                    final double depth = referenceWaterLevel + ((SensorDifferentialPressure)theSensor).getAlarmHighLimitDisplayValue();

                                    // Depth followed by the pressure in parentheses
                                    final String format = (waterDepthSensor.isReferenceWaterLevelUnitSI() ? "%.4f%s" : "%.3f%s")
                                            + "(" + (prefManager.getSavedUnits() == ValueUnits.SI ? "%.3f%s" : "%.4f%s") + ")";

                                    final String alarmString = String.format(format,
                                            depth,
                                            theContext.getString(waterDepthSensor.isReferenceWaterLevelUnitSI() ? R.string.meters_abrv : R.string.feet_abrv),
                                            highAlarmValue,
                                            theContext.getString(prefManager.getSavedUnits() == ValueUnits.SI ? R.string.k_pascal : R.string.lbs_per_in));

                                    highAlarm.newCell().setStringValue(alarmString);
                                } else {
                                    // Other sensors show the alarm limit as a number with the
                                    // channel's style.
                                    highAlarm.newCell().setNumberValue(highAlarmValue).setStyle(channelNumericalStyle);
                                }
                            }
                            if (theSensor.isLowAlarmEnabled()) {
                                final double lowAlarmValue = theSensor.getLowAlarmRealValue();

                                final RowBuilder lowAlarm = detailsBuilder.newRow();
                                lowAlarm.skipCell().skipCell().skipCell().newCell().setStringValue(theContext.getString(R.string.cell_lo_alarm));

                                // Same depth-plus-pressure form as the high alarm, using the low
                                // limit.
                                if (theSensor.getSensorType() == SensorType.DIFFERENTIAL_PRESSURE) {
                                    final SensorWaterDepth waterDepthSensor =
                                            (SensorWaterDepth) sensorManager.getSensorByType(serialNumber, SensorType.WATER_DEPTH);
                                    final float referenceWaterLevel = waterDepthSensor.getReferenceWaterLevel();
                                    final double depth = referenceWaterLevel + ((SensorDifferentialPressure)theSensor).getAlarmLowLimitDisplayValue();

                                    // Depth followed by the pressure in parentheses
                                    final String format = (waterDepthSensor.isReferenceWaterLevelUnitSI() ? "%.4f%s" : "%.3f%s")
                                            + "(" + (prefManager.getSavedUnits() == ValueUnits.SI ? "%.3f%s" : "%.4f%s") + ")";

                                    final String alarmString = String.format(format,
                                            depth,
                                            theContext.getString(waterDepthSensor.isReferenceWaterLevelUnitSI() ? R.string.meters_abrv : R.string.feet_abrv),
                                            lowAlarmValue,
                                            theContext.getString(prefManager.getSavedUnits() == ValueUnits.SI ? R.string.k_pascal : R.string.lbs_per_in));

                                    lowAlarm.newCell().setStringValue(alarmString);
                                } else {
                                    lowAlarm.newCell().setNumberValue(lowAlarmValue).setStyle(channelNumericalStyle);
                                }
                            }

                            String sensorAlarmMode = theContext.getString(R.string.empty);
                            // Trip actions other than consecutive and cumulative leave the initial
                            // resource string.
                            switch (theSensor.getTripAlarmAction()) {
                                case TRIP_ALARM_CONSECUTIVE:
                                    sensorAlarmMode = theContext.getString(R.string.cell_consecutive);
                                    break;
                                case TRIP_ALARM_CUMULATIVE:
                                    sensorAlarmMode = theContext.getString(R.string.cell_cumulative);
                                    break;
                            }

                            String clearedAlarm = theContext.getString(R.string.empty);
                            // Maintain options not listed leave the initial resource string.
                            switch (properties.getMaintainAlarmOptions()) {
                                case CLEAR_BY_BUTTON_PUSH:
                                    clearedAlarm = theContext.getString(R.string.alarm_button_pressed);
                                    break;
                                case CLEAR_BY_RELAUNCH:
                                    clearedAlarm = theContext.getString(R.string.logger_reconfigured);
                                    break;
                                case CLEAR_WITHIN_LIMITS:
                                    clearedAlarm = theContext.getString(R.string.sensor_in_limits);
                                    break;
                            }

                            RowBuilder alarmSamples = detailsBuilder.newRow();
                            alarmSamples.skipCell().skipCell().skipCell().newCell().setStringValue(theContext.getString(R.string.raise_alarm_duration));

                            // The alarm delay in seconds is split by SampleDuration. An hours part
                            // is written only when it is above zero, and a minutes part is always
                            // written.
                            SampleDuration theSampleDuration = new SampleDuration();
                            theSampleDuration.setSecondsDuration(theSensor.getSecondsBeforeAlarmTrips());

                            StringBuilder durationSB = new StringBuilder();
                            if (theSampleDuration.getHoursDuration() > 0) {
                                durationSB.append(theContext.getString(R.string.raise_alarm_duration_hours, theSampleDuration.getHoursDuration()))
                                        .append(" ");
                            }
                            durationSB.append(theContext.getString(R.string.raise_alarm_duration_minutes, theSampleDuration.getMinutesDuration()));

                            alarmSamples.newCell().setStringValue(durationSB.toString()).setStyle(rightStyle);

                            RowBuilder alarmMode = detailsBuilder.newRow();
                            alarmMode.skipCell().skipCell().skipCell().newCell().setStringValue(theContext.getString(R.string.cell_alarm_mode));
                            alarmMode.newCell().setStringValue(sensorAlarmMode).setStyle(rightStyle);

                            RowBuilder alarmUntil = detailsBuilder.newRow();
                            alarmUntil.skipCell().skipCell().skipCell().newCell().setStringValue(
                                    theContext.getString(R.string.cell_alarm_maintain)
                            );
                            alarmUntil.newCell().setStringValue(clearedAlarm).setStyle(rightStyle);
                            break;
                        } else if (properties.getLoggingMode() == LoggerLaunchProperties.LoggingModeOptions.LOG_CURRENT_WITH_BURST) {
                            detailsBuilder.newRow().skipCell().newCell()
                                    .setStringValue(theContext.getString(R.string.deployment_info));
                            detailsBuilder.newRow().skipCell().skipCell().newCell()
                                    .setStringValue(theContext.getString(R.string.cell_burst_settings));

                            if (theSensor.isBurstHighLimitEnabled()) {
                                double highBurstLimit = theSensor.getBurstHighLimitRealValue();

                                RowBuilder burstHigh = detailsBuilder.newRow();
                                burstHigh.skipCell().skipCell().skipCell().newCell()
                                        .setStringValue(theContext.getString(R.string.burst_high_limit));
                                burstHigh.newCell().setNumberValue(highBurstLimit).setStyle(channelNumericalStyle);
                            }
                            if (theSensor.isBurstLowLimitEnabled()) {
                                double lowBurstLimit = theSensor.getBurstLowLimitRealValue();

                                RowBuilder burstLow = detailsBuilder.newRow();
                                burstLow.skipCell().skipCell().skipCell().newCell()
                                        .setStringValue(theContext.getString(R.string.burst_low_limit));
                                burstLow.newCell().setNumberValue(lowBurstLimit).setStyle(channelNumericalStyle);
                            }
                            break;
                        }
                    }
                }
            }

            detailsBuilder.newRow().skipCell().newCell()
                    .setStringValue(theContext.getString(R.string.cell_series_stats));

            // Add the number of samples for this channel and its actual values
            RowBuilder samples = detailsBuilder.newRow();
            // The sample count is the number of data points held for this channel.
            samples.skipCell().skipCell().newCell()
                    .setStringValue(theContext.getString(R.string.cell_samples));
            samples.newCell()
                    .setNumberValue(theChannelData.getDataPoints().size());

            // Add the max value for this channel
            double maxValue = theChannelData.getMaximumValue();
            // Max, min, average and standard deviation all come from ChannelData and use the
            // channel's number style.
            RowBuilder max = detailsBuilder.newRow();
            max.skipCell().skipCell().newCell()
                    .setStringValue(theContext.getString(R.string.max));
            max.newCell()
                    .setNumberValue(maxValue).setStyle(channelNumericalStyle);

            // Add the min value for this channel
            double minValue = theChannelData.getMinimumValue();
            RowBuilder min = detailsBuilder.newRow();
            min.skipCell().skipCell().newCell()
                    .setStringValue(theContext.getString(R.string.min));
            min.newCell()
                    .setNumberValue(minValue).setStyle(channelNumericalStyle);

            // Add the average value for this channel
            double avgValue = theChannelData.getAverageValue();
            RowBuilder avg = detailsBuilder.newRow();
            avg.skipCell().skipCell().newCell()
                    .setStringValue(theContext.getString(R.string.avg));
            avg.newCell()
                    .setNumberValue(avgValue).setStyle(channelNumericalStyle);

            // Add the standard deviation value for this channel
            double stdDevValue = theChannelData.getStandardDeviationValue();
            RowBuilder stdDev = detailsBuilder.newRow();
            stdDev.skipCell().skipCell().newCell()
                    .setStringValue(theContext.getString(R.string.cell_std_dev));
            stdDev.newCell()
                    .setNumberValue(stdDevValue).setStyle(channelNumericalStyle);

            // Let us know the date and time of the first and last sample
            formatter.setTimeZone(TimeZone.getTimeZone(prefManager.getTimeZoneSelection()));

            // A channel without samples (read out before its first sample) has no first or last
            // sample to list.
            if (theChannelData.getDataPoints().isEmpty()) {
                // The skip comes after the count and statistics rows, so an empty channel still
                // lists those.
                continue;
            }
            // First and last are taken by list position, formatted in the user's chosen zone set
            // just above.
            final DataPoint firstDataPoint = theChannelData.getDataPoints().get(0);
            final DataPoint lastDataPoint = theChannelData.getDataPoints().get(theChannelData.getDataPoints().size() - 1);

            String firstSampleTime = String.format("%s", formatter.format(firstDataPoint.getTime().toDate()));
            RowBuilder firstSample = detailsBuilder.newRow();
            firstSample.skipCell().skipCell().newCell()
                    .setStringValue(theContext.getString(R.string.cell_first_samp));
            firstSample.newCell()
                    .setStringValue(firstSampleTime).setStyle(rightStyle);

            String lastSampleTime = String.format("%s", formatter.format(lastDataPoint.getTime().toDate()));
            RowBuilder lastSample = detailsBuilder.newRow();
            lastSample.skipCell().skipCell().newCell()
                    .setStringValue(theContext.getString(R.string.cell_last_samp));
            lastSample.newCell()
                    .setStringValue(lastSampleTime).setStyle(rightStyle);

        }

        // Checkpoint before the event list and the file write.
        if (isCancelled) {
            return null;
        }

        // List the events in the order that they are listed
        //  To cut down on the number of similar events, this will trim any
        //  reccuring events down to just the first occurance of it.
        //  This will remove any events that are filtered out by EventList::isValidDetailsListEventName.
        //  This ensures we have an event for each action a user would care about in the
        //  datafile but only one and is user friendly.
        List<String> eventsAlreadyLogged = new ArrayList<>();
        // Each distinct event that passes the details filter adds an event-type heading row and an
        // indented label row, in order of first appearance. The list here gives the same
        // deduplication as the set used for the column headers.
        for (EventDataPoint point : theData.getEvents()) {
            String eventName = point.getEventName();

            if (!theEventList.isValidDetailsListEventName(eventName)) { continue; }
            if (eventsAlreadyLogged.contains(eventName)) { continue; }

            detailsBuilder.newRow().newCell()
                    .setStringValue(theContext.getString(R.string.cell_event_type));
            detailsBuilder.newRow().skipCell().newCell()
                    .setStringValue(OnsetUtil.getEventLabelFromEventName(eventName)).setStyle(rightStyle);

            eventsAlreadyLogged.add(eventName);
        }

        final String sheetLabel = OnsetUtil.getFilename(properties);
        // Colons become underscores so times are valid in file names; for example, readoutTime
        // "10:15:00" gives "Label 10_15_00.xlsx" for a label of "Label".
        filename = String.format("%s %s.xlsx", sheetLabel, readoutTime).replace(":", "_");

        File datafileDir = new File(theContext.getFilesDir(), "excels");
        // The return value of mkdir is not checked; an existing directory is simply reused.
        datafileDir.mkdir();
        File fileWithinMyDir = new File(datafileDir, filename);

        WorkbookSerializer serializer = new WorkbookSerializer();
        // The workbook is built and written in one step. Serializer errors propagate to
        // convertFile's catch.
        serializer.writeToFile(wbBuilder.build(), fileWithinMyDir);

        // A cancel seen here still returns null, although the file has already been written.
        if (isCancelled) {
            return null;
        }

        return filename;
    }

    // This takes an input of an integer of seconds then calculates the hours, minutes, and seconds
    //  of this input and formats them.
    private String formatHoursMinutesSeconds(int seconds) {
        // Example: 3725 seconds gives 1 hour, a remainder of 125, then 2 minutes and 5 seconds,
        // each placed into its localized format before the combined time format.
        int theHours = seconds / 3600;
        int remainder = seconds % 3600;
        int theMinutes = remainder / 60;
        int theSeconds = remainder % 60;
        String hoursString = String.format(theContext.getString(R.string.hours_format), theHours);
        String minutesString = String.format(theContext.getString(R.string.minutes_format), theMinutes);
        String secondsString = String.format(theContext.getString(R.string.seconds_format), theSeconds);
        return String.format(theContext.getString(R.string.time_format), hoursString, minutesString, secondsString);
    }

    /**
     * Builds the whole file in memory as one header line and one line per merged row, each ending
     * in CRLF, then writes it as UTF-8. The separator argument is a comma for CSV and a tab for
     * TEXT, while theFormat controls the header text and quoting.
     */
    private String createTXTCSVFile(LoggerData theData, String serialNumber, String separator,
                                    Format theFormat, String readoutTime, String modelNumber) {
        StringBuilder contentString = new StringBuilder();

        // Create a Map to hold each Row for output
        Map<String, String> rows = new HashMap<>();
        // indexes fixes column order. rows supplies only the key set that each line's blank
        // template is seeded from.
        List<String> indexes = new ArrayList<>();

        Model modelValue = Model.valueOf(modelNumber);

        String tempString = theContext.getString(R.string.empty);

        LoggerLaunchProperties properties = propManager.getLaunchProperties(serialNumber);

        // Uses the raw offset, so daylight saving is not applied here, unlike the XLSX header. A
        // raw offset of -8 hours gives "-08:00", shown as "GMT -08:00" with the colon kept.
        String timeZone = DateTimeZone.forOffsetHours(
                OnsetUtil.getHoursFromMilliSeconds(
                        TimeZone.getTimeZone(prefManager.getTimeZoneSelection()).getRawOffset())).toString();

        if (theFormat == Format.CSV) {
            // If CSV create the header row with the device's serial number
            //  and the timezone.
            contentString.append(
                    String.format(theContext.getString(R.string.csv_serial_format), serialNumber));
            // The header line starts with the serial-number field and the date column title,
            // followed by the separator.
            contentString.append(
                    String.format(theContext.getString(R.string.csv_date_format),
                            (timeZone.contains("-") || timeZone.contains("+"))
                                    ? "GMT " + timeZone : timeZone))
                    .append(separator);
        } else if (theFormat == Format.TEXT) {
            // If TXT create the header row with the device's serial number
            //  and the timezone.
            contentString.append(
                    String.format(theContext.getString(R.string.txt_serial_format), serialNumber));
            contentString.append(
                    String.format(theContext.getString(R.string.txt_date_format),
                            (timeZone.contains("-") || timeZone.contains("+"))
                                    ? "GMT " + timeZone : timeZone))
                    .append(separator);
        }

        for (ChannelData theChannel : theData.getChannels()) {
            // The export name is kept as the lookup key; only the header text gets the degree
            // substitution below.
            final String chName = theChannel.getChannelNameForExport(Model.valueOf(modelNumber));
            // Replace the degree unit names with their alternative forms for the export
            String formattedChName = chName;
            // If a name contains both units, the Celsius replacement starts again from the
            // original name, so only the Celsius substitution remains.
            if (chName.contains(theContext.getString(R.string.degress_F))) {
                formattedChName = chName.replace(theContext.getString(R.string.degress_F), theContext.getString(R.string.alt_degrees_F));
            }
            if (chName.contains(theContext.getString(R.string.degress_C))) {
                formattedChName = chName.replace(theContext.getString(R.string.degress_C), theContext.getString(R.string.alt_degrees_C));
            }

            if (theFormat == Format.CSV) {
                // CSV quotes every channel name and follows it with a literal comma; TEXT follows
                // each name with a tab.
                tempString = tempString.concat(String.format("\"%s\",", formattedChName));
            } else if (theFormat == Format.TEXT) {
                tempString = tempString.concat(String.format("%s\t", formattedChName));
            }

            indexes.add(chName);
            rows.put(chName, " ");
        }

        if (isCancelled) {
            return null;
        }

        // List the events in the order that they are listed
        //  To cut down on the number of similar events, this will trim any
        //  reccuring events down to just the first occurance of it.
        //  This will remove any events that are filtered out by EventList::isValidEventName.
        //  This ensures we have an event for each action a user would care about in the
        //  datafile but only one and is user friendly.
        final Set<String> eventsSet = new HashSet<>();
        // Event columns are chosen exactly as in the XLSX header, so both outputs show the same
        // events in the same order.
        final EventList theEventList = new EventList(theContext);

        for (EventDataPoint event : theData.getEvents()) {
            String eventName = event.getEventName();

            // Started events are dropped unless the logger starts on a button push.
            if(eventName.equals(theContext.getString(R.string.started)) &&
               !properties.getStartOptions().equals(LoggerLaunchProperties.StartLoggingOptions.START_ON_BUTTON_PUSH)) { continue; }

            if (!theEventList.isValidEventName(eventName)) { continue; }
            if (eventsSet.contains(eventName)) { continue; }

            eventsSet.add(eventName);

            String headerData = OnsetUtil.getEventLabelFromEventName(eventName);

            if (headerData.equals("Manual Calibration") || headerData.equals("Automatic Calibration")) {
                headerData = headerData + ", ppm";
            }

            // Same channel-to-sensor-position mapping as the XLSX header: channel N clear reads
            // the unit names of sensor N-1, index 1 for SI and 0 otherwise.
            Optional<Integer> alarmClearIndex = Optional.empty();
            if (headerData.equals(theContext.getString(R.string.event_chan1_clear))) {
                if (modelValue == Model.MX2001 && event.getEventSpecialValue() != null) {
                    headerData += ", " + theContext.getString(
                            prefManager.getSavedUnits() == ValueUnits.SI
                                    ? R.string.k_pascal
                                    : R.string.lbs_per_in);
                } else {
                    alarmClearIndex = Optional.of(0);
                }
            } else if (headerData.equals(theContext.getString(R.string.event_chan2_clear))) {
                alarmClearIndex = Optional.of(1);
            } else if (headerData.equals(theContext.getString(R.string.event_chan3_clear))) {
                alarmClearIndex = Optional.of(2);
            } else if (headerData.equals(theContext.getString(R.string.event_chan4_clear))) {
                alarmClearIndex = Optional.of(3);
            }

            if (alarmClearIndex.isPresent()) {
                final String units = sensorManager.getSensorList(serialNumber)
                        .get(alarmClearIndex.get())
                        .getUnitNames()
                        .get(prefManager.getSavedUnits() == ValueUnits.SI ? 1 : 0);
                headerData += ", " + units;
            }

            if (modelValue == Model.MX2001) {
                final SensorWaterDepth waterDepthSensor =
                        (SensorWaterDepth) sensorManager.getSensorByType(serialNumber,
                                SensorType.WATER_DEPTH);

                // Here the unit is wrapped in parentheses, e.g. ", (m)", unlike the XLSX header,
                // which appends it bare.
                if (headerData.equals("Reference Water Level")) {
                    headerData += String.format(", (%s)", waterDepthSensor.isReferenceWaterLevelUnitSI()
                            ? theContext.getString(R.string.meters_abrv)
                            : theContext.getString(R.string.feet_abrv));
                }

                if (headerData.equals("Water Density")) {
                    headerData += String.format(", (%s)",
                            waterDepthSensor.isWaterDensityUnitSI()
                                    ? theContext.getString(R.string.water_density_si_units_text)
                                    : theContext.getString(R.string.water_density_us_units_text));
                }
            }

            // Add quotes around the data if it contains commas
            if (theFormat == Format.CSV && headerData.contains(",")) {
                // Headers that gained a comma from a unit suffix are quoted so they stay a single
                // CSV field.
                headerData = String.format("\"%s\"", headerData);
            }

            // Each event header is followed by the separator argument.
            tempString = tempString.concat(String.format("%s%s", headerData, separator));
            indexes.add(eventName);
            rows.put(eventName, " ");
        }

        tempString.substring(0, tempString.length() - 1);
        contentString.append(tempString);
        // Lines end in CRLF in both formats.
        contentString.append("\r\n");

        int counter = 1;

        // Convert the txt or csv data
        String filename;
        if (isCancelled) {
            return null;
        }

        // Convert the data into readable text or csv and add it to the report
        progressPercentage = 1;
        for (DataFileConversionListener listener : conversionProgressListeners.keySet()) {
            listener.onConversionProgressUpdated(progressPercentage);
        }

        // Merge ChannelData outputStrings
        final List<List<Object>> dataSetRows = theData.createMergedRowsAndEvents(theFormat, Model.valueOf(modelNumber));

        if (dataSetRows == null) {
            return null;
        }

        if (isCancelled) {
            return null;
        }

        progressPercentage = 2;
        for (DataFileConversionListener listener : conversionProgressListeners.keySet()) {
            listener.onConversionProgressUpdated(progressPercentage);
        }

        // Same stride rule as the XLSX loop: one percent of the rows, at least 1.
        int modNumber = (int)(dataSetRows.size() * REPORTING_FREQUENCY);
        if (modNumber == 0) {
            modNumber = 1;
        }

        for (List<Object> currentRow : dataSetRows) {
            // Create a temp map to hold the Rows for output for this Event in the data set
            Map<String, Object> tempMap = new HashMap<>();

            // Create a perm Row to hold the data we want
            final Map<String, String> clearedRows = new HashMap<>();

            // Each line starts again from the initial resource string and is then replaced by the
            // date field when the row has a DateTime.
            tempString = theContext.getString(R.string.empty);

            // Populate the perm Row with any key values from the Row
            for (String str : rows.keySet()) {
                // Every column starts as a single space, so a missing value still produces an
                // empty field and the separators stay aligned.
                clearedRows.put(str, " ");
            }

            // Fill temp Row with values from the perm Row
            tempMap.put("Row", clearedRows);
            tempMap.put("Indexes", indexes);

            // Go through the dataset for each Row
            for (Object obj : currentRow) {
                Object theObject;

                String value = null;
                String key = theContext.getString(R.string.empty);
                // Check if the object is a Date
                if (obj.getClass() == DateTime.class) {
                    DateTime theDate = (DateTime) obj;

                    final String dateString =
                            OnsetUtil.getFormattedDateWithPattern(theDate,
                                    TimeZone.getTimeZone(prefManager.getTimeZoneSelection()),
                                    "yyyy-MM-dd HH:mm:ss");

                    // The date, formatted in the user's chosen zone, becomes the line's first
                    // field. Channel and event fields are appended from the row map after this
                    // loop.
                    tempString = String.format("%s%s", dateString, separator);
                } else if (obj.getClass() == DataPoint.class) {
                    // Check if the object is a data point
                    DataPoint theDataPoint = (DataPoint) obj;

                    String chName = theDataPoint.getChannelName();

                    // Decimal places follow the same name rules as the XLSX styles. String.format
                    // uses the default locale, so the decimal mark can be a comma; for example,
                    // 12.5 in such a locale becomes "12,50", which the CSV branch quotes.
                    String format = "%.2f";
                    if (chName.contains("Press")) {
                        if (prefManager.getSavedUnits() == ValueUnits.US) {
                            format = "%.4f";
                        } else {
                            format = "%.3f";
                        }
                    } else if (chName.contains("Water Level")) {
                        if (prefManager.getSavedUnits() == ValueUnits.US) {
                            format = "%.3f";
                        } else {
                            format = "%.4f";
                        }
                    } else if (chName.contains("Intensity")) {
                        format = "%.0f";
                    }

                    theObject = String.format(format, theDataPoint.getResult());
                    value = (String)theObject;

                    if (theFormat == Format.CSV && value.contains(",")) {
                        value = String.format("\"%s\"", value);
                    }

                    // The channel name is the map key, so it must match the export name in indexes
                    // for the value to appear.
                    key = chName;
                } else if (obj.getClass() == EventDataPoint.class) {
                    // Check if the object is an event data point
                    EventDataPoint theEventData = (EventDataPoint) obj;

                    if (theEventData.getEventSpecialValue() != null) {
                        value = theEventData.getEventSpecialValue();
                    } else if (theEventData.getEventName().equals(theContext.getString(R.string.event_chan1_clear)) ||
                            theEventData.getEventName().equals(theContext.getString(R.string.event_chan2_clear)) ||
                            theEventData.getEventName().equals(theContext.getString(R.string.event_chan3_clear)) ||
                            theEventData.getEventName().equals(theContext.getString(R.string.event_chan4_clear)) ||
                            theEventData.getEventName().equals(theContext.getString(R.string.event_host_cal)) ||
                            theEventData.getEventName().equals(theContext.getString(R.string.event_int_cal)) ||
                            theEventData.getEventName().equals(theContext.getString(R.string.event_reference_water_level)) ||
                            theEventData.getEventName().equals(theContext.getString(R.string.event_water_density)) ||
                            theEventData.getEventName().equals(theContext.getString(R.string.event_water_detect))) {

                        // Reference level uses grouping and sensor-unit decimals: 1234.5 gives
                        // "1,234.5000" for SI and "1,234.500" otherwise.
                        if (theEventData.getEventName().equals(theContext.getString(R.string.event_reference_water_level))) {
                            if (((SensorWaterDepth)sensorManager.getSensorByType(serialNumber, SensorType.WATER_DEPTH)).isReferenceWaterLevelUnitSI()) {
                                value = String.format("%,.4f", theEventData.getNumericValue());
                            } else {
                                value = String.format("%,.3f", theEventData.getNumericValue());
                            }
                        } else if (theEventData.getEventName().equals(theContext.getString(R.string.event_water_density))) {
                            // Zero density shows the derived-density text; a water-detect value of
                            // exactly 1.0 shows "in" and any other shows "out".
                            if (theEventData.getNumericValue() == 0.0) {
                                value = theContext.getString(R.string.water_density_temp);
                            } else {
                                value = String.format("%,.3f", theEventData.getNumericValue());
                            }
                        } else if (theEventData.getEventName().equals(theContext.getString(R.string.event_water_detect))) {
                            if (theEventData.getNumericValue() == 1.0) {
                                value = theContext.getString(R.string.water_event_in);
                            } else {
                                value = theContext.getString(R.string.water_event_out);
                            }
                        } else if (theEventData.getEventName().equals(theContext.getString(R.string.event_chan2_clear)) &&
                                modelValue == Model.MX2202) {
                            // The channel 2 alarm-clear value for Model.MX2202 has no decimals;
                            // other numeric events use two.
                            value = String.format("%.0f", theEventData.getNumericValue());
                        } else {
                            value = String.format("%.2f", theEventData.getNumericValue());
                        }
                    } else {
                        value = theContext.getString(R.string.event_logged);
                    }
                    // The event name is the key, matching the names recorded in indexes when the
                    // header was built.
                    key = theEventData.getEventName();
                }

                // value stays null only for an object of an unrecognised class, which then leaves
                // that key's placeholder in place.
                if (value != null) {
                    ((Map<String, String>) tempMap.get("Row")).put(key, value.toString());
                }
            }

            // Fields are emitted in header order from the row map, so every line has the same
            // number of fields as the header.
            for (String name : (List<String>) tempMap.get("Indexes")) {

                String valueString = null;
                Object value = ((Map<String, String>) tempMap.get("Row")).get(name);

                if (value.getClass() == String.class) {
                    valueString = (String)value;
                }

                // Quotes a comma-containing CSV value that is not already quoted, so a value
                // quoted in the DataPoint branch is not wrapped twice.
                if (valueString != null && theFormat == Format.CSV && valueString.contains(",") && !valueString.startsWith("\"")) {
                    valueString = String.format("\"%s\"", value);
                }
                tempString = tempString.concat(String.format("%s%s", valueString, separator));
            }

            tempString.substring(0, tempString.length() - 1);
            contentString.append(tempString);
            contentString.append("\r\n");

            // Same progress rule as the XLSX loop: report on stride multiples when the percentage
            // has not dropped, checking for cancel first.
            final double progress = (double)counter / dataSetRows.size();
            final int percentage = (int) Math.round(100 * progress);
            if (counter % modNumber == 0 && percentage >= progressPercentage) {
                if (isCancelled) {
                    return null;
                }

                progressPercentage = percentage;
                for (DataFileConversionListener listener : conversionProgressListeners.keySet()) {
                    listener.onConversionProgressUpdated(progressPercentage);
                }
            }

            counter++;
        }

        final String label = OnsetUtil.getFilename(properties);

        String fileExt = theContext.getString(R.string.empty);
        String dataDir = theContext.getString(R.string.empty);

        // The extension and subdirectory follow the format; TEXT output goes to "txts", CSV output
        // to "csvs".
        if (theFormat == Format.CSV) {
            fileExt = "csv";
            dataDir = "csvs";
        } else if (theFormat == Format.TEXT) {
            fileExt = "txt";
            dataDir = "txts";
        }

        // Colons are replaced in the whole name, so a time in readoutTime such as "10:15" becomes
        // "10_15".
        filename = String.format("%s %s.%s", label, readoutTime, fileExt).replace(":", "_");

        boolean success = true;
        try {
            File datafileDir = new File(theContext.getFilesDir(), dataDir);
            datafileDir.mkdir();
            File fileWithinMyDir = new File(datafileDir, filename);

            // The whole buffer is written in one call. Any IOException is printed and turned into
            // a null result.
            Files.write(contentString, fileWithinMyDir, Charsets.UTF_8);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            success = false;
        } catch (IOException e) {
            e.printStackTrace();
            success = false;
        }
        if (!success) {
            return null;
        }

        // A cancel seen after the write still returns null, although the file exists.
        if (isCancelled) {
            return null;
        }

        return filename;
    }

    public void subscribeToConversionProgress(DataFileConversionListener listener) {
        // Keys are compared by equality, so subscribing the same listener twice leaves one entry.
        conversionProgressListeners.put(listener, null);
    }

    public void unsubscribeFromConversionProgress(DataFileConversionListener listener) {
        // Removing a listener that was never added, or was already collected, has no effect.
        conversionProgressListeners.remove(listener);
    }

    /**
     * A channel counts as statistics when its name contains any of the four localized min, max,
     * average or standard deviation suffixes anywhere, not only at the end.
     */
    private boolean channelIsStats(ChannelData channel) {
        return (channel.getChannelName().contains(theContext.getString(R.string.suffix_min)) ||
                channel.getChannelName().contains(theContext.getString(R.string.suffix_max)) ||
                channel.getChannelName().contains(theContext.getString(R.string.suffix_avg)) ||
                channel.getChannelName().contains(theContext.getString(R.string.suffix_std_dev)));
    }

    /**
     * Writes one row per calibration reading: the mV reading, the pH reading and the temperature.
     * The temperature is stored in SI and converted to the saved unit system by the thermistor
     * sensor, so that sensor must exist for the serial number.
     */
    private void createCalibrationPointRow(
        PhCalibration.CalibrationReading calibrationReading, WorksheetBuilder detailsBuilder, String serialNumber) {

        final String mvUnit = theContext.getString(R.string.mv_unit);
        final String pHUnit = theContext.getString(R.string.ph_unit);
        final String tempUnit = theContext.getString(
                prefManager.getSavedUnits() == ValueUnits.SI
                        ? R.string.degress_C
                        : R.string.degress_F);
        // convertBetweenUnits converts from SI to the saved units; with SI saved the value passes
        // through in the same units.
        final float tempValue = sensorManager.getSensorByType(
                serialNumber, SensorType.THERMISTOR).convertBetweenUnits(
                        calibrationReading.getTempReading(), ValueUnits.SI, prefManager.getSavedUnits());

        RowBuilder calibrationPoint = detailsBuilder.newRow();
        calibrationPoint.skipCell().skipCell().newCell().setStringValue(theContext.getString(R.string.pH_calibration_point));
        calibrationPoint.newCell().setStringValue(theContext.getString(R.string.pH_calibration_point_format,
                calibrationReading.getmVReading(), mvUnit, calibrationReading.getpHReading(), pHUnit, tempValue, tempUnit));
    }
}
