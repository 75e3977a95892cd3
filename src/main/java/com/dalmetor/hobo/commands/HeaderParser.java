/*
 * Walks a logger header laid out as tag records: a two-byte big-endian ID, a one- or two-byte
 * length, then that many data bytes. getNextTag reads one record, either at an explicit offset or
 * at an internal cursor it advances itself. findTagFromID scans from a starting offset for the Nth
 * record with a given ID. The group readers use it to find a group's opening tag, then walk the
 * following records with getNextTag until an end-of-group ID, the end ID or a failed read,
 * decoding values with the typed get...Value helpers. Failures come back as null or as a tag whose
 * ID is -1.
 */
package com.dalmetor.hobo.commands;

import com.google.common.primitives.UnsignedBytes;
import com.dalmetor.hobo.OnsetUtil;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class HeaderParser {
    
    private final byte[] headerBytes;
    /**
     * Cursor used only when getNextTag is called with startLocation 0; it starts at 4, so the
     * first four header bytes are never parsed as a tag, and each such call moves it to the
     * following record.
     */
    private int currentTagIndex;
    /**
     * Mask keeping the low 15 bits of a two-byte length, which drops the top bit of its second
     * byte.
     */
    private final int FIFTEEN_BITS = 32767;
    /**
     * ID read when both ID bytes are 0xFF; getNextTag also uses -1 as its failure ID, so loops
     * that stop on it stop on both.
     */
    private final short TAG_END = -1;

    public HeaderParser(byte[] bytes) {
        headerBytes = bytes;
        currentTagIndex = 4;
    }

    /**
     * Returns a tag with ID -1 rather than null when the record would run past the array or its
     * first byte is not -120. A nonzero startLocation reads there without touching the cursor, so
     * offset 0 itself can't be requested.
     */
    public TagData getNextTag(int startLocation) {
            
        TagData headerTag = new TagData();

        int iTagAddress = startLocation == 0 ? currentTagIndex : startLocation;
        int iOffset = iTagAddress;

        if((iOffset + 2) > headerBytes.length) {
            headerTag.setTagID(-1);
            return headerTag;
        }

        byte[] iBufferData = { headerBytes[iOffset], headerBytes[iOffset+1] };

        if(iBufferData[0] != -120) {
            headerTag.setTagID(-1);
            return headerTag;
        }

        short iTagValue;
        byte[] tagValueByte = { headerBytes[iOffset], headerBytes[iOffset+1] };

        ByteBuffer bb = ByteBuffer.wrap(tagValueByte);
        // ByteBuffer defaults to big-endian, so the first byte is the high byte of the ID.
        iTagValue = bb.getShort();

        iOffset += 2;

        if((iOffset + 2) > headerBytes.length) {
            headerTag.setTagID(-1);
            return headerTag;
        }

        byte iTagLength1 = headerBytes[iOffset];
        byte iTagLength2 = headerBytes[iOffset+1];

        byte iTagLength8 = iTagLength1;

        int iTagLength;

        // Bit 7 of the first length byte picks the form: when set, the two bytes are combined low
        // byte first and masked, e.g. 0x85 0x01 gives 0x0185 = 389; when clear, the byte itself is
        // the length, 0 to 127.
        if (OnsetUtil.isBitSet(iTagLength8, 7)) {
            byte[] lenValueByte = {iTagLength1, iTagLength2};

            iTagLength = (UnsignedBytes.toInt(lenValueByte[0]) | (UnsignedBytes.toInt(lenValueByte[1]) << 8)) & FIFTEEN_BITS;
            iOffset += 2;
        } else {
            iTagLength = iTagLength8;
            iOffset++;
        }

        // Location is the record's start, its ID, whereas findTagFromID stores where the data
        // begins.
        headerTag.setLocationInFile(iTagAddress);
        headerTag.setInstance(0);
        headerTag.setTagID(iTagValue);
        headerTag.setTagLength(iTagLength);

        // Rejects a length that reaches beyond the array, so copyOfRange below never pads with
        // zeros.
        if((headerTag.getTagLength() + iOffset) > headerBytes.length) {
            headerTag.setTagID(-1);
            return headerTag;
        }

        byte[] tagData = Arrays.copyOfRange(headerBytes, iOffset, headerTag.getTagLength() + iOffset);
        headerTag.setTagRawData(tagData);
        // The byte right after the data; the group walkers pass it back in to step record by
        // record.
        headerTag.setNextTagAddress(headerTag.getTagLength() + iOffset);

        if(startLocation == 0)
            currentTagIndex = headerTag.getNextTagAddress();

        return headerTag;
    }

    /** return null if end of header is reached 0xff 0xff
    **/
    public TagData findTagFromID(short iIDToFind, int iGroupMember, int startLocation) {
        // iGroupMember is a 1-based count of matches: 1 returns the first record with the ID, 2
        // the second; 0 or less never matches, so the scan runs on to the end record and returns
        // null. The scan starts at startLocation (4 when 0) and neither reads nor moves the
        // cursor.
        int iTagCount = 0;
        int dataLength = headerBytes.length;
        int startPos = startLocation == 0 ? 4 : startLocation;
        int iOffset = startPos;

        TagData headerTag = new TagData();

        if (iOffset + 1 >= dataLength) {
            return null;
        }

        byte[] currentBuffer = Arrays.copyOfRange(headerBytes, iOffset, iOffset+2);

        // Only the first record's leading byte is checked against -120; later records are taken as
        // they come.
        if (currentBuffer[0] != -120) {
            return null;
        }

        while(iOffset < headerBytes.length) {
            if((iOffset + 2) >= dataLength) {
                return null;
            }

            short iTagValue = 0;

            byte[] tagValueByte = Arrays.copyOfRange(headerBytes, iOffset, iOffset+2);

            ByteBuffer bb = ByteBuffer.wrap(tagValueByte);
            iTagValue = bb.getShort();
            iOffset += 2;

            if((iOffset + 1) >= dataLength) {
                return null;
            }

            byte[] buffer = Arrays.copyOfRange(headerBytes, iOffset, iOffset+2);

            byte iTagLength1 = buffer[0];
            byte iTagLength8 = iTagLength1;

            short iTagLength;

            if (OnsetUtil.isBitSet(iTagLength8, 7)) {
                byte[] lenValueByte = Arrays.copyOfRange(headerBytes, iOffset, iOffset+2);
                iTagLength = (short) ((UnsignedBytes.toInt(lenValueByte[0]) | (UnsignedBytes.toInt(lenValueByte[1]) << 8)) & FIFTEEN_BITS);
                iOffset += 2;
            } else {
                iTagLength = iTagLength8;
                iOffset++;
            }

            // The ID test runs before the end test, so searching for -1 with member 1 returns the
            // end record itself.
            if (iTagValue == iIDToFind) {
                iTagCount++;

                if (iTagCount == iGroupMember) {

                    // Stores the offset of the data, not of the record start; the group readers
                    // resume parsing from there.
                    headerTag.setLocationInFile(iOffset);
                    headerTag.setInstance(iTagCount);
                    headerTag.setTagID(iTagValue);
                    headerTag.setTagLength(iTagLength);

                    byte[] tagData = Arrays.copyOfRange(headerBytes, iOffset, headerTag.getTagLength() + iOffset);
                    headerTag.setTagRawData(tagData);

                    return headerTag;
                }
            }

            if (iTagValue == TAG_END) {
                return null;
            }

            // Skips the data to land on the next record's ID.
            iOffset += iTagLength;
        }

        return null;
    }

    /**
     * Builds a SensorTag from the iGroupMember-th group opened by ID -30698, decoding each
     * following record by ID until -30703, the end ID or a failed read. IDs not listed below are
     * skipped, and fields with no record keep SensorTag's defaults apart from the two
     * display-present flags, which start false.
     */
    public SensorTag getChannelGroupMember(int iGroupMember) {
        final short TAG_ENDCHANNELGROUP = -30703;

        // first find the desired channel group and store the data
        TagData channelTag = this.findTagFromID((short)-30698, iGroupMember, 0);

        if(channelTag == null) {
            return null;
        }

        SensorTag resultTag = new SensorTag();
        resultTag.setAlarmHighDisplayValuePresent(false);
        resultTag.setAlarmLowDisplayValuePresent(false);

        // Walking starts where the group tag's data begins, as reported by findTagFromID.
        int iCount = channelTag.getLocationInFile();

        TagData dataTag;

        while(true) {
            dataTag = this.getNextTag(iCount);

            if(dataTag == null) {
                break;
            }

            if(dataTag.getTagID() == TAG_ENDCHANNELGROUP) {
                break;
            }

            // Also matches getNextTag's -1 failure result, so a truncated or malformed record ends
            // the loop instead of repeating the same offset.
            if(dataTag.getTagID() == TAG_END) {
                break;
            }

            byte[] tagBytes = dataTag.getTagRawData();

            switch(dataTag.getTagID()) {
                case -30677:
                    // Enabled flags are only ever set true, and only when the matching value
                    // record is present.
                    resultTag.setLowAlarmEnabled(true);
                    resultTag.setAlarmLowRealValue(this.getFloatValue(tagBytes));
                    break;
                case -30676:
                    resultTag.setHighAlarmEnabled(true);
                    resultTag.setAlarmHighRealValue(this.getFloatValue(tagBytes));
                    break;
                case -30675:
                    resultTag.setAlarmLowDisplayValue(this.getFloatValue(tagBytes));
                    resultTag.setAlarmLowDisplayValuePresent(true);
                    break;
                case -30674:
                    resultTag.setAlarmHighDisplayValue(this.getFloatValue(tagBytes));
                    resultTag.setAlarmHighDisplayValuePresent(true);
                    break;
                case -30542:
                    resultTag.setAlarmHysteresisMode((int) this.get8BitValue(tagBytes));
                    break;
                case -30671:
                    // Splits the data into big-endian 4-byte floats; bytes past a multiple of 4
                    // are dropped, e.g. 10 bytes give 2 coefficients and ignore the last 2.
                    int iOffset = 0;
                    float[] pressureCoefficients = new float[tagBytes.length / 4];

                    if (tagBytes.length > 0) {
                        byte[] coefficientBytes = new byte[4];
                        for (int i = 0; i < tagBytes.length / 4; i++) {
                            for (int j = 0; j < 4; j++) {
                                coefficientBytes[j] = tagBytes[iOffset + j];
                            }
                            pressureCoefficients[i] = this.getFloatValue(coefficientBytes);
                            iOffset += 4;
                        }
                    }
                    resultTag.setPressureCoefficients(pressureCoefficients);
                    break;
                case -30709:
                    byte sensorEnabled = this.get8BitValue(tagBytes);
                    // Only the value 1 counts as true; any other byte, 2 included, reads as false.
                    resultTag.setSensorEnabled(sensorEnabled == 1);
                    break;
                case -30708:
                    resultTag.setSensorSelected(this.get8BitValue(tagBytes));
                    break;
                case -30685:
                    resultTag.setAlarmLockoutLow(this.get16BitValue(tagBytes));
                    break;
                case -30684:
                    resultTag.setAlarmLockoutHigh(this.get16BitValue(tagBytes));
                    break;
                case -30526:
                    byte co2AutoCalibrationEnabled = this.get8BitValue(tagBytes);
                    resultTag.setCO2AutoCalibrationEnabled(co2AutoCalibrationEnabled == 1);
                    break;
                case -30525:
                    byte co2AltCompensationEnabled = this.get8BitValue(tagBytes);
                    resultTag.setCO2AltCompensationEnabled(co2AltCompensationEnabled == 1);
                    break;
                case -30524:
                    resultTag.setCO2AltCompensationValue(this.getFloatValue(tagBytes));
                    break;
                case -30523:
                    byte co2AltCompensationUSUnits = this.get8BitValue(tagBytes);
                    resultTag.setCO2AltCompensationUSUnits(co2AltCompensationUSUnits == 1);
                    break;
                case -30522:
                    byte co2ManualCalibrationEnabled = this.get8BitValue(tagBytes);
                    resultTag.setCO2ManualCalibrationEnabled(co2ManualCalibrationEnabled == 1);
                    break;
            }

            // Continue from the byte after this record's data.
            iCount = dataTag.getNextTagAddress();
        }

        return resultTag;
    }

    /**
     * Returns the first byte; an empty array throws ArrayIndexOutOfBoundsException.
     */
    public byte get8BitValue(byte[] rawTagData) {
        byte[] valueByte = rawTagData;

        return valueByte[0];
    }

    /**
     * Empty data gives 0; otherwise the first two bytes are read big-endian, e.g. 0x01 0x02 gives
     * 258. Extra bytes are ignored, and a single byte throws BufferUnderflowException.
     */
    public short get16BitValue(byte[] rawTagData) {
        byte[] valueBytes = rawTagData;

        if(valueBytes.length == 0)
            return 0;

        ByteBuffer bb = ByteBuffer.wrap(valueBytes);
        return bb.getShort();
    }

    /**
     * Same rules with four bytes: empty gives 0, and one to three bytes throw
     * BufferUnderflowException.
     */
    public int get32BitValue(byte[] rawTagData) {
        byte[] valueBytes = rawTagData;

        if(valueBytes.length == 0)
            return 0;

        ByteBuffer bb = ByteBuffer.wrap(valueBytes);
        return bb.getInt();
    }

    /**
     * Reads the first four bytes as a big-endian IEEE 754 float; empty data gives 0.0.
     */
    public float getFloatValue(byte[] rawTagData) {
        byte[] valueBytes = rawTagData;

        if(valueBytes.length == 0)
            return (float) 0.0;

        ByteBuffer bb = ByteBuffer.wrap(valueBytes);
        return bb.getFloat();
    }

    public double getDoubleValue(byte[] rawTagData) {
        byte[] valueBytes = rawTagData;

        if(valueBytes.length == 0)
            return 0.0;

        ByteBuffer bb = ByteBuffer.wrap(valueBytes);
        // Absolute read at index 0, so at least eight bytes are needed.
        return bb.getDouble(0);
    }

    public String getStringValue(byte[] rawTagData) {
        byte[] valueBytes = rawTagData;
        String s = "";

        try {
            // Decodes every byte as UTF-8, so any zero padding in the data ends up as NUL
            // characters in the string.
            s = new String(valueBytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return s;
    }

    /**
     * Decodes eight bytes: two year bytes, month, day, hour, minute, second, and a last byte
     * handed to Joda as the millisecond field. Data shorter than eight bytes returns the current
     * time in the given zone instead.
     */
    public DateTime getDateTimeValue(byte[] rawTagData, DateTimeZone timezone) {
        byte[] valueBytes = rawTagData;
        DateTime date = new DateTime(timezone);

        if(valueBytes.length < 8)
            return date;

        byte iYear1 = (byte)(valueBytes[0] & 0xFF);
        byte iYear2 = (byte)(valueBytes[1] & 0xFF);

        byte[] baMonths = valueBytes;
        int iMonth = baMonths[2] & 0xFF;
        int iDay = baMonths[3] & 0xFF;
        int iHour = baMonths[4] & 0xFF;
        int iMinute = baMonths[5] & 0xFF;
        int iSecond = baMonths[6] & 0xFF;
        int iHoundredTH = baMonths[7] & 0xFF;

        // The first byte is multiplied by 100 and the second added, so bytes a and b give the year
        // 100a + b.
        int year = (int)iYear1 * 100 + (int)iYear2;

        // Joda throws IllegalFieldValueException for out-of-range fields such as month 0 or hour
        // 24.
        date = new DateTime(year, iMonth, iDay, iHour, iMinute, iSecond, iHoundredTH, timezone);

        return date;
    }

    /**
     * True only when the first onsetHeaderEvalSize bytes are all 0xFF, read as -1.
     */
    public boolean isFromManufacturing(int onsetHeaderEvalSize) {
        boolean result = false;

        // A size of 0 yields true. A size past the array end pads the copy with zeros and so
        // yields false. A negative size throws IllegalArgumentException.
        byte[] checkHeaderData = Arrays.copyOfRange(headerBytes, 0, onsetHeaderEvalSize);

        for(int i = 0; i < checkHeaderData.length; i++) {
            if(checkHeaderData[i] != -1) {
                return result;
            }
        }

        result = true;

        return result;
    }

    /**
     * Same walk as getChannelGroupMember, for the group opened by ID -30680: fills logging
     * interval seconds and sample count from 32-bit big-endian values and leaves the other TagData
     * fields at their defaults. Returns null when the group is missing.
     */
    public TagData getLoggingIntervalGroupMembers(int intervalGroupMember) {
        final short TAG_ENDINTERVAL = -30703;

        TagData intervalTag = this.findTagFromID((short)-30680, intervalGroupMember, 0);

        if(intervalTag == null) {
            return null;
        }

        TagData resultTag = new TagData();

        int iCount = intervalTag.getLocationInFile();

        TagData dataTag;

        while(true) {
            dataTag = this.getNextTag(iCount);

            if(dataTag == null) {
                break;
            }

            if(dataTag.getTagID() == TAG_ENDINTERVAL) {
                break;
            }

            if(dataTag.getTagID() == TAG_END) {
                break;
            }

            switch(dataTag.getTagID()) {
                case -30712:
                    // Get Logging interval
                    resultTag.setLoggingIntervalSeconds(this.get32BitValue(dataTag.getTagRawData()));
                    break;
                case -30679:
                    // Get number of samples
                    resultTag.setNumberOfSamples(this.get32BitValue(dataTag.getTagRawData()));
                    break;
            }

            iCount = dataTag.getNextTagAddress();
        }

        return resultTag;
    }

}
