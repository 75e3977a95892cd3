package com.mivovia.bolton.javax.xml.stream.events;

import java.util.Iterator;

import javax.xml.namespace.QName;

/**
 *
 * @see XMLEvent
 * @see Characters
 * @see Comment
 * @see ProcessingInstruction
 */
public interface EndElement extends XMLEvent {

    /**
     * Returns the QName of the end element
     * @return the QName of the end element
     */
    public QName getName();

    /**
     * Use this method to get a list of all namespaces that go out of scope
     * at this end element
     * The Iterator will contain only Namespace interfaces or is empty
     *
     */
    public Iterator getNamespaces();
}
