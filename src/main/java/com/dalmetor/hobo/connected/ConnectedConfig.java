/*
 * Guice module that binds three named ScheduledExecutorService instances, each its own
 * single-thread scheduler. Tasks under one name therefore run one at a time without waiting on the
 * other two.
 */
package com.dalmetor.hobo.connected;

import com.google.inject.AbstractModule;
import com.google.inject.name.Names;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class ConnectedConfig extends AbstractModule {
	@Override
	protected void configure() {
		// With toInstance, each named executor is made once per module and shared by every
		// injection point asking for that name.
		bind(ScheduledExecutorService.class).annotatedWith(Names.named("idleMonitor")).toInstance(Executors.newSingleThreadScheduledExecutor());
		bind(ScheduledExecutorService.class).annotatedWith(Names.named("connectionMonitor")).toInstance(Executors.newSingleThreadScheduledExecutor());
		bind(ScheduledExecutorService.class).annotatedWith(Names.named("snapshotMonitor")).toInstance(Executors.newSingleThreadScheduledExecutor());
	}
}
