/*
 * Wraps an Otto bus so that any thread may post. Register and unregister go straight to the
 * delegate. A post from the main thread is delivered before post returns. A post from any other
 * thread is queued on the main looper and delivered on a later turn, in the order it was posted.
 */
package com.mivitra.taxi.client.core.app;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

/**
 * The app's bus. Every call goes to the one delegate, so subscribers and posts meet on the same
 * bus. Otto only accepts the main thread, while QUPService posts from socket and timer threads:
 * such posts are handed to the main looper.
 */
class BusProvider extends Bus
{
    private final Bus delegate;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    BusProvider(Bus delegate)
    {
        this.delegate = delegate;
    }

    @Override
    public void register(Object object)
    {
        delegate.register(object);
    }

    @Override
    public void unregister(Object object)
    {
        delegate.unregister(object);
    }

    @Override
    public void post(final Object event)
    {
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            delegate.post(event);
        }
        else
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    delegate.post(event);
                }
            });
        }
    }
}
