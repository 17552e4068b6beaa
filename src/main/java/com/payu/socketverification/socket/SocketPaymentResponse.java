/*
 * Mutable bean that a caller fills before SocketHandler.createSocket. All five values are strings,
 * so the timings stay text here, such as "30", and any parsing happens elsewhere.
 */
package com.payu.socketverification.socket;

/**
 * What the caller knows of the payment: its reference id, the push service's URL and the
 * timings, in seconds, as strings.
 */
public class SocketPaymentResponse {

    /**
     * In the tests this is the payuId that verify and finish requests carry and that the push
     * service reports as connected.
     */
    private String referenceId;
    /**
     * A value that is not a valid URI, such as one containing a space, makes createSocket report
     * error 1003 and leave the socket null.
     */
    private String pushServiceUrl;
    /**
     * In the tests an expiry of "2" leads to a /upi/finish request shortly after the connect.
     */
    private String sdkUpiPushExpiry;
    /**
     * With "1" the tests get the result from a verify answer instead of a push.
     */
    private String sdkUpiVerificationInterval;
    private String upiServicePollInterval;

    public String getReferenceId() {
        return referenceId;
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    public String getPushServiceUrl() {
        return pushServiceUrl;
    }

    public void setPushServiceUrl(String pushServiceUrl) {
        this.pushServiceUrl = pushServiceUrl;
    }

    public String getSdkUpiPushExpiry() {
        return sdkUpiPushExpiry;
    }

    public void setSdkUpiPushExpiry(String sdkUpiPushExpiry) {
        this.sdkUpiPushExpiry = sdkUpiPushExpiry;
    }

    public String getSdkUpiVerificationInterval() {
        return sdkUpiVerificationInterval;
    }

    public void setSdkUpiVerificationInterval(String sdkUpiVerificationInterval) {
        this.sdkUpiVerificationInterval = sdkUpiVerificationInterval;
    }

    public String getUpiServicePollInterval() {
        return upiServicePollInterval;
    }

    public void setUpiServicePollInterval(String upiServicePollInterval) {
        this.upiServicePollInterval = upiServicePollInterval;
    }
}
