/*
 * Stateless Consumer kept as one shared static instance. It unsubscribes each Subscription passed
 * to it, and anything else fails the cast.
 */
package com.dalmetor.hobo.connect;

import java.lang.invoke.LambdaForm$Hidden;

import java8.util.function.Consumer;

import rx.Subscription;

final class GattManager$$Lambda$11 implements Consumer {
    private static final GattManager$$Lambda$11 instance = new GattManager$$Lambda$11();

    private GattManager$$Lambda$11() {
    }

    public static Consumer lambdaFactory$() {
        return instance;
    }

    @Override
    @LambdaForm$Hidden
    public void accept(Object obj) {
        ((Subscription) obj).unsubscribe();
    }
}
