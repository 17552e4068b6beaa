/*
 * Runs on the UI thread after VerifyLoopTask posts it, so the emit and the re-post of the loop
 * runnable alternate.
 */
package app.upi;

// Emits a verification request on the socket and schedules the next loop run.
public class EmitVerifyTask implements Runnable {
	public final VerifyLoopTask loopTask;
	public EmitVerifyTask(VerifyLoopTask loopTask) {
		this.loopTask = loopTask;
	}
	@Override
	public void run() {
		if (loopTask.paymentHandler.socket != null) {
			loopTask.paymentHandler.socket.emit("upi-verification", loopTask.paymentHandler.paymentResponse.getReferenceId());
		}
		// cancelPendingHandlers nulls loopHandler, which ends the chain here. With
		// pollIntervalSeconds at 5, the next run comes 5000 ms later.
		if (loopTask.paymentHandler.loopHandler != null && loopTask.paymentHandler.verifyLoopRunnable != null) {
			loopTask.paymentHandler.loopHandler.postDelayed(loopTask.paymentHandler.verifyLoopRunnable,SocketPaymentHandler.TimeoutConfig.pollIntervalSeconds * 1000);
		}
	}
}
