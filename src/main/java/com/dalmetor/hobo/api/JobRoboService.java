package com.dalmetor.hobo.api;

import android.app.job.JobService;

import roboguice.RoboGuice;

/**
 * A JobService whose @Inject members are filled by RoboGuice when the service is created.
 */
public abstract class JobRoboService extends JobService {

    @Override
    public void onCreate() {
        super.onCreate();
        RoboGuice.getInjector(this).injectMembers(this);
    }
}
