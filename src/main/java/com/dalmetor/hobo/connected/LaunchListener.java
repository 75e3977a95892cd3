/*
 * Callback reporting whether a device launch succeeded.
 */
package com.dalmetor.hobo.connected;

public interface LaunchListener {
	public void onLaunchComplete(boolean success);
}
