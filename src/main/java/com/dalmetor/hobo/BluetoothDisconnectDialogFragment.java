package com.dalmetor.hobo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Tells the user that Bluetooth was turned off. When connectionClosed is set, it also says that
 * the connection to the device was dropped.
 */
public class BluetoothDisconnectDialogFragment extends DialogFragment {

    /**
     * The flag travels in the arguments so it survives the framework recreating the dialog.
     */
    public static BluetoothDisconnectDialogFragment create(final boolean connectionClosed) {
        final BluetoothDisconnectDialogFragment dialog = new BluetoothDisconnectDialogFragment();
        final Bundle args = new Bundle();
        args.putBoolean("connectionClosed", connectionClosed);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final boolean connectionClosed = getArguments().getBoolean("connectionClosed");
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.bluetooth_off_title)
                .setMessage(connectionClosed ? R.string.bluetooth_off_disconnect_message
                        : R.string.bluetooth_off_message)
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                    }
                })
                .create();
    }
}
