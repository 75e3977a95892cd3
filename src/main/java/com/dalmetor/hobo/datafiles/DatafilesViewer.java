package com.dalmetor.hobo.datafiles;

import android.os.Parcelable;
import android.widget.AdapterView;

/**
 * An interface for viewing the data files.
 * 
 */
public interface DatafilesViewer {
    /**
     * Provides the adapter.
     * 
     * @return The adapter.
     */
    public EditableDataFileAdapter getAdapter();

    /**
     * Provides the on item click listener.
     * 
     * @param adapter
     *            The adapter to use in corroboration with the listener.
     * 
     * @return The listener.
     */
    public AdapterView.OnItemClickListener getOnItemClickListener(final BaseDataFileAdapter adapter);
    
    /**
     * Closes the edit row.
     * @param firstVisibleItem
     *            The first visible item position.
     * @param position
     *            The position of the cell directly under a cursor.
     */
    public void closeEdit(int firstVisibleItem, int position);

    /**
     * Provides list position.
     * 
     * @return The files list state
     */
    Parcelable getDataFilesListState();

    /**
     * Create the mini charts for the readouts.
     * 
     * @param dataFile
     *            The data file
     */
    void createMiniChart(DataFile dataFile);
}
