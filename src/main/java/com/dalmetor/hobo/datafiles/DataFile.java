/*
 * Holds a data file's name, fixed when the object is constructed.
 */
package com.dalmetor.hobo.datafiles;

public final class DataFile {

    private final String name;

    public DataFile(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
