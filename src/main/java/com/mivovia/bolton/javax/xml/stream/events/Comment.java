package com.mivovia.bolton.javax.xml.stream.events;

/**
 * @see XMLEvent
 * @see Characters
 * @see Comment
 * @see ProcessingInstruction
 */
public interface Comment extends XMLEvent{
    /**
     * Returns the character data inside this comment as one string.
     */
    public String getText();
}
