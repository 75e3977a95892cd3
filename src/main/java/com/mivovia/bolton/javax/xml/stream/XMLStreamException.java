package com.mivovia.bolton.javax.xml.stream;

/**
 * Checked exception of the stream API copy; only declared by util/XMLEventAllocator and
 * XMLEventConsumer.
 */
public class XMLStreamException extends Exception {

    public XMLStreamException() {
    }

    public XMLStreamException(String msg) {
        super(msg);
    }

    public XMLStreamException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
