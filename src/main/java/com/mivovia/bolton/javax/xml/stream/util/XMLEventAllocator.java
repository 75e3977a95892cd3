package com.mivovia.bolton.javax.xml.stream.util;

import com.mivovia.bolton.javax.xml.stream.XMLStreamException;
import com.mivovia.bolton.javax.xml.stream.XMLStreamReader;
import com.mivovia.bolton.javax.xml.stream.events.XMLEvent;

/**
 * Parsers may use this interface to create instances of XMLEvent.
 */
public interface XMLEventAllocator{

    /**
     * Creates a new allocator.
     * @return a newly constructed allocator based on the state of this allocator
     */
    public XMLEventAllocator newInstance();

    /**
     * Allocate and return an instance of XMLEvent.
     */
    public XMLEvent allocate(XMLStreamReader streamReader) throws XMLStreamException;

    /**
     * Allocate an instance of XMLEvent.
     * The XMLEvent instance must be added to the XMLEventConsumer
     */
    public void allocate(XMLStreamReader streamReader, XMLEventConsumer consumer) throws XMLStreamException;
}
