package com.dalmetor.hobo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * A class to help get access to HoboMobile's sqlite database.
 * </p>
 */
public class HoboSQLiteHelper extends SQLiteOpenHelper {
	
	protected static final Logger LOG = LoggerFactory.getLogger(HoboSQLiteHelper.class);

	/** The devices table. */
	public static final String DEVICES = "DEVICES";
	
	/** The contents of the persisted details table. */
	public static final String PERSISTED_DETAILS = "DETAILS";
	
	/** The readouts table. */
	public static final String READOUTS = "READOUTS";
	/** The groups table. */
	public static final String GROUPS = "GROUPS";
	
	/** The mini graphs table. */
	public static final String MINI_GRAPHS = "MINIGRAPHS";
	
	/** The MX2001 logger table */
	public static final String MX2001_LOGGER = "MX2001_LOGGER";
	
	/** The LAUNCHED MX2001 logger table */
	public static final String LAUNCHED_MX2001_LOGGER = "LAUNCHED_MX2001_LOGGER";

	/** The MX2001 Logger Serial column for logger table */
	public static final String MX2001_LOGGER_SERIAL = "device_serial";

	/** The backup header column of the MX2001 logger table */
	public static final String MX2001_LOGGER_BACKUP_HEADER = "backup_header";

	/** The MX2001 Logger Serial column for the launched logger table */
	public static final String LAUNCHED_MX2001_LOGGER_SERIAL = "launched_device_serial";
	
	/** The MX2001 Logger Readout Table **/
	public static final String MX2001_LOGGER_READOUT = "MX2001_LOGGER_READOUT";
	
	/** The readout filename column of the MX2001 logger readout table */
	public static final String READOUT_MX2001_FILENAME = "readout_mx2001_filename";

	/* The following are the bottom sensor columns of the MX2001 logger, launched logger and readout tables. */
	
	/* sensor model */
	public static final String BOTTOM_SENSOR_MODEL = "bottom_sensor_model";
	public static final String LAUNCHED_BOTTOM_SENSOR_MODEL = "launched_bottom_sensor_model";
	public static final String READOUT_BOTTOM_SENSOR_MODEL = "readout_bottom_sensor_model";
	/* sensor serial */
	public static final String BOTTOM_SENSOR_SERIAL = "bottom_sensor_serial";
	public static final String LAUNCHED_BOTTOM_SENSOR_SERIAL = "launched_bottom_sensor_serial";
	public static final String READOUT_SENSOR_SERIAL = "readout_bottom_sensor_serial";
	/* sensor firmware version */
	public static final String BOTTOM_SENSOR_FIRMWARE = "bottom_sensor_firmware";
	public static final String LAUNCHED_BOTTOM_SENSOR_FIRMWARE = "launched_bottom_sensor_firmware";
	public static final String READOUT_SENSOR_FIRMWARE = "readout_bottom_sensor_firmware";
	/* sensor calibration date */
	public static final String BOTTOM_SENSOR_CALIBRATION_DATE = "calibration_date";
	public static final String LAUNCHED_BOTTOM_SENSOR_CALIBRATION_DATE = "launched_calibration_date";
	public static final String READOUT_SENSOR_CALIBRATION_DATE = "readout_calibration_date";
	/* sensor coefficients */
	public static final String BOTTOM_SENSOR_COEFFICIENT_ONE = "coefficient_one";
	public static final String LAUNCHED_BOTTOM_SENSOR_COEFFICIENT_ONE = "launched_coefficient_one";
	public static final String READOUT_BOTTOM_SENSOR_COEFFICIENT_ONE = "readout_coefficient_one";
	public static final String BOTTOM_SENSOR_COEFFICIENT_TWO = "coefficient_two";
	public static final String LAUNCHED_BOTTOM_SENSOR_COEFFICIENT_TWO = "launched_coefficient_two";
	public static final String READOUT_BOTTOM_SENSOR_COEFFICIENT_TWO = "readout_coefficient_two";
	public static final String BOTTOM_SENSOR_COEFFICIENT_THREE = "coefficient_three";
	public static final String LAUNCHED_BOTTOM_SENSOR_COEFFICIENT_THREE = "launched_coefficient_three";
	public static final String READOUT_BOTTOM_SENSOR_COEFFICIENT_THREE = "readout_coefficient_three";
	public static final String BOTTOM_SENSOR_COEFFICIENT_FOUR = "coefficient_four";
	public static final String LAUNCHED_BOTTOM_SENSOR_COEFFICIENT_FOUR = "launched_coefficient_four";
	public static final String READOUT_BOTTOM_SENSOR_COEFFICIENT_FOUR = "readout_coefficient_four";
	public static final String BOTTOM_SENSOR_COEFFICIENT_FIVE = "coefficient_five";
	public static final String LAUNCHED_BOTTOM_SENSOR_COEFFICIENT_FIVE = "launched_coefficient_five";
	public static final String READOUT_BOTTOM_SENSOR_COEFFICIENT_FIVE = "readout_coefficient_five";
	public static final String BOTTOM_SENSOR_COEFFICIENT_SIX = "coefficient_six";
	public static final String LAUNCHED_BOTTOM_SENSOR_COEFFICIENT_SIX = "launched_coefficient_six";
	public static final String READOUT_BOTTOM_SENSOR_COEFFICIENT_SIX = "readout_coefficient_six";

	/** The "name" column of the groups table. */
	public static final String GROUP_NAME = "group_name";
	
	/** The "filename" column of the mini graph table. */
	public static final String MINI_GRAPH_FILENAME = "mini_graph_filename";
	/** The "start range" column of the mini graph table. */
	public static final String MINI_GRAPH_START_RANGE = "mini_graph_start_range";
	/** The "end range" column of the mini graph table */
	public static final String MINI_GRAPH_END_RANGE = "mini_graph_end_range";
	/** The "start and end range" timezone column of the mini graph table */
	public static final String MINI_GRAPH_RANGE_TIMEZONE = "mini_graph_range_timezone";
	/** The "readout" timezone column of the mini graph table */
	public static final String MINI_GRAPH_READOUT_TIMEZONE = "mini_graph_readout_timezone";
	
	/** The "filename" column of the readouts table. */
	public static final String READOUT_FILENAME = "hobo_filename";
	/** The "Serial #" column of the devices and readouts table. */
	public static final String READOUT_SERIAL = "device_serial";
	/** The "Date/Time" column of the readouts table. */
	public static final String READOUT_TIME = "readout_time";
	/** The "Title" column of the readouts table. */
	public static final String READOUT_TITLE = "readout_title";
	/** The "Group" column of the readouts table. */
	public static final String READOUT_GROUP = "readout_group";
	/** The "Favorite" column of the readouts table. */
	public static final String READOUT_FAVORITE = "readout_favorite";
	/** The extended device model column of the readout table */
	public static final String READOUT_MODEL = "readout_model";
	/** The upload status column of the readouts table */
	public static final String READOUT_UPLOAD_STATE = "readout_upload_state";
	/** The upload result code column of the readouts table */
	public static final String READOUT_UPLOAD_RESULT_CODE = "readout_upload_result_code";
	/** The "upload immediately" column of the readouts table. */
	public static final String READOUT_UPLOAD_IMMEDIATELY = "readout_upload_immediately";

	/** The "address" column of the devices table. */
	public static final String DEVICES_ADDRESS = "device_address";
	/** The "name" column of the devices table. */
	public static final String DEVICES_NAME = "device_name";
	/** The state column of the devices table. */
	public static final String DEVICES_STATE = "device_state";
	/** The "Last Connection" column of the devices table. */
	public static final String DEVICES_DATE = "device_date";
	/** The "Serial #" column of the devices table. */
	public static final String DEVICES_SERIAL = "device_serial";
	/** The "Model" column of the devices table. */
	public static final String DEVICES_MODEL = "device_model";
	/** The extended device status column of the devices table. */
	public static final String DEVICES_STATUS = "device_status";
	/** The "Favorite" column of the devices table. */
	public static final String DEVICES_FAVORITE = "device_favorite";
	/** The group column of the devices table. */
	public static final String DEVICES_GROUP = "device_group";
	/** The "Password" column of the devices table. */
	public static final String DEVICES_PASSKEY = "device_passkey";
	/** The lock column of the devices table. */
	public static final String DEVICES_LOCK = "device_lock";
	/** The DFU column of the devices table. */
	public static final String DEVICES_DFU = "device_dfu";
	/** The battery column of the devices table. */
	public static final String DEVICES_BATTERY = "device_battery";
	/** The temperature column of the devices table. */
	public static final String DEVICES_TEMPERATURE = "device_temperature";
	/** The humidity column of the devices table. */
	public static final String DEVICES_HUMIDITY = "device_humidity";

	/** The device in the persisted device details table. */
	public static final String DETAILS_SERIAL    = "details_serial";
	/** The label for the device in the persisted device details table. */
	public static final String DETAILS_LABEL     = "details_label";
	/** Whether the device has connected. */
	public static final String DETAILS_CONNECTED = "details_has_connected";
	/** The latitude from where the device was read out. */
	public static final String DETAILS_LOC_LAT   = "details_location_latitude";
	/** The longitude from where the device was read out. */
	public static final String DETAILS_LOC_LONG  = "details_location_longitude";
	/** The most recent firmware version of the device. */
	public static final String DETAILS_FIRMWARE  = "details_firmware";
	/** The last connection of the device */
	public static final String DETAILS_LAST_CONNECT = "details_last_connect";

	/** The database name. */
	private static final String DB_NAME = "HOBOmobile.db";
	/** The database schema version. */
	private static final int DB_VERSION = 16;

	/** The SQL for the CREATE TABLE statement for the HOBO Device table. */
	private static final String CREATE_DEVICE_TABLE = "CREATE TABLE IF NOT EXISTS "
		+ DEVICES
		+ " (" + DEVICES_ADDRESS + " TEXT NOT NULL, "
		+ DEVICES_NAME + " TEXT NOT NULL, " + DEVICES_STATE + " TEXT NOT NULL, "
		+ DEVICES_DATE + " TEXT NOT NULL, " + DEVICES_SERIAL + " TEXT NOT NULL PRIMARY KEY, "
		+ DEVICES_MODEL + " TEXT NOT NULL, " + DEVICES_STATUS + " INTEGER NOT NULL DEFAULT 0, "
		+ DEVICES_FAVORITE + " INTEGER NOT NULL DEFAULT 0, "
		+ DEVICES_GROUP + " TEXT NOT NULL, "
		+ DEVICES_PASSKEY + " TEXT, "
		+ DEVICES_LOCK + " INTEGER, "
		+ DEVICES_DFU + " INTEGER, "
		+ DEVICES_BATTERY + " INTEGER, "
		+ DEVICES_TEMPERATURE + " REAL, "
		+ DEVICES_HUMIDITY + " REAL"
		+ ");";
	
	/** The SQL for the CREATE TABLE statement for persisted device details table. */
	private static final String CREATE_PERSISTED_DETAILS_TABLE = "CREATE TABLE IF NOT EXISTS "
		+ PERSISTED_DETAILS
		+ " (" + DETAILS_SERIAL + " TEXT NOT NULL PRIMARY KEY, "
		+ DETAILS_LABEL + " TEXT NOT NULL, "
		+ DETAILS_CONNECTED + "  INTEGER NOT NULL DEFAULT 0, "
		+ DETAILS_LOC_LAT + " REAL NOT NULL, " + DETAILS_LOC_LONG + " REAL NOT NULL, "
		+ DETAILS_FIRMWARE + " TEXT NOT NULL, " + DETAILS_LAST_CONNECT + " TEXT);";
	
	/** SQL create MX2001 logger readout table */
	private static final String CREATE_MX2001_READOUT_TABLE = "CREATE TABLE IF NOT EXISTS "
		+ MX2001_LOGGER_READOUT
		+ " (" + READOUT_MX2001_FILENAME + " TEXT NOT NULL, "
		+ READOUT_BOTTOM_SENSOR_MODEL + " INTEGER NOT NULL DEFAULT 0, "
		+ READOUT_SENSOR_SERIAL + " INTEGER NOT NULL DEFAULT 0, "
		+ READOUT_SENSOR_FIRMWARE + " INTEGER NOT NULL DEFAULT 0, "
		+ READOUT_SENSOR_CALIBRATION_DATE + " INTEGER NOT NULL DEFAULT 0,"
		+ READOUT_BOTTOM_SENSOR_COEFFICIENT_ONE + " REAL NOT NULL DEFAULT 0, "
		+ READOUT_BOTTOM_SENSOR_COEFFICIENT_TWO + " REAL NOT NULL DEFAULT 0, "
		+ READOUT_BOTTOM_SENSOR_COEFFICIENT_THREE + " REAL NOT NULL DEFAULT 0, "
		+ READOUT_BOTTOM_SENSOR_COEFFICIENT_FOUR + " REAL NOT NULL DEFAULT 0, "
		+ READOUT_BOTTOM_SENSOR_COEFFICIENT_FIVE + " REAL NOT NULL DEFAULT 0, "
		+ READOUT_BOTTOM_SENSOR_COEFFICIENT_SIX + " REAL NOT NULL DEFAULT 0);";
	
	/** SQL create MX2001 logger table */
	private static final String CREATE_BOTTOM_SENSOR_TABLE = "CREATE TABLE IF NOT EXISTS "
		+ MX2001_LOGGER
		+ " (" + MX2001_LOGGER_SERIAL + " TEXT NOT NULL PRIMARY KEY, "
		+ BOTTOM_SENSOR_MODEL + " INTEGER NOT NULL DEFAULT 0, "
		+ BOTTOM_SENSOR_SERIAL + " INTEGER NOT NULL DEFAULT 0, "
		+ BOTTOM_SENSOR_FIRMWARE + " INTEGER NOT NULL DEFAULT 0, "
		+ BOTTOM_SENSOR_CALIBRATION_DATE + " INTEGER NOT NULL DEFAULT 0, "
		+ BOTTOM_SENSOR_COEFFICIENT_ONE + " REAL NOT NULL DEFAULT 0, "
		+ BOTTOM_SENSOR_COEFFICIENT_TWO + " REAL NOT NULL DEFAULT 0, "
		+ BOTTOM_SENSOR_COEFFICIENT_THREE + " REAL NOT NULL DEFAULT 0, "
		+ BOTTOM_SENSOR_COEFFICIENT_FOUR + " REAL NOT NULL DEFAULT 0, "
		+ BOTTOM_SENSOR_COEFFICIENT_FIVE + " REAL NOT NULL DEFAULT 0, "
		+ BOTTOM_SENSOR_COEFFICIENT_SIX + " REAL NOT NULL DEFAULT 0, "
		+ MX2001_LOGGER_BACKUP_HEADER + " TEXT);";
	
	/** SQL create LAUNCHED MX2001 logger table */
	private static final String CREATE_LAUNCHED_BOTTOM_SENSOR_TABLE = "CREATE TABLE IF NOT EXISTS "
		+ LAUNCHED_MX2001_LOGGER
		+ " (" + LAUNCHED_MX2001_LOGGER_SERIAL + " TEXT NOT NULL PRIMARY KEY, "
		+ LAUNCHED_BOTTOM_SENSOR_MODEL + " INTEGER NOT NULL DEFAULT 0, "
		+ LAUNCHED_BOTTOM_SENSOR_SERIAL + " INTEGER NOT NULL DEFAULT 0, "
		+ LAUNCHED_BOTTOM_SENSOR_FIRMWARE + " INTEGER NOT NULL DEFAULT 0, "
		+ LAUNCHED_BOTTOM_SENSOR_CALIBRATION_DATE + " INTEGER NOT NULL DEFAULT 0, "
		+ LAUNCHED_BOTTOM_SENSOR_COEFFICIENT_ONE + " REAL NOT NULL DEFAULT 0, "
		+ LAUNCHED_BOTTOM_SENSOR_COEFFICIENT_TWO + " REAL NOT NULL DEFAULT 0, "
		+ LAUNCHED_BOTTOM_SENSOR_COEFFICIENT_THREE + " REAL NOT NULL DEFAULT 0, "
		+ LAUNCHED_BOTTOM_SENSOR_COEFFICIENT_FOUR + " REAL NOT NULL DEFAULT 0, "
		+ LAUNCHED_BOTTOM_SENSOR_COEFFICIENT_FIVE + " REAL NOT NULL DEFAULT 0, "
		+ LAUNCHED_BOTTOM_SENSOR_COEFFICIENT_SIX + " REAL NOT NULL DEFAULT 0);";

	/**
	 * Default constructor.
	 */
	public HoboSQLiteHelper(final Context context) {

		// Raising DB_VERSION makes the next open call onUpgrade with the stored version as
		// oldVersion. Passing null selects the default cursor factory.
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onConfigure(final SQLiteDatabase database) {

		// onConfigure runs before onCreate and onUpgrade and outside any transaction. The foreign
		// key setting can only be changed there; inside a transaction it cannot.
		database.setForeignKeyConstraintsEnabled(true);
	}

	@Override
	public void onCreate(final SQLiteDatabase database) {

		// Every statement uses CREATE TABLE IF NOT EXISTS, so onUpgrade can call this method at
		// its end. New tables are added and existing ones are left untouched.
		database.execSQL(CREATE_DEVICE_TABLE);
		database.execSQL(CREATE_PERSISTED_DETAILS_TABLE);
		database.execSQL(CREATE_GROUP_TABLE);
		database.execSQL(CREATE_READOUTS_TABLE);
		database.execSQL(CREATE_MINI_GRAPH_TABLE);
		database.execSQL(CREATE_BOTTOM_SENSOR_TABLE);
		database.execSQL(CREATE_LAUNCHED_BOTTOM_SENSOR_TABLE);
		database.execSQL(CREATE_MX2001_READOUT_TABLE);
	}
	
	@Override
	public void onUpgrade(final SQLiteDatabase database, final int oldVersion, final int newVersion) {
		
		// This block runs on every upgrade, whatever the two versions are. Each step first probes
		// for its column or table, so on a schema that already has them nothing changes. It
		// expects DETAILS, READOUTS and MINIGRAPHS to exist, since rawQuery on a missing table
		// throws.
		if (newVersion > oldVersion) {
			LOG.info("Detected older DB version, upgrading existing DB.");
			// LIMIT 0,1 reads at most one row. The cursor still reports the table's column names
			// when the table is empty, which is all the probe needs.
			final String details = "SELECT * FROM DETAILS LIMIT 0,1";
			final Cursor cursor1 = database.rawQuery(details, null);
			// getColumnIndex returns -1 for a column the result does not contain.
			final int columnIndex1 = cursor1.getColumnIndex("details_last_connect");
			cursor1.close();
			if (columnIndex1 < 0) {
				LOG.info("New column {} doesn't exist; adding column to the db", "details_last_connect");
				database.execSQL("ALTER TABLE DETAILS ADD COLUMN details_last_connect TEXT");
			}

			final String readouts = "SELECT * FROM READOUTS LIMIT 0,1";
			final Cursor cursor2 = database.rawQuery(readouts, null);
			final int columnIndex2 = cursor2.getColumnIndex("readout_model");
			cursor2.close();
			if (columnIndex2 < 0) {
				LOG.info("New column {} doesn't exist; adding column to the db", "readout_model");
				database.execSQL("ALTER TABLE READOUTS ADD COLUMN readout_model TEXT");
			}
			/* Checking if a table exist first before renaming it */
			final Cursor cursor3 = database.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = 'BOTTOMSENSOR'", null);
			// After a rename, the CREATE TABLE IF NOT EXISTS in onCreate leaves MX2001_LOGGER as
			// it is. That is why backup_header has to be added here to match
			// CREATE_BOTTOM_SENSOR_TABLE.
			if ((cursor3 != null) && (cursor3.getCount() > 0)) {
				LOG.info("Table BOTTOMSENSOR being renamed to {}", MX2001_LOGGER);
				database.execSQL("ALTER TABLE BOTTOMSENSOR RENAME TO " + MX2001_LOGGER);
				database.execSQL("ALTER TABLE " + MX2001_LOGGER + " ADD COLUMN " + MX2001_LOGGER_BACKUP_HEADER + " TEXT");
			}
			if (cursor3 != null) {
				cursor3.close();
			}

			final String minigraphs = "SELECT * FROM MINIGRAPHS LIMIT 0,1";
			final Cursor cursor4 = database.rawQuery(minigraphs, null);
			final int columnIndex4 = cursor4.getColumnIndex("mini_graph_range_timezone");
			cursor4.close();
			// Both timezone columns are added together and only the range column is probed. A
			// table that already has only the range column is left without the readout column.
			if (columnIndex4 < 0) {
				LOG.info("New column {} doesn't exist; adding column to the db", "mini_graph_range_timezone");
				database.execSQL("ALTER TABLE MINIGRAPHS ADD COLUMN mini_graph_range_timezone TEXT");
				database.execSQL("ALTER TABLE MINIGRAPHS ADD COLUMN mini_graph_readout_timezone TEXT");
			}
		}

		// This code handles migration from version 13 or earlier to version 14 or newer.
		if (newVersion >= 14 && oldVersion <= 13) {
			LOG.debug("Identified update from 13 or earlier to 14 or newer.");
			// This runs after the first block has added readout_model. The backup reads that
			// column by name, and getColumnIndex would give -1 if it were missing.
			recreateReadoutsTable(database);
		}
		
		// This code handles migration from version 14 or earlier to version 15 or newer.
		if (newVersion >= 15 && oldVersion <= 14) {
			final String readouts = "SELECT * FROM DEVICES LIMIT 0,1";
			final Cursor cursor = database.rawQuery(readouts, null);
			final int columnIndex = cursor.getColumnIndex("device_dfu");
			cursor.close();
			if (columnIndex < 0) {
				LOG.info("New column {} doesn't exist; adding column to the db", "device_dfu");
				// SQLite only accepts ADD COLUMN with NOT NULL when a non-null default is given,
				// and existing rows get 0. When the upgrade also reaches 16, the rebuild replaces
				// DEVICES with CREATE_DEVICE_TABLE, where device_dfu is a nullable INTEGER.
				database.execSQL("ALTER TABLE DEVICES ADD COLUMN device_dfu INTEGER NOT NULL DEFAULT 0");
			}
		}
		
		// This code handles migration from version 15 or earlier to version 16 or newer.
		if (newVersion >= 16 && oldVersion <= 15) {
			LOG.debug("Identified update from 15 or earlier to 16 or newer.");
			// This runs after the version 15 block, so device_dfu exists in DEVICES by the time
			// the rows are copied.
			updateDeviceStatus(database);
		}
			
		// this creates any tables that do not exist yet.
		onCreate(database);
	}

	/**
	 * Rebuilds DEVICES so the status column changes from text to an integer code while every other
	 * column keeps its value.
	 */
	private void updateDeviceStatus(final SQLiteDatabase database) {
		LOG.debug("Saving current status strings");
		// Every step of the rebuild runs in its own transaction and commits on its own. A failure
		// between steps leaves the earlier steps applied.
		database.beginTransaction();
		// A TEMPORARY table is visible only to this connection and is discarded when the
		// connection closes.
		database.execSQL("CREATE TEMPORARY TABLE devices_backup ("
				+ DEVICES_ADDRESS + " TEXT NOT NULL, "
				+ DEVICES_NAME + " TEXT NOT NULL, " + DEVICES_STATE + " TEXT NOT NULL, "
				+ DEVICES_DATE + " TEXT NOT NULL, " + DEVICES_SERIAL + " TEXT NOT NULL PRIMARY KEY, "
				+ DEVICES_MODEL + " TEXT NOT NULL, " + DEVICES_STATUS + " TEXT NOT NULL, "
				+ DEVICES_FAVORITE + " INTEGER NOT NULL DEFAULT 0, "
				+ DEVICES_GROUP + " TEXT NOT NULL, "
				+ DEVICES_PASSKEY + " TEXT, "
				+ DEVICES_LOCK + " INTEGER, "
				+ DEVICES_DFU + " INTEGER, "
				+ DEVICES_BATTERY + " INTEGER, "
				+ DEVICES_TEMPERATURE + " REAL, "
				+ DEVICES_HUMIDITY + " REAL"
			+ ");");
		database.setTransactionSuccessful();
		database.endTransaction();
		
		LOG.debug("Temporary table created.");
		database.beginTransaction();
		try {
			// getInt and getDouble read NULL as 0 and 0.0. Lock, battery, temperature and humidity
			// are therefore checked with getString first and a NULL stays NULL; a NULL dfu comes
			// back as 0 after the round trip, and a NULL passkey stays NULL through getString.
			final AutoCloseableCursor cursor = AutoCloseableCursorFactory.create(database.query(DEVICES, null, null, null, null, null, null));
			try {
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
					final ContentValues values = new ContentValues();
					values.put(DEVICES_ADDRESS, cursor.getString(cursor.getColumnIndex(DEVICES_ADDRESS)));
					values.put(DEVICES_NAME, cursor.getString(cursor.getColumnIndex(DEVICES_NAME)));
					values.put(DEVICES_STATE, cursor.getString(cursor.getColumnIndex(DEVICES_STATE)));
					values.put(DEVICES_DATE, cursor.getString(cursor.getColumnIndex(DEVICES_DATE)));
					values.put(DEVICES_SERIAL, cursor.getString(cursor.getColumnIndex(DEVICES_SERIAL)));
					values.put(DEVICES_MODEL, cursor.getString(cursor.getColumnIndex(DEVICES_MODEL)));
					// Old DEVICES rows held the status as text, which is why devices_backup
					// declares this column TEXT NOT NULL. The text is only converted when rows are
					// copied back into the new table.
					values.put(DEVICES_STATUS, cursor.getString(cursor.getColumnIndex(DEVICES_STATUS)));
					values.put(DEVICES_FAVORITE, cursor.getInt(cursor.getColumnIndex(DEVICES_FAVORITE)));
					values.put(DEVICES_GROUP, cursor.getString(cursor.getColumnIndex(DEVICES_GROUP)));
					values.put(DEVICES_PASSKEY, cursor.getString(cursor.getColumnIndex(DEVICES_PASSKEY)));
					values.put(DEVICES_LOCK, cursor.getString(cursor.getColumnIndex(DEVICES_LOCK)) == null ? null : cursor.getInt(cursor.getColumnIndex(DEVICES_LOCK)));
					values.put(DEVICES_DFU, cursor.getInt(cursor.getColumnIndex(DEVICES_DFU)));
					values.put(DEVICES_BATTERY, cursor.getString(cursor.getColumnIndex(DEVICES_BATTERY)) == null ? null : cursor.getInt(cursor.getColumnIndex(DEVICES_BATTERY)));
					values.put(DEVICES_TEMPERATURE, cursor.getString(cursor.getColumnIndex(DEVICES_TEMPERATURE)) == null ? null : cursor.getDouble(cursor.getColumnIndex(DEVICES_TEMPERATURE)));
					values.put(DEVICES_HUMIDITY, cursor.getString(cursor.getColumnIndex(DEVICES_HUMIDITY)) == null ? null : cursor.getDouble(cursor.getColumnIndex(DEVICES_HUMIDITY)));
					database.insert("devices_backup", null, values);
				}
			} finally {
				cursor.close();
			}
		} finally {
			// setTransactionSuccessful sits in finally, so if the copy loop throws, the rows
			// copied so far are committed and the exception still propagates.
			database.setTransactionSuccessful();
			database.endTransaction();
		}
		
		LOG.debug("Dropping existing devices table.");
		database.beginTransaction();
		// The drop must come first: CREATE_DEVICE_TABLE uses IF NOT EXISTS and would otherwise
		// keep the old text status column.
		database.execSQL("DROP TABLE DEVICES");
		database.setTransactionSuccessful();
		database.endTransaction();

		LOG.debug("Recreating Devices table");
		database.beginTransaction();
		database.execSQL(CREATE_DEVICE_TABLE);
		database.setTransactionSuccessful();
		database.endTransaction();
		LOG.debug("Devices table successfully recreated.");
		database.beginTransaction();
		
		try {
			// The restore reads from the backup, whose status column still holds the old text.
			final AutoCloseableCursor cursor = AutoCloseableCursorFactory.create(database.query("devices_backup", null, null, null, null, null, null));
			try {
				LOG.debug("About to restore {} rows.", cursor.getCount());
				
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
					final ContentValues values = new ContentValues();
					values.put(DEVICES_ADDRESS, cursor.getString(cursor.getColumnIndex(DEVICES_ADDRESS)));
					values.put(DEVICES_NAME, cursor.getString(cursor.getColumnIndex(DEVICES_NAME)));
					values.put(DEVICES_STATE, cursor.getString(cursor.getColumnIndex(DEVICES_STATE)));
					values.put(DEVICES_DATE, cursor.getString(cursor.getColumnIndex(DEVICES_DATE)));
					values.put(DEVICES_SERIAL, cursor.getString(cursor.getColumnIndex(DEVICES_SERIAL)));
					values.put(DEVICES_MODEL, cursor.getString(cursor.getColumnIndex(DEVICES_MODEL)));
					values.put(DEVICES_FAVORITE, cursor.getInt(cursor.getColumnIndex(DEVICES_FAVORITE)));
					values.put(DEVICES_GROUP, cursor.getString(cursor.getColumnIndex(DEVICES_GROUP)));
					values.put(DEVICES_PASSKEY, cursor.getString(cursor.getColumnIndex(DEVICES_PASSKEY)));
					values.put(DEVICES_LOCK, cursor.getString(cursor.getColumnIndex(DEVICES_LOCK)) == null ? null : cursor.getInt(cursor.getColumnIndex(DEVICES_LOCK)));
					values.put(DEVICES_DFU, cursor.getInt(cursor.getColumnIndex(DEVICES_DFU)));
					values.put(DEVICES_BATTERY, cursor.getString(cursor.getColumnIndex(DEVICES_BATTERY)) == null ? null : cursor.getInt(cursor.getColumnIndex(DEVICES_BATTERY)));
					values.put(DEVICES_TEMPERATURE, cursor.getString(cursor.getColumnIndex(DEVICES_TEMPERATURE)) == null ? null : cursor.getDouble(cursor.getColumnIndex(DEVICES_TEMPERATURE)));
					values.put(DEVICES_HUMIDITY, cursor.getString(cursor.getColumnIndex(DEVICES_HUMIDITY)) == null ? null : cursor.getDouble(cursor.getColumnIndex(DEVICES_HUMIDITY)));
					// The old status text becomes an integer code here, because the new DEVICES
					// table declares this column INTEGER NOT NULL DEFAULT 0. Any text without a
					// mapping is stored as 0, the same value as the column default.
					values.put(DEVICES_STATUS, getStatusByteFromStatusString(cursor.getString(cursor.getColumnIndex(DEVICES_STATUS))));
					LOG.debug("Restoring row: {}", values);
					database.insert(DEVICES, null, values);
			    }
			} finally {
				cursor.close();
			}
		} finally {
			database.setTransactionSuccessful();
			database.endTransaction();
		}

		database.beginTransaction();
		// The backup is dropped explicitly because the CREATE TEMPORARY TABLE above has no IF NOT
		// EXISTS. A second run on the same connection would fail if the table were still there.
		database.execSQL("DROP TABLE devices_backup");
		database.setTransactionSuccessful();
		database.endTransaction();
		LOG.debug("Restoration complete and temporary table dropped.");
	}
	
	/** Maps an old status string of the devices table to its status byte. */
	private int getStatusByteFromStatusString(final String statusString) {
		// Matching is exact and case-sensitive; for example "Awaiting Delayed Start" gives 4 and
		// "awaiting delayed start" gives 0. Rows in devices_backup always have a non-null status
		// because that column is NOT NULL there, so the restore loop never calls equals on null.
		if (statusString.equals("Configured, Logging")) {
			return 2;
		} else if (statusString.equals("Awaiting Delayed Start")) {
			return 4;
		} else if (statusString.equals("Awaiting Button Start")) {
			return 8;
		} else if (statusString.equals("Stopped (Power Reset)")) {
			return 1;
		} else {
			return 0;
		}
	}
	
	/**
	 * Drop the readouts table and recreate it, porting the older version to the more recent one.
	 * @param db The database to which to connect while dropping and recreating the Readout table.
	 */
	private void recreateReadoutsTable(final SQLiteDatabase db) {
		// SQLite cannot add a PRIMARY KEY to an existing table with ALTER TABLE. The table is
		// therefore copied out, dropped, created again from CREATE_READOUTS_TABLE and filled back.
		LOG.debug("Recreating Readouts Table to make PRIMARY KEY column");
		db.beginTransaction();
		// The backup has no primary key, so every old row is kept here even when several share a
		// filename.
		db.execSQL("CREATE TEMPORARY TABLE readout_backup ("
			+ READOUT_FILENAME + " TEXT NOT NULL, " + READOUT_SERIAL + " TEXT NOT NULL, "
			+ READOUT_TIME + " TEXT NOT NULL, " + READOUT_TITLE + " TEXT NOT NULL, "
			+ READOUT_GROUP + " TEXT NOT NULL, " + READOUT_FAVORITE + " INTEGER NOT NULL, "
			+ READOUT_MODEL + " TEXT"
			+ ");");
		db.setTransactionSuccessful();
		db.endTransaction();

		LOG.debug("Temporary table created.");
		db.beginTransaction();
		try {
			// Every column read here must exist in the old READOUTS. readout_model is ensured by
			// the first block of onUpgrade.
			final AutoCloseableCursor cursor = AutoCloseableCursorFactory.create(db.query(READOUTS, null, null, null, null, null, null));
			try {
				LOG.debug("About to back up {} rows.", cursor.getCount());
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
					final ContentValues values = new ContentValues();
					values.put(READOUT_FILENAME, cursor.getString(cursor.getColumnIndex(READOUT_FILENAME)));
					values.put(READOUT_SERIAL, cursor.getString(cursor.getColumnIndex(READOUT_SERIAL)));
					values.put(READOUT_TIME, cursor.getString(cursor.getColumnIndex(READOUT_TIME)));
					values.put(READOUT_TITLE, cursor.getString(cursor.getColumnIndex(READOUT_TITLE)));
					values.put(READOUT_GROUP, cursor.getString(cursor.getColumnIndex(READOUT_GROUP)));
					values.put(READOUT_FAVORITE, cursor.getInt(cursor.getColumnIndex(READOUT_FAVORITE)));
					values.put(READOUT_MODEL, cursor.getString(cursor.getColumnIndex(READOUT_MODEL)));
					LOG.debug("Backing up row: {}", values);
					db.insert("readout_backup", null, values);
				}
			} finally {
				cursor.close();
			}
		} finally {
			db.setTransactionSuccessful();
			db.endTransaction();
		}

		db.beginTransaction();
		LOG.debug("Dropping existing table and recreating.");
		// The drop must come first: CREATE_READOUTS_TABLE uses IF NOT EXISTS and would otherwise
		// leave the old definition without the primary key.
		db.execSQL("DROP TABLE READOUTS");
		db.setTransactionSuccessful();
		db.endTransaction();

		db.beginTransaction();
		db.execSQL(CREATE_READOUTS_TABLE);
		db.setTransactionSuccessful();
		db.endTransaction();
		LOG.debug("Readouts table successfully recreated.");

		db.beginTransaction();
		try {
			final AutoCloseableCursor cursor = AutoCloseableCursorFactory.create(db.query("readout_backup", null, null, null, null, null, null));
			try {
				LOG.debug("About to restore {} rows.", cursor.getCount());
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
					final ContentValues values = new ContentValues();
					values.put(READOUT_FILENAME, cursor.getString(cursor.getColumnIndex(READOUT_FILENAME)));
					values.put(READOUT_SERIAL, cursor.getString(cursor.getColumnIndex(READOUT_SERIAL)));
					values.put(READOUT_TIME, cursor.getString(cursor.getColumnIndex(READOUT_TIME)));
					values.put(READOUT_TITLE, cursor.getString(cursor.getColumnIndex(READOUT_TITLE)));
					values.put(READOUT_GROUP, cursor.getString(cursor.getColumnIndex(READOUT_GROUP)));
					values.put(READOUT_FAVORITE, cursor.getInt(cursor.getColumnIndex(READOUT_FAVORITE)));
					values.put(READOUT_MODEL, cursor.getString(cursor.getColumnIndex(READOUT_MODEL)));
					// even though the default is 0 for these columns, we specifically set them because this is a full-column restoration.
					values.put(READOUT_UPLOAD_STATE, 0);
					values.put(READOUT_UPLOAD_RESULT_CODE, 0);
					values.put(READOUT_UPLOAD_IMMEDIATELY, 0);
					LOG.debug("Restoring row: {}", values);
					// The filename is now the primary key. insert reports a conflict by returning
					// -1 rather than throwing, so of several backed-up rows with the same filename
					// only one ends up in READOUTS.
					db.insert(READOUTS, null, values);
			    }
			} finally {
				cursor.close();
			}
		} finally {
			db.setTransactionSuccessful();
			db.endTransaction();
		}

		db.beginTransaction();
		// delete the backup table now that migration is done
		db.execSQL("DROP TABLE readout_backup");
		db.setTransactionSuccessful();
		db.endTransaction();
		LOG.debug("Restoration complete and temporary table dropped.");
	}

	/** The SQL for the CREATE TABLE statement for the HOBO Groups table. */
	private static final String CREATE_GROUP_TABLE = "CREATE TABLE IF NOT EXISTS "
		+ GROUPS
		+ " (" + GROUP_NAME + " TEXT NOT NULL PRIMARY KEY);";
	
	/** The SQL for the CREATE TABLE statement for the HOBO mini graph table. */
	private static final String CREATE_MINI_GRAPH_TABLE = "CREATE TABLE IF NOT EXISTS "
		+ MINI_GRAPHS
		+ " (" + MINI_GRAPH_FILENAME + " TEXT NOT NULL, "
		+ MINI_GRAPH_START_RANGE + " TEXT NOT NULL, "
		+ MINI_GRAPH_END_RANGE + " TEXT NOT NULL, "
		+ MINI_GRAPH_RANGE_TIMEZONE + " TEXT NOT NULL, "
		+ MINI_GRAPH_READOUT_TIMEZONE + " TEXT NOT NULL"
		+ ");";

	/** The SQL for the CREATE TABLE statement for the HOBO Readouts table. */
	private static final String CREATE_READOUTS_TABLE = "CREATE TABLE IF NOT EXISTS "
		+ READOUTS
		+ " (" + READOUT_FILENAME + " TEXT NOT NULL PRIMARY KEY, "
		+ READOUT_SERIAL + " TEXT NOT NULL, " + READOUT_TIME + " TEXT NOT NULL, "
		+ READOUT_TITLE + " TEXT NOT NULL, " + READOUT_GROUP + " TEXT NOT NULL, "
		+ READOUT_FAVORITE + " INTEGER NOT NULL, "
		+ READOUT_MODEL + " TEXT, "
		+ READOUT_UPLOAD_STATE + " INTEGER NOT NULL DEFAULT 0, "
		+ READOUT_UPLOAD_RESULT_CODE + " INTEGER NOT NULL DEFAULT 0, "
		+ READOUT_UPLOAD_IMMEDIATELY + " INTEGER NOT NULL DEFAULT 0"
		+ ");";
				
}
