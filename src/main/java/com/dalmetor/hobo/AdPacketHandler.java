package com.dalmetor.hobo;

import com.google.common.collect.Lists;
import com.dalmetor.hobo.commands.Model;
import com.dalmetor.hobo.device.sensors.SensorModel;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses a raw scan record into an Advertisement, trying the normal layout first and then the DFU
 * layouts; gives null when none matches.
 */
public class AdPacketHandler {
	private static final Logger LOG = LoggerFactory.getLogger(AdPacketHandler.class);
	
	// Ad Packet index constants
	private static final int MANUFACTURER_START             = 0;
	/**
	 * These offsets index the extracted sub-packet, not the raw record; each END is exclusive, as
	 * in Arrays.copyOfRange.
	 */
	private static final int MANUFACTURER_END               = 2;
	private static final int VERSION_START                  = 2;
	private static final int VERSION_END                    = 3;
	private static final int SERIAL_NUM_START               = 3;
	private static final int SERIAL_NUM_END                 = 7;
	private static final int PID_START                      = 7;
	private static final int PID_END                        = 9;
	private static final int FLAGS_START                    = 9;
	private static final int FLAGS_END                      = 10;
	/**
	 * Windows in the raw record, end exclusive: normal 8..30 (22 bytes), DFU 5..14 and secure DFU
	 * 9..18 (9 bytes each).
	 */
	private static final int ONSET_DFU_START                = 5;
	private static final int ONSET_DFU_END                  = 14;
	private static final int ONSET_SECURE_DFU_START         = 9;
	private static final int ONSET_SECURE_DFU_END           = 18;
	private static final int ONSET_START                    = 8;
	private static final int ONSET_END                      = 30;
	
	/**
	 * Compared byte for byte with bytes 0..1 of a sub-packet.
	 */
	private static final byte[] ONSET_MANUFACTURER_CODE = {(byte) 0xC5, (byte) 0x00};
	
	/**
	 * The DFU layouts are tried whenever the normal layout yields null, including when its PID
	 * matches no Model.
	 */
	public static Advertisement createAdvertisementFromAdPacket(byte[] adPacket, int rssi) {
		// Try to build a normal Onset packet
		Advertisement onsetAd = buildNormalOnsetPacket(adPacket, rssi);
		
		// If it's null, try to build a DFU advertisement packet
		if (onsetAd == null) {
			onsetAd = buildOnsetDFUAd(adPacket, rssi);
		}
		
		// Return the Onset advertisement
		return onsetAd;
	}
	
	/**
	 * Builds a normal onset advertisement packet.  This can be either a logger or a gateway
	 */
	private static Advertisement buildNormalOnsetPacket(byte[] adPacket, int rssi) {
		// Isolate the Onset subarray from the ad data array and transform the bytes into an unsigned byte array
        byte[] onsetBytesPacket = getSubPacketFromAdPacket(adPacket, AdvertisementType.ONSET);
        byte[] unsignedBytes = OnsetUtil.createUnsignedByteArray(onsetBytesPacket);

        // Get the manufacturer code of the advertisement packet - we only care about Onset advertisement packets
		byte[] manufacturerCode = getManufactureCode(unsignedBytes);
        
		Advertisement advertisement = null;
		
        // If this is not an Onset advertisement, stop processing the packet here
        if (!Arrays.equals(ONSET_MANUFACTURER_CODE, manufacturerCode)) {
        	return advertisement;
        }
        
        // Get the serial number from the advertisement
        String serialNumber = getSerialNumber(unsignedBytes);
        // The padded window always holds four bytes; the serial is a signed little-endian int,
        // e.g. bytes 01 02 00 00 give "513".
        assert serialNumber != null : "Serial Number should not be null";
        
        // Get the version number of the advertisement
        int versionNumber = getVersionNumber(unsignedBytes);
        
        // Get the model number of the advertisement
        String modelNumber = getModelNumber(unsignedBytes);
        // An unknown PID ends parsing here, and the caller then tries the DFU layouts on the same
        // record.
        if (modelNumber == null) {
        	// just continue through
        	LOG.trace("Unsupported model found, moving on.");
        	return advertisement;
        }
        
        // Get the flag byte of the advertisement
        byte flagByte = getFlagByte(unsignedBytes);
        
        // Get the status of the locked flag
        boolean isLocked = getLockStatus(flagByte);
        
        int scaledRssiValue = getScaledRSSIValue(rssi);
        
		// Gateways take status from byte 10 and skip alarm, sensor and USB parsing; configured and
		// network states come from that same byte.
		if (Model.isGateway(modelNumber)) {
			byte statusByte = unsignedBytes[GATEWAY_STATUS_INDEX];
			advertisement = GatewayAdvertisement.newBuilder()
					.serial(serialNumber).name(serialNumber).model(modelNumber).status(statusByte).locked(isLocked).rssi(scaledRssiValue)
					.isDFUDevice(false)
					.configuredState(GatewayAdvertisement.ConfiguredState.parse(statusByte))
					.networkState(GatewayAdvertisement.NetworkState.parse(statusByte))
					.build();
		} else {
			// Get the status of the alarming flag
	        boolean isAlarming = getAlarmState(unsignedBytes, versionNumber, flagByte);
	        
	        boolean isUsbLoggerPresent = getUsbPowered(flagByte, modelNumber);
	        
	        boolean isUsbLoggerConnected = getUsbConnected(flagByte, modelNumber);
	        
	        // Get the value numbers from the advertisement
	        int statusByteIndex = 0;
	        // By version: 0 or 1 puts sensors at 12; 2–3 at 13; 4 at 14; 11 has status 11 with
	        // sensors at 12; any other version above 4 has status 14 with sensors at 15.
	        int sensorByteIndex = 12;
	        // Stays 0 for versions 4 and below, so the logging bit is clear and water channels
	        // report -888.88f.
	        byte gen64StatusByte = 0;
	        if (versionNumber > 3) {
	            if (versionNumber > 4) {
	                if (versionNumber == 11) {
	                    statusByteIndex = 11;
	                    sensorByteIndex = 12;
	                } else {
	                    statusByteIndex = 14;
	                    sensorByteIndex = 15;
	                }
	            } else {
	                sensorByteIndex = 14;
	            }
	        } else if (versionNumber > 1) {
	            sensorByteIndex = 13;
	        }
	        
	        if (versionNumber > 4) {
	            gen64StatusByte = getStatus64Byte(unsignedBytes, statusByteIndex);
	        }
	        
	        // Parse sensor data from the ad packet
	        List<Number> sensorValues = getSensorValuesFromAd(unsignedBytes, OnsetUtil.isBitSet(gen64StatusByte, 1), sensorByteIndex, modelNumber);
	        
	        boolean isReadOut = getReadOutFlag(gen64StatusByte, versionNumber);
	        
	        boolean isPickMe = getPickMe(versionNumber, flagByte);
	        
	        advertisement = LoggerAdvertisement.newBuilder()
	        		.serial(serialNumber).name(serialNumber).model(modelNumber).status(gen64StatusByte)
	        		.alarming(isAlarming).pickMe(isPickMe).locked(isLocked).readOut(isReadOut).rssi(scaledRssiValue).sensorValues(sensorValues)
	        		.usbPowered(isUsbLoggerPresent).usbConnected(isUsbLoggerConnected).isDFUDevice(false)
	        		.build();
		}
		
		return advertisement;
	}
	
	/**
	 * Tries the DFU window, then the secure DFU window; these ads carry status 0, unlocked and no
	 * sensor values. An unknown PID in the DFU window returns null without trying the secure
	 * window.
	 */
	private static Advertisement buildOnsetDFUAd(byte[] adPacket, int rssi) {
		Advertisement advertisement = null;
		
		// Isolate the DFU subarray from the ad data array and transform the bytes into an unsigned byte array
        byte[] onsetBytesPacket = getSubPacketFromAdPacket(adPacket, AdvertisementType.DFU);
        byte[] unsignedBytes = OnsetUtil.createUnsignedByteArray(onsetBytesPacket);

        // Get the manufacturer code of the advertisement packet - we only care about Onset advertisement packets
		byte[] manufacturerCode = getManufactureCode(unsignedBytes);

		// If this is the DFU Onset advertisement, process it
        if (Arrays.equals(ONSET_MANUFACTURER_CODE, manufacturerCode)) {
        	// Get the serial number from the advertisement
        	String serialNumber = getSerialNumber(unsignedBytes);
        	
        	// Get the Model number of the device - This is the PID info
    		String modelNumber = getModelNumber(unsignedBytes);
    		if (modelNumber == null) {
    			// just continue through
    			LOG.trace("Unsupported model found, moving on.");
    			return advertisement;
    		}
    		
    		int scaledRssiValue = getScaledRSSIValue(rssi);
    		
    		advertisement = LoggerAdvertisement.newBuilder()
    				.serial(serialNumber).status((byte) 0).name(serialNumber).model(modelNumber).rssi(scaledRssiValue).locked(false)
    				.isDFUDevice(true)
    				.build();
        } else {
        	// If it's not the DFU onset advertisement, check if it's the Secure Onset Advertisement
            byte[] secureOnsetBytesPacket = getSubPacketFromAdPacket(adPacket, AdvertisementType.SECURE_DFU);
            byte[] secureUnsignedBytes = OnsetUtil.createUnsignedByteArray(secureOnsetBytesPacket);
            byte[] secureManufacturerCode = getManufactureCode(secureUnsignedBytes);
            
            if (Arrays.equals(ONSET_MANUFACTURER_CODE, secureManufacturerCode)) {
            	// Get the serial number from the advertisement
                String serialNumber = getSerialNumber(secureUnsignedBytes);
                
                // Get the Model number of the device - This is the PID info
        		String modelNumber = getModelNumber(secureUnsignedBytes);
        		if (modelNumber == null) {
        			// just continue through
        			LOG.trace("Unsupported model found, moving on.");
        			return advertisement;
        		}
        		
        		int scaledRssiValue = getScaledRSSIValue(rssi);
        		
        		advertisement = LoggerAdvertisement.newBuilder()
        				.serial(serialNumber).status((byte) 0).name(serialNumber).model(modelNumber).rssi(scaledRssiValue).locked(false)
        				.isDFUDevice(true)
        				.build();
            }
        }
		
		return advertisement;
	}
	
	/**
	 * Reads the model's adChannels() in order from consecutive slices of adPacketLength() bytes;
	 * slices running past the packet end are zero-padded, so every channel still gets a value.
	 */
	private static List<Number> getSensorValuesFromAd(byte[] unsignedBytes, boolean loggingState, int sensorByteIndex, String modelNumberString) {
		int sensorByteArraySize = unsignedBytes.length;
		// Runs from sensorByteIndex to the end of the 22-byte sub-packet, e.g. 7 bytes when it
		// starts at 15.
		byte[] sensorBytes = Arrays.copyOfRange(unsignedBytes, sensorByteIndex, sensorByteArraySize);
		
		List<Number> sensorValues = Lists.newArrayList();
		
		int sensorPointer = 0;
		for (SensorModel model: Model.valueOf(modelNumberString).adChannels()) {
			Number sensorValue;
			// These channels report -888.88f while the logging bit is clear, yet still advance the
			// pointer so later channels stay aligned.
			if ((model == SensorModel.WATER_THERMISTOR || model == SensorModel.WATER_DEPTH) && !loggingState) {
                sensorValue = Float.valueOf(-888.88f);
            } else {
                sensorValue = model.transfer(copyRangePadded(sensorBytes, sensorPointer, sensorPointer + model.adPacketLength()));
            }
            
            sensorValues.add(sensorValue);
            
            sensorPointer += model.adPacketLength();
        }
		
		return sensorValues;
	}
	
	/**
	 * Pulls a list of individual bytes from the scan record byte array.
	 */
	private static byte[] getSubPacketFromAdPacket(byte[] scanRecord, AdvertisementType type) {
		// Always returns end - start bytes, whatever the record length, so the fixed offsets below
		// never go out of range.
		byte[] subPacket;
		
        switch (type) {
            case ONSET:
                subPacket = copyRangePadded(scanRecord, ONSET_START, ONSET_END);
        		break;
        	case DFU:
        		subPacket = copyRangePadded(scanRecord, ONSET_DFU_START, ONSET_DFU_END);
        		break;
        	case SECURE_DFU:
        		subPacket = copyRangePadded(scanRecord, ONSET_SECURE_DFU_START, ONSET_SECURE_DFU_END);
        		break;
        	default:
        		subPacket = copyRangePadded(scanRecord, ONSET_START, ONSET_END);
        		break;
        }
		
		return subPacket;
	}
	
	/**
	 * Copies the given range of bytes, filling with zeros any part of the range that lies beyond the source array.
	 */
	private static byte[] copyRangePadded(byte[] source, int start, int end) {
		// E.g. a 10-byte source with range 8..30 gives 22 bytes: 0..1 copied, the rest zero. A
		// null source or a start past the end gives all zeros; end below start gives an empty
		// array.
		byte[] result = new byte[Math.max(0, end - start)];
		if (source != null && start >= 0 && start < source.length) {
			int length = Math.min(end, source.length) - start;
			if (length > 0) {
				System.arraycopy(source, start, result, 0, length);
			}
		}
		return result;
	}
	
	/**
	 * Pulls the manufacturer code from the bytes of an advertisement packet.  The list of bytes that is passed in must be the "subPacket" list
	 */
	private static byte[] getManufactureCode(byte[] bytes) {
		byte[] code = Arrays.copyOfRange(bytes, MANUFACTURER_START, MANUFACTURER_END);
		return code;
	}
	
	/**
	 * Pulls the serial number from the bytes of an advertisement packet.  The list of bytes that is passed in must be the "subPacket" list
	 */
	private static String getSerialNumber(byte[] bytes) {
		byte[] tempBytes = Arrays.copyOfRange(bytes, SERIAL_NUM_START, SERIAL_NUM_END);
        ByteBuffer serialNumberBuffer = ByteBuffer.wrap(tempBytes);
        serialNumberBuffer.order(ByteOrder.LITTLE_ENDIAN);
        return Integer.toString(serialNumberBuffer.getInt());
	}
	
	/**
	 * Pulls the version number from the bytes of an advertisement packet.  The list of bytes that is passed in must be the "subPacket" list
	 */
	private static int getVersionNumber(byte[] bytes) {
		byte[] onsetVersion = Arrays.copyOfRange(bytes, VERSION_START, VERSION_END);
		// Java bytes are signed, so a stored value of 0x80 or above comes back negative and takes
		// the same branches as versions 0 and 1.
		return onsetVersion[0];
	}
	
	/**
	 * Pulls the model number from the bytes of an advertisement packet.  The list of bytes that is passed in must be the "subPacket" list
	 */
	private static String getModelNumber(byte[] bytes) {
		byte[] tempBytes = Arrays.copyOfRange(bytes, PID_START, PID_END);
        ByteBuffer byteBuffer = ByteBuffer.wrap(tempBytes).order(ByteOrder.LITTLE_ENDIAN);
        // Signed little-endian short, e.g. bytes 34 12 give 0x1234; null when findByPid has no
        // match.
        return Model.findByPid(byteBuffer.getShort()).map(Model::name).orElse(null);
	}
	
	/**
	 * Pulls the flag byte from the bytes of an advertisement packet.  The list of bytes that is passed in must be the "subPacket" list
	 */
	private static byte getFlagByte(byte[] bytes) {
		byte[] flagBytes = Arrays.copyOfRange(bytes, FLAGS_START, FLAGS_END);
        byte flagByte = flagBytes[0];
        return flagByte;
	}
	
	/**
	 * Reads the locked state from the flag byte of an advertisement packet.
	 */
	private static boolean getLockStatus(byte flagByte) {
		// Bit 0 of the flag byte.
		boolean isLocked = (flagByte & 1) == 1;
		return isLocked;
	}
	
	/**
	 * Pulls the alarm state from the bytes of an advertisement packet.  The list of bytes that is passed in must be the "subPacket" list
	 */
	private static boolean getAlarmState(byte[] bytes, int versionNumber, byte flagByte) {
		boolean isAlarming = false;
		// From version 4, byte 10 decides, compared as a signed byte, so 0x80 and above count as
		// not alarming; older versions use flag bit 2.
		if (versionNumber > 3) {
			byte[] highAlarmBytes = Arrays.copyOfRange(bytes, 10, 12);
	        isAlarming = highAlarmBytes[0] > 0;
	    } else {
	    	isAlarming = (flagByte & 4) != 0;
	    }
		
		return isAlarming;
	}
	
	/**
	 * Reads the pick-me state from the flag byte of an advertisement packet; its bit depends on the version number.
	 */
	private static boolean getPickMe(int versionNumber, byte flagByte) {
		boolean isPickMe = false;
		// Version 9 uses bit 5, version 10 and later use bit 2; every other version reports false.
		if (versionNumber == 9) {
            isPickMe = OnsetUtil.isBitSet(flagByte, 5);
        } else if (versionNumber >= 10) {
            isPickMe = OnsetUtil.isBitSet(flagByte, 2);
        }
		
		return isPickMe;
	}
	
	/**
	 * Reads the USB Device powered state from the flag byte of an advertisement packet.
	 */
	private static boolean getUsbPowered(byte flagByte, String modelNumberString) {
		// Mask 4 is also the pick-me bit from version 10 and the alarm bit up to version 3; it is
		// read here only for USB models.
		boolean isUsbLoggerPresent = OnsetUtil.isUsbLogger(modelNumberString) && ((flagByte & 4) > 0);
		return isUsbLoggerPresent;
	}
	
	/**
	 * Reads the USB Device connected state from the flag byte of an advertisement packet.
	 */
	private static boolean getUsbConnected(byte flagByte, String modelNumberString) {
		boolean isUsbLoggerConnected = OnsetUtil.isUsbLogger(modelNumberString) && ((flagByte & 8) > 0);
		return isUsbLoggerConnected;
	}
	
	/**
	 * Pulls the status byte of the generation 64 device from the bytes of an advertisement packet.  The list of bytes that is passed in must be the "subPacket" list
	 */
	private static byte getStatus64Byte(byte[] bytes, int statusByteIndex) {
		byte[] gen64StatusBytes = Arrays.copyOfRange(bytes, statusByteIndex, statusByteIndex + 2);
	    byte gen64StatusByte = gen64StatusBytes[0];
		return gen64StatusByte;
	}
	
	/**
	 * Reads the read out state from the status byte of an advertisement packet.
	 */
	private static boolean getReadOutFlag(byte statusByte, int versionNumber) {
		// True only from version 5 and only when status bit 4 is clear.
		boolean isReadOut = versionNumber >= 5 && !OnsetUtil.isBitSet(statusByte, 4);
		return isReadOut;
	}
	
    /**
     * Determine Scaled RSSI value on a scale of 0-6.
     *
     * @param rssi RSSI value in dBm
     */
    public static int getScaledRSSIValue(int rssi) {
        int rssiValue;
        if (rssi <= -100) {
            rssiValue = 0;
        } else if (rssi <= -86) {
            rssiValue = 1;
        } else if (rssi <= -79) {
            rssiValue = 2;
        } else if (rssi <= -75) {
            rssiValue = 3;
        } else if (rssi <= -65) {
            rssiValue = 4;
        } else if (rssi <= -55) {
            rssiValue = 5;
        } else if (rssi <= 0) {
            rssiValue = 6;
        } else {
            rssiValue = 0;
        }

        return rssiValue;
    }
	
	/**
	 * Offset into the normal sub-packet; loggers read the same byte as the alarm byte.
	 */
	private static final int GATEWAY_STATUS_INDEX = 10;
	
	/**
	 * Selects which raw-record window getSubPacketFromAdPacket copies.
	 */
	private enum AdvertisementType {
		ONSET, DFU, SECURE_DFU
	}
}
