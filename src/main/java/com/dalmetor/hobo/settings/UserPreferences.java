/*
 * Declares the stored user settings: account credentials and server address, readout sharing,
 * launch defaults, time zone, units, firmware polling, gateway choices and prompt flags. Most
 * values come as a getter and a setter, some toggles as enable, disable and is-query methods, and
 * one flag as two same-name overloads. Implementations are supplied by injection;
 * ConfigDetailsSensorGroup, for one, reads the saved units to format sensor limits.
 */
package com.dalmetor.hobo.settings;

import com.dalmetor.hobo.Advertisement;
import com.dalmetor.hobo.ValueUnits;
import com.dalmetor.hobo.datafiles.Format;
import com.dalmetor.hobo.device.config.LoggerLaunchProperties;
import com.dalmetor.hobo.device.sensors.Sensor;

import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;

/**
 * Provides access to the user's stored preferences, managing reading, writing and removing them.
 */
public interface UserPreferences {

    // Save/Retrieve Hobolink user information

    void logoutUser();

    /**
     * The account user name, server address, password, numeric id and pass key are stored as
     * separate values, each with its own setter and getter.
     */
    void setHoboLinkUser(String user);

    String getHoboLinkUser();

    String getHobolinkURL();

    void setHobolinkURL(String url);

    String getHoboLinkPassword();

    void setHoboLinkPassword(String password);

    void setHoboLinkUserId(long id);

    long getHoboLinkUserId();

    void setAccountPassKey(int passKey);

    int getAccountPassKey();

    boolean isUploadEnabled();

    void setHoboLinkUploadEnabled(boolean enabled);

    /**
     * Recipients are a Set of strings, so a collection passed in or returned cannot hold the same
     * address twice; the add and remove methods below take one address at a time.
     */
    void setReadoutRecipients(Set<String> recipients);

    Set<String> getReadoutRecipients();

    void addReadoutRecipient(String recipient);

    void removeReadoutRecipient(String recipient);

    /**
     * Toggles like this come as separate enable and disable methods plus an is-query, rather than
     * one boolean setter.
     */
    void enableAutoShareEmail();

    void disableAutoShareEmail();

    boolean isAutoShareEmailEnabled();

    // saving last viewed collection
    void saveSensorCollection(List<Sensor> collection);

    // Retrieve latest set of user selected sensors
    List<Sensor> getSavedSensorCollection(String deviceSerialNumber);

    // saving last viewed device launch settings
    void saveLaunchProperties(LoggerLaunchProperties properties);

    // retrieve saved launch settings
    LoggerLaunchProperties getSavedLaunchProperties();

    void setReadoutFileFormatType(Format format);

    Format getReadoutFileFormatType();

    void setReadoutSubject(String subject);

    String getReadoutSubject();

    void enableAutomaticTimeZone();

    void disableAutomaticTimeZone();

    boolean isAutomaticTimeZoneEnabled();

    boolean isWiFiOnly();

    void setWiFiOnly(boolean wifiOnly);

    String getTimeZoneSelection();

    void setTimeZoneSelection(String timeZoneID);

    /**
     * The launch start, contents, setting and label choices each use their own TS enum type, and
     * each has a getter of the same type further down.
     */
    void setLaunchStartType(TSLaunchStartType launchStartType);

    void setLaunchContentsType(TSLaunchContentsType launchContentsType);

    void setLaunchSettingType(TSLaunchSettingType launchSettingType);

    void setLaunchLabelType(TSLaunchLabelType launchLabelType);

    void setLaunchStartDate(DateTime launchStartDate);

    void disableTimeSaveReadout();

    boolean isTimeSaveReadoutEnabled();

    void enableTimeSaveReadout();

    void disableTimeSaveConfigure();

    boolean isTimeSaveConfigureEnabled();

    void enableTimeSaveConfigure();

    void disableTroubleshootingLog();

    /**
     * ConfigDetailsSensorGroup calls this during every setup to format burst and alarm limit
     * values, so whatever units are stored decide how those limits display.
     */
    ValueUnits getSavedUnits();

    void storeUnitsSelection(ValueUnits valueUnits);

    boolean isTroubleshootingLogEnabled();

    void enableTroubleshootingLog();

    /**
     * Overloaded name: this no-argument form returns the flag and the boolean form below takes the
     * new value.
     */
    boolean showOnlyMyDevices();

    void showOnlyMyDevices(boolean myDev);

    TSLaunchStartType getLaunchStartType();

    TSLaunchContentsType getLaunchContentsType();

    TSLaunchSettingType getLaunchSettingType();

    TSLaunchLabelType getLaunchLabelType();

    DateTime getLaunchStartDate();

    boolean isDiagnosticSharingEnabled();

    void enableDiagnosticSharing();

    void disableDiagnosticSharing();

    // Methods to manage firmware URL User preferences
    void setFirmwareURL(String URL);

    String getFirmwareUrl();

    // saving last firmware api polled time
    void setLastFirmwareApiCheck(DateTime theDateTime);

    // retrieving the last firmware api polled time
    DateTime lastFirmwareApiCheck();

    /**
     * Gateway options are plain booleans, each with a setter and an is-query.
     */
    void setUseMxGatewaysTapped(boolean useMxGatewaysTapped);

    void setDefaultUploadGateway(boolean setAsDefaultUpload);

    boolean isUseMxGatewaysTapped();

    boolean isDefaultUploadGateway();

    Advertisement.AdvertisementType deviceListSelection();

    void setDeviceListSelection(Advertisement.AdvertisementType filter);

    /**
     * Works with int version codes, the same type setSavedVersion takes.
     */
    int getPreviouslySavedVersion();

    void setSavedVersion(int versionCode);

    /**
     * Prompt flags use a show-prefixed query, and each is paired with a setter that takes the new
     * value.
     */
    boolean showRequestBluetoothPrompt();

    void setShowRequestBluetoothPrompt(boolean showRequestBluetooth);

    boolean showRequestLocationPrompt();

    void setShowRequestLocationPrompt(boolean showlocationPrompt);
}
