/*
 * Base for the library's Robolectric tests. It resets the static state the library keeps, builds a
 * new activity, and offers helpers that start a verification the way a caller does. Other helpers
 * wait in real time while driving the paused main looper, because PushService and the socket work
 * off the main thread. stopService closes the handler's socket and the service after each test.
 */
package com.payu.socketverification;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import app.listener.ListenerHolder;
import app.upi.PaymentProgressBase;
import app.upi.SocketPaymentHandler;
import app.upi.polling.LongPollingTask;

import com.payu.socketverification.socket.SocketHandler;
import com.payu.socketverification.socket.SocketPaymentResponse;

import pushservice.PushService;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

/**
 * The library keeps its state in static fields that Robolectric keeps between tests: each test
 * starts from a clean state, on a new activity.
 */
public abstract class LibraryTestBase {

    /**
     * Reference id used in every payment built here and in the request lines the service records.
     */
    protected static final String PAYU_ID = "403993715521";
    /**
     * The final answers the service returns; tests compare them verbatim with the response the
     * listener gets.
     */
    protected static final String SUCCESS = "{\"result\":{\"status\":\"success\",\"txnid\":\"txn-1\"}}";
    protected static final String FAILURE = "{\"result\":{\"status\":\"failure\",\"txnid\":\"txn-1\"}}";

    protected Activity activity;
    /**
     * JUnit builds one test object per test method, so each test gets a new recorder.
     */
    protected RecordingListener listener = new RecordingListener();
    protected PushService service;

    @Before
    public void cleanState() {
        // Nulling the instances makes getInstance build new handlers.
        SocketHandler.instance = null;
        SocketPaymentHandler.instance = null;
        // Static counter that would otherwise carry over into the next test.
        SocketPaymentHandler.errorCount = 0;
        // Reset to 5 and 20 seconds so that a test which changed them cannot affect the next one.
        SocketPaymentHandler.TimeoutConfig.pollIntervalSeconds = 5;
        SocketPaymentHandler.TimeoutConfig.defaultTimeoutSeconds = 20;
        PaymentProgressBase.progressDialog = null;
        LongPollingTask.paymentResponse = null;
        ListenerHolder.SINGLETON.listener = null;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopService() throws Exception {
        // The instance is checked first, because tests that never start a verification leave it
        // null.
        if (SocketPaymentHandler.instance != null && SocketPaymentHandler.instance.socket != null) {
            SocketPaymentHandler.instance.socket.close();
        }
        if (service != null) {
            service.stop();
        }
    }

    protected SocketPaymentResponse payment(String pushServiceUrl, String expiry, String verificationInterval, String pollInterval) {
        SocketPaymentResponse payment = new SocketPaymentResponse();
        payment.setReferenceId(PAYU_ID);
        payment.setPushServiceUrl(pushServiceUrl);
        payment.setSdkUpiPushExpiry(expiry);
        payment.setSdkUpiVerificationInterval(verificationInterval);
        payment.setUpiServicePollInterval(pollInterval);
        return payment;
    }

    /** Starts the push service (unless set up already) and the verification, as a caller does; timings in seconds. */
    protected void startVerification(String expiry, String verificationInterval, String pollInterval) throws Exception {
        // Keeps a service a test has prepared, as ConnectFailureTest does with refuseSockets set.
        if (service == null) {
            service = new PushService();
        }
        // Same order as ExampleActivity: pass the listener, build the socket from the payment,
        // then start events with merchant key, txn id and a null last argument.
        SocketHandler.getInstance().onActivityCreated(activity, listener);
        SocketHandler.getInstance().createSocket(payment(service.url(), expiry, verificationInterval, pollInterval), activity, listener);
        SocketHandler.getInstance().startSocketEvents("merchant-key-1", "txn-1", listener, null);
    }

    /** Waits until the library has handled the connect, and so listens to upi-update. */
    protected void awaitConnected() {
        waitFor(() -> SocketPaymentHandler.getInstance().socket.hasListeners("upi-update"), 20);
    }

    protected void awaitCalls(int count) {
        waitFor(() -> listener.calls.size() >= count, 30);
    }

    /** Lets real time pass, with the main looper's clock kept in step, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition, int seconds) {
        // For seconds = 20 the deadline is 20000 ms away, and each round sleeps and advances the
        // looper by 50 ms.
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            // Fails with "timed out" once the deadline has passed while the condition is still
            // false.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            pass(50);
        }
    }

    protected static void pass(long millis) {
        try {
            // The real sleep gives other threads and the push service time to run.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt becomes a test failure instead of being swallowed.
            throw new AssertionError(e);
        }
        // Then the paused main looper's clock advances by the same span, running posted and
        // now-due delayed tasks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
