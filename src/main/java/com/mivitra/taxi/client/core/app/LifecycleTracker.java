/*
 * Logs every activity's lifecycle at debug level as the runtime class name plus the step. For
 * example, a SignInActivity being resumed logs "SignInActivity resumed". The tag is fixed, so all
 * these lines can be filtered together.
 */
package com.mivitra.taxi.client.core.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.mivitra.taxi.library.util.Log;

/**
 * Registered by PsgApplication for every activity of the app; it logs each lifecycle step.
 */
public class LifecycleTracker implements Application.ActivityLifecycleCallbacks
{
    private static final String TAG = "LifecycleTracker";

    public LifecycleTracker()
    {
    }

    private void track(Activity activity, String step)
    {
        // getClass() is the runtime class, so each subclass of PsgActivity logs under its own
        // name.
        Log.d(TAG, activity.getClass().getSimpleName() + " " + step);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {
        track(activity, "created");
    }

    @Override
    public void onActivityStarted(Activity activity)
    {
        track(activity, "started");
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
        track(activity, "resumed");
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
        track(activity, "paused");
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
        track(activity, "stopped");
    }

    /**
     * Saving instance state is the only step left unlogged.
     */
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState)
    {
    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {
        track(activity, "destroyed");
    }
}
