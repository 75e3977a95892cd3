package com.mivovia.bolton.javax.xml.stream.events;

import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;

/**
 *
 * The StartElement is issued by the Parser when an
 * XML element is read from a StAX source.
 *
 * @see XMLEvent
 * @see Characters
 * @see Comment
 * @see ProcessingInstruction
 */
public interface StartElement extends XMLEvent {
    /*
     * Gets the Qualified name of this start element
     * @return the Qualified name of this start element
     */
    public QName getName();

    /**
     * Returns an iterator of attributes.
     * The iterator must contain only {@link Attribute} interfaces.
     *
     * @return an iterator of attributes.
     */
    public Iterator getAttributes();

    /**
     * Returns an iterator of namespaces that have been declared on this element.
     */
    public Iterator getNamespaces();

    /**
     * Returns the attribute referred to by this Qname.
     *
     * @param name The QName of the attribute to look up
     * @return the attribute or null if it does not exist
     */
    public Attribute getAttributeByName(QName name);

    /**
     * Gets the namespace bound to the prefix.
     * 
     * @param prefix namespace prefix to look up
     * @return the namespace bound to the prefix
     */
    public String getNamespaceURI(String prefix);

    /**
     * Get the namespace context
     */
    public NamespaceContext getNamespaceContext();
}
