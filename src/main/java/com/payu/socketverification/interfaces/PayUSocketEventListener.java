/*
 * Calls the library makes to the caller. In the tests onSocketCreated comes first once a socket is
 * built, followed by results, errors or transactionCancelled.
 */
package com.payu.socketverification.interfaces;

/**
 * The caller's listener for the outcome of a payment's verification.
 */
public interface PayUSocketEventListener {

    void onSocketCreated();

    void errorReceived(int errorCode, String errorMessage);

    void transactionCancelled();

    /**
     * @param type     always null
     * @param response the final JSON, or null when cancelled
     * @param status   "success", "failure" or "cancel"
     */
    void getSocketResult(String type, String response, String status, boolean isTimeout);
}
