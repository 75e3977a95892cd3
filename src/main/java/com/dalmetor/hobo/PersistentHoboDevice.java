package com.dalmetor.hobo;

import android.content.Context;

import com.dalmetor.hobo.commands.Model;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Simple concrete implementation of the {@link HoboDevice} interface
 * which provides local state management for the device. The state of a 
 * device may be changed by using the <code>mark</code> operations on this
 * class.
 * 
 * An instance may be compared with another instance using
 * the {@linkplain org.apache.commons.lang3.builder.EqualsBuilder Apache Commons EqualsBuilder}.
 * Two instances are considered equal if their underlying address attribute
 * values are equal. All other attributes are ignored. Furthermore, an 
 * instance may be used in a collection without having to worry about
 * equality consistency since this class efficiently implements 
 * {@link Object#hashCode() hashCode}.
 *  
 * 
 * @see Object#hashCode() Object.hashCode()
 * @see org.apache.commons.lang3.builder.EqualsBuilder Apache Commons EqualsBuilder
 */
public final class PersistentHoboDevice implements HoboDevice {

	/**
	 * Factory method for creating device based on the given underlying 
	 * arguments. This method provides a clean way for navigating
	 * the context sensitive nature of creating an object of this
	 * type.
	 * 
	 * @param address The {@linkplain android.bluetooth.BluetoothDevice#getAddress() hardware address} of the underlying device
	 * @param name The name of the device
	 * @param state The current state of the device
	 * @param serial The serial number of the device
	 * @param model The model number of the device
	 * @return A newly created Hobo device in the given state
	 * 
	 * @see android.bluetooth.BluetoothDevice BluetoothDevice
	 * @see android.bluetooth.BluetoothDevice#getAddress() BluetoothDevice.getAddress()
	 */
	public static PersistentHoboDevice create(
			String address, 
			String name, 
			State state, 
			String serial, 
			String model,
			byte statusByte,
			boolean lastKnownLockStatus,
			int lastKnownBatteryLevel,
			boolean isDFUDevice) {
		
		// Every field is set here. A null argument is still stored, and only surfaces when its
		// getter throws.
		PersistentHoboDevice device = new PersistentHoboDevice();
		device.setAddress(address);
		device.setName(name);
		device.setState(state);
		device.setSerialNumber(serial);
		device.setModelNumber(model);
		device.setDeviceStatus(statusByte);
		device.setLastKnownLockStatus(lastKnownLockStatus);
		device.setLastKnownBatteryLevel(lastKnownBatteryLevel);
		device.setIsDFUDevice(isDFUDevice);
		return device;
	}

	/**
	 * Copies the state as it is, whereas ParcelableHoboDevice rebuilds it through mark calls.
	 */
	public static PersistentHoboDevice create(HoboDevice other) {
		PersistentHoboDevice device = new PersistentHoboDevice();
		device.setAddress(other.getAddress());
		device.setName(other.getName());
		device.setState(other.getState());
		device.setSerialNumber(other.getSerialNumber());
		device.setModelNumber(other.getModelNumber());
		device.setDeviceStatus(other.getStatusByte());
		device.setLastKnownLockStatus(other.getLastKnownLockStatus());
		device.setLastKnownBatteryLevel(other.getLastKnownBatteryLevel());
		device.setIsDFUDevice(other.isDFUDevice());
		return device;
	}
	
	/**
	 * Hashes the address alone, in the same way as ParcelableHoboDevice, so the two classes agree
	 * in mixed collections.
	 */
	@Override
	public int hashCode() {
		return new HashCodeBuilder()
			.append(address)
			.toHashCode();
	}
	
	/**
	 * Equal to any HoboDevice with the same address. getAddress throws when either address is
	 * null, so comparing an incomplete instance fails rather than returning false.
	 */
	@Override
	public boolean equals(@Nullable Object object) {
		
		boolean isEqual;
		
		if (!(object instanceof HoboDevice)) {
			isEqual = false;
		} else {
			HoboDevice rhs = (HoboDevice) object;
			isEqual = new EqualsBuilder()
			.append(rhs.getAddress(), this.getAddress())
			.isEquals();
		}
		
		return isEqual;
	}

	/**
	 * Only the create factories build instances, so all fields are filled in one place.
	 */
	private PersistentHoboDevice() {
		
	}
	
	private void setSerialNumber(String serial) {
		this.serial = serial;
	}
	
	/**
	 * This getter, like the model, address, name and state getters, throws IllegalStateException
	 * instead of returning null.
	 */
	@Override
	public String getSerialNumber() {
		
		String serial = this.serial;
		
		if (serial == null) {
			throw new IllegalStateException("Serial may not be null");
		} else {
			return serial;
		}
	}
	
	private void setModelNumber(String model) {
		this.model = model;
	}
	
	@Override
	public String getModelNumber() {
		
		String model = this.model;
		
		if (model == null) {
			throw new IllegalStateException("Model may not be null");
		} else {
			return model;
		}
	}
	
	@Override
	public byte getStatusByte() {
		return statusByte;
	}

	private void setDeviceStatus(byte statusByte) {
		this.statusByte = statusByte;
	}

	/**
	 * Uses the same decoding as ParcelableHoboDevice. isBitSet indices 0 to 3 are just powered,
	 * logging, delaying and waiting, and gateways decode the whole byte instead.
	 */
	@Override
	public String getDeviceStatus(Context context) {
		String deviceStatance = "";
		if (isGateway()) {
			deviceStatance = context.getString(GatewayAdvertisement.ConfiguredState.parse(statusByte).stringResource());
		} else {
			boolean justPowered = OnsetUtil.isBitSet(statusByte, 0);
			boolean logging = OnsetUtil.isBitSet(statusByte, 1);
			boolean delaying = OnsetUtil.isBitSet(statusByte, 2);
			boolean waiting = OnsetUtil.isBitSet(statusByte, 3);
			boolean isConfigured = logging || delaying || waiting;
			if (isConfigured) {
				deviceStatance = context.getString(R.string.configured);
			}
			if (logging) {
				if (deviceStatance.length() > 0) {
					deviceStatance = deviceStatance + ", ";					
				}
				deviceStatance = deviceStatance + context.getString(R.string.status_logging);
			} else if (delaying) {
				deviceStatance = context.getString(R.string.status_awaiting_delayed);
			} else if (waiting) {
				deviceStatance = context.getString(R.string.status_awaiting_button_start);
			} else if (justPowered) {
				deviceStatance = context.getString(R.string.status_power_reset);
			} else {
				deviceStatance = context.getString(R.string.stopped);
			}
		}
		return deviceStatance;
	}

	private void setAddress(String address) {
		this.address = address;
	}
	
	@Override
	public String getAddress() {
		
		String address = this.address;
		
		if (address == null) {
			throw new IllegalStateException("Address may not be null");
		} else {
			return address;
		}
	}

	private void setName(String name) {
		this.name = name;
	}
	
	@Override
	public String getName() {
		
		String name = this.name;
		
		if (name == null) {
			throw new IllegalStateException("Name may not be null");
		} else {
			return name;
		}
	}
	
	private void setState(State state) {
		this.state = state;
	}
	
	@Override
	public State getState() {
		
		State state = this.state;
		
		if (state == null) {
			throw new IllegalStateException("State may not be null");
		} else {
			return state;
		}
	}

	@Override
	public boolean getLastKnownLockStatus() {
		return lastKnownLockStatus;
	}

	public void setLastKnownLockStatus(boolean lastKnownLockStatus) {
		this.lastKnownLockStatus = lastKnownLockStatus;
	}

	@Override
	public int getLastKnownBatteryLevel() {
		return lastKnownBatteryLevel;
	}

	public void setLastKnownBatteryLevel(int lastKnownBatteryLevel) {
		this.lastKnownBatteryLevel = lastKnownBatteryLevel;
	}

	@Override
	public void setIsDFUDevice(boolean isDFUDevice) {
		this.isDFUDevice = isDFUDevice;
	}

	@Override
	public boolean isDFUDevice() {
		return isDFUDevice;
	}

	/**
	 * Returns false when no model is set, rather than throwing as getModelNumber does.
	 */
	@Override
	public @Nonnull boolean isGateway() {
		return (this.model != null && Model.isGateway(this.model));
	}
	
	/**
	 * Unlike ParcelableHoboDevice, the mark operations here accept any current state.
	 */
	@Override
	public void markUnknown() {
		this.state = State.UNKNOWN;
	}

	@Override
	public void markInactive() {
		this.state = State.INACTIVE;
	}

	@Override
	public void markActive() {
		this.state = State.ACTIVE;
	}

	/**
	 * Reference fields stay null until they are set through a factory.
	 */
	private @Nullable String address;
	private @Nullable String name;
	private @Nullable State state;
	private @Nullable String serial;
	private @Nullable String model;
	private @Nullable byte statusByte;
	private boolean lastKnownLockStatus;
	private int lastKnownBatteryLevel;
	private boolean isDFUDevice;
}
