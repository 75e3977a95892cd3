package com.dalmetor.hobo;

import android.bluetooth.BluetoothAdapter;
import android.content.IntentFilter;

import com.dalmetor.hobo.connect.BluetoothStateReceiver;

/**
 * Base of the app's screens. Bluetooth on/off changes reach the listeners subscribed to receiver
 * while the screen is in the foreground.
 */
public class DefaultHoboActivity extends HoboBaseActivity {

    protected final BluetoothStateReceiver receiver = new BluetoothStateReceiver();

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause; the two must stay paired, since
        // unregistering a receiver that is not registered throws.
        registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
    }
}
