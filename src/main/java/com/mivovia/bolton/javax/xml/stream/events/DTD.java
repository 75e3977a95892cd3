package com.mivovia.bolton.javax.xml.stream.events;

import java.util.List;

/**
 *
 * Represents state and declarations in a DOCTYPE declaration
 */
public interface DTD extends XMLEvent {
    public String getDocumentTypeDeclaration();

    /**
     * Raw lists; this interface does not fix their element type.
     */
    public List getEntities();

    public List getNotations();

    public Object getProcessedDTD();
}
