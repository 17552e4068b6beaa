package com.payu.socketverification.interfaces;

/**
 * Single callback that receives a boolean status and a data string.
 */
public interface IVerifyResponse {

    void getVerifyResponse(boolean status, String data);
}
