/*
 * Declares the hook that sends a failed map provider call again.
 */
package com.mivitra.mapprovider.api;

/**
 * The next attempt of a map provider call, run by QUpCallBack when the current one fails and a
 * retry is left.
 */
public interface QUpImpl {
    void onReCall();
}
