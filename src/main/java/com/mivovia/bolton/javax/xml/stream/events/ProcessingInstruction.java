package com.mivovia.bolton.javax.xml.stream.events;

/**
 * Represents a Processing Instructions event
 * @see XMLEvent
 * @see Characters
 * @see Comment
 * @see ProcessingInstruction
 */
public interface ProcessingInstruction extends XMLEvent {
    /**
     * The target of the processing instruction
     * @return the target
     */
    public String getTarget();

    /**
     * The data section of the processing instruction
     * @return the data or null
     */
    public String getData();
}
