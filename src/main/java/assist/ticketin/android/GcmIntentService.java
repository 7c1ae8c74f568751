/*
 * Handles push messages that GcmBroadcastReceiver hands to this IntentService, storing events and
 * notifications through Utililities, acknowledging them to the server through WcfClient, and
 * releasing the receiver's wakeful hold. For a data message, onHandleIntent parses the "event" and
 * "notification" JSON extras and calls SetNotificationAsReceived for a notification. It then
 * always calls SetPushEventsAsReceived and blocks on a CountDownLatch that this request's onFinish
 * counts down. Other message types and parse errors call completeWakefulIntent directly, while the
 * data-message path leaves that call to the onFinish callback. appState is set at the start of
 * each intent and read by both response handlers.
 */
package assist.ticketin.android;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import assist.ticketin.android.restclient.WcfClient;
import assist.ticketin.android.statusbarnotification.StatusBarNotification;
import assist.ticketin.android.utils.Utililities;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.text.SimpleDateFormat;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService {
	public static final int NOTIFICATION_ID = 1;
	NotificationCompat.Builder builder;
	/**
	 * Kept in a field so the anonymous handler in SetPushEventsAsReceived can complete the wakeful
	 * intent from its onFinish callback.
	 */
	Intent wakefulIntent;
	private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

	public static final String TAG = "GCM Demo";

	/**
	 * The name given to the IntentService superclass is used for its worker thread.
	 */
	public GcmIntentService() {
		super("GcmIntentService");
		Log.i(TAG, "GcmIntentService()");
	}

	/**
	 * Reassigned on every intent and read by the response callbacks for isClosing and isDebugMode.
	 */
	private ApplicationState appState;
	@Override
	protected void onHandleIntent(Intent intent) {
		wakefulIntent = intent;
		Log.i(TAG, "onHandleIntent()");

		// The application object must be an ApplicationState, or this cast throws
		// ClassCastException.
		appState = ((ApplicationState) getApplicationContext());

		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		try {
			if (!extras.isEmpty()) { // has effect of unparcelling Bundle
				/**
				 * Filter messages based on message type; message types that
				 * are not recognized are ignored.
				 **/
				if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
						.equals(messageType)) {
					// Send errors and deletion notices carry nothing to store, so the wakeful hold
					// is released at once.
					GcmBroadcastReceiver.completeWakefulIntent(wakefulIntent);
				} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
						.equals(messageType)) {
					GcmBroadcastReceiver.completeWakefulIntent(wakefulIntent);
				} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
						.equals(messageType)) { // Post notification of received
												// message.
					Log.i(TAG, "Received: " + extras.toString());
					// Stays 0 when neither key is present. When both keys are present, the
					// "notification" value overwrites the one taken from "event", and that value
					// is what gets acknowledged.
					long pushEventID = 0;
					if (extras.containsKey("event")) {
						JSONObject evento = new JSONObject(extras
								.getString("event"));
						// pushEventID arrives as a JSON string and is converted with
						// Long.parseLong, so "42" yields 42.
						pushEventID = Long.parseLong(evento.getString("pushEventID"));
						// Only a positive eventID is stored and may raise a status-bar notice.
						// With 0 or a negative id both steps are skipped, but the pushEventID is
						// still acknowledged below.
						if (evento.getInt("eventID") > 0) {
							Utililities.storeNewCalificationEvent(
									getApplicationContext(), true,
									evento.getInt("eventID"),
									evento.getString("eventName"));
							// The status-bar notice appears only while appState.isClosing() is
							// true, and it uses the payload's own message text and messageID.
							if (appState.isClosing()) {
								Log.i(TAG,"CalificationEvent.StatusBarNotification");
								StatusBarNotification statusBarNotification = new StatusBarNotification();
								statusBarNotification.showNotification(this,
										"TiketIn", evento.getString("message"), evento.getInt("messageID"));
							}
						}
					}
					if (extras.containsKey("notification")) {
						JSONObject notification = new JSONObject(extras
								.getString("notification"));
						pushEventID = Long.parseLong(notification.getString("pushEventID"));
						// A positive notificationID is stored, acknowledged to the server without
						// waiting for the reply, and may raise a notice with the event_new string.
						if (notification.getInt("notificationID") > 0) {
							Log.i(TAG,"Notifcation Recieved: " + notification.getInt("notificationID"));
							Utililities.storeNewNotification(
									getApplicationContext(), true);
							SetNotificationAsReceived(notification.getInt("notificationID"));
							if (appState.isClosing()) {
								Log.i(TAG,"CheckNewMessage.StatusBarNotification");
								StatusBarNotification statusBarNotification = new StatusBarNotification();
								statusBarNotification.showNotification(this,
										"TiketIn", getResources().getString(
												R.string.event_new),
										notification.getInt("notificationID"));
							}
						}
					}
					// Wait (at most 10 s) for the acknowledgement request to finish
					CountDownLatch signal = new CountDownLatch(1);
					// Sent for every data message, even when pushEventID is still 0. Its onFinish
					// both releases the wakeful intent and counts the latch down.
					SetPushEventsAsReceived(pushEventID, signal);
					// The boolean returned by await is ignored, so a timeout and a finished
					// request continue the same way.
					signal.await(10000, TimeUnit.MILLISECONDS);
				} else {
					// Unrecognised message types are ignored apart from releasing the wakeful
					// hold.
					GcmBroadcastReceiver.completeWakefulIntent(wakefulIntent);
				}
			} else {
				// An empty bundle means there is nothing to process.
				GcmBroadcastReceiver.completeWakefulIntent(wakefulIntent);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Both a JSON parse error and an interrupted wait release the wakeful hold before the
			// method returns.
			GcmBroadcastReceiver.completeWakefulIntent(wakefulIntent);
		} catch (InterruptedException e) {
			e.printStackTrace();
			GcmBroadcastReceiver.completeWakefulIntent(wakefulIntent);
		}
	}

	/**
	 * Posts {"notificationID": id} with the current UserInfo and reads status.status from the
	 * reply. Status 0 does nothing, 3 calls Utililities.Logout, and any other value is reported
	 * through handleError with the server's errorMessage, but only in debug mode. The latch and
	 * the wakeful intent are not touched here.
	 */
	private void SetNotificationAsReceived(int notificationID)
			throws JSONException {
		JSONObject jsonParams = new JSONObject();
		jsonParams.put("notificationID", notificationID);

		WcfClient.post(getApplicationContext(), "/SetNotificationAsReceived",
				jsonParams, UserInfo.getInstance(getApplicationContext()),
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject result) {
						Log.i(TAG, "SetNotificationAsReceived.onSuccess");
						try {
							int status = result.getJSONObject("status").getInt(
									"status");
							switch (status) {
							case 0:
								break;
							case 3: {
								Log.i(TAG, "SetNotificationAsReceived.Logout");
								// The session id is read when the reply arrives, unlike
								// SetPushEventsAsReceived, which captures it before posting.
								Utililities
										.Logout(
												GcmIntentService.this,
												getApplicationContext(),
												UserInfo.getInstance(
														getApplicationContext())
														.getSessionID(), false,
												false);
								break;
							}
							default:
								if (appState.isDebugMode()) {
									Utililities.handleError(getApplicationContext(),
											"SetNotificationAsReceived", result
													.getJSONObject("status")
													.getString("errorMessage"),
											getResources().getString(
													R.string.ErrorSetReadNotification));
								}
							}
						} catch (JSONException e) {
							// A malformed reply is reported only in debug mode and is otherwise
							// dropped silently.
							if (appState.isDebugMode()) {
							Utililities.handleError(getApplicationContext(),
									"SetNotificationAsReceived", e,
									getResources().getString(
											R.string.ErrorSetReadNotification));
							}
						}
					}

					@Override
					public void onFailure(Throwable e, String response) {
						if (appState.isDebugMode()) {
						Utililities.handleError(getApplicationContext(),
								"GcmIntentService.SetNotificationAsReceived",
								e,
								getResources().getString(
										R.string.ErrorSetReadNotification));
						}
					}
					
					@Override
					public void onFinish() {
						Log.i(TAG, "SetNotificationAsReceived.onFinish");
					}
				});

	}

	/**
	 * Posts {"pushEventID": id} and handles status codes the same way as
	 * SetNotificationAsReceived. This handler also owns the release of the wakeful intent and the
	 * latch countdown for onHandleIntent.
	 */
	private void SetPushEventsAsReceived(long pushEventID,final CountDownLatch signal)
			throws JSONException {
		JSONObject jsonParams = new JSONObject();
		jsonParams.put("pushEventID", pushEventID);
		// Captured before the request so that a status 3 reply logs out the session that was
		// current when the acknowledgement was sent.
		final String sessionID = UserInfo.getInstance(getApplicationContext()).
				getSessionID();
		WcfClient.post(getApplicationContext(), "/SetPushEventsAsReceived",
				jsonParams, UserInfo.getInstance(getApplicationContext()),
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject result) {
						Log.i(TAG, "DoActions.onSuccess");
						try {
							int status = result.getJSONObject("status").getInt(
									"status");
							switch (status) {
							case 0:
								break;
							case 3: {
								Log.i(TAG, "DoActions.Logout");
								Utililities
										.Logout(
												GcmIntentService.this,
												getApplicationContext(),
												sessionID, false,
												false);
								break;
							}
							default:
								if (appState.isDebugMode()) {
								Utililities.handleError(getApplicationContext(),
										"SetPushEventsAsReceived", result
												.getJSONObject("status")
												.getString("errorMessage"),
										getResources()
												.getString(
														R.string.ErrorSetAlertAsRead));
								}
							}
						} catch (JSONException e) {
							if (appState.isDebugMode()) {
							Utililities.handleError(getApplicationContext(),
									"SetPushEventsAsReceived",
									e,
									getResources()
											.getString(
													R.string.ErrorSetAlertAsRead));
							}
						}
					}

					@Override
					public void onFailure(Throwable e, String response) {
						// Network failures are logged only in debug mode, and onFinish still
						// follows.
						if (appState.isDebugMode()) {
						Utililities
								.handleError(
										getApplicationContext(),
										"GcmIntentService.SetPushEventsAsReceived",
										e,
										getResources()
												.getString(
														R.string.ErrorSetAlertAsRead));
						}
					}

					@Override
					public void onFinish() {
						Log.i(TAG, "SetPushEventsAsReceived.onFinish");
						// onFinish runs after success and after failure, so the wakeful hold is
						// released and onHandleIntent unblocks in either case.
						GcmBroadcastReceiver.completeWakefulIntent(wakefulIntent);
						signal.countDown();
					}
				});

	}
}
