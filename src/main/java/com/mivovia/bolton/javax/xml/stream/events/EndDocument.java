package com.mivovia.bolton.javax.xml.stream.events;

/**
 * @see XMLEvent
 * @see Characters
 * @see Comment
 * @see ProcessingInstruction
 */
public interface EndDocument extends XMLEvent {
    
}
