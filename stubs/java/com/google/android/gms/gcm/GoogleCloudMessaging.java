/*
 * Stand-in for the push service's client (not served by any registry). It cannot reach a push
 * server: register() makes the registration id on the device, and a push is whatever intent the
 * host delivers to the app's GCM receiver.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context.getApplicationContext();
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	/** A new id for this app on this device, for the given sender. */
	public String register(String senderId) {
		return context.getPackageName() + ":" + senderId + ":" + UUID.randomUUID();
	}

	/** The intent's "message_type" extra; a data message when the intent names none. */
	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}
}
