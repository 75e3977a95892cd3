package com.mivovia.bolton.javax.xml.stream;

/**
 * Cursor over an XML document; only named by util/XMLEventAllocator, which nothing calls.
 */
public interface XMLStreamReader {
}
