/*
 * Shows a paged list of events fetched from a web service under one of three filters (all events,
 * the user's own, events near the device), with the chosen filter kept in the application state.
 * The filter buttons, the refresh button and onResume go through SwitchFilter or a similar reset,
 * which clears the list and the paging counters and then calls AddElements. Scrolling to the end
 * calls AddElements alone to append the next page. AddElements picks one of three request methods,
 * and each success handler passes the JSON to FillListEvent, which appends rows, advances the
 * paging state and swaps footers. A session-expired status leads to ReintentLogin, which logs in
 * again with stored credentials and repeats the request, while the near filter waits for a
 * location broadcast before loading.
 */
package assist.ticketin.android;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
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
 * Listens for row taps itself; the rows come from the shared listEvents through ListEventAdapter,
 * and the ListView also carries a loading footer or an empty footer.
 */
public class EventsFragment extends Fragment implements AdapterView.OnItemClickListener {

	/**
	 * Subdirectory name passed to the image cache parameters for this list's thumbnails.
	 */
	private static final String IMAGE_CACHE_DIR = "listevents";

	private View footerView, rootView;
	/**
	 * Guards against overlapping page requests: it is set before each request and cleared in each
	 * request's onFinish or in AddElements' catch, and onScroll only loads while it is false.
	 */
	private boolean loading = true;
	/**
	 * Set by FillListEvent when a page comes back shorter than pageSize or empty; it stops
	 * onScroll from asking for more until a filter switch or refresh resets it.
	 */
	private boolean lastPage = false;
	/**
	 * One-based index of the next row to request; FillListEvent adds each page's length, so after
	 * two full pages of 4 it is 9.
	 */
	private int startRowIndex = 1;
	private int pageSize = 4;
	/**
	 * ID of the first event in the latest non-empty page, sent with every page request; it is 0
	 * after a reset.
	 */
	private int lastEventID = 0;

	private LocalBroadcastManager lbm;
	private static UserInfo userInfo;
	private Location locationUser;
	/**
	 * Application object holding the selected filter, the saved scroll index, the current location
	 * and the login and closing flags, which outlive this fragment.
	 */
	private ApplicationState appState;
	/**
	 * These are static fields, so every instance of the fragment shares them and each onCreate or
	 * onCreateView replaces them.
	 */
	private static ArrayList<ListEventDetail> listEvents;
	private static ListEventAdapter mAdapter;
	private static ListView mListView;
	private static View emptyView;
	/**
	 * Filter codes stored in the application state; AddElements and SwitchFilter switch on the
	 * same literal values 1, 2 and 3.
	 */
	private static int allEvents = 1;
	private static int myEvents = 2;
	private static int nearEvents = 3;
	private static Context context;
	private static final String TAG = "EventsFragment";
	private ImageFetcher mImageFetcher;
	private int mImageThumbSize;
	private ProgressBar pbEventRefresh;
	private ImageButton imgEventRefresh;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Cleared here although the field starts true, so scrolling can trigger loads; the first
		// load itself comes from onResume or from the location broadcast.
		loading = false;
		lbm = LocalBroadcastManager.getInstance(getActivity()
				.getApplicationContext());
		locationUser = null;
		userInfo = UserInfo.getInstance(getActivity().getApplicationContext());
		appState = ((ApplicationState) getActivity().getApplicationContext());
		context = getActivity().getApplicationContext();
		mImageThumbSize = getResources().getDimensionPixelSize(
				R.dimen.image_thumbnail_size);
		// The adapter holds this same list object, so clearing or appending to listEvents and then
		// calling notifyDataSetChanged is how each change reaches the ListView.
		listEvents = new ArrayList<ListEventDetail>();
		mAdapter = new ListEventAdapter(getActivity(),
				R.layout.item_event, listEvents);

		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
				getActivity(), IMAGE_CACHE_DIR);
		// A quarter, given as a fraction to the cache parameters, sizes the memory cache; the
		// fetcher decodes images at the thumbnail dimension read above.
		cacheParams.setMemCacheSizePercent(0.25f);
		mImageFetcher = new ImageFetcher(getActivity(), mImageThumbSize);
		mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(),
				cacheParams);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(
				R.layout.events_fragment, container, false);

		mListView = (ListView) rootView
				.findViewById(R.id.ListView_Event);
		// Footers added with addFooterView(View) carry null data, so onItemClick's null check
		// ignores taps on the loading and empty rows.
		footerView = inflater.inflate(R.layout.loading_row, null, false);
		emptyView = inflater.inflate(R.layout.empty_events_row, null, false);
		mListView.addFooterView(footerView);
		mListView.setItemsCanFocus(false);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			// Remembers the last scroll state so that onScroll ignores calls the list makes while
			// idle, such as during layout.
			int mScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				mScrollState = scrollState;
				// Pause fetcher to ensure smoother scrolling when flinging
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

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Loads the next page only while the user is scrolling, more pages may exist, no
				// request is running and the end is visible; e.g. 4 rows plus the footer give a
				// total of 5, and with 3 visible and the first visible at 2, 5 - 3 = 2 <= 2
				// triggers a load.
				if (mScrollState != 0 && !(lastPage)
						&& !(loading)
						&& ((totalItemCount - visibleItemCount) <= firstVisibleItem)) {
					loading = true;
					mListView.addFooterView(footerView);
					Log.i("EventsFragment", "AddElements");
					AddElements();
				}
			}

		});

		// The refresh spinner and button belong to the activity's layout, not to rootView, so they
		// are looked up through getActivity().
		pbEventRefresh = (ProgressBar) getActivity().findViewById(R.id.pbEventRefresh);
		imgEventRefresh = (ImageButton) getActivity().findViewById(R.id.imgEventRefresh);
		addEventRefreshListener();

		RelativeLayout btnAllEvents = (RelativeLayout) rootView
				.findViewById(R.id.btnAllEvents);
		btnAllEvents.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Resetting the saved scroll index makes onResume return to the top of the newly
				// loaded list.
				appState.setDetailScrollIndex(0);
				SwitchFilter(allEvents);
			}
		});

		RelativeLayout btnMyEvents = (RelativeLayout) rootView
				.findViewById(R.id.btnMyEvents);
		btnMyEvents.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				appState.setDetailScrollIndex(0);
				SwitchFilter(myEvents);
			}
		});

		RelativeLayout btnNearEvents = (RelativeLayout) rootView
				.findViewById(R.id.btnNearEvents);
		btnNearEvents.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The near filter does not load directly: it stores the filter and starts
				// CurrentLocationService, and the UpdateLocation receiver loads once a location
				// arrives.
				if (appState.isGeolocationEnabled()) {
					appState.setFilterToEvents(nearEvents);
					appState.setDetailScrollIndex(0);
					Toast.makeText(
							getActivity(),
							getResources().getString(
									R.string.searching_close_events),
							Toast.LENGTH_SHORT).show();
					Intent i = new Intent(getActivity()
							.getApplicationContext(),
							CurrentLocationService.class);
					getActivity().startService(i);
				} else {
					Toast.makeText(getActivity(),
							getResources().getString(R.string.MsgDisableGeo),
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		return rootView;
	}
	
	/**
	 * Makes the refresh button restart the current filter from the first row, like SwitchFilter
	 * but without touching the filter or the button colors; the button stays disabled until the
	 * request's onFinish enables it again.
	 */
	private void addEventRefreshListener(){
		imgEventRefresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				imgEventRefresh.setEnabled(false);
				pbEventRefresh.setVisibility(View.VISIBLE);
				imgEventRefresh.setVisibility(View.INVISIBLE);
				startRowIndex = 1;
				lastEventID = 0;
				lastPage = false;
				listEvents.clear();
				// Removing the empty row first leaves only the loading footer visible while the
				// first page is fetched.
				mListView.removeFooterView(emptyView);
				mListView.addFooterView(footerView);
				mAdapter.notifyDataSetChanged();
				AddElements();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		mImageFetcher.setExitTasksEarly(false);
		
		// When the application is closing, the host activity is finished, though the rest of this
		// method still runs.
		if (appState.isClosing()) {
			Log.i("EventsFragment", "onResume.finish");
			getActivity().finish();
		}

		// Restores the position saved by onItemClick or reset by the filter buttons; this runs
		// before SwitchFilter clears the list.
		mListView.setSelectionFromTop(appState.getDetailScrollIndex(), 0);

		// Each resume reloads the all and my filters from the first row; the near filter is
		// reloaded by the location broadcast that onStart requests instead.
		if (appState.getFilterToEvents() != nearEvents) {
			SwitchFilter(appState.getFilterToEvents());
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		mImageFetcher.setPauseWork(false);
		// While the fragment is not visible, image work is unpaused, told to stop early, and the
		// cache is flushed; onResume clears the early-exit flag again.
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
		// Action that CurrentLocationService's broadcasts must carry to reach UpdateLocation; the
		// receiver is registered here and unregistered in onStop, so broadcasts sent while stopped
		// are not received.
		IntentFilter filter = new IntentFilter(
				"assist.ticketin.android.currentlocationservice");
		lbm.registerReceiver(UpdateLocation, filter);

		if (appState.getFilterToEvents() == nearEvents) {
			Intent i = new Intent(getActivity().getApplicationContext(),
					CurrentLocationService.class);
			getActivity().startService(i);
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		lbm.unregisterReceiver(UpdateLocation);

		// User info is saved only for a logged-in user, and a JSON error while saving is only
		// printed.
		if (appState.isLogged()) {
			try {
				UserInfo.saveInstance(context);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {

		// Returns null for footer rows, so tapping the loading or empty row does nothing.
		ListEventDetail selectEvent = (ListEventDetail) parent
				.getItemAtPosition(position);
		if (selectEvent != null) {
			// Saves the first visible row for onResume and stops listening for locations before
			// the detail screen opens.
			appState.setDetailScrollIndex(mListView.getFirstVisiblePosition());
			lbm.unregisterReceiver(UpdateLocation);
			Bundle bundle = new Bundle();
			bundle.putSerializable("EventDetail", selectEvent);
			Intent intent = new Intent(getActivity().getApplicationContext(),
					DetailEventFragment.class);
			intent.putExtras(bundle);
			startActivity(intent);
			appState.setMainFragment(false);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.main_menu, menu);
    }

	/**
	 * Reacts to a location broadcast only while the near filter is selected: a location is stored
	 * for GetAllEventsByCoords and the list reloads, while a missing one shows a message and falls
	 * back to all events.
	 */
	BroadcastReceiver UpdateLocation = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (appState.getFilterToEvents() == nearEvents) {

				Log.i("Events", "onReceive");

				Location loc = intent.getExtras().getParcelable(
						"Location");

				if (loc != null) {
					locationUser = loc;
					SwitchFilter(nearEvents);
				} else {

					Toast.makeText(
							getActivity(),
							getResources().getString(
									R.string.MsgCantGetLocation),
							Toast.LENGTH_SHORT).show();
					// Falling back also changes the stored filter, so later resumes load all
					// events.
					SwitchFilter(allEvents);
				}
			}
		}
	};

	/**
	 * Dispatches on the stored filter code (1 all, 2 mine, 3 near) to the request that loads the
	 * next page; any other code sends nothing and leaves loading and the spinner as they are.
	 */
	protected void AddElements() {
		try {
			switch (appState.getFilterToEvents()) {
			case 1:
				GetAllEvents();
				break;
			case 2:
				GetMyEvents();
				break;
			case 3:
				GetAllEventsByCoords();
				break;
			default:
				break;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			// No request went out, e.g. the near filter without a position yet: undo what its
			// onFinish would have undone.
			loading = false;
			pbEventRefresh.setVisibility(View.INVISIBLE);
			imgEventRefresh.setVisibility(View.VISIBLE);
			imgEventRefresh.setEnabled(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
	    switch (item.getItemId()) {
	        case R.id.clear_cache:
	            mImageFetcher.clearCache();
	            Toast.makeText(
	                    getActivity(), R.string.clear_cache_complete_toast,
	                    Toast.LENGTH_SHORT).show();
	            return true;
	    }
	    return super.onOptionsItemSelected(item);
	}

	/**
	 * The adapter that backs the events ListView. This is fully backed by an
	 * {@link ArrayList}, and will change only when the ArrayList itself changes.
	 */
	private class ListEventAdapter extends BaseAdapter {

		private Context context;
		/**
		 * The same list object as listEvents, so the adapter sees every add and clear.
		 */
		private ArrayList<?> items;
		private int layoutResId;

		public ListEventAdapter(Context context, int layoutResId,
				ArrayList<?> items) {
			this.context = context;
			this.items = items;
			this.layoutResId = layoutResId;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions serve as IDs, so IDs change whenever the list is cleared and refilled.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup container) {

			View view = convertView;

			// A recycled row is reused as it is, so each view below is set on every call,
			// including hiding the new badge and choosing the favorite icon.
			if (view == null) {
				LayoutInflater vi = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(layoutResId, null);
				
			}

			Object item = items.get(position);
			if (item != null) {
				LinearLayout layout = (LinearLayout) view.findViewById(R.id.rlEvent0);
				
				TextView txtEventDate = (TextView) view
						.findViewById(R.id.txtEventDate0);

				if (txtEventDate != null) {
					// Shows the first ten characters of the start date-time; a shorter string
					// would throw StringIndexOutOfBoundsException.
					txtEventDate.setText(((ListEventDetail) item)
							.getStartDateTime().substring(0, 10));
				}

				TextView txtTitleEvent = (TextView) view
						.findViewById(R.id.txtTitleDetailEvent);

				if (txtTitleEvent != null) {
					txtTitleEvent
							.setText(((ListEventDetail) item).getTitle());
				}

				// The place, with its distance from the last known location, and the image.
				ListEventDetail event = (ListEventDetail) item;
				// distanceBetween writes the result in meters into the first array element;
				// without a current location it stays 0 and no distance is shown.
				float[] meters = new float[1];
				Location here = appState.getCurrentLoc();
				if (here != null) {
					// The location text then reads the address plus the distance in kilometers to
					// one decimal; e.g. 2345 meters gives 2.345 and, in a locale using a dot,
					// "2.3".
					Location.distanceBetween(here.getLatitude(), here.getLongitude(), event.getLatitude(), event.getLongitude(), meters);
				}
				((TextView) view.findViewById(R.id.txtEventLocation)).setText(event.getAddress()
						+ (here != null ? " / a " + String.format("%.1f", meters[0] / 1000) + " Km." : ""));
				// Hands the event's image reference and this row's ImageView to the fetcher
				// configured in onCreate.
				mImageFetcher.loadImage(event.getImage(), (ImageView) view.findViewById(R.id.imgEvent));

				TextView txtDescriptionEvent = (TextView) view
						.findViewById(R.id.txtDescriptionEvent0);

				if (txtDescriptionEvent != null) {
					txtDescriptionEvent.setText(((ListEventDetail) item)
							.getDescription());
				}

				ImageView imgNewEvent = (ImageView) view
						.findViewById(R.id.imgSignNew);
				imgNewEvent.setVisibility(View.INVISIBLE);
				if (((ListEventDetail) item).isNew()) {
					imgNewEvent.setVisibility(View.VISIBLE);
				}

				ImageView imgFavorite = (ImageView) view
						.findViewById(R.id.imgSetFavorite);
				// A favorite ID above 0 marks the event as a favorite; 0 or less shows the
				// add-favorite icon.
				if (((ListEventDetail) item).getUserFavoriteEventID() > 0) {
					imgFavorite.setImageResource(R.drawable.ic_heart_like_on);
				} else {
					imgFavorite.setImageResource(R.drawable.ic_evento_favorito_agregar);
				}
			}

			return view;
		}

	}
	
	/**
	 * Stores the chosen filter, gives its button one color and the other two another, then resets
	 * paging, clears the list, shows the loading footer and requests the first page; loading is
	 * set first so onScroll cannot start a second request meanwhile.
	 */
	private void SwitchFilter(int filter) {
		loading = true;
		RelativeLayout btnAllEvents = (RelativeLayout) rootView
				.findViewById(R.id.btnAllEvents);
		RelativeLayout btnMyEvents = (RelativeLayout) rootView
				.findViewById(R.id.btnMyEvents);
		RelativeLayout btnNearEvents = (RelativeLayout) rootView
				.findViewById(R.id.btnNearEvents);
		appState.setFilterToEvents(filter);

		switch (appState.getFilterToEvents()) {
		case 1:
			btnAllEvents.setBackgroundColor(Color.parseColor("#22428F"));
			btnMyEvents.setBackgroundColor(Color.parseColor("#24BEED"));
			btnNearEvents.setBackgroundColor(Color.parseColor("#24BEED"));
			break;
		case 2:
			btnMyEvents.setBackgroundColor(Color.parseColor("#22428F"));
			btnAllEvents.setBackgroundColor(Color.parseColor("#24BEED"));
			btnNearEvents.setBackgroundColor(Color.parseColor("#24BEED"));
			break;
		case 3:
			btnNearEvents.setBackgroundColor(Color.parseColor("#22428F"));
			btnAllEvents.setBackgroundColor(Color.parseColor("#24BEED"));
			btnMyEvents.setBackgroundColor(Color.parseColor("#24BEED"));
			break;

		default:
			break;
		}
		
		pbEventRefresh.setVisibility(View.VISIBLE);
		imgEventRefresh.setVisibility(View.INVISIBLE);
		startRowIndex = 1;
		lastEventID = 0;
		// Clearing before notifyDataSetChanged empties the visible list at once, while the spinner
		// shows until the request's onFinish.
		listEvents.clear();
		lastPage = false;
		mListView.removeFooterView(emptyView);
		mListView.addFooterView(footerView);
		mAdapter.notifyDataSetChanged();
		AddElements();
	}


	/**
	 * Requests one page of all events with the current paging values; status 0 appends the page,
	 * status 3 reports an expired session and logs in again with retry code 1, and any other
	 * status or a parsing error shows the service's or a generic message.
	 */
	private void GetAllEvents() throws JSONException {

		RequestParams params = new RequestParams();
		params.put("lastEventID", Integer.toString(lastEventID));
		params.put("startRowIndex", Integer.toString(startRowIndex));
		params.put("pageSize", Integer.toString(pageSize));

		WcfClient.get("/GetAllEvents", params, userInfo,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(JSONObject result) {
						try {
							int status = result.getJSONObject("status").getInt(
									"status");
							if (status == 0) {
								FillListEvent(result);
							} else if (status == 3) {
								Utililities.handleError(getActivity()
										.getApplicationContext(),
										"MainFragment.GetAllEvents",
										result.getJSONObject("status")
												.getString("errorMessage"),
										getResources().getString(
												R.string.MsgSessionExpired));
								ReintentLogin(1);
							} else {
								Utililities.handleError(getActivity()
										.getApplicationContext(),
										"MainFragment.GetAllEvents",
										result.getJSONObject("status")
												.getString("errorMessage"),
										getResources().getString(
												R.string.ErrorGetEvents));
							}

						} catch (Exception e) {
							Utililities.handleError(getActivity()
									.getApplicationContext(),
									"MainFragment.GetAllEvents", e,
									getResources().getString(
											R.string.ErrorGetEvents));
						}
					}

					@Override
					public void onFailure(Throwable e, String response) {
						Utililities.handleError(getActivity()
								.getApplicationContext(),
								"MainFragment.GetAllEvents", e, getResources()
										.getString(R.string.ErrorGetEvents));
						// On a network failure both footers are removed, leaving neither a loading
						// nor an empty row; onFinish still runs afterwards.
						mListView.removeFooterView(footerView);
						mListView.removeFooterView(emptyView);
					}

					@Override
					public void onFinish() {
						// Runs after both success and failure, so the loading guard and the
						// refresh button are restored for the next request.
						loading = false;
						pbEventRefresh.setVisibility(View.INVISIBLE);
						imgEventRefresh.setVisibility(View.VISIBLE);
						imgEventRefresh.setEnabled(true);
					}
				});
	}

	/**
	 * Same flow as GetAllEvents for the user's own events; ReintentLogin's codes differ from the
	 * filter codes, so the retry code here is 3 while the filter code is 2.
	 */
	private void GetMyEvents() throws JSONException {

		RequestParams params = new RequestParams();
		params.put("lastEventID", Integer.toString(lastEventID));
		params.put("startRowIndex", Integer.toString(startRowIndex));
		params.put("pageSize", Integer.toString(pageSize));

		WcfClient.get("/GetMyEvents", params, userInfo,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(JSONObject result) {
						try {
							int status = result.getJSONObject("status").getInt(
									"status");
							if (status == 0) {
								FillListEvent(result);
							} else if (status == 3) {
								Utililities.handleError(getActivity()
										.getApplicationContext(),
										"MainFragment.GetMyEvents",
										result.getJSONObject("status")
												.getString("errorMessage"),
										getResources().getString(
												R.string.MsgSessionExpired));
								ReintentLogin(3);
							} else {
								Utililities.handleError(getActivity()
										.getApplicationContext(),
										"MainFragment.GetMyEvents",
										result.getJSONObject("status")
												.getString("errorMessage"),
										getResources().getString(
												R.string.ErrorGetEvents));
							}

						} catch (Exception e) {
							Utililities.handleError(getActivity()
									.getApplicationContext(),
									"MainFragment.GetMyEvents", e,
									getResources().getString(
											R.string.ErrorGetEvents));
						}
					}

					@Override
					public void onFailure(Throwable e, String response) {
						Utililities.handleError(getActivity()
								.getApplicationContext(),
								"MainFragment.GetMyEvents", e, getResources()
										.getString(R.string.ErrorGetEvents));
						mListView.removeFooterView(footerView);
						mListView.removeFooterView(emptyView);
					}

					@Override
					public void onFinish() {
						loading = false;
						pbEventRefresh.setVisibility(View.INVISIBLE);
						imgEventRefresh.setVisibility(View.VISIBLE);
						imgEventRefresh.setEnabled(true);
					}
				});
	}

	/**
	 * Same flow for events near locationUser, sending its latitude and longitude as strings; the
	 * position comes from the UpdateLocation receiver, and the retry code is 2.
	 */
	private void GetAllEventsByCoords() throws JSONException {

		RequestParams params = new RequestParams();
		params.put("lastEventID", Integer.toString(lastEventID));
		params.put("startRowIndex", Integer.toString(startRowIndex));
		params.put("pageSize", Integer.toString(pageSize));
		params.put("lat", Double.toString(locationUser.getLatitude()));
		params.put("lng", Double.toString(locationUser.getLongitude()));

		WcfClient.get("/GetAllEventsByCoords", params, userInfo,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(JSONObject result) {
						try {
							int status = result.getJSONObject("status").getInt(
									"status");
							if (status == 0) {
								FillListEvent(result);
							} else if (status == 3) {
								Utililities.handleError(getActivity()
										.getApplicationContext(),
										"MainFragment.GetAllEventsByCoords",
										result.getJSONObject("status")
												.getString("errorMessage"),
										getResources().getString(
												R.string.MsgSessionExpired));
								ReintentLogin(2);
							} else {
								Utililities.handleError(getActivity()
										.getApplicationContext(),
										"MainFragment.GetAllEventsByCoords",
										result.getJSONObject("status")
												.getString("errorMessage"),
										getResources().getString(
												R.string.ErrorGetEvents));
							}

						} catch (Exception e) {
							Utililities
									.handleError(
											getActivity()
													.getApplicationContext(),
											"MainFragment.GetAllEventsByCoords",
											e,
											getResources()
													.getString(
															R.string.ErrorGetEvents));
						}
					}

					@Override
					public void onFailure(Throwable e, String response) {
						Utililities.handleError(getActivity()
								.getApplicationContext(),
								"MainFragment.GetAllEventsByCoords", e,
								getResources().getString(
										R.string.ErrorGetEvents));
						mListView.removeFooterView(footerView);
						mListView.removeFooterView(emptyView);
					}

					@Override
					public void onFinish() {
						loading = false;
						pbEventRefresh.setVisibility(View.INVISIBLE);
						imgEventRefresh.setVisibility(View.VISIBLE);
						imgEventRefresh.setEnabled(true);
					}
				});
	}

	/**
	 * Logs in again with the stored user name and password; on status 0 it refills the user info
	 * and repeats the request named by method (1 all, 2 near, 3 mine), any other status logs the
	 * user out, and a failed request opens the Validation screen.
	 */
	private void ReintentLogin(final int method) throws JSONException {

		JSONObject jsonParams = new JSONObject();
		jsonParams.put(
				"userName",
				Utililities.getUserLogin(getActivity().getApplicationContext())
						.getString("userName"));
		jsonParams.put(
				"userPassword",
				Utililities
						.getUserLogin(getActivity().getApplicationContext())
						.getString("password"));

		String pushDeviceRegistrationID = Utililities
				.getRegistrationId(getActivity().getApplicationContext());

		// With no stored registration ID a handshake is started with the current session ID, but
		// this request still sends the empty ID read above.
		if (pushDeviceRegistrationID.equals("")) {
			Utililities.RegistrationIDHandShake(getActivity()
					.getApplicationContext(), UserInfo.getInstance(
					getActivity().getApplicationContext()).getSessionID());
		}

		jsonParams.put("pushDeviceRegistrationID", pushDeviceRegistrationID);
		Log.i("EventFragment", "SessionExpiredValidation");
		WcfClient.post(getActivity().getApplicationContext(),
				"/SessionExpiredValidation", jsonParams, userInfo,
				new JsonHttpResponseHandler() {
					

					@Override
					public void onSuccess(JSONObject timeline) {
						try {

							int status = timeline.getJSONObject("status")
									.getInt("status");
							if (status == 0) {
								// The user info is refilled from the response before the request
								// is repeated.
								UserInfo.fillUserInfo(getActivity()
										.getApplicationContext(), timeline);
								Log.i("EventFragment", "ReintentLogin");
								try {
									switch (method) {
									case 1:
										GetAllEvents();
										break;
									case 2:
										GetAllEventsByCoords();
										break;
									case 3:
										GetMyEvents();
										break;
									default:
										break;
									}
								} catch (JSONException e) {
									Utililities
											.handleError(
													getActivity()
															.getApplicationContext(),
													"CheckLogin",
													e,
													getResources().getString(
															R.string.ErrorLogin));
								}
								
							} else {

								Utililities.Logout(getActivity(),
										getActivity()
												.getApplicationContext(), true,
										false);
							}
						} catch (JSONException e) {
							Utililities
									.handleError(
											getActivity()
													.getApplicationContext(),
											"SessionExpiredValidation",
											e.getMessage(),
											getResources()
													.getString(
															R.string.ErrorCloseSesion));
						}
					}

					@Override
					public void onFailure(Throwable e, String response) {
						Intent intent = new Intent(getActivity()
								.getApplicationContext(), Validation.class);
						startActivity(intent);
					}
				});
	}

	/**
	 * Appends one page from the response's events array, updates the bar title and the new-events
	 * count, and advances the paging state; e.g. with pageSize 4 and startRowIndex 5, a page of 2
	 * sets lastPage and moves startRowIndex to 7.
	 */
	private void FillListEvent(JSONObject result) throws JSONException {
		int length = result.getJSONArray("events").length();
		int newCount = result.getInt("newCount");
		TextView txtCustomBarTitle = (TextView) getActivity().findViewById(
				R.id.txtCustomBarTitle);
		txtCustomBarTitle.setText(getResources().getString(R.string.events));
		TextView txtCustomBarSubTitle = (TextView) getActivity().findViewById(
				R.id.lblNewEvents);
		txtCustomBarSubTitle.setText((newCount)
				+ getResources().getString(R.string.new_events_upp));

		if (length < pageSize) {
			lastPage = true;
		}

		startRowIndex = startRowIndex + length;

		for (int i = 0; i < length; i++) {
			JSONObject item = result.getJSONArray("events").getJSONObject(i);

			// Each key is required: a missing one throws JSONException to the caller's handler,
			// and events parsed before it, as well as the advanced startRowIndex, remain.
			int eventID = item.getInt("eventID");
			String title = item.getString("title");
			boolean isFinish = item.getBoolean("isFinish");
			boolean isNew = item.getBoolean("isNew");
			String date = item.getString("startDateTime");
			boolean isReadQR = item.getBoolean("isReadQR");
			String description = item.getString("description");
			String image = item.getString("image");
			double latitude = item.getDouble("latitude");
			double longitude = item.getDouble("longitude");
			int userFavoriteEventID = item.getInt("userFavEventID");
			String address = item.getString("address");
			String contact = item.getString("contact");

			listEvents.add(new ListEventDetail(eventID, title, isFinish, isNew,
					date, isReadQR, description, image, latitude, longitude,
					userFavoriteEventID, address, contact));
		}

		if (length != 0) {
			lastEventID = result.getJSONArray("events").getJSONObject(0)
					.getInt("eventID");
		} else {
			// A child count of 1 means only the loading footer is laid out, so an empty list gets
			// the empty row in its place.
			if (mListView.getChildCount() == 1) {
				mListView.removeFooterView(footerView);
				mListView.addFooterView(emptyView);
			}
			// An empty page is the last one; SwitchFilter and the refresh button page again.
			lastPage = true;
		}

		// The loading footer is removed after every page; onScroll and the resets add it back
		// before the next request.
		mListView.removeFooterView(footerView);

		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Marks or unmarks an event as a favorite on the service; a status 0 response is passed to
	 * FillListEvent like a page of events, and status 3 logs in again with retry code 2.
	 */
	private void SetFavoriteEvent(int eventId, Boolean setFav)
			throws JSONException {

		RequestParams params = new RequestParams();
		params.put("eventID", Integer.toString(eventId));
		params.put("setFav", Boolean.toString(setFav));

		WcfClient.get("/SetFavoriteEvent", params, userInfo,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(JSONObject result) {
						try {
							int status = result.getJSONObject("status").getInt(
									"status");
							if (status == 0) {
								FillListEvent(result);
							} else if (status == 3) {
								Utililities.handleError(getActivity()
										.getApplicationContext(),
										"EventFragment.SetFavoriteEvent",
										result.getJSONObject("status")
												.getString("errorMessage"),
										getResources().getString(
												R.string.MsgSessionExpired));
								ReintentLogin(2);
							} else {
								Utililities.handleError(getActivity()
										.getApplicationContext(),
										"EventFragment.SetFavoriteEvent",
										result.getJSONObject("status")
												.getString("errorMessage"),
										getResources().getString(
												R.string.ErrorGetEvents));
							}

						} catch (Exception e) {
							Utililities.handleError(getActivity()
									.getApplicationContext(),
									"EventFragment.SetFavoriteEvent", e,
									getResources().getString(
											R.string.ErrorGetEvents));
						}
					}

					@Override
					public void onFailure(Throwable e, String response) {
						Utililities.handleError(getActivity()
								.getApplicationContext(),
								"EventFragment.GetAllEventsByCoords", e,
								getResources().getString(
										R.string.ErrorGetEvents));
					}

					@Override
					public void onFinish() {
					}
				});
	}
}
