package com.dalmetor.hobo.commands;

import com.dalmetor.hobo.LoggerStatus;

/**
 * This interface is used as a listener for Off-Load Library users during the readout process
 */
public interface ReadoutListener {

    void onStatus64Updated(final LoggerStatus status, final String loggerName);

    /**
     * Receives the raw bytes of each block as it completes during readout.
     */
    void onBlockComplete(final byte[] block);

    void onReadoutProgressUpdated();

    void onVerifyProgressUpdated();

    void onByteDownloadComplete();

    void onReadoutCanceled();

}
