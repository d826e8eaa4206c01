package com.vallaria.mobile.android;

import android.util.Log;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.data.ApplicationData;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Handles FCM messages. A data pair of message_tag "force_logout" and message_data
 * "session_killed" ends the session and skips the poll.
 */
public class ServiceFirebaseMessaging extends FirebaseMessagingService {

	/**
	 * Called when message is received.
	 *
	 * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
	 */
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {

		Log.d("ContentValues", "From: " + remoteMessage.getFrom());

		// Check if message contains a data payload.
		if (remoteMessage.getData().size() > 0) {
			Log.d("ContentValues", "Message data payload: " + remoteMessage.getData());
		}

		// Check if message contains a notification payload.
		if (remoteMessage.getNotification() != null) {
			Log.d("ContentValues", "Message Notification Body: " + remoteMessage.getNotification().getBody());
		}

		ApplicationData appData = EcMobileAndroid.app.getData();
		Map<String, String> dataMap = remoteMessage.getData();

		// Handle any message in the data map
		if (dataMap != null && dataMap.size() > 0) {

			String messageTag = dataMap.get("message_tag");
			String messageData = dataMap.get("message_data");

			if ("force_logout".equals(messageTag) && "session_killed".equals(messageData)) {
				// Any open manifest is abandoned before logout, while ManifestID is still set.
				if (! EcUtil.isNullEmpty(appData.ManifestID)) {
					appData.abandonManifest();
				}
				appData.logout();
				EcMobileAndroid.app.transitionState(2, Integer.valueOf(64));
				return;
			}
		}

		// Every other message only triggers a poll, and only while a user GUID is set and a
		// message handler exists.
		if (! EcUtil.isNullEmpty (appData.UserGUID) && appData.messageHandler != null) {
			appData.messageHandler.poll();
		}
	}

	// Token updates are not handled.
	@Override
	public void onNewToken(String token) {
	}
}
