package com.mivovia.bolton.javax.xml.stream.events;

/**
 * Declaration of an entity; only named by EntityReference.getDeclaration().
 */
public interface EntityDeclaration extends XMLEvent {
}
