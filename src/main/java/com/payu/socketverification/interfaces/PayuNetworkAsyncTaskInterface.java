/*
 * Single callback for a finished request; the tests call it on LongPollingTask and
 * SocketPaymentHandler with trigger FINISH.
 */
package com.payu.socketverification.interfaces;

public interface PayuNetworkAsyncTaskInterface {

    /**
     * @param response       the response body, or the error's message
     * @param webserviceType the trigger the request was started with
     */
    void onPayuNetworkAsyncTaskResponse(String response, String webserviceType);
}
