/*
 * Builds the app-wide Dagger graph at start, then injects the lifecycle logger from it and
 * registers that logger. It also publishes the files directory for the analytics reports. One
 * analytics tracker is created when it is first requested.
 */
package com.mivitra.taxi.client.core.app;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.mivitra.analytics.Constants;
import com.mivitra.taxi.R;

import dagger.ObjectGraph;

import javax.inject.Inject;

/**
 * The application: it holds the app graph that the activities and QUPService extend, and the
 * analytics tracker of the screens.
 */
public class PsgApplication extends Application
{
    private ObjectGraph appGraph;
    private Tracker tracker;

    @Inject
    LifecycleTracker lifecycleTracker;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // AppModule's adapter cannot create the module, so an instance is passed.
        appGraph = ObjectGraph.create(new AppModule(this));
        // Must follow graph creation, because it fills lifecycleTracker, which the next line
        // registers.
        appGraph.inject(this);
        registerActivityLifecycleCallbacks(lifecycleTracker);
        // The analytics reports are written in the app's files directory.
        Constants.FILES_PATH = getFilesDir().getAbsolutePath();
    }

    public ObjectGraph getAppGraph()
    {
        return appGraph;
    }

    /**
     * Never null: every PsgFragment reports its screen through it on resume.
     */
    public synchronized Tracker getTracker()
    {
        // Synchronized, so two first callers on different threads still share one tracker.
        if (tracker == null)
        {
            tracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_trackingId));
        }
        return tracker;
    }
}
