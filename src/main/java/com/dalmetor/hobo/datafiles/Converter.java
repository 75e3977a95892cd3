package com.dalmetor.hobo.datafiles;

/**
 * Lets an in-progress conversion be cancelled.
 */
public interface Converter {

    /**
     * Used to cancel an in-progress conversion. Code using this method
     * should subscribe to a DataFileConversionListener instance via
     * {@link DataFileConverter#subscribeToConversionProgress} and handle
     * cleanup gracefully upon receipt of this event.
     *
     */
    public void cancelConversions();

}
