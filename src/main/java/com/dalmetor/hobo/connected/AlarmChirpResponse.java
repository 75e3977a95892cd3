/*
 * Callback reporting a command's completion with a single boolean result.
 */
package com.dalmetor.hobo.connected;

public interface AlarmChirpResponse {
	void onCommandCompleted(boolean result);
}
