/*
 * Abstract base for one scanned device advertisement, holding its name, serial, model, status
 * byte, lock state, scaled signal strength and DFU flag as set once by the constructor. Identity
 * is the serial alone: equals and hashCode ignore every other field, so two advertisements from
 * the same device with different signal strength or status are equal and collapse to one entry in
 * a set or map key. Subclasses supply the human-readable status text and report whether they
 * describe a logger or a gateway.
 */
package com.dalmetor.hobo;

import android.content.Context;

import com.dalmetor.hobo.commands.Model;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public abstract class Advertisement {
	private String deviceName;
	private String deviceSerial;
	private String deviceModel;
	private byte statusByte;
	private boolean isDeviceLocked;
	/**
	 * Signal strength already bucketed by AdPacketHandler.getScaledRSSIValue, so 0 to 6 rather
	 * than dBm.
	 */
	private int scaledRSSI;
	private boolean isDFUDevice;
	
	protected Advertisement(String deviceName, String deviceSerial, String deviceModel, byte statusByte, boolean isDeviceLocked, int scaledRSSI, boolean isDFUDevice) {
		super();
		this.deviceName = deviceName;
		this.deviceSerial = deviceSerial;
		this.deviceModel = deviceModel;
		this.statusByte = statusByte;
		this.isDeviceLocked = isDeviceLocked;
		this.scaledRSSI = scaledRSSI;
		this.isDFUDevice = isDFUDevice;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Hashes only the serial so it stays consistent with equals; changing one without the
		// other breaks hashed collections.
		return new HashCodeBuilder().append(deviceSerial).toHashCode();
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		boolean isEqual = false;

		if (!(obj instanceof Advertisement)) {
			isEqual = false;
		} else {
			Advertisement other = Advertisement.class.cast(obj);
			// Compares serials only; two advertisements whose serials are both null are treated as
			// equal.
			isEqual = new EqualsBuilder().append(other.deviceSerial, deviceSerial).isEquals();
		}

		return isEqual;
	}
	
	public String getDeviceName() {
		return deviceName;
	}
	
	public String getDeviceSerial() {
		return deviceSerial;
	}
	
	public String getDeviceModel() {
		return deviceModel;
	}
	
	public byte getStatusByte() {
		return statusByte;
	}
	
	public boolean isDeviceLocked() {
		return isDeviceLocked;
	}
	
	public int getDeviceScaledSignalStrength() {
		return scaledRSSI;
	}
	
	public boolean getIsDFUDevice() {
		return isDFUDevice;
	}
	
	/**
	 * Derived from the model string each call rather than from the subclass type.
	 */
	public boolean isGateway() {
		return Model.isGateway(deviceModel);
	}
	
	public abstract String getStatus(Context context);
	
	public abstract AdvertisementType type();
	
	public enum AdvertisementType {
		LOGGER, GATEWAY
	}
}
