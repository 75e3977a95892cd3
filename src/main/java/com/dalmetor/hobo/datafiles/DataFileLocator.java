/*
 * Maps each data file format to a directory under the app's private files directory, then lists,
 * resolves and shares data files there by name. The five injected directory names fill one map,
 * which getFiles, getIOFile and getUriFor all use to turn a format into its directory. getIOFile
 * creates a missing directory. getFiles reports a missing one as an empty list. getUriFor builds
 * the path without checking it. The firmware name methods only fill resource format strings.
 */
package com.dalmetor.hobo.datafiles;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.commands.FirmwareModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DataFileLocator implements FileLocator {

    private static final Logger LOG = LoggerFactory.getLogger(DataFileLocator.class);

    /**
     * Filled once in the constructor with one entry per injected name; a format without an entry
     * maps to null.
     */
    private final Map<Format, String> datafileDirs;
    private final Context context;

    @Inject
    public DataFileLocator(final Context context,
                           @Named("datafileDir") final String datafileDir,
                           @Named("csvDatafileDir") final String csvDatafileDir,
                           @Named("txtDatafileDir") final String txtDatafileDir,
                           @Named("xlsxDatafileDir") final String xlxsDatafileDir,
                           @Named("configFileDir") final String configFileDir) {
        this.context = context;
        datafileDirs = new HashMap<Format, String>();
        datafileDirs.put(Format.HOBO, datafileDir);
        datafileDirs.put(Format.CSV, csvDatafileDir);
        datafileDirs.put(Format.TEXT, txtDatafileDir);
        datafileDirs.put(Format.XLSX, xlxsDatafileDir);
        datafileDirs.put(Format.CONFIG, configFileDir);
    }

    @Override
    public List<DataFile> getFiles(Format format) {
        String datafileDir = datafileDirs.get(format);
        File dir = new File(context.getFilesDir(), datafileDir);
        List<DataFile> files;
        if (!dir.exists()) {
            files = Collections.emptyList();
        } else {
            // listFiles returns null when the path exists but is not a directory or cannot be
            // read, and that case is raised as an error rather than treated as an empty list.
            File[] contents = dir.listFiles();
            if(contents == null) {
                throw new IllegalStateException(datafileDir + " is not a directory");
            }
            // Sorts newest first: a file modified at 200 comes before one modified at 100, because
            // o2 is compared to o1.
            Arrays.sort(contents, (o1, o2) -> Long.valueOf(o2.lastModified()).compareTo(o1.lastModified()));
            files = new ArrayList<>(contents.length);
            for (final File file : contents) {
                // Only the bare name is kept, so callers pass it back with the format to getIOFile
                // or getUriFor to rebuild the path.
                files.add(new DataFile(file.getName()));
            }
        }
        return files;
    }

    @Override
    public File getIOFile(DataFile dataFile, Format format) {
        final String datafileDir = datafileDirs.get(format);
        File dir = new File(context.getFilesDir(), datafileDir);
        if (!dir.exists()) {
            dir.mkdir();
        }
        return new File(dir, dataFile.getName());
    }

    @Override
    public String getFirmwareFileName(String hdseFirmwareVersion, int hobokitVersionNumber, FirmwareModel hdseModel) {
        final String format = context.getString(R.string.firmware_filename_format);
        // Arguments are the kit version number, the model's enum name, then the firmware version,
        // so the resource string's placeholders must follow that order.
        return String.format(format, hobokitVersionNumber, hdseModel.name(), hdseFirmwareVersion);
    }

    @Override
    public String getSecureFirmwareFileName(String hdseFirmwareVersion, int hobokitVersionNumber, FirmwareModel hdseModel) {
        final String format = context.getString(R.string.secure_firmware_filename_format);
        return String.format(format, hobokitVersionNumber, hdseModel.name(), hdseFirmwareVersion);
    }

    @Override
    public Uri getUriFor(final DataFile file, final Format format) {
        String datafileDir = datafileDirs.get(format);
        final File dir = new File(context.getFilesDir(), datafileDir);
        final File toShare = new File(dir, file.getName());
        LOG.debug("Creating URI for file at {}", toShare.getAbsolutePath());
        final String authority ="com.dalmetor.hobo.fileprovider";
        // FileProvider throws IllegalArgumentException for a file outside the paths configured for
        // this authority, so each format directory has to be covered there.
        return FileProvider.getUriForFile(context, authority, toShare);
    }

}
