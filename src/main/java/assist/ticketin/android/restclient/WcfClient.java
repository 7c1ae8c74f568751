/*
 * Sends GET and JSON POST requests through one shared AsyncHttpClient and adds a sessionID
 * parameter when a session is given. Each request method first calls configureConnection, which
 * sets the timeout, SSL socket factory and user agent on its first call only. getAbsoluteUrl
 * rebuilds the base address on every call: the ticketin.server system property wins; otherwise a
 * marker file on external storage picks the demo base over the production base. The service path
 * is then appended, followed by the relative URL. IsDemo checks for the same file.
 */
package assist.ticketin.android.restclient;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import assist.ticketin.android.UserInfo;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.UnsupportedCharsetException;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class WcfClient {

	/**
	 * Last computed endpoint; getAbsoluteUrl overwrites it on every call.
	 */
	private static String HTTPS_URL_SERVER;
	private final static String URL_BASE = "https://prod-server.example/"; //PRODUCCION
	private final static String URL_BASE_DEMO = "https://demo-server.example/";  //DEMO
	/** System property that points the app at another server, e.g. "http://127.0.0.1:8080/". */
	public final static String SERVER_SETTING = "ticketin.server";
	
	private final static boolean USE_SSL_CONNECTION = true;
	/**
	 * 20 000 ms, applied once to the shared client.
	 */
	private static final int TIMEOUT = 20 * 1000;
	
		private static AsyncHttpClient client = new AsyncHttpClient();
		/**
		 * Static, so the shared client is set up once per process and not once per request.
		 */
		private static boolean IsClientInitialized = false;
	 
	  public static void get(String url, RequestParams params, UserInfo userInfo, AsyncHttpResponseHandler responseHandler) {
		  
		  configureConnection(client);
		  
		  if(userInfo != null){
			  try {
				  if(userInfo.hasSessionID()){
					  // The stored ID is URL-decoded before it is added as a query value, whereas
					  // post puts it into the JSON unchanged.
					  params.put("sessionID", URLDecoder.decode(userInfo.getSessionID(), "UTF-8"));
				  }
			  } catch (UnsupportedEncodingException e) {
				  e.printStackTrace();
			  }
		  }
		  
		  client.get(getAbsoluteUrl(url), params, responseHandler);
	  }
	  
	  /**
	   * Same as get, but takes the session ID directly; null sends no sessionID parameter.
	   */
	  public static void get2(String url, RequestParams params, String sessionID, AsyncHttpResponseHandler responseHandler) {
		  
		  configureConnection(client);
		  
		  if(sessionID != null){
			  try {
				  params.put("sessionID", URLDecoder.decode(sessionID, "UTF-8"));
			  } catch (UnsupportedEncodingException e) {
				  e.printStackTrace();
			  }
		  }
		  
		  client.get(getAbsoluteUrl(url), params, responseHandler);
	  }
	  
	  public static void post(Context context, String url, JSONObject params, UserInfo userInfo, AsyncHttpResponseHandler responseHandler) {
		  
		  configureConnection(client);
		  
		  if(userInfo != null){
			  try {
				  if(userInfo.hasSessionID()){
					  // Writes into the caller's JSONObject, so the caller's object also gains the
					  // sessionID key.
					  params.put("sessionID", userInfo.getSessionID());
				  }
			  } catch (JSONException e) {
				  e.printStackTrace();
			  }
		  }
		  
		  StringEntity entity = null;
		  
		  try {
			  
			  // If the charset is rejected, entity stays null and the post below is still sent
			  // with it.
			  entity = new StringEntity(params.toString(), "UTF-8");
			  
		  } catch (UnsupportedCharsetException e1) {
			  e1.printStackTrace();
		  }
		  
	    client.post(context, getAbsoluteUrl(url),entity, "application/json", responseHandler);
	    
	  }
	  
	  /**
	   * Same as post, but takes the session ID directly; null leaves the JSON as given.
	   */
	  public static void post2(Context context, String url, JSONObject params, String sessionID, AsyncHttpResponseHandler responseHandler) {
		  
		  configureConnection(client);
		  
		  if(sessionID != null){
			  try {
				  params.put("sessionID", sessionID);
			  } catch (JSONException e) {
				  e.printStackTrace();
			  }
		  }
		  
		  StringEntity entity = null;
		  
		  try {
			  
			  entity = new StringEntity(params.toString(), "UTF-8");
			  
		  } catch (UnsupportedCharsetException e1) {
			  e1.printStackTrace();
		  }
		  
		  client.post(context, getAbsoluteUrl(url),entity, "application/json", responseHandler);
		  
	  }
	  
	  public static void cancelRequests (Context context){
		  
		  try {
			  // Cancels this context's requests, interrupting ones already running; any exception
			  // is ignored.
			  client.cancelRequests(context, true);
		  } catch (Exception e) {
		  }
	  };
	  
	  public static void getImage(String url, BinaryHttpResponseHandler responseHandler){
		  configureConnection(client);
		  // The url is used as given; no base address is put in front of it.
		  client.get(url, responseHandler);
	  }
	  
	  private static String getAbsoluteUrl(String relativeUrl) {
		  
		  File file;
		  file = new File (Environment.getExternalStorageDirectory() + File.separator + "D3m04ss1st.txt");
	
		  // The presence of the marker file on external storage switches to the demo server
		  if(!file.exists()){
			  // Example: with no marker file and the property unset, the result is URL_BASE +
			  // "swcfapp/services/mobile.svc" + relativeUrl.
			  HTTPS_URL_SERVER = System.getProperty(SERVER_SETTING, URL_BASE) + "swcfapp/services/mobile.svc";
		  }
		  else{
			  HTTPS_URL_SERVER = System.getProperty(SERVER_SETTING, URL_BASE_DEMO) + "swcfapp/services/mobile.svc";
		  }
		  
		  Log.i("URL SERVER", HTTPS_URL_SERVER);
		  
		  return HTTPS_URL_SERVER + relativeUrl;
	  }
	  
	  /**
	   * True exactly when the marker file checked by getAbsoluteUrl exists; the ticketin.server
	   * property plays no part here.
	   */
	  public static Boolean IsDemo(){
		  
		  Boolean IsDemo = false;
		  File file;
			
		  file = new File (Environment.getExternalStorageDirectory() + File.separator + "D3m04ss1st.txt");
	
		  if(!file.exists()){
			  IsDemo = false;
		  }
		  else{
			  IsDemo = true;
		  }
		  
		  return IsDemo;
	  }
	  
	  private static void configureConnection(AsyncHttpClient client){
		  // The flag is set first, so the setup is not tried again even if the SSL part throws.
		  if(!IsClientInitialized){
			  IsClientInitialized = true;
			  
			  client.setTimeout(TIMEOUT);

			  if(USE_SSL_CONNECTION){

				  try {
					  SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
					  client.setSSLSocketFactory(sf);
					  client.setUserAgent("4ss1stm0b1l3");
					  				  
				  }
				  catch (Exception ex){
					  ex.printStackTrace();
				  }
			  }
		  }
	  }

}
