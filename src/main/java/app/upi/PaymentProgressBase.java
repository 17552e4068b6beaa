/*
 * Shared progress-dialog handling for the payment flows: subclasses may set a custom view, call
 * showProgressDialog and hideProgressDialog, and implement onTranscationCancelled. The dialog
 * lives in a static field, so all instances show and hide the same dialog. Pressing back on the
 * dialog replaces it with a confirm prompt; its confirm button calls onTranscationCancelled
 * through CancelConfirmListener, and its other button shows the progress again through
 * RetryClickListener.
 */
package app.upi;

import app.util.DebugLog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.payu.socketverification.R;
import com.payu.socketverification.widgets.PayUProgressDialog;

public abstract class PaymentProgressBase {

    /**
     * Static, so one dialog is shared by every instance; it is built once and reused until
     * hideProgressDialog sets it back to null.
     */
    public static PayUProgressDialog progressDialog;
    /**
     * Read only when the dialog is built and when deciding whether default settings from the
     * activity are applied.
     */
    public View customView;

    public void showProgressDialog(final Activity activity) {
        DebugLog.log("Showing Progress Bar");

        // Nothing is shown unless the activity is neither finishing nor destroyed.
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {

            if (progressDialog == null) {
                progressDialog = new PayUProgressDialog(activity, customView);
            }
            // Not cancelable, so back presses go to the key listener below instead of closing the
            // dialog.
            progressDialog.setCancelable(false);
            DebugLog.log("Progress Dialog " + progressDialog);

            if (customView == null) {
                progressDialog.setPayUDialogSettings(activity);
            }

            DebugLog.log("Progress Dialog showing" + progressDialog);
            // The activity is checked again before showing. A BadTokenException from show is
            // logged and swallowed, so the key listener is still set.
            if (progressDialog != null && !progressDialog.isShowing() && !activity.isFinishing() && !activity.isDestroyed()) {
                try {
                    progressDialog.show();
                } catch (WindowManager.BadTokenException e) {
                    if (e.getMessage() != null) {
                        DebugLog.log("Catched Exception " + e.getMessage());
                    }
                }

                // The listener is set again on each show and returns true for every key, so all
                // key events are consumed.
                progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            // The progress dialog is dismissed before the prompt appears; the
                            // prompt's Cancel button brings it back through showProgressDialog.
                            dialog.dismiss();
                            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {

                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity, R.style.payu_network_dialog);
                                alertDialog.setCancelable(false);
                                alertDialog.setMessage("Do you really want to cancel the transaction ?");
                                alertDialog.setPositiveButton("Ok", new CancelConfirmListener(PaymentProgressBase.this));
                                alertDialog.setNegativeButton("Cancel", new RetryClickListener(PaymentProgressBase.this, activity));
                                alertDialog.show();
                            }
                        }
                        return true;
                    }
                });
            }
        }
    }

    public void hideProgressDialog(Activity activity) {
        // The dialog is dismissed only while it is showing and the activity isn't finishing, but
        // the field is cleared either way, so the next show builds a new dialog.
        if (progressDialog != null && progressDialog.isShowing() && !activity.isFinishing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    public abstract void onTranscationCancelled();

    public View getProgressDialogCustomView() {
        return customView;
    }

    public void setProgressDialogCustomView(View progressDialogCustomView) {
        this.customView = progressDialogCustomView;
    }
}
