/*
 * Runnable that captures one GattManager and one OnsetCommand. When run, it passes that same
 * command to the manager's sendBasicCommand body, on whichever thread runs it. Both factory
 * methods build a new instance on every call.
 */
package com.dalmetor.hobo.connect;

import com.dalmetor.hobo.commands.OnsetCommand;

import java.lang.invoke.LambdaForm$Hidden;

final class GattManager$$Lambda$1 implements Runnable {
    private final GattManager arg$1;
    private final OnsetCommand val$command;
    private GattManager$$Lambda$1(GattManager gattManager, OnsetCommand onsetCommand) {
        this.arg$1 = gattManager;
        this.val$command = onsetCommand;
    }

    private static Runnable get$Lambda(GattManager gattManager, OnsetCommand onsetCommand) {
        return new GattManager$$Lambda$1(gattManager, onsetCommand);
    }

    public static Runnable lambdaFactory$(GattManager gattManager, OnsetCommand onsetCommand) {
        return new GattManager$$Lambda$1(gattManager, onsetCommand);
    }

    @Override
    @LambdaForm$Hidden
    public void run() {
        this.arg$1._lambda$sendBasicCommand$0(this.val$command);
    }
}
