/*
 * Declares an asynchronous device location lookup that returns a Guava future.
 */
package com.dalmetor.hobo.device.config;

import android.location.Location;

import com.google.common.util.concurrent.ListenableFuture;

public interface Locator {
	public ListenableFuture<Location> lookupLocation();
}
