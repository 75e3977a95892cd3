package com.dalmetor.hobo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.inject.Inject;
import com.dalmetor.hobo.api.UploadState;
import com.dalmetor.hobo.datafiles.ReadoutMetaData;
import com.dalmetor.hobo.device.config.RemoteWaterSensorLoggerProperties;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import java8.util.Optional;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.PublishSubject;
import rx.subjects.Subject;

import static com.dalmetor.hobo.HoboSQLiteHelper.*;

/**
 * SQLiteReadoutStore keeps what is known about each readout file: its READOUTS row (keyed by the
 * .hobo file name), the mini graph row (keyed by the PNG file name) and, for MX2001 readouts, the
 * bottom sensor properties used at launch.
 */
public final class SQLiteReadoutStore implements ReadoutStore {

    private static final Logger LOG = LoggerFactory.getLogger(SQLiteReadoutStore.class);

    /**
     * Upload states that still wait for an upload: never tried, interrupted part way, or stopped
     * by bad credentials. Finished, Error (no retry) and GatewayLogger readouts are not pending.
     */
    private static final UploadState[] PENDING_STATES = {
            UploadState.UploadPending, UploadState.SelectingRange,
            UploadState.Transmitting, UploadState.AuthError };

    /**
     * Shared by every instance, because all of them write the same database: a screen hears about
     * changes made through another store (the upload job, another screen).
     */
    private static final Subject<Void, Void> MODIFIED = PublishSubject.<Void>create().toSerialized();

    private final HoboSQLiteHelper dbHelper;

    /**
     * Initializes the underlying SQLiteOpenHelper. The database opens on first use, and opens again
     * after close().
     */
    @Inject
    public SQLiteReadoutStore(Context context) {
        this.dbHelper = new HoboSQLiteHelper(context);
    }

    private SQLiteDatabase db() {
        // The helper keeps the open database and hands back the same one until close().
        return this.dbHelper.getWritableDatabase();
    }

    private void modified() {
        MODIFIED.onNext(null);
    }

    /**
     * Replaces the row of the same file, or adds one. An existing row is updated in place, so row
     * ids keep the order in which readouts were first saved.
     */
    @Override
    public void saveReadoutMetaData(ReadoutMetaData rmd) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put(READOUT_FILENAME, rmd.hoboFileName());
            values.put(READOUT_SERIAL, rmd.deviceSerialNumber());
            values.put(READOUT_TIME, rmd.readoutTime());
            values.put(READOUT_TITLE, rmd.readoutTitle());
            // The column is NOT NULL; an ungrouped readout has "".
            values.put(READOUT_GROUP, rmd.readoutGroup() == null ? "" : rmd.readoutGroup());
            values.put(READOUT_FAVORITE, rmd.favorite() ? 1 : 0);
            values.put(READOUT_MODEL, rmd.modelNumber());
            values.put(READOUT_UPLOAD_STATE, (rmd.uploadState() == null
                    ? UploadState.UploadPending : rmd.uploadState()).code());
            values.put(READOUT_UPLOAD_RESULT_CODE, rmd.uploadResultCode());
            values.put(READOUT_UPLOAD_IMMEDIATELY, rmd.uploadImmediately() ? 1 : 0);
            int updated = db.update(READOUTS, values, READOUT_FILENAME + " = ?",
                    new String[] { rmd.hoboFileName() });
            if (updated == 0) {
                db.insertOrThrow(READOUTS, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        modified();
    }

    /**
     * Callers pass the values in the column order of MINIGRAPHS: the PNG file name, the start and
     * end of the graphed range, the time zone of that range and the time zone of the readout time.
     * A second save for the same file replaces the first.
     */
    @Override
    public void saveMiniGraphReadout(String miniGraphFileName, String startRange, String endRange,
            String rangeTimeZone, String readoutTimeZone) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            db.delete(MINI_GRAPHS, MINI_GRAPH_FILENAME + " = ?", new String[] { miniGraphFileName });
            ContentValues values = new ContentValues();
            values.put(MINI_GRAPH_FILENAME, miniGraphFileName);
            // The columns are NOT NULL; a missing value is stored as "".
            values.put(MINI_GRAPH_START_RANGE, startRange == null ? "" : startRange);
            values.put(MINI_GRAPH_END_RANGE, endRange == null ? "" : endRange);
            values.put(MINI_GRAPH_RANGE_TIMEZONE, rangeTimeZone == null ? "" : rangeTimeZone);
            values.put(MINI_GRAPH_READOUT_TIMEZONE, readoutTimeZone == null ? "" : readoutTimeZone);
            db.insertOrThrow(MINI_GRAPHS, null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        modified();
    }

    /**
     * The file name of the readout of this serial that was saved last, or null when it has none.
     */
    @Override
    @SneakyThrows
    public String getMostRecentReadoutForSerial(String serialNumber) {
        String fileName = null;
        try (AutoCloseableCursor resultSet = AutoCloseableCursorFactory.create(db().query(
                READOUTS, new String[] { READOUT_FILENAME },
                READOUT_SERIAL + " = ?", new String[] { serialNumber },
                null, null, "rowid DESC", "1"))) {
            if (resultSet.moveToFirst()) {
                fileName = resultSet.getString(0);
            }
        }
        return fileName;
    }

    @Override
    public String getMiniGraphReadoutStartRange(String miniGraphID) {
        return getMiniGraphColumn(miniGraphID, MINI_GRAPH_START_RANGE);
    }

    @Override
    public String getMiniGraphRangeTimeZone(String miniGraphID) {
        return getMiniGraphColumn(miniGraphID, MINI_GRAPH_RANGE_TIMEZONE);
    }

    @Override
    public String getMiniGraphReadoutEndRange(String miniGraphID) {
        return getMiniGraphColumn(miniGraphID, MINI_GRAPH_END_RANGE);
    }

    @Override
    public String getMiniGraphReadoutTimeZone(String miniGraphID) {
        return getMiniGraphColumn(miniGraphID, MINI_GRAPH_READOUT_TIMEZONE);
    }

    /**
     * "" when the mini graph is unknown: callers test the time zones with isEmpty().
     */
    @SneakyThrows
    private String getMiniGraphColumn(String miniGraphID, String column) {
        String value = "";
        try (AutoCloseableCursor resultSet = AutoCloseableCursorFactory.create(db().query(
                MINI_GRAPHS, new String[] { column },
                MINI_GRAPH_FILENAME + " = ?", new String[] { miniGraphID },
                null, null, null))) {
            if (resultSet.moveToFirst() && !resultSet.isNull(0)) {
                value = resultSet.getString(0);
            }
        }
        return value;
    }

    @Override
    @SneakyThrows
    public Set<ReadoutMetaData> findPendingUploads() {
        StringBuilder selection = new StringBuilder(READOUT_UPLOAD_STATE + " IN (");
        String[] args = new String[PENDING_STATES.length];
        for (int i = 0; i < PENDING_STATES.length; i++) {
            selection.append(i == 0 ? "?" : ", ?");
            args[i] = String.valueOf(PENDING_STATES[i].code());
        }
        selection.append(")");
        Set<ReadoutMetaData> pending = new LinkedHashSet<>();
        try (AutoCloseableCursor resultSet = AutoCloseableCursorFactory.create(db().query(
                READOUTS, null, selection.toString(), args, null, null, "rowid"))) {
            for (resultSet.moveToFirst(); !resultSet.isAfterLast(); resultSet.moveToNext()) {
                pending.add(readMetaData(resultSet));
            }
        }
        return pending;
    }

    @Override
    public int deleteMiniGraph(String mini_graph_id) {
        int numberDeleted = db().delete(MINI_GRAPHS, MINI_GRAPH_FILENAME + " = ?",
                new String[] { mini_graph_id });
        LOG.debug("Removed {} mini graph rows.", numberDeleted);
        modified();
        return numberDeleted;
    }

    /**
     * Deletes the readout's row and its bottom sensor properties; returns the number of READOUTS
     * rows removed.
     */
    @Override
    public int deleteReadout(String readout_id) {
        SQLiteDatabase db = db();
        int numberDeleted;
        db.beginTransaction();
        try {
            numberDeleted = db.delete(READOUTS, READOUT_FILENAME + " = ?", new String[] { readout_id });
            db.delete(MX2001_LOGGER_READOUT, READOUT_MX2001_FILENAME + " = ?", new String[] { readout_id });
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        LOG.debug("Removed {} readout rows.", numberDeleted);
        modified();
        return numberDeleted;
    }

    @Override
    @SneakyThrows
    public Optional<ReadoutMetaData> findReadoutMetaData(String id) {
        try (AutoCloseableCursor resultSet = AutoCloseableCursorFactory.create(db().query(
                READOUTS, null, READOUT_FILENAME + " = ?", new String[] { id },
                null, null, null))) {
            return resultSet.moveToFirst()
                    ? Optional.of(readMetaData(resultSet))
                    : Optional.<ReadoutMetaData>empty();
        }
    }

    private ReadoutMetaData readMetaData(Cursor resultSet) {
        return new ReadoutMetaData(
                resultSet.getString(resultSet.getColumnIndex(READOUT_FILENAME)),
                resultSet.getString(resultSet.getColumnIndex(READOUT_SERIAL)),
                resultSet.getString(resultSet.getColumnIndex(READOUT_TIME)),
                resultSet.getString(resultSet.getColumnIndex(READOUT_TITLE)),
                resultSet.getString(resultSet.getColumnIndex(READOUT_GROUP)),
                resultSet.getInt(resultSet.getColumnIndex(READOUT_FAVORITE)) != 0,
                resultSet.getString(resultSet.getColumnIndex(READOUT_MODEL)),
                UploadState.getFromCode(resultSet.getInt(resultSet.getColumnIndex(READOUT_UPLOAD_STATE))),
                resultSet.getInt(resultSet.getColumnIndex(READOUT_UPLOAD_RESULT_CODE)),
                resultSet.getInt(resultSet.getColumnIndex(READOUT_UPLOAD_IMMEDIATELY)) != 0);
    }

    /**
     * Null when the readout has no stored properties.
     */
    @Override
    @SneakyThrows
    public RemoteWaterSensorLoggerProperties getReadoutBottomSensorProperties(String id) {
        RemoteWaterSensorLoggerProperties properties = null;
        try (AutoCloseableCursor resultSet = AutoCloseableCursorFactory.create(db().query(
                MX2001_LOGGER_READOUT, null, READOUT_MX2001_FILENAME + " = ?", new String[] { id },
                null, null, null))) {
            if (resultSet.moveToFirst()) {
                properties = new RemoteWaterSensorLoggerProperties();
                properties.setModelNumber(resultSet.getShort(resultSet.getColumnIndex(READOUT_BOTTOM_SENSOR_MODEL)));
                properties.setSerialNumber(resultSet.getInt(resultSet.getColumnIndex(READOUT_SENSOR_SERIAL)));
                properties.setFirmwareRevision(resultSet.getShort(resultSet.getColumnIndex(READOUT_SENSOR_FIRMWARE)));
                properties.setCalibrationTime(resultSet.getInt(resultSet.getColumnIndex(READOUT_SENSOR_CALIBRATION_DATE)));
                String[] columns = coefficientColumns();
                float[] coefficients = new float[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    coefficients[i] = resultSet.getFloat(resultSet.getColumnIndex(columns[i]));
                }
                properties.setPressureCoefficients(coefficients);
            }
        }
        return properties;
    }

    /**
     * Replaces any properties stored for the readout. Missing coefficients are stored as 0.
     */
    @Override
    public void recordReadoutBottomSensorProperties(String id, RemoteWaterSensorLoggerProperties properties) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            db.delete(MX2001_LOGGER_READOUT, READOUT_MX2001_FILENAME + " = ?", new String[] { id });
            ContentValues values = new ContentValues();
            values.put(READOUT_MX2001_FILENAME, id);
            values.put(READOUT_BOTTOM_SENSOR_MODEL, properties.getModelNumber());
            values.put(READOUT_SENSOR_SERIAL, properties.getSerialNumber());
            values.put(READOUT_SENSOR_FIRMWARE, properties.getFirmwareRevision());
            values.put(READOUT_SENSOR_CALIBRATION_DATE, properties.getCalibrationTime());
            float[] coefficients = properties.getPressureCoefficients();
            String[] columns = coefficientColumns();
            for (int i = 0; i < columns.length; i++) {
                values.put(columns[i], coefficients != null && coefficients.length > i ? coefficients[i] : 0f);
            }
            db.insertOrThrow(MX2001_LOGGER_READOUT, null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        modified();
    }

    private static String[] coefficientColumns() {
        return new String[] {
                READOUT_BOTTOM_SENSOR_COEFFICIENT_ONE, READOUT_BOTTOM_SENSOR_COEFFICIENT_TWO,
                READOUT_BOTTOM_SENSOR_COEFFICIENT_THREE, READOUT_BOTTOM_SENSOR_COEFFICIENT_FOUR,
                READOUT_BOTTOM_SENSOR_COEFFICIENT_FIVE, READOUT_BOTTOM_SENSOR_COEFFICIENT_SIX };
    }

    @Override
    public void removeReadoutBottomSensorProperties(String id) {
        int numberDeleted = db().delete(MX2001_LOGGER_READOUT, READOUT_MX2001_FILENAME + " = ?",
                new String[] { id });
        LOG.debug("Removed {} readout bottom sensor rows.", numberDeleted);
        modified();
    }

    /**
     * File names of the readouts marked favorite, in the order they were first saved.
     */
    @Override
    @SneakyThrows
    public List<String> getAllFavorites() {
        List<String> favorites = new ArrayList<>();
        try (AutoCloseableCursor resultSet = AutoCloseableCursorFactory.create(db().query(
                READOUTS, new String[] { READOUT_FILENAME },
                READOUT_FAVORITE + " = ?", new String[] { "1" },
                null, null, "rowid"))) {
            for (resultSet.moveToFirst(); !resultSet.isAfterLast(); resultSet.moveToNext()) {
                favorites.add(resultSet.getString(0));
            }
        }
        return favorites;
    }

    /**
     * Readouts of the group become ungrouped (""), as devices do in SQLiteDeviceStore.
     */
    @Override
    public void removeGroup(String group) {
        ContentValues values = new ContentValues();
        values.put(READOUT_GROUP, "");
        db().update(READOUTS, values, READOUT_GROUP + " = ?", new String[] { group });
        modified();
    }

    /**
     * Emits on the main thread after each change through any store; the subscribers refresh
     * lists.
     */
    @Override
    public Observable<Void> readoutModified() {
        return MODIFIED.asObservable().onBackpressureLatest().observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Closes the connection; the next call opens it again.
     */
    @Override
    public void close() {
        this.dbHelper.close();
    }
}
