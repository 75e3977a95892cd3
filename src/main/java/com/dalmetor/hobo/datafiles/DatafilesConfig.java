/*
 * Guice module that supplies the five directory names DataFileLocator's constructor receives and
 * makes FileLocator resolve to DataFileLocator.
 */
package com.dalmetor.hobo.datafiles;

import com.google.inject.AbstractModule;
import com.google.inject.name.Names;

public final class DatafilesConfig extends AbstractModule {

    @Override
    protected void configure() {
        // Each value is a subdirectory of the app files directory, so changing one moves where
        // that format is listed and written.
        bind(String.class).annotatedWith(Names.named("datafileDir")).toInstance("datafiles");
        bind(String.class).annotatedWith(Names.named("csvDatafileDir")).toInstance("csvs");
        bind(String.class).annotatedWith(Names.named("txtDatafileDir")).toInstance("txts");
        bind(String.class).annotatedWith(Names.named("xlsxDatafileDir")).toInstance("excels");
        bind(String.class).annotatedWith(Names.named("configFileDir")).toInstance("configs");
        bind(FileLocator.class).to(DataFileLocator.class);
        bind(ChartCreator.class);
    }
}
