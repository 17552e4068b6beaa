package app.upi;

// Runs the verification emit on the UI thread while the activity is alive.
public class VerifyLoopTask implements Runnable {
	public final SocketPaymentHandler paymentHandler;
	public VerifyLoopTask(SocketPaymentHandler paymentHandler) {
		this.paymentHandler = paymentHandler;
	}
	@Override
	public void run() {
		// When the activity is gone, nothing is posted and the loop ends here.
		if (paymentHandler.activity != null && !paymentHandler.activity.isFinishing() && !paymentHandler.activity.isDestroyed()) {
			paymentHandler.activity.runOnUiThread(new EmitVerifyTask(this));
		}
	}
}
