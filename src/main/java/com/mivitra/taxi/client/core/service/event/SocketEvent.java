/*
 * Immutable value carrying a socket status string with an optional code and an optional message.
 * The public constructors fill in whichever part is missing.
 */
package com.mivitra.taxi.client.core.service.event;

/**
 * A change of the socket's state posted by QUPService: "disconnect", "reconnecting", "reconnect"
 * (with the re-register returnCode, 7 for a forced update), "duplicatedAccount", "doAnything"
 * (with the kick-out code) and "serverMsg" (with the server's text).
 */
public class SocketEvent
{
    public final String status;
    public final int code;
    public final String message;

    public SocketEvent(String status)
    {
        this(status, 0, null);
    }

    public SocketEvent(String status, int code)
    {
        this(status, code, null);
    }

    public SocketEvent(String status, String message)
    {
        this(status, 0, message);
    }

    /**
     * All public constructors end here. A status built without a code reads 0, and one built
     * without text has a null message.
     */
    private SocketEvent(String status, int code, String message)
    {
        this.status = status;
        this.code = code;
        this.message = message;
    }
}
