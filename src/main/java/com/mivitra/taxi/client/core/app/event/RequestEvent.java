/*
 * Bundles one socket request for PsgActivity's dispatch: payload, event name, reply listener and
 * send mode. Equality ignores payload and mode, so a queue of these collapses repeats of the same
 * action for the same listener.
 */
package com.mivitra.taxi.client.core.app.event;

import com.mivitra.taxi.client.core.service.QUpListener;

import org.json.JSONObject;

/**
 * One socket request: the payload, the action (event name) and the listener of the reply. The
 * mode tells PsgActivity which QUPService call sends it (0 request with timeout, 1 emit only,
 * 2 request without timeout, 3 connect and register, 4 disconnect, 5 register on the open socket,
 * 6 logout).
 * Two events are equal when action and listener are, whatever the payload: QUPService's queue
 * keeps one request per action and listener, and removes it with a key built without payload.
 */
public class RequestEvent
{
    private final Object object;
    private final String action;
    private final QUpListener listener;
    /**
     * Left out of equals and hashCode; stays 0, the request with timeout, unless a constructor or
     * setMode changes it.
     */
    private int mode;

    public RequestEvent(String action, QUpListener listener)
    {
        // QUPService logs object.toString(), so a request without payload sends {}.
        this(new JSONObject(), action, listener);
    }

    public RequestEvent(String action, int mode, QUpListener listener)
    {
        // Runs the two-argument constructor first, so the payload is a new empty JSONObject.
        this(action, listener);
        this.mode = mode;
    }

    public RequestEvent(Object object, String action, QUpListener listener)
    {
        // This constructor leaves mode at 0.
        this.object = object;
        this.action = action;
        this.listener = listener;
    }

    public Object getObject()
    {
        return object;
    }

    public String getAction()
    {
        return action;
    }

    public QUpListener getListener()
    {
        return listener;
    }

    public int getMode()
    {
        return mode;
    }

    public void setMode(int mode)
    {
        this.mode = mode;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof RequestEvent))
        {
            return false;
        }
        RequestEvent other = (RequestEvent) o;
        // The listener is compared by identity, so two listener objects make different events even
        // if their class defines equals; action "x" with the same listener and two different
        // payloads makes equal events.
        return (action == null ? other.action == null : action.equals(other.action))
                && listener == other.listener;
    }

    @Override
    public int hashCode()
    {
        int result = action != null ? action.hashCode() : 0;
        // identityHashCode matches the == test above, and a null listener hashes as 0, so equal
        // events always share a hash.
        return 31 * result + System.identityHashCode(listener);
    }
}
