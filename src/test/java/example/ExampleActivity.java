/*
 * Sample caller screen that wires the library into its lifecycle. onCreate registers the activity
 * as listener and builds a SocketPaymentResponse from the intent's payuId and push service URL,
 * using fixed timings. It then creates the socket and starts events. The other lifecycle callbacks
 * forward to SocketHandler. The listener methods print what arrives and record an end state in
 * status, which ExampleRun polls from its own loop.
 */
package example;

import android.app.Activity;
import android.os.Bundle;

import com.payu.socketverification.interfaces.PayUSocketEventListener;
import com.payu.socketverification.socket.SocketHandler;
import com.payu.socketverification.socket.SocketPaymentResponse;

/** A payment app's screen that waits for the outcome of its UPI payment. */
public class ExampleActivity extends Activity implements PayUSocketEventListener {

    /**
     * Volatile so that a polling loop sees a write made by a callback; null until an error, cancel
     * or result arrives.
     */
    public volatile String status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before createSocket, in the same order LibraryTestBase uses.
        SocketHandler.getInstance().onActivityCreated(this, this);

        SocketPaymentResponse payment = new SocketPaymentResponse();
        payment.setReferenceId(getIntent().getStringExtra("payuId"));
        payment.setPushServiceUrl(getIntent().getStringExtra("pushServiceUrl"));
        // Expiry of 60 s, with verification and polling every 5 s, all given as strings.
        payment.setSdkUpiPushExpiry("60");
        payment.setSdkUpiVerificationInterval("5");
        payment.setUpiServicePollInterval("5");
        SocketHandler.getInstance().createSocket(payment, this, this);
        // Merchant key and txn id are the ones the analytics events record; the last argument is
        // null, as in the tests.
        SocketHandler.getInstance().startSocketEvents("merchant-key", "txn-42", this, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SocketHandler.getInstance().onActivityResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SocketHandler.getInstance().onActivityPaused(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        SocketHandler.getInstance().onActivityStopped(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Forwarding destroy before a final result makes the library report transactionCancelled,
        // as CancelAndLifecycleTest shows.
        SocketHandler.getInstance().onActivityDestroyed(this);
    }

    @Override
    public void onSocketCreated() {
        System.out.println("onSocketCreated");
    }

    @Override
    public void errorReceived(int errorCode, String errorMessage) {
        System.out.println("errorReceived: " + errorCode + " " + errorMessage);
        status = "error";
    }

    @Override
    public void transactionCancelled() {
        System.out.println("transactionCancelled");
        status = "cancel";
    }

    @Override
    public void getSocketResult(String type, String response, String status, boolean isTimeout) {
        System.out.println("getSocketResult: " + status + " " + response);
        // this.status is needed because the parameter shadows the field; the value is "success",
        // "failure" or "cancel".
        this.status = status;
    }
}
