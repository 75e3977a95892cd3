package com.dalmetor.hobo;

import android.content.Context;

import javax.annotation.Nonnull;

/**
 * Interface for defining the behavior of a U* device.
 */
public interface HoboDevice {
	/**
	 * Get the name of this HoboDevice
	 * @return	Name of this device
	 */
	@Nonnull
	public String getName();
	
	/**
	 * Get the serial number of this HoboDevice
	 * @return	Serial number of this device
	 */
    @Nonnull
	public String getSerialNumber();	
	
	/**
	 * Get the address to which this HoboDevice is advertised
	 * according to its advertisement packet. This address is 
	 * where to send connection GATT connection requests.
	 * @return	Address of this device
	 */
	@Nonnull
	public String getAddress();	
	
	/**
	 * Check whether this device is a part of a HOBOlink Gateway.
	 * @return	True if this device is part of a Gateway, false otherwise
	 */
	@Nonnull
	public boolean isGateway();
	
	/**
	 * Get the model number of this HoboDevice
	 * @return	Model number of this device
	 */
	@Nonnull
	public String getModelNumber();	
	
	/**
	 * Mark this HoboDevice active -- U* only
	 */
	public void markActive();

	/**
	 * Mark this HoboDevice inactive -- U* only
	 */
	public void markInactive();
	
	/**
	 * Mark this HoboDevice unknown -- U* only
	 */
	public void markUnknown();
	
	/**
	 * Get the state the of U* device
	 * as advertised in its Gateway service advertisement
	 * packet
	 * @return	State of this device
	 */
	@Nonnull
	public State getState();

	/**
	 * Get the status byte
	 * @return	Status byte of this device
	 */
	public byte getStatusByte();
	
	/**
	 * Returns whether the device was launched to DFU mode
	 * @return true if in DFU mode
	 */
	public boolean isDFUDevice();
	
	/**
	 * Returns the last known battery level
	 * @return	Battery level of this device
	 */
	public int getLastKnownBatteryLevel();
	
	/**
	 * Returns the last known lock status
	 * @return	Lock status of this device
	 */
	public boolean getLastKnownLockStatus();

	/**
	 * Set whether the U* device is in DFU mode
	 * @param isDFU	Mode of the device
	 */
	void setIsDFUDevice(boolean isDFU);
	
	/**
	 * ACTIVE, INACTIVE and UNKNOWN match markActive, markInactive and markUnknown. DFU has no mark
	 * method here. Whether setIsDFUDevice changes getState is left to implementations.
	 */
	static enum State {
		/**
		 * A device which has been seen recently and is advertising with
		 * the U-API service with default transmit power
		 */
		ACTIVE,

		/**
		 * A device which has been seen recently and is NOT advertising with
		 * the U-API service with default transmit power
		 */
		INACTIVE,

		/**
		 * A device which has been not seen recently; typically not in BT range
		 */
		UNKNOWN,
		
		/**
		 * A device in DFU mode
		 */
		DFU
	}

    String getDeviceStatus(Context context);
}
