/*
 * A HoboDevice that can travel through a Parcel. Instances come from the create methods or from
 * CREATOR, which reads fields back in the same order writeToParcel writes them. State starts
 * ACTIVE and moves forward only from ACTIVE to UNKNOWN to INACTIVE through the mark methods, while
 * markActive resets it from any state. Equality and hash code rest on the address alone, and
 * getDeviceStatus turns the status byte into display text.
 */
package com.dalmetor.hobo;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.dalmetor.hobo.commands.Model;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * {@linkplain android.os.Parcelable Parcelable} implementation of {@link HoboDevice}. 
 * 
 * @see android.os.Parcelable Parcelable
 * @see android.os.Bundle#putParcelable(String, android.os.Parcelable) Bundle.putParcelable(String, Parcelable)
 * @see android.os.Parcel#writeParcelable(android.os.Parcelable, int) Parcel.writeParcelable(Parcelable, int)
 */
public final class ParcelableHoboDevice implements Parcelable, HoboDevice {
	
	public static ParcelableHoboDevice create(
			String address,
			String name,
			String serial,
			String model,
			byte statusByte,
			boolean lastKnownLockStatus,
			int lastKnownBatteryLevel,
			boolean isDFUDevice) {
		return new ParcelableHoboDevice(address, name, serial, model, statusByte, lastKnownLockStatus, lastKnownBatteryLevel, isDFUDevice);
	}
	
	/**
	 * Copies the fields, then replays the other device's state through the mark methods, since a
	 * new instance starts ACTIVE and markInactive is allowed only from UNKNOWN. Any state other
	 * than UNKNOWN or INACTIVE leaves the copy ACTIVE.
	 */
	public static ParcelableHoboDevice create(HoboDevice other) {
		ParcelableHoboDevice parcelableDevice =  new ParcelableHoboDevice(
				other.getAddress(),
				other.getName(),
				other.getSerialNumber(),
				other.getModelNumber(),
				other.getStatusByte(),
				other.getLastKnownLockStatus(),
				other.getLastKnownBatteryLevel(),
				other.isDFUDevice());
		switch (other.getState()) {
		case UNKNOWN:
			parcelableDevice.markUnknown();
			break;
		case INACTIVE:
			parcelableDevice.markUnknown();
			parcelableDevice.markInactive();
			break;
		}
		return parcelableDevice;
	}
	
	/**
	 * Implementation of the <i>creator</i> as required by {@link Parcelable}.
	 */
	public static final Creator<ParcelableHoboDevice> CREATOR = new Creator<ParcelableHoboDevice>() {
		
		@Override
		public ParcelableHoboDevice createFromParcel(Parcel source) {
			return new ParcelableHoboDevice(source);
		}

		@Override
		public ParcelableHoboDevice[] newArray(int size) {
			return new ParcelableHoboDevice[size];
		}
	};
	
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(address);
		dest.writeString(name);
		dest.writeString(serial);
		dest.writeString(model);
		dest.writeByte(statusByte);
		dest.writeInt(state.ordinal());
		dest.writeByte((byte) (lastKnownLockStatus ? 1 : 0));
		dest.writeInt(lastKnownBatteryLevel);
		dest.writeByte((byte) (isDFUDevice ? 1 : 0));
	}
	
	@Override
	public String getAddress() {
		return address;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public State getState() {
		return state;
	}

	@Override
	public String getSerialNumber() {
		return serial;
	}

	@Override
	public String getModelNumber() {
		return model;
	}

	@Override
	public byte getStatusByte() {
		return statusByte;
	}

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
				// Waiting always shows the button-start text here; this path has no button-restart
				// case.
				deviceStatance = context.getString(R.string.status_awaiting_button_start);
			} else if (justPowered) {
				deviceStatance = context.getString(R.string.status_power_reset);
			} else {
				deviceStatance = context.getString(R.string.stopped);
			}
		}
		return deviceStatance;
	}

	@Override
	public boolean getLastKnownLockStatus() {
		return lastKnownLockStatus;
	}

	@Override
	public int getLastKnownBatteryLevel() {
		return lastKnownBatteryLevel;
	}

	@Override
	public boolean isDFUDevice() {
		return isDFUDevice;
	}

	@Override
	public void setIsDFUDevice(boolean isDFUDevice) {
		this.isDFUDevice = isDFUDevice;
	}

	@Override
	public @Nonnull boolean isGateway() {
		return Model.isGateway(this.model);
	}

	@Override
	public void markUnknown() {
		// Only ACTIVE may become UNKNOWN, so a second call without markActive in between throws.
		if (state != State.ACTIVE) {
			throw new IllegalStateException("A device can only transition to the unknown state from the active state");
		}
		state = State.UNKNOWN;
	}

	@Override
	public void markInactive() {
		// Only UNKNOWN may become INACTIVE, so reaching INACTIVE from ACTIVE takes markUnknown
		// first.
		if (state != State.UNKNOWN) {
			throw new IllegalStateException("A device can only transition to the inactive state from the unknown state");
		}
		state = State.INACTIVE;
	}

	@Override
	public void markActive() {
		// No check here: any state, including ACTIVE, may go back to ACTIVE.
		state = State.ACTIVE;
	}

	/**
	 * Reads fields in writeToParcel's order. An ordinal outside State.values() throws
	 * ArrayIndexOutOfBoundsException, and the asserts below run only when assertions are enabled.
	 */
	private ParcelableHoboDevice(Parcel in) {
		super();
		
		String address = in.readString();
		String name = in.readString();
		String serial = in.readString();
		String model = in.readString();
		byte statusByte = in.readByte();
		State state = State.values()[in.readInt()];
		
		assert address != null: "Address was not parcelled correctly";
		assert name != null: "Name was not parcelled correctly";
		assert state != null: "State ordinal was not parcelled correctly";
		assert serial != null: "Serial number was not parcelled correctly";
		assert model != null: "Model number was not parcelled correctly";
		
		
		this.address = address;
		this.name = name;
		this.state = state;
		this.serial = serial;
		this.model = model;
		this.statusByte = statusByte;
		// The lock status, battery level and DFU flag follow the state, in the order they were
		// written; a non-zero byte reads as true.
		this.lastKnownLockStatus = in.readByte() != 0;
		this.lastKnownBatteryLevel = in.readInt();
		this.isDFUDevice = in.readByte() != 0;
	}
	
	private ParcelableHoboDevice(
			@Nonnull String address,
			@Nonnull String name,
			@Nonnull String serial,
			@Nonnull String model,
			byte statusByte,
			boolean lastKnownLockStatus,
			int lastKnownBatteryLevel,
			boolean isDFUDevice) {
		
		super();
		this.address = address;
		this.name = name;
		this.serial = serial;
		this.model = model;
		this.statusByte = statusByte;
		this.lastKnownLockStatus = lastKnownLockStatus;
		this.lastKnownBatteryLevel = lastKnownBatteryLevel;
		this.isDFUDevice = isDFUDevice;
	}
	
	private @Nonnull final String address;
	private @Nonnull final String name;
	/**
	 * Besides isDFUDevice, the only field that changes after construction; the argument
	 * constructor leaves it at ACTIVE.
	 */
	private @Nonnull State state = State.ACTIVE;
	private @Nonnull final String serial;
	private @Nonnull final String model;
	private final byte statusByte;
	private final boolean lastKnownLockStatus;
	private final int lastKnownBatteryLevel;
	private boolean isDFUDevice;
	
	@Override
	public int hashCode() {
		return new HashCodeBuilder()
		.append(address)
		.build();
	}
	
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
	
}
