/*
 * Builds an MX2201 readout with Readouts and parses it with ReadoutParser into LoggerData,
 * checking each temperature and each time. It then writes the same bytes to a .hobo file and has
 * DataFileConverter turn that file into CSV and XLSX files, checking their names and contents. The
 * expected temperatures come from celsius applied to RAW, and the expected times from CONFIGURED
 * plus one minute per sample. setUp pins the default time zone to UTC and selects SI units before
 * each test, and tearDown puts the zone back. A second test converts a readout that has no
 * records.
 */
package com.dalmetor.hobo.datafiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import com.dalmetor.hobo.DeviceLaunchPropertyManager;
import com.dalmetor.hobo.OnsetUtil;
import com.dalmetor.hobo.ValueUnits;
import com.dalmetor.hobo.commands.ChannelData;
import com.dalmetor.hobo.commands.ReadoutParser;
import com.dalmetor.hobo.device.sensors.DeviceSensorManager;
import com.dalmetor.hobo.settings.SharedPreferencesManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * An MX2201 readout (header plus three 12-bit temperature records) parses into the right values
 * and times, and converts to CSV and XLSX files holding them, under the names Format gives.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReadoutConversionTest {
    private static final String SERIAL = "20123456";
    private static final String MODEL = "MX2201";
    /**
     * Raw 12-bit readings. Through celsius, 1558 gives 1558 × 175.72 / 4096 − 46.85 ≈ 19.99 °C.
     */
    public static final int[] RAW = { 1558, 1600, 1650 };
    /**
     * Matches the configured-time tag that Readouts writes into the header (03:04:00, zone offset
     * 0), so it is the time of the first sample.
     */
    public static final DateTime CONFIGURED = new DateTime(2024, 1, 2, 3, 4, 0, DateTimeZone.UTC);

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Captured when the test object is built so tearDown can restore the JVM-wide default zone
     * that setUp changes.
     */
    private final TimeZone defaultZone = TimeZone.getDefault();
    private SharedPreferencesManager prefs;
    private DeviceSensorManager sensors;
    private DeviceLaunchPropertyManager props;
    private LoggerDataManager dataManager;

    @Before
    public void setUp() {
        // The expected CSV times are UTC wall times. Fixing the default zone keeps the result the
        // same on any machine running the test.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        prefs = new SharedPreferencesManager(PreferenceManager.getDefaultSharedPreferences(context), context,
                new File(context.getFilesDir(), "log.txt"), context.getFilesDir());
        // SI units keep the converted values in degrees Celsius, so they match celsius and the
        // "Temp (deg C)" column title.
        prefs.storeUnitsSelection(ValueUnits.SI);
        sensors = new DeviceSensorManager();
        props = new DeviceLaunchPropertyManager();
        dataManager = new LoggerDataManager(prefs);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(defaultZone);
    }

    public static double celsius(int raw) {
        return raw * 175.72 / 4096 - 46.85;
    }

    @Test
    public void readoutParsesAndConvertsToCsvAndXlsx() throws Exception {
        byte[] readout = readout();
        ReadoutParser parser = new ReadoutParser(readout, sensors, props, SERIAL, MODEL, prefs, null, dataManager, context);
        LoggerData data = parser.createRealDeviceData(MODEL);
        assertEquals(0, data.getParsingStatusCode());
        assertEquals(RAW.length, data.getSampleCount());
        ChannelData temperature = data.getChannels().get(0);
        assertEquals(RAW.length, temperature.getDataPoints().size());
        for (int i = 0; i < RAW.length; i++) {
            assertEquals(celsius(RAW[i]), temperature.getDataPoints().get(i).getResult(), 1e-9);
            // The header's 60-second interval puts sample i at CONFIGURED plus 60·i seconds, so
            // the third sample falls at 03:06:00.
            assertEquals(CONFIGURED.plusSeconds(60 * i).getMillis(), temperature.getDataPoints().get(i).getTime().getMillis());
        }

        DataFileLocator locator = new DataFileLocator(context, "datafiles", "csvs", "txts", "excels", "configs");
        File hoboFile = locator.getIOFile(new DataFile("Pond 2024-01-02.hobo"), Format.HOBO);
        // The converter reads the readout from this file, not from the bytes parsed above.
        Files.write(hoboFile.toPath(), readout);
        DataFileConverter converter = new DataFileConverter(props, sensors, context, prefs, null, dataManager);
        String readoutTime = "2024-01-02 03:07";
        // The expected names come from Format.getFileName, using the label from the launch
        // properties for SERIAL. This ties the converter's naming to Format rather than to a fixed
        // string.
        String label = OnsetUtil.getFilename(props.getLaunchProperties(SERIAL));

        String csvName = converter.convertFile(Format.CSV, hoboFile, readoutTime, SERIAL, MODEL);
        assertEquals(Format.CSV.getFileName(label, readoutTime), csvName);
        String csv = new String(Files.readAllBytes(locator.getIOFile(new DataFile(csvName), Format.CSV).toPath()),
                StandardCharsets.UTF_8);
        for (int i = 0; i < RAW.length; i++) {
            // For i = 0 the CSV must hold "2024-01-02 03:04:00,19.99": the time, a comma, then the
            // value at two decimals.
            String time = String.format("2024-01-02 03:%02d:00,", 4 + i);
            assertTrue(csv, csv.contains(time + String.format("%.2f", celsius(RAW[i]))));
        }

        String xlsxName = converter.convertFile(Format.XLSX, hoboFile, readoutTime, SERIAL, MODEL);
        assertEquals(Format.XLSX.getFileName(label, readoutTime), xlsxName);
        List<Double> values = new ArrayList<>();
        try (ZipFile zip = new ZipFile(locator.getIOFile(new DataFile(xlsxName), Format.XLSX))) {
            NodeList cells = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(zip.getInputStream(zip.getEntry("xl/worksheets/sheet1.xml"))).getElementsByTagName("c");
            for (int i = 0; i < cells.getLength(); i++) {
                Element cell = (Element) cells.item(i);
                // Only numeric cells of column C are collected. In SpreadsheetML a cell without a
                // t attribute holds a number, so text cells such as a title are skipped.
                if (cell.getAttribute("r").startsWith("C") && !cell.hasAttribute("t")) {
                    values.add(Double.parseDouble(cell.getTextContent()));
                }
            }
        }
        // Exactly three numbers in column C means that column holds the temperatures and nothing
        // else numeric.
        assertEquals(RAW.length, values.size());
        for (int i = 0; i < RAW.length; i++) {
            assertEquals(celsius(RAW[i]), values.get(i), 1e-9);
        }
    }

    @Test
    public void readoutBeforeTheFirstSampleConvertsToCsvAndXlsx() throws Exception {
        DataFileLocator locator = new DataFileLocator(context, "datafiles", "csvs", "txts", "excels", "configs");
        File hoboFile = locator.getIOFile(new DataFile("Pond 2024-01-02.hobo"), Format.HOBO);
        // With no raw values the file has header tags but no records, so each conversion must
        // still produce a file from the header alone.
        Files.write(hoboFile.toPath(), Readouts.temperature("Pond"));
        DataFileConverter converter = new DataFileConverter(props, sensors, context, prefs, null, dataManager);

        String csvName = converter.convertFile(Format.CSV, hoboFile, "2024-01-02 03:04", SERIAL, MODEL);
        assertNotNull(csvName);
        String csv = new String(Files.readAllBytes(locator.getIOFile(new DataFile(csvName), Format.CSV).toPath()),
                StandardCharsets.UTF_8);
        // Only header content can be checked here (the serial number and the quoted titles for the
        // UTC time and the °C column), since there are no data rows.
        assertTrue(csv, csv.contains("Serial Number: " + SERIAL) && csv.contains("\"Date Time, UTC\",\"Temp (deg C)\""));

        String xlsxName = converter.convertFile(Format.XLSX, hoboFile, "2024-01-02 03:04", SERIAL, MODEL);
        assertNotNull(xlsxName);
        assertTrue(locator.getIOFile(new DataFile(xlsxName), Format.XLSX).isFile());
    }

    /** The readout of the logger "Pond": three temperature records a minute apart. */
    public static byte[] readout() {
        return Readouts.temperature("Pond", RAW);
    }
}
