/*
 * Base fragment that ties a fragment to its hosting PsgActivity for the span between onCreateView
 * and onDestroyView. onCreateView injects the fragment through the activity, registers it on the
 * Otto bus and binds views; onDestroyView undoes the bus registration and drops the activity. The
 * protected helpers send socket requests, start activities, set titles and query GPS or permission
 * state through that activity, and do nothing or return a fallback when it is null. onResume
 * reports a screen view to the application's analytics tracker. Subclasses supply only the layout
 * id.
 */
package com.mivitra.taxi.client.core.app;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mivitra.taxi.R;
import com.mivitra.taxi.client.core.app.event.Action0;
import com.mivitra.taxi.client.core.app.event.RequestEvent;
import com.mivitra.taxi.client.core.service.QUpListener;
import com.mivitra.taxi.client.core.util.Messages;
import com.mivitra.taxi.library.util.Log;
import com.squareup.otto.Bus;

import javax.inject.Inject;

public abstract class PsgFragment extends Fragment implements QUpListener
{
    /**
     * Uses the runtime subclass name, so each concrete fragment logs and reports analytics under
     * its own name.
     */
    public final String TAG = getClass().getSimpleName();
    /**
     * Set in onCreateView and cleared in onDestroyView; every helper checks it for null so that
     * calls after the view is gone are skipped.
     */
    private PsgActivity activity;

    @Inject
    protected Bus bus;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        Log.e(TAG, "onCreateView");
        activity = (PsgActivity) getActivity();
        // Injection must come before register, since bus is null until the activity fills it.
        activity.inject(this);
        bus.register(this);
        View v = inflater.inflate(getLayoutId(), container, false);
        ButterKnife.inject(this, v);

        return v;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (activity != null)
        {
            PsgApplication psgApplication = (PsgApplication) activity.getApplication();
            if (psgApplication != null)
            {
                Tracker tracker = psgApplication.getTracker();
                // Removes every "Fragment" from the name, so ProfileFragment is reported as screen
                // "Profile".
                tracker.setScreenName(TAG.replace("Fragment", ""));
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        }
    }

    protected void postAction(Action0 action)
    {
        // The Handler is bound to the calling thread's Looper, so the action is queued there and
        // runs after the current callback returns.
        Message message = Message.obtain(new Handler(), new ScheduledAction(action));
        message.sendToTarget();
    }

    protected final int getColor(int res)
    {
        // When detached this returns the resource id itself rather than a resolved color value.
        return activity != null ? ContextCompat.getColor(activity, res) : res;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Pairs with the register in onCreateView; both happen once per view, so recreating the
        // view does not register the fragment twice.
        bus.unregister(this);
        activity = null;
        Log.e(TAG, "onDestroyView");
    }

    @Override
    public void onSocketResponse(String event, Object data)
    {
        Log.e(TAG, "onSocketResponse:" + event);
    }

    @Override
    public void onRequestNetworkError()
    {
        if (activity != null)
        {
            Messages.showToast(activity, R.string.error_connection, false);
        }
    }

    /**
     * Sends a request event through the hosting activity's socket.
     *
     * @param e RequestEvent
     */
    protected final void sendRequest(RequestEvent e)
    {
        if (activity != null)
        {
            activity.callSocket(e);
        }
    }

    /**
     * Opens the given Activity, clearing the activities above it.
     */
    protected final void openActivity(Class<?> clz)
    {
        if (activity != null)
        {
            Intent intent = new Intent(activity, clz);
            // CLEAR_TOP reuses an existing instance of the target lower in the task and finishes
            // the activities above it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

        }
    }

    protected final void setActionBarTitle(int id)
    {
        if (activity != null)
        {
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null)
            {
                actionBar.setTitle(id);
            }
        }
    }

    protected final void postToUi(Runnable runnable)
    {
        if (activity != null)
        {
            activity.runOnUiThread(runnable);
        }
    }

    protected final boolean isGpsEnabled()
    {
        return activity != null && activity.isGpsEnabled();
    }

    protected final boolean hasLocationPermission()
    {
        return activity != null && activity.hasLocationPermission();
    }

    protected final void startIntentSender(IntentSender intent, int requestCode, @Nullable Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags) throws IntentSender.SendIntentException
    {
        if (activity != null)
        {
            activity.startIntentSenderForResult(intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags);
        }
    }

    /**
     * Inflated by onCreateView into the fragment's root view.
     */
    protected abstract int getLayoutId();
}
