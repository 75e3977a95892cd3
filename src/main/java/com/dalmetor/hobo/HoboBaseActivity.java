/*
 * Base activity that screens extend for two shared behaviours. Between onStart and onStop it opens
 * and closes an analytics session through the injected wrapper, but only while the
 * diagnostic-sharing preference is on. In onCreate it subscribes to the upload job service's
 * credential-validity stream and, on the main thread, shows a single alert dialog for each false
 * value. onDestroy releases that subscription.
 */
package com.dalmetor.hobo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.google.inject.Inject;
import com.dalmetor.hobo.api.HoboLinkUploadJobService;
import com.dalmetor.hobo.settings.UserPreferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.activity.RoboActivity;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

public class HoboBaseActivity extends RoboActivity {

 	@Inject protected FlurryWrapper flurry;
	@Inject protected UserPreferences prefManager;
    private Subscription uploadValidCredentialsSubscription;

	private static final Logger LOG = LoggerFactory.getLogger(HoboBaseActivity.class);
	/**
	 * Subclasses can override this to log under their own logger. onStart and onStop log through
	 * it, while the error handler in onCreate uses LOG directly.
	 */
	protected Logger getLogger() {
		return LOG;
	}

    /**
     * One tag both finds an already-present failure dialog and adds a new one, so repeated
     * failures reuse a single dialog instead of stacking copies.
     */
    private static final String UPLOAD_FAILED_DIALOG = "upload_failed_dialog";

    /**
     * Static and public with an implicit no-argument constructor, which the framework needs to
     * recreate the fragment after a configuration change.
     */
    public static final class UploadAuthenticationFailureDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            super.onCreateDialog(savedInstanceState);

            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.invalid_hobolink_credentials_title)
                    .setMessage(R.string.invalid_hobolink_credentials_failed_upload_message)
                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();
        }
    }
	
	@Override
	public void onStart() {
		super.onStart();
		
		if(prefManager.isDiagnosticSharingEnabled()) { 
			getLogger().debug("Starting Flurry Session");
			flurry.startFlurry(this, "YOUR_FLURRY_API_KEY");
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		
		if(prefManager.isDiagnosticSharingEnabled()) { 
			getLogger().debug("Stopping Flurry Session");
			flurry.stopFlurry(this, false);
		}
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any time we have background activities updating the authentication state of the app,
        // we should simultaneously alert the user via a dialog that the new state is failure
        uploadValidCredentialsSubscription = HoboLinkUploadJobService.validCredentials()
            .observeOn(AndroidSchedulers.mainThread())
            .filter(new Func1<Boolean, Boolean>() {
                @Override
                public Boolean call(Boolean validCredentials) {
                    // Passes only false values, so a report of valid credentials shows nothing.
                    return !validCredentials;
                }
            })
            .subscribe(new Action1<Boolean>() {
                @Override
                public void call(Boolean aBoolean) {
                    UploadAuthenticationFailureDialog uploadAuthenticationFailureDialog = (UploadAuthenticationFailureDialog) getFragmentManager()
                            .findFragmentByTag(UPLOAD_FAILED_DIALOG);

                    // No fragment under the tag yet, so a new one is made. Otherwise the existing
                    // one is reused.
                    if (uploadAuthenticationFailureDialog == null) {
                        uploadAuthenticationFailureDialog = new UploadAuthenticationFailureDialog();
                    }

                    // Adding an already-added fragment would throw, so the add is skipped while
                    // the dialog is showing.
                    if (!uploadAuthenticationFailureDialog.isAdded()) {
                        // commitAllowingStateLoss lets the dialog be added even after the activity
                        // has saved its state, where a plain commit would throw. The cost is that
                        // this addition can be lost if that state is later restored.
                        getFragmentManager().beginTransaction()
                                .add(uploadAuthenticationFailureDialog, UPLOAD_FAILED_DIALOG)
                                .commitAllowingStateLoss();
                    }
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    // In RxJava an error ends the stream, so after this this activity receives no
                    // further credential reports.
                    LOG.error("Error displaying upload failure dialog to user: {}", throwable.getMessage());
                    throwable.printStackTrace();
                }
            });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unsubscribing stops the observer, which holds a reference to this activity, from
        // receiving values after the activity is destroyed.
        if (uploadValidCredentialsSubscription != null) {
            uploadValidCredentialsSubscription.unsubscribe();
        }
    }
}
