/*
 * Holds what a user enters or the device captures while configuring a gateway: serial number,
 * label, location and time zone. Both public constructors run or copy the same initialisation: the
 * serial-number constructor fills defaults, and the copy constructor takes every field from an
 * existing instance. The object moves between Android components as a Parcelable, so writeToParcel
 * and the private Parcel constructor must handle the same seven fields in the same order.
 */
package com.dalmetor.hobo.gateway;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.util.Date;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Container for values input or captured from users during the gateway configuration
 * procedure, such as the gateway's serial number, label, location and time zone.
 */
public class GatewayConfigurationProperties implements Parcelable {

    private static final Logger LOG =
            LoggerFactory.getLogger(GatewayConfigurationProperties.class);


    @Expose private boolean isTimeZoneDST;
    @Expose private int timeZoneOffset;
    @Expose private String timeZoneName;

    /**
     * The serial number is assigned before setUpDefaults because the default label is taken from
     * it.
     */
    public GatewayConfigurationProperties(final String serialNumber) {
        this.serialNumber = serialNumber;

        //defaults
        setUpDefaults();
    }

    /**
     * Latitude and longitude start as NaN, which is unequal to every value, itself included, so
     * callers must check them with Double.isNaN rather than ==.
     */
    private void setUpDefaults() {
        locationLatitude = Double.NaN;
        locationLongitude = Double.NaN;
        // A null serial number falls back to the fixed text "Deployment Description".
        gatewayLabel = serialNumber != null ? serialNumber : "Deployment Description";
        timeZoneName = TimeZone.getDefault().getDisplayName();
        // TimeZone.getOffset returns milliseconds, including any daylight saving in force at that
        // instant, so dividing by 1000 gives seconds. For example, a zone five hours behind UTC
        // gives -18000000 ms, stored as -18000.
        timeZoneOffset = TimeZone.getDefault().getOffset(new Date().getTime()) / 1000;
        isTimeZoneDST = TimeZone.getDefault().inDaylightTime(new Date());
    }

    /**
     * Copies all seven fields. A new field must be added here, in writeToParcel and in the Parcel
     * constructor, or it is silently lost on copy or parcelling.
     */
    public GatewayConfigurationProperties(final GatewayConfigurationProperties src) {
        this.serialNumber = src.serialNumber;
        this.locationLatitude = src.locationLatitude;
        this.locationLongitude = src.locationLongitude;
        this.gatewayLabel = src.gatewayLabel;
        this.timeZoneName = src.timeZoneName;
        this.timeZoneOffset = src.timeZoneOffset;
        this.isTimeZoneDST = src.isTimeZoneDST;
    }


    private String serialNumber;

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

   
    private String gatewayLabel;

    public String getGatewayLabel() {
        return gatewayLabel;
    }

    public void setGatewayLabel(String gatewayLabel) {
        this.gatewayLabel = gatewayLabel;
    }


    private double locationLatitude;

    public double getLocationLatitude() {
        return locationLatitude;
    }

    public void setLocationLatitude(double locationLatitude) {
        this.locationLatitude = locationLatitude;
    }


    private double locationLongitude;

    public double getLocationLongitude() {
        return locationLongitude;
    }

    public void setLocationLongitude(double locationLongitude) {
        this.locationLongitude = locationLongitude;
    }

    public String getTimeZoneName() {
        return timeZoneName;
    }

    public void setTimeZoneName(final String timeZoneName) {
        this.timeZoneName = timeZoneName;
    }

    public int getTimeZoneOffset() {
        return timeZoneOffset;
    }

    public void setTimeZoneOffset(final int timeZoneOffset) {
        this.timeZoneOffset = timeZoneOffset;
    }

    public boolean isTimeZoneDST() {
        return isTimeZoneDST;
    }

    public void setTimeZoneDST(final boolean isTimeZoneDST) {
        this.isTimeZoneDST = isTimeZoneDST;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Write order must match the read order in the private Parcel constructor exactly, since a
        // Parcel is read positionally.
        dest.writeString(this.serialNumber);
        dest.writeDouble(this.locationLatitude);
        dest.writeDouble(this.locationLongitude);
        dest.writeString(this.gatewayLabel);
        dest.writeString(this.timeZoneName);
        dest.writeInt(this.timeZoneOffset);
        // Parcel has no boolean writer here, so the flag goes out as byte 1 or 0 and is read back
        // as true for any nonzero byte.
        dest.writeByte(this.isTimeZoneDST ? (byte) 1 : (byte) 0);
    }

    public static final Parcelable.Creator<GatewayConfigurationProperties> CREATOR =
            new Parcelable.Creator<GatewayConfigurationProperties>() {
                @Override
                public GatewayConfigurationProperties createFromParcel(final Parcel source) {
                    return new GatewayConfigurationProperties(source);
                }

                @Override
                public GatewayConfigurationProperties[] newArray(final int size) {
                    return new GatewayConfigurationProperties[size];
                }
            };

    /**
     * Reachable only through CREATOR; it reads fields in the order writeToParcel wrote them.
     */
    private GatewayConfigurationProperties(final Parcel in) {
        this.serialNumber = in.readString();
        this.locationLatitude = in.readDouble();
        this.locationLongitude = in.readDouble();
        this.gatewayLabel = in.readString();
        this.timeZoneName = in.readString();
        this.timeZoneOffset = in.readInt();
        this.isTimeZoneDST = in.readByte() != 0;
    }
}
