/*
 * Guice module for the configuration screen. Locator resolves to a new GooglePlayLocator on each
 * injection, while ConfigurationOptions and UserPreferences are singletons, so every injected
 * client shares one in-memory options object and one preferences manager.
 */
package com.dalmetor.hobo.device.config;

import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.dalmetor.hobo.settings.SharedPreferencesManager;
import com.dalmetor.hobo.settings.UserPreferences;

/**
 * Basic AbstractModule just for binding the Locator, ConfigurationOptions, and UserPreferences.
 */
public final class DeviceConfig extends AbstractModule {

    @Override
    protected void configure() {
        bind(Locator.class).to(GooglePlayLocator.class);
        bind(ConfigurationOptions.class).to(InMemoryConfigurationOptions.class).in(Scopes.SINGLETON);
        bind(UserPreferences.class).to(SharedPreferencesManager.class).in(Scopes.SINGLETON);
    }
}
