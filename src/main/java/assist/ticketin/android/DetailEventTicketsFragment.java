/*
 * Shows one event's detail screen: its image, title, date and address, a list of the user's
 * purchased tickets for it, and a row for rating the event. onCreate creates the shared ticket
 * list and adapter, then loadView reads the serialized event from the launching intent and binds
 * the views. Each onResume resets the list with CleanElements, then AddElements sends two async
 * requests: one for the user's rating and ticket count, one for tickets. A response with status 3
 * shows a session message, sends the stored login to /SessionExpiredValidation, and on success
 * repeats the request. While the activity is started, location broadcasts from
 * CurrentLocationService are posted to the server.
 */
package assist.ticketin.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import assist.ticketin.android.bitmaputils.Utils;
import assist.ticketin.android.restclient.WcfClient;
import assist.ticketin.android.utils.Utililities;

import com.beardedhen.androidbootstrap.BootstrapEditText;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DetailEventTicketsFragment extends FragmentActivity {

	/**
	 * Holds the ticket rows; the adapter keeps this same list, so notifyDataSetChanged shows its
	 * changes. CleanElements clears it, and so does every successful ticket response before
	 * refilling it.
	 */
	private static ArrayList<ListItemMyTicket> listReservations;
	private ListReservationsAdapter mAdapterTickets;
	ListView mListViewTickets;
	/**
	 * Session data passed with every WcfClient call in this activity.
	 */
	private static UserInfo userInfo;
	/**
	 * Set from the intent extra in loadView; AddElements and the scroll listener read its ID, so
	 * loadView must run before them.
	 */
	private ListEventDetail EventDetail;
	private ApplicationState appState;
	private RelativeLayout btnBackEvent;
	Activity fa;
	private LinearLayout llCalificar;
	/**
	 * Reset to 0 at the start of GetCalificacionEventUser and filled from that response.
	 */
	private int calificacion;
	private int countTickets;
	private LocalBroadcastManager lbmDetail;
	/**
	 * Last coordinates received from the location service, written by UpdateLastPosition.
	 */
	private double userLatitud = 0.0;
	private double userLongitud = 0.0;
	/**
	 * Loading row, shown while a ticket request is pending; emptyViewTickets takes its place when
	 * there are no tickets or the request fails.
	 */
	private View footerViewTickets;
	private static View emptyViewTickets;
	/**
	 * Paging values sent as strings with each ticket request.
	 */
	private int startRowIndex = 1;
	private int pageSize = 6;
	/**
	 * Set when a response holds fewer rows than pageSize; the scroll listener then stops asking
	 * for more.
	 */
	private boolean lastPage = false;
	/**
	 * Starts true so the scroll listener does nothing until the first ticket request's onFinish
	 * clears it; set true again before each request so only one is pending at a time.
	 */
	private boolean loading = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Applies the downward enter/exit animation; onBackPressed applies the upward pair.
		this.overridePendingTransition(R.anim.down_transition_in,
				R.anim.down_transition_out);
		// The adapter must exist before loadView, which calls setAdapter with it.
		userInfo = UserInfo.getInstance(getApplicationContext());
		appState = (ApplicationState) getApplicationContext();
		lbmDetail = LocalBroadcastManager.getInstance(getApplicationContext());
		listReservations = new ArrayList<ListItemMyTicket>();
		mAdapterTickets = new ListReservationsAdapter(getApplicationContext(),
				R.layout.item_my_ticket_event, listReservations);
		loadView();
		fa = this;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.overridePendingTransition(R.anim.up_transition_in,
				R.anim.up_transition_out);
	}

	@Override
	public void onStart() {
		super.onStart();
		IntentFilter filter = new IntentFilter(
				"assist.ticketin.android.currentlocationservice");
		// Registered here and removed in onStop, so location updates reach this activity only
		// while it is started; the service is started again on every onStart.
		lbmDetail.registerReceiver(UpdateLocationDetail, filter);
		Intent i = new Intent(getApplicationContext(),
				CurrentLocationService.class);
		startService(i);
	}

	@Override
	public void onStop() {
		super.onStop();
		lbmDetail.unregisterReceiver(UpdateLocationDetail);
		// Sets this flag on the application object every time the activity stops.
		appState.setMainFragment(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so coming back from the QR viewer reloads the tickets and the
		// rating.
		CleanElements();
		AddElements();
	}

	/**
	 * Starts two independent requests whose responses can arrive in either order. If loadView
	 * failed to read the event, EventDetail is null and the exception is logged here.
	 */
	protected void AddElements() {
		try {
			GetCalificacionEventUser(EventDetail.getEventID());
			GetPurchasedTicketUserEventByID(EventDetail.getEventID());
		} catch (Exception e) {
			Log.e("AddElements", e.getMessage());
		}
	}

	/**
	 * Builds the whole screen. Also called again after a successful rating, where setContentView
	 * inflates a fresh layout and every view, footer and listener below is recreated.
	 */
	private void loadView() {
		try {
			setContentView(R.layout.detail_event_my_tickets);
			mListViewTickets = (ListView) findViewById(R.id.ListView_MyTickets);
			footerViewTickets = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.loading_row, null, false);
			emptyViewTickets = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.empty_mytickets_row, null, false);
			// The footer is added before setAdapter; older Android versions only accept footers
			// added before the adapter is set.
			mListViewTickets.addFooterView(footerViewTickets);
			mListViewTickets.setAdapter(mAdapterTickets);

			// If the extra is missing, the exception lands in the outer catch and the views after
			// this point stay unbound.
			EventDetail = (ListEventDetail) getIntent().getExtras()
					.getSerializable("EventDetail");
			// Uses the image cached for this event ID if there is one; otherwise it is downloaded
			// below.
			Bitmap bmp = ListEventDetail.getEventImg(
					EventDetail.getEventID(),
					getApplicationContext());
			if (bmp != null) {
				ImageView imgDetailEventWide = (ImageView) findViewById(R.id.imgDetailEventWide);
				imgDetailEventWide.setImageBitmap(bmp);
				AnimationSet animationSet = new AnimationSet(true);
				// Scales from 75% to full size around the view's center over 500 ms while fading
				// from transparent to opaque over 1000 ms; AnimationSet(true) gives both one
				// interpolator.
				ScaleAnimation anima1 = new ScaleAnimation(0.75f, 1.0f, 0.75f,
						1.0f, Animation.RELATIVE_TO_SELF, .5f,
						Animation.RELATIVE_TO_SELF, .5f);
				anima1.setDuration(500);
				AlphaAnimation anima2 = new AlphaAnimation(0.0f, 1.0f);
				anima2.setDuration(1000);
				animationSet.addAnimation(anima1);
				animationSet.addAnimation(anima2);
				imgDetailEventWide.setAnimation(animationSet);
				ProgressBar pbDetailEvent = (ProgressBar) findViewById(R.id.pbDetailEvent);
				// The cached path hides the spinner at once; the download path hides it in
				// onFinish.
				pbDetailEvent.setVisibility(View.INVISIBLE);
			} else {
				WcfClient.getImage(EventDetail.getImage(),
						new BinaryHttpResponseHandler() {

							public void onSuccess(byte[] fileData) {
								ImageView imgDetailEventWide = (ImageView) findViewById(R.id.imgDetailEventWide);
								// decodeByteArray returns null for bytes it cannot decode, and
								// setImageBitmap(null) then leaves the view empty.
								Bitmap bmp = BitmapFactory.decodeByteArray(
										fileData, 0, fileData.length);
								imgDetailEventWide.setImageBitmap(bmp);

								AnimationSet animationSet = new AnimationSet(
										true);
								ScaleAnimation anima1 = new ScaleAnimation(
										0.75f, 1.0f, 0.75f, 1.0f,
										Animation.RELATIVE_TO_SELF, .5f,
										Animation.RELATIVE_TO_SELF, .5f);
								anima1.setDuration(500);
								AlphaAnimation anima2 = new AlphaAnimation(0.0f,
										1.0f);
								anima2.setDuration(1000);
								animationSet.addAnimation(anima1);
								animationSet.addAnimation(anima2);
								imgDetailEventWide.setAnimation(animationSet);
							}

							public void onFailure(Throwable e, String response) {
								Utililities
										.handleError(
												getApplicationContext(),
												"DetailEvent.getImg",
												e,
												getResources().getString(
														R.string.ImgError));
							}

							// Runs after either onSuccess or onFailure, so the spinner is hidden
							// in both cases.
							public void onFinish() {

								((ProgressBar) findViewById(R.id.pbDetailEvent))
										.setVisibility(View.INVISIBLE);
							}

						});
			}

			TextView txtTitleEventDetail = (TextView) findViewById(R.id.txtTitleDetailEvent);
			txtTitleEventDetail.setText(EventDetail.getTitle());
			TextView txtEventDate = (TextView) findViewById(R.id.txtEventDatePay);
			txtEventDate.setText(EventDetail.getStartDateTime());
			TextView txtEventAddress = (TextView) findViewById(R.id.txtDetailEventAddress);
			txtEventAddress.setText(EventDetail.getAddress());

			btnBackEvent = (RelativeLayout) findViewById(R.id.btnBackEvent);
			btnBackEvent.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// finish() does not go through onBackPressed, so this button closes the screen
					// without the upward transition set there.
					finish();
				}
			});
			mListViewTickets.setOnScrollListener(new AbsListView.OnScrollListener() {
				// Tracks the scroll state so onScroll only loads more when the user is scrolling;
				// ListView also calls onScroll on layout and data changes while idle.
				int mScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

				@Override
				public void onScrollStateChanged(final AbsListView view,
						final int scrollState) {
					this.mScrollState = scrollState;
					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING
							&& !Utils.hasHoneycomb()) {
					}

				}

				@Override
				public void onScroll(final AbsListView view,
						final int firstVisibleItem,
						final int visibleItemCount, final int totalItemCount) {
					if (mScrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {

						// load the next page once the end of the list is in view
						if (!lastPage
								&& !loading
								&& firstVisibleItem >= totalItemCount
										- visibleItemCount) {
							// Example: first visible 3, 4 visible, 7 total gives 3 >= 7 - 4, so a
							// request starts. The total includes the footer row while it is
							// attached.
							loading = true;
							mListViewTickets.addFooterView(footerViewTickets);
							try {
								
								GetPurchasedTicketUserEventByID(EventDetail.getEventID());
							} catch (Exception e) {
								Log.e("GetTickets", e.getMessage());
							}
						}
					}

				}
			});

		} catch (Exception e) {
			Log.e("loadView", e.getMessage());
		}
	}

	/**
	 * Puts the list back to its first request: row index 1, not last page, no rows, and the
	 * loading row in place of the empty row. pageSize is not reset here.
	 */
	private void CleanElements() {
		try {
			startRowIndex = 1;
			lastPage = false;
			listReservations.clear();
			// removeFooterView returns false when the view is not attached, so this is harmless on
			// the first resume.
			mListViewTickets.removeFooterView(emptyViewTickets);
			mListViewTickets.addFooterView(footerViewTickets);
			mAdapterTickets.notifyDataSetChanged();

		} catch (Exception e) {
			Log.e("CleanElements", e.getMessage());
		}
	}

	/**
	 * Requests one page of the user's tickets for the event using the current startRowIndex and
	 * pageSize. The response is handled on the main thread, which updates the list and footers.
	 */
	private void GetPurchasedTicketUserEventByID(int eventID) throws JSONException {
		RequestParams params = new RequestParams();
		params.put("EventID", Integer.toString(eventID));
		params.put("startRowIndex", Integer.toString(startRowIndex));
		params.put("pageSize", Integer.toString(pageSize));
		WcfClient.get("/GetPurchasedTicketEvent", params, userInfo,
				new JsonHttpResponseHandler() {
					public void onSuccess(JSONObject result) {
						try {
							int status = result.getJSONObject("status").getInt(
									"status");

							if (status == 0) {
								String eventName;
								String ticketType;
								int price;
								int ticketState;
								int ticketUserID;
								int ticketCalification;
								// Cleared before the loop, so after each response the list holds
								// only that response's rows.
								listReservations.clear();

								int length = result.getJSONArray("eventTickets")
										.length();

								// Example: with pageSize 6, a response of 4 rows sets lastPage,
								// and the scroll listener stops requesting.
								if (length < pageSize) {
									lastPage = true;
								}
								// pageSize grows by the rows received: after a full page of 6 the
								// next request sends pageSize 12, and the short-page test above
								// then compares against 12.
								pageSize += length;

								for (int i = 0; i < length; i++) {
									JSONObject item = result.getJSONArray(
											"eventTickets").getJSONObject(i);

									eventName = item.getString("eventName");
									ticketType = item
											.getString("ticketTypeName");
									price = item.getInt("ticketPrice");
									ticketState = item.getInt("eventTicketState");
									ticketUserID = item.getInt("ticketUserID");
									ticketCalification = item.getInt("ticketCalification");
									listReservations.add(new ListItemMyTicket(
											eventName, ticketType, price,
											ticketState, ticketUserID, ticketCalification));
									// Runs on every row; after the first removal the call does
									// nothing.
									mListViewTickets.removeFooterView(footerViewTickets);
									mAdapterTickets.notifyDataSetChanged();
								}
								// With no rows, the empty row replaces the loading row and the
								// scroll listener is detached, so no further pages are requested
								// until loadView sets a new one.
								if (length == 0) {

									mListViewTickets.removeFooterView(footerViewTickets);
									mListViewTickets.addFooterView(emptyViewTickets);
									mListViewTickets.setOnItemClickListener(null);
									mListViewTickets.setOnScrollListener(null);
								}
							} else {
								// ReintentLogin validates the session again and, if that succeeds,
								// calls this method again with the same event ID.
								if (status == 3) {
									Utililities.handleError(
											getApplicationContext(),
											"ReservationsFragment.GetPurchasedTicket",
											result.getJSONObject("status")
													.getString("errorMessage"),
											getResources().getString(
													R.string.MsgSessionExpired));
									ReintentLogin(eventID);
								} else {
									Utililities.handleError(
											getApplicationContext(),
											"ReservationsFragment.GetPurchasedTicket",
											result.getJSONObject("status")
													.getString("errorMessage"),
											getResources().getString(
													R.string.ErrorGetTickets));
								}
								// Any status other than 0 ends with the empty row, after the
								// matching message has been shown.
								mListViewTickets.removeFooterView(footerViewTickets);
								mListViewTickets.addFooterView(emptyViewTickets);
								mListViewTickets.setOnItemClickListener(null);

							}
						} catch (Exception e) {
							// Covers a missing key or wrong type in the JSON, reported with the
							// generic ticket error.
							Utililities.handleError(
									getApplicationContext(),
									"ReservationsFragment.GetPurchasedTicket",
									e,
									getResources().getString(
											R.string.ErrorGetTickets));
						}
					}

					public void onFailure(Throwable e, String response) {
						Utililities
								.handleError(
										getApplicationContext(),
										"ReservationsFragment.GetPurchasedTicket",
										e,
										getResources().getString(
												R.string.ErrorGetTickets));
						mListViewTickets.removeFooterView(footerViewTickets);
						mListViewTickets.addFooterView(emptyViewTickets);
						mListViewTickets.setOnItemClickListener(null);
					}
					
					// Runs after success or failure and clears the guard, so scrolling can start
					// the next request.
					public void onFinish(){
						loading = false;
					}

				});
	}

	/**
	 * Shows items from the list it was given, which is listReservations; an item's ID is its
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
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// Inflates only when there is no view to recycle. Every field below is set on each
			// bind, so a recycled row does not keep the previous ticket's colors or text.
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(layoutId, null);
			}

			Object item = items.get(position);

			if (item != null) {
				TextView txtItemTicketType = (TextView) convertView
						.findViewById(R.id.txtTicketType);
				if (txtItemTicketType != null) {
					txtItemTicketType.setText(((ListItemMyTicket) item)
							.getTicketType().toUpperCase());

				}
				TextView txtState = (TextView) convertView
						.findViewById(R.id.txtState);
				if (txtState != null) {
					// State 2 is shown as unused, with green text on white; any other state is
					// shown as used, with red text on grey.
					if (((ListItemMyTicket) item).getTicketState() == 2) {

						RelativeLayout rlItemUnused = (RelativeLayout) convertView
								.findViewById(R.id.rlItemMyTickets);
						rlItemUnused.setBackgroundColor(getResources()
								.getColor(R.color.white));
						txtState.setText(getResources().getString(
								R.string.unused_upp));
						txtState.setTextColor(getResources().getColor(
								R.color.green));

					} else {

						RelativeLayout rlItemUsed = (RelativeLayout) convertView
								.findViewById(R.id.rlItemMyTickets);
						rlItemUsed.setBackgroundColor(getResources().getColor(
								R.color.backgraound_grey));
						txtState.setText(getResources().getString(
								R.string.used_upp));
						txtState.setTextColor(getResources().getColor(
								R.color.red));

					}
				}
				// Captured as final for the click listener. The listener is replaced on each bind,
				// so a recycled row opens the QR code for the ticket it now shows.
				final int ticketUserID = ((ListItemMyTicket) item)
						.getTicketUserID();
				final Button btnShowCode = (Button) convertView.findViewById(R.id.btnShowCode);
				btnShowCode.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getApplicationContext(),
								QRCodeViewer.class);
						intent.putExtra("ticketUserID", ticketUserID);
						startActivity(intent);
					}
				});
			}
			return convertView;
		}
	}

	/**
	 * Receives the broadcasts registered for in onStart; a missing "Location" extra is ignored.
	 */
	BroadcastReceiver UpdateLocationDetail = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("DetailEventFragment", "onReceive");

			Location loc = intent.getExtras().getParcelable("Location");
			if (loc != null) {
				try {
					UpdateLastPosition(loc.getLatitude(),
							loc.getLongitude());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Keeps the coordinates in fields and posts them to the server. The status in the response is
	 * read but not acted on, and failures are ignored.
	 */
	private void UpdateLastPosition(double lat, double lng)
			throws JSONException {
		JSONObject jsonParams = new JSONObject();
		jsonParams.put("lat", lat);
		jsonParams.put("lng", lng);
		userLatitud = lat;
		userLongitud = lng;
		WcfClient.post(getApplicationContext(), "/UpdateLastPosition",
				jsonParams, userInfo, new JsonHttpResponseHandler() {

					public void onSuccess(JSONObject timeline) {
						try {
							timeline.getJSONObject("status").getInt("status");
						} catch (JSONException e) {

						}
					}

					public void onFailure(Throwable e, String response) {

					}
				});
	}

	/**
	 * Fetches how many tickets the user has for the event and the rating already given. The rating
	 * row is visible only when the count is above 0, and it opens the rating dialog only when no
	 * rating exists yet.
	 */
	private void GetCalificacionEventUser(final int eventID)
			throws JSONException {
		countTickets = 0;
		calificacion = 0;
		RequestParams params = new RequestParams();
		params.put("eventID", Integer.toString(eventID));

		WcfClient.get("/GetCalificacionEventUser", params, userInfo,
				new JsonHttpResponseHandler() {

					public void onSuccess(JSONObject result) {
						try {
							int status = result.getJSONObject("status").getInt(
									"status");
							if (status == 0) {
								llCalificar = (LinearLayout) findViewById(R.id.llCalificar);
								countTickets = result.getInt("ticketCount");
								calificacion = result.getInt("calificacion");
								if (countTickets > 0) {
									llCalificar.setVisibility(View.VISIBLE);
									final RatingBar rBarItemTicket = (RatingBar) findViewById(R.id.ratingItemTicket);
									// A stored rating is only displayed. After SendCalification
									// succeeds, loadView inflates a new layout, so the click
									// listener set in the other branch is not kept on the rebuilt
									// row.
									if (calificacion != 0)
										rBarItemTicket.setRating(calificacion);
									else {
										rBarItemTicket.setRating(0);
										llCalificar.setOnClickListener(new View.OnClickListener() {
									         @Override
									         public void onClick(View v) {
									             final Dialog dialog = new Dialog(DetailEventTicketsFragment.this);
									             // requestWindowFeature must be called before
									             // setContentView, and setFeatureInt after it; in any
									             // other order the custom title is not applied.
									             dialog.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
									             dialog.setContentView(R.layout.custom_rating_dialog);
									             dialog.getWindow().setFeatureInt( Window.FEATURE_CUSTOM_TITLE, R.layout.custom_dialog_title);
									             final Button dialogButton = (Button) dialog.findViewById(R.id.ratingButtonOK);
									             dialogButton.setOnClickListener(new View.OnClickListener() {
									                 @Override
									                 public void onClick(View v) {
									                	 final RatingBar rBarTicket = (RatingBar) dialog.findViewById(R.id.rating_Bar);
									                	 // A rating of zero stars is refused with a toast and
									                	 // the dialog stays open.
									                	 if(rBarTicket.getRating() == 0){
									                		 Toast toast= Toast.makeText(DetailEventTicketsFragment.this, getResources().getString(R.string.MsgMustRate), Toast.LENGTH_SHORT);
									                		 toast.show();
									                	 } else {
									                		 
									                		 final BootstrapEditText txtRatingComment = (BootstrapEditText) dialog.findViewById(R.id.rating_comment);
										                	 String ratingComment =  txtRatingComment.getText().toString();
										                	 try {
										                		 // The button is disabled before the request is sent
										                		 // so a second tap cannot submit twice; the dialog
										                		 // closes as soon as the request is sent, before any
										                		 // reply.
										                		 dialogButton.setEnabled(false);
																// The float rating is cut down to an int, so 3.5
																// would be sent as 3.
																SendCalification((int) rBarTicket.getRating(),eventID, ratingComment);
																dialog.dismiss();
															} catch (JSONException e) {
																e.printStackTrace();
															}
									                	 }
									                 }
									             });
									             dialog.show();
									        }
									    });
									}

								} else {
									// INVISIBLE hides the row but still reserves its space in the
									// layout.
									llCalificar.setVisibility(View.INVISIBLE);
								}

							} else if (status == 3) {
								Utililities.handleError(
										getApplicationContext(),
										"DetailEventFragment",
										result.getJSONObject("status")
												.getString("errorMessage"),
										getResources().getString(
												R.string.MsgSessionExpired));
								// After a successful session check this request is sent again; the
								// ticket request is not repeated from here.
								ReintentGetCalificacionEventUserLogin(eventID);
							} else {
								Utililities.handleError(
										getApplicationContext(),
										"DetailEventFragment",
										result.getJSONObject("status")
												.getString("errorMessage"),
										getResources().getString(
												R.string.count_tickets_error));
							}
						} catch (Exception e) {
							Utililities.handleError(getApplicationContext(),
									"DetailEventFragment", e,
									getResources().getString(
											R.string.count_tickets_error));

						}
					}

					public void onFailure(Throwable e, String response) {
						Utililities.handleError(getApplicationContext(),
								"DetailEventFragment", e, getResources()
										.getString(R.string.count_tickets_error));
					}
					
					public void onFinish(){
						
					}

				});
	}

	/**
	 * Posts the stored user name, password and push registration ID to /SessionExpiredValidation.
	 * Status 0 refreshes UserInfo from the reply and runs GetCalificacionEventUser again; any
	 * other status logs out; a network failure opens the Validation screen.
	 */
	private void ReintentGetCalificacionEventUserLogin(final int eventID) throws JSONException {

		JSONObject jsonParams = new JSONObject();
		jsonParams.put(
				"userName",
				Utililities.getUserLogin(getApplicationContext()).getString("userName"));
		jsonParams.put(
				"userPassword",
				Utililities.getUserLogin(getApplicationContext()).getString(
						"password"));
		String pushDeviceRegistrationID = Utililities
				.getRegistrationId(getApplicationContext());
		// The handshake is only started here, not waited for; the request below sends the value
		// already read above.
		if (pushDeviceRegistrationID.equals("")) {

			Utililities.RegistrationIDHandShake(
					getApplicationContext(),
					UserInfo.getInstance(getApplicationContext())
							.getSessionID());

		}
		jsonParams.put("pushDeviceRegistrationID",
				pushDeviceRegistrationID);
		Log.i("HistorialFragment", "SessionExpiredValidation");
		WcfClient.post(getApplicationContext(), "/SessionExpiredValidation", jsonParams,
				userInfo,new JsonHttpResponseHandler() {

					public void onSuccess(JSONObject timeline) {
						try {
							int status = timeline.getJSONObject("status")
									.getInt("status");
					
							if (status == 0){
								UserInfo.fillUserInfo(getApplicationContext(),
										timeline);
								
								try {	
									GetCalificacionEventUser(eventID);
								} catch (JSONException e) {
									Utililities
											.handleError(
													getApplicationContext(),
													"CheckLogin",
													e,
													getResources()
															.getString(
																	R.string.ErrorLogin));
								}

							}
							else {
								Utililities.Logout(getApplicationContext(), getApplicationContext(), true, false);
							}

						} catch (JSONException e) {
							Utililities.handleError(getApplicationContext(),
									"SessionExpiredValidation", e.getMessage(),
									getResources().getString(
											R.string.ErrorCloseSesion));
						}
					}

					public void onFailure(Throwable e, String response) {
						Intent intent = new Intent(getApplicationContext(),
								Validation.class);
						startActivity(intent);
					}

				});
	}

	/**
	 * Same session check as ReintentGetCalificacionEventUserLogin, but a successful check repeats
	 * the ticket request. SendCalification also calls it, so a rating refused with status 3 leads
	 * to a ticket reload, not a second rating attempt.
	 */
	private void ReintentLogin(final int eventID)
			throws JSONException {

		JSONObject jsonParams = new JSONObject();
		jsonParams.put(
				"userName",
				Utililities.getUserLogin(getApplicationContext()).getString(
						"userName"));
		jsonParams.put(
				"userPassword",
				Utililities.getUserLogin(getApplicationContext()).getString(
						"password"));
		String pushDeviceRegistrationID = Utililities
				.getRegistrationId(getApplicationContext());
		if (pushDeviceRegistrationID.equals("")) {

			Utililities.RegistrationIDHandShake(
					getApplicationContext(),
					UserInfo.getInstance(getApplicationContext())
							.getSessionID());

		}
		jsonParams.put("pushDeviceRegistrationID",
				pushDeviceRegistrationID);
		Log.i("HistorialFragment", "SessionExpiredValidation");
		WcfClient.post(getApplicationContext(), "/SessionExpiredValidation",
				jsonParams, userInfo,
				new JsonHttpResponseHandler() {
					public void onSuccess(JSONObject timeline) {
						try {
							int status = timeline.getJSONObject("status")
									.getInt("status");

							if (status == 0) {
								UserInfo.fillUserInfo(getApplicationContext(),
										timeline);
								try {
									GetPurchasedTicketUserEventByID(eventID);

								} catch (JSONException e) {
									Utililities
											.handleError(
													getApplicationContext(),
													"CheckLogin",
													e,
													getResources()
															.getString(
																	R.string.ErrorLogin));
								}

							} else {
								Utililities.Logout(getApplicationContext(),
										getApplicationContext(), true, false);
							}

						} catch (JSONException e) {
							Utililities.handleError(getApplicationContext(),
									"SessionExpiredValidation", e.getMessage(),
									getResources().getString(
											R.string.ErrorCloseSesion));
						}
					}

					public void onFailure(Throwable e, String response) {
						Intent intent = new Intent(getApplicationContext(),
								Validation.class);
						startActivity(intent);
					}

				});
	}

	/**
	 * Posts the rating, the event ID and the comment. On status 0 it rebuilds the screen: loadView
	 * comes first so that CleanElements and AddElements act on the new ListView and footers.
	 */
	private void SendCalification(final int calificationEvent, final int eventID, String ratingComment) throws JSONException {

		JSONObject jsonParams = new JSONObject();
		jsonParams.put("calificationEvent",calificationEvent);
		jsonParams.put("eventID",eventID);
		jsonParams.put("comment",ratingComment);

		WcfClient.post(getApplicationContext(), "/SetCalificationEvent",
				jsonParams,userInfo, new JsonHttpResponseHandler() {

					public void onSuccess(JSONObject result) {
						try {
							int status = result.getJSONObject("status").getInt("status");

							if (status == 0) {
								Toast toast= Toast.makeText(getApplicationContext(), getResources().getString(R.string.MsgSuccessRate), Toast.LENGTH_SHORT);
								toast.show();
								loadView();
								CleanElements();
								AddElements();
								
							} else if (status == 3) {
								Utililities.handleError(getApplicationContext(), "SetCalification",result.getJSONObject("status").getString("errorMessage"),getResources().getString(R.string.MsgSessionExpired));
								// Repeats the ticket request after the session check; the rating
								// itself is not sent again.
								ReintentLogin(eventID);
							} else {
								Utililities.handleError(getApplicationContext(), "SetCalification",result.getJSONObject("status").getString("errorMessage"), getResources().getString(R.string.ErrorSetCalificationEvent));
							}
						} catch (JSONException e) {
							Utililities.handleError(getApplicationContext(), "SetCalification",e.getMessage(), getResources().getString(R.string.ErrorSetCalificationEvent));
						}
					}

					public void onFailure(Throwable e, String response) {
						Utililities.handleError(getApplicationContext(), "SetCalification",e.getMessage(), getResources().getString(R.string.ErrorSetCalificationEvent));
					}
					
					public void onFinish(){
						
					}
				});
	}

}
