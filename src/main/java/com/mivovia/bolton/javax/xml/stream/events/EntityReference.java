package com.mivovia.bolton.javax.xml.stream.events;

/**
 * @see XMLEvent
 * @see Characters
 * @see Comment
 * @see ProcessingInstruction
 */
public interface EntityReference extends XMLEvent{
    /**
     * Returns the declaration of the entity this reference names.
     */
    public EntityDeclaration getDeclaration();

    public String getName();
}
