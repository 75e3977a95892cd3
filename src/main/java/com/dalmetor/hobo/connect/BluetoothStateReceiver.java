package com.dalmetor.hobo.connect;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.common.collect.ImmutableSet;

import java.util.HashSet;
import java.util.Set;

/**
 * Turns ACTION_STATE_CHANGED broadcasts into BluetoothListener calls. Only the final states ON and
 * OFF are reported; the TURNING_ON and TURNING_OFF steps are ignored.
 */
public class BluetoothStateReceiver extends BroadcastReceiver {

    /**
     * Subscribing the same listener twice registers it once.
     */
    private final Set<BluetoothListener> listeners = new HashSet<BluetoothListener>();

    public void subscribe(final BluetoothListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
                // A copy is walked, so a listener may subscribe another while being notified.
                for (final BluetoothListener listener : ImmutableSet.copyOf(listeners)) {
                    listener.onStateChange(state == BluetoothAdapter.STATE_ON);
                }
            }
        }
    }
}
