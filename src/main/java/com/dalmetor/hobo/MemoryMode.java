/*
 * Two memory modes: wrapping or not wrapping.
 */
package com.dalmetor.hobo;

public enum MemoryMode {
	WRAP,
	NO_WRAP,
}
