package com.mivovia.bolton.javax.xml.stream.events;

import javax.xml.namespace.QName;

/**
 * Declares methods to access attribute data.
 */
public interface Attribute extends XMLEvent {

    /**
     *  Gets the QName for this attribute
     *
     *  @return the QName of this attribute
     */
    public QName getName();

    /**
     * Return the normalized attribute value
     *
     * @return the value of this attribute
     */
    public String getValue();

    /**
     * Gets the type for this attribute
     *
     * @return the type of this attribute
     */
    public String getDTDType();

    /**
     * Returns whether this attribute was specified in the start tag of the element
     *
     * @return true this attribute was specified in the start tag of the element
     */
    public boolean isSpecified();
}
