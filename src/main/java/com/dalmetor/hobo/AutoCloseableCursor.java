/*
 * Joins Cursor with AutoCloseable so cursors work in try-with-resources.
 */
package com.dalmetor.hobo;

import android.database.Cursor;

public interface AutoCloseableCursor extends Cursor, AutoCloseable {
}
