/*
 * Drives UPI payment verification over a socket, with HTTP fallbacks, and reports the final status
 * to the listener in ListenerHolder. A looping runnable emits verification requests every poll
 * interval. A finish runnable POSTs to the finish endpoint. startLongPolling hands verification to
 * a LongPollingTask when the static errorCount equals 4. Socket events arrive through
 * handleSocketResponse, HTTP replies through onPayuNetworkAsyncTaskResponse, and long-polling
 * results through getVerifyResponse. handleCompletion logs which path finished, maps the decoded
 * JSON to failure, success or cancel, and tears down the socket and loops. The handler is a lazily
 * created singleton whose socket, handlers and response are shared by all these paths.
 */
package app.upi;

import app.listener.ListenerHolder;
import app.upi.polling.LongPollingTask;
import app.util.DebugLog;
import app.util.EventPayloads;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.payu.payuanalytics.analytics.PayUAnalytics;
import com.payu.socketverification.bean.PayUNetworkAsyncTaskData;
import com.payu.socketverification.core.PayUNetworkAsyncTask;
import com.payu.socketverification.interfaces.IVerifyResponse;
import com.payu.socketverification.interfaces.PayuNetworkAsyncTaskInterface;
import com.payu.socketverification.socket.SocketPaymentResponse;
import com.payu.socketverification.util.PayUNetworkConstant;

import io.socket.client.Socket;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketPaymentHandler extends PaymentProgressBase implements IVerifyResponse, PayuNetworkAsyncTaskInterface {

	/**
	 * Volatile for the double-checked locking in getInstance; onTranscationCancelled sets it to
	 * null so the next getInstance builds a fresh handler.
	 */
	public static volatile SocketPaymentHandler instance = null;
	public Handler loopHandler, finishHandler;
	public Socket socket;
	public String merchantKey;
	public String txnId;
	public LongPollingTask longPollingTask;
	/**
	 * Static and shared by all instances; startLongPolling acts only when it is exactly 4, and
	 * resetAndHideProgress sets it back to 0.
	 */
	public static int errorCount = 0;
	public SocketPaymentResponse paymentResponse;
	public IVerifyResponse verifyListener;
	public PayUAnalytics analytics;
	public Activity activity;

	public static class TimeoutConfig {
		/**
		 * Seconds between verification emits; EmitVerifyTask multiplies by 1000, so 5 gives a 5000
		 * ms delay.
		 */
		public static long pollIntervalSeconds = 5;
		public static long defaultTimeoutSeconds = 20;
	}

	/**
	 * Posts EmitVerifyTask to the UI thread while the activity is alive; that task re-posts this
	 * runnable, which forms the verify loop.
	 */
	public Runnable verifyLoopRunnable = new VerifyLoopTask(this);

	/**
	 * Removes queued loop and finish runs, then nulls both handlers, which also stops
	 * EmitVerifyTask from re-posting because it checks loopHandler for null.
	 */
	public final void cancelPendingHandlers() {
		if (loopHandler != null && verifyLoopRunnable != null) {
			loopHandler.removeCallbacks(verifyLoopRunnable);
		}
		if (finishHandler != null && finishRunnable != null) {
			finishHandler.removeCallbacks(finishRunnable);
		}
		finishHandler = null;
		loopHandler = null;
	}

	/**
	 * Cancels the handlers first so no further verify emits are scheduled, then POSTs the
	 * reference id as payuId in JSON to the push service's /upi/finish; the reply returns to
	 * onPayuNetworkAsyncTaskResponse under the type FINISH.
	 */
	public Runnable finishRunnable = new Runnable() {
		@Override
		public void run() {
			cancelPendingHandlers();
			PayUNetworkAsyncTaskData payUNetworkTaskData = new PayUNetworkAsyncTaskData();
			payUNetworkTaskData.setHttpMethod("POST");
			JSONObject object = new JSONObject();

			try {
				object.put("payuId", paymentResponse.getReferenceId());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
				analytics.log(EventPayloads.buildEventJson(activity.getApplicationContext(), "upi_socket", "finish_using_http", null, merchantKey, txnId, null));
			}

			payUNetworkTaskData.setPostData(String.valueOf(object));
			payUNetworkTaskData.setContentType("application/json");
			payUNetworkTaskData.setUrl(paymentResponse.getPushServiceUrl() + "/upi/finish");
			PayUNetworkAsyncTask payUNetworkAsyncTask = new PayUNetworkAsyncTask(SocketPaymentHandler.this, "FINISH");
			payUNetworkAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, payUNetworkTaskData);
		}
	};

	public static SocketPaymentHandler getInstance() {
		// The unsynchronized check skips the lock once the instance exists, and the second check
		// inside the lock stops two threads from both creating one.
		if (instance == null)
			synchronized (SocketPaymentHandler.class) {
				if (instance == null)
					instance = new SocketPaymentHandler();
			}
		return instance;
	}

	public static void startLongPolling(SocketPaymentHandler paymentHandler) {
		// Long polling starts once the error counter reaches 4.
		DebugLog.log("1 error counter " + errorCount);

		if (errorCount == 4) {
			paymentHandler.longPollingTask = new LongPollingTask();

			if (paymentHandler.activity != null && !paymentHandler.activity.isFinishing() && !paymentHandler.activity.isDestroyed()) {
				LongPollingTask pollingTask = paymentHandler.longPollingTask;
				SocketPaymentResponse response = paymentHandler.paymentResponse;
				DebugLog.log("Start Long polling....");
				pollingTask.analytics = paymentHandler.analytics;
				pollingTask.verifyListener = paymentHandler.verifyListener;
				pollingTask.activity = paymentHandler.activity;
				LongPollingTask.paymentResponse = response;
				pollingTask.merchantKey = paymentHandler.merchantKey;
				pollingTask.txnId = paymentHandler.txnId;
				pollingTask.finishHandler = new Handler();
				// Verify polls per forced one: the SDK verification interval divided by the
				// service poll interval in whole numbers, so "30" and "5" give 6.
				pollingTask.forceCountNeeded = Integer.parseInt(response.getSdkUpiVerificationInterval())
						/ Integer.parseInt(response.getUpiServicePollInterval());
				pollingTask.verifyHandler = new Handler();
				// The task receives its own HTTP replies, so its onPayuNetworkAsyncTaskResponse
				// handles both VERIFY and FINISH.
				pollingTask.networkListener = pollingTask;
				// Schedules the finish request after the push expiry, given in seconds, so "120"
				// becomes 120000 ms.
				pollingTask.finishHandler.postDelayed(pollingTask.finishRunnable, Long.valueOf(response.getSdkUpiPushExpiry()) * 1000L);
				if (pollingTask.activity != null && !pollingTask.activity.isFinishing() && !pollingTask.activity.isDestroyed()) {
					pollingTask.analytics.log(EventPayloads.buildEventJson(pollingTask.activity.getApplicationContext(), "upi_socket",
							"socket_disconnected", null, paymentHandler.merchantKey, paymentHandler.txnId, null));
				}
				// The first verify poll goes out at once; later ones are re-posted from the task's
				// reply handler while the result stays pending.
				pollingTask.sendPollRequest("VERIFY");
			}
		}
	}

	public static void handleSocketResponse(SocketPaymentHandler paymentHandler, JSONObject eventData, SocketEvent event) {
		// Events without a result key are only logged; a result found, lowercased, in
		// PENDING_STATUS_LIST is ignored so the loops keep waiting.
		if (eventData.has("result")) {
			try {
				// data received from server is not pending, so we are done !!
				if (!PayUNetworkConstant.PENDING_STATUS_LIST.contains(eventData.getString("result").toLowerCase())) {
					// Status completed, call finished method
					paymentHandler.handleCompletion(EventPayloads.decodeBase64(eventData.get("result").toString()), event);
				}
			} catch (JSONException e) {
				if (ListenerHolder.SINGLETON.listener != null) {
					ListenerHolder.SINGLETON.listener.errorReceived(1003, "Parsing " + e.getMessage());
				}
				e.printStackTrace();
			}

		} else {
			DebugLog.log("Result key not found in socket response...");
		}
	}

	/**
	 * Resets the shared counter, so the errorCount check in startLongPolling counts again from 0,
	 * and hides the dialog only while the activity is alive.
	 */
	public final void resetAndHideProgress() {
		errorCount = 0;
		if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
			hideProgressDialog(activity);
		}
	}

	public final void handleCompletion(String response, SocketEvent event) {
		String logValue = null;

		// ON_CONNECT, ON_DISCONNECT and FINISH have no case, so for them logValue stays null and
		// null is passed as the event name.
		switch (event) {
		case ON_CONNECT_ERROR:
			logValue = "socket_connection_error";
			break;

		case ON_UPI_UPDATE:
			logValue = "completed_via_update_event";
			break;

		case ON_UPI_VERIFICATION_RESPONSE:
			logValue = "completed_via_verification_response";
			break;

		case LONG_POLLING:
			logValue = "completed_via_long_polling";
			break;
		}

		if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
			analytics.log(EventPayloads.buildEventJson(activity.getApplicationContext(), "upi_socket", logValue, null, merchantKey, txnId, null));
		}

		// A null or empty decoded response counts as cancel: the listener gets "cancel", the
		// counter and dialog are reset, and the live activity is finished.
		if (!TextUtils.isEmpty(response)) {
			// Defaults to failure, so a response that isn't JSON or lacks result.status is
			// reported as failure; any other status, in any case, is reported as success.
			String status = "failure";
			try {
				JSONObject res = new JSONObject(response);
				if (res.has("result")) {

					JSONObject resObj = res.getJSONObject("result");

					if (resObj.has("status")) {
						status = resObj.getString("status");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (status.equalsIgnoreCase("failure")) {
				if (ListenerHolder.SINGLETON.listener != null)
					ListenerHolder.SINGLETON.listener.getSocketResult(null, response, "failure", false);
				cleanup();

			} else {
				if (ListenerHolder.SINGLETON.listener != null)
					ListenerHolder.SINGLETON.listener.getSocketResult(null, response, "success", false);
				cleanup();
			}
		} else {
			if (ListenerHolder.SINGLETON.listener != null)
				ListenerHolder.SINGLETON.listener.getSocketResult(null, response, "cancel", false);
			resetAndHideProgress();
			if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
				activity.finish();
			}
		}
	}

	@Override
	public void onPayuNetworkAsyncTaskResponse(String response, String webserviceType) {
		try {
			// Cleans up before parsing, so the socket and loops stop even when the reply is
			// pending or unparsable. A pending reply gives no callback. A failed request may hand
			// on null, which is reported like an unparsable reply.
			longPollingTask = null;
			cleanup();
			JSONObject res = new JSONObject(response != null ? response : "");
			if (res.has("result")) {
				// The raw result string goes through EventPayloads.decodeBase64 before
				// handleCompletion parses it as JSON.
				if (!PayUNetworkConstant.PENDING_STATUS_LIST.contains(res.getString("result").toLowerCase())) {
					// Status completed, call finished method
					handleCompletion(EventPayloads.decodeBase64(res.getString("result")), SocketEvent.FINISH);
				}
			}
		} catch (JSONException je) {
			// Parse errors are reported to the listener with code 1003.
			if (ListenerHolder.SINGLETON.listener != null) {
				ListenerHolder.SINGLETON.listener.errorReceived(1003, je.getMessage());
			}
			disconnectSocket();
			je.printStackTrace();
		}
	}

	/**
	 * Removes the socket listeners, disconnects the socket and hides the
	 * progress dialog.
	 */
	public void disconnectSocket() {

		// All six event handlers are removed before disconnecting, so these events no longer reach
		// this handler.
		if (socket != null) {
			socket.off("connect");
			socket.off("disconnect");
			socket.off("connect_error");
			socket.off("connect_timeout");
			socket.off("upi-update");
			socket.off("upi-verification-response");
			socket.disconnect();
		} else {
			DebugLog.log("Disconnect socket. Some fields are null");
		}
		resetAndHideProgress();
	}

	@Override
	public void getVerifyResponse(boolean status, String data) {
		DebugLog.log("getVerifyResponse   " + data);
		// Every long-polling result goes to handleCompletion tagged LONG_POLLING; the status flag
		// is not read.
		handleCompletion(data, SocketEvent.LONG_POLLING);
	}

	/**
	 * Tears down the socket first, then the verify loop and finish runnable, then the long-poll
	 * task's callbacks; each step checks for null, so it can be called more than once.
	 */
	public void cleanup() {
		disconnectSocket();
		cancelPendingHandlers();
		if (longPollingTask != null)
			longPollingTask.cancelCallbacks();
	}

	@Override
	public void onTranscationCancelled() {
		/*
		 * User confirmed cancelling from the progress dialog, so the
		 * transaction is cancelled
		 */
		cleanup();
		if (ListenerHolder.SINGLETON.listener != null)
			ListenerHolder.SINGLETON.listener.transactionCancelled();
		// Clearing activity halts VerifyLoopTask and the guarded logging; clearing instance makes
		// getInstance create a new handler next time.
		activity = null;
		instance = null;
	}

	/**
	 * Tags the source of a result; handleCompletion maps four of these to analytics event names.
	 */
	public enum SocketEvent {
		ON_CONNECT,
		ON_CONNECT_ERROR,
		ON_DISCONNECT,
		ON_UPI_UPDATE,
		ON_UPI_VERIFICATION_RESPONSE,
		LONG_POLLING,
		FINISH
	}
}
