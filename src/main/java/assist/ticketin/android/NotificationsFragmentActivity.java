/*
 * Shows the signed-in user's notifications as a list that grows page by page from the server, and
 * handles taps on its rows. GetNotificationsByUser sends the paging fields lastNotificationID,
 * startRowIndex and pageSize, and appends each returned row to listNotifications, which the
 * adapter reads directly. onScroll asks for the next page when the end of the list comes into
 * view, and the loading and lastPage flags limit when it may do so. Tapping a row first marks it
 * read on the server and only then opens NotificationActivity. A status of 3 makes ReintentLogin
 * renew the session and fetch the same page again. The ImageFetcher cache is opened, paused,
 * flushed and closed in step with the activity lifecycle.
 */
package assist.ticketin.android;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import assist.ticketin.android.bitmaputils.ImageCache;
import assist.ticketin.android.bitmaputils.ImageFetcher;
import assist.ticketin.android.bitmaputils.Utils;
import assist.ticketin.android.restclient.WcfClient;
import assist.ticketin.android.utils.Utililities;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsFragmentActivity extends FragmentActivity implements AdapterView.OnItemClickListener{

	/**
	 * Static; onCreate sets it to the application context, and onStop uses it to save UserInfo.
	 */
	private static Context context;
	private static final String TAG = "NotificationsFragment";
	private static final String IMAGE_CACHE_DIR = "listnotifications";
	private int mImageThumbSize;
	private ArrayList<ListNotificationDetail> listNotifications;
	private ListNotificationAdapter mAdapter;
	private ImageFetcher mImageFetcher;
	private ListView mListView;
	/**
	 * Set to true just before a scroll-triggered request and cleared in that request's onFinish,
	 * so scrolling starts at most one page request at a time.
	 */
	private boolean loading = true;
	/**
	 * Becomes true when a page returns fewer than pageSize rows or no rows, which stops onScroll
	 * from asking for more.
	 */
	private boolean lastPage = false;
	/**
	 * One-based row at which the next page starts, advanced by the row count of each page
	 * received. With pageSize 5 it goes 1, 6, 11; a page of only 3 rows then moves it to 14 and
	 * sets lastPage.
	 */
	private int startRowIndex = 1;
	private int pageSize = 5;
	/**
	 * Stays 0 until the first non-empty page arrives. After that it holds the ID of the first row
	 * in that page, the anchor that every later page counts from.
	 */
	private int lastNotificationID = 0;
	
	private View emptyView;
	private View footerView;
	private static UserInfo userInfo;
	
	private ApplicationState appState;
	private LocalBroadcastManager lbm;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    setContentView(R.layout.notifications_fragment);
	    
	    RelativeLayout	rlConteinerEventNotif = (RelativeLayout)findViewById(R.id.rlConteinerEventNotif);
	    rlConteinerEventNotif.setPadding(0, 0, 0, 0);
	    
	    RelativeLayout rlListNotif = (RelativeLayout)findViewById(R.id.rlListNotifications);
	    RelativeLayout.LayoutParams params =(RelativeLayout.LayoutParams) rlListNotif.getLayoutParams();
        
        RelativeLayout rlHeaderNotifications = (RelativeLayout)findViewById(R.id.rlHeaderEventNotif);
        rlHeaderNotifications.setVisibility(View.VISIBLE);
        
        params.addRule(RelativeLayout.BELOW, findViewById(R.id.rlHeaderEventNotif).getId());
        rlListNotif.setLayoutParams(params);
        
        TextView lblTitle = (TextView)findViewById(R.id.lblTitleMyTickets);
        lblTitle.setText(getResources().getString(R.string.notices));
        
        // The first page is requested directly at the end of onCreate rather than through
        // onScroll, so the flag starts cleared.
        loading = false;
	    userInfo = UserInfo.getInstance(getApplicationContext());
	    appState = ((ApplicationState)getApplicationContext());
	    context = this.getApplicationContext();
		mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
		listNotifications = new ArrayList<ListNotificationDetail>();
		mAdapter = new ListNotificationAdapter(this,R.layout.item_notification, listNotifications);
		
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, IMAGE_CACHE_DIR);
        cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of app memory

        // The ImageFetcher takes care of loading images into our ImageView children asynchronously
        mImageFetcher = new ImageFetcher(this, mImageThumbSize);
        mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
        
        lbm = LocalBroadcastManager.getInstance(getApplicationContext());
        
		mListView = (ListView)findViewById(R.id.ListView_Notification);
		
		//poner un footer para q cargue mas elementos
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The loading row shown while a page is being fetched; emptyView takes its place when the
		// first page comes back empty.
		footerView = inflater.inflate(R.layout.loading_row, null,false);
		
		LayoutInflater emptyInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		emptyView = emptyInflater.inflate(R.layout.empty_notifications_row, null,false);
		
		// On older ListView versions a footer can only be added before setAdapter, so the loading
		// row is attached here first.
		mListView.addFooterView(footerView);
		mListView.setAdapter(mAdapter);
		
		mListView.setOnItemClickListener(this);

		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			// Last reported scroll state; 0 is SCROLL_STATE_IDLE. onScroll also fires during
			// layout while idle, and requiring a non-zero state keeps those calls from loading
			// pages.
			int mScrollState = 0;
			
			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
				mScrollState = scrollState;
				
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					// Image work is paused during a fling only before Honeycomb; on later versions
					// images keep loading while the list flings.
					if (!Utils.hasHoneycomb()) {
						mImageFetcher.setPauseWork(true);
					}
				}
				else
				{
					mImageFetcher.setPauseWork(false);
				}
			}
			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				
				// True once the last row is on screen. For example, with 6 items (5 rows plus the
				// footer), 4 visible and the first visible at 2, 6 - 4 = 2 <= 2, so the next page
				// is requested.
				if (mScrollState != 0 && !lastPage && !loading && (totalItemCount - visibleItemCount <= firstVisibleItem)) {
					
		            loading = true;
		            		
		            mListView.addFooterView(footerView);	
		        	Log.i(TAG,"AddElements");
		            AddElements();
		        }
			}
		});

		RelativeLayout btnBackMyticket = (RelativeLayout)findViewById(R.id.btnBackMyticket);

		// Add Click listener
		btnBackMyticket.setOnClickListener (new View.OnClickListener() {

		    @Override
		    public void onClick(View v) {
		    	finish();
		    }
		});

		AddElements();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Undoes the exit-early flag that onPause set, and redraws the rows after returning from
		// another screen.
		mImageFetcher.setExitTasksEarly(false);
		mAdapter.notifyDataSetChanged();
		
		// The closing flag lives in the shared ApplicationState, so this screen also finishes when
		// it is resumed during an app-wide shutdown.
		if(appState.isClosing()){
			Log.i(TAG,"onResume.finish");
			finish();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unpauses the fetcher so that waiting image tasks can run and see the exit-early flag,
		// then writes cached images to disk.
		mImageFetcher.setPauseWork(false);
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mImageFetcher.closeCache();
	}

	@Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop, so the broadcast closes this screen only
        // while it is visible.
        lbm.registerReceiver(onBackPressed, new IntentFilter("onBackPressed"));
    }
    
    @Override
    public void onStop() {
        super.onStop();
        lbm.unregisterReceiver(onBackPressed);
		// UserInfo is written only while logged in; a JSONException is only printed.
		if(appState.isLogged()){
		  try {
			UserInfo.saveInstance(context);
		  } catch (JSONException e) {
			e.printStackTrace();
		  }
		}
    }
    
	/**
	 * Finishes this activity when the local broadcast action "onBackPressed" arrives.
	 */
	BroadcastReceiver onBackPressed = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
        	finish();
        }
    }; 	
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

		// Taps on the footer or empty row give null here, because views added with addFooterView
		// carry no data, so those taps do nothing.
		final ListNotificationDetail selectMsg = (ListNotificationDetail)parent.getItemAtPosition(position);
		
		if (selectMsg != null) {
			try {
				 SetReadNotification(selectMsg);	
			 } catch (JSONException e) {
				e.printStackTrace();
			}
			// Runs as soon as the read request is sent, before the server answers; the detail
			// screen opens later, and only on success.
			appState.setMainFragment(false);
		}
	}
		
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
	     switch (item.getItemId()) {
		     case R.id.clear_cache:
		     mImageFetcher.clearCache();
		     Toast.makeText(this, R.string.clear_cache_complete_toast,Toast.LENGTH_SHORT).show();
		     return true;
	     }
	     return super.onOptionsItemSelected(item);
	 }
	    
    /**
     * Any exception thrown while building the request is printed and dropped, and no error is
     * shown to the user.
     */
    protected void AddElements(){
    	try {
    	  GetNotificationsByUser();
  		} catch (Exception e) {
  			e.printStackTrace();
  		}	
    }   
    
    private void GetNotificationsByUser() throws JSONException{
		RequestParams params = new RequestParams();
		params.put("lastNotificationID", Integer.toString(lastNotificationID)); 
		params.put("startRowIndex", Integer.toString(startRowIndex)); 
		params.put("pageSize", Integer.toString(pageSize)); 

	    WcfClient.get("/GetNotificationsByUser", params, userInfo, new JsonHttpResponseHandler()
	    {
			@Override
			public void onSuccess(JSONObject result) {
				try {
						// Every reply carries a nested status object; 0 means success, 3 means the
						// session has expired, and any other value is reported as an error.
						int status = result.getJSONObject("status").getInt("status");
						if(status == 0){
							
							int count = result.getJSONArray("notifications").length();
							
							// For example, with pageSize 5, a reply of 3 rows marks this as the
							// last page.
							if (count < pageSize){
								lastPage = true;	
							}
							
							startRowIndex += count;
							
							for(int i=0; i < count ; i ++){
								
								JSONObject item = result.getJSONArray("notifications").getJSONObject(i);
								
								int id = item.getInt("notificationID");
								String title = item.getString("title");
								String message = item.getString("msg");
								String date = item.getString("dateTime");
								String iconUrl = item.getString("iconUrl");
								boolean isNew = item.getBoolean("isNew");
																
								// Each dateTime string goes through Utililities.ParseDate before
								// it is stored in the row.
								listNotifications.add(new ListNotificationDetail(id, title, message, Utililities.ParseDate(date), true, iconUrl, isNew));									
							}
							
							if(count != 0) {
								if (lastNotificationID == 0)
									lastNotificationID = result.getJSONArray("notifications").getJSONObject(0).getInt("notificationID");
							}
							else
							{
								//la lista esta vacia
								if (mListView.getChildCount() == 1){
									mListView.removeFooterView(footerView);
									mListView.addFooterView(emptyView);
									mListView.setOnItemClickListener(null);
								}
								
	            		    	// An empty page ends paging.
	            		    	lastPage = true;
	            		    }
							
							// The adapter is notified after the footer is removed so that the new
							// rows are drawn in one pass.
							mListView.removeFooterView(footerView);
							mAdapter.notifyDataSetChanged();
						}
						else if(status == 3)
						{
							Utililities.handleError(getApplicationContext(), "ListNotifications.GetNotificationsByUser", result.getJSONObject("status").getString("errorMessage"),getResources().getString(R.string.MsgSessionExpired));
							// startRowIndex was not advanced on this path, so the retry made after
							// a successful re-login asks for the same page again.
							ReintentLogin();
						}
						else
						{
							Utililities.handleError(getApplicationContext(), "ListNotifications.GetNotificationsByUser", result.getJSONObject("status").getString("errorMessage"),getResources().getString(R.string.ErrorGetNotificationsByUser));
						}
			        } catch (Exception e) {
				    	Utililities.handleError(getApplicationContext(), "ListNotifications.GetNotificationsByUser", e,getResources().getString(R.string.ErrorGetNotificationsByUser));
					} 
				}
				
				public void onFailure(Throwable e, String response) {
					Utililities.handleError(getApplicationContext(), "ListNotifications.GetNotificationsByUser", e,getResources().getString(R.string.ErrorGetNotificationsByUser));		
				}
				
				public void onFinish() {
					// Runs after success or failure, so scrolling can request again, adding the
					// loading row once more.
					loading = false;
					mListView.removeFooterView(footerView);
				}	
	    });
	}
    
    
    /**
     * Posts the notification's ID. Only a status of 0 marks the row read locally and opens
     * NotificationActivity with its title, message, date and icon; otherwise only the error is
     * shown.
     */
    private void SetReadNotification(final ListNotificationDetail selectMsg) throws JSONException{
		
    	JSONObject jsonParams = new JSONObject();
    	jsonParams.put("notificationID", selectMsg.getId());
    	
	    WcfClient.post(getApplicationContext(), "/SetReadNotification", jsonParams, userInfo, new JsonHttpResponseHandler()
	    { 
	    	public void onSuccess(JSONObject result) {
				try {
						int status = result.getJSONObject("status").getInt("status");
						if(status != 0){
							Utililities.handleError(getApplicationContext(), "ListMessages.SetReadNotification", result.getJSONObject("status").getString("errorMessage"),getResources().getString(R.string.ErrorSetReadNotification));
						}
						else
						{
							selectMsg.setRead(true);
						    
						    Intent i = new Intent(getApplicationContext(), NotificationActivity.class);
						    i.putExtra("title", selectMsg.getTitle());
							i.putExtra("message", selectMsg.getMessage());
							i.putExtra("calendar", selectMsg.getDatetime());
							i.putExtra("image", selectMsg.getIconUrl());
							startActivity(i);
						}
				}	
		        catch (Exception e) {
			    	Utililities.handleError(getApplicationContext(), "ListMessages.SetReadNotification", e,getResources().getString(R.string.ErrorSetReadNotification));
				} 
			}
			
			public void onFailure(Throwable e, String response) {
				 Utililities.handleError(getApplicationContext(), "ListMessages.SetReadNotification", e,getResources().getString(R.string.ErrorSetReadNotification));	
			}
		});
	}
    
    /**
     * Renews an expired session by posting the stored user name and password together with the
     * push registration ID. On status 0 it refreshes UserInfo and fetches notifications again; any
     * other status logs the user out, and a network failure opens Validation.
     */
    private void ReintentLogin() throws JSONException
    {    	
    	JSONObject jsonParams = new JSONObject();
    	jsonParams.put("userName", Utililities.getUserLogin(getApplicationContext()).getString("userName"));
    	jsonParams.put("userPassword",  Utililities.getUserLogin(getApplicationContext()).getString("password"));
    	
    	String pushDeviceRegistrationID = Utililities.getRegistrationId(getApplicationContext());
    	
    	// When no registration ID is stored, a handshake is started, but the request still sends
    	// the value read above.
    	if(pushDeviceRegistrationID.equals(""))
    	{
    		 Utililities.RegistrationIDHandShake(getApplicationContext(),UserInfo.getInstance(getApplicationContext()).getSessionID());
    	}
    	
    	jsonParams.put("pushDeviceRegistrationID",pushDeviceRegistrationID);
        Log.i("NotificationFragment", "SessionExpiredValidation");
	    	
	    WcfClient.post(getApplicationContext(), "/SessionExpiredValidation", jsonParams, userInfo, new JsonHttpResponseHandler(){	
	    	 @Override
	         public void onSuccess(JSONObject result) { 	
	         try {
	        	 int status = result.getJSONObject("status").getInt("status");
	           	 if(status == 0){
	           		 // The session data in the reply has to be stored before the retry, which
	           		 // sends userInfo with its request.
	           		 UserInfo.fillUserInfo(getApplicationContext(),result);
	           		 Log.i("NotificationFragment", "ReintentLogin");
	           		 try {
						GetNotificationsByUser();
	           		 } catch (JSONException e) {
							Utililities.handleError(getApplicationContext(), "CheckLogin", e,getResources().getString(R.string.ErrorLogin));
					 }
	           	 }
	             else
	             {
	            	  Utililities.Logout(NotificationsFragmentActivity.this, getApplicationContext(), true, false);
	             }
	         } catch (JSONException e) {
					Utililities.handleError(getApplicationContext(), "SessionExpiredValidation", e.getMessage(),getResources().getString(R.string.ErrorCloseSesion));
	         }
	         }
	    	 
	         @Override public void onFailure(Throwable e, String response) {
	        	 	Intent intent = new Intent(getApplicationContext(), Validation.class);				
					startActivity(intent);	
	          }});
    	
    }
    	
	/**
	 * Reads the activity's listNotifications list itself, so rows appended by
	 * GetNotificationsByUser show up once notifyDataSetChanged is called.
	 */
	private class ListNotificationAdapter extends BaseAdapter  {
		private Context context;
		private ArrayList<?> items;
		private int layoutResId;
		
		public ListNotificationAdapter(Context context, int layoutResId, ArrayList<?> items) {
			this.context = context;
			this.items = items;
			this.layoutResId = layoutResId;
		}
		
		public int getCount() {
			return items.size();
		}
	
		public Object getItem(int position) {
			return items.get(position);
		}
	
		public long getItemId(int position) {
			// The ID is simply the row's position.
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			
			// Recycled rows keep their views; every field below is set again, so no value from the
			// row's last use remains.
			if (view == null) {
				LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				view = vi.inflate(layoutResId, null);
			}

			Object item = items.get(position);
			
			if (item != null) {
					
					TextView txtNotificationTitle = (TextView) view.findViewById(R.id.txtItemNotificationTitle);
					
					if (txtNotificationTitle  != null) {
						txtNotificationTitle.setText(((ListNotificationDetail) item).getTitle());
					}
										
					TextView txtItemDateTime = (TextView) view.findViewById(R.id.txtItemDateTime);
					
					if (txtItemDateTime  != null) {
						// Keeps the first 16 characters of the date's string form and adds " Hs.";
						// a shorter string would throw StringIndexOutOfBoundsException.
						txtItemDateTime.setText(((ListNotificationDetail) item).getDatetime().toString().substring(0, 16) + " Hs.");
					}
					
					TextView txtNotificationMsg = (TextView) view.findViewById(R.id.txtItemNotificationMsg);
					
					if (txtNotificationMsg  != null) {
						
						txtNotificationMsg.setText(((ListNotificationDetail) item).getMessage());
						
					}
					
					ImageView imgNotification = (ImageView) view.findViewById(R.id.imgItemNotification);
					
					// org.json's getString turns a JSON null into the text "null", so that text
					// marks a notification with no icon.
					if ((!((ListNotificationDetail) item).getIconUrl().equals("null")) && (imgNotification != null)) {
						mImageFetcher.loadImage(((ListNotificationDetail) item).getIconUrl(), imgNotification);
						
				    } else if (imgNotification != null) {
						// A reused row would keep the icon of its last notification.
						imgNotification.setImageResource(R.drawable.icon_defult_avisos);
					}
										
					RelativeLayout rlItemNotification = (RelativeLayout) view.findViewById(R.id.rlItemNotification);
					// Rows for new notifications get a white background and all others a grey one.
					if(((ListNotificationDetail) item).isNew())
					{
						rlItemNotification.setBackgroundColor(getResources().getColor(R.color.white));
					} else {
						rlItemNotification.setBackgroundColor(getResources().getColor(R.color.backgraound_grey));
					}
			}
			
			return view;
		}
	}
}
