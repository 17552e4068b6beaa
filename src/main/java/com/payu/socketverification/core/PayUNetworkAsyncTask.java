/*
 * Runs one HTTPS request off the main thread and hands the result to a callback on the main
 * thread, tagged with webserviceType. It uses the URL, method, content type and body from the data
 * object, and sends the body through a TLS socket factory. On success the callback gets the
 * response body; on any exception it gets the exception's message instead.
 */
package com.payu.socketverification.core;

import app.util.DebugLog;

import app.net.TlsSocketFactory;

import android.os.AsyncTask;

import com.payu.socketverification.bean.PayUNetworkAsyncTaskData;
import com.payu.socketverification.interfaces.PayuNetworkAsyncTaskInterface;

import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class PayUNetworkAsyncTask extends AsyncTask<PayUNetworkAsyncTaskData, String, String> {

    /**
     * Receives the result in onPostExecute, so it must be set before execute is called.
     */
    public PayuNetworkAsyncTaskInterface callback;
    /**
     * Returned with each result so one callback can tell its requests apart.
     */
    public String webserviceType;

    public PayUNetworkAsyncTask() {

    }

    public PayUNetworkAsyncTask(PayuNetworkAsyncTaskInterface callback, String webserviceType) {
        this.callback = callback;
        this.webserviceType = webserviceType;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    public String doInBackground(PayUNetworkAsyncTaskData... payUNetworkAsyncTaskData) {
        // Only the first data object is used; any others passed to execute are ignored.
        PayUNetworkAsyncTaskData data = payUNetworkAsyncTaskData[0];
        try {
            URL url = new URL(data.getUrl());

            DebugLog.log("URL Verify UPI " + url);
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setRequestMethod(data.getHttpMethod());
            conn.setDoOutput(true);
            conn.setSSLSocketFactory(new TlsSocketFactory());
            // Waits up to 120 seconds to connect. No read timeout is set here.
            conn.setConnectTimeout(120000);
            conn.setRequestProperty("Content-Type", data.getContentType());
            conn.setRequestProperty("Content-Length", "" + (data.getPostData() != null ? data.getPostData().length() : 0));
            // getPostData() must not be null; a null body throws here and the callback receives
            // the exception message.
            byte[] postDataBytes = data.getPostData().getBytes();

            DebugLog.log("Request Data Verify: " + data.getPostData());

            // The body is written before getInputStream, which sends the request and throws for
            // error status codes, so those end in the catch below.
            conn.getOutputStream().write(postDataBytes);

            InputStream in = conn.getInputStream();

            StringBuffer sb = new StringBuffer();
            byte[] buffer = new byte[1024];
            int length;
            // Reads the response in chunks of up to 1024 bytes until read returns -1 at end of
            // stream.
            while ((length = in.read(buffer)) != -1) {
                sb.append(new String(buffer, 0, length));
            }

            DebugLog.log("VPA Verify Response " + sb.toString());
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.log(" Verify Error " + e.getMessage());
            // The message can be null, so the callback may receive null.
            return e.getMessage();
        }
    }

    @Override
    public void onPostExecute(String s) {
        super.onPostExecute(s);
        // Runs on the main thread, so the callback can touch the UI directly.
        callback.onPayuNetworkAsyncTaskResponse(s, webserviceType);
    }
}
