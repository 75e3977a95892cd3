/*
 * Holds the metadata of one readout file: file name, device serial, readout time, title, group,
 * favorite flag and model number, all fixed at construction. It also tracks upload progress, state
 * and result code, which the update methods change in place. An upload-immediately flag is fixed
 * at construction. Accessors are named after their fields, with no get prefix.
 */
package com.dalmetor.hobo.datafiles;

import com.dalmetor.hobo.api.UploadState;

public class ReadoutMetaData
{
    private final String hoboFileName;
    private final String deviceSerialNumber;
    private final String readoutTime;
    private final String readoutTitle;
    private final String readoutGroup;
    private final boolean favorite;
    private final String modelNumber;
    /**
     * Upload fields are not final, so holders of the same instance see updates made through
     * updateUploadState and updateResultCode.
     */
    private UploadState uploadState;
    private int uploadResultCode;
    private boolean uploadImmediately;

    public ReadoutMetaData(String hoboFileName, String deviceSerialNumber, String readoutTime, String readoutTitle, 
                           String readoutGroup, boolean favorite, String modelNumber, UploadState uploadState, int uploadResultCode, 
                           boolean uploadImmediately)
    {
        this.hoboFileName = hoboFileName;
        this.deviceSerialNumber = deviceSerialNumber;
        this.readoutTime = readoutTime;
        this.readoutTitle = readoutTitle;
        this.readoutGroup = readoutGroup;
        this.favorite = favorite;
        this.modelNumber = modelNumber;
        this.uploadState = uploadState;
        this.uploadResultCode = uploadResultCode;
        this.uploadImmediately = uploadImmediately;
    }
    
    public String hoboFileName()
    {
        return hoboFileName;
    }
    
    public String deviceSerialNumber()
    {
        return deviceSerialNumber;
    }
    
    public String readoutTime()
    {
        return readoutTime;
    }
    
    public String readoutTitle()
    {
        return readoutTitle;
    }
    
    public String readoutGroup()
    {
        return readoutGroup;
    }
    
    public boolean favorite()
    {
        return favorite;
    }
    
    public String modelNumber()
    {
        return modelNumber;
    }
    
    public UploadState uploadState()
    {
        return uploadState;
    }
    
    public int uploadResultCode()
    {
        return uploadResultCode;
    }
    
    /**
     * Only uploadState and uploadResultCode change after construction; uploadImmediately has no
     * setter.
     */
    public void updateUploadState(UploadState uploadState)
    {
        this.uploadState = uploadState;
    }
    
    public void updateResultCode(int resultCode)
    {
        this.uploadResultCode = resultCode;
    }
    
    public boolean uploadImmediately()
    {
        return uploadImmediately;
    }
}
