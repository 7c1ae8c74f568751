/*
 * Shows a paged list of the user's events, requested from the web service path
 * /GetEventsWithTickets and drawn by the inner ListEventAdapter. onResume resets the paging state,
 * reads a last known position and requests the first page; the scroll listener asks for the next
 * page when the list end is visible, no request is running and the last page has not been reached.
 * FillListEvent rebuilds the static listEvents that the adapter reads, adds each event's distance
 * from the user and polls until the event images exist. A reply with status 3 starts a re-login
 * through /SessionExpiredValidation, which on success repeats the event request. A loading footer
 * and an empty-list footer on the ListView show progress and an empty result.
 */
package assist.ticketin.android;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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

public class MyEventsFragment extends Fragment implements
		AdapterView.OnItemClickListener  {
	private LocalBroadcastManager lbm;
	private static final String TAG = "EventsTab";
	private static final String IMAGE_CACHE_DIR = "listevents";

	private ImageFetcher mImageFetcher;
	private int mImageThumbSize;
	/**
	 * Static, so every instance of the fragment shares one list; onCreate replaces it and hands it
	 * to the adapter, so clearing or adding to it changes the rows after notifyDataSetChanged.
	 */
	private static ArrayList<ListEventDetail> listEvents;
	private View footerView;
	private static View emptyView;
	/**
	 * Keeps requests from overlapping: CleanElements and the scroll listener set it before a
	 * request, and onFinish of the request handler clears it after success or failure.
	 */
	private boolean loading = true;
	/**
	 * Set when a reply has fewer events than pageSize or none at all; the scroll listener loads
	 * nothing more until CleanElements clears it.
	 */
	private boolean lastPage = false;
	/**
	 * Sent to the service as paging parameters; the shown code only ever sets startRowIndex to 1,
	 * while pageSize grows by the number of events each reply brings and lastEventID takes the
	 * first event's ID.
	 */
	private int startRowIndex = 1;
	private int pageSize = 6;
	private int lastEventID = 0;
	private static ListView mListView;
	private static ListEventAdapter mAdapter;
	private static UserInfo userInfo;
	private View rootView;
	private ApplicationState appState;
	private LocationManager locationManager;
	private Location locationUser;
	private static Context context;
	private double userLat; // latitude
	private double userLng; // longitude
	private boolean located; // userLat/userLng hold a position

	private Handler hndImgs;
	private Runnable rnaImgs;

	public MyEventsFragment() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			loading = false;
			lbm = LocalBroadcastManager.getInstance(getActivity()
					.getApplicationContext());
			locationUser = null;
			userInfo = UserInfo.getInstance(getActivity()
					.getApplicationContext());
			appState = (ApplicationState) getActivity().getApplicationContext();
			context = getActivity().getApplicationContext();

			mImageThumbSize = getResources().getDimensionPixelSize(
					R.dimen.image_thumbnail_size);
			listEvents = new ArrayList<ListEventDetail>();

			mAdapter = new ListEventAdapter(getActivity(),
					R.layout.item_event, listEvents);

			ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
					getActivity(), IMAGE_CACHE_DIR);
			// Passes 0.25 as the memory-cache size fraction to the image cache that the fetcher
			// below is given.
			cacheParams.setMemCacheSizePercent(0.25f);

			mImageFetcher = new ImageFetcher(getActivity(), mImageThumbSize);
			mImageFetcher.addImageCache(getActivity()
					.getSupportFragmentManager(), cacheParams);
		} catch (Exception e) {
			Log.e("onCreate", e.getMessage());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater
				.inflate(R.layout.my_events_tickets, container, false);
		mListView = (ListView) rootView.findViewById(R.id.ListView_Event);
		footerView = inflater.inflate(R.layout.loading_row, null, false);
		emptyView = inflater.inflate(R.layout.empty_events_row, null, false);
		// The loading footer is added before setAdapter, which older Android versions require
		// before a list footer can be shown.
		mListView.addFooterView(footerView);
		mListView.setAdapter(mAdapter);

		RelativeLayout btnBackMyticket = (RelativeLayout)rootView.findViewById(R.id.btnBackMyticket);
		btnBackMyticket.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});

		mListView.setOnItemClickListener(this);

		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			int mScrollState = 0;

			@Override
			public void onScrollStateChanged(AbsListView absListView,
					int scrollState) {
				mScrollState = scrollState;
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					// Before Honeycomb pause image loading on scroll to help
					// with performance
					if (!Utils.hasHoneycomb()) {
						mImageFetcher.setPauseWork(true);
					}
				} else {
					mImageFetcher.setPauseWork(false);
				}
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Fires when the last row is on screen while the user scrolls. Example: 6 rows
				// plus the footer give totalItemCount 7; with 4 visible and firstVisibleItem 3, 7
				// - 4 = 3 <= 3, so a page is requested.
				if (mScrollState != SCROLL_STATE_IDLE && !lastPage && !loading
						&& (totalItemCount - visibleItemCount) <= (firstVisibleItem)) {
					loading = true;
					mListView.addFooterView(footerView);
					Log.i(TAG, "AddElements");
					AddElements();
				}

			}
		});

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Resets the paging state first, then reads the position so that the distances in the
		// first page come from it.
		CleanElements();
		getLocation();
		AddElements();
	}

	@Override
	public void onPause() {
		super.onPause();
		mImageFetcher.setPauseWork(false);
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The handler is only created when a page came back without all its images, so it may
		// still be null here.
		if (hndImgs != null) {
			hndImgs.removeCallbacks(rnaImgs);
		}

		mImageFetcher.closeCache();
	}

	@Override
	public void onStop() {
		super.onStop();
		// User data is written back only while the application state reports a logged-in user.
		if (appState.isLogged()) {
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
		try {
			// Footer rows return no ListEventDetail, so the null check keeps a tap on a footer
			// from doing anything.
			final ListEventDetail selectEvent = ((ListEventDetail) parent
					.getItemAtPosition(position));

			if (selectEvent != null) {
				// The first visible row is stored in the shared application state before the
				// detail screen opens.
				appState.setDetailScrollIndex(mListView.getFirstVisiblePosition());
				Bundle bundle = new Bundle();

				// The whole selected ListEventDetail is passed as a Serializable under the key
				// "EventDetail".
				bundle.putSerializable("EventDetail", selectEvent);
				appState.setMainFragment(false);
				Intent intent = new Intent(getActivity().getApplicationContext(),
						DetailEventTicketsFragment.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		} catch (Exception e) {
			Log.e("onItemClick", e.getMessage());
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu,
			MenuInflater inflater) {
		try {
			inflater.inflate(R.menu.main_menu, menu);
		} catch (Exception e) {
			Log.e("onCreateOptionsMenu", e.getMessage());
		}
	}

	/**
	 * Errors from building or sending the request are only logged; nothing is thrown to the
	 * caller.
	 */
	protected void AddElements() {
		try {
			GetEventsWithTickets();
		} catch (Exception e) {
			Log.e("AddElements", e.getMessage());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.clear_cache:
			mImageFetcher.clearCache();
			Toast.makeText(getActivity(), R.string.clear_cache_complete_toast,
					Toast.LENGTH_SHORT).show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Returns the fragment to first-page state: paging values back to their start, no rows, no
	 * empty footer and one loading footer. loading is set so that scrolling cannot start a second
	 * request before onResume sends the first.
	 */
	private void CleanElements() {
		try {
			loading = true;
			lastEventID = 0;
			startRowIndex = 1;
			pageSize = 6;
			lastPage = false;
			listEvents.clear();
			mListView.removeFooterView(emptyView);
			// Shows the loading row again while the first page is fetched, once: onCreateView
			// may have added it already.
			mListView.removeFooterView(footerView);
			mListView.addFooterView(footerView);
			mAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			Log.e("CleanElements", e.getMessage());
		}
	}

	/**
	 * The three paging fields are sent as strings; the reply is read as
	 * {"status":{"status":int,"errorMessage":string},"events":[...]}.
	 */
	private void GetEventsWithTickets() throws JSONException {
		RequestParams params = new RequestParams();
		
		params.put("lastEventID", Integer.toString(lastEventID));
		params.put("startRowIndex", Integer.toString(startRowIndex));
		params.put("pageSize", Integer.toString(pageSize));
		
		WcfClient.get("/GetEventsWithTickets", params,
				userInfo, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject result) {
						// The screen may be gone by the time the reply comes.
						if (getActivity() == null)
							return;
						try {
							// Status 0 fills the list, 3 is handled as an expired session and
							// leads to a re-login, and any other value shows ErrorGetEvents with
							// the server's message.
							int status = result.getJSONObject("status").getInt(
									"status");
							
							if (status == 0) {
								mListView.removeFooterView(footerView);
								FillListEvent(result);
	
							} else if (status == 3) {	//Expirada
								Utililities.handleError(
										getActivity().getApplicationContext(),
										"MainFragment.GetEventsWithTickets",
										result.getJSONObject("status").getString("errorMessage"),
										getResources()
												.getString(
														R.string.MsgSessionExpired));
								ReintentLogin();
	
							} else {
								Utililities.handleError(
										getActivity().getApplicationContext(),
										"MainFragment.GetEventsWithTickets",
										result.getJSONObject("status").getString("errorMessage"),
										getResources().getString(
												R.string.ErrorGetEvents));
							}
						} catch (Exception e) {
							Utililities.handleError(
											getActivity().getApplicationContext(),
											"MainFragment.GetEventsWithTickets", e,
											getResources().getString(
													R.string.ErrorGetEvents));
						}
					}

					@Override
					public void onFailure(Throwable e, String response) {
						if (getActivity() == null)
							return;
						Utililities.handleError(
								getActivity().getApplicationContext(),
								"MainFragment.GetEventsWithTickets", e,
								getResources()
										.getString(R.string.ErrorGetEvents));
						// After a failed request both footers are removed, so the list shows
						// neither a loading row nor an empty row.
						mListView.removeFooterView(footerView);
						mListView.removeFooterView(emptyView);
					}

					@Override
					public void onFinish() {
						// Runs after both onSuccess and onFailure, so a later scroll or resume may
						// request again.
						loading = false;
					}
				});
	}
	
	/**
	 * Logs in again with the stored user name and password and the push registration ID. On status
	 * 0 it refills UserInfo and repeats GetEventsWithTickets; on any other status it logs out; on
	 * a network failure it opens the Validation activity.
	 */
	private void ReintentLogin() throws JSONException {

		JSONObject jsonParams = new JSONObject();
		jsonParams.put(
				"userName",
				Utililities.getUserLogin(getActivity().getApplicationContext())
						.getString("userName"));
		jsonParams.put(
				"userPassword",
				Utililities.getUserLogin(getActivity().getApplicationContext())
						.getString("password"));

		String pushDeviceRegistrationID = Utililities
				.getRegistrationId(getActivity()
						.getApplicationContext());
		// With no stored registration ID a handshake is started using the current session ID, but
		// the request below still carries the empty ID read before it.
		if (pushDeviceRegistrationID.equals("")) {
			Utililities.RegistrationIDHandShake(
					getActivity().getApplicationContext(), UserInfo
							.getInstance(
									getActivity()
											.getApplicationContext()).getSessionID());
		}

		jsonParams.put("pushDeviceRegistrationID", pushDeviceRegistrationID);

		Log.i("EventFragment", "SessionExpiredValidation");
		WcfClient.post(getActivity().getApplicationContext(),
				"/SessionExpiredValidation", jsonParams, userInfo,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(JSONObject timeline) {
						if (getActivity() == null)
							return;
						try {

							int status = timeline.getJSONObject("status")
									.getInt("status");

							if (status == 0) {
								UserInfo.fillUserInfo(getActivity()
										.getApplicationContext(), timeline);
								Log.i("EventFragment", "ReintentLogin");
								
								try {
									GetEventsWithTickets();
								} catch (JSONException e) {
									Utililities.handleError(
											getActivity()
													.getApplicationContext(),
											"CheckLogin",
											e,
											getResources()
													.getString(
															R.string.ErrorLogin));
								}
							} else {

								Utililities.Logout(getActivity(),
										getActivity()
												.getApplicationContext(),
										true, false);
							}

						} catch (JSONException e) {
							Utililities.handleError(getActivity()
									.getApplicationContext(),
									"SessionExpiredValidation",
									e.getMessage(),
									getResources().getString(
											R.string.ErrorCloseSesion));
						}
					}

					@Override
					public void onFailure(Throwable e, String response) {
						if (getActivity() == null)
							return;
						Intent intent = new Intent(getActivity()
								.getApplicationContext(), Validation.class);
						startActivity(intent);
					}
				});

	}


	/**
	 * Each reply replaces the rows rather than appending to them. Example: pageSize 6 and a reply
	 * of 6 events leaves lastPage false and makes pageSize 12; a next reply of 8 events is under
	 * 12, so lastPage becomes true.
	 */
	private void FillListEvent(JSONObject result) throws JSONException {
		int cant = result.getJSONArray("events").length();
		if (getActivity() != null) {
			listEvents.clear();

			// Compared with pageSize before it grows by this reply's count.
			if (cant < pageSize) {
				lastPage = true;
			}
			pageSize = pageSize + cant;
			for (int i = 0; i < cant; i++) {
				JSONObject item = result.getJSONArray("events").getJSONObject(
						i);

				int eventID = item.getInt("eventID");
				String title = item.getString("title");
				boolean isFinish = item.getBoolean("isFinish");
				// Every row is built as not new and not a favorite (userFavoriteEventID 0 below),
				// so the adapter keeps both marks hidden.
				boolean isNew = false;
				
				
				// startDateTime must hold six slash-separated fields: day name, day, month, year,
				// hour and minutes; fewer throws, and the catch in onSuccess reports
				// ErrorGetEvents.
				String[] date = item.getString("startDateTime").split("/");
				String dayName = date[0];		 			//Lunes
				String day = date[1];					   	//27
				String month = date[2];						//02
				String year = date[3];						//2013
				String hour = date[4];						//16
				String minutes = date[5];					//30
				
				String startDateTime = dayName 
						+ ", " + day + getResources().getString(R.string.of) + month
						+ getResources().getString(R.string.of) + year 
						+ getResources().getString(R.string.at) + hour
						+ ":" + minutes + " Hs.";

				
				boolean isReadQR = item.getBoolean("isReadQR");
				String description = item.getString("description");
				String image = item.getString("image");
				double latitude = item.getDouble("latitude");
				double longitude = item.getDouble("longitude");
				int userFavoriteEventID = 0;
				
				// Distance is measured from userLat/userLng. If no location was ever read, it is
				// left out, as in the events list.
				float dist = getDistance(latitude, longitude);
				
				// The distance is printed with one decimal in the default locale, e.g. 2.345
				// becomes "2.3" and the address ends in " / a 2.3 Km."; it is left off when no
				// position was ever read.
				String address = item.getString("address") + (located ? " / a "
						+ String.format("%.1f", dist) + " Km." : "");
				
				
				String contact = item.getString("contact");


				listEvents.add(new ListEventDetail(eventID, title, isFinish,
						isNew, startDateTime, isReadQR, description, image,
						latitude, longitude, userFavoriteEventID, address, 
						contact));
			}

			
			if (cant != 0) {
				// The first event of the reply, not the last, supplies the ID sent as lastEventID
				// in the next request.
				lastEventID = result.getJSONArray("events").getJSONObject(0)
						.getInt("eventID");

				ListEventDetail.checkEventsImg(getActivity()
						.getApplicationContext(), listEvents);
				// When some images are still missing, a runnable on the main-thread Handler checks
				// again every 500 ms, first at once, and refreshes the rows once all exist. Each
				// such page replaces hndImgs and rnaImgs, so onDestroy removes only the latest
				// runnable.
				if (!ListEventDetail.existAllEventImg(getActivity()
						.getApplicationContext(), listEvents)) {
					hndImgs = new Handler();
					rnaImgs = new Runnable() {
						public void run() {
							// A runnable of an earlier page may still be posted after the screen
							// is gone; it stops there.
							if (getActivity() == null)
								return;
							if (ListEventDetail.existAllEventImg(getActivity()
									.getApplicationContext(), listEvents)) {
								mListView.removeFooterView(footerView);
								mAdapter.notifyDataSetChanged();
							} else {
								hndImgs.postDelayed(this, 500);
							}
						}
					};
					hndImgs.postDelayed(rnaImgs, 0);
				}
			} else {
				// No events and no rows loaded: swap the loading footer for the empty-list
				// footer.
				if(listEvents.isEmpty()){
				 mListView.removeFooterView(footerView);
				 mListView.addFooterView(emptyView);
				}
				// With an empty response no further pages are requested until the list is
				// loaded again.
				lastPage = true;
			}

			// Runs for every reply, so rows appear at once even while the image poll is still
			// waiting.
			mListView.removeFooterView(footerView);
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Reads the same list object it was given, so changes to listEvents reach it; the item ID is
	 * simply the position.
	 */
	private class ListEventAdapter extends BaseAdapter {
		private Context context;
		private ArrayList<?> items;
		private int layoutId;

		public ListEventAdapter(Context context, int layoutId,
				ArrayList<?> items) {
			this.context = context;
			this.items = items;
			this.layoutId = layoutId;
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int item) {
			return items.get(item);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup container) {
			// Reuses a recycled row view when the list offers one and inflates the row layout only
			// otherwise.
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(layoutId, null);
			}

			Object item = items.get(position);
			if (item != null) {
				// Complete cada renglon
				TextView txtEventDate = (TextView) convertView
						.findViewById(R.id.txtEventDate0);
				// The text views are null-checked, but imgSignNew and imgSetFavorite are not, so
				// the row layout must contain both.
				if (txtEventDate != null) {
					txtEventDate.setText(((ListEventDetail) item).getStartDateTime());
				}

				TextView txtAddress = (TextView) convertView
						.findViewById(R.id.txtEventLocation);
				if (txtAddress != null) {
					txtAddress.setText(((ListEventDetail) item).getAddress());
				}

				TextView txtTitleEvent = (TextView) convertView
						.findViewById(R.id.txtTitleEvent0);
				if (txtTitleEvent != null) {
					txtTitleEvent.setText(((ListEventDetail)item).getTitle());
				}

				TextView txtDescriptionEvent = (TextView) convertView
						.findViewById(R.id.txtDescriptionEvent0);
				if (txtDescriptionEvent != null) {
					txtDescriptionEvent.setText(((ListEventDetail) item)
							.getDescription());
				}

				ImageView imgEvent = (ImageView) convertView
						.findViewById(R.id.imgEvent);
				if (imgEvent != null) {
					// The bitmap is looked up by event ID on each bind and needs the fragment to
					// be attached, since it uses getActivity().
					imgEvent.setImageBitmap(ListEventDetail
							.getEventImg(((ListEventDetail) item).getEventID(),
									getActivity().getApplicationContext()));
				}

				ImageView imgNewEvent = (ImageView) convertView
						.findViewById(R.id.imgSignNew);

				// Reset on every bind because a recycled row may still show the mark from another
				// event.
				imgNewEvent.setVisibility(View.INVISIBLE);
				
				if (((ListEventDetail) item).isNew()) {
					imgNewEvent.setVisibility(View.VISIBLE);
				}

				ImageView imgFavorite = (ImageView) convertView
						.findViewById(R.id.imgSetFavorite);


				
				// Any favorite ID above 0 shows the favorite icon; 0, as FillListEvent always
				// sets, hides it.
				if (((ListEventDetail) item).getUserFavoriteEventID() > 0) {
					imgFavorite.setVisibility(View.VISIBLE);
				}else{
					imgFavorite.setVisibility(View.INVISIBLE);
				}

			}

			return convertView;
		}
	}

	/**
	 * Location.distanceTo gives meters between the stored user position and the event, divided by
	 * 1000 to get kilometers: 2500 m becomes 2.5. Before any position is read, userLat and userLng
	 * are both 0.0.
	 */
	private float getDistance(double eventLatatity, double eventLong) {
		// Distancia A -> B

		// Usuario
		Location l1 = new Location("point A");
		l1.setLatitude(userLat);
		l1.setLongitude(userLng);
		// Evento
		Location l2 = new Location("point B");
		l2.setLatitude(eventLatatity);
		l2.setLongitude(eventLong);

		float distance= l1.distanceTo(l2);
		
		//Pasar a Km.
		return distance/1000;
	}

	public void getLocation() {
		Location location = null;
		try {
			locationManager = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);

			if (locationManager != null) {

				// Obtiene el estado del GPS
				boolean isGPSEnabled = locationManager
						.isProviderEnabled(LocationManager.GPS_PROVIDER);
				// Obtiene el estado de la red
				boolean isNetworkEnabled = locationManager
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

				// Providers are tried in order: GPS if enabled, else network, else passive, taking
				// each one's last known fix without asking for a new one.
				if (isGPSEnabled) {
					Log.i("GPS", "GPS Enabled");
					location = locationManager
							.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				} else if (isNetworkEnabled) {
					Log.i("Network", "Network Enabled");
					location = locationManager
							.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				} else {
					Log.i("PassiveProvider", "PassiveProvider Enabled");
					location = locationManager
							.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
				}

				// Without a last known fix, the one the location service gave the app is used.
				// With neither, the exception is caught below and userLat/userLng keep their
				// previous values.
				if (location == null)
					location = appState.getCurrentLoc();
				userLat = location.getLatitude();
				userLng = location.getLongitude();
				// Set only after both coordinates were assigned, so FillListEvent adds a distance
				// only when a real position was read.
				located = true;

			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}
}
