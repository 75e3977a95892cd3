package com.mivovia.bolton.javax.xml.stream.events;

/**
 *
 * Represents a namespace declaration in the XML Stream
 * @see XMLEvent
 * @see Characters
 * @see Comment
 * @see ProcessingInstruction
 */
public interface Namespace extends Attribute {

    /**
     * Gets the prefix, or "" if this is a default
     * namespace declaration, or null if this is used to undeclare
     * a namespace.
     */
    public String getPrefix();

    /**
     * Gets the uri bound to the prefix
     * This value may be null.
     */
    public String getNamespaceURI();

    /*
    * Returns true if this is a default namespace declaration
    */
    public boolean isDefaultNamespaceDeclaration();
}
