/*
 * Handles the prompt button that keeps the payment going: it dismisses the prompt and shows the
 * progress dialog again on the stored activity.
 */
package app.upi;

import android.app.Activity;
import android.content.DialogInterface;

public class RetryClickListener implements DialogInterface.OnClickListener {
	public final Activity activity;
	public final PaymentProgressBase owner;
	public RetryClickListener(PaymentProgressBase owner, Activity activity) {
		this.owner = owner;
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		owner.showProgressDialog(activity);
	}
}
