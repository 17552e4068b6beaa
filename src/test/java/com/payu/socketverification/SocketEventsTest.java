/*
 * End-to-end checks of a verification against PushService. Starting connects and shows progress. A
 * final state reaches the listener by the pushed update, by the verification loop or by the finish
 * request after expiry, and each route is written to the analytics cache as its own event. Also
 * covered are starting without a socket, answers that are not JSON, and a dropped socket.
 */
package com.payu.socketverification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.upi.PaymentProgressBase;
import app.upi.SocketEventListener;
import app.upi.SocketPaymentHandler;

import com.payu.socketverification.socket.SocketHandler;
import com.payu.socketverification.widgets.PayUProgressDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SocketEventsTest extends LibraryTestBase {

    /**
     * Reads the analytics cache file, one JSON event per line, from the activity's cache
     * directory.
     */
    private List<String> analyticsEvents() throws Exception {
        return Files.readAllLines(new File(activity.getCacheDir(), "local_cache_analytics").toPath());
    }

    @Test
    public void startConnectsAndShowsProgress() throws Exception {
        startVerification("30", "30", "30");
        assertTrue(PaymentProgressBase.progressDialog.isShowing());
        // Polls the service's own list of connected ids, since the connect completes after
        // startSocketEvents returns.
        waitFor(() -> service.connectedPayuIds().contains(PAYU_ID), 20);
    }

    @Test
    public void startWithoutSocketReportsError() {
        // The bad URL leaves the socket null, so startSocketEvents has nothing to start.
        SocketHandler.getInstance().createSocket(payment("https://push service", "30", "30", "30"), activity, listener);
        SocketHandler.getInstance().startSocketEvents("merchant-key-1", "txn-1", listener, null);

        assertEquals(Collections.singletonList("errorReceived 1003 Socket is null, please create socket before calling startSocketEvents()"), listener.calls);
    }

    @Test
    public void pushedSuccessReachesListenerAndAnalytics() throws Exception {
        startVerification("30", "30", "30");
        PayUProgressDialog dialog = PaymentProgressBase.progressDialog;
        awaitConnected();
        // A push without a final state: one second later the listener has nothing new and the
        // dialog still shows.
        service.push(PAYU_ID);
        pass(1000);
        assertEquals(Collections.singletonList("onSocketCreated"), listener.calls);
        assertTrue(dialog.isShowing());

        // With true the result arrives by the update event, as the analytics entry below shows.
        service.complete(PAYU_ID, SUCCESS, true);
        awaitCalls(2);
        assertEquals("getSocketResult null success false " + SUCCESS, listener.calls.get(1));
        assertFalse(dialog.isShowing());
        waitFor(() -> !SocketPaymentHandler.getInstance().socket.connected(), 5);

        List<String> events = analyticsEvents();
        // Exactly two events: socket_connected, then the route by which the result came.
        assertEquals(2, events.size());
        JSONObject connected = new JSONObject(events.get(0));
        assertEquals("socket_connected", connected.getString("event_value"));
        assertEquals("txn-1", connected.getString("txnid"));
        assertEquals("merchant-key-1", connected.getString("merchant_key"));
        assertEquals("completed_via_update_event", new JSONObject(events.get(1)).getString("event_value"));

        // The payment has ended: closing the screen now cancels nothing.
        SocketHandler.getInstance().onActivityDestroyed(activity);
        // Still two calls: no transactionCancelled follows a final result.
        assertEquals(2, listener.calls.size());
    }

    @Test
    public void pushedFailureReportsFailure() throws Exception {
        startVerification("30", "30", "30");
        awaitConnected();
        service.complete(PAYU_ID, FAILURE, true);
        awaitCalls(2);
        assertEquals("getSocketResult null failure false " + FAILURE, listener.calls.get(1));
    }

    @Test
    public void verificationLoopBringsFinalState() throws Exception {
        // Verification interval of 1 s, with 1.5 s passed before completion, so the result comes
        // from a verify answer.
        startVerification("30", "1", "30");
        awaitConnected();
        pass(1500);
        service.complete(PAYU_ID, SUCCESS, false);
        awaitCalls(2);
        assertEquals("getSocketResult null success false " + SUCCESS, listener.calls.get(1));
        assertEquals("completed_via_verification_response", new JSONObject(analyticsEvents().get(1)).getString("event_value"));
    }

    @Test
    public void finishAfterExpiryBringsFinalState() throws Exception {
        // Expiry of 2 s while the other timings are 30 s, so the finish call is the only request
        // before the result.
        startVerification("2", "30", "30");
        awaitConnected();
        service.complete(PAYU_ID, SUCCESS, false);
        awaitCalls(2);
        assertEquals("getSocketResult null success false " + SUCCESS, listener.calls.get(1));
        assertEquals(Arrays.asList("/upi/finish {\"payuId\":\"" + PAYU_ID + "\"}"), service.requests);
        assertEquals("finish_using_http", new JSONObject(analyticsEvents().get(1)).getString("event_value"));
    }

    @Test
    public void answersThatAreNoJsonReportError() throws Exception {
        startVerification("2", "30", "30");
        awaitConnected();
        // Builds a SocketEventListener directly and feeds the upi-update path the text "pending",
        // which is not JSON.
        new SocketEventListener(SocketPaymentHandler.getInstance(), SocketPaymentHandler.SocketEvent.ON_UPI_UPDATE).call("pending");
        awaitCalls(2);
        // The message starts with OnUpiUpdate, and the rest comes from the JSON parser.
        assertTrue(listener.calls.get(1), listener.calls.get(1).startsWith("errorReceived 1003 OnUpiUpdate "));

        // The finish request finds no service: its error message is no JSON.
        service.stop();
        // The expiry then sends finish to the stopped service. Its error text is not JSON, so
        // parsing fails with the parser's "Value ..." message.
        awaitCalls(3);
        assertTrue(listener.calls.get(2), listener.calls.get(2).startsWith("errorReceived 1003 Value "));
    }

    @Test
    public void droppedSocketHidesProgress() throws Exception {
        startVerification("30", "30", "30");
        PayUProgressDialog dialog = PaymentProgressBase.progressDialog;
        awaitConnected();
        // The service closes its sockets, and the dialog is hidden once the library sees the
        // disconnect.
        service.dropSockets();
        waitFor(() -> !dialog.isShowing(), 20);
        assertFalse(SocketPaymentHandler.getInstance().socket.connected());
    }
}
