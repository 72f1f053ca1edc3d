/*
 * Sets up each screen in a fixed order in onCreate: layout, injected views, toolbar, activity
 * graph, bus registration and the bind to QUPService; onDestroy undoes the registrations, the
 * binding and the graphs. Requests go through callSocket: while the service is unbound they wait
 * in pendingEvents, and onServiceConnected hands them over in arrival order. Once the service is
 * bound, dispatch picks the QUPService call by the event's mode. The service reference and the
 * queue share one lock, because requests may come from socket threads. Session-ending socket
 * states reach every registered screen, but only the one last resumed, held in instance, acts on
 * them by opening sign-in or update in a fresh task.
 */
package com.mivitra.taxi.client.core.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.ButterKnife;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mivitra.mapprovider.model.PlaceDetailResponse;
import com.mivitra.taxi.R;
import com.mivitra.taxi.client.core.app.event.Action0;
import com.mivitra.taxi.client.core.app.event.RequestEvent;
import com.mivitra.taxi.client.core.database.DeviceDB;
import com.mivitra.taxi.client.core.map.PlaceDetailAutocomplete;
import com.mivitra.taxi.client.core.mapprovider.QUpLocationApi;
import com.mivitra.taxi.client.core.service.QUPService;
import com.mivitra.taxi.client.core.service.QUpListener;
import com.mivitra.taxi.client.core.service.event.SocketEvent;
import com.mivitra.taxi.client.core.util.Messages;
import com.mivitra.taxi.client.feature.signin.SignInActivity;
import com.mivitra.taxi.client.feature.update.UpdateActivity;
import com.mivitra.taxi.library.app.SystemRequirements;
import com.mivitra.taxi.library.network.QUpRestAdapter;
import com.mivitra.taxi.library.util.DeviceUtils;
import com.mivitra.taxi.library.util.Log;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import dagger.ObjectGraph;
import io.socket.client.Socket;
import retrofit.converter.GsonConverter;

/**
 * Base of the app's screens. It sets up the layout, the toolbar and the activity graph, keeps the
 * screen on the bus and bound to QUPService, and sends the screen's socket requests through it.
 * Fragments hosted here (PsgFragment) are injected and send their requests through it too.
 */
public abstract class PsgActivity extends AppCompatActivity implements QUpListener
{
    /**
     * getState() of a screen that is alive but not in front (paused or stopped).
     */
    private static final int STATE_BACKGROUND = 3;
    /**
     * Holds from onCreate until the first onResume.
     */
    private static final int STATE_CREATED = 1;
    private static final int STATE_RESUMED = 2;
    /**
     * Base URL of the public map web services, used when provideQUpLocationClient gets false.
     */
    private static final String GOOGLE_MAPS_API = "https://maps.googleapis.com/maps/api";

    /**
     * The last resumed screen, kept until it is destroyed.
     */
    private static PsgActivity instance;

    /**
     * Runtime class name, so every subclass logs under its own tag.
     */
    protected final String tag = getClass().getSimpleName();

    // Not private: with no generated adapter for this class, Dagger injects it by reflection.
    @Inject
    protected Bus bus;

    protected Toolbar toolbar;
    protected FirebaseAnalytics mFirebaseAnalytics;

    /**
     * The app graph plus this activity's module; built in onCreate and dropped in onDestroy.
     */
    private ObjectGraph activityGraph;
    /**
     * Built on the first inject call, on top of activityGraph, and then shared by every fragment
     * and view of this screen.
     */
    private ObjectGraph fragmentGraph;
    /**
     * Only onCreate, onResume and onPause change it; onDestroy leaves it as it was.
     */
    private int state;

    /**
     * Null until the binder arrives, and null again after a disconnect or destroy; read and
     * written only under the pendingEvents lock.
     */
    private QUPService service;
    /**
     * Requests made before the service is bound, handed to it once it is.
     */
    private final List<RequestEvent> pendingEvents = new ArrayList<>();
    private final ServiceConnection connection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Only QUPService's in-process binder carries the service.
            if (!(binder instanceof QUPService.LocalService))
            {
                return;
            }
            QUPService boundService = ((QUPService.LocalService) binder).getService();
            List<RequestEvent> events;
            // Setting the service and taking the queue in one locked step means a concurrent
            // callSocket either lands in the queue before it is copied or sees the bound service,
            // so no request is lost or sent twice.
            synchronized (pendingEvents)
            {
                service = boundService;
                events = new ArrayList<>(pendingEvents);
                pendingEvents.clear();
            }
            // Sent outside the lock and in arrival order, so no QUPService call runs while the
            // lock is held.
            for (RequestEvent event : events)
            {
                dispatch(boundService, event);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            synchronized (pendingEvents)
            {
                // Requests made from now on wait in the queue until onServiceConnected runs again.
                service = null;
            }
        }
    };

    /**
     * Otto finds only the @Subscribe methods of the registered object's own class, so the socket
     * states every screen reacts to are handled by this object, not by a method of the base class.
     */
    private final Object socketStatusHandler = new Object()
    {
        @Subscribe
        public void onSocketEvent(SocketEvent event)
        {
            onSocketStatus(event);
        }
    };

    public static PsgActivity getInstance()
    {
        // Null before the first resume and after the screen it held is destroyed.
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.e(tag, "onCreate");
        state = STATE_CREATED;
        // The content view must be set before ButterKnife and findById, because both look views up
        // in it.
        setContentView(getLayoutId());
        ButterKnife.inject(this);
        toolbar = findById(R.id.toolbar);
        // A layout without a toolbar view gets no action bar setup.
        if (toolbar != null)
        {
            setSupportActionBar(toolbar);
            // Screens show the up arrow unless they turn it off (sign-in, fleet code, update...);
            // the main screen's drawer toggle keeps it as its back arrow.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // After setSupportActionBar: the activity graph's ActionBar is a singleton taken on first
        // injection.
        activityGraph = ((PsgApplication) getApplication()).getAppGraph().plus(new ActivityModule(this));
        // Fills the @Inject fields, bus among them, so nothing may touch bus before this line.
        activityGraph.inject(this);
        // Registered until onDestroy, so a stopped screen still hears the bus. Subclasses post right
        // after super.onCreate.
        bus.register(this);
        bus.register(socketStatusHandler);
        // Binding is asynchronous, so requests made before onServiceConnected wait in
        // pendingEvents.
        bindService(new Intent(this, QUPService.class), connection, Context.BIND_AUTO_CREATE);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Only resume sets instance, so the screen in front is the one that handles session-end
        // states.
        instance = this;
        state = STATE_RESUMED;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Pause and stop both leave this state; there is no separate stopped value.
        state = STATE_BACKGROUND;
    }

    @Override
    protected void onDestroy()
    {
        // Unregistered before super.onDestroy, so no bus event reaches a screen that is being torn
        // down.
        bus.unregister(socketStatusHandler);
        bus.unregister(this);
        // unbindService does not call onServiceDisconnected, so the service is cleared here by
        // hand and any queued requests are dropped unsent.
        unbindService(connection);
        synchronized (pendingEvents)
        {
            service = null;
            pendingEvents.clear();
        }
        // The graphs hold this activity.
        activityGraph = null;
        fragmentGraph = null;
        if (instance == this)
        {
            // A newer screen may already hold instance, so only this screen's own entry is
            // cleared.
            instance = null;
        }
        super.onDestroy();
        Log.e(tag, "onDestroy");
    }

    /**
     * 1 created, 2 in front, 3 alive in the background.
     */
    public int getState()
    {
        return state;
    }

    protected abstract int getLayoutId();

    /**
     * Injects a fragment or view of this screen.
     */
    public void inject(Object target)
    {
        // Must run between onCreate and onDestroy, while activityGraph is set.
        if (fragmentGraph == null)
        {
            fragmentGraph = activityGraph.plus(new FragmentModule());
        }
        fragmentGraph.inject(target);
    }

    protected <T extends View> T findById(int id)
    {
        // Returns null when the layout has no view with that id.
        return findViewById(id);
    }

    protected void postAction(Action0 action)
    {
        // Runs on the calling thread's looper after the current callback returns.
        Message message = Message.obtain(new Handler(), new ScheduledAction(action));
        message.sendToTarget();
    }

    /**
     * Opens the given Activity, clearing the activities above it. The caller finishes itself if it
     * must.
     */
    protected void startActivityClearTop(Class<?> clz)
    {
        Intent intent = new Intent(this, clz);
        // If the target is already in the stack, the activities above it are finished and the
        // target receives the intent.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * For screens opened from a notification, before super.onCreate: starts QUPService when it is
     * not running, which then registers again with the stored user.
     */
    protected void startServiceIfNeeded()
    {
        if (!DeviceUtils.isMyServiceRunning(this, QUPService.class))
        {
            startService(new Intent(this, QUPService.class));
        }
    }

    /**
     * Sends a request through QUPService, by the event's mode. Before the service is bound the
     * request waits here. May be called from socket threads.
     */
    protected void callSocket(RequestEvent e)
    {
        QUPService boundService;
        synchronized (pendingEvents)
        {
            if (service == null)
            {
                // Held until onServiceConnected drains the queue; onDestroy drops it if that never
                // happens.
                pendingEvents.add(e);
                return;
            }
            boundService = service;
        }
        // Sent outside the lock, on the caller's thread.
        dispatch(boundService, e);
    }

    private void dispatch(QUPService boundService, RequestEvent e)
    {
        Log.d(tag, "callSocket: " + e.getAction() + " mode " + e.getMode());
        // Mode 0, the default of a new RequestEvent, and any unknown mode fall through to
        // callSocket.
        switch (e.getMode())
        {
            case 1:
                // emit only; a chat is delivered by the server's "ack", a cancel by "cancelResult"
                boundService.callSocketWithoutOn(e.getObject(), e.getAction(), e.getListener());
                break;
            case 2:
                // reply without timeout
                boundService.callSocketWithoutError(e.getObject(), e.getAction(), e.getListener());
                break;
            case 3:
                // a fresh socket, registering on connect
                boundService.connect(e.getObject(), e.getListener(), true);
                break;
            case 4:
                boundService.disconnect();
                break;
            case 5:
                // register on the open socket (the verify code step)
                boundService.registration(e.getObject(), e.getAction(), e.getListener());
                break;
            case 6:
                boundService.logOut(e.getListener());
                break;
            default:
                boundService.callSocket(e.getObject(), e.getAction(), e.getListener());
                break;
        }
    }

    /**
     * Asks the server for a new map provider token. QUPService's own listener stores the reply, so
     * it is only emitted.
     */
    protected void getMapToken()
    {
        // The three-argument constructor goes through the two-argument one, so the request carries
        // an empty JSON payload.
        callSocket(new RequestEvent(QUPService.ACTION_GET_TOKEN, 1, null));
    }

    /**
     * @param mapProviderServer true for the fleet's map server, false for Google's web services
     */
    protected QUpLocationApi provideQUpLocationClient(boolean mapProviderServer)
    {
        // Custom adapters read the place detail and autocomplete types; every other response uses
        // Gson's default mapping.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(PlaceDetailResponse.class, new PlaceDetailResponse.PlaceDetailResponseTypeAdapter())
                .registerTypeAdapter(PlaceDetailAutocomplete.class, new PlaceDetailAutocomplete.PlaceDetailAutocompleteTypeAdapter())
                .create();
        // A new client is built on every call, and the fleet endpoint is read from DeviceDB each
        // time, so a changed server location applies to the next call.
        return new QUpRestAdapter()
                .setEndpoint(mapProviderServer ? DeviceDB.getInstance(this).getServerLocation() : GOOGLE_MAPS_API)
                .setConverter(new GsonConverter(gson))
                .build()
                .create(QUpLocationApi.class);
    }

    public boolean isGpsEnabled()
    {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // True when either GPS or network location is on; false also when there is no location
        // service.
        return locationManager != null
                && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    public boolean hasLocationPermission()
    {
        return SystemRequirements.hasAnyLocationPermission(this);
    }

    @Override
    public void onSocketResponse(String event, Object data)
    {
        // The default reply handler only logs; screens that need a reply override it.
        Log.e(tag, "onSocketResponse:" + event);
    }

    @Override
    public void onRequestNetworkError()
    {
        // Closes the progress shown while the request was waiting.
        Messages.closeMessage();
        Messages.showToast(this, R.string.error_connection, false);
    }

    /**
     * The states that end the session: the user goes back to sign-in (with the reason that screen
     * shows), or to the update screen when this version is no longer supported. Only the screen in
     * front reacts.
     */
    private void onSocketStatus(SocketEvent event)
    {
        // Every live screen is registered for these states, so without this check each one would
        // open its own sign-in screen.
        if (instance != this)
        {
            return;
        }
        switch (event.status)
        {
            case QUPService.ACTION_DUPLICATED_ACCOUNT:
                // the account was signed in on another device
                openSessionEnd(SignInActivity.class, "changePhoneNumber");
                break;
            case QUPService.ACTION_DO_ANY_THING:
                // kicked out; the code is the reason (e.g. "inActive")
                openSessionEnd(SignInActivity.class, event.message);
                break;
            case QUPService.ACTION_SERVER_MSG:
                // The session ends only after the user dismisses the server's message.
                Messages.showMessage(this, event.message, new Messages.Listener()
                {
                    @Override
                    public void onClick()
                    {
                        openSessionEnd(SignInActivity.class, null);
                    }
                });
                break;
            // Reconnect codes other than 3 and 7 leave the screen as it is.
            case Socket.EVENT_RECONNECT:
                if (event.code == 3)
                {
                    // forced logout
                    openSessionEnd(SignInActivity.class, null);
                }
                else if (event.code == 7)
                {
                    // this version is no longer supported
                    openSessionEnd(UpdateActivity.class, null);
                }
                break;
        }
    }

    private void openSessionEnd(Class<?> clz, String code)
    {
        Intent intent = new Intent(this, clz);
        // NEW_TASK with CLEAR_TASK drops every screen of the task, so back cannot return into the
        // ended session.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // UpdateActivity is always opened with a null code, so only SignInActivity gets this
        // extra.
        if (code != null)
        {
            intent.putExtra(SignInActivity.CODE, code);
        }
        startActivity(intent);
        finish();
    }
}
