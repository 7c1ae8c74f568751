/*
 * Keeps one process-wide Parameter instance holding publicURLTmpImages and fbAppID, saved as JSON
 * in shared preferences. getInstance creates it on first use and loads any saved JSON into it. The
 * public fillParameters(Context, JSONObject) sets both values and saves them. clearParameters
 * deletes the saved JSON and drops the instance, so the next getInstance starts again from
 * preferences.
 */
package assist.ticketin.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide server settings, kept as JSON in shared preferences under KEY_CONFIG.
 */
public class Parameter {
	private static Parameter instance;
	
	private static String KEY_CONFIG = "assist.ticketin.android.KEY_CONFIG"; 
	 
	private String publicURLTmpImages;
	private String fbAppID;
		
	public static synchronized Parameter getInstance(Context appContext) {
		if (instance == null) {
			// The instance has to exist before fillParameters runs, because the private overload
			// writes only into an existing instance; with nothing saved, both fields stay null.
			instance = new Parameter();
			
			try {
				Parameter.fillParameters(appContext);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return instance;
	}
	
	public static boolean fillParameters(Context appContext) throws JSONException {
		SharedPreferences appSharedPrefs = appContext.getSharedPreferences("assist.ticketin.android.SHARED_PREFERENCES", Context.MODE_PRIVATE);
        
        String strJson = appSharedPrefs.getString(KEY_CONFIG, null);
        
        boolean loaded = false;
        
        if (strJson != null) {
        	Log.i("UserInfo", "fillParameters json found: " + strJson);
        	
        	JSONObject jsonUserData = new JSONObject(strJson);
        	// Values read from preferences are not written back, so saveInstance is false here.
        	fillParameters(appContext, jsonUserData, false);
	        
	        loaded = true;
        } else {
        	Log.i("UserInfo", "fillParameters json not found");
        }
        
        return loaded;
	}
	
	public static void fillParameters(Context appContext, JSONObject jsonUserData) throws JSONException {
		fillParameters(appContext, jsonUserData, true);
	}
	
	private static void fillParameters(Context appContext, JSONObject jsonUserData, boolean saveInstance) throws JSONException {
		// When no instance exists, for example after clearParameters, the values are not stored
		// anywhere.
		if (instance != null) {
			// A missing key throws JSONException before anything is saved, although
			// publicURLTmpImages may already have been updated.
			instance.setPublicURLTmpImages(jsonUserData.getString("publicURLTmpImages"));
			instance.setFbAppID(jsonUserData.getString("fbAppID"));
			
			if (saveInstance) {
				Parameter.saveInstance(appContext);
			}
		} 
	}
	
	public static void clearParameters(Context appContext) {
		SharedPreferences appSharedPrefs = appContext.getSharedPreferences("assist.ticketin.android.SHARED_PREFERENCES", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
        
        // Putting null removes the key, so isParametersCached returns false afterwards.
        prefsEditor.putString(KEY_CONFIG, null);
        prefsEditor.commit();
        
        instance = null;
        
        Log.i("Parameter", "clearParameters");
	}
	
	public static boolean isParametersCached(Context appContext) {
		SharedPreferences appSharedPrefs = appContext.getSharedPreferences("assist.ticketin.android.SHARED_PREFERENCES", Context.MODE_PRIVATE);
        
		return appSharedPrefs.getString(KEY_CONFIG, null) != null; 
	}
	
	public static void saveInstance(Context appContext) throws JSONException {
		if (instance != null) {
			JSONObject jsonUserData = new JSONObject();
			
			jsonUserData.put("publicURLTmpImages", instance.publicURLTmpImages);
			jsonUserData.put("fbAppID", instance.fbAppID);
			
	        SharedPreferences appSharedPrefs = appContext.getSharedPreferences("assist.ticketin.android.SHARED_PREFERENCES", Context.MODE_PRIVATE);
	        SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
	        
	        prefsEditor.putString(KEY_CONFIG, jsonUserData.toString());
	        // commit writes to disk synchronously before returning.
	        prefsEditor.commit();
	        
	        Log.i("Parameter", "saveParameters");
		}
	}
	
	public String getFbAppID() {
		return fbAppID;
	}

	public void setFbAppID(String fbAppID) {
		this.fbAppID = fbAppID;
	}

	public String getPublicURLTmpImages() {
		return publicURLTmpImages;
	}

	public void setPublicURLTmpImages(String publicURLTmpImages) {
		this.publicURLTmpImages = publicURLTmpImages;
	}
}
