package com.mivovia.bolton.javax.xml.stream.events;

/**
 * Base of the event interfaces in this package.
 */
public interface XMLEvent {
}
