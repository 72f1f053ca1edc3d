/*
 * Declares a callback without arguments that PsgActivity runs later on a looper.
 */
package com.mivitra.taxi.client.core.app.event;

/**
 * An action with no arguments, run later through postAction.
 */
public interface Action0
{
    void call();
}
