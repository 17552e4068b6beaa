/*
 * HTTP fallback for UPI verification: it POSTs the reference id to /upi/verify repeatedly, and to
 * /upi/finish when the finish runnable fires. startLongPolling fills its fields and calls
 * sendPollRequest; each reply returns to onPayuNetworkAsyncTaskResponse. While the result is
 * pending, that method re-posts verifyRunnable after the service poll interval; once the result is
 * final, it passes the decoded result to verifyListener. cancelCallbacks clears both runnables and
 * handlers, which ends the loop. paymentResponse is static, so every instance reads the response
 * set last.
 */
package app.upi.polling;

import app.listener.ListenerHolder;
import app.upi.PaymentProgressBase;
import app.util.DebugLog;
import app.util.EventPayloads;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;

import com.payu.payuanalytics.analytics.PayUAnalytics;
import com.payu.socketverification.bean.PayUNetworkAsyncTaskData;
import com.payu.socketverification.core.PayUNetworkAsyncTask;
import com.payu.socketverification.interfaces.IVerifyResponse;
import com.payu.socketverification.interfaces.PayuNetworkAsyncTaskInterface;
import com.payu.socketverification.socket.SocketPaymentResponse;
import com.payu.socketverification.util.PayUNetworkConstant;

import org.json.JSONException;
import org.json.JSONObject;

public class LongPollingTask extends PaymentProgressBase implements PayuNetworkAsyncTaskInterface {

    public IVerifyResponse verifyListener;
    public Handler finishHandler, verifyHandler;
    public PayUAnalytics analytics;
    public Activity activity;
    public String merchantKey, txnId;

    // Number of verify calls after which force=true is sent; set when long polling starts
    public int forceCountNeeded = -1;

    /**
     * Counts verify calls since the last forced one, starting at 1; sendPollRequest resets it to 1
     * when it equals forceCountNeeded, and a FINISH reply also resets it.
     */
    public int forceCountCurrent = 1;

    /**
     * Receives the replies of requests built by sendPollRequest; startLongPolling points it at
     * this task itself.
     */
    public PayuNetworkAsyncTaskInterface networkListener;

    /**
     * Static, so it is set through the class; it supplies the reference id, the push service URL
     * and the poll interval.
     */
    public static SocketPaymentResponse paymentResponse;

    /**
     * Posted once by startLongPolling after the push expiry; it sends the finish request.
     */
    public Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            sendPollRequest("FINISH");
        }
    };

    /**
     * After queued runs are removed and the runnables nulled, reply handling can no longer re-post
     * verifyRunnable, because re-posting checks both for null.
     */
    public void cancelCallbacks() {
        //remove callbacks!!!!
        if (finishHandler != null && finishRunnable != null) {
            finishHandler.removeCallbacks(finishRunnable);
            finishHandler = null;
            finishRunnable = null;
        }

        if (verifyHandler != null && verifyRunnable != null) {
            verifyHandler.removeCallbacks(verifyRunnable);
            verifyHandler = null;
            verifyRunnable = null;
        }
    }

    public Runnable verifyRunnable = new Runnable() {
        @Override
        public void run() {
            DebugLog.log("Post Delayed... ");
            sendPollRequest("VERIFY");
        }
    };


    @Override
    public void onPayuNetworkAsyncTaskResponse(String response, String webserviceType) {

        // Replies are dropped entirely while verifyListener is null.
        if (verifyListener != null) {
            switch (webserviceType) {
                case "VERIFY":
                    // A null VERIFY reply is ignored without a re-post, so verify polling stops
                    // and only the finish runnable stays queued.
                    if (response != null) {
                        try {
                            JSONObject resJson = new JSONObject(response);

                            if (resJson.has("result")) {

                                // Pending: poll again after the service interval in seconds, so
                                // "5" gives 5000 ms.
                                if (PayUNetworkConstant.PENDING_STATUS_LIST.contains(resJson.getString("result").toLowerCase())) {
                                    if (verifyRunnable != null && verifyHandler != null)
                                        verifyHandler
                                                .postDelayed(verifyRunnable, (Long.parseLong(paymentResponse.getUpiServicePollInterval()) * 1000));
                                } else {
                                    // Final: hand the decoded result to the listener, then cancel
                                    // so neither the verify loop nor the queued finish runs.
                                    if (verifyListener != null) {
                                        verifyListener.getVerifyResponse(true, EventPayloads.decodeBase64(resJson.get("result").toString()));
                                        cancelCallbacks();
                                    }
                                }
                            } else {
                                // A reply without a result key is treated like pending and polled
                                // again.
                                if (verifyRunnable != null && verifyHandler != null)
                                    verifyHandler
                                            .postDelayed(verifyRunnable, (Long.parseLong(paymentResponse.getUpiServicePollInterval()) * 1000));
                            }
                        } catch (JSONException e) {
                            // An unparsable reply is reported with code 1003 and stops all
                            // polling.
                            e.printStackTrace();
                            if (ListenerHolder.SINGLETON.listener != null) {
                                ListenerHolder.SINGLETON.listener.errorReceived(1003, e.getMessage());
                            }

                            DebugLog.log("Jsonexception " + e.getMessage());
                            cancelCallbacks();
                        }
                    }
                    break;
                case "FINISH":

                    forceCountCurrent = 1;
                    DebugLog.log("Finish response " + response);
                    try {
                        // A failed request may hand on null, which is reported like a body that
                        // cannot be parsed.
                        JSONObject resJson = new JSONObject(response != null ? response : "");
                        if (resJson.has("result")) {
                            if (PayUNetworkConstant.PENDING_STATUS_LIST.contains(resJson.getString("result").toLowerCase())) {
                                if (verifyRunnable != null && verifyHandler != null)
                                    verifyHandler
                                            .postDelayed(verifyRunnable, (Long.parseLong(paymentResponse.getUpiServicePollInterval()) * 1000));
                            } else {
                                if (verifyListener != null) {
                                    verifyListener.getVerifyResponse(true, EventPayloads.decodeBase64(resJson.get("result").toString()));
                                    cancelCallbacks();
                                }
                            }
                        }
                    } catch (JSONException e) {
                        if (ListenerHolder.SINGLETON.listener != null) {
                            ListenerHolder.SINGLETON.listener.errorReceived(1003, "Server Error while finishing");
                        }
                        e.printStackTrace();
                    }
                    // Reached for every FINISH reply handled here, so finish ends long polling
                    // whether the result was final, pending or unparsable.
                    cancelCallbacks();

                    if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                        activity.finish();
                    }
                    break;
            }
        }
    }

    @Override
    public void onTranscationCancelled() {
        // Stops both queued callbacks, then reports the cancel to the listener.
        cancelCallbacks();
        if (ListenerHolder.SINGLETON.listener != null)
            ListenerHolder.SINGLETON.listener.transactionCancelled();
    }

    // Used in long polling fallback
    public final void sendPollRequest(String trigger) {
        PayUNetworkAsyncTaskData asyncTaskData = new PayUNetworkAsyncTaskData();
        asyncTaskData.setHttpMethod("POST");
        JSONObject object = new JSONObject();

        try {
            object.put("payuId", paymentResponse.getReferenceId());
        } catch (JSONException e) {
            DebugLog.log(e.getMessage());
            if (ListenerHolder.SINGLETON.listener != null) {
                ListenerHolder.SINGLETON.listener.errorReceived(1003, "Parsing " + e.getMessage());
            }
            cancelCallbacks();
            e.printStackTrace();
        }

        // Any trigger other than VERIFY is treated as finish.
        if (trigger.equals("VERIFY")) {
            asyncTaskData.setUrl(paymentResponse.getPushServiceUrl() + "/upi/verify");
            // Every forceCountNeeded-th verify call is sent with force=true, the others with force=false.
            DebugLog.log("Force Count Needed " + forceCountNeeded);
            DebugLog.log("Force Count current " + forceCountCurrent);

            // With forceCountNeeded 3, successive calls send force false, false, true, then the
            // cycle repeats; while it is -1 the counter never matches, so force stays false.
            if (forceCountCurrent == forceCountNeeded) {
                forceCountCurrent = 1;
                try {
                    object.put("force", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (ListenerHolder.SINGLETON.listener != null) {
                        ListenerHolder.SINGLETON.listener.errorReceived(1003, "Verify Polling " + e.getMessage());
                    }
                    cancelCallbacks();
                }
            } else {
                try {
                    object.put("force", false);
                } catch (JSONException je) {
                    je.printStackTrace();
                }
                forceCountCurrent++;
            }
        } else {
            // The finish request is logged to analytics only while the activity is alive.
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                analytics.log(EventPayloads.buildEventJson(activity.getApplicationContext(), "upi_socket", "finish_using_http", null, merchantKey, txnId, null));
            }
            asyncTaskData.setUrl(paymentResponse.getPushServiceUrl() + "/upi/finish");
        }
        asyncTaskData.setPostData(String.valueOf(object));
        asyncTaskData.setContentType("application/json");
        // The trigger is passed as the web service type, which onPayuNetworkAsyncTaskResponse
        // switches on.
        PayUNetworkAsyncTask asyncTask = new PayUNetworkAsyncTask(networkListener, trigger);
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, asyncTaskData);
    }
}
