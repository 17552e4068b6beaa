/*
 * Covers a push service that refuses every socket, where verification goes on by HTTP requests,
 * and failures along that path. These are error answers to finish requests and an unknown host
 * with no network. Requests are read back from PushService.requests in the order they were sent.
 */
package com.payu.socketverification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import app.listener.ListenerHolder;
import app.upi.PaymentProgressBase;
import app.upi.SocketPaymentHandler;
import app.upi.polling.LongPollingTask;

import com.payu.socketverification.socket.SocketHandler;
import com.payu.socketverification.widgets.PayUProgressDialog;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pushservice.PushService;

@RunWith(RobolectricTestRunner.class)
public class ConnectFailureTest extends LibraryTestBase {

    /**
     * Builds the request line the service records for a verify call, for example /upi/verify
     * {"payuId":"403993715521","force":false}.
     */
    private static String verify(boolean force) {
        return "/upi/verify {\"payuId\":\"" + PAYU_ID + "\",\"force\":" + force + "}";
    }

    /**
     * Uses a new service that refuses sockets. A verification interval of 2 s and a poll interval
     * of 1 s keep the HTTP path quick.
     */
    private void startRefused(String expiry) throws Exception {
        service = new PushService();
        service.refuseSockets = true;
        startVerification(expiry, "2", "1");
    }

    @Test
    public void longPollingAfterFourthConnectErrorBringsResult() throws Exception {
        startRefused("60");
        waitFor(() -> service.requests.size() >= 3, 30);
        // The first three requests alternate force false, true, false.
        assertEquals(Arrays.asList(verify(false), verify(true), verify(false)), service.requests.subList(0, 3));

        // The last argument is false, as in the other tests where the result comes by request
        // rather than by the update event.
        service.complete(PAYU_ID, SUCCESS, false);
        awaitCalls(2);
        assertEquals("getSocketResult null success false " + SUCCESS, listener.calls.get(1));
    }

    @Test
    public void longPollingStillPendingFinishesAfterExpiry() throws Exception {
        // An expiry of 3 s with a service that never completes: a finish request is sent, the
        // activity finishes, and no result reaches the listener.
        startRefused("3");
        waitFor(activity::isFinishing, 40);
        assertTrue(service.requests.contains("/upi/finish {\"payuId\":\"" + PAYU_ID + "\"}"));
        assertEquals(Collections.singletonList("onSocketCreated"), listener.calls);
    }

    @Test
    public void failedFinishAnswersAreReported() throws Exception {
        startRefused("60");
        waitFor(() -> service.requests.size() >= 1, 30);
        SocketPaymentHandler handler = SocketPaymentHandler.getInstance();
        LongPollingTask polling = handler.longPollingTask;

        // As PayUNetworkAsyncTask hands on a failed request: its error's message, which may be null.
        ListenerHolder.SINGLETON.listener = null;
        // With no listener set, the error answer still clears verifyHandler and finishes the
        // activity, and no call is recorded.
        polling.onPayuNetworkAsyncTaskResponse("Connection refused", "FINISH");
        assertNull(polling.verifyHandler);
        assertTrue(activity.isFinishing());

        ListenerHolder.SINGLETON.listener = listener;
        // A null message gives LongPollingTask's "Server Error while finishing".
        // SocketPaymentHandler instead fails parsing null as JSON and reports the parser's
        // empty-input message.
        polling.onPayuNetworkAsyncTaskResponse(null, "FINISH");
        handler.onPayuNetworkAsyncTaskResponse(null, "FINISH");
        assertEquals(Arrays.asList("onSocketCreated", "errorReceived 1003 Server Error while finishing",
                "errorReceived 1003 End of input at character 0 of "), listener.calls);
    }

    @Test
    public void unknownHostWithoutNetworkCancels() {
        // Robolectric's ConnectivityManager now reports no active network.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SocketHandler.getInstance().onActivityCreated(activity, listener);
        // The .invalid domain is reserved and never resolves. With no network the connect failure
        // ends as a cancel result with a null response, and the dialog and activity close.
        SocketHandler.getInstance().createSocket(payment("https://push.invalid", "30", "30", "30"), activity, listener);
        SocketHandler.getInstance().startSocketEvents("merchant-key-1", "txn-1", listener, null);
        PayUProgressDialog dialog = PaymentProgressBase.progressDialog;

        awaitCalls(2);
        assertEquals("getSocketResult null cancel false null", listener.calls.get(1));
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
    }
}
