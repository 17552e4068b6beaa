/*
 * Checks the two ways a running verification ends without a result: the back key with its
 * confirmation prompt, and the screen's pause and destroy callbacks. Each test starts a
 * verification, waits for the connect, then checks the listener's calls. It also checks that the
 * socket disconnects and that the handler's loop and finish handlers end up null.
 */
package com.payu.socketverification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import app.listener.ListenerHolder;
import app.upi.PaymentProgressBase;
import app.upi.SocketPaymentHandler;

import com.payu.socketverification.socket.SocketHandler;
import com.payu.socketverification.widgets.PayUProgressDialog;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CancelAndLifecycleTest extends LibraryTestBase {

    /**
     * Back hides the progress dialog and raises a confirmation AlertDialog. The prompt is returned
     * so that a test can press either of its buttons.
     */
    private AlertDialog pressBack(PayUProgressDialog dialog) {
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Lets the work posted by the key run on the main looper before the dialog's state is
        // read.
        pass(10);
        assertFalse(dialog.isShowing());
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Do you really want to cancel the transaction ?", shadowOf(prompt).getMessage().toString());
        return prompt;
    }

    @Test
    public void backAsksBeforeCancelling() throws Exception {
        startVerification("30", "30", "30");
        PayUProgressDialog dialog = PaymentProgressBase.progressDialog;
        awaitConnected();
        SocketPaymentHandler handler = SocketPaymentHandler.getInstance();

        // Declining closes the prompt and brings back the progress dialog with the socket still
        // connected, so nothing is cancelled.
        pressBack(dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        pass(10);
        assertTrue(dialog.isShowing());
        assertTrue(handler.socket.connected());

        pressBack(dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pass(10);
        assertEquals(Arrays.asList("onSocketCreated", "transactionCancelled"), listener.calls);
        // The disconnect is polled for up to five seconds instead of being asserted right after
        // the click.
        waitFor(() -> !handler.socket.connected(), 5);
        assertNull(handler.loopHandler);
        assertNull(handler.finishHandler);
    }

    @Test
    public void lifecycleDismissesAndDestroyCleansUp() throws Exception {
        startVerification("30", "30", "30");
        PayUProgressDialog dialog = PaymentProgressBase.progressDialog;
        awaitConnected();
        SocketHandler socketHandler = SocketHandler.getInstance();
        SocketPaymentHandler handler = SocketPaymentHandler.getInstance();
        // onActivityCreated has put the caller's listener into the shared holder.
        assertSame(listener, ListenerHolder.SINGLETON.listener);

        // Pausing only hides the dialog; the cancel comes with destroy.
        socketHandler.onActivityPaused(activity);
        pass(10);
        assertFalse(dialog.isShowing());

        socketHandler.onActivityDestroyed(activity);
        pass(10);
        assertEquals(Arrays.asList("onSocketCreated", "transactionCancelled"), listener.calls);
        waitFor(() -> !handler.socket.connected(), 5);
        assertNull(handler.loopHandler);
        assertNull(ListenerHolder.SINGLETON.listener);
        // Destroy drops both singletons, so the next getInstance builds new handlers.
        assertNotSame(socketHandler, SocketHandler.getInstance());
        assertNotSame(handler, SocketPaymentHandler.getInstance());
    }
}
