package com.dalmetor.hobo.datafiles;

import android.support.annotation.StringRes;

import com.dalmetor.hobo.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The kinds of file the app keeps or makes from a readout. toString() is the constant name:
 * preferences and intent extras store it and read it back with valueOf, and dialogs pass
 * ordinal(), so names and order must stay as they are.
 */
public enum Format {
    HOBO("hobo", R.string.format_hobo, R.string.format_hobo_description),
    CSV("csv", R.string.format_csv, R.string.format_csv_description),
    TEXT("txt", R.string.format_text, R.string.format_text_description),
    XLSX("xlsx", R.string.format_xlsx, R.string.format_xlsx_description),
    /** Saved logger configurations waiting for upload; never offered for sharing. */
    CONFIG("config", R.string.format_config, R.string.format_config_description),
    /** A PNG snapshot of the graph. */
    Image("png", R.string.format_image, R.string.format_image_description),
    /** The graph snapshot, sent to the printer. */
    ImagePrint("png", R.string.format_image_print, R.string.format_image_print_description);

    /**
     * The data formats first and the image formats last: the share list puts its image header
     * after the fourth data format (DataFileFormatAdapter).
     */
    private static final List<Format> SHAREABLE =
            Collections.unmodifiableList(Arrays.asList(HOBO, CSV, TEXT, XLSX, Image, ImagePrint));

    private final String extension;
    private final int displayNameResource;
    private final int fileDescriptionResource;

    private Format(String extension, @StringRes int displayNameResource, @StringRes int fileDescriptionResource) {
        this.extension = extension;
        this.displayNameResource = displayNameResource;
        this.fileDescriptionResource = fileDescriptionResource;
    }

    /**
     * The formats a user can share or export a data file as.
     */
    public static List<Format> shareableValues() {
        return SHAREABLE;
    }

    /**
     * Name of the file of this format made from a readout: "label time.ext". Colons become "_",
     * as in the names DataFileConverter gives the files it writes, so the name finds that file.
     */
    public String getFileName(String label, String readoutTime) {
        return String.format("%s %s.%s", label, readoutTime, extension).replace(":", "_");
    }

    @StringRes
    public int getDisplayNameResource() {
        return displayNameResource;
    }

    @StringRes
    public int getFileDescriptionResource() {
        return fileDescriptionResource;
    }
}
