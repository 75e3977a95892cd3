package com.mivovia.bolton.javax.xml.stream.util;

import com.mivovia.bolton.javax.xml.stream.XMLStreamException;
import com.mivovia.bolton.javax.xml.stream.events.XMLEvent;

/**
 * This interface is implemented by classes that want to consume events.
 * The incoming events are consumed event by event.
 */
public interface XMLEventConsumer{

    /**
     * Takes one event per call and may fail with XMLStreamException.
     */
    public void add(XMLEvent event) throws XMLStreamException;
}
