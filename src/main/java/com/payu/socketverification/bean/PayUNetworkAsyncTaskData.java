/*
 * Plain mutable holder for one request's URL, method, body and content type. Every field starts
 * null and the setters store values without checks.
 */
package com.payu.socketverification.bean;

/**
 * One HTTPS request for PayUNetworkAsyncTask.
 */
public class PayUNetworkAsyncTaskData {

    private String url;
    /**
     * Stored as given: nothing here checks that it is a valid HTTP method.
     */
    private String httpMethod;
    private String postData;
    private String contentType;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }

    public String getPostData() {
        return postData;
    }

    public void setPostData(String postData) {
        this.postData = postData;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }
}
