/*
 * Keeps the Bluetooth LE link busy by writing a command to the device's command characteristic
 * every 12 seconds on a single-thread scheduler of this singleton. restartKeepAlive stores the
 * device and GATT, subscribes to the signal-strength stream and starts the poller only if none is
 * running. stopKeepAlive cancels the poller and drops that subscription. Gateways are sent a
 * status command, and other devices a read command built from sensor, launch property and saved
 * unit settings.
 */
package com.dalmetor.hobo.connected;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dalmetor.hobo.DeviceLaunchPropertyManager;
import com.dalmetor.hobo.HoboDevice;
import com.dalmetor.hobo.commands.CommandNewRead64;
import com.dalmetor.hobo.commands.OnsetCommand;
import com.dalmetor.hobo.commands.gateway.CommandGatewayStatus;
import com.dalmetor.hobo.connect.Gatt;
import com.dalmetor.hobo.device.sensors.DeviceSensorManager;
import com.dalmetor.hobo.settings.UserPreferences;

import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import java8.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Subscription;

@Singleton
public final class KeepConnectionAlive {

	private final static Logger LOG = LoggerFactory.getLogger(KeepConnectionAlive.class);
	
	/**
	 * Non-null while polling; restartKeepAlive uses it to avoid starting a second poller.
	 */
	private Future<?> poller;
	
    private final UUID ONSET_CMD_SERVICE = UUID.fromString("65e16e4f-ed4e-4641-ac49-83ccbce6cbcf");
    private final UUID ONSET_CMD_CHARACTERISTIC = UUID.fromString("65e16f4f-ed4e-4641-ac49-83ccbce6cbcf");
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Volatile because callers write these fields and the poller thread reads them.
     */
    private volatile BluetoothGatt connectedGatt;
    private volatile HoboDevice connectedDevice;

	private final Gatt gattManager;
	private final DeviceSensorManager sensorManager;
	private final DeviceLaunchPropertyManager propManager;
	private final UserPreferences prefManager;
	
    private Subscription signalSubscription;
    
    @Inject
    public KeepConnectionAlive(final Gatt gattManager, final DeviceSensorManager sensorManager, final DeviceLaunchPropertyManager propManager, final UserPreferences prefManager){
    	this.gattManager = gattManager;
    	this.sensorManager = sensorManager;
    	this.propManager = propManager;
    	this.prefManager = prefManager;
    }
    
    /**
     * Lets callers swap the GATT handle without a restart; the next tick writes to it.
     */
    public void setConnectedGatt(final BluetoothGatt btGatt){
    	this.connectedGatt = btGatt;
    }
    
	public void restartKeepAlive(final HoboDevice connectedDevice, final BluetoothGatt btGatt){
		// The device is updated on every call, but the GATT and subscription only when no poller
		// is running.
		this.connectedDevice = connectedDevice;
		LOG.info("Restarting keepAlive...");
		if(poller == null){
			this.connectedGatt = btGatt;
		    this.signalSubscription = this.gattManager.getSignalStrength().subscribe();
		    // Zero initial delay sends the first ping immediately.
		    poller = executor.scheduleAtFixedRate(new KeepAlivePoller(), 0, 12, TimeUnit.SECONDS);
		}
	}
	
	public void stopKeepAlive(){
		if(poller != null){
			LOG.info("Stopping keepAlive...");
			poller.cancel(true);
			poller = null;
		}
		// Unsubscribes on every call, even when no poller was running.
		Optional.ofNullable(signalSubscription).ifPresent(subscription -> subscription.unsubscribe());
	}
	
	private class KeepAlivePoller implements Runnable{
		@Override
		public void run() {
            LOG.info("Pinging connected device...");
            try {
			// A null GATT, service or characteristic throws here and is only logged; catching it
			// keeps the periodic task scheduled, since an escaping exception would stop it.
			final BluetoothGattCharacteristic cmdChar = connectedGatt.getService(ONSET_CMD_SERVICE).getCharacteristic(ONSET_CMD_CHARACTERISTIC);
	    	OnsetCommand command;

    		if(connectedDevice.isGateway()){
    			command = new CommandGatewayStatus();
    		}else{
    			command = new CommandNewRead64(connectedDevice, sensorManager, propManager.getRemoteSensorProperties(connectedDevice.getSerialNumber()), prefManager.getSavedUnits());
    		}			
    		
    		// The command is registered with gattManager before its bytes are written.
    		gattManager.setCurrentCommand(command);
            cmdChar.setValue(command.getCommandRequestBytes());
    		connectedGatt.writeCharacteristic(cmdChar);			
            } catch (final Exception e) {
                LOG.error("Keep-alive ping failed", e);
            }
		}	
	}
}
