/*
 * Supplies a Uri through which the log file can be reached.
 */
package com.dalmetor.hobo.settings;

import android.net.Uri;

public interface LogFileLocator {
    Uri createUriForLogFile();
}
