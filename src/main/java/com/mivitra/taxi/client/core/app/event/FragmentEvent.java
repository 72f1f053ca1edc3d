/*
 * Carries a drawer menu id and an optional payload as one value that never changes after
 * construction.
 */
package com.mivitra.taxi.client.core.app.event;

import java.io.Serializable;

/**
 * Asks QUpMainActivity to show a drawer screen. The action is the menu id (2 new booking, 3 my
 * bookings with a Boolean model, 6 inbox with an Inbox model). It travels as the "event" extra,
 * so the model must be Serializable too.
 */
public class FragmentEvent implements Serializable
{
    private final int action;
    /**
     * Null when the event is built with the one-argument constructor.
     */
    private final Object model;

    public FragmentEvent(int action)
    {
        this(action, null);
    }

    public FragmentEvent(int action, Object model)
    {
        this.action = action;
        this.model = model;
    }

    public int getAction()
    {
        return action;
    }

    public Object getModel()
    {
        return model;
    }
}
