/*
 * Sets up and starts the push socket for one UPI payment, and reacts to the host activity's
 * lifecycle. createSocket must run first: it stores the activity and payment response and builds
 * the socket without connecting. startSocketEvents then copies that state into the
 * SocketPaymentHandler singleton, applies the server's timeout settings and registers the
 * connection listeners. It then connects and shows the progress dialog. When the activity is
 * destroyed, the dialog is dismissed, a pending payment is reported as cancelled and both
 * singletons are dropped.
 */
package com.payu.socketverification.socket;

import app.upi.PaymentProgressBase;
import app.upi.SocketEventListener;
import app.upi.SocketPaymentHandler;

import app.util.DebugLog;

import app.listener.ListenerHolder;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.payu.payuanalytics.analytics.PayUAnalytics;
import com.payu.socketverification.interfaces.ActivityCallbacks;
import com.payu.socketverification.interfaces.PayUSocketEventListener;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URISyntaxException;

public class SocketHandler extends PaymentProgressBase implements ActivityCallbacks {


    public Activity activity;
    /**
     * Volatile so that double-checked locking in getInstance sees a fully built instance.
     */
    public static volatile SocketHandler instance;
    public Socket socket;
    public SocketPaymentResponse paymentResponse;

    /**
     * Lazily creates the single instance, taking the lock only while it is still null.
     */
    public static SocketHandler getInstance() {
        if (instance == null) {
            synchronized (SocketHandler.class) {
                if (instance == null) {
                    instance = new SocketHandler();
                }
                return instance;
            }
        }
        return instance;
    }

    public void createSocket(SocketPaymentResponse paymentResponse, Activity activity, PayUSocketEventListener listener) {

        try {

            IO.Options options = new IO.Options();
            // Reconnects automatically up to 3 times, using only the WebSocket transport.
            options.reconnection = true;
            options.reconnectionAttempts = 3;
            options.transports = new String[]{"websocket"};
            // For push URL P and reference R, the socket URL is P/upi-response?payuId=R.
            String url = paymentResponse.getPushServiceUrl() + "/upi-response?" + "payuId=" + paymentResponse.getReferenceId();
            this.activity = activity;
            DebugLog.log("Socket URL > " + url);
            this.paymentResponse = paymentResponse;

            // Builds the client only. The connection is opened by connect() in startSocketEvents.
            socket = IO.socket(url, options);
            // Stored before onSocketCreated runs, so later errors reach the same listener.
            ListenerHolder.SINGLETON.listener = listener;
            if (listener != null) {
                listener.onSocketCreated();
            }

        } catch (URISyntaxException e) {
            // The new listener has not been stored yet at this point, so the error goes to
            // whichever listener ListenerHolder held before.
            PayUSocketEventListener heldListener = ListenerHolder.SINGLETON.listener;
            if (heldListener != null) {
                heldListener.errorReceived(1003, "Socket is not created ");
            }
            DebugLog.log("Exception " + e.getMessage());
        }
    }

    public void startSocketEvents(String merchantKey, String txnId, PayUSocketEventListener listener, View progressDialogCustomView) {

        DebugLog.log("Start Socket Events ");
        // Returns without storing the listener or reporting anything when the activity from
        // createSocket is gone or was never set.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        PayUAnalytics analytics = PayUAnalytics.getInstance(activity, "local_cache_analytics");
        ListenerHolder.SINGLETON.listener = listener;
        // A missing socket means createSocket was not called or failed, and this is reported as
        // error 1003.
        if (socket == null || activity == null || activity.isFinishing() || activity.isDestroyed()) {
            if (listener != null) {
                listener.errorReceived(1003, "Socket is null, please create socket before calling startSocketEvents()");
            }
            return;
        }

        SocketPaymentHandler paymentHandler = SocketPaymentHandler.getInstance();

        paymentHandler.analytics = analytics;
        paymentHandler.socket = socket;
        paymentHandler.merchantKey = merchantKey;
        paymentHandler.txnId = txnId;
        paymentHandler.paymentResponse = paymentResponse;
        paymentHandler.activity = activity;
        // The handler is its own verification listener.
        paymentHandler.verifyListener = paymentHandler;
        paymentHandler.setProgressDialogCustomView(progressDialogCustomView);
        // new Handler() binds to the calling thread's Looper, so this method must run on a thread
        // that has one, normally the main thread.
        paymentHandler.finishHandler = new Handler();
        paymentHandler.loopHandler = new Handler();

        // Server values override the static TimeoutConfig and stay in effect for later payments.
        // Each must be a decimal integer; for example, an expiry of "120" gives a 120000 ms
        // timeout once connected.
        if (paymentResponse != null) {
            if (paymentHandler.paymentResponse.getSdkUpiPushExpiry() != null) {
                SocketPaymentHandler.TimeoutConfig.defaultTimeoutSeconds = Long.parseLong(paymentHandler.paymentResponse.getSdkUpiPushExpiry());
            }
            if (paymentHandler.paymentResponse.getSdkUpiVerificationInterval() != null) {
                SocketPaymentHandler.TimeoutConfig.pollIntervalSeconds = Long.parseLong(paymentHandler.paymentResponse.getSdkUpiVerificationInterval());
            }
            if (paymentHandler.paymentResponse.getUpiServicePollInterval() != null) {
                Long.parseLong(paymentHandler.paymentResponse.getUpiServicePollInterval());
            }

        }

        paymentHandler = SocketPaymentHandler.getInstance();
        if (paymentHandler.socket != null) {
            // Connect timeouts share the connect-error branch, so both count as errors and lead to
            // polling or failure.
            paymentHandler.socket.on(Socket.EVENT_CONNECT, new SocketEventListener(paymentHandler, SocketPaymentHandler.SocketEvent.ON_CONNECT));
            paymentHandler.socket.on(Socket.EVENT_DISCONNECT, new SocketEventListener(paymentHandler, SocketPaymentHandler.SocketEvent.ON_DISCONNECT));
            paymentHandler.socket.on(Socket.EVENT_CONNECT_ERROR, new SocketEventListener(paymentHandler, SocketPaymentHandler.SocketEvent.ON_CONNECT_ERROR));
            paymentHandler.socket.on(Socket.EVENT_CONNECT_TIMEOUT, new SocketEventListener(paymentHandler, SocketPaymentHandler.SocketEvent.ON_CONNECT_ERROR));
            paymentHandler.socket.connect();
            if (paymentHandler.activity != null && !paymentHandler.activity.isFinishing() && !paymentHandler.activity.isDestroyed()) {
                // The dialog is shown right after connect is requested, without waiting for the
                // connection.
                paymentHandler.showProgressDialog(paymentHandler.activity);
            }
        }

    }

    @Override
    public void onTranscationCancelled() {

    }

    @Override
    public void onActivityResume(Activity resumedActivity) {

    }

    /**
     * Dismisses and clears the dialog so the later stop and destroy callbacks skip it.
     */
    @Override
    public void onActivityPaused(Activity unusedActivity) {
        Log.v("PAYU", "Socket onActivityPaused");
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }


    @Override
    public void onActivityStopped(Activity unusedActivity) {
        Log.v("PAYU", "Socket onActivityStopped");
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onActivityCreated(Activity unusedActivity, PayUSocketEventListener listener) {
        ListenerHolder.SINGLETON.listener = listener;
    }

    @Override
    public void onActivityDestroyed(Activity unusedActivity) {
        Log.v("PAYU", "Socket onActivityDestroyed");
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // The listener is taken and cleared before cleanup, so cleanup finds nothing in
        // ListenerHolder. A payment still in progress (its handlers not yet cleaned up by an
        // outcome) is reported to it as cancelled.
        PayUSocketEventListener listener = ListenerHolder.SINGLETON.listener;
        ListenerHolder.SINGLETON.listener = null;
        SocketPaymentHandler paymentHandler = SocketPaymentHandler.getInstance();
        // Must be read before cleanup.
        boolean pending = paymentHandler.finishHandler != null;
        paymentHandler.cleanup();
        if (listener != null && pending) {
            listener.transactionCancelled();
        }
        // Clearing both singletons makes the next getInstance build fresh objects, so no socket,
        // activity or session data carries over to the next payment.
        paymentHandler.activity = null;
        SocketPaymentHandler.instance = null;
        activity = null;
        instance = null;
    }
}
