/*
 * Wraps NotificationManager to post and cancel notifications built by StatusNotificationIntent.
 * Message notifications use the caller's messageID as their ID, so posting twice with the same ID
 * replaces the first one. The ongoing service notification always uses the fixed
 * NotificationServiceID. count grows by one on each showNotification call and is passed to the
 * builder.
 */
package assist.ticketin.android.statusbarnotification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public class StatusBarNotification {

	private NotificationManager mNotificationManager;
	private final int NotificationServiceID;
    /**
     * Per instance and starting at 0, so the first notification gets 1.
     */
    private int count = 0;
	
    
   public StatusBarNotification(){
	   NotificationServiceID = -404;
   }
   
   
   public void showNotification (Context context, CharSequence contentTitle, CharSequence contentText, int messageID){

	   mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

	   Notification noti = StatusNotificationIntent.buildNotification(context, contentTitle, contentText, ++count, messageID);

	   mNotificationManager.notify(messageID, noti);
   }
   
   public void showNotificationService (Context context){

	   mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

	   Notification noti = StatusNotificationIntent.buildNotificationService(context);


	   mNotificationManager.notify(NotificationServiceID, noti);
   }


   /**
    * Pass the messageID that was given to showNotification to remove that notification.
    */
   public void clearNotification(Context context, int alertLogID){

	   mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

	   mNotificationManager.cancel(alertLogID);
   }


   public void clearNotificationService(Context context){

	   mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

	   // Removes only the notification posted by showNotificationService.
	   mNotificationManager.cancel(NotificationServiceID);
   }
}
