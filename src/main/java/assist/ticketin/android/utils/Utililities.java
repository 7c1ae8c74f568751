/*
 * Static helpers shared across the Android app: error reporting, logging, backend logout, a small
 * image cache, date-string conversion, SharedPreferences flags and GCM push registration. Errors
 * show a toast and, for the Throwable overload, also go through log(), which writes to Logcat in
 * debug mode and otherwise to the log4j file that configureLog points at external storage. Logout
 * and push registration post to the backend through WcfClient and read a
 * {"status":{"status","errorMessage"}} reply, where 0 means success. RegistrationIDHandShake
 * reuses a stored registration id only if it was saved under the current versionCode; otherwise it
 * registers in the background and stores the id only after the backend accepts it. The static gcm
 * and regid fields are shared between the handshake and its background task.
 */
package assist.ticketin.android.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import assist.ticketin.android.ApplicationState;
import assist.ticketin.android.GcmBroadcastReceiver;
import assist.ticketin.android.MainActivity;
import assist.ticketin.android.R;
import assist.ticketin.android.UserInfo;
import assist.ticketin.android.restclient.WcfClient;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.loopj.android.http.JsonHttpResponseHandler;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import junit.framework.Assert;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class Utililities {

    /**
     * Used twice: as the log folder on external storage and as the image subfolder inside the app
     * cache directory.
     */
    private static final String FOLDER_NAME = "ticketin";
    /**
     * log4j logger used by log() outside debug mode; its output goes wherever configureLog has
     * pointed log4j.
     */
    private static final Logger log = Logger.getLogger(Utililities.class);
    /**
     * These are SharedPreferences file names, not keys; each file holds the keys written by the
     * matching store method.
     */
    private static final String NEW_NOTIFICATION = "newnotification";
    private static final String NEW_CALIFICATION = "newcalification";
    private static final String ORGANIZATION_CODE = "organizationcode";

    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    /**
     * Keys in the GCM preference file; the app version is saved next to the id so
     * getRegistrationId can drop ids saved under another versionCode.
     */
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    /**
     * Written by RegistrationIDHandShake on the caller's thread and by the registration task's
     * background thread; onPostExecute then reads regid.
     */
    private static GoogleCloudMessaging gcm;
    private static String regid;

    /**
     * One instance shared by every ParseDate call; its pattern is also ParseDate's output format,
     * e.g. 24/04/2014 17:10:36.
     */
    private static SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
            "dd/MM/yyyy HH:mm:ss");

    /**
     * Passed to log(): Info, Warning and Error map to Log.i/w/e in debug mode and to log4j
     * info/warn/error otherwise.
     */
    public enum ErrorLevel 
    {
    	Info,
        Warning,
        Error
    }
    
    /**
     * Creates the folder on external storage before pointing log4j at ticketin.log inside it, so
     * the file appender has a parent directory.
     */
    public static void configureLog(){
        try {
        	File ticketinDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + FOLDER_NAME + "/");
        
            if (!ticketinDirectory.exists())
                ticketinDirectory.mkdirs();

	         LogConfigurator logConfigurator = new LogConfigurator();
	         logConfigurator.setFileName(Environment.getExternalStorageDirectory() + File.separator + FOLDER_NAME + File.separator + "ticketin.log");
	         // With the root level at ERROR, only Error entries from log() reach the file; Info
	         // and Warning calls are filtered out by level.
	         logConfigurator.setRootLevel(Level.ERROR);
	         logConfigurator.configure();   

        } catch (Exception e) {
        	e.toString();
        }
    }
    
    /**
     * Chooses the toast text, then logs a full report. A SocketTimeoutException shows the
     * localized timed-out string instead of its own message; any other exception shows
     * getMessage(), which may be null.
     */
    public static void handleError(Context context, String source, Throwable e, String friendlyMsg)
    {
        if(e instanceof SocketTimeoutException)
        {
        	handleError(context, source, context.getResources().getString(R.string.MsgTimedOut), friendlyMsg);    
        }
        else
        {
        	handleError(context, source, e.getMessage(), friendlyMsg);
        }
        
         // Runs after the toast; the logged text includes source, friendly message and stack
         // trace, built by getErrorMessage.
         log(context, "handleError", getErrorMessage(e, source, friendlyMsg), ErrorLevel.Error);
    }
    
    /**
     * Only shows a toast and logs nothing. The context's application context must be the
     * ApplicationState, or the cast throws ClassCastException.
     */
    public static void handleError(Context context, String source, String e, String friendlyMsg)
    {
         // Any context will do: the ApplicationState is taken from its application context.
         ApplicationState appState = ((ApplicationState) context.getApplicationContext());
         
         if(appState.isDebugMode())
         {
        	// Debug toast example: source "Logout" and e "x" give GenericError followed by
        	// "Source: Logout (Error: x)"; a null e drops the parenthesised part.
        	Toast.makeText(context, context.getResources().getString(R.string.GenericError)  + "Source: " + source + (e != null ?" (Error: " + e + ")" : "") , Toast.LENGTH_SHORT).show();
         }
         else
         {
        	// Outside debug mode only friendlyMsg is shown; BeepSound and Vibrate pass "", so
        	// their toast has empty text.
        	Toast.makeText(context, friendlyMsg, Toast.LENGTH_SHORT).show();
         }
    }
    
    /**
     * Replaces each character of original with the character at the same index in ascii, so both
     * strings must stay the same length and in matching order. Characters not listed pass through
     * unchanged, and a null input throws on the first replace.
     */
    public static String RemoveAccents(String input){
    	String original = "\u00e1\u00e0\u00e4\u00e9\u00e8\u00eb\u00ed\u00ec\u00ef\u00f3\u00f2\u00f6\u00fa\u00f9\u00fc\u00f1\u00c1\u00c0\u00c4\u00c9\u00c8\u00cb\u00cd\u00cc\u00cf\u00d3\u00d2\u00d6\u00da\u00d9\u00dc\u00d1\u00e7\u00c7";
    	String ascii = "aaaeeeiiiooouuunAAAEEEIIIOOOUUUNcC";
    	String output = input;
    	
    	for(int i=0; i< original.length(); i++){    		
    		output = output.replace(original.charAt(i), ascii.charAt(i));
    	}    	
    	return output;
    }
    
    /**
     * getActiveNetworkInfo returns null when no network is active; that case and a disconnected
     * network both give false.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager)  context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        
        if (netInfo != null && netInfo.isConnectedOrConnecting()) 
            return true;
        
        else 
            return false;      
    }
    
    /**
     * Scales the value by display density and rounds half up: 11 at density 1.5 gives 16.5 + 0.5 =
     * 17.0, cast to 17.
     */
    public static int ConverToDpi(Context context, int pixel){
    	float scale = context.getResources().getDisplayMetrics().density; 
    	return (int) (pixel*scale + 0.5f);    	    
    }
    
    /**
     * Reads the session ID from UserInfo before the other overload clears that info.
     */
    public static void Logout(final Context actContext, final Context appContext, boolean launchLogin, boolean endSession) throws JSONException
    {
    	Logout(actContext, appContext, UserInfo.getInstance(appContext).getSessionID(), launchLogin, endSession);
    }

    /**
     * With endSession the server is asked to log out, and local state is cleared only when the
     * reply status is 0. Without it, state is cleared locally at once. actContext starts
     * activities and supplies strings; appContext must be the ApplicationState itself, since it is
     * cast directly.
     */
    public static void Logout(final Context actContext, final Context appContext, String sessionID, final boolean launchLogin, boolean endSession) throws JSONException
    {
        Log.i("Utilities", "Logout"); 
        
    	if(endSession == true)
    	{    	
	        // Empty body: the session is identified by the sessionID argument alone.
	        JSONObject jsonParams = new JSONObject();        
	            
	        WcfClient.post2(appContext, "/Logout", jsonParams, sessionID,  new JsonHttpResponseHandler() 
	        {
	            @Override
	            public void onSuccess(JSONObject timeline) { 
	            	try 
	            	{
		           	 	// Reply shape shared by every backend call here: status.status is 0 on
		           	 	// success, and status.errorMessage explains other values.
		           	 	int status = timeline.getJSONObject("status").getInt("status"); 
		           	 	
		           	 	if(status == 0)
		           	 	{
		           	 	   ApplicationState appState = ((ApplicationState) appContext);		 		 	
		    		 	   		 	      		 	   
		    		 	   UserInfo.clearUserInfo(appContext);
		    		 	   appState.setLogged(false);
		    		 		    		 		    		  
		    		 	   // Disables the push receiver so notifications stop arriving after
		    		 	   // logout.
		    		 	   EnableGcmBroadcastReceiver(appContext, false);
		    		 	   
		    		 	   if(launchLogin == true)
		    		 	   {
		    		 		   Intent intent = new Intent(actContext, MainActivity.class);
		    		 		   // CLEAR_TOP finishes any activities above an existing MainActivity
		    		 		   // in the task, so the user lands back on it.
		    		 		   intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    		 		   actContext.startActivity(intent);		    		 		    		 		    		 	   
		    		 	   }
		    		 	   else
		    		 	   {
		    		 		  // When no login screen is launched, outstanding WcfClient requests
		    		 		  // for this context are cancelled.
		    		 		  WcfClient.cancelRequests(appContext);
		    		 	   }	
		           	 	}
		           	 	else
		           	 	{
		           	 		// A non-zero status leaves the user logged in and only reports the
		           	 		// server's message.
		           	 		Utililities.handleError(appContext, "Logout", timeline.getJSONObject("status").getString("errorMessage"), actContext.getResources().getString(R.string.ErrorCloseSesion));
		           	 	}
	        		} 
					catch (JSONException e) 
					{
						 Utililities.handleError(appContext, "Logout", e.getMessage(), actContext.getResources().getString(R.string.ErrorCloseSesion));
					}
	            }    
	            
	            @Override 
	            public void onFailure(Throwable e, String response) {
	                Utililities.handleError(appContext, "Logout", e, actContext.getResources().getString(R.string.ErrorCloseSesion));
	            }  
	        }); 
    	}
    	else
    	{
    		// Local logout clears user info and the logged flag, then starts MainActivity whatever
    		// launchLogin is; the push receiver and pending requests are left as they are.
    		ApplicationState appState = ((ApplicationState) appContext);		 		 	
 		 	   		 	      		 	   
 		 	UserInfo.clearUserInfo(appContext);
 		 	appState.setLogged(false);				 		    		 		    		 		    
	  		 		  		 		  		    
	 		Intent intent = new Intent(actContext, MainActivity.class);
	 		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	 		actContext.startActivity(intent);				 		    		 		    		 	   	
    	}
    }
    
    /**
     * Plays the default notification sound; any exception, including one from a null Ringtone,
     * goes to handleError with an empty friendly message.
     */
    public static void BeepSound(Context appContext) {
        try
        {
           Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
           Ringtone r = RingtoneManager.getRingtone(appContext, notification);
           r.play();
        }
        catch (Exception e)
        {
        	handleError(appContext, "BeepSound", e, "");
        }
    }
    
    public static void Vibrate(Context appContext, long duration)
    {
    	try
        {
    		// Vibrates for duration milliseconds; a SecurityException raised without the VIBRATE
    		// permission is caught like any other exception.
    		Vibrator v = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
    		v.vibrate(duration); 
        }
        catch (Exception e)
        {
        	handleError(appContext, "Vibrate", e, "");
        }
    }
    
    /**
     * Builds lines for Source, FriendlyMsg, Error, LocalizedMessage and StackTrace. A null message
     * leaves that line empty but keeps the line break. If building throws, the result is "".
     */
    private static String getErrorMessage(Throwable e, String source, String friendlyMsg)
    {
    	String s = "";
    	
    	try
    	{
	        StringWriter sw = new StringWriter();
	        PrintWriter pw = new PrintWriter(sw);
	        // The stack trace is printed into the StringWriter first so it can be appended as text
	        // below.
	        e.printStackTrace(pw);
	        
	        s = "Source: " +  source +  System.getProperty("line.separator") + 
	        	"FriendlyMsg: " +  friendlyMsg + System.getProperty("line.separator") +
	        	(e.getMessage() != null ? "Error: " + e.getMessage() : "" ) +
	        	System.getProperty("line.separator") + (e.getLocalizedMessage() != null ? "LocalizedMessage: " + e.getLocalizedMessage() : "") +
	        	System.getProperty("line.separator") + (e.getStackTrace() != null ? "StackTrace: " + sw.toString() : "");    	
	        
    	}
        catch(Exception ex)
    	{
    		
    	}
        
    	return s;    		      
    }
        
    /**
     * In debug mode the entry goes to Logcat under tag; otherwise it goes to log4j without the
     * tag, and only when external storage is enabled. The context's application must be
     * ApplicationState.
     */
    public static void log(Context context, String tag, String msg, ErrorLevel errLevel)
    { 	
    	ApplicationState appState = ((ApplicationState)context.getApplicationContext());
    	    	
    	if(appState.isDebugMode())
    	{
            switch (errLevel) {
               	case Info:  Log.i(tag, msg);
                    break;
                case Warning: Log.w(tag, msg);
                    break;
                case Error:  Log.e(tag, msg);
                    break;
                // Unreached for the three enum values; a null errLevel throws NullPointerException
                // at the switch.
                default: Log.e(tag, msg);
                	break;
            }
    	}
    	else
    	{
    		// The log4j file lives on external storage, so file logging is skipped when the app
    		// state says it is disabled.
    		if(appState.isExternalStorageEnabled()){
	    		switch (errLevel) {
	           		case Info: log.info(msg);
	                    break;
	                case Warning: log.warn(msg);
	                    break;
	                case Error: log.error(msg);
	                    break;
	                default: log.error(msg);
	                	break;
	    		}
    		}
    	}
    } 
    
    /**
     * Decodes the named file from the cache folder; returns null when the file is missing or
     * cannot be decoded, or when any exception is thrown.
     */
    public static Bitmap getLocalImage(Context context, String filename, String url)
    {
    	Bitmap bitmap;
    	
        try 
        {
        	// getLocalCacheDir creates the folder if needed, so a first read does not fail on a
        	// missing directory.
        	File f = new File(getLocalCacheDir(context), filename);
        	
        	//If exists local image load it
		    bitmap = BitmapFactory.decodeFile(f.getPath());
		    
		    if (bitmap == null)
		    {
		    	bitmap = null;
		    }
		}
        catch (Exception e) 
        {
		    e.printStackTrace();
		    bitmap = null;
		}
        
        return (bitmap);
    }
    
    /**
     * Writes the bitmap as PNG over any existing file of that name. PNG is lossless and ignores
     * the quality value 80. Errors are only printed, and the stream is closed in finally.
     */
    public static void saveLocalImage(Context context, Bitmap bitmap, String filename)
    {
    	FileOutputStream out = null;

    	try 
    	{
	        File f = new File(getLocalCacheDir(context), filename);
	        out = new FileOutputStream(f);
			bitmap.compress(Bitmap.CompressFormat.PNG, 80, out);
		} 
    	catch (Exception e) 
    	{
			e.printStackTrace();
		} 
    	finally 
		{
    		try
        	{
				if(out != null)
				    out.close();
        	}
			catch(Exception ex)
			{}
        }
    }
    
    /**
     * Cached names start with "<userID>_". Every file whose text before the first underscore
     * equals userID is deleted, except currentFile. Example with userID 42 and currentFile
     * "42_b.png": "42_a.png" is deleted, "420_a.png" and "7_a.png" stay. A name with no underscore
     * is compared whole.
     */
    public static void removeOldLocalImage(Context context, String currentFile, int userID)
    {
    	File cacheDir = new File(context.getCacheDir(), FOLDER_NAME);
    	    	
    	File[] file = cacheDir.listFiles();
    	
    	// The cache folder may not exist yet
    	if (file == null)
    		return;
    	
    	for (int i = 0; i < file.length; i++){  
    		String[] prefix = file[i].getName().split("_"); 
    		
    		if(prefix[0] != null && prefix[0].equals(Integer.toString(userID)) && !file[i].getName().equals(currentFile))  
    			file[i].delete();       		    		      
        }
    }
    	  
    /**
     * Shared by getLocalImage and saveLocalImage; creates cache/ticketin on first use.
     */
    private static File getLocalCacheDir(Context context)
    {
    	File cacheDir = new File(context.getCacheDir(), FOLDER_NAME);
    	
        if (!cacheDir.exists())
        	cacheDir.mkdirs();
        
        return (cacheDir);
    }
    
    /**
     * Returns an empty JSONObject when both stored values are empty; otherwise both keys are
     * present, and one of them may be "".
     */
    public static JSONObject getUserLogin(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("assist.ticketin.android.SHARED_PREFERENCES", Context.MODE_PRIVATE);
        String userName = prefs.getString("assist.ticketin.android.LOGIN_USERNAME", "");
        String password = prefs.getString("assist.ticketin.android.LOGIN_PASSWORD", "");
        JSONObject userLogin = new JSONObject();
        
        if(!userName.equals("") || !password.equals(""))
        {
	    	try{
	    		userLogin.put("userName", userName);
	    		userLogin.put("password", password);
	    	}
	    	catch(JSONException e){
	    		e.printStackTrace();
	    	}
        }    	
    	return userLogin;
    }
    
    /**
     * Input is "dd/MM/yyyy HH:mm:ss" followed by a signed hour offset, e.g. "24/04/2014
     * 13:10:36-03". The first 19 characters are the time, and the remainder is parsed as whole
     * hours.
     */
    public static String ParseDate(String date){
		
		//ES:   24/04/2014 13:10:36-03		
		
    	TimeZone tz = TimeZone.getDefault();
    	    	    	    	
    	String[] DatePart = date.substring(0, 19).split(" ");
    	
    	String[] LocalDate = DatePart[0].split("/");	
		String[] LocalTime = DatePart[1].split(":");
		
		// The deprecated Date constructor takes year minus 1900 and a 0-based month, and reads the
		// fields in the device's default zone.
		Date dateTime = new Date(Integer.parseInt(LocalDate[2]) - 1900, (Integer.parseInt(LocalDate[1]) - 1), Integer.parseInt(LocalDate[0]),
				Integer.parseInt(LocalTime[0]),Integer.parseInt(LocalTime[1]), Integer.parseInt(LocalTime[2]));
		
		// The shift is (input offset − device raw offset in whole hours) in milliseconds; a
		// leading "+" is removed first. Example: "-03" on a UTC+1 device gives (−3 − 1) = −4 h, so
		// subtracting it moves 13:10:36 to 17:10:36 local time.
		long timezone = (Integer.parseInt(date.substring(19).replace("+","")) - (tz.getRawOffset() / (60 * 60 * 1000))) * (60 * 60 * 1000);

		Date dateTime1 = new Date(dateTime.getTime() - timezone);
		
		return (simpleDateFormat.format(dateTime1));			
	}
    
    /**
     * Parses the same format with no offset, in the device zone, and reports the distance from
     * now.
     */
    public static String lapsedTime(String date){     	
		
		//dd/mm/yyyy hh:mi:ss(24h)		
		
    	String[] DatePart = date.split(" ");
    	
    	String[] LocalDate = DatePart[0].split("/");	
		String[] LocalTime = DatePart[1].split(":");
		
		Date date1 = new Date(Integer.parseInt(LocalDate[2]) - 1900, (Integer.parseInt(LocalDate[1]) - 1), Integer.parseInt(LocalDate[0]),
				Integer.parseInt(LocalTime[0]),Integer.parseInt(LocalTime[1]), Integer.parseInt(LocalTime[2]));
		
		Date date2 = new Date();
		
		// Absolute value, so a time in the future counts the same as one in the past.
		Long timeDiff = Math.abs(date2.getTime() - date1.getTime());
			
		// Rounded up to whole minutes: 59 min 1 s becomes 60, which gives "Mas de 1 hora.";
		// exactly 59 min gives "59 Minutos.".
		double diffHs = Math.ceil(timeDiff / (60*1000.0));		
		
		String lapsedDate;
		if(diffHs > 59){
			lapsedDate = "Mas de 1 hora.";
		}
		else{
			// String.valueOf gives e.g. "3.0"; splitting on the dot leaves "3", so 150000 ms reads
			// "3 Minutos.".
			lapsedDate = String.valueOf(diffHs).split("\\.")[0]+" Minutos.";
		}
		
		return lapsedDate;		
	}    
    
    /**
     * Looks up a drawable resource ID by name in the app's package; getIdentifier returns 0 when
     * no such resource exists. The asserts throw AssertionFailedError on null arguments.
     */
    public static int getDrawable(Context context, String name) {
        Assert.assertNotNull(context);
        Assert.assertNotNull(name);
     
        return context.getResources().getIdentifier(
                name, "drawable", context.getPackageName());
    }
 
    /**
     * Same lookup for "id" resources; the result is 0 when the name is unknown.
     */
    public static int getID(Context context, String name) {
        Assert.assertNotNull(context);
        Assert.assertNotNull(name);
     
        return context.getResources().getIdentifier(
                name, "id", context.getPackageName());
    }
    
    /**
     * commit() writes synchronously; getNewNotification returns false until something has been
     * stored.
     */
    public static void storeNewNotification(Context context, boolean newNotification) {
        final SharedPreferences prefs = context.getSharedPreferences(NEW_NOTIFICATION, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean("new_notification", newNotification);
        editor.commit();
    }
    
    public static boolean getNewNotification(Context context) {
    	final SharedPreferences prefs = context.getSharedPreferences(NEW_NOTIFICATION, Context.MODE_PRIVATE);
    	boolean newNotification = prefs.getBoolean("new_notification", false);
        return newNotification;
    }
    
    /**
     * Stores the flag together with the event it refers to, so a later read returns a consistent
     * trio.
     */
    public static void storeNewCalificationEvent(Context context, boolean newNotification, int eventID, String eventName) {
        final SharedPreferences prefs = context.getSharedPreferences(NEW_CALIFICATION, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean("new_calification", newNotification);
        editor.putInt("calification_event_id", eventID);
        editor.putString("calification_event_name", eventName);
        editor.commit();
    }
    
    /**
     * Returns calification, eventID and eventName; defaults are false, 0 and "" when nothing has
     * been stored.
     */
    public static JSONObject getNewCalificationEvent(Context context) {
    	final SharedPreferences prefs = context.getSharedPreferences(NEW_CALIFICATION, Context.MODE_PRIVATE);
    	boolean newNotification = prefs.getBoolean("new_calification", false);
    	int eventID = prefs.getInt("calification_event_id", 0);
    	String eventName = prefs.getString("calification_event_name", "");
    	JSONObject calificationEvent = new JSONObject();
    	try{
	    	calificationEvent.put("calification",newNotification);
	    	calificationEvent.put("eventID",eventID);
	    	calificationEvent.put("eventName",eventName);
    	}
    	catch (JSONException e) {
			e.printStackTrace();
		}
        return calificationEvent;
    }
         
    
    /**
     * Enables or disables the manifest-declared GcmBroadcastReceiver; DONT_KILL_APP keeps the
     * running process alive after the change.
     */
    public static void EnableGcmBroadcastReceiver(Context context, boolean state)
    {
    	ComponentName receiver = new ComponentName(context, GcmBroadcastReceiver.class);
    	PackageManager pm = context.getPackageManager();
    	
    	pm.setComponentEnabledSetting(receiver,
					    			(state == true ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED),
					    			PackageManager.DONT_KILL_APP);
    }
    
    public static class PromoMonumentalStatus{
    	public static final int InfoFirstUse=1;
    	public static final int Bloqued=2;
    	public static final int Full=3;
    }
    
    /**
     * Returns "" when no id is stored or when it was stored under another versionCode.
     * Integer.MIN_VALUE as the default makes a missing version count as a mismatch.
     */
    public static String getRegistrationId(Context context) {
    	String registrationId = "";
    	    	
        final SharedPreferences prefs = getGcmPreferences(context);
        registrationId = prefs.getString(PROPERTY_REG_ID, "");
        
        if (registrationId.equals("")) {
            return "";
        }
        
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        
        if (registeredVersion != currentVersion) {
            return "";
        }
        return registrationId;
    }
    
    /**
     * versionCode of the installed package; the checked NameNotFoundException is rethrown as a
     * RuntimeException.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    
    /**
     * Preference file named after MainActivity's simple class name, shared by the id and version
     * keys.
     */
    private static SharedPreferences getGcmPreferences(Context context) {
        return context.getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
    }
    
    /**
     * Saves the id together with the current versionCode, which getRegistrationId later checks.
     */
    public static void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGcmPreferences(context);
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }
    
    /**
     * doInBackground performs the blocking register call off the main thread. failureMsg records
     * whether it failed, and onPostExecute, on the main thread, picks the backend call.
     */
    private static void registerInBackground(final Context appContext, final String SessionID) {
        new AsyncTask<Void, Void, String>() {
            private String failureMsg;

            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    if (gcm == null) {
                        // The static instance is reused across calls once set.
                        gcm = GoogleCloudMessaging.getInstance(appContext);
                    }
                    regid = gcm.register(SENDER_ID);
                    msg = "Device registered, registration ID=" + regid;
                } catch (Exception e) {
	                StringWriter sw = new StringWriter();
	    	        PrintWriter pw = new PrintWriter(sw);
	    	        e.printStackTrace(pw);
	    	        
	    	        String errorMsg = (e.getMessage() != null ? "Error: " + e.getMessage() : "") + System.getProperty("line.separator") + 
	    	        		            	(e.getLocalizedMessage() != null ? "LocalizedMessage: " + e.getLocalizedMessage() : "") + System.getProperty("line.separator") + 
	    	        		            	(e.getStackTrace() != null ? "StackTrace: " + sw.toString() : "");   
	    	        
                    msg = errorMsg;
                    // A non-null failureMsg is the failure signal checked in onPostExecute; msg
                    // carries the same text for printing.
                    failureMsg = errorMsg;
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
            	// Printed in both cases, the registration message or the error report.
            	System.out.println(msg);
            	// The backend calls start here, on the main thread: the HTTP library hands their
            	// replies back only to a thread with a looper.
            	try {
            		if (failureMsg == null) {
            			sendRegistrationIdToBackend(appContext, regid, SessionID);
            		} else {
            			sendRegistrationIdFailure(appContext, failureMsg, SessionID);
            		}
            	} catch (JSONException e) {
            		e.printStackTrace();
            	}
            }
        }.execute(null, null, null); 
    }
    
    /**
     * Posts the id with the session. A non-zero status or an HTTP failure shows an error, and
     * nothing is stored, so the next handshake registers again.
     */
    private static void sendRegistrationIdToBackend(final Context appContext, final String regid, String sessionID) throws JSONException
    {
    	JSONObject jsonParams = new JSONObject();
    	jsonParams.put("pushDeviceRegistrationID", regid);
    	   		
		WcfClient.post2(appContext, "/SavePushDeviceRegistrationID", jsonParams, sessionID, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject result) {
		    	try {	  
		    		int status = result.getJSONObject("status").getInt("status");
		    		if(status == 0){
		    			// Kept only once the server has it, so a refused id is registered again.
		    			storeRegistrationId(appContext, regid);
		    		}else{
		    			Utililities.handleError(appContext, "SavePushDeviceRegistrationID", result.getJSONObject("status").getString("errorMessage"), appContext.getResources().getString(R.string.ErrorSavePushDeviceRegistrationID));
		    		}
				} catch (JSONException e) {
					Utililities.handleError(appContext, "SavePushDeviceRegistrationID", e, appContext.getResources().getString(R.string.ErrorSavePushDeviceRegistrationID));
				}
            }  
            
            @Override 
            public void onFailure(Throwable e, String response) {
            	Utililities.handleError(appContext, "SavePushDeviceRegistrationID", e, appContext.getResources().getString(R.string.ErrorSavePushDeviceRegistrationID));
            }     
        });
    }
    
    /**
     * Reports the registration error text to the backend; a reply with status 0 is silent, and any
     * other outcome shows an error toast.
     */
    private static void sendRegistrationIdFailure(final Context appContext, String msg, String sessionID) throws JSONException
    {
    	JSONObject jsonParams = new JSONObject();
    	jsonParams.put("failureMsg", msg);
    	   		
		WcfClient.post2(appContext, "/SendRegistrationIdFailure", jsonParams, sessionID, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject result) {
		    	try {	  
		    		int status = result.getJSONObject("status").getInt("status");
		    		if(status != 0){		    			
		    			Utililities.handleError(appContext, "sendRegistrationIdFailure", result.getJSONObject("status").getString("errorMessage"), appContext.getResources().getString(R.string.ErrorSavePushDeviceRegistrationID));
		    		}
				} catch (JSONException e) {
					Utililities.handleError(appContext, "sendRegistrationIdFailure", e, appContext.getResources().getString(R.string.ErrorSavePushDeviceRegistrationID));
				}
            }  
            
            @Override 
            public void onFailure(Throwable e, String response) {
            	Utililities.handleError(appContext, "sendRegistrationIdFailure", e, appContext.getResources().getString(R.string.ErrorSavePushDeviceRegistrationID));
            }     
        });
    }
    
    /**
     * Entry point: background registration starts only when no id valid for this app version is
     * stored. Otherwise nothing is sent. The session ID is needed for either backend call that
     * follows.
     */
    public static void RegistrationIDHandShake(Context appContext, String SessionID){
    	gcm = GoogleCloudMessaging.getInstance(appContext);
		regid = getRegistrationId(appContext);

		if (regid.equals("")) {
		    registerInBackground(appContext, SessionID);
		}
    }
}
