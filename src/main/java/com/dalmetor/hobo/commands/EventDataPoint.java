package com.dalmetor.hobo.commands;

import java8.util.Optional;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.joda.time.DateTime;

/**
 * Models an event data point from the log format.
 */
public class EventDataPoint {
    private String eventName;
    /**
     * Optional text label for the event.
     */
    private String eventSpecialValue;
    /**
     * Stored as passed, without a copy. equals and hashCode read its contents, so changing the
     * array after the point is placed in a hash set or map breaks lookups.
     */
    private byte[] dataBytes;
    private int eventCode;

    private int eventSubCode;

    private DateTime eventTimeStamp;

    private int sampleCount;

    private int eventTimeOffset;

    /* Numeric value of the event. */
    private double numericValue;

    /* Event value in SI units, empty until set. */
    private Optional<Double> siNumericValue = Optional.empty();
    /**
     * Constructor.
     * eventCode the log packet event code
     * eventSubCode the log packet event subcode
     * eventTimeStamp the event packet timestamp
     * sampleCount the time offset from the start of the log
     */
    public EventDataPoint(int eventCode, int eventSubCode,
            DateTime eventTimeStamp, int sampleCount) {
        // Every field not set here keeps its Java default (null, 0 or 0.0) until its setter runs,
        // and those defaults take part in equals.
        this.eventCode = eventCode;
        this.eventSubCode = eventSubCode;
        this.eventTimeStamp = eventTimeStamp;
        this.sampleCount = sampleCount;
    }

    /**
     * Sets the event time offset
     */
    public void setTimeOffsetOfEvent(int eventTimeOffset) {
        this.eventTimeOffset = eventTimeOffset;
    }

    /**
     * Sets the event name
     */
    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    /**
     * Sets the event data value
     */
    public void setDataValueOfEvent(byte[] dataBytes) {
        this.dataBytes = dataBytes;
    }

    /**
     * Returns the log packet event code
     */
    public int getEventCode() { return eventCode; }


    /**
     * Returns the log packet event subcode
     */
    public int getEventSubCode() { return eventSubCode; }

    /**
     * Returns the event packet timestamp
     */
    public DateTime getEventTimeStamp() {
        return eventTimeStamp;
    }

    /**
     * Returns the time offset from the start of the log
     */

    public int getSampleCount() { return sampleCount; }

    /**
     * Returns the event time offset
     */
    public int getEventTimeOffset() {
        return eventTimeOffset;
    }

    /**
     * Returns the event name
     */
    public String getEventName() {
        return eventName;
    }

    /**
     * Returns the event data value
     */
    public byte[] getDataBytes() {
        return dataBytes;
    }

    /**
     * Sets the event's numeric value.
     * @param numericValue the number it's set to
     */
    public void setNumericValue(double numericValue) {
        this.numericValue = numericValue;
    }

    /**
     * Returns the event numeric value.
     * @return the events's numeric value.
     */
    public double getNumericValue() {
        return numericValue;
    }

    /**
     * Sets the special event value.
     * @param eventSpecialValue the value that is set to eventSpecialValue.
     */
    public void setEventSpecialValue(String eventSpecialValue) {
        this.eventSpecialValue = eventSpecialValue;
    }

    /**
     * Returns the special event value.
     * @return the events's SpecialEventValue.
     */
    public String getEventSpecialValue() {
        return eventSpecialValue;
    }

    /**
     * Sets the event's SI numeric value.
     * @param siNumericValue the number it's set to
     */
    public void setSiNumericValue(double siNumericValue) {
        this.siNumericValue = Optional.of(siNumericValue);
    }

    /**
     * Returns the event's SI numeric value.
     * @return the events's SI numeric value, or NaN if the siNumericValue
     * has never been set.
     */
    public double getSiNumericValue() {
        // NaN never equals itself, so callers must test the result with Double.isNaN rather than
        // ==.
        return siNumericValue.orElse(Double.NaN);
    }

    /**
     * siNumericValue takes no part in equality, so two points that differ only in it are equal.
     * Arrays are compared element by element. Doubles are compared by bit pattern, so NaN equals
     * NaN while 0.0 and -0.0 differ.
     */
    @Override
    public boolean equals(Object o)
    {
        boolean result = false;

        if(o instanceof EventDataPoint)
        {
            EventDataPoint other = EventDataPoint.class.cast(o);

            if(other == this ||
                new EqualsBuilder()
                    .append(eventCode, other.eventCode)
                    .append(eventSubCode, other.eventSubCode)
                    .append(eventTimeStamp, other.eventTimeStamp)
                    .append(sampleCount, other.sampleCount)
                    .append(eventTimeOffset, other.eventTimeOffset)
                    .append(eventName, other.eventName)
                    .append(dataBytes, other.dataBytes)
                    .append(numericValue, other.numericValue)
                    .append(eventSpecialValue, other.eventSpecialValue)
                    .isEquals()
            )
                result = true;
        }

        return result;
    }

    /**
     * Must list the same fields as equals. Adding a field to one and not the other breaks the hash
     * contract.
     */
    @Override
    public int hashCode()
    {
        return new HashCodeBuilder()
                .append(eventCode)
                .append(eventSubCode)
                .append(eventTimeStamp)
                .append(sampleCount)
                .append(eventTimeOffset)
                .append(eventName)
                .append(dataBytes)
                .append(numericValue)
                .append(eventSpecialValue)
                .hashCode();
    }
}
