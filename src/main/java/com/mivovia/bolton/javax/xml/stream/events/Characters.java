package com.mivovia.bolton.javax.xml.stream.events;

/**
 * A CHARACTERS event (CDATA or text).
 *
 * @see XMLEvent
 * @see Characters
 * @see Comment
 * @see ProcessingInstruction
 */
public interface Characters extends XMLEvent {
    /**
     * gets the the character data of a CHARACTERS event as a String
     *
     * @return the String containing the character data
     */
    public String getData();

    /**
     * returns whether the characters are required to be output as CDATA
     * @return true if the characters are CDATA
     */
    public boolean isCData();

    /**
     * Returns whether the character data consists only of whitespace
     * @return true if the character data is all whitespace
     */
    public boolean isWhiteSpace();

    /**
     * Returns whether the characters are defined as ignorable whitespace
     * @return whether the characters are defined as ignorable whitespace
     */
    public boolean isIgnorableWhiteSpace();
}
