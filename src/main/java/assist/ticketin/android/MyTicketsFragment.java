/*
 * Shows the signed-in user's purchased tickets in a paged list and lets each unrated ticket be
 * rated through a dialog. onResume calls RefreshList, which resets paging and fetches the first
 * page. GetPurchasedTicketsByUser appends the rows it receives, moves startRowIndex forward by
 * that count and sets lastPage when fewer than pageSize rows arrive. The scroll listener fetches
 * the next page near the end of the list while loading is false. SendCalification posts a rating
 * and refreshes the list on success, and a reply with status 3 from either call leads to
 * ReintentLogin, which logs in again with stored credentials.
 */
package assist.ticketin.android;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import assist.ticketin.android.bitmaputils.ImageCache;
import assist.ticketin.android.bitmaputils.Utils;
import assist.ticketin.android.restclient.WcfClient;
import assist.ticketin.android.utils.Utililities;

import com.beardedhen.androidbootstrap.BootstrapEditText;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MyTicketsFragment extends Fragment {

	private View rootView;
	private static final String TAG = "ListHistoryFragment";
	private static ListView mListView;
	/**
	 * Starts true so the scroll listener cannot start a fetch before the first request from
	 * onResume has finished; each request's onFinish sets it back to false.
	 */
	private boolean loading = true;
	private boolean lastPage = false;
	/**
	 * The 1-based first row asked of the server; it grows by the rows received, e.g. 1, then 9
	 * after a full page of 8, then 17.
	 */
	private int startRowIndex = 1;
	/**
	 * Rows asked per request; a reply with fewer rows than this ends paging by setting lastPage.
	 */
	private int pageSize = 8;
	private View footerView;
	private static View emptyView;
	private ListReservationsAdapter mAdapter;
	private int ticketCount = 0;

	private static final String IMAGE_CACHE_DIR = "listhistories";
	private static Context context;
	/**
	 * The adapter is built on this same list in onCreate, so the rows appended by the fetch
	 * handler and the clear in RefreshList are what the adapter shows after notifyDataSetChanged.
	 */
	private static ArrayList<ListItemMyTicket> listReservations;

	UserInfo userInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity().getApplicationContext(); 
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
				getActivity(), IMAGE_CACHE_DIR);
		cacheParams.setMemCacheSizePercent(0.25f);
		userInfo = UserInfo.getInstance(getActivity().getApplicationContext());
		listReservations = new ArrayList<ListItemMyTicket>();
		mAdapter =  new ListReservationsAdapter(getActivity(), R.layout.item_myticket,
				listReservations);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.my_tickets, container, false);

		mListView = (ListView) rootView.findViewById(R.id.ListView_MyTickets);
		footerView = inflater.inflate(R.layout.loading_row, null, false);
		emptyView = inflater.inflate(R.layout.empty_mytickets_row, null, false);

		// The loading footer is attached before setAdapter so it is visible while the first page
		// is being fetched.
		mListView.addFooterView(footerView);
		mListView.setAdapter(mAdapter);

		RelativeLayout btnBackMyticket = (RelativeLayout) rootView
				.findViewById(R.id.btnBackMyticket);
		btnBackMyticket.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});

		// Loads the next page when the list is scrolled to its end
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			int mScrollState;
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				mScrollState = scrollState;
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					if (!Utils.hasHoneycomb()) {

					}
				}

			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Only a touch scroll or fling counts, so the onScroll calls made when rows are
				// laid out or appended do not start a fetch by themselves.
				if (mScrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					if (!lastPage) {
						if (!loading) {				 
							// True once the last row is visible; totalItemCount includes the
							// footer, e.g. 9 items (8 rows plus footer), 5 visible, first visible
							// 4: 9 - 5 = 4 <= 4, so the next page is requested.
							if ((totalItemCount - visibleItemCount) <= (firstVisibleItem)) {
								// Set before the request so further scroll events do not ask for
								// the same startRowIndex twice.
								loading = true;
								mListView.addFooterView(footerView);
								Log.i(TAG, "AddElements");
								AddElements();
							}
						}
					}
				}

			}});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				final ListItemMyTicket selectedTicket = (ListItemMyTicket) parent.getItemAtPosition(position);

				// A nonzero ticketCalification means the ticket already has a rating, so only a
				// toast is shown; a zero value opens the rating dialog.
				if (selectedTicket.getTicketCalification()!= 0)
				{
					Toast.makeText(getActivity().getApplicationContext(),
							getResources().getString(R.string.MsgEventAlreadyRated),
							Toast.LENGTH_SHORT).show();
				}
				else
				{

					final Dialog dialog = new Dialog(getActivity());
					dialog.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
					dialog.setContentView(R.layout.custom_rating_dialog);
					dialog.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_dialog_title);

					Button dialogButton = (Button) dialog.findViewById(R.id.ratingButtonOK);
					dialogButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							RatingBar rBarTicket = (RatingBar) dialog.findViewById(R.id.rating_Bar);
							// A rating of zero counts as no rating and leaves the dialog open.
							if (rBarTicket.getRating() == 0)
							{
								Toast.makeText(getActivity().getApplicationContext(),
										getResources().getString(R.string.MsgMustRate),
										Toast.LENGTH_SHORT).show();
							}
							else
							{                                                                                                
								BootstrapEditText txtRatingComment = (BootstrapEditText) dialog.findViewById(R.id.rating_comment);
								String ratingComment = (String) txtRatingComment.getText().toString();
								try {
									// The button is disabled so a second tap cannot send the
									// rating twice; the dialog closes as soon as the request is
									// started, not when the reply arrives.
									v.setEnabled(false);
									// The float rating is cut to an int, e.g. 3.5 becomes 3.
									SendCalification((int)rBarTicket.getRating(), selectedTicket.getTicketUserID(), ratingComment);
									dialog.dismiss();
								} catch (JSONException e) {

									e.printStackTrace();
								}

							}
						}} );
					dialog.show();
				}
			}

		});
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each time the fragment resumes, the list is rebuilt from the first page.
		RefreshList();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	protected void AddElements() {

		try {
			GetPurchasedTicketsByUser();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void RefreshList() {

		// Paging restarts at row 1 and the empty view is swapped for the loading footer before the
		// first page is requested.
		startRowIndex = 1;
		lastPage = false;
		listReservations.clear();

		mListView.removeFooterView(emptyView);
		mListView.addFooterView(footerView);
		mAdapter.notifyDataSetChanged();
		AddElements();

	}

	/**
	 * Posts the rating, ticketUserID and comment. On status 0 the list is refreshed, so the rated
	 * ticket comes back with a nonzero calification and no longer opens the dialog. On status 3
	 * ReintentLogin runs, and after a new login it fetches the ticket list.
	 */
	private void SendCalification(int calificationEvent,int ticketUserID, String comment) throws JSONException {

		JSONObject jsonParams = new JSONObject();
		jsonParams.put("calificationEvent", calificationEvent);
		jsonParams.put("ticketUserID", ticketUserID);
		jsonParams.put("comment", comment);

		WcfClient.post(getActivity().getApplicationContext(), "/SetCalificationTicket", jsonParams, userInfo,  new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject result) {
				// The screen may be gone by the time the reply comes.
				if (getActivity() == null)
					return;
				try {
					JSONObject jsStatus;
					jsStatus = result.getJSONObject("status");
					int status = jsStatus.getInt("status");

					if (status == 0)
					{
						Toast.makeText(getActivity().getApplicationContext(),
								getResources().getString(R.string.MsgSuccessRate),
								Toast.LENGTH_SHORT).show();
						RefreshList();
					}
					else if (status == 3)
					{
						Utililities.handleError(getActivity().getApplicationContext(), "SetCalificationTicket", result.getJSONObject("status").getString("errorMessage"), getResources().getString(R.string.MsgSessionExpired));
						ReintentLogin();
					}
					else 
					{
						Utililities.handleError(getActivity().getApplicationContext(), "SetCalificationTicket", result.getJSONObject("status").getString("errorMessage"), getResources().getString(R.string.ErrorSetCalificationEvent));
					}			

				} catch (JSONException e) {
					Utililities.handleError(getActivity().getApplicationContext(), "SetCalificationTicket", e.getMessage(), getResources().getString(R.string.ErrorSetCalificationEvent));
				}	
			}

			@Override
			public void onFailure(Throwable e, String response) {
				if (getActivity() == null)
					return;
				Utililities.handleError(getActivity().getApplicationContext(), "SetCalificationTicket", e.getMessage(), getResources().getString(R.string.ErrorSetCalificationEvent));
			}

			@Override
			public void onFinish() {

			}

		});
	}


	/**
	 * Asks for pageSize rows starting at startRowIndex; the values are sent as strings.
	 */
	private void GetPurchasedTicketsByUser() throws JSONException {
		RequestParams params = new RequestParams();
		params.put("startRowIndex", Integer.toString(startRowIndex));
		params.put("pageSize", Integer.toString(pageSize));

		WcfClient.get("/GetPurchasedTicket", params, userInfo, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject result)
			{
				if (getActivity() == null)
					return;
				try
				{
					JSONObject jsStatus = result.getJSONObject("status");
					int status = 0;

					status = jsStatus.getInt("status");
					if (status == 0)
					{	
						int eventTicketsLength = result.getJSONArray("eventTickets").length();
						// For example, 5 rows with pageSize 8 sets lastPage, and the scroll
						// listener stops fetching.
						if (eventTicketsLength < pageSize) 
							lastPage = true;

						// Moved forward by the rows in this reply before they are parsed, e.g. 1 +
						// 8 = 9 for the next request.
						startRowIndex = startRowIndex + eventTicketsLength;
						for (int i = 0; i < eventTicketsLength; i++) 
						{
							JSONObject tickets = result.getJSONArray("eventTickets").getJSONObject(i);
							String eventName = tickets.getString("eventName");
							String ticketType = tickets.getString("ticketTypeName");
							int price = tickets.getInt("ticketPrice");
							int ticketState = tickets.getInt("eventTicketState");
							int ticketUserID = tickets.getInt("ticketUserID");
							int ticketCalification = tickets.getInt("ticketCalification");

							listReservations.add(new ListItemMyTicket(eventName, ticketType, price, ticketState, ticketUserID, ticketCalification));
							// The footer is removed as soon as one row has been appended; later
							// passes find it already removed.
							mListView.removeFooterView(footerView);
							mAdapter.notifyDataSetChanged();
						}

						ticketCount = result.getInt("ticketCount");

						// No rows: the loading footer goes. When the list is empty too, the empty view
						// takes its place, and the click and scroll listeners are detached so nothing
						// can be rated or paged.
						if(eventTicketsLength == 0)
						{
							mListView.removeFooterView(footerView);
							if (listReservations.isEmpty()) {
								mListView.addFooterView(emptyView);
								mListView.setOnItemClickListener(null);
								mListView.setOnScrollListener(null);
							}
						}
					}
					else
					{
						if (status == 3)
						{
							Utililities.handleError(getActivity()
									.getApplicationContext(),
									"ReservationsFragment.GetPurchasedTicket",result.getJSONObject("status").getString("errorMessage"),
									getResources().getString(R.string.MsgSessionExpired));
							// After a successful new login, ReintentLogin asks for the same page
							// again, since startRowIndex is unchanged; the loading footer stays.
							ReintentLogin();
							return;
						}
						else
							Utililities.handleError(getActivity()
									.getApplicationContext(),
									"ReservationsFragment.GetPurchasedTicket",result.getJSONObject("status").getString("errorMessage"),
									getResources().getString(R.string.ErrorGetTickets));

						// Any other nonzero status swaps the loading footer for the empty view and
						// turns off item clicks, even when earlier pages are still shown.
						mListView.removeFooterView(footerView);
						mListView.addFooterView(emptyView);
						mListView.setOnItemClickListener(null);
					}
				}
				catch (Exception e)
				{
					// A malformed reply or row is only reported; the footer and listeners are left
					// as they are.
					Utililities.handleError(getActivity()
							.getApplicationContext(),
							"ReservationsFragment.GetPurchasedTicket", e,
							getResources().getString(R.string.ErrorGetTickets));
				}
			}
			@Override
			public void onFinish()
			{
				// Runs after the reply handlers whatever the outcome, so the scroll listener can
				// fetch again.
				loading = false;
			}
			@Override
			public void onFailure(Throwable e, String response) {
				if (getActivity() == null)
					return;
				Utililities.handleError(getActivity()
						.getApplicationContext(),
						"ReservationsFragment.GetPurchasedTicket", e,
						getResources().getString(R.string.ErrorGetTickets));

				mListView.removeFooterView(footerView);
				mListView.addFooterView(emptyView);
				mListView.setOnItemClickListener(null);
			}
		});
	}

	/**
	 * Builds a login request from the stored user name and password plus the push registration ID.
	 * Status 0 refills UserInfo and repeats the ticket fetch, any other status logs the user out,
	 * and a failed request opens the Validation activity.
	 */
	private void ReintentLogin() throws JSONException 
	{
		final JSONObject jsonParams = new JSONObject();
		jsonParams.put("userName", Utililities.getUserLogin(getActivity().getApplicationContext()).getString("userName").toString());
		jsonParams.put("userPassword", Utililities.getUserLogin(getActivity().getApplicationContext()).getString("password").toString());
		String pushDeviceRegistrationID = Utililities.getRegistrationId(getActivity().getApplicationContext());

		// When no registration ID is stored, a handshake is started, but this request still
		// carries the empty value read above.
		if (pushDeviceRegistrationID.equals(""))
			Utililities.RegistrationIDHandShake(getActivity().getApplicationContext(), UserInfo.getInstance(getActivity().getApplicationContext()).getSessionID());

		jsonParams.put("pushDeviceRegistrationID", pushDeviceRegistrationID);

		Log.i("HistorialFragment", "SessionExpiredValidation");
		WcfClient.post(getActivity().getApplicationContext(), "/SessionExpiredValidation", jsonParams, userInfo, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject timeline) {
				if (getActivity() == null)
					return;
				try {

					JSONObject jsStatus;
					jsStatus = timeline.getJSONObject("status");
					int status = jsStatus.getInt("status");

					if (status == 0)
					{
						UserInfo.fillUserInfo(getActivity().getApplicationContext(), timeline);
						try {
							GetPurchasedTicketsByUser();
						} catch (JSONException e) {
							Utililities.handleError(getActivity().getApplicationContext(), "CheckLogin", e, getResources().getString(R.string.ErrorLogin));
						}
					}
					else
						Utililities.Logout(getActivity(), getActivity().getApplicationContext(), true, false);		


				} catch (JSONException e) {					
					Utililities.handleError(getActivity().getApplicationContext(), "SessionExpiredValidation", e.getMessage(), getResources().getString(R.string.ErrorCloseSesion));
				}					 			

			}

			public void onFailure(Throwable e, String response)
			{
				if (getActivity() == null)
					return;
				Intent intent = new Intent(getActivity().getApplicationContext(), Validation.class);
				startActivity(intent);
			}

		});

	}

	/**
	 * Binds ListItemMyTicket rows to the item layout, reusing recycled views; an item's id is its
	 * position.
	 */
	private class ListReservationsAdapter extends BaseAdapter {

		private Context context;
		private int layoutId;
		private ArrayList<?> items;


		public ListReservationsAdapter(Context context, int layoutId,
				ArrayList<?> items) {
			this.context = context;
			this.items = items;
			this.layoutId = layoutId;
		}

		@Override
		public int getCount() {
			return this.items.size();
		}

		@Override
		public Object getItem(int position) {
			return this.items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup container) {

			View view = convertView;
			// A layout is inflated only when no recycled row is given; every field below is set
			// again on each bind, so no text, colour or click target remains from an earlier
			// ticket.
			if (view == null) {

				final LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(layoutId, null);
			}

			final Object item = items.get(position);
			if (item != null) {

				TextView txtEventNameItem = (TextView) view.findViewById(R.id.txtEventName);

				if (txtEventNameItem != null)
				{
					txtEventNameItem.setText(((ListItemMyTicket)item).getEventName());
				}

				TextView txtItemTicketType = (TextView) view
						.findViewById(R.id.txtTicketType);
				if (txtItemTicketType != null) {
					txtItemTicketType
					.setText(((ListItemMyTicket)item).getTicketType().toUpperCase());
				}
				TextView txtState = (TextView) view
						.findViewById(R.id.txtState);
				if (txtState != null) {

					// Ticket state 2 gets a white row with the unused text in green; every other
					// state gets a grey row with the used text in red.
					if (((ListItemMyTicket)item).getTicketState() == 2)
					{
						RelativeLayout rlItemUnused = (RelativeLayout) view
								.findViewById(R.id.rlItemMyTickets);
						rlItemUnused.setBackgroundColor(getResources().getColor(
								R.color.white));

						txtState.setText(getResources().getString(R.string.unused_upp));

						txtState.setTextColor(getActivity().getResources().getColor(R.color.green));
					}
					else
					{
						RelativeLayout rlItemUsed = (RelativeLayout) view
								.findViewById(R.id.rlItemMyTickets);
						rlItemUsed.setBackgroundColor(getResources().getColor(
								R.color.backgraound_grey));

						txtState.setText(getResources().getString(R.string.used_upp));		

						txtState.setTextColor(getActivity().getResources().getColor(R.color.red));
					}
				}
			
				// Captured per bind, and the button's listener is replaced each time, so a
				// recycled row opens the QR viewer for the ticket it now shows.
				final int ticketUserID = ((ListItemMyTicket)item).getTicketUserID();

				Button btnShowCode = (Button) view.findViewById(R.id.btnShowCode);			
				btnShowCode.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity().getApplicationContext(), QRCodeViewer.class); 
						intent.putExtra("ticketUserID", ticketUserID);
						startActivity(intent);
					}  
				});
			}

			return view;
		}
	}
}
