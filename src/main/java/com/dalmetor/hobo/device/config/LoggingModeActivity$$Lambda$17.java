/*
 * Supplies a Predicate that accepts a sensor exactly when that sensor's hasAlarms method returns
 * true.
 */
package com.dalmetor.hobo.device.config;

import com.dalmetor.hobo.device.sensors.Sensor;

import java.lang.invoke.LambdaForm$Hidden;

import java8.util.function.Predicate;

final /* synthetic */ class LoggingModeActivity$$Lambda$17 implements Predicate {
    /**
     * The predicate holds no state, so this single instance, made when the class loads, is
     * returned by every call to lambdaFactory$.
     */
    private static final LoggingModeActivity$$Lambda$17 instance = new LoggingModeActivity$$Lambda$17();

    private LoggingModeActivity$$Lambda$17() {
    }

    public static Predicate lambdaFactory$() {
        return instance;
    }

    @Override
    @LambdaForm$Hidden
    public boolean test(Object sensor) {
        // The cast throws ClassCastException for any object that is not a Sensor.
        return ((Sensor) sensor).hasAlarms();
    }
}
