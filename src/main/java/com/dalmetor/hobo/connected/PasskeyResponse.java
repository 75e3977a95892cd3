/*
 * Callback reporting whether a passkey command succeeded.
 */
package com.dalmetor.hobo.connected;

public interface PasskeyResponse {
	public void onCommandCompleted(boolean success);
}
