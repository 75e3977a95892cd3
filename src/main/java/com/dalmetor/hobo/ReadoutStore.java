/*
 * Declares the storage operations for readouts: saving and finding readout metadata, keeping the
 * start, end and time zone of each mini graph, finding pending uploads, and holding bottom sensor
 * properties per readout. It also lists favorites, removes groups and exposes a stream that
 * signals readout changes. Being Closeable, implementations can be used in try-with-resources.
 */
package com.dalmetor.hobo;

import com.dalmetor.hobo.datafiles.ReadoutMetaData;
import com.dalmetor.hobo.device.config.RemoteWaterSensorLoggerProperties;

import java.io.Closeable;
import java.util.List;
import java.util.Set;

import java8.util.Optional;

import rx.Observable;

public interface ReadoutStore extends Closeable
{
    public void saveReadoutMetaData(ReadoutMetaData rmd);
    
    public void saveMiniGraphReadout(String miniGraphID, String readoutID, String startRange,
            String endRange, String timeZone);
    
    public String getMostRecentReadoutForSerial(String serialNumber);
    
    public String getMiniGraphReadoutStartRange(String miniGraphID);

    public String getMiniGraphRangeTimeZone(String miniGraphID);
    
    public String getMiniGraphReadoutEndRange(String miniGraphID);
    
    public String getMiniGraphReadoutTimeZone(String miniGraphID);

    public Set<ReadoutMetaData> findPendingUploads();
    
    public int deleteMiniGraph(String mini_graph_id);

    public int deleteReadout(String readout_id);
    
    /**
     * Optional here is the java8.util backport, so callers get an empty value rather than null
     * when no metadata matches.
     */
    Optional<ReadoutMetaData> findReadoutMetaData(String id);

    public RemoteWaterSensorLoggerProperties getReadoutBottomSensorProperties(String id);

    public void recordReadoutBottomSensorProperties(String id, RemoteWaterSensorLoggerProperties properties);

    public void removeReadoutBottomSensorProperties(String id);
    
    public List<String> getAllFavorites();
    
    public void removeGroup(String group);

    /**
     * Items of an Observable<Void> carry no data, so subscribers learn only that a change
     * happened, not which readout changed.
     */
    public Observable<Void> readoutModified();
}
