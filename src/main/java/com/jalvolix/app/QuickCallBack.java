package com.jalvolix.app;

/**
 * One-shot callback handed to the connection helpers; args carry the result, if any (a Boolean
 * for MQTT steps, the Socket for SocketCreator).
 */
public interface QuickCallBack {
    /**
     * Varargs, so a callback may be called with no arguments at all.
     */
    void doThis(Object... args);
}
