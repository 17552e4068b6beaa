/*
 * Reacts to socket.io events for one UPI payment, with one listener per event kind, all sharing a
 * single SocketPaymentHandler that holds the socket, activity, handlers and session data. Each
 * call is dropped unless the activity is alive; otherwise it is posted to the UI thread and
 * dispatched by the bound event. A connect registers listeners for the two UPI payload events and
 * starts the timeout and poll runnables. Connect errors either finish the payment or fall back to
 * long polling. Payload events go to handleSocketResponse, and any failure there is reported to
 * the listener in ListenerHolder with code 1003.
 */
package app.upi;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.payu.socketverification.interfaces.PayUSocketEventListener;

import io.socket.emitter.Emitter;

import java.net.UnknownHostException;

import org.json.JSONObject;

import app.util.DebugLog;
import app.util.EventPayloads;
import app.listener.ListenerHolder;

/**
 * Each instance is bound to one SocketEvent, so the same class serves connect, error, disconnect
 * and both payload events.
 */
public class SocketEventListener implements Emitter.Listener  {

    /**
     * The shared handler whose fields every branch reads and changes.
     */
    private final SocketPaymentHandler controller;
    /**
     * Picks the switch branch taken in call.
     */
    private final SocketPaymentHandler.SocketEvent event;

    public SocketEventListener(SocketPaymentHandler controller, SocketPaymentHandler.SocketEvent event) {
        this.controller = controller;
        this.event = event;
    }

    @Override
    public void call(final Object... args) {
        // Events for a finishing or destroyed activity are dropped without posting anything, so no
        // branch runs for them.
        Activity act = controller.activity;
        if (act != null && !act.isFinishing() && !act.isDestroyed()) {
            // Socket events are handled on the UI thread
            controller.activity.runOnUiThread(new Runnable() {
                public void run() {
                    switch (event) {
                        case ON_CONNECT:
                            if (controller.socket != null) {
                                // Checked again inside the runnable because the activity can
                                // finish between posting and running.
                                if (controller.activity != null && !controller.activity.isFinishing() && !controller.activity.isDestroyed()) {
                                    controller.analytics.log(EventPayloads.buildEventJson(controller.activity.getApplicationContext(), "upi_socket", "socket_connected", null, controller.merchantKey, controller.txnId, null));
                                }
                                // Payload listeners are added only after a connect, and they reuse
                                // the same controller as this listener.
                                controller.socket.on("upi-update", new SocketEventListener(controller, SocketPaymentHandler.SocketEvent.ON_UPI_UPDATE));
                                controller.socket.on("upi-verification-response", new SocketEventListener(controller, SocketPaymentHandler.SocketEvent.ON_UPI_VERIFICATION_RESPONSE));
                                // If any handler or runnable is missing, neither the payment
                                // timeout nor the verification poll is scheduled, and only a log
                                // line records it.
                                if (controller.finishHandler == null || controller.loopHandler == null || controller.finishRunnable == null || controller.verifyLoopRunnable == null) {
                                    DebugLog.log(getClass().getCanonicalName() + " Null Handler...");
                                } else {
                                    // Both settings are in seconds. A defaultTimeoutSeconds of 90
                                    // runs finishRunnable after 90000 ms, and a
                                    // pollIntervalSeconds of 5 runs the first verifyLoopRunnable
                                    // after 5000 ms.
                                    controller.finishHandler.postDelayed(controller.finishRunnable, SocketPaymentHandler.TimeoutConfig.defaultTimeoutSeconds * 1000);
                                    controller.loopHandler.postDelayed(controller.verifyLoopRunnable, SocketPaymentHandler.TimeoutConfig.pollIntervalSeconds * 1000);
                                    DebugLog.log("Socket connected...");
                                }
                            } else {
                                DebugLog.log(getClass().getCanonicalName() + " Socket is Null...");
                            }
                            break;

                        case ON_CONNECT_ERROR:
                            // This is a static count, so it is shared by every handler and is also
                            // raised by connect timeouts, which are routed to this branch.
                            SocketPaymentHandler.errorCount++;
                            // Reads args[0], so the error event must carry at least one argument.
                            // Only a failed host lookup gets the connectivity check.
                            if (args[0] instanceof Exception && ((Exception) args[0]).getCause() instanceof UnknownHostException) {
                                Exception ex = (Exception) args[0];
                                DebugLog.log("Ex cause socket " + ex.getCause());
                                ConnectivityManager cm = (ConnectivityManager) controller.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                                NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                                // The device counts as online only with an active network that is
                                // both available and connected.
                                boolean isConnected = networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected();
                                if (!isConnected) {
                                    // With no network, the payment finishes at once as a connect
                                    // error, with no response object.
                                    controller.handleCompletion(null, SocketPaymentHandler.SocketEvent.ON_CONNECT_ERROR);
                                } else {
                                    // The host could not be resolved while the device is online,
                                    // so verification goes on by polling instead of the socket.
                                    SocketPaymentHandler.startLongPolling(controller);
                                }
                            } else {
                                SocketPaymentHandler.startLongPolling(controller);
                            }
                            break;

                        case ON_DISCONNECT:
                            DebugLog.log("Verify Handler Socket disconnected...");
                            // Closes the socket on any disconnect, and the progress UI is reset
                            // right after.
                            controller.socket.close();
                            controller.resetAndHideProgress();
                            break;
                        case ON_UPI_UPDATE:
                            try {
                                // A payload that is not a JSONObject throws ClassCastException
                                // here, and that is reported below as error 1003.
                                JSONObject response = (JSONObject) args[0];
                                DebugLog.log("onUpiUpdateEvent " + response);
                                SocketPaymentHandler.handleSocketResponse(controller, response, SocketPaymentHandler.SocketEvent.ON_UPI_UPDATE);
                            } catch (Exception e) {
                                PayUSocketEventListener listener = ListenerHolder.SINGLETON.listener;
                                if (listener != null) {
                                    listener.errorReceived(1003, "OnUpiUpdate " + e.getMessage());
                                }
                                DebugLog.log("Exception onUpiUpdate " + e.getMessage() + getClass().getCanonicalName());
                            }
                            break;
                        case ON_UPI_VERIFICATION_RESPONSE:
                            // Logged before the cast so the raw payload shows up even when parsing
                            // fails.
                            DebugLog.log("On Upi verification Response " + args[0] + "");
                            try {
                                JSONObject response = (JSONObject) args[0];
                                DebugLog.log("onUpiVerificationResponseEvent " + response);
                                SocketPaymentHandler.handleSocketResponse(controller, response, SocketPaymentHandler.SocketEvent.ON_UPI_VERIFICATION_RESPONSE);
                            } catch (Exception e) {
                                DebugLog.log("Exception onUpiVerification response  " + e.getMessage() + getClass().getCanonicalName());
                                PayUSocketEventListener listener = ListenerHolder.SINGLETON.listener;
                                if (listener != null) {
                                    listener.errorReceived(1003, "onUpiVerificationResponseEvent " + e.getMessage());
                                }
                            }
                            break;
                    }
                }
            });
        }

    }
}
