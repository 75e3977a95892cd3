/*
 * Records that a device was seen at a given moment. Events are built only through create, which
 * sets the private fields once. The time is stored as a plain Date, and seenOn rebuilds a Joda
 * DateTime on each call. Equality and hashing look at the device alone.
 */
package com.dalmetor.hobo;

import java.util.Date;
import java.util.TimeZone;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@Immutable
public final class ScanEvent {
    private PersistentHoboDevice device;
    private Date seenOn;

    public static ScanEvent create(final PersistentHoboDevice device, final DateTime seenOn) {
        ScanEvent event = new ScanEvent();
        event.setDevice(device);
        event.setSeenOn(seenOn);
        return event;
    }

    private ScanEvent() {}

    private void setDevice(final PersistentHoboDevice device) {
        this.device = device;
    }

    public PersistentHoboDevice getDevice() {
        return device;
    }

    private void setSeenOn(final DateTime seenOn) {
        // Only the instant is kept, so the zone of the given DateTime is dropped; a null seenOn
        // throws NullPointerException here.
        this.seenOn = seenOn.toDate();
    }

    public DateTime seenOn() {
        // The zone is the JVM default at call time, so an event created in UTC reads back in local
        // time with the same instant.
        return new DateTime(seenOn, DateTimeZone.forTimeZone(TimeZone.getDefault()));
    }

    @Override
    public int hashCode() {
        // The time is left out, so two scans of the same device at different moments hash alike
        // and compare equal.
        return new HashCodeBuilder()
                .append(device)
                .build();
    }

    @Override
    public boolean equals(@Nullable final Object object) {
        if(! (object instanceof ScanEvent)) {
            return false;
        }
        ScanEvent event = (ScanEvent) object;

        return new EqualsBuilder()
                .append(this.device, event.device)
                .isEquals();
    }
}
