package com.dalmetor.hobo;

/**
 * The device field a search filter matches the query against. ALL matches any of the others.
 */
public enum Field {
    ALL,
    LABEL,
    SERIAL,
    GROUP,
    MODEL
}
