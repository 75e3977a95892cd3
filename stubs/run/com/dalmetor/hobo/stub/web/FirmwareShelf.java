// Stands in for the firmware service's file store: a folder of files named <MODEL>_<RADIO|PIC>_<version>.<ext>.
package com.dalmetor.hobo.stub.web;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the folder on every call, so files put there while the service runs are offered at once.
 */
final class FirmwareShelf {

    private static final Pattern FILE_NAME = Pattern.compile("([A-Za-z0-9]+)_(RADIO|PIC)_(\\d+)\\.\\w+");

    private final File folder;

    FirmwareShelf(final File folder) {
        this.folder = folder;
    }

    /**
     * The highest version held for the model and type, 0 when there is none.
     */
    int newestVersion(final String model, final String type) {
        final File newest = newestFile(model, type);
        return newest == null ? 0 : version(newest);
    }

    File folder() {
        return folder;
    }

    boolean holds(final String model) {
        return newestFile(model, "RADIO") != null || newestFile(model, "PIC") != null;
    }

    /**
     * The file of the highest version for the model and type, or null.
     */
    File newestFile(final String model, final String type) {
        File newest = null;
        final File[] files = folder.listFiles();
        if (files == null) {
            return null;
        }
        for (final File file : files) {
            final Matcher name = FILE_NAME.matcher(file.getName());
            if (file.isFile() && name.matches() && name.group(1).equals(model) && name.group(2).equals(type)
                    && (newest == null || version(file) > version(newest))) {
                newest = file;
            }
        }
        return newest;
    }

    private static int version(final File file) {
        final Matcher name = FILE_NAME.matcher(file.getName());
        name.matches();
        return Integer.parseInt(name.group(3));
    }
}
