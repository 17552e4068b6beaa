package com.payu.socketverification.interfaces;

public interface PayuNetworkAsyncTaskInterface {

    /**
     * @param key      the response body, or the error's message
     * @param response the trigger the request was started with
     */
    void onPayuNetworkAsyncTaskResponse(String key, String response);
}
