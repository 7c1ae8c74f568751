/*
 * Builds the two kinds of notification shown by StatusBarNotification. A message notification
 * opens MainActivity with a MessageID extra, plays the default sound and vibration, and goes away
 * when tapped. The service notification opens Login, is ongoing and has a fixed title. Both add
 * FLAG_ACTIVITY_CLEAR_TOP, which clears the activities above the target.
 */
package assist.ticketin.android.statusbarnotification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import assist.ticketin.android.Login;
import assist.ticketin.android.MainActivity;
import assist.ticketin.android.R;

public class StatusNotificationIntent {

	public static Notification buildNotification(Context context, CharSequence contentTitle, CharSequence contentText, int count, int messageID){

		Intent notificationIntent = new Intent(context, MainActivity.class);

		notificationIntent.putExtra("MessageID", messageID);
		
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// messageID is the request code, so each message ID gets its own PendingIntent; with flags
		// 0, an existing one for the same ID is reused and keeps its old extras.
		PendingIntent contentIntent = PendingIntent.getActivity(context, messageID, notificationIntent, 0);

		int icon = R.drawable.notification;        

		long when = System.currentTimeMillis();

		Notification noti;

		noti = new Notification.Builder(context)

		.setSmallIcon(icon)

		.setContentTitle(contentTitle)

		.setContentText(contentText)

		.setWhen(when)

		.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)

		.setAutoCancel(true)

		.setContentIntent(contentIntent).build();

		return noti;
	}

	public static Notification buildNotificationService(Context context){


		Intent notificationIntent = new Intent(context, Login.class);
		
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// Request code 0 and no extras, so one PendingIntent serves every service notification.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

		int icon = R.drawable.notification;        

		Notification noti;

		// setWhen(0) gives a fixed timestamp, and setOngoing(true) stops the user from swiping the
		// notification away.
		noti = new Notification.Builder(context)

		.setSmallIcon(icon)

		.setContentTitle("GeoGuardianBuilding")

		.setWhen(0)

		.setOngoing(true)

		.setContentIntent(contentIntent).build();

		return noti;
	}


}
