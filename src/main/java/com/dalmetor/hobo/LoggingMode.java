/*
 * Two logging modes: fixed interval or burst.
 */
package com.dalmetor.hobo;

public enum LoggingMode {
	FIXED_INTERVAL,
	BURST,
}
