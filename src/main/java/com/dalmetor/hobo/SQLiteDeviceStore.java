/*
 * Persists scanned devices, per-device connection details and two sets of bottom-sensor
 * calibration properties in SQLite, keyed by device serial number. open() must run before any
 * other method, because every query and write goes through the db field it sets; close() shuts the
 * database through the helper. Data lives in DEVICES (scan state, favorite, group, passkey),
 * DETAILS (label, location, firmware, connection history), MX2001_LOGGER and
 * LAUNCHED_MX2001_LOGGER, and READOUTS is only read when a device is deleted. Most public methods
 * wrap their work in a transaction of their own. recordScan and recordConnection read the existing
 * row before an insert-or-replace, so columns the new row leaves out are carried over rather than
 * wiped.
 */
package com.dalmetor.hobo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.google.inject.Inject;
import com.dalmetor.hobo.device.config.RemoteWaterSensorLoggerProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TimeZone;

import lombok.SneakyThrows;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SQLiteDeviceStore is an implementation of the interface for keeping track of
 * previously-seen devices. Devices are keyed by their serial number.
 */
public final class SQLiteDeviceStore implements DeviceStore {

    /**
     * Used only to report how many rows each delete removed.
     */
    private static final Logger LOG =
            LoggerFactory.getLogger(SQLiteDeviceStore.class);
	
    /**
     * Set by open() and null until then, so calling any database method before open() throws a
     * NullPointerException on this field.
     */
    private SQLiteDatabase db;
    /**
     * Owns the database connection; close() closes it through this helper rather than through db.
     */
    private final HoboSQLiteHelper dbHelper;

    /**
     * Initializes the underlying SQLiteOpenHelper.
     */
    @Inject
    public SQLiteDeviceStore(Context context) {
        // Only builds the helper; no database is opened or created until open() runs.
        this.dbHelper = new HoboSQLiteHelper(context);
    }

    /**
     * Opens a connection.
     */
    @Override
    public void open() {
        // On first call the helper may create or upgrade the schema, so this call can block.
        this.db = this.dbHelper.getWritableDatabase();
    }

    /**
     * Records a device scan.
     */
    @Override
    @SneakyThrows
    public void recordScan(HoboDevice device) {
    	// NOTE: if the device is currently set as a favorite, this will
    	// retain that relationship
        String groupName = getGroupName(device);
        // Group and passkey are read before this method's transaction begins, because the
        // CONFLICT_REPLACE insert below writes a complete new row and would drop any column not
        // put into newState.
        String passkey = getPasskey(device);
        this.db.beginTransaction();
        try (AutoCloseableCursor resultSet =
                AutoCloseableCursorFactory.create(this.db.query(
                        "DEVICES",
                        new String[] { "device_favorite" },
                        "device_serial = ?",
                        new String[] { device.getSerialNumber() },
                        null, null, null))) {
            boolean favorite;
            // A missing row (moveToFirst returns false) or any stored value other than 1 leaves
            // favorite false, so a first scan never makes a favorite.
            if (resultSet.moveToFirst() && resultSet.getInt(resultSet.getColumnIndex(
                    "device_favorite")) == 1) {
                favorite = true;
            } else {
                favorite = false;
            }
            ScanEvent scanEvent = ScanEvent.create(PersistentHoboDevice.create(device),
                    new DateTime());
            ContentValues newState = new ContentValues();
            newState.put("device_address", scanEvent.getDevice().getAddress());
            newState.put("device_name", scanEvent.getDevice().getName());
            newState.put("device_state", scanEvent.getDevice().getState().name());
            // Stored as DateTime.toString() text, and findDevicesSeenInLastDay filters by
            // comparing this text with another DateTime.toString() value.
            newState.put("device_date", scanEvent.seenOn().toString());
            newState.put("device_serial", scanEvent.getDevice().getSerialNumber());
            newState.put("device_model", scanEvent.getDevice().getModelNumber());
            newState.put("device_status", scanEvent.getDevice().getStatusByte());
            // ContentValues binds the boolean as 1 or 0, which matches the == 1 test above and the
            // "1" filter in getAllFavorites.
            newState.put("device_favorite", favorite);
            newState.put("device_group", groupName);
            newState.put("device_passkey", passkey);
            newState.put("device_lock", scanEvent.getDevice().getLastKnownLockStatus());
            newState.put("device_battery", scanEvent.getDevice().getLastKnownBatteryLevel());
            newState.put("device_dfu", scanEvent.getDevice().isDFUDevice());
            // With CONFLICT_REPLACE a conflicting row is removed and this one inserted in its
            // place, which is why favorite, group and passkey were read back first.
            this.db.insertWithOnConflict(
                    "DEVICES", null, newState,
                    SQLiteDatabase.CONFLICT_REPLACE);
            // Reached only if every step above completed; an exception skips it, and
            // endTransaction then rolls back.
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }
    
    /**
     * Removes the device's DEVICES row, then blanks its label and last-connect time in DETAILS,
     * but only when no READOUTS row carries the serial. The returned count covers only the DEVICES
     * delete. The DETAILS row itself is kept, so firmware, location and the has-connected flag
     * survive.
     */
    @Override
    public int deleteDevice(HoboDevice device) {
    	this.db.beginTransaction();
    	int numberDeleted = this.db.delete("DEVICES", "device_serial = ?",
    			new String[] {  device.getSerialNumber() });
    	this.db.setTransactionSuccessful();
    	LOG.debug("Removed {} rows.", numberDeleted);
        this.db.endTransaction();
        // Runs after the first transaction has ended, so hasReadouts and deleteDetails each open a
        // transaction of their own.
        if(!hasReadouts(device))
        	deleteDetails(device);
    	return numberDeleted;
    }
    
    /**
     * Blanks the row rather than deleting it, so getLabel then returns an empty label, and
     * getLastConnectTime and recordConnection find an empty string instead of a missing row.
     */
    private void deleteDetails(HoboDevice device) {
    	this.db.beginTransaction();
    	ContentValues newState = new ContentValues();
    	newState.put("details_last_connect", "");
        newState.put("details_label", "");
    	// CONFLICT_ROLLBACK applies only if the update breaks a constraint; when no DETAILS row
    	// matches the serial, nothing changes.
    	this.db.updateWithOnConflict("DETAILS",
    		newState, "details_serial = ?", new String[] { device.getSerialNumber() },
            SQLiteDatabase.CONFLICT_ROLLBACK);
        this.db.setTransactionSuccessful();
        this.db.endTransaction();
    }
    
    /**
     * True when at least one READOUTS row has this serial; only the row count is used, and the
     * selected filename column is never read.
     */
    @SneakyThrows
    private boolean hasReadouts(HoboDevice device) {
    	boolean hasReadouts = false;
    	this.db.beginTransaction();
    	try(AutoCloseableCursor resultSet = AutoCloseableCursorFactory.create(
                this.db.query("READOUTS",
                new String[] { "hobo_filename" },
                "device_serial = ?",
                new String[] { device.getSerialNumber() },
                null, null, null))) {
    		if (resultSet.getCount() > 0)
    			hasReadouts = true;
    		this.db.setTransactionSuccessful();
    	} finally {
            this.db.endTransaction();
        }
    	return hasReadouts;
    }

    /**
     * Records a connection with the device label and related data, keeping
     * any previously stored last connect time.
     */
    @Override
    @SneakyThrows
    public void recordConnection(HoboDevice device, String label, double latitude,
    		double longitude, String firmware) {
        // The label is filtered before storage, and getLabel filters it again when reading.
        String filteredLabel = OnsetUtil.filterLabelString(label);
        this.db.beginTransaction();
        try (AutoCloseableCursor resultSet =
                AutoCloseableCursorFactory.create(this.db.query(
                        "DETAILS",
                        new String[] { "details_last_connect" },
                        "details_serial = ?",
                        new String[] { device.getSerialNumber() },
                        null, null, null))) {
            // The earlier last-connect text is read and then written back, because the replace
            // below rewrites every DETAILS column; it is null when the serial has no DETAILS row
            // yet.
            String lastConnectedTime;
            if (resultSet.moveToFirst()) {
                lastConnectedTime =
                        resultSet.getString(resultSet.getColumnIndex(
                                "details_last_connect"));
            } else {
                lastConnectedTime = null;
            }
            ContentValues newState = new ContentValues();
            newState.put("details_serial", device.getSerialNumber());
            newState.put("details_label", filteredLabel);
            // getConnected tests this column for exactly 1.
            newState.put("details_has_connected", 1);
            newState.put("details_location_latitude", latitude);
            newState.put("details_location_longitude", longitude);
            newState.put("details_firmware", firmware);
            newState.put("details_last_connect", lastConnectedTime);
            this.db.insertWithOnConflict(
                    "DETAILS", null, newState,
                    SQLiteDatabase.CONFLICT_REPLACE);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }

    /**
     * Writes only the state name of each device, all in one transaction, to rows matched by
     * serial. Devices that have no DEVICES row are skipped, since update changes nothing for them,
     * and an empty collection commits an empty transaction.
     */
    @Override
    public void update(Collection<HoboDevice> devices) {
        this.db.beginTransaction();
        for (HoboDevice device : devices) {
            ContentValues newState = new ContentValues();
            newState.put("device_state", device.getState().name());
            this.db.update("DEVICES", newState,
                    "device_serial = ?",
                    new String[] { device.getSerialNumber() });
        }
        this.db.setTransactionSuccessful();
        this.db.endTransaction();
    }
    
    /**
     * Stores 1 or 0 explicitly, matching the boolean that recordScan writes. Has no effect for a
     * device that was never scanned, because update only changes existing rows.
     */
    @Override
    public void updateFavoriteFlag(HoboDevice device, boolean favorite) {
    	this.db.beginTransaction();
    	ContentValues newState = new ContentValues();
    	newState.put("device_favorite", favorite ? 1 : 0);
    	this.db.update("DEVICES", newState,
                "device_serial = ?",
                new String[] { device.getSerialNumber() });
    	this.db.setTransactionSuccessful();
        this.db.endTransaction();
    }
    
    /**
     * Unlike recordConnection, this only updates an existing DETAILS row, so nothing is stored for
     * a serial that has never connected.
     */
    @Override
    public void updateFirmware(HoboDevice device, String firmware) {
    	this.db.beginTransaction();
    	ContentValues newValues = new ContentValues();
    	newValues.put("details_firmware", firmware);
    	this.db.updateWithOnConflict("DETAILS",
    		newValues, "details_serial = ?", new String[] { device.getSerialNumber() },
    		SQLiteDatabase.CONFLICT_REPLACE);
        this.db.setTransactionSuccessful();
        this.db.endTransaction();
    }
    
    /**
     * Changes only an existing DEVICES row; an empty string is how removeGroup marks a device as
     * having no group.
     */
    @Override
    public void updateGroupName(HoboDevice device, String groupName) {
    	this.db.beginTransaction();
    	ContentValues newState = new ContentValues();
    	newState.put("device_group", groupName);
    	this.db.update("DEVICES", newState,
                "device_serial = ?",
                new String[] { device.getSerialNumber() });
    	this.db.setTransactionSuccessful();
        this.db.endTransaction();
    }
    
    /**
     * Filters the label as recordConnection does, but updates only an existing DETAILS row, so a
     * label set before the first connection is not stored.
     */
    @Override
    public void updateLabel(HoboDevice device, String label) {
    	String filteredLabel = OnsetUtil.filterLabelString(label);
    	this.db.beginTransaction();
    	ContentValues updateLabel = new ContentValues();
    	updateLabel.put("details_label", filteredLabel);
    	this.db.updateWithOnConflict("DETAILS",
    		updateLabel, "details_serial = ?", new String[] { device.getSerialNumber() },
            SQLiteDatabase.CONFLICT_ROLLBACK);
        this.db.setTransactionSuccessful();
        this.db.endTransaction();
    }

    /**
     * Takes a raw serial rather than a device. It returns the empty string unless exactly one row
     * matches, because only a count of 1 is read.
     */
    @Override
    @SneakyThrows
    public String getModelNumber(String serial) {
        String modelNumber = "";
        this.db.beginTransaction();
        try (AutoCloseableCursor resultSet =
                AutoCloseableCursorFactory.create(this.db.query(
                    "DEVICES",
                    new String[] { "device_model" },
                    "device_serial = ?",
                    new String[] { serial },
                    null, null, null))) {
            if (resultSet.getCount() == 1) {
                resultSet.moveToFirst();
                modelNumber = resultSet.getString(
                        resultSet.getColumnIndex(
                                "device_model"));
            }
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
        return modelNumber;
    }
    
    /**
     * Any non-zero stored value counts as a favorite, while recordScan carries the flag over only
     * when it is exactly 1.
     */
    @Override
    @SneakyThrows
    public boolean getFavoriteFlag(HoboDevice device) {
    	int favorite = 0;
    	this.db.beginTransaction();
    	try (AutoCloseableCursor resultSet =
                AutoCloseableCursorFactory.create(this.db.query(
                		"DEVICES",
                        new String[] { "device_favorite" },
                        "device_serial = ?",
                        new String[] { device.getSerialNumber() },
                        null, null, null))) {
    		if (resultSet.getCount() == 1) {
    			resultSet.moveToFirst();
    			favorite = resultSet.getInt(resultSet.getColumnIndex(
                        "device_favorite"));
    		}
    		this.db.setTransactionSuccessful();
    	} finally {
            this.db.endTransaction();
        }
    	return favorite != 0;
    }

	/**
	 * Returns the empty string when there is no single matching DEVICES row, and null if the
	 * stored column is SQL NULL; recordScan writes this result back on every scan.
	 */
	@Override
	@SneakyThrows
	public String getGroupName(HoboDevice device) {
		String groupName = "";
		this.db.beginTransaction();
		try (AutoCloseableCursor resultSet =
				AutoCloseableCursorFactory.create(this.db.query(
						"DEVICES",
						new String[] { "device_group" },
						"device_serial = ?",
						new String[] { device.getSerialNumber() },
						null, null, null))) {
			if (resultSet.getCount() == 1) {
				resultSet.moveToFirst();
               	groupName = resultSet.getString(resultSet.getColumnIndex(
            			"device_group"));
			}
			this.db.setTransactionSuccessful();
		} finally {
			this.db.endTransaction();
		}
		return groupName;
	}

	/**
	 * Returns the empty string when there is no single DETAILS row; otherwise the stored text
	 * passes through filterLabelString again before it is returned.
	 */
	@Override
	@SneakyThrows
	public String getLabel(HoboDevice device) {
		String label = "";
		this.db.beginTransaction();
		try (AutoCloseableCursor resultSet =
				AutoCloseableCursorFactory.create(this.db.query(
						"DETAILS",
						new String[] { "details_label" },
						"details_serial = ?",
						new String[] { device.getSerialNumber() },
						null, null, null))) {
			if (resultSet.getCount() == 1) {
				resultSet.moveToFirst();
               	label = resultSet.getString(resultSet.getColumnIndex(
            			"details_label"));
			}
			this.db.setTransactionSuccessful();
		} finally {
			this.db.endTransaction();
		}
		return OnsetUtil.filterLabelString(label);
	}

	/**
	 * Returns null when there is no single DETAILS row, or when the stored coordinates fail the
	 * zero check below.
	 */
	@Override
	@SneakyThrows
	public Location getLocation(HoboDevice device) {
		Location location = null;
		this.db.beginTransaction();
		try (AutoCloseableCursor resultSet =
				AutoCloseableCursorFactory.create(this.db.query(
						"DETAILS",
						new String[] {
								"details_location_latitude",
								"details_location_longitude" },
						"details_serial = ?",
						new String[] { device.getSerialNumber() },
						null, null, null))) {
			if (resultSet.getCount() == 1) {
				resultSet.moveToFirst();
				double latitude = resultSet.getDouble(resultSet.getColumnIndex(
						"details_location_latitude"));
				double longitude = resultSet.getDouble(resultSet.getColumnIndex(
						"details_location_longitude"));
				// A zero coordinate is treated as no stored location
				if (latitude != 0 && longitude != 0) {
					// The empty provider name means the object carries only coordinates, with no
					// accuracy, time or provider.
					location = new Location("");
					location.setLatitude(latitude);
					location.setLongitude(longitude);
				}
			}
			this.db.setTransactionSuccessful();
		} finally {
			this.db.endTransaction();
		}
		return location;
	}

	/**
	 * "Unknown" is returned only when no single row matches; a matching row whose firmware column
	 * is NULL yields null instead.
	 */
	@Override
	@SneakyThrows
	public String getFirmware(HoboDevice device) {
		String firmware = "Unknown";
		this.db.beginTransaction();
		try (AutoCloseableCursor resultSet =
				AutoCloseableCursorFactory.create(this.db.query(
						"DETAILS",
						new String[] { "details_firmware" },
						"details_serial = ?",
						new String[] { device.getSerialNumber() },
						null, null, null))) {
			if (resultSet.getCount() == 1) {
				resultSet.moveToFirst();
               	firmware = resultSet.getString(resultSet.getColumnIndex(
            			"details_firmware"));
			}
			this.db.setTransactionSuccessful();
		} finally {
			this.db.endTransaction();
		}
		return firmware;
	}

	/**
	 * True only when exactly one DETAILS row exists and its flag equals 1, as recordConnection
	 * writes it.
	 */
	@Override
	@SneakyThrows
	public boolean getConnected(HoboDevice device) {
		boolean connected = false;
		this.db.beginTransaction();
		try (AutoCloseableCursor resultSet =
				AutoCloseableCursorFactory.create(this.db.query(
						"DETAILS",
						new String[] { "details_has_connected" },
						"details_serial = ?",
						new String[] { device.getSerialNumber() },
						null, null, null))) {
			if (resultSet.getCount() == 1) {
				resultSet.moveToFirst();
				connected = resultSet.getInt(resultSet.getColumnIndex(
            			"details_has_connected")) == 1;
			}
		} finally {
			this.db.endTransaction();
		}
		return connected;
	}
	
	/**
	 * Returns every favorite rebuilt by parseFromQuery; grouping by device_serial gives at most
	 * one row per serial, which removes duplicate serials from the result.
	 */
	@Override
	@SneakyThrows
	public List<HoboDevice> getAllFavorites() {
		this.db.beginTransaction();
		try (AutoCloseableCursor resultSet =
				AutoCloseableCursorFactory.create(this.db.query(
						"DEVICES",
						null,
						"device_favorite = ?",
						new String[] { "1" },
						"device_serial", null, null))) {
			List<HoboDevice> devices = parseFromQuery(resultSet);
			this.db.setTransactionSuccessful();
			return devices;
		} finally {
			this.db.endTransaction();
		}
	}

	/**
	 * Finds devices whose stored scan time is later than one day ago, comparing the two texts as
	 * strings. For example, a device scanned twelve hours ago has a device_date that sorts after
	 * the cutoff text and is returned, while one scanned two days ago is not.
	 */
	@Override
	@SneakyThrows
	public List<HoboDevice> findDevicesSeenInLastDay() {
		this.db.beginTransaction();
		// Uses the JVM default zone, the same zone that new DateTime() in recordScan uses, so both
		// texts carry the same kind of offset.
		String yesterday = new DateTime().minusDays(1).toString();
		Cursor dbCursor = this.db.query(
				"DEVICES", 
                null, 
                "device_date > ?", 
                new String[] { yesterday }, 
                "device_serial", null, null);
		try (AutoCloseableCursor resultSet = 
				AutoCloseableCursorFactory.create(dbCursor)) {
			List<HoboDevice> devices = parseFromQuery(resultSet);
			this.db.setTransactionSuccessful();
			return devices;
		} finally {
			this.db.endTransaction();
		}
	}

    /**
     * Closes the connection.
     */
    @Override
    public void close() {
        // Closes the database that the helper handed out; db keeps the closed reference until
        // open() runs again.
        this.dbHelper.close();
    }

    /**
     * Walks the cursor from the first row until it is past the last, building one device per row.
     * An empty cursor is past the last row at once and gives an empty list. Every DEVICES column
     * read below must be present, so callers query with a null projection.
     */
    private List<HoboDevice> parseFromQuery(Cursor resultSet) {
    	List<HoboDevice> results = new ArrayList<>();
    	resultSet.moveToFirst();
    	while (!resultSet.isAfterLast()) {
      		String address = resultSet.getString(resultSet.getColumnIndex(
      				"device_address"));
    		String name = resultSet.getString(resultSet.getColumnIndex(
    				"device_name"));
      		String stateStr = resultSet.getString(resultSet.getColumnIndex(
      				"device_state"));
	        String serial = resultSet.getString(resultSet.getColumnIndex(
	        		"device_serial"));
	        String model = resultSet.getString(resultSet.getColumnIndex(
	                "device_model"));
	        // The status byte from recordScan is stored as an integer and narrowed back here;
	        // values outside -128 to 127 would wrap.
	        byte status = (byte)resultSet.getInt(resultSet.getColumnIndex(
	                "device_status"));
	        // valueOf throws if the stored text is not the name of a current State constant, so
	        // renaming a constant breaks reading rows that hold the old name.
	        HoboDevice.State state = HoboDevice.State.valueOf(stateStr);
            // recordScan stores these booleans as 0 or 1, so any non-zero value reads as true.
            boolean lock = (resultSet.getInt(resultSet.getColumnIndex(
                    "device_lock")) != 0);
            boolean dfu = (resultSet.getInt(resultSet.getColumnIndex(
                    "device_dfu")) != 0);
            int batteryVoltage = resultSet.getInt(resultSet.getColumnIndex(
                    "device_battery"));
	        HoboDevice device = PersistentHoboDevice.create(address, name, state,
	                serial, model, status, lock, batteryVoltage, dfu);
	        results.add(device);
	        resultSet.moveToNext();
    	}
    	return results;
    }

	/**
	 * Updates only an existing DEVICES row; recordScan keeps the passkey on later scans by reading
	 * it before its replace.
	 */
	@Override
	public void updatePasskey(HoboDevice device, String passkey) {
		this.db.beginTransaction();
    	ContentValues newPasskey = new ContentValues();
    	newPasskey.put("device_passkey", passkey);
    	this.db.update("DEVICES", newPasskey,
                "device_serial = ?",
                new String[] { device.getSerialNumber() });
    	this.db.setTransactionSuccessful();
        this.db.endTransaction();
	}
	
	/**
	 * Stores the current time as display text, in the default time zone, with the pattern
	 * month/day/year, 24-hour hours and minutes, and a zone name. recordConnection preserves this
	 * text, and getLastConnectTime returns it unchanged.
	 */
	@Override
	public void updateLastConnectTime(HoboDevice device) {
		this.db.beginTransaction();
		DateTime connectDateTime = new DateTime(DateTimeZone.forTimeZone(TimeZone.getDefault()));
		String connectTimeString = OnsetUtil.getFormattedJavaDate(connectDateTime.toDate(), TimeZone.getDefault(), "MM/dd/yyyy, HH:mm z");
    	ContentValues newConnectTime = new ContentValues();
    	newConnectTime.put("details_last_connect", connectTimeString);
    	// Only an existing DETAILS row is updated, so this has an effect only after
    	// recordConnection has created one.
    	this.db.updateWithOnConflict("DETAILS", newConnectTime,
                "details_serial = ?",
                new String[] { device.getSerialNumber() },
                SQLiteDatabase.CONFLICT_ROLLBACK);
    	this.db.setTransactionSuccessful();
        this.db.endTransaction();
	}

	/**
	 * Unlike most getters here, it reads the first row whenever the count is positive, and it
	 * returns null instead of an empty string when no row exists; recordScan then stores that
	 * null.
	 */
	@Override
	@SneakyThrows
	public String getPasskey(HoboDevice device) {
		String passkey = null;
		this.db.beginTransaction();
		try (AutoCloseableCursor resultSet =
				AutoCloseableCursorFactory.create(this.db.query(
						"DEVICES",
						new String[] {
								"device_passkey" },
						"device_serial = ?",
						new String[] { device.getSerialNumber() },
						null, null, null))) {
			if (resultSet.getCount() > 0) {
				resultSet.moveToFirst();
				passkey = resultSet.getString(resultSet.getColumnIndex(
						"device_passkey"));
			}
			this.db.setTransactionSuccessful();
		} finally {
			this.db.endTransaction();
		}
		return passkey;
	}
	
	/**
	 * Returns null when there is no DETAILS row, an empty string after deleteDetails, and
	 * otherwise the text written by updateLastConnectTime.
	 */
	@Override
	@SneakyThrows
	public String getLastConnectTime(HoboDevice device) {
		String lastConnectTime = null;
		this.db.beginTransaction();
		try (AutoCloseableCursor resultSet =
				AutoCloseableCursorFactory.create(this.db.query(
						"DETAILS",
						new String[] {
								"details_last_connect" },
						"details_serial = ?",
						new String[] { device.getSerialNumber() },
						null, null, null))) {
			if (resultSet.getCount() > 0) {
				resultSet.moveToFirst();
				lastConnectTime = resultSet.getString(resultSet.getColumnIndex(
						"details_last_connect"));
			}
			this.db.setTransactionSuccessful();
		} finally {
			this.db.endTransaction();
		}
		return lastConnectTime;
	}

	/**
	 * Clears the group on every DEVICES row that holds it, across all devices, in one update, and
	 * leaves the other columns as they are.
	 */
	@Override
	public void removeGroup(String group) {
		this.db.beginTransaction();
		ContentValues newState = new ContentValues();
        newState.put("device_group", "");
		this.db.update("DEVICES",
				newState, "device_group = ?", new String[] { group });
		this.db.setTransactionSuccessful();
        this.db.endTransaction();
		
	}

	/**
	 * Writes one MX2001_LOGGER row for the serial with model, serial, firmware, calibration time
	 * and six pressure coefficients. If an existing row conflicts, it is replaced whole, so a
	 * header stored by backupHeader does not survive.
	 */
	@Override
	public void recordBottomSensorProperties(String serial, RemoteWaterSensorLoggerProperties bottomSensorProperties) {
		this.db.beginTransaction();
		try {
	        ContentValues newState = new ContentValues();
			newState.put("device_serial", serial);
			newState.put("bottom_sensor_model", bottomSensorProperties.getModelNumber());
			newState.put("bottom_sensor_serial", bottomSensorProperties.getSerialNumber());
			newState.put("bottom_sensor_firmware", bottomSensorProperties.getFirmwareRevision());
			newState.put("calibration_date", bottomSensorProperties.getCalibrationTime());
			// An empty coefficient array stores 0 in all six columns; a non-empty array must hold
			// at least six values, because elements 0 to 5 are read.
			newState.put("coefficient_one", bottomSensorProperties.getPressureCoefficients().length > 0 ? bottomSensorProperties.getPressureCoefficients()[0] : 0);
			newState.put("coefficient_two", bottomSensorProperties.getPressureCoefficients().length > 0 ? bottomSensorProperties.getPressureCoefficients()[1] : 0);
			newState.put("coefficient_three", bottomSensorProperties.getPressureCoefficients().length > 0 ? bottomSensorProperties.getPressureCoefficients()[2] : 0);
			newState.put("coefficient_four", bottomSensorProperties.getPressureCoefficients().length > 0 ? bottomSensorProperties.getPressureCoefficients()[3] : 0);
			newState.put("coefficient_five", bottomSensorProperties.getPressureCoefficients().length > 0 ? bottomSensorProperties.getPressureCoefficients()[4] : 0);
			newState.put("coefficient_six", bottomSensorProperties.getPressureCoefficients().length > 0 ? bottomSensorProperties.getPressureCoefficients()[5] : 0);
			this.db.insertWithOnConflict(
	                "MX2001_LOGGER", null, newState,
	                SQLiteDatabase.CONFLICT_REPLACE);
			this.db.setTransactionSuccessful();
		} finally {
			this.db.endTransaction();
		}
	}
	
	/**
	 * Rebuilds the properties from the serial's MX2001_LOGGER row, using the integer widths the
	 * setters take, and returns null unless exactly one row matches.
	 */
	@Override
	@SneakyThrows
    public RemoteWaterSensorLoggerProperties getBottomSensorProperties(String serial) {
        RemoteWaterSensorLoggerProperties bottomSensorProperties = null;
        this.db.beginTransaction();
        try (AutoCloseableCursor resultSet =
                AutoCloseableCursorFactory.create(this.db.query(
                        "MX2001_LOGGER",
                        null,
                        "device_serial = ?",
                        new String[] { serial },
                        null, null, null))) {
        	if(resultSet.getCount() == 1) {
        		resultSet.moveToFirst();
        		bottomSensorProperties = new RemoteWaterSensorLoggerProperties();
        		bottomSensorProperties.setModelNumber(resultSet.getShort(resultSet.getColumnIndex(
        				"bottom_sensor_model")));
        		bottomSensorProperties.setSerialNumber(resultSet.getInt(resultSet.getColumnIndex(
        				"bottom_sensor_serial")));
        		bottomSensorProperties.setFirmwareRevision(resultSet.getShort(resultSet.getColumnIndex(
        				"bottom_sensor_firmware")));
        		bottomSensorProperties.setCalibrationTime(resultSet.getInt(resultSet.getColumnIndex(
        				"calibration_date")));
        		// Always builds six coefficients, so a row written from an empty array reads back
        		// as six zeros, not as an empty array.
        		float[] pressureCoefficients = new float[] {resultSet.getFloat(resultSet.getColumnIndex(
        				"coefficient_one")),
        				resultSet.getFloat(resultSet.getColumnIndex(
        				"coefficient_two")),
        				resultSet.getFloat(resultSet.getColumnIndex(
        				"coefficient_three")),
        				resultSet.getFloat(resultSet.getColumnIndex(
        				"coefficient_four")),
        				resultSet.getFloat(resultSet.getColumnIndex(
        				"coefficient_five")),
        				resultSet.getFloat(resultSet.getColumnIndex(
        				"coefficient_six"))};
        		bottomSensorProperties.setPressureCoefficients(pressureCoefficients);
        	}
        	this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
        return bottomSensorProperties;
    }

	/**
	 * Deletes the whole row, including any backup header; the count is only logged.
	 */
	@Override
	public void removeBottomSensorProperties(String serial) {
		this.db.beginTransaction();
    	int numberDeleted = this.db.delete("MX2001_LOGGER", 
    			"device_serial = ?",
    			new String[] {  serial });
    	this.db.setTransactionSuccessful();
    	LOG.debug("Removed {} rows.", numberDeleted);
        this.db.endTransaction();
	}

	/**
	 * Updates only an existing MX2001_LOGGER row, so recordBottomSensorProperties must run first
	 * or the header is not stored.
	 */
	@Override
	public void backupHeader(String serial, String header) {
		this.db.beginTransaction();
    	ContentValues newState = new ContentValues();
    	newState.put("backup_header", header);
    	this.db.update("MX2001_LOGGER", newState,
                "device_serial = ?",
                new String[] { serial });
    	this.db.setTransactionSuccessful();
        this.db.endTransaction();
	}
	
	/**
	 * Returns the empty string when no single row matches, and null when the row exists but
	 * removeBackupHeader has cleared the column.
	 */
	@Override
	@SneakyThrows
	public String getBackupHeader(String serial) {
		String backupHeader = "";
		this.db.beginTransaction();
		try (AutoCloseableCursor resultSet =
				AutoCloseableCursorFactory.create(this.db.query(
						"MX2001_LOGGER",
						new String[] { "backup_header" },
						"device_serial = ?",
						new String[] { serial },
						null, null, null))) {
			if (resultSet.getCount() == 1) {
				resultSet.moveToFirst();
               	backupHeader = resultSet.getString(resultSet.getColumnIndex(
            			"backup_header"));
			}
			this.db.setTransactionSuccessful();
		} finally {
			this.db.endTransaction();
		}
		return backupHeader;
	}

	/**
	 * Sets only the header to SQL NULL and keeps the rest of the row, unlike
	 * removeBottomSensorProperties.
	 */
	@Override
	public void removeBackupHeader(String serial) {
		this.db.beginTransaction();
		ContentValues newState = new ContentValues();
		newState.putNull("backup_header");
    	this.db.update("MX2001_LOGGER", newState,
                "device_serial = ?",
                new String[] { serial });
    	this.db.setTransactionSuccessful();
        this.db.endTransaction();
	}

	/**
	 * Same layout as recordBottomSensorProperties, but it writes to LAUNCHED_MX2001_LOGGER with
	 * launched_ column names, so this copy is kept apart from the MX2001_LOGGER row for the same
	 * serial.
	 */
	@Override
	public void recordLaunchedBottomSensorProperties(String serial,
			RemoteWaterSensorLoggerProperties bottomSensorProperties) {
		this.db.beginTransaction();
		try {
	        ContentValues newState = new ContentValues();
			newState.put("launched_device_serial", serial);
			newState.put("launched_bottom_sensor_model", bottomSensorProperties.getModelNumber());
			newState.put("launched_bottom_sensor_serial", bottomSensorProperties.getSerialNumber());
			newState.put("launched_bottom_sensor_firmware", bottomSensorProperties.getFirmwareRevision());
			newState.put("launched_calibration_date", bottomSensorProperties.getCalibrationTime());
			newState.put("launched_coefficient_one", bottomSensorProperties.getPressureCoefficients().length > 0 ? bottomSensorProperties.getPressureCoefficients()[0] : 0);
			newState.put("launched_coefficient_two", bottomSensorProperties.getPressureCoefficients().length > 0 ? bottomSensorProperties.getPressureCoefficients()[1] : 0);
			newState.put("launched_coefficient_three", bottomSensorProperties.getPressureCoefficients().length > 0 ? bottomSensorProperties.getPressureCoefficients()[2] : 0);
			newState.put("launched_coefficient_four", bottomSensorProperties.getPressureCoefficients().length > 0 ? bottomSensorProperties.getPressureCoefficients()[3] : 0);
			newState.put("launched_coefficient_five", bottomSensorProperties.getPressureCoefficients().length > 0 ? bottomSensorProperties.getPressureCoefficients()[4] : 0);
			newState.put("launched_coefficient_six", bottomSensorProperties.getPressureCoefficients().length > 0 ? bottomSensorProperties.getPressureCoefficients()[5] : 0);
			this.db.insertWithOnConflict(
	                "LAUNCHED_MX2001_LOGGER", null, newState,
	                SQLiteDatabase.CONFLICT_REPLACE);
			this.db.setTransactionSuccessful();
		} finally {
			this.db.endTransaction();
		}
	}

	/**
	 * Mirrors getBottomSensorProperties over the launched table, with the same rule of null unless
	 * exactly one row matches and the same six-coefficient result.
	 */
	@Override
	@SneakyThrows
	public RemoteWaterSensorLoggerProperties getLaunchedBottomSensorProperties(String serial) {
		RemoteWaterSensorLoggerProperties bottomSensorProperties = null;
        this.db.beginTransaction();
        try (AutoCloseableCursor resultSet =
                AutoCloseableCursorFactory.create(this.db.query(
                        "LAUNCHED_MX2001_LOGGER",
                        null,
                        "launched_device_serial = ?",
                        new String[] { serial },
                        null, null, null))) {
        	if(resultSet.getCount() == 1) {
        		resultSet.moveToFirst();
        		bottomSensorProperties = new RemoteWaterSensorLoggerProperties();
        		bottomSensorProperties.setModelNumber(resultSet.getShort(resultSet.getColumnIndex(
        				"launched_bottom_sensor_model")));
        		bottomSensorProperties.setSerialNumber(resultSet.getInt(resultSet.getColumnIndex(
        				"launched_bottom_sensor_serial")));
        		bottomSensorProperties.setFirmwareRevision(resultSet.getShort(resultSet.getColumnIndex(
        				"launched_bottom_sensor_firmware")));
        		bottomSensorProperties.setCalibrationTime(resultSet.getInt(resultSet.getColumnIndex(
        				"launched_calibration_date")));
        		float[] pressureCoefficients = new float[] {resultSet.getFloat(resultSet.getColumnIndex(
        				"launched_coefficient_one")),
        				resultSet.getFloat(resultSet.getColumnIndex(
        				"launched_coefficient_two")),
        				resultSet.getFloat(resultSet.getColumnIndex(
        				"launched_coefficient_three")),
        				resultSet.getFloat(resultSet.getColumnIndex(
        				"launched_coefficient_four")),
        				resultSet.getFloat(resultSet.getColumnIndex(
        				"launched_coefficient_five")),
        				resultSet.getFloat(resultSet.getColumnIndex(
        				"launched_coefficient_six"))};
        		bottomSensorProperties.setPressureCoefficients(pressureCoefficients);
        	}
        	this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
        return bottomSensorProperties;
	}

	/**
	 * Deletes only the launched row; the MX2001_LOGGER row for the same serial is left untouched.
	 */
	@Override
	public void removeLaunchedBottomSensorProperties(String serial) {
		this.db.beginTransaction();
    	int numberDeleted = this.db.delete("LAUNCHED_MX2001_LOGGER", 
    			"launched_device_serial = ?",
    			new String[] {  serial });
    	this.db.setTransactionSuccessful();
    	LOG.debug("Removed {} rows.", numberDeleted);
        this.db.endTransaction();
	}
}
