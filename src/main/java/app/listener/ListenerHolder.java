/*
 * Keeps one mutable listener field on an enum constant, shared by all code.
 */
package app.listener;

import com.payu.socketverification.interfaces.PayUSocketEventListener;

/**
 * Holds the caller's listener that every part of the library reports to.
 */
public enum ListenerHolder {
    SINGLETON;

    public PayUSocketEventListener listener;
}
