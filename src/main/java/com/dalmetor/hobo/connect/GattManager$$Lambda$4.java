/*
 * Runnable that keeps a GattManager and a Queue and, when run, gives that queue to the manager's
 * kickoffCommands body. The queue is held by reference, so items added or removed after creation
 * are visible when it runs.
 */
package com.dalmetor.hobo.connect;

import java.lang.invoke.LambdaForm$Hidden;
import java.util.Queue;

final class GattManager$$Lambda$4 implements Runnable {
    private final GattManager arg$1;
    private final Queue val$queue;

    private GattManager$$Lambda$4(GattManager gattManager, Queue queue) {
        this.arg$1 = gattManager;
        this.val$queue = queue;
    }

    private static Runnable get$Lambda(GattManager gattManager, Queue queue) {
        return new GattManager$$Lambda$4(gattManager, queue);
    }

    public static Runnable lambdaFactory$(GattManager gattManager, Queue queue) {
        return new GattManager$$Lambda$4(gattManager, queue);
    }

    @Override
    @LambdaForm$Hidden
    public void run() {
        this.arg$1._lambda$kickoffCommands$3(this.val$queue);
    }
}
