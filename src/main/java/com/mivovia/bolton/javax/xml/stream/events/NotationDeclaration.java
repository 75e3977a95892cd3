package com.mivovia.bolton.javax.xml.stream.events;

/**
 *
 * Represents a notation declaration event in the XML Stream
 * @see XMLEvent
 * @see Characters
 * @see Comment
 * @see ProcessingInstruction
 */
public interface NotationDeclaration extends XMLEvent{
    /**
     * Name, public id and system id come from the notation declaration.
     */
    public String getName();

    public String getPublicId();

    public String getSystemId();
}
