/*
 * Handles the confirm button of the cancel prompt by reporting the cancellation to the owning
 * progress base, then dismissing the prompt.
 */
package app.upi;

import android.content.DialogInterface;

public class CancelConfirmListener implements DialogInterface.OnClickListener {
	public final PaymentProgressBase owner;
	public CancelConfirmListener(PaymentProgressBase owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.onTranscationCancelled();
		dialog.dismiss();
	}
}
