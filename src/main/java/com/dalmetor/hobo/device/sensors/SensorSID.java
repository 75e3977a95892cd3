/*
 * Pairs each known sensor identifier with its one-byte code, and fromByte resolves a received byte
 * back to its constant. In the grouped families the low nibble stays the same while the high
 * nibble runs 2, 3, 4, 5, 6 for the base, MIN, MAX, AVG and STD entries, as with 0x21 to 0x61 for
 * THERMISTOR.
 */
package com.dalmetor.hobo.device.sensors;

/**
 * A collection of known SIDs and their associated byte values.
 */
public enum SensorSID {
	THERMISTOR((byte)0x21),
	THERMISTOR_MIN((byte)0x31),
	THERMISTOR_MAX((byte)0x41),
	THERMISTOR_AVG((byte)0x51),
	THERMISTOR_STD((byte)0x61),

	SI7051_THERMISTOR_2((byte)0x23),
	SI7051_THERMISTOR_2_MIN((byte)0x33),
	SI7051_THERMISTOR_2_MAX((byte)0x43),
	SI7051_THERMISTOR_2_AVG((byte)0x53),
	SI7051_THERMISTOR_2_STD((byte)0x63),

	SI7051_THERMISTOR_3((byte)0x29),
	SI7051_THERMISTOR_3_MIN((byte)0x39),
	SI7051_THERMISTOR_3_MAX((byte)0x49),
	SI7051_THERMISTOR_3_AVG((byte)0x59),
	SI7051_THERMISTOR_3_STD((byte)0x69),

	SI7051_THERMISTOR_4((byte)0x32),
	SI7051_THERMISTOR_5((byte)0x2F),

	WATER_THERMISTOR((byte)0x22),
	CX_TRANSPORT_THERMISTOR((byte)0x36),
	PH_THERMISTOR((byte)0x3E),

	GE_CHIPCAP_2_RH((byte)0x24),
	GE_CHIPCAP_2_RH_MIN((byte)0x34),
	GE_CHIPCAP_2_RH_MAX((byte)0x44),
	GE_CHIPCAP_2_RH_AVG((byte)0x54),
	GE_CHIPCAP_2_RH_STD((byte)0x64),

	SENSIRON_SHT75_RH((byte)0x2D),
	SENSIRON_SHT75_RH_MIN((byte)0x3D),
	SENSIRON_SHT75_RH_MAX((byte)0x4D),
	SENSIRON_SHT75_RH_AVG((byte)0x5D),
	SENSIRON_SHT75_RH_STD((byte)0x6D),

	SENSIRON_SHT31_RH((byte)0x42),
	
	CO2((byte)0x28),
	CO2_MIN((byte)0x38),
	CO2_MAX((byte)0x48),
	CO2_AVG((byte)0x58),
	CO2_STD((byte)0x68),
	
	DIFF_PRESSURE((byte)0x2A),
	ABS_PRESSURE((byte)0x2B),
	BARO_PRESSURE((byte)0x2C),	
	WATER_DEPTH((byte)0x2E),
	LIGHT((byte)0x30),
	MILLIVOLTS((byte)0x3F),
	PH((byte)0x40),
	DEWPOINT((byte)0x60),
	BATTERY((byte)0x7F);

	private final byte sid;

	SensorSID(byte sid) {
		this.sid = sid;
	}

	public byte sid() {
		return this.sid;
	}

	public static SensorSID fromByte(byte sid) {
		// Linear scan over values(). The byte codes are all distinct, so at most one constant
		// matches, and an unlisted byte throws IllegalArgumentException instead of returning null.
		for(SensorSID sensorSID : values()) {
			if(sensorSID.sid() == sid) {
				return sensorSID;
			}
		}
		throw new IllegalArgumentException("Unknown SID");
	}
}
