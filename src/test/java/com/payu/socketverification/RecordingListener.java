/*
 * Test listener that turns each callback into one string, kept in call order, so tests compare
 * whole call sequences.
 */
package com.payu.socketverification;

import com.payu.socketverification.interfaces.PayUSocketEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A caller's listener that writes down each call it gets, one line each. */
public class RecordingListener implements PayUSocketEventListener {

    /**
     * Synchronized because tests read the list while callbacks can arrive on other threads.
     */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    @Override
    public void onSocketCreated() {
        calls.add("onSocketCreated");
    }

    @Override
    public void errorReceived(int errorCode, String errorMessage) {
        calls.add("errorReceived " + errorCode + " " + errorMessage);
    }

    @Override
    public void transactionCancelled() {
        calls.add("transactionCancelled");
    }

    @Override
    public void getSocketResult(String type, String response, String status, boolean isTimeout) {
        // Writes type, status, isTimeout, then response, unlike the parameter order; for example
        // "getSocketResult null success false {...}".
        calls.add("getSocketResult " + type + " " + status + " " + isTimeout + " " + response);
    }
}
