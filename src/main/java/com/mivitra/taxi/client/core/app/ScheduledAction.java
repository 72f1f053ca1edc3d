/*
 * Adapts an Action0 to a Runnable so that a Handler Message can carry it as its callback.
 */
package com.mivitra.taxi.client.core.app;

import com.mivitra.taxi.client.core.app.event.Action0;

/**
 * Runs an Action0 when its Message is handled (see postAction).
 */
class ScheduledAction implements Runnable
{
    private final Action0 action;

    ScheduledAction(Action0 action)
    {
        this.action = action;
    }

    @Override
    public void run()
    {
        action.call();
    }
}
