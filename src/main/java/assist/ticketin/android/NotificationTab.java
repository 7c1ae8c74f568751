/*
 * Shows a list of notifications that loads one page at a time from a web service, for one of two
 * feeds chosen by the fragment's numeric tag. Each resume clears the list and asks for page one.
 * Scrolling to the end asks for the next page, and the loading flag keeps two requests from
 * overlapping. Each reply adds its rows to the list shared with the adapter and moves
 * startRowIndex, lastPage and lastNotificationID forward. A tap first marks the notification read
 * on the server and then opens NotificationActivity. A session-expired status logs in again and
 * repeats the same feed request.
 */
package assist.ticketin.android;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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

/**
 * Paged list of notifications. The numeric fragment tag picks the feed: 1 is the user's
 * notifications and 2 is event notifications. Each tab keeps its own list and view.
 */
public class NotificationTab extends Fragment implements AdapterView.OnItemClickListener {
	private ListView mListView;
	private static final String TAG = "NotificationTab";
	private View rootView;
	private View footerView;
	private LocalBroadcastManager lbm;
	/**
	 * True while a page request is in flight. Scroll loading starts only when it is false, and
	 * each request's onFinish sets it back to false.
	 */
	private boolean loading = true;
	/**
	 * Set once a reply has fewer than pageSize rows, which stops loading on scroll until cleanTabs
	 * resets it.
	 */
	private boolean lastPage = false;
	private View emptyView;
	private ListNotificationAdapter mAdapter;
	private ArrayList<ListNotificationDetail> listNotifications;
	/**
	 * Both statics are shared by every tab instance, and each onCreate overwrites them.
	 */
	private static UserInfo userInfo;
	private static Context context;
	private ApplicationState appState;
	/**
	 * One-based row where the next page starts, advanced by the number of rows received. With
	 * pages of 6 it goes 1, 7, 13, and a page of 4 then moves it to 17 and sets lastPage.
	 */
	private int startRowIndex = 1;
	private int pageSize = 6;
	/**
	 * Zero until a non-empty page arrives. After that it holds the ID of that page's first
	 * notification, the anchor that every later page counts from.
	 */
	private int lastNotificationID = 0;
	
	private int mImageThumbSize;
	private static final String IMAGE_CACHE_DIR = "listnotifications";
	private ImageFetcher mImageFetcher;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
        	super.onCreate(savedInstanceState);
    		
    		// Allows scroll loading as soon as the view exists. cleanTabs sets this back to true
    		// on each resume.
    		loading = false;
    		lbm = LocalBroadcastManager.getInstance(getActivity().getApplicationContext());
    		userInfo = UserInfo.getInstance(getActivity().getApplicationContext());
    		appState = (ApplicationState) getActivity().getApplicationContext();
    		context = getActivity().getApplicationContext();


		} catch (Exception e) {
			Log.e("onCreate", e.getMessage());
		}
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
    	
    	// The adapter keeps this same list, so rows that the reply handlers add show up on the
    	// next notifyDataSetChanged.
    	listNotifications = new ArrayList<ListNotificationDetail>();
    	mAdapter = new ListNotificationAdapter(getActivity(), R.layout.item_notification, listNotifications);
    	
    	ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), IMAGE_CACHE_DIR);
        // Gives the memory cache a quarter of the share that ImageCacheParams allows.
        cacheParams.setMemCacheSizePercent(0.25f);
        mImageFetcher = new ImageFetcher(getActivity(), mImageThumbSize);
        mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
		
		rootView = inflater.inflate(R.layout.notifications_tab, container, false);
		mListView = (ListView)rootView.findViewById(R.id.ListView_Notification);
		
		footerView = inflater.inflate(R.layout.loading_row, null, false);
		emptyView = inflater.inflate(R.layout.empty_events_row, null, false);
		
		// The loading footer goes in before setAdapter, because ListView before API 19 only
		// accepts footers added before an adapter is set.
		mListView.addFooterView(footerView);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener(){
			// Starts as idle, so onScroll calls caused by layout rather than the user's scrolling
			// never start a load.
			int mScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

			@Override
	        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if(mScrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
					if(!lastPage){
				        if(!loading){
				        	// True when the last visible row reaches the end of the list, footer
				        	// included. For example, with 7 rows (6 items plus the footer), 4
				        	// visible and the first at 3: 7 - 4 = 3 <= 3, so the next page is
				        	// fetched.
				        	if(totalItemCount - visibleItemCount <= firstVisibleItem){
				        		// The flag is set before the request, so the further onScroll
				        		// calls in the same gesture start no second fetch. The footer
				        		// shows as a spinner until the reply removes it.
				        		loading = true;
				        		mListView.addFooterView(footerView);
				        		Log.i(TAG, "AddElements");
				        		AddElements();
				        	}
				        }
					}
				}
	        }

			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
				mScrollState = scrollState;
				// Image work pauses during a fling only when Utils.hasHoneycomb() returns false.
				// Any other scroll state resumes it.
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					if(!Utils.hasHoneycomb()) {
						mImageFetcher.setPauseWork(true);
					}
				} else {
					mImageFetcher.setPauseWork(false);
				}
			}
	     });

		return rootView;
    }

    @Override
	public void onResume() {
		super.onResume();
		// Undoes the setExitTasksEarly(true) from onPause, so image loads finish again.
		mImageFetcher.setExitTasksEarly(false);
		mAdapter.notifyDataSetChanged();		
		
		// finish() does not return early, so the rest of this method still runs.
		if (appState.isClosing()){
			Log.i(TAG, "onResume.finish");
			getActivity().finish();
		}
		
        mListView.setSelectionFromTop(appState.getDetailScrollIndex(), 0);
		
		// Every resume starts the feed over: cleanTabs resets paging, and AddElements asks for
		// page one.
		cleanTabs();
		AddElements();
	}

    @Override
	public void onPause() {
		super.onPause();
		mImageFetcher.setPauseWork(false);
        mImageFetcher.setExitTasksEarly(true);
        // Writes pending cache entries while the fragment is paused. The cache itself is closed
        // only in onDestroy.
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
    	
    	// The receiver is active only between onStart and onStop. An "onBackPressed" local
    	// broadcast finishes the host activity.
    	lbm.registerReceiver(onBackPressed, new IntentFilter("onBackPressed"));
    }
    
	@Override
	public void onStop() {
		super.onStop();
		lbm.unregisterReceiver(onBackPressed);

		// User info is saved only while a user is logged in. A JSON error is logged and otherwise
		// ignored.
		if (appState.isLogged()){
			try {
				UserInfo.saveInstance(context);
			} catch (JSONException e) {
				Log.e("onStop", e.getMessage());
			}
		}
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The footer rows return null here, because they were added without data, so a tap on the
		// loading or empty footer does nothing.
		ListNotificationDetail selectMsg = (ListNotificationDetail) parent.getItemAtPosition(position);
		if (selectMsg!=null){
			try {
				// The detail screen opens only after the server confirms the read, inside the
				// reply handler.
				SetReadNotification(selectMsg);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// Runs as soon as the request is sent, without waiting for the reply.
			appState.setMainFragment(false);
		}
	}
	
	BroadcastReceiver onBackPressed = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			getActivity().finish();
		}
	};
	
	protected void AddElements(){
		try {
			// A tag of 1 loads the user's feed and 2 the event feed. Any other number does
			// nothing. A missing or non-numeric tag throws NumberFormatException, which is caught
			// and logged.
			switch(Integer.parseInt(getTag())){
				case 1: 
					GetNotificationsByUser();
					break;
				case 2: 
					GetEventNotifications();
					break;
			}
		} catch (Exception e) {
			Log.e("AddElements", e.getMessage());
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch (item.getItemId()) {
			case R.id.clear_cache:
				mImageFetcher.clearCache();
				Toast.makeText(getActivity(), R.string.clear_cache_complete_toast,Toast.LENGTH_SHORT).show();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void cleanTabs(){
		try {
			// Resets all paging state for page one. loading stays true, so no scroll load can
			// start before that first reply's onFinish.
			appState.setDetailScrollIndex(0);
			
			loading = true;
			startRowIndex = 1;
			lastNotificationID = 0;
			
			listNotifications.clear();
			lastPage = false;
			
			// Puts the loading footer back in place of the empty-list footer, once: onCreateView
			// may have added it already. Taps work again, as an empty feed turned them off.
			mListView.removeFooterView(emptyView);
			mListView.removeFooterView(footerView);
			mListView.addFooterView(footerView);
			mListView.setOnItemClickListener(this);
			
			mAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			Log.e("cleanTabs", e.getMessage());
		}
	}
	
	/**
	 * Reads the same list the fragment fills. Item IDs are just positions.
	 */
	private class ListNotificationAdapter extends BaseAdapter {
		private ArrayList<?> items;

		private int layoutResource;

		private Context context;

		public ListNotificationAdapter(Context context, int layoutResource, ArrayList<?> objects) {
			this.context = context;
			this.items = objects;
			this.layoutResource = layoutResource;					
		}

		//Devuelve cantidad total de elementos
		public int getCount() {
			return items.size();
		}

		//Devuelve el elemento en una determinada posicion
		public Object getItem(int position) {
			return items.get(position);
		}

		//Devuelve el id
		public long getItemId(int position) {
			return position;
		}

		//Devuelve cada uno de los elementos de la lista
		public View getView(int position, View convertView, ViewGroup container) {
			
			// Inflates a row only when the ListView has none to recycle. A recycled row has every
			// field set again below.
			if (convertView==null){
				//Si no existe, entonces inflarlo
				LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
								
				convertView = vi.inflate(layoutResource, null);
			}
			
			Object item = items.get(position);

			if (item!=null){
				TextView txtItemNotificationTitle = (TextView)convertView.findViewById(R.id.txtItemNotificationTitle);
				if (txtItemNotificationTitle!=null){
					txtItemNotificationTitle.setText(((ListNotificationDetail) item).getTitle());
				}

				TextView txtItemDateTime = (TextView)convertView.findViewById(R.id.txtItemDateTime);
				if (txtItemDateTime!=null){
					// Needs at least 16 characters in the date's text form. It keeps those and
					// appends " Hs.".
					txtItemDateTime.setText(((ListNotificationDetail) item).getDatetime().toString().substring(0,16) + " Hs.");
				}
				
				TextView txtItemNotificationMsg = (TextView)convertView.findViewById(R.id.txtItemNotificationMsg);
				if (txtItemNotificationMsg!=null){
					txtItemNotificationMsg.setText(((ListNotificationDetail) item).getMessage());
				}
				
				ImageView imgItemNotification = (ImageView)convertView.findViewById(R.id.imgItemNotification);
				if (imgItemNotification!=null){
					// The literal text "null" means there is no icon, so the default notice
					// drawable is shown.
					if (!((ListNotificationDetail) item).getIconUrl().equals("null")){
						mImageFetcher.loadImage(((ListNotificationDetail) item).getIconUrl(), imgItemNotification);						
					}
					else{
						Drawable defaultDrawable;
						
						defaultDrawable = context.getResources().getDrawable(R.drawable.icon_defult_avisos);
						
						imgItemNotification.setImageDrawable(defaultDrawable);
					}
				}
				
				RelativeLayout rlItemNotification = (RelativeLayout)convertView.findViewById(R.id.rlItemNotification);
				// New notifications get a white background and the rest grey. Both cases set the
				// color, so recycled rows never keep a stale one.
				if (((ListNotificationDetail) item).isNew()){
					rlItemNotification.setBackgroundColor(getResources().getColor(R.color.white));
				} else {
					rlItemNotification.setBackgroundColor(getResources().getColor(R.color.backgraound_grey));
				}				
			}
			return convertView;
		}

	}
	
	/**
	 * Asks for one page of the user's feed. All three paging values are sent as strings, and the
	 * reply is handled on the callback.
	 */
	private void GetNotificationsByUser() throws JSONException{
		RequestParams params = new RequestParams();
		params.put("lastNotificationID", Integer.toString(lastNotificationID));
		params.put("startRowIndex", Integer.toString(startRowIndex));
		params.put("pageSize", Integer.toString(pageSize));

		WcfClient.get("/GetNotificationsByUser", params, userInfo, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject result) {
				try {
					// Status 0 means a page arrived, and 3 means the session expired. Any other
					// value is reported through handleError.
					int status = result.getJSONObject("status").getInt("status");
	        		if (status==0) {
	        			int intCantidad = result.getJSONArray("notifications").length();
	        			
	        			// A short page is the last one. For example, 4 rows with a pageSize of 6
	        			// sets lastPage.
	        			if (intCantidad<pageSize){
	        				lastPage = true;
	    	        	}

	    	        	startRowIndex = startRowIndex + intCantidad;

	    	        	for (int i = 0; i < intCantidad; i++) {
	            			JSONObject contact = result.getJSONArray("notifications").getJSONObject(i);
	            			
	            			int id = contact.getInt("notificationID");
			            	String title = contact.getString("title");
			            	String message = contact.getString("msg");
			            	String date = contact.getString("dateTime");
	                		String iconUrl = contact.getString("iconUrl");
	                		boolean isNew = contact.getBoolean("isNew");
	                		
	                		listNotifications.add(new ListNotificationDetail(id, title, message, Utililities.ParseDate(date), true, iconUrl, isNew));
	            		}
	    	        	
	    	        	// Keeps the first page's first notification ID as the reference for later
	    	        	// requests.
	    	        	if (intCantidad!=0){
	    	        		//recupero el ID de la primera notificacion para usarlo como referencia en el refresh de la lista
	    	        		if (lastNotificationID == 0)
	    	        			lastNotificationID = result.getJSONArray("notifications").getJSONObject(0).getInt("notificationID");
	    	        	}
	    	        	else
	    	        	{
	    	        		// A child count of 1 means only the footer is on screen, so the list
	    	        		// has no rows. The loading footer is swapped for the empty footer and
	    	        		// taps are turned off. cleanTabs reverses this.
	    	        		if (mListView.getChildCount()==1){
	    	        			mListView.removeFooterView(footerView);
	    	        			mListView.addFooterView(emptyView);
	    	        			mListView.setOnItemClickListener(null);
	    	        		}
	    	        		// An empty page stops loading on scroll until the list is loaded again.
	    	        		lastPage = true;
	    	        	}
	    	        	
	    	        	// Removes the loading footer after every page. In the empty case it is
	    	        	// already gone, and removeFooterView just returns false.
	    	        	mListView.removeFooterView(footerView);
	    	        	mAdapter.notifyDataSetChanged();
	        		} 
	        		else if (status==3){
	        			Utililities.handleError(getActivity().getApplicationContext(), "NotificationTab.GetNotificationsByUser", result.getJSONObject("status").getString("errorMessage"), getResources().getString(R.string.MsgSessionExpired));
	    	        	
	    	        	// Logs in again and, on success, repeats this same request with argument
	    	        	// 1.
	    	        	ReintentLogin(1);
	        		}
	        		else
	        		{
	        			Utililities.handleError(getActivity().getApplicationContext(), "NotificationTab.GetNotificationsByUser", result.getJSONObject("status").getString("errorMessage"), getResources().getString(R.string.ErrorGetNotificationsByUser));
	        		}
				} catch (Exception e) {
					Utililities.handleError(getActivity().getApplicationContext(), "NotificationTab.GetNotificationsByUser", e, getResources().getString(R.string.ErrorGetNotificationsByUser));
				}
			}
			
			@Override
			public void onFailure(Throwable e, String response){
				Utililities.handleError(getActivity().getApplicationContext(), "NotificationTab.GetNotificationsByUser", e, getResources().getString(R.string.ErrorGetNotificationsByUser));
			}
			
			@Override
		    public void onFinish() {
				// Runs after both success and failure, so scroll loading is allowed again either
				// way.
				loading = false;
		    }
		});
	}
	
	/**
	 * Uses the same paging and list handling as GetNotificationsByUser, but for the event feed. A
	 * status other than 0 or 3 reaches no handleError call.
	 */
	private void GetEventNotifications() throws JSONException{
		RequestParams params = new RequestParams();
		params.put("lastNotificationID", Integer.toString(lastNotificationID));
		params.put("startRowIndex", Integer.toString(startRowIndex));
		params.put("pageSize", Integer.toString(pageSize));

		WcfClient.get("/GetEventNotifications", params, userInfo, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject result) {
				try {
					int status = result.getJSONObject("status").getInt("status");
	        		if (status==0) {
	        			int intCantidad = result.getJSONArray("notifications").length();
	        			
	        			if (intCantidad<pageSize){
	        				lastPage = true;
	    	        	}

	    	        	startRowIndex = startRowIndex + intCantidad;

	    	        	for (int i = 0; i < intCantidad; i++) {
	            			JSONObject contact = result.getJSONArray("notifications").getJSONObject(i);
	            			
	            			int id = contact.getInt("notificationID");
			            	String title = contact.getString("title");
			            	String message = contact.getString("msg");
			            	String date = contact.getString("dateTime");
	                		String iconUrl = contact.getString("iconUrl");
	                		boolean isNew = contact.getBoolean("isNew");
	                		
	                		listNotifications.add(new ListNotificationDetail(id, title, message, Utililities.ParseDate(date), true, iconUrl, isNew));
	            		}
	    	        	
	    	        	if (intCantidad!=0){
	    	        		//recupero el ID de la primera notificacion para usarlo como referencia en el refresh de la lista
	    	        		if (lastNotificationID == 0)
	    	        			lastNotificationID = result.getJSONArray("notifications").getJSONObject(0).getInt("notificationID");
	    	        	}
	    	        	else
	    	        	{
	    	        		if (mListView.getChildCount()==1){
	    	        			mListView.removeFooterView(footerView);
	    	        			mListView.addFooterView(emptyView);
	    	        			mListView.setOnItemClickListener(null);
	    	        		}
	    	        		lastPage = true;
	    	        	}
	    	        	
	    	        	mListView.removeFooterView(footerView);
	    	        	mAdapter.notifyDataSetChanged();
	        		} 
	        		else if (status==3){
	        			Utililities.handleError(getActivity().getApplicationContext(), "NotificationTab.GetEventNotifications", result.getJSONObject("status").getString("errorMessage"), getResources().getString(R.string.MsgSessionExpired));
	    	        	
	    	        	// On a successful new login, argument 2 repeats this event-feed request.
	    	        	ReintentLogin(2);
	        		}
				} catch (Exception e) {
					Utililities.handleError(getActivity().getApplicationContext(), "NotificationTab.GetEventNotifications", e, getResources().getString(R.string.ErrorGetNotificationsByUser));
				}
			}
			
			@Override
			public void onFailure(Throwable e, String response){
				Utililities.handleError(getActivity().getApplicationContext(), "NotificationTab.GetEventNotifications", e, getResources().getString(R.string.ErrorGetNotificationsByUser));
				
			}
			
			@Override
		    public void onFinish() {
				loading = false;
		    }
		});
	}
	
	/**
	 * Posts the notification ID. On status 0 it marks the item read and opens NotificationActivity
	 * with the extras that activity reads: "title", "message", "calendar" and "image".
	 */
	private void SetReadNotification(final ListNotificationDetail selectMsg) throws JSONException{
		JSONObject jsonParams = new JSONObject();
		jsonParams.put("notificationID", selectMsg.getId());
		
		WcfClient.post(getActivity().getApplicationContext(), "/SetReadNotification", jsonParams, userInfo, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject timeline) {
				try {
					int status = timeline.getJSONObject("status").getInt("status");
	        		if (status==0) {
	        			selectMsg.setRead(true);
	        			
	        			Intent i = new Intent(getActivity().getApplicationContext(), NotificationActivity.class);
        				i.putExtra("title", selectMsg.getTitle());
        				i.putExtra("message", selectMsg.getMessage());
        				i.putExtra("calendar", selectMsg.getDatetime());
        				i.putExtra("image", selectMsg.getIconUrl());
        				startActivity(i);
	        			
	        		} else {
	        			Utililities.handleError(getActivity().getApplicationContext(), "ListMessages.SetReadNotification", timeline.getJSONObject("status").getString("errorMessage"), getResources().getString(R.string.ErrorSetReadNotification));	
	        		}
				} catch (Exception e) {
					Utililities.handleError(getActivity().getApplicationContext(),  "NotificationTab.SetReadNotification", e, getResources().getString(R.string.ErrorSetReadNotification));
				}
			}
			
			@Override
			public void onFailure(Throwable e, String response){
				Utililities.handleError(getActivity().getApplicationContext(),  "NotificationTab.SetReadNotification", e, getResources().getString(R.string.ErrorSetReadNotification));
			}
		});
	}
	
	/**
	 * Logs in again with the stored user name, password and push registration ID. On status 0 it
	 * refills UserInfo and reruns the feed request given by method (1 for user, 2 for events). Any
	 * other status logs out, and a network failure opens the Validation screen.
	 */
	private void ReintentLogin(final int method) throws JSONException{
		//SessionExpiredValidation
        JSONObject jsonParams = new JSONObject();
        jsonParams.put("userName", Utililities.getUserLogin(getActivity().getApplicationContext()).getString("userName"));
        jsonParams.put("userPassword", Utililities.getUserLogin(getActivity().getApplicationContext()).getString("password"));

        String pushDeviceRegistrationID = Utililities.getRegistrationId(getActivity().getApplicationContext());        
        if (pushDeviceRegistrationID.equals("")) {
        	// The handshake starts with the current session ID, but this request still sends the
        	// registration ID read above.
        	Utililities.RegistrationIDHandShake(getActivity().getApplicationContext(), UserInfo.getInstance(getActivity().getApplicationContext()).getSessionID());
        }

        jsonParams.put("pushDeviceRegistrationID", pushDeviceRegistrationID);
        
        Log.i(TAG, "SessionExpiredValidation");
        
        WcfClient.post(getActivity().getApplicationContext(), "/SessionExpiredValidation", jsonParams, userInfo, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject timeline) {
				try {
					int status = timeline.getJSONObject("status").getInt("status");
			        if (status == 0) {
			        	UserInfo.fillUserInfo(getActivity().getApplicationContext(), timeline);
			        	Log.i(TAG, "ReintentLogin");
				        try {
							// Values other than 1 and 2 only refill the user info.
							switch(method){
								case 1: 
									GetNotificationsByUser();
									break;
								case 2: 
									GetEventNotifications();
									break;
							}
						} catch (JSONException e) {
							Utililities.handleError(getActivity().getApplicationContext(), "CheckLogin", e, getResources().getString(R.string.ErrorLogin));	
						}
			        }
					else{
						Utililities.Logout(getActivity(), getActivity().getApplicationContext(), true, false);
					}
				} catch (JSONException e) {
					Utililities.handleError(getActivity().getApplicationContext(), "SessionExpiredValidation", e.getMessage(), getResources().getString(R.string.ErrorCloseSesion));	
				}
			}
			
			@Override
			public void onFailure(Throwable e, String response){
				Intent intent = new Intent(getActivity().getApplicationContext(), Validation.class);
	        	startActivity(intent);
			}
		});
	}
	
}
