/*
 * Keeps group names in the GROUPS table of an Android SQLite database opened through
 * HoboSQLiteHelper. open must run before any other method, and close ends the session so open can
 * run again. Each read or write runs in its own transaction, with endTransaction in a finally
 * block so the transaction is closed even when a query throws. Names come back as a set, and
 * existence is tested by counting matching rows.
 */
package com.dalmetor.hobo;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.google.inject.Inject;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SQLiteGroupStore implements GroupStore {

    private static final Logger LOG = LoggerFactory.getLogger(SQLiteGroupStore.class);
    /**
     * Null until open and again after close; every query method dereferences it, so calls outside
     * that window throw NullPointerException.
     */
    private SQLiteDatabase db;
    private final HoboSQLiteHelper dbHelper;

    @Inject
    public SQLiteGroupStore(Context context) {
        dbHelper = new HoboSQLiteHelper(context);
    }

    @Override
    public void open() {
        // Checked only when assertions are enabled; it catches a second open without a close in
        // between.
        assert (db == null) : "Database was not closed properly";
        db = dbHelper.getWritableDatabase();
    }

    @Override
    public Set<String> getAllGroups() {
        db.beginTransaction();
        try (final AutoCloseableCursor resultSet = AutoCloseableCursorFactory.create(db.query
                (
                        "GROUPS",
                        new String[]{"group_name"},
                        null, null, null, null, null))
        )
        {
            // A HashSet collapses duplicate names, so two rows with the same group_name yield one
            // entry.
            final Set<String> groups = new HashSet<String>();
            // On an empty table moveToFirst leaves the cursor after the last row, so the loop is
            // skipped and an empty set is returned.
            resultSet.moveToFirst();
            while (!resultSet.isAfterLast()) {
                groups.add(resultSet.getString(resultSet.getColumnIndex("group_name")));
                resultSet.moveToNext();
            }
            // Marked successful only after all rows are read; if anything above throws,
            // endTransaction closes the transaction without committing.
            db.setTransactionSuccessful();
            return groups;
        }
        finally {
            db.endTransaction();
        }
    }

    @Override
    public void createNewGroup(final String groupName) {
        db.beginTransaction();
        try {
            final ContentValues newGroup = new ContentValues();
            newGroup.put("group_name", groupName);
            db.insert(
                    "GROUPS",
                    null,
                    newGroup
            );
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

    @Override
    public void close() {
        // Closing the helper closes its database; clearing db lets the next open pass its
        // assertion.
        dbHelper.close();
        db = null;
    }

    @Override
    public boolean doesGroupExist(String groupName) {
        boolean exists = false;
        db.beginTransaction();
        try (final AutoCloseableCursor resultSet = AutoCloseableCursorFactory.create(db.query
                (
                        "GROUPS",
                        new String[]{"group_name"},
                        "group_name = ?", new String[]{groupName}, null, null, null))
        )
        {
            // Any count above zero means the name exists, so duplicate rows still give true.
            if (resultSet.getCount() > 0) {
                exists = true;
            }
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
        return exists;
    }

    @Override
    public void removeGroup(String group) {
        db.beginTransaction();
        final int numberDeleted = db.delete(
                "GROUPS",
                "group_name = ?",
                new String[]{group}
        );
        // numberDeleted is 0 when no row has that name, and it counts every duplicate row removed.
        LOG.debug("Removed {} rows.", numberDeleted);
        db.setTransactionSuccessful();
        db.endTransaction();
    }
}
