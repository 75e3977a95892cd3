/*
 * Logs any uncaught exception, then starts ConnectActivity as a fresh task with the old task
 * cleared and an EXIT extra set to true, and finally ends the process.
 */
package com.dalmetor.hobo;

import android.content.Context;
import android.content.Intent;

import com.dalmetor.hobo.connect.ConnectActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnsetUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	private final static Logger LOG = LoggerFactory.getLogger(OnsetUncaughtExceptionHandler.class);

	private final Context context;
	
	public OnsetUncaughtExceptionHandler(Context context) {
		this.context = context;
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {

		LOG.error("UNCAUGHT EXCEPTION: ", ex);

		Intent intent = new Intent(context, ConnectActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.putExtra("EXIT", true);
		context.startActivity(intent);
		
		// Runs only after startActivity returns, ending the process with status 1.
		System.exit(1);
	}
}
