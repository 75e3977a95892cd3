/*
 * Wires the settings package for Guice: binds the log-contents and log-locator interfaces to their
 * file and Android versions, and provides the named log directory under the app's internal files
 * dir and debug.log inside it.
 */
package com.dalmetor.hobo.settings;

import android.content.Context;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.name.Named;

import java.io.File;

/**
 * Guice configuration module for settings manager
 */
public final class SettingsConfig extends AbstractModule {
    @Override protected void configure() {
        bind(LogContentsAdapter.class).to(FileLogContentsAdapter.class);
        bind(LogFileLocator.class).to(AndroidLogFileLocator.class);
    }

    /**
     * Only builds the path; java.io.File does not create the directory.
     */
    @Provides @Named("logDir") public File logDir(Context appContext) {
        File logDir = new File(appContext.getFilesDir(), "logs");
        return logDir;
    }

    /**
     * Depends on the named logDir provider, so both paths stay under the same directory.
     */
    @Provides @Named("logFile") public File logFile(@Named("logDir") File logDir) {
        File logFile = new File(logDir, "debug.log");
        return logFile;
    }
}
