/*
 * Bundles the files in the injected log directory into a debug.zip in that same directory and
 * returns a content URI for it through FileProvider, so the archive can be handed to another app.
 * Any earlier debug.zip is deleted first. Files whose names contain "zip" are skipped, so the
 * archive does not include itself or older archives, and each file is stored under its bare name.
 */
package com.dalmetor.hobo.settings;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements the LogFileLocator interface to
 * be used in an Android application.
 */
public final class AndroidLogFileLocator implements LogFileLocator {
	private final Context context;
	private final File dir;
	private static final Logger LOG = LoggerFactory.getLogger(AndroidLogFileLocator.class);
	private final File log;
	 
	@Inject
	public AndroidLogFileLocator(final Context context, @Named("logDir") final File dir, 
			@Named("logFile") final File log)
	{
		this.context = context;
		this.dir = dir;
		this.log = log;
	}

	@Override
	public Uri createUriForLogFile() {
		File zipFile = new File(dir, "debug.zip");
		if(zipFile.exists()) {
			boolean deleted = zipFile.delete();
			LOG.debug("File {} was deleted successfully: {}", zipFile, deleted);
		}
		try(
			ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(zipFile))
		){
			//Iterate through the directory and add all relevant files to the zip
			LOG.info("Directory count: {}", dir.listFiles().length);
			for (File file : dir.listFiles()) {
				if (!file.getName().contains("zip")) {
					final ZipEntry zipEntry = new ZipEntry(file.getName());
					zout.putNextEntry(zipEntry);
					com.google.common.io.Files.copy(file, zout);
					LOG.debug("File {} was added to the zip.", file);
				}
			}
			zout.closeEntry();
		} catch (IOException e) {
			LOG.error("Could not zip log files successfully", e);
		}
		LOG.debug("Zip Created. Getting URI...");
		// The authority string must match the FileProvider authority declared for the app.
		return FileProvider.getUriForFile(context,
				"com.dalmetor.hobo.fileprovider", zipFile);
	}
	
}
