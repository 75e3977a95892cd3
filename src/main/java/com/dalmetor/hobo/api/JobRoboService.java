package com.dalmetor.hobo.api;

import android.app.job.JobService;

import com.google.inject.Key;

import java.util.HashMap;
import java.util.Map;

import roboguice.RoboGuice;
import roboguice.util.RoboContext;

/**
 * A JobService whose @Inject members are filled by RoboGuice when the service is created. Like
 * RoboService it is a RoboContext, which RoboGuice requires of a context other than the
 * application.
 */
public abstract class JobRoboService extends JobService implements RoboContext {

    private final HashMap<Key<?>, Object> scopedObjects = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        RoboGuice.getInjector(this).injectMembers(this);
    }

    @Override
    public Map<Key<?>, Object> getScopedObjectMap() {
        return scopedObjects;
    }
}
