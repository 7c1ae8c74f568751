/*
 * Holds the logged-in user's profile as one process-wide object and keeps it in a private
 * SharedPreferences file as a single JSON string. getInstance creates the object on first use and
 * loads it from that string. The public fillUserInfo(Context, JSONObject) copies a login response
 * into the object and saves it back. clearUserInfo removes the stored string and drops the object,
 * so the next getInstance starts over from storage. The profile picture is cached both in memory
 * and in a local file whose name comes from userID and pictureTimeStamp.
 */
package assist.ticketin.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;

import assist.ticketin.android.utils.Utililities;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {

    /**
     * The single shared object. It is null until getInstance runs and again after clearUserInfo.
     */
    private static UserInfo instance = null;
    /**
     * The preference key under which the whole profile is stored as one JSON string.
     */
    private static String KEY_GEO_USER_INFO = "assist.ticketin.android.KEY_GEO_USER_INFO";

    public String getprofilePicture() {
        return profilePicture;
    }

    public void setprofilePicture(String profilePicture) {
        this.profilePicture = profilePicture;
    }

    public String getLastLogin() {
        return lastLogin;
    }

    public void setLastLogin(String value) {
        this.lastLogin = value;
    }


    /**
     * Private so that getInstance is the only way to get an object.
     */
    private UserInfo() {
    }

    private String sessionID;
    private int userID;
    private String firstName;
    private String lastName;
    private String email;
    private int userTypeID;
    private String lastLogin;
    private String profilePicture;
    private String mobilePhone;
    private String address;
    private String identityCard;
    private int gender;
    private Bitmap bmpPicture;

    public String getSessionID() {
        return sessionID;
    }

    public void setSessionID(String value) {
        this.sessionID = value;
    }

    /**
     * A missing session ID is the test for whether a login has been loaded; saveInstance uses the
     * same test before writing.
     */
    public boolean hasSessionID() {
        return sessionID != null;
    }

    /**
     * The bitmap is loaded from local storage at most once per object, then returned from memory.
     * If loading yields null, the next call tries again.
     */
    public Bitmap getBmpPicture(Context appContext) {
        if (this.bmpPicture != null) {
            return this.bmpPicture;
        }

        this.bmpPicture = Utililities.getLocalImage(appContext, getPictureLocalPath(), profilePicture);
        return this.bmpPicture;
    }

    /**
     * Writes the new bitmap to the file named by getPictureLocalPath, then passes the same path
     * and userID to removeOldLocalImage. It should run after userID and pictureTimeStamp are set,
     * or the file name will be wrong.
     */
    public void setBmpPicture(Context appContext, Bitmap value) {
        this.bmpPicture = value;
        Utililities.saveLocalImage(appContext, value, getPictureLocalPath());
        Utililities.removeOldLocalImage(appContext, getPictureLocalPath(), userID);
    }

    /**
     * Synchronized so that two threads racing on first use cannot create two objects. The object
     * is assigned before it is filled, because the three-argument fillUserInfo does nothing while
     * instance is null.
     */
    public static synchronized UserInfo getInstance(Context appContext) {
        if (instance == null) {
            instance = new UserInfo();
            try {
                fillUserInfo(appContext);
            } catch(JSONException e){
                // If the stored JSON lacks a key, the object keeps the fields set before that key
                // and is still returned.
                e.printStackTrace();
            };

        }
        return instance;
    }

    // Load user info data from shared preferences
    public static boolean fillUserInfo(Context appContext) throws JSONException {
        SharedPreferences sharedPrefs = appContext.getSharedPreferences("assist.ticketin.android.SHARED_PREFERENCES", Context.MODE_PRIVATE);
        String json = sharedPrefs.getString(KEY_GEO_USER_INFO, null);
        if (json != null) {
            Log.i("UserInfo", "fillUserInfo json found");
            JSONObject userInfoJsonObj = new JSONObject(json);
            fillUserInfo(appContext, userInfoJsonObj, false);
            return true;
        }
        Log.i("UserInfo", "fillUserInfo json not found");
        return false;
    }

    /**
     * The login entry point: it copies the response and then persists it through saveInstance.
     */
    public static void fillUserInfo(Context appContext, JSONObject userInfoJsonObj) throws JSONException {
        fillUserInfo(appContext, userInfoJsonObj, true);
    }

    /**
     * Every key read here must be present, because getString and getInt throw JSONException on a
     * missing key. pictureTimeStamp and bmpPicture are neither read nor written here.
     */
    private static void fillUserInfo(Context appContext, JSONObject userInfoJsonObj, boolean isLoggingIn) throws JSONException {
        if (instance != null) {
            instance.setSessionID(userInfoJsonObj.getString("sessionID"));

            instance.setFirstName(userInfoJsonObj.getString("firstName"));
            instance.setLastName(userInfoJsonObj.getString("lastName"));
            instance.setEmail(userInfoJsonObj.getString("email"));
            instance.setMobilePhone(userInfoJsonObj.getString("mobilePhone"));
            instance.setprofilePicture(userInfoJsonObj.getString("profilePicture"));
            instance.setUserID(userInfoJsonObj.getInt("userID"));
            instance.setLastLogin(userInfoJsonObj.getString("lastLogin"));
            instance.setAddress(userInfoJsonObj.getString("address"));
            instance.setIdentityCard(userInfoJsonObj.getString("identityCard"));
            instance.setGender(userInfoJsonObj.getInt("gender"));
            instance.setUserTypeID(userInfoJsonObj.getInt("userTypeID"));
            if (isLoggingIn) {
                //Save login response in shared preferences
                saveInstance(appContext);
            }
        }
    }

    /**
     * Putting null removes the key, and commit writes synchronously. Clearing instance makes the
     * next getInstance build a new object, which stays empty if nothing is stored.
     */
    public static void clearUserInfo(Context appContext) {
        SharedPreferences sharedPrefs = appContext.getSharedPreferences("assist.ticketin.android.SHARED_PREFERENCES", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
        prefsEditor.putString(KEY_GEO_USER_INFO, null);
        prefsEditor.commit();
        instance = null;
        Log.i("UserInfo", "clearUserInfo");
    }

    /**
     * Only checks that the key exists and does not parse the JSON.
     */
    public static boolean isUserInfoCached(Context appContext) {
        SharedPreferences sharedPrefs = appContext.getSharedPreferences("assist.ticketin.android.SHARED_PREFERENCES", Context.MODE_PRIVATE);
        String json = sharedPrefs.getString(KEY_GEO_USER_INFO, null);
        return json != null;
    }

    /**
     * Writes nothing when there is no object or no session ID. The keys mirror those read in
     * fillUserInfo, so a saved profile can be read back.
     */
    public static void saveInstance(Context appContext) throws JSONException {
        if (instance != null && instance.sessionID != null) {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("sessionID", instance.sessionID);
            jsonObj.put("firstName", instance.firstName);
            jsonObj.put("lastName", instance.lastName);
            jsonObj.put("email", instance.email);
            jsonObj.put("mobilePhone", instance.mobilePhone);
            jsonObj.put("profilePicture", instance.profilePicture);
            jsonObj.put("userID", instance.userID);
            jsonObj.put("lastLogin", instance.lastLogin);
            jsonObj.put("userTypeID", instance.userTypeID);
            jsonObj.put("address", instance.address);
            jsonObj.put("identityCard", instance.identityCard);
            jsonObj.put("gender", instance.gender);
            SharedPreferences sharedPrefs = appContext.getSharedPreferences("assist.ticketin.android.SHARED_PREFERENCES", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            prefsEditor.putString(KEY_GEO_USER_INFO, jsonObj.toString());
            // commit blocks until the write finishes, so a following fillUserInfo(Context) sees
            // the new value.
            prefsEditor.commit();
            Log.i("UserInfo", "saveInstance");
        }
    }

    public int getUserID() {
        return userID;
    }

    public void setUserID(int value) {
        this.userID = value;
    }

    private String pictureTimeStamp;

    public String getPictureTimeStamp() {
        return pictureTimeStamp;
    }
    public void setPictureTimeStamp(String value) { this.pictureTimeStamp = value; }

    /**
     * For example, userID 42 and timestamp "abc" give "42_abc.jpg"; an unset timestamp gives
     * "42_null.jpg" through string concatenation.
     */
    private String getPictureLocalPath() {
        return userID + "_" + pictureTimeStamp + ".jpg";
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String value) {
        this.firstName = value;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String value) {
        this.lastName = value;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String value) {
        this.email = value;
    }

    public String getMobilePhone() {
        return this.mobilePhone;
    }

    public void setMobilePhone(String value) {
        this.mobilePhone = value;
    }

    /**
     * Returns the value stored by setUserTypeID.
     */
    public int getUserType() {
        return this.userTypeID;
    }

    public void setUserTypeID(int value) {
        this.userTypeID = value;
    }

    public String getAddress() { return this.address; }

    public void setAddress(String value) {
        this.address = value;
    }

    public String getIdentityCard() { return this.identityCard; }

    public void setIdentityCard(String value) {
        this.identityCard = value;
    }

    public int getGender() { return gender; }

    public void setGender(int value) {
        this.gender = value;
    }
}
