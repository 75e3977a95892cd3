/*
 * Contract for a configuration form: validate reports whether its input is acceptable, and save
 * writes it out.
 */
package com.dalmetor.hobo.device.config;

public interface Form {

    boolean validate();

    void save();
}
