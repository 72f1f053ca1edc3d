/*
 * Each socket request reports back either through onSocketResponse, with its action name, or
 * through onRequestNetworkError.
 */
package com.mivitra.taxi.client.core.service;

/**
 * Receives the reply to a socket request. Both methods are called on socket or timer threads, and
 * the response can be null.
 */
public interface QUpListener
{
    void onSocketResponse(String action, Object response);

    void onRequestNetworkError();
}
