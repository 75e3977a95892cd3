/*
 * Ends a connected device session after inactivity and sends the user back to the connect screen
 * with a reason code. onResume subscribes a disconnect listener and schedules a 120-second idle
 * task on the injected executor, and every user interaction reschedules that task. When the task
 * fires it shows a dialog that counts a shared static counter down from 60 once a second on the
 * dialog's own executor. The session ends when the counter reaches zero or the user answers no.
 * Ending disconnects GATT, stops the keep-alive and starts ConnectActivity. If the activity is not
 * in front, an "isEnding" flag saved in shared preferences makes the next onResume do the return
 * instead.
 */
package com.dalmetor.hobo.connected;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.dalmetor.hobo.DefaultHoboActivity;
import com.dalmetor.hobo.HoboDevice;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.connect.ConnectActivity;
import com.dalmetor.hobo.connect.Gatt;
import com.dalmetor.hobo.connect.NoopHoboConnectionListener;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IdleMonitoringActivity extends DefaultHoboActivity {

	/**
	 * Name of the preferences file that endSession writes the ending flag into and that onResume
	 * reads and clears.
	 */
	private static String idlePref = "IDLE_PREFS";
	private final static Logger LOG = LoggerFactory.getLogger(IdleMonitoringActivity.class);
	/**
	 * Seconds without user interaction before the continue-or-end dialog is shown.
	 */
	private static final int INACTIVITY_TIMEOUT_SECONDS = 120;
	/**
	 * Pending idle task; null after stopSessionIdleTimer, and replaced on every resetIdleTimer.
	 */
	private Future<?> idleTimer;
	/**
	 * Static so that CountdownTimer and IdleDecisionDialog share it across threads and across
	 * dialog recreation; it is set to 60 only when a dialog is created without saved state.
	 */
	private static volatile int secondsRemaining;
	@Inject
	@Named("idleMonitor")
	private ScheduledExecutorService executor;
	@Inject
	private Gatt gattManager;
	@Inject
	protected KeepConnectionAlive keepAlive;

	/**
	 * Set by onResume and cleared by onPause; endSession navigates at once only while this is
	 * true.
	 */
	private volatile boolean isActive = false;
	private volatile boolean isEnding = false;
	/**
	 * Set only by endSession in this instance; onResume uses it to report a configure-timeout
	 * disconnect instead of a forced one.
	 */
	private volatile boolean wasLaunching = false;
	/**
	 * While true, resetIdleTimer cancels the pending task but schedules no new one.
	 */
	private boolean idleMonitorTurnedOff = false;
	private boolean isMultiReadoutAction = false;
	private boolean ignoreBackground = false;
	/**
	 * When false, onResume neither subscribes the listener nor starts the idle timer, and
	 * endSession only acts when a multi-readout action is set.
	 */
	private boolean backgroundDisconnect = true;
	
	protected final LeaveScreen connListener = new LeaveScreen();

	@Override
	protected Logger getLogger() {
		return LOG;
	}
	
	@Override
	protected void onResume() {
        super.onResume();
        isActive = true;
        
        //A session that was ended while this activity was not active is finished here
        //by returning to the base connect screen.
        SharedPreferences prefs = getSharedPreferences(idlePref, Context.MODE_PRIVATE);
        // Overwrites the in-memory flag with the saved one, so a missing key resets it to false.
        isEnding = prefs.getBoolean("isEnding", false);
        if(isEnding){
        	// Clears the whole preferences file so that the return happens only once.
        	getSharedPreferences(idlePref, 0).edit().clear().commit();
        	String deviceSerial = null;
        	if(!isMultiReadoutAction){
        		deviceSerial = gattManager.getConnectedDeviceName();
        	}
        	
        	if(wasLaunching){
        		returnToBaseActivity(DisconnectReason.LOST_CONNECTION_CONFIGURE_TIMEOUT, deviceSerial);
        	}else{
        		returnToBaseActivity(DisconnectReason.FORCE_DISCONNECTED, deviceSerial);
        	}
        }else if(backgroundDisconnect){
            LOG.info("Subscribing the LEAVE SCREEN listener.");
        	gattManager.subscribe(connListener);
        	resetIdleTimer();
        }
   } 
	
    @Override
    public void onUserInteraction() {
      // Any touch or key press pushes the timeout a full 120 seconds out.
      resetIdleTimer();
    }
    
    /**
     * The monitor stays off until turnOnIdleMonitor is called, even across onResume.
     */
    protected void turnOffIdleMonitor(){
    	this.stopSessionIdleTimer();    	
    	this.idleMonitorTurnedOff = true;
    }
    
    protected void turnOffBackgroundDisconnect(){
    	this.backgroundDisconnect = false;
    }

    protected void turnOnIdleMonitor(){
    	// Schedules nothing itself; the next resetIdleTimer call, for example the next user
    	// interaction, starts the timer.
    	this.idleMonitorTurnedOff = false;    	
    }
    
    protected void setMultiReadoutActive(){
    	this.isMultiReadoutAction = true;
    }
    
    protected boolean isActivityEnding(){
    	return this.isEnding;
    }
    
	public void ignoreBackground(){
		ignoreBackground = true;
	}
	
	public void stopIgnoringBackground(){
		ignoreBackground = false;
	}
    
    @Override
    protected void onPause() {
        super.onPause();
        isActive = false;
        // Unsubscribing while paused keeps disconnects from calling foregroundEndSession; onResume
        // subscribes again and restarts the timer.
        gattManager.unsubscribe(connListener);
        if(idleTimer != null && !idleTimer.isDone()){
            this.stopSessionIdleTimer();
        }
    }
	
    public void resetIdleTimer(){
    	if(idleTimer != null){
    		idleTimer.cancel(true);
    	}
    	
    	//If at any point the idle monitor is turned off we don't allow resetting the timer, we have to turn it back on.
    	//Otherwise the order of some tasks might reset it at an undesired point.
    	if(!idleMonitorTurnedOff){
        	getLogger().debug("Resetting IdleTimer...");
        	idleTimer = executor.schedule(new IdleTimerExceeded(IdleMonitoringActivity.this), INACTIVITY_TIMEOUT_SECONDS, TimeUnit.SECONDS);    		
    	}
    }
    
    public void stopSessionIdleTimer(){
    	if(idleTimer != null){
    		getLogger().debug("Stopping IdleTimer...");
    		idleTimer.cancel(true);
    		idleTimer = null;
    	}
    }
	
    /**
     * Does nothing when ignoreBackground is set. With background disconnect it saves the ending
     * flag, disconnects and returns now or on the next resume. Otherwise it acts only for a
     * multi-readout action, without saving the flag and with a null serial.
     */
    public void endSession(DisconnectReason reason){
    	//Activities that asked to ignore the background state keep their session.
    	if(!this.ignoreBackground){
	    	//The ending flag is saved so that onResume can return to the base connect screen
			//if this activity is not active right now.
	    	if(backgroundDisconnect){
	    		getLogger().info("Ending Session");
	    		isEnding = true;
	    		SharedPreferences prefs = getSharedPreferences(idlePref, Context.MODE_PRIVATE);
	    	    // commit writes synchronously, so the flag is stored before the disconnect below.
	    	    prefs.edit().putBoolean("isEnding", isEnding).commit();
	    	    
	    		// Captured before disconnectGatt is called.
	    		String deviceSerial = gattManager.getConnectedDeviceName();
	    		
	    		if(gattManager.isLaunching()){
	    			getLogger().info("Ending Session During Launch");
	    			wasLaunching = true;
	    		}
	    		
	    		gattManager.disconnectGatt();
	    		keepAlive.stopKeepAlive();
	    		// When inactive the return is left to onResume, which reads the saved flag.
	    		if(isActive){
	    			returnToBaseActivity(reason, deviceSerial);
	    		}	
	    	}else if(isMultiReadoutAction){
	    		getLogger().info("Ending MultiReadout Session");
	    		isEnding = true;
	    		String deviceSerial = null;
	    		gattManager.disconnectGatt();
	    		keepAlive.stopKeepAlive();
	    		if(isActive){
	    			returnToBaseActivity(reason, deviceSerial);
	    		}	
	    	}
    	}
    }
    
    /**
     * Runs regardless of ignoreBackground, backgroundDisconnect and isActive.
     */
    public void foregroundEndSession(DisconnectReason reason){
    	getLogger().info("Ending Session While App Is Active");
		String deviceSerial = gattManager.getConnectedDeviceName();
		gattManager.disconnectGatt();
		keepAlive.stopKeepAlive();
		returnToBaseActivity(reason, deviceSerial);
	}
    
    private void returnToBaseActivity(DisconnectReason reason, String deviceSerial){
    	getLogger().info("Returning to Base Activity with Reason {}", reason.extraCode());

		//Return to device connect page.
		Intent intent = new Intent(IdleMonitoringActivity.this, ConnectActivity.class);
		// CLEAR_TOP with SINGLE_TOP removes the activities above an existing ConnectActivity and
		// hands it the intent through onNewIntent instead of creating a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Carries the reason's number, for example 300 for TIMEOUT.
		intent.putExtra("resultCode", reason.extraCode());
		intent.putExtra("deviceSerial", deviceSerial);
		startActivity(intent);    	
    }

	/**
	 * Runs once a second on the dialog's executor thread and holds the activity weakly, so a
	 * finished activity can be collected.
	 */
	private static final class CountdownTimer implements Runnable{
    	private final WeakReference<? extends Activity> parent;

    	private CountdownTimer(final Activity parent){
    	    this.parent = new WeakReference<>(parent);
    	}
    	
		@Override
		public void run() {
			Activity activity = parent.get();
			// Looks up the dialog by the "dialog" tag that IdleTimerExceeded uses when showing it.
			IdleDecisionDialog dialog = activity == null ? null : (IdleDecisionDialog) activity.getFragmentManager().findFragmentByTag("dialog");
			
			// Decrements even when the activity is gone; starting from 60, the sixtieth tick
			// brings it to 0.
			secondsRemaining--;
			
			if(secondsRemaining <= 0){
				if(activity != null){
					if(dialog != null){
						// The countdown is stopped before dismissing, so no further ticks run
						// after the session ends.
						dialog.stopCountdownTimer();
						dialog.dismiss();
					}
					
					((IdleMonitoringActivity) activity).foregroundEndSession(DisconnectReason.TIMEOUT);
				}
			}else{
				// Between 59 and 1 seconds the only effect is a message refresh, which
				// updateSecondsRemaining posts to the UI thread.
				if(activity != null && dialog != null){
					dialog.updateSecondsRemaining();	
				}	
			}
		}
	}
	
	/**
	 * Tapping yes reschedules the idle timer, and tapping no or letting the countdown reach zero
	 * ends the session with TIMEOUT.
	 */
	public static final class IdleDecisionDialog extends DialogFragment{
		private Future<?> countdownTimer;
		/**
		 * Each dialog instance creates its own executor thread, shut down in onDestroy.
		 */
		private final ScheduledExecutorService countdownExecutor = Executors.newSingleThreadScheduledExecutor();
		
		public static IdleDecisionDialog newInstance(){
			IdleDecisionDialog dialog = new IdleDecisionDialog();
			return dialog;
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState){
			final IdleMonitoringActivity activity = (IdleMonitoringActivity) getActivity();
			
			// On recreation the counter keeps its value, so the countdown continues where it left
			// off instead of restarting at 60.
			if(savedInstanceState == null){
				secondsRemaining = 60;
			}
			
			// First tick after one second, then every second; a new periodic task is started each
			// time the dialog is created.
			this.countdownTimer = this.countdownExecutor.scheduleAtFixedRate(new CountdownTimer(activity), 1, 1, TimeUnit.SECONDS);

			AlertDialog dialog = new AlertDialog.Builder(getActivity())
			.setMessage(getString(R.string.timeout_msg, secondsRemaining))
			.setTitle(R.string.timeout_title)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					IdleDecisionDialog.this.stopCountdownTimer();
					activity.resetIdleTimer();
				}
			})
			.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					IdleDecisionDialog.this.stopCountdownTimer();
					activity.foregroundEndSession(DisconnectReason.TIMEOUT);
				}
			}).create();
	    	// Tapping outside the dialog does not dismiss it.
	    	dialog.setCanceledOnTouchOutside(false);
			return dialog;
		}
		
	    @Override
	    public void onSaveInstanceState(Bundle outState){
	      super.onSaveInstanceState(outState);
	      // Cancels this instance's countdown, because the recreated dialog starts its own in
	      // onCreateDialog.
	      this.countdownTimer.cancel(true);
	    }
	    
	    @Override
	    public void onDestroy(){
	      super.onDestroy();
	      // Ends this dialog's single countdown thread.
	      this.countdownExecutor.shutdown();
	    }
	    
	    public void stopCountdownTimer(){
	    	if(this.countdownTimer != null){
	    		this.countdownTimer.cancel(true);
	    		this.countdownTimer = null;
	    	}
	    }
	    
	    public void updateSecondsRemaining(){
	    	IdleMonitoringActivity activity = (IdleMonitoringActivity) getActivity();
	    	// Null once the dialog has been dismissed, in which case no update is posted.
	    	final AlertDialog theDialog = (AlertDialog) getDialog();
	    	
	    	if(activity != null && theDialog != null){
	    		// The counter changes on the executor thread, but the view may only be touched on
	    		// the UI thread.
	    		activity.runOnUiThread(new Runnable() {
	    			@Override
	    			public void run() {
	    				theDialog.setMessage(getString(R.string.timeout_msg, secondsRemaining));
	    			}
	    		});
	    	}
	    }
	}

	/**
	 * Runs on the injected idle executor when 120 seconds pass without a reset, and shows the
	 * dialog under the "dialog" tag that CountdownTimer looks up.
	 */
	private static final class IdleTimerExceeded implements Runnable{
    	private final WeakReference<? extends Activity> parent;

    	private IdleTimerExceeded(final Activity parent){
    	    this.parent = new WeakReference<>(parent);
    	}

    	@Override
    	public void run(){
    		LOG.debug("Idle Timer Expired...");
    		Activity activity = parent.get();
			
    		if(activity != null){
    			IdleDecisionDialog dialog = new IdleDecisionDialog();
    			dialog.show(activity.getFragmentManager(), "dialog");
    		}    		
    	}
	}
	
	/**
	 * Inner class so that it can reach gattManager and foregroundEndSession.
	 */
	private final class LeaveScreen extends NoopHoboConnectionListener {
		@Override
		public void onDisconnect(HoboDevice device) {
		    LOG.info("LeaveScreen LOST CONNECTION -- IdleMonitoringActivity");
            // A disconnect during a firmware update also logs a failed-update event with serial,
            // model and file type, and clears the update state before the session ends.
            if(gattManager.isFWUpdating()){
    	    	Map<String,String> params = new HashMap<String, String>();
    	    	params.put(getString(R.string.Param_Serial_Number), device.getSerialNumber());
    	    	params.put(getString(R.string.Param_Model_Number), device.getModelNumber());
                params.put(getString(R.string.Param_FW_File_Type), "PIC");
    	    	flurry.logEventWithParams(getString(R.string.Event_FW_Update_Failed), params);
    	    	
    	    	gattManager.setIsFWUpdating(false);
            	gattManager.stoppHCalibrationCheck();
            }
            foregroundEndSession(DisconnectReason.LOST_CONNECTION);
		}
		
        @Override
        public void onFailure(HoboDevice device) {
        	LOG.debug("LeaveScreen connection failure triggered.");
        	// A connection failure ends the session with the same reason as a disconnect.
        	foregroundEndSession(DisconnectReason.LOST_CONNECTION);
        }
	}

	/**
	 * Each reason maps to the number that returnToBaseActivity puts in the resultCode extra.
	 */
	public enum DisconnectReason {
		TIMEOUT(300),
		LOST_CONNECTION(500),
		LOST_CONNECTION_CONFIGURE_TIMEOUT(520),
		UPDATE_WATER_PARAM_FAIL(540),
		FORCE_DISCONNECTED(800),
		RESTORE_CONFIG(820),
		FW_FAILURE(900),
		FW_COMPLETE(920);

		private final int extraCode;
		DisconnectReason(int code){
			extraCode = code;
		}
		
		public int extraCode(){
			return this.extraCode;
		}
	}
}
