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

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;

/**
 * The library keeps its state in static fields that Robolectric keeps between tests: each test
 * starts from a clean state, on a new activity.
 */
public abstract class LibraryTestBase {

    protected Activity activity;
    protected RecordingListener eye = new RecordingListener();

    @Before
    public void cleanState() {
        SocketHandler.instance = null;
        SocketPaymentHandler.instance = null;
        SocketPaymentHandler.errorCount = 0;
        SocketPaymentHandler.TimeoutConfig.pollIntervalSeconds = 5;
        SocketPaymentHandler.TimeoutConfig.defaultTimeoutSeconds = 20;
        PaymentProgressBase.progressDialog = null;
        LongPollingTask.paymentResponse = null;
        ListenerHolder.SINGLETON.listener = null;
        activity = org.robolectric.Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Lets real time pass, with the main looper's clock kept in step, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition, int seconds) {
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            pass(50);
        }
    }

    protected static void pass(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
