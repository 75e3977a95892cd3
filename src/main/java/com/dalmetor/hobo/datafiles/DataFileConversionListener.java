package com.dalmetor.hobo.datafiles;

/**
 * Receives progress updates while a file is converted.
 */
public interface DataFileConversionListener {

    /**
     * A general method to be used to update a progress bar.
     *
     * @param progress The conversion progress
     */
    public void onConversionProgressUpdated(int progress);

}
