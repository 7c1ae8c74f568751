/*
 * Shows one event's details and lets the user mark it as a favorite, share it and buy tickets.
 * loadView reads a serialized ListEventDetail from the launching intent, fills the layout and
 * starts the server calls made through WcfClient. The callbacks of those calls later update fields
 * such as lstEventTickets, eventIsFavorite and the share texts. Each server reply carries a status
 * object: 0 means success, and 3 means an expired session, which leads to a silent re-login
 * through SessionExpiredValidation followed by a retry. Purchases from the ticket dialogs open
 * VPosWebView, or MainActivity for user type 6 on the single-ticket path. Between onStart and
 * onStop, location broadcasts from CurrentLocationService are forwarded to the server.
 */
package assist.ticketin.android;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.ShareActionProvider;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import assist.ticketin.android.restclient.WcfClient;
import assist.ticketin.android.utils.Utililities;

import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is itself the item click listener for the list inside the ticket dialog, which
 * showEventTicketsDialog registers. A tap opens the quantity dialog for that ticket type.
 */
public class DetailEventFragment extends FragmentActivity implements AdapterView.OnItemClickListener {
private int calificacion;
/**
 * Last coordinates received from the location broadcast, written by UpdateLastPosition.
 */
private double userLatitud = 0;
private double userLongitud = 0;
/**
 * Request code matched in onActivityResult. It starts at 0 and becomes 1 after the first matching
 * result.
 */
private int existingQR = 0;
private boolean canPresentShareDialog;
private TextView greeting;
private Button postStatusUpdateButton;
TextView txtTotal;
/**
 * Ticket types the user can buy. GetEventTicketByEvent rebuilds it, and so does a status 1 reply
 * to BuyTicketsEventList; both paths drop entries whose available count is 0. The constructor
 * creates it, so it exists before any response arrives.
 */
private ArrayList<EventTicket> lstEventTickets;
/**
 * Event shown by this screen, read from the "EventDetail" extra in loadView. Its ID keys the
 * ticket, favorite and count requests made here.
 */
private ListEventDetail EventDetail;
private Button btnBuyTickets;
private RelativeLayout btnBackEvent;
private ImageView btnSetFavorite;
private ImageView shareImg;
/**
 * Mirrors the server's favorite state. loadView seeds it from getUserFavoriteEventID(), and it
 * changes only after SetFavoriteEvent gets status 0, so the favorite click handler sends the
 * opposite of this value.
 */
private boolean eventIsFavorite;
private ShareActionProvider mShareActionProvider;
/**
 * Static, so it is shared by every instance. onCreate refreshes it from UserInfo.getInstance, and
 * every WcfClient call here passes it along.
 */
private static UserInfo userInfo;
private ApplicationState appState;
/**
 * Set true by a status 0 reply to BuyTicketsEventList and false by status 1. The buy button in
 * showEventTicketsDialog dismisses its dialog only when this is true at the moment of the click.
 */
private boolean rta = false;

/**
 * Adapter of the ticket dialog, created in showEventTicketsDialog. A status 1 purchase reply
 * reloads it, and that path is reached only from that dialog.
 */
ListEventTicketsAdapter mAdapter;
/**
 * Called by the adapter when a ticket count changes, so the list field and the displayed total
 * follow the adapter.
 */
OnTicketUpdateListener ticketUpdateListener;
private LinearLayout llCalificar;
/**
 * Inflated view reused by createShareDialog and showEventTicketsDialog; each call replaces it.
 */
View mView;
ListView mListView;
/**
 * Number of the user's tickets for this event, as reported by GetCountTicketUser. A value above 0
 * switches the share prefix.
 */
private int countTickets;
/**
 * The share message is sharedText + event title + sharedText1. HasBoughtTickets picks which prefix
 * string is used.
 */
private String sharedText = "";
private String sharedText1 = "";
private View rootView;
/**
 * Bundle key under which onSaveInstanceState stores the pending action's name.
 */
private final String PENDING_ACTION_BUNDLE_KEY = "assist.ticketin.android:PendingAction";
private static final String PERMISSION = "publish_actions";
/**
 * Pending share action. handlePendingAction reads it and resets it.
 */
private PendingAction pendingAction = PendingAction.NONE;
private LocalBroadcastManager lbmDetail;
private enum PendingAction {
    NONE,
    POST_PHOTO,
    POST_STATUS_UPDATE
}
private TextView txtTitle;
 /**
  * Share dialog. It stays null until createShareDialog runs.
  */
 Dialog mDialog;
 /**
  * Reference to this activity. Response callbacks use it to finish the screen; it is assigned at
  * the end of onCreate.
  */
 Activity fa;

	/**
	 * Creates the ticket list before onCreate, so response handlers can clear and refill it
	 * without a null check.
	 */
	public DetailEventFragment(){
		lstEventTickets = new ArrayList<EventTicket>();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);


        // Entering slides in with the down transitions, and onBackPressed plays the matching up
        // transitions when leaving.
        overridePendingTransition(R.anim.down_transition_in, R.anim.down_transition_out);
		// userInfo, appState and lbmDetail must be set before loadView, which checks
		// appState.isLogged() and starts server calls that pass userInfo. They must also be set
		// before onStart registers the receiver through lbmDetail.
		userInfo = UserInfo.getInstance(getApplicationContext());
		appState = ((ApplicationState) getApplicationContext());
        lbmDetail = LocalBroadcastManager.getInstance(getApplicationContext());
        // Default share wording. HasBoughtTickets may later replace the prefix.
        sharedText = getResources().getString(R.string.shared_text_0);
        sharedText1 = getResources().getString(R.string.shared_text_1);
		loadView();
        // fa is read only inside response callbacks, which run after onCreate has returned.
        fa = this;
	}

	@Override
    public void onBackPressed(){
        super.onBackPressed();
        // Called after super.onBackPressed, so the exit animation applies to the finishing
        // activity.
        overridePendingTransition(R.anim.up_transition_in,R.anim.up_transition_out);
    }

    private void handlePendingAction() {
        // Takes the current action and clears the field before acting, so a later call does not
        // handle the same action again.
        PendingAction previouslyPendingAction = pendingAction;
        pendingAction = PendingAction.NONE;

        switch (previouslyPendingAction) {
            default:
                break;
        }
    }

    /**
     * Shares like the Twitter and WhatsApp rows, through the first Facebook app installed.
     */
    private void onClickPostStatusUpdate() {
        // Tries the packages in this order and sends to the first one installed. The return stops
        // the loop, so at most one share intent is started.
        for (String app : new String[] {"com.facebook.katana", "com.facebook.lite", "com.facebook.orca", "com.facebook.android", "com.example.facebook"}) {
            if (appInstalledOrNot(app)) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, sharedText + txtTitle.getText() + sharedText1);
                sendIntent.setType("text/plain");
                sendIntent.setPackage(app);
                startActivity(sendIntent);
                return;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the action as its enum name string.
        outState.putString(PENDING_ACTION_BUNDLE_KEY, pendingAction.name());
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	    // Reloads only when the request code equals existingQR and the result code is 1. Example:
	    // with existingQR at 0, a result of (0, 1) reloads and sets existingQR to 1, after which
	    // only (1, 1) matches.
	    if (requestCode == this.existingQR && resultCode == 1){
	        existingQR = resultCode;
	        // loadView calls setContentView again and restarts the image, favorite and ticket
	        // requests.
	        loadView();
	    }
	}

    /**
     * Builds a dialog from share_menu with a Facebook, a Twitter and a WhatsApp row. Each row
     * sends sharedText + event title + sharedText1 as plain text straight to that app's package,
     * or shows a toast asking the user to install it.
     */
    public void createShareDialog() {
        mView = getLayoutInflater().inflate(R.layout.share_menu,null);
        if (mView!=null) {
            mDialog = new Dialog(this);
            mDialog.setTitle(getResources().getString(R.string.share_in));

            mDialog.setContentView(mView);
            RelativeLayout rltFace = (RelativeLayout) mView.findViewById(R.id.rltFace);
            rltFace.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean installed  = false;
                    // Checks the same five Facebook packages that onClickPostStatusUpdate tries,
                    // in a different order. This check only decides between sharing and showing
                    // the install toast.
                    if (appInstalledOrNot("com.facebook.orca")
                            || appInstalledOrNot("com.facebook.katana")
                            || appInstalledOrNot("com.example.facebook")
                            || appInstalledOrNot("com.facebook.android")
                            || appInstalledOrNot("com.facebook.lite"))
                        installed = true;
                    else
                        installed = false;
                    if(installed)
                    {
                        onClickPostStatusUpdate();
                    }else{
                        // None of the Facebook packages is present, so only the install hint is
                        // shown.
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.install_facebook), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            RelativeLayout rltTweet = (RelativeLayout) mView.findViewById(R.id.rltTweet);
            rltTweet.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The share goes only to this exact package name.
                    boolean installed = appInstalledOrNot("com.twitter.android");

                    if (installed) {
                        // An ACTION_SEND intent with setPackage skips the chooser and goes only to
                        // the named app.
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, sharedText + txtTitle.getText()+ sharedText1);
                        sendIntent.setType("text/plain");
                        sendIntent.setPackage("com.twitter.android");
                        startActivity(sendIntent);
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.install_twitter), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            RelativeLayout rltWsap = (RelativeLayout) mView.findViewById(R.id.rltWsap);
            rltWsap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same pattern as the Twitter row, for the WhatsApp package.
                    boolean  installed = appInstalledOrNot("com.whatsapp");

                    if (installed) {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT,sharedText + txtTitle.getText()+ sharedText1);
                        sendIntent.setType("text/plain");
                        sendIntent.setPackage("com.whatsapp");
                        startActivity(sendIntent);
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.install_whatsapp), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                }

            });

            mDialog.show();

        }
    }

    /**
     * Returns whether a package with this name is installed. getPackageInfo throws
     * NameNotFoundException for an unknown name, and that exception maps to false.
     */
    private boolean appInstalledOrNot(String uri) {
        PackageManager packageManager = getPackageManager();
        boolean app_installed = false;
        try {
            packageManager.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed ;
    }
    @Override
	public void onStart() {

	    super.onStart();
        // Receives local broadcasts with this action. onStop unregisters the same receiver, so
        // registration and removal stay paired for each start/stop cycle.
        IntentFilter filter = new IntentFilter("assist.ticketin.android.currentlocationservice");
        lbmDetail.registerReceiver(UpdateLocationDetail, filter);
        Intent i = new Intent(getApplicationContext(), CurrentLocationService.class);
        // Starts the location service on every onStart. Updates come back through
        // UpdateLocationDetail.
        startService(i);
	}

	@Override
	public void onStop() {
        super.onStop();
        // Matches the registration in onStart, so no location posts are sent while the screen is
        // stopped.
        lbmDetail.unregisterReceiver(UpdateLocationDetail);
	    // Sets the app-state flag back to true. BuyTicketsEventList sets the same flag to false
	    // before opening the payment screen.
	    appState.setMainFragment(true);
    }

	private void loadView(){
		try {
			// Inflating again resets every view, so all texts and listeners below are set anew on
			// each call.
			setContentView(R.layout.detail_event);
			//Obtener la información del evento.
			EventDetail = (ListEventDetail) getIntent().getExtras().getSerializable("EventDetail");

            // Uses the cached bitmap for this event ID when one exists. Otherwise the image is
            // downloaded from EventDetail.getImage().
            Bitmap bmp = ListEventDetail.getEventImg(EventDetail.getEventID(),getApplicationContext());
            if (bmp!=null){
                ImageView imgDetailEventWide = (ImageView)findViewById(R.id.imgDetailEventWide);
                imgDetailEventWide.setImageBitmap(bmp);
                // The image grows from 75% to full size around its centre over 500 ms while fading
                // in over 1000 ms. Passing true makes both animations share one interpolator.
                AnimationSet animationSet = new AnimationSet(true);
                ScaleAnimation anima1 = new ScaleAnimation(
                        0.75f, 1f, 0.75f, 1f, //Start and end values for the X and Y axes
                        Animation.RELATIVE_TO_SELF, 0.5f, //Pivot point of X scaling
                        Animation.RELATIVE_TO_SELF, 0.5f); //Pivot point of Y scaling
                anima1.setDuration(500); //in ms

                AlphaAnimation anima2 = new AlphaAnimation(0, 1);
                anima2.setDuration(1000);
                animationSet.addAnimation(anima1);
                animationSet.addAnimation(anima2);
                imgDetailEventWide.setAnimation(animationSet);
                ProgressBar pbDetailEvent = (ProgressBar) findViewById(R.id.pbDetailEvent);
                // With a cached image there is no download, so the progress bar is hidden right
                // away.
                pbDetailEvent.setVisibility(View.INVISIBLE);
            }else {
                WcfClient.getImage(EventDetail.getImage(), new BinaryHttpResponseHandler() {
                    @Override
                    public void onSuccess(byte[] fileData) {
                        ImageView imgDetailEventWide = (ImageView) findViewById(R.id.imgDetailEventWide);
                        // decodeByteArray returns null when the bytes are not a decodable image,
                        // and setImageBitmap(null) then leaves the view empty.
                        Bitmap bmp = BitmapFactory.decodeByteArray(fileData, 0, fileData.length);
                        imgDetailEventWide.setImageBitmap(bmp);
                        AnimationSet animationSet = new AnimationSet(true);
                        ScaleAnimation anima1 = new ScaleAnimation(
                                0.75f, 1f, 0.75f, 1f, //Start and end values for the X and Y axes
                                Animation.RELATIVE_TO_SELF, 0.5f, //Pivot point of X scaling
                                Animation.RELATIVE_TO_SELF, 0.5f); //Pivot point of Y scaling
                        anima1.setDuration(500); //in ms

                        AlphaAnimation anima2 = new AlphaAnimation(0, 1);
                        anima2.setDuration(1000);
                        animationSet.addAnimation(anima1);
                        animationSet.addAnimation(anima2);
                        imgDetailEventWide.setAnimation(animationSet);
                    }

                    @Override
                    public void onFailure(Throwable e, String response) {
                        // A failed download is reported through handleError with the ImgError
                        // message, and the image view stays empty.
                        Utililities.handleError(getApplicationContext(), "DetailEvent.getImg", e, getResources().getString(R.string.ImgError));
                    }

                    @Override
                    public void onFinish() {
                        // onFinish runs after both success and failure, so the spinner is hidden
                        // either way.
                        ProgressBar pbDetailEvent = (ProgressBar) findViewById(R.id.pbDetailEvent);
                        pbDetailEvent.setVisibility(View.INVISIBLE);
                    }

                });
            }

			txtTitle = (TextView) findViewById(R.id.lblTitleEvent);
			// txtTitle is kept in a field because every share message reads its text.
			txtTitle.setText(EventDetail.getTitle());

			TextView txtTitleEventDetail = (TextView)findViewById(R.id.txtTitleDetailEvent);
			txtTitleEventDetail.setText(EventDetail.getTitle());

			TextView txtEventDate = (TextView)findViewById(R.id.txtEventDatePay);
			txtEventDate.setText(EventDetail.getStartDateTime());

			TextView txtEventAddress = (TextView)findViewById(R.id.txtDetailEventAddress);
			txtEventAddress.setText(EventDetail.getAddress());
			
			TextView txtEventContact = (TextView)findViewById(R.id.txtEventContact);
			txtEventContact.setText(EventDetail.getContact());


			TextView txtDetailEventDescription = (TextView)findViewById(R.id.txtDetailEventDescription);
			txtDetailEventDescription.setText(EventDetail.getDescription());

	        btnBuyTickets = (Button) findViewById(R.id.btnBuyTickets);
            btnBackEvent = (RelativeLayout) findViewById(R.id.btnBackEvent);
            btnBackEvent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            // The share icon builds a fresh share dialog on each tap.
            shareImg =  (ImageView) findViewById(R.id.shareImg);
            shareImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    createShareDialog();
                }
            });
            // The ticket count is requested only for a logged-in user. It switches the share
            // prefix when the user already holds tickets for this event.
            if (appState.isLogged()) {
                try {
                    HasBoughtTickets(EventDetail.getEventID());
                } catch (Exception e) {
                    Utililities.handleError(this, "DetailEvent", e, getResources().getString(R.string.count_tickets_error));
                }
            }
            btnSetFavorite = (ImageView) findViewById(R.id.imgDetSetFavorite);
            // A favorite ID above 0 means the event is already a favorite, so the button shows the
            // remove icon and the next tap removes it.
            if (EventDetail.getUserFavoriteEventID()>0){
                btnSetFavorite.setImageResource(R.drawable.ic_evento_favorito_quitar);
                eventIsFavorite = true;
            }
            else{
                btnSetFavorite.setImageResource(R.drawable.ic_evento_favorito_agregar);
                eventIsFavorite = false;
            }
            btnSetFavorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (appState.isLogged()) {
                        // Disables the button until SetFavoriteEvent's onFinish re-enables it, so
                        // a second tap is not sent while a request is in flight.
                        btnSetFavorite.setEnabled(false);
                        try {
                            // Sends the opposite of the current state: true adds the favorite,
                            // false removes it.
                            if(eventIsFavorite){
                                SetFavoriteEvent(EventDetail.getEventID(),false);
                            }
                            else{
                                SetFavoriteEvent(EventDetail.getEventID(),true);
                            }
                        } catch (JSONException e) {
                            Utililities.handleError(DetailEventFragment.this, "DetailEvent", e, getResources().getString(R.string.ErrorSettingFavEvent));
                        }
                    } else {
                        // Guests get a toast and are sent to Login. CLEAR_TOP makes an existing
                        // Login in the task come forward, and the activities above it close.
                        Toast.makeText(DetailEventFragment.this, "Para esta acción debes identificarte", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(getApplicationContext(), Login.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);

                    }
                }
            });

			// Finished events hide the buy button. INVISIBLE keeps the button's space in the
			// layout.
			if(EventDetail.isFinish()){
				btnBuyTickets.setVisibility(View.INVISIBLE);
			}
			else{
		        try {
					if (appState.isLogged()){
						// For a logged-in user, the buy button gets its click handler only after
						// the ticket list arrives in GetEventTicketByEvent.
						GetEventTicketByEvent(EventDetail.getEventID());
						}
					else{
						// Guests get a handler that sends them to Login instead of opening the
						// ticket dialog.
						btnBuyTickets.setOnClickListener(new View.OnClickListener() {
						    @Override
						    public void onClick(View view) {
						    	Toast.makeText(DetailEventFragment.this, "Para esta acción debes identificarte",Toast.LENGTH_SHORT).show();
						    	Intent intent = new Intent(getApplicationContext(), Login.class);
						    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						    	startActivity(intent);
						    }
						});
					 }
				 }
				catch (JSONException e) {
					e.printStackTrace();
				}
			}	
			
		} catch (Exception e) {
			// Any exception in the setup above ends here and is only logged, which leaves the
			// screen partly filled.
			Log.e("loadView", e.getMessage());
		}
	}

    /**
     * Sends eventID and setFav as query parameters. The icon and eventIsFavorite change only on
     * status 0, and onFinish re-enables the button whatever the outcome.
     */
    private void SetFavoriteEvent(int eventId,final Boolean setFav) throws JSONException {
        RequestParams params = new RequestParams();
        params.put("eventID", Integer.toString(eventId));
        params.put("setFav", Boolean.toString(setFav));
        WcfClient.get("/SetFavoriteEvent", params, userInfo, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(JSONObject result) {
                try {
                    // The reply nests its result code as status.status; a missing key throws and
                    // lands in the catch block.
                    int status = result.getJSONObject("status").getInt("status");
                    if (status == 0) {
                        if (setFav) {
                            eventIsFavorite = true;
                            btnSetFavorite.setImageResource(R.drawable.ic_evento_favorito_quitar);
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.MsgEventInFavorites), Toast.LENGTH_SHORT).show();
                        } else {
                            eventIsFavorite = false;
                            btnSetFavorite.setImageResource(R.drawable.ic_evento_favorito_agregar);
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.MsgEventOutFavorites), Toast.LENGTH_SHORT).show();
                        }
                    }else if (status==3){
                        // Status 3 means an expired session: it is reported, then the user is
                        // logged in again. ReintentLogin's retry reloads the ticket list, not the
                        // favorite change.
                        Utililities.handleError(getApplicationContext().getApplicationContext(), "DetailEventFragment.SetFavoriteEvent", result.getJSONObject("status").getString("errorMessage"), getResources().getString(R.string.MsgSessionExpired));
                        ReintentLogin(eventId);
                    } else {
                        Utililities.handleError(getApplicationContext().getApplicationContext(), "DetailEventFragment.SetFavoriteEvent", result.getJSONObject("status").getString("errorMessage"), getResources().getString(R.string.ErrorGetEvents));
                    }
                } catch (Exception e) {
                    Utililities.handleError(getApplicationContext().getApplicationContext(), "DetailEventFragment.SetFavoriteEvent", e, getResources().getString(R.string.ErrorGetEvents));
                }
            }

            @Override
            public void onFailure(Throwable e, String response) {
                Utililities.handleError(getApplicationContext().getApplicationContext(), "DetailEventFragment.SetFavoriteEvent", e, getResources().getString(R.string.ErrorGetEvents));
            }

            @Override
            public void onFinish() {
                btnSetFavorite.setEnabled(true);
            }

        });
    }

    /**
     * Sends the whole ticket list under the key "evenTickets", one JSON object per ticket with its
     * counts, price and limits. The reply decides the next step: 0 opens payment, 1 returns a
     * revised ticket list, and 3 triggers a re-login and a resend of the same list.
     */
    private void BuyTicketsEventList(final List<EventTicket> evenTickets) throws JSONException {
        JSONObject jsonParams = new JSONObject();
        JSONArray arrayJson = new JSONArray();
        for (EventTicket ET : evenTickets){
            JSONObject objectJson = new JSONObject();
            objectJson.put("ticketCount", ET.getTicketCount());
            objectJson.put("eventTicketID", ET.getEventTicketID());
            objectJson.put("ticketTypeID", ET.getTicketTypeID());
            objectJson.put("ticketTypeName", ET.getTicketTypeName());
            objectJson.put("price", ET.getPrice());
            objectJson.put("totalAmount", ET.getTotalAmount());
            objectJson.put("userAmount", ET.getUserAmount());
            objectJson.put("buyByUser", ET.getUserBuy());
            objectJson.put("userMinAmount", ET.getUserMinlAmount());
            objectJson.put("available", ET.getAvailAmount());
            objectJson.put("contact", ET.getContact());
            arrayJson.put(objectJson);
        }
        jsonParams.put("evenTickets",arrayJson);
        WcfClient.post(getApplicationContext(), "/BuyTicketsEventList", jsonParams, userInfo,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject timeline) {
                        try {
                            int status = timeline.getJSONObject("status").getInt("status");
                            // processID is read before the status is checked, so a reply without
                            // it goes to the catch block whatever its status.
                            String processID = timeline.getString("processID");
                            if (status == 0) {
                                rta = true;
                                // EventDetail goes along to VPosWebView. setMainFragment(false) is
                                // undone in onStop.
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("EventDetail", EventDetail);
                                appState.setMainFragment(false);
                                Intent intent = new Intent(getApplicationContext(),VPosWebView.class);
                                int transactionID = timeline.getInt("transactionID");
                                intent.putExtra("transactionID", transactionID);
                                intent.putExtra("processID", processID);
                                intent.putExtras(bundle);
                                // CLEAR_TOP closes any activities above an existing VPosWebView in
                                // the task. This screen then finishes itself through fa.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                fa.finish();
                            }
                            else if (status == 1) {
                                rta = false;
                                lstEventTickets.clear();
                                // Rebuilds lstEventTickets from the reply's "Tickets" array.
                                // Example: three entries whose available counts are 5, 0 and 2
                                // leave a two-item list.
                                for (int i = 0; i< timeline.getJSONArray("Tickets").length(); i++){
                                    EventTicket eTicket = new EventTicket();
                                    eTicket.setEventTicketID(timeline.getJSONArray("Tickets").getJSONObject(i).getInt("eventTicketID"));
                                    eTicket.setPrice(timeline.getJSONArray("Tickets").getJSONObject(i).getDouble("price"));
                                    eTicket.setTicketTypeID(timeline.getJSONArray("Tickets").getJSONObject(i).getInt("ticketTypeID"));
                                    eTicket.setTicketTypeName(timeline.getJSONArray("Tickets").getJSONObject(i).getString("ticketTypeName"));
                                    eTicket.setTotalAmount(timeline.getJSONArray("Tickets").getJSONObject(i).getInt("totalAmount"));
                                    eTicket.setUserAmount(timeline.getJSONArray("Tickets").getJSONObject(i).getInt("userAmount"));
                                    eTicket.setUserMinAmount(timeline.getJSONArray("Tickets").getJSONObject(i).getInt("userMinAmount"));
                                    eTicket.setAvailAmount(timeline.getJSONArray("Tickets").getJSONObject(i).getInt("available"));
                                    eTicket.setContact(timeline.getJSONArray("Tickets").getJSONObject(i).getString("contact"));
                                    eTicket.setTicketCount(timeline.getJSONArray("Tickets").getJSONObject(i).getInt("ticketCount"));
                                    eTicket.setUserBuy(timeline.getJSONArray("Tickets").getJSONObject(i).getInt("buyByUser"));
                                    eTicket.setCurrency(timeline.getJSONArray("Tickets").getJSONObject(i).getString("currency"));
                                    eTicket.setMessageError(timeline.getJSONArray("Tickets").getJSONObject(i).getString("MessageError"));
                                    if (eTicket.getAvailAmount()!=0){
                                        lstEventTickets.add(eTicket);
                                    }
                                }
                                // mAdapter and mListView come from showEventTicketsDialog, which
                                // is where every list purchase starts, so they are already set
                                // here.
                                mAdapter.SetItems(lstEventTickets);
                                mListView.setAdapter(mAdapter);
                                // The server's errorMessage is passed as both the logged text and
                                // the message shown.
                                Utililities.handleError(getApplicationContext(), "DetailEvent.BuyTicketsEventList", timeline.getJSONObject("status").getString("errorMessage"), timeline.getJSONObject("status").getString("errorMessage"));
                            }
                            else if (status == 3) {
                                // Logs in again, then resends the same list.
                                ReintentBuyListLogin(evenTickets);
                            }
                            else {
                                Utililities.handleError(getApplicationContext(), "DetailEvent.BuyTicketsEventList", timeline.getJSONObject("status").getString("errorMessage"), getResources().getString(R.string.ErrorBuyTicketsRequest));
                            }
                        } catch (Exception e) {
                            Utililities.handleError(getApplicationContext(), "DetailEvent.BuyTicketsEventList", e, getResources().getString(R.string.ErrorInsertUserEvent));
                        }
                    }

                    @Override
                    public void onFailure(Throwable e, String response) {
                        Utililities.handleError(getApplicationContext(), "DetailEvent.BuyTicketsEventList", e, getResources().getString(R.string.ErrorInsertUserEvent));
                    }

                    @Override
                    public void onFinish() {

                    }

                });
    }

	/**
	 * Buys amount tickets of one ticket type chosen in the quantity dialog. onFinish reloads the
	 * ticket list after any outcome while the user is logged in, so the shown availability follows
	 * the purchase.
	 */
	private void BuyTicketsEvent(final int evenTicketID,final int amount) throws JSONException {
		JSONObject jsonParams = new JSONObject();
		jsonParams.put("evenTicketID", evenTicketID);
		jsonParams.put("amount", amount);
        WcfClient.post(getApplicationContext(), "/BuyTicketsEvent", jsonParams, userInfo,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject timeline) {
						try {
							int status = timeline.getJSONObject("status").getInt("status");
                            String processID = timeline.getString("processID");
							if (status == 0) {
							    // User type 6 completes the purchase without the payment web view:
							    // it gets a toast and MainActivity.
							    if (userInfo.getUserType()==6) {
                                    Toast.makeText(getApplicationContext(), "Compra realizada con éxito",Toast.LENGTH_SHORT).show();
                                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                    startActivity(intent);
							    }else{
                                    // Other users go to VPosWebView with the transaction and
                                    // process IDs. Unlike the list purchase, no EventDetail is
                                    // attached.
                                    Intent intent = new Intent(getApplicationContext(),VPosWebView.class);
                                    int transactionID = timeline.getInt("transactionID");
                                    intent.putExtra("transactionID", transactionID);
                                    intent.putExtra("processID", processID);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                    fa.finish();
                                }
							}
							else if (status == 1) {
								// Status 1 shows the server's message in a dialog and leaves the
								// user on this screen.
								new AlertDialog.Builder(DetailEventFragment.this)
										.setTitle(getResources().getString(R.string.buy_tickets))
										.setMessage(timeline.getJSONObject("status").getString("errorMessage"))
										.setPositiveButton(android.R.string.yes, null)
										.create().show();
							}
							else if (status == 3) {
                                Utililities.handleError(getApplicationContext(), "DetailEvent.BuyTicketsEvent", timeline.getJSONObject("status").getString("errorMessage"), getResources().getString(R.string.MsgSessionExpired));
								// Retries the same ticket type and amount after the re-login.
								ReintentBuyLogin(evenTicketID,amount);
							}
							else {
								Utililities.handleError(getApplicationContext(), "DetailEvent.BuyTicketsEvent", timeline.getJSONObject("status").getString("errorMessage"), getResources().getString(R.string.ErrorBuyTicketsRequest));
							}
						} catch (Exception e) {
                            Utililities.handleError(getApplicationContext(), "DetailEvent.BuyTicketsEvent", e, getResources().getString(R.string.ErrorInsertUserEvent));
                        }
                    }

                    @Override
                    public void onFailure(Throwable e, String response) {
                        Utililities.handleError(getApplicationContext(), "DetailEvent.BuyTicketsEvent", e, getResources().getString(R.string.ErrorInsertUserEvent));
                    }

                    @Override
                    public void onFinish() {
						// Runs after success and failure alike.
						try {
							if (appState.isLogged()){
								GetEventTicketByEvent(EventDetail.getEventID());
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

                });
    }

    /**
     * Posts transactionID to /RollbackTicketsEvent. Status 0 shows the successful purchase
     * message, 1 shows the server's message, 3 does nothing, and any other status goes to
     * handleError. The ticket list is reloaded afterwards while the user is logged in.
     */
    private void RollbackTransaction(int transactionID) throws JSONException {
        JSONObject jsonParams = new JSONObject();
        try {
            // A JSONException here is only printed, and the request is sent anyway.
            jsonParams.put("transactionID", transactionID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        WcfClient.post(getApplicationContext(), "/RollbackTicketsEvent", jsonParams, userInfo,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject timeline) {
                        try {
                            int status = timeline.getJSONObject("status").getInt("status");
                            if (status == 0) {
                                    new AlertDialog.Builder(DetailEventFragment.this)
                                            .setTitle(getResources().getString(R.string.buy_tickets))
                                            .setMessage(getResources().getString(R.string.successful_purchase))
                                            .setPositiveButton(android.R.string.yes, null)
                                            .create().show();
                            }
                            else if (status == 1) {
                                new AlertDialog.Builder(DetailEventFragment.this)
                                        .setTitle(getResources().getString(R.string.buy_tickets))
                                        .setMessage(timeline.getJSONObject("status").getString("errorMessage"))
                                        .setPositiveButton(android.R.string.yes, null)
                                        .create().show();
                            }
                            else if (status == 3) {

                            }
                            else {
                                Utililities.handleError(getApplicationContext(), "DetailEvent.BuyTicketsEvent", timeline.getJSONObject("status").getString("errorMessage"), getResources().getString(R.string.ErrorInsertUserEvent));
                            }
                        } catch (Exception e) {
                            Utililities.handleError(getApplicationContext(), "DetailEvent.BuyTicketsEvent", e, getResources().getString(R.string.ErrorInsertUserEvent));
                        }
                    }

                    @Override
                    public void onFailure(Throwable e, String response) {
                        Utililities.handleError(getApplicationContext(), "DetailEvent.BuyTicketsEvent", e, getResources().getString(R.string.ErrorInsertUserEvent));
                    }

                    @Override
                    public void onFinish() {
                        try {
                            if (appState.isLogged()){
                                GetEventTicketByEvent(EventDetail.getEventID());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                });
    }

    /**
     * Forwards each location from the "Location" extra to the server. Broadcasts without a
     * location are ignored.
     */
    BroadcastReceiver UpdateLocationDetail = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("DetailEventFragment", "onReceive");
            Bundle extras = intent.getExtras();
            Location loc = extras.getParcelable("Location");
            if (loc!=null) {
                try {
                    UpdateLastPosition(loc.getLatitude(), loc.getLongitude());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Keeps the last coordinates in userLatitud and userLongitud and posts them. The reply's
     * status is read but not acted on, and failures are silent.
     */
    private void UpdateLastPosition(double lat,double lng) throws JSONException {
        JSONObject jsonParams = new JSONObject();
        jsonParams.put("lat", lat);
        jsonParams.put("lng", lng);
        userLatitud = lat;
        userLongitud = lng;
        WcfClient.post(getApplicationContext(), "/UpdateLastPosition", jsonParams, userInfo,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject timeline) {
                        try {
                            int status = timeline.getJSONObject("status").getInt("status");
                        } catch (JSONException e) { }
                    }

                    @Override
                    public void onFailure(Throwable e, String response) {
                    }

                });
    }

    /**
     * Resets the share texts and countTickets first, so a failed request leaves the default
     * wording. Example: countUsersIn of 2 picks the prefix shared_text_2, while 0 keeps
     * shared_text_0; shared_text_1 is the suffix in both cases.
     */
    private void HasBoughtTickets(int eventID) throws JSONException {
        sharedText = getResources().getString(R.string.shared_text_0);
        sharedText1 = getResources().getString(R.string.shared_text_1);
        countTickets = 0;
        RequestParams params = new RequestParams();
        params.put("eventID", Integer.toString(eventID));
        WcfClient.get("/GetCountTicketUser", params, userInfo, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    int status = result.getJSONObject("status").getInt("status");
                    if (status == 0) {
                        countTickets = result.getInt("countUsersIn");
                        if (countTickets > 0){
                            sharedText = getResources().getString(R.string.shared_text_2);
                            sharedText1 = getResources().getString(R.string.shared_text_1);
                        }
                    }
                    else if (status==3){
                        Utililities.handleError(getApplicationContext(), "DetailEventFragment",result.getJSONObject("status").getString("errorMessage"), getResources().getString(R.string.MsgSessionExpired));
                        // The re-login here retries GetEventTicketByEvent, not this count request.
                        ReintentLogin(eventID);
                    }
                    else
                        Utililities.handleError(getApplicationContext(), "DetailEventFragment",result.getJSONObject("status").getString("errorMessage"), getResources().getString(R.string.count_tickets_error));
                } catch (Exception e) {
                    Utililities.handleError(getApplicationContext(), "DetailEventFragment", e, getResources().getString(R.string.count_tickets_error));
                }
            }

            @Override
            public void onFailure(Throwable e, String response) {
                Utililities.handleError(getApplicationContext(), "DetailEventFragment", e, getResources().getString(R.string.count_tickets_error));
            }

        });
    }

    /**
     * Loads the buyable ticket types for the event and wires the buy button to them.
     */
    private void GetEventTicketByEvent(int eventID) throws JSONException {
                RequestParams params = new RequestParams();
                params.put("eventID", Integer.toString(eventID));
                WcfClient.get("/GetEventTicketByEvent", params, userInfo, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        try {
                            int status = result.getJSONObject("status").getInt("status");
                            if (status == 0) {
                                // Clearing first means a repeated load replaces the list instead
                                // of appending to it, for example after each purchase attempt.
                                lstEventTickets.clear();
                                for (int i = 0; i<result.getJSONArray("eventTickets").length();i++){
                                    EventTicket eTicket = new EventTicket();
                                    eTicket.setEventTicketID(result.getJSONArray("eventTickets").getJSONObject(i).getInt("eventTicketID"));
                                    eTicket.setPrice(result.getJSONArray("eventTickets").getJSONObject(i).getDouble("price"));
                                    eTicket.setTicketTypeID(result.getJSONArray("eventTickets").getJSONObject(i).getInt("ticketTypeID"));
                                    eTicket.setTicketTypeName(result.getJSONArray("eventTickets").getJSONObject(i).getString("ticketTypeName"));
                                    eTicket.setTotalAmount(result.getJSONArray("eventTickets").getJSONObject(i).getInt("totalAmount"));
                                    eTicket.setUserAmount(result.getJSONArray("eventTickets").getJSONObject(i).getInt("userAmount"));
                                    eTicket.setUserMinAmount(result.getJSONArray("eventTickets").getJSONObject(i).getInt("userMinAmount"));
                                    eTicket.setAvailAmount(result.getJSONArray("eventTickets").getJSONObject(i).getInt("available"));
                                    eTicket.setContact(result.getJSONArray("eventTickets").getJSONObject(i).getString("contact"));
                                    eTicket.setCurrency(result.getJSONArray("eventTickets").getJSONObject(i).getString("currency"));
                                    // Types with 0 available are left out, so an event whose types
                                    // are all sold out ends with an empty list.
                                    if (eTicket.getAvailAmount()!=0){
                                        lstEventTickets.add(eTicket);
                                    }
                                }
                                btnBuyTickets = (Button) findViewById(R.id.btnBuyTickets);
                                // With an empty list, the user gets a toast and the button turns a
                                // fixed gray. No handler is added here, so the button keeps any
                                // handler set earlier.
                                if(lstEventTickets.isEmpty()){
                                    Toast.makeText(DetailEventFragment.this,getResources().getString(R.string.no_tickets_available), Toast.LENGTH_SHORT).show();
                                    btnBuyTickets.setBackgroundColor(Color.parseColor("#5f5f5f"));
                                }else {
                                    // Otherwise a tap opens the ticket selection dialog built from
                                    // lstEventTickets.
                                    btnBuyTickets.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            showEventTicketsDialog();
                                        }
                                    });
                                }
                            }
                            else if (status==3) {
                                Utililities.handleError(getApplicationContext(), "MainFragment.GetAllEvents", result.getJSONObject("status").getString("errorMessage"), getResources().getString(R.string.MsgSessionExpired));
                                // Logs in again and reloads this same list.
                                ReintentLogin(eventID);
                            }
                            else
                                Utililities.handleError(getApplicationContext(), "MainFragment.GetAllEvents", result.getJSONObject("status").getString("errorMessage"), getResources().getString(R.string.ErrorGetEvents));
                        } catch (Exception e) {
                            Utililities.handleError(getApplicationContext(), "MainFragment.GetAllEvents", e, getResources().getString(R.string.ErrorGetEvents));
                        }
                    }

                    @Override
                    public void onFailure(Throwable e, String response) {
                        Utililities.handleError(getApplicationContext(), "MainFragment.GetAllEvents", e, getResources().getString(R.string.ErrorGetEvents));
                    }

                });
    }

    /**
     * Logs in again with the stored user name and password through SessionExpiredValidation. On
     * status 0 it refreshes UserInfo and then reloads the ticket list for eventID. Any other
     * status logs the user out, and a network failure finishes this screen and opens Validation.
     */
    private void ReintentLogin(final int eventID) throws JSONException {
        JSONObject jsonParams = new JSONObject();
        jsonParams.put("userName", Utililities.getUserLogin(getApplicationContext()).getString("userName"));
        jsonParams.put("userPassword", Utililities.getUserLogin(getApplicationContext()).getString("password"));

        String pushDeviceRegistrationID = Utililities.getRegistrationId(getApplicationContext());
        // When no push registration ID is stored, a handshake is started, but this request still
        // sends the value it read before the handshake.
        if(pushDeviceRegistrationID.equals("")){
            Utililities.RegistrationIDHandShake(getApplicationContext(), UserInfo.getInstance(getApplicationContext()).getSessionID());
        }
        jsonParams.put("pushDeviceRegistrationID", pushDeviceRegistrationID);
        Log.i("DetailEventFragment", "SessionExpiredValidation");
        WcfClient.post(getApplicationContext(), "/SessionExpiredValidation", jsonParams, userInfo,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject timeline) {
                        try {
                            int status = timeline.getJSONObject("status").getInt("status");
                            if (status == 0) {
                                // UserInfo must be refreshed before the retry, so that the retried
                                // request carries the renewed session.
                                UserInfo.fillUserInfo(getApplicationContext(), timeline);
                                Log.i("DetailEventFragment", "ReintentLogin");
                                try {
                                    GetEventTicketByEvent(eventID);
                                } catch (JSONException e) {
                                    Utililities.handleError(getApplicationContext(), "CheckLogin", e, getResources().getString(R.string.ErrorLogin));
                                }
                            } else {
                                Utililities.Logout(DetailEventFragment.this,getApplicationContext(),true,false);
                            }
                        } catch (JSONException e) {
                            Utililities.handleError(getApplicationContext(), "SessionExpiredValidation", e.getMessage(), getResources().getString(R.string.ErrorCloseSesion));
                        }
                    }

                    @Override
                    public void onFailure(Throwable e,String response) {
                        fa.finish();
                        Intent intent = new Intent(getApplicationContext(), Validation.class);
                        startActivity(intent);
                    }
                });
    }

    /**
     * Same re-login as ReintentLogin, but on success it resends the ticket list through
     * BuyTicketsEventList.
     */
    private void ReintentBuyListLogin(final List<EventTicket> evenTickets) throws JSONException {
        JSONObject jsonParams = new JSONObject();
        jsonParams.put("userName", Utililities.getUserLogin(getApplicationContext()).getString("userName"));
        jsonParams.put("userPassword", Utililities.getUserLogin(getApplicationContext()).getString("password"));

        String pushDeviceRegistrationID = Utililities.getRegistrationId(getApplicationContext());
        if(pushDeviceRegistrationID.equals("")){
            Utililities.RegistrationIDHandShake(getApplicationContext(), UserInfo.getInstance(getApplicationContext()).getSessionID());
        }
        jsonParams.put("pushDeviceRegistrationID", pushDeviceRegistrationID);
        Log.i("DetailEventFragment", "SessionExpiredValidation");
        WcfClient.post(getApplicationContext(), "/SessionExpiredValidation", jsonParams, userInfo,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject timeline) {
                        try {
                            int status = timeline.getJSONObject("status").getInt("status");
                            if (status == 0) {
                                UserInfo.fillUserInfo(getApplicationContext(), timeline);
                                Log.i("DetailEventFragment", "ReintentLogin");
                                try {
                                    BuyTicketsEventList(evenTickets);
                                } catch (JSONException e) {
                                    Utililities.handleError(getApplicationContext(), "CheckLogin", e, getResources().getString(R.string.ErrorLogin));
                                }
                            } else {
                                Utililities.Logout(DetailEventFragment.this,getApplicationContext(),true,false);
                            }
                        } catch (JSONException e) {
                            Utililities.handleError(getApplicationContext(), "SessionExpiredValidation", e.getMessage(), getResources().getString(R.string.ErrorCloseSesion));
                        }
                    }

                    @Override
                    public void onFailure(Throwable e,String response) {
                        fa.finish();
                        Intent intent = new Intent(getApplicationContext(), Validation.class);
                        startActivity(intent);
                    }
                });
    }

    /**
     * Same re-login as ReintentLogin, but on success it retries BuyTicketsEvent with the same
     * ticket type and amount.
     */
    private void ReintentBuyLogin(final int evenTicketID,final int amount) throws JSONException {
        JSONObject jsonParams = new JSONObject();
        jsonParams.put("userName", Utililities.getUserLogin(getApplicationContext()).getString("userName"));
        jsonParams.put("userPassword", Utililities.getUserLogin(getApplicationContext()).getString("password"));

        String pushDeviceRegistrationID = Utililities.getRegistrationId(getApplicationContext());
        if(pushDeviceRegistrationID.equals("")){
            Utililities.RegistrationIDHandShake(getApplicationContext(), UserInfo.getInstance(getApplicationContext()).getSessionID());
        }
        jsonParams.put("pushDeviceRegistrationID", pushDeviceRegistrationID);
        Log.i("DetailEventFragment", "SessionExpiredValidation");
        WcfClient.post(getApplicationContext(), "/SessionExpiredValidation", jsonParams, userInfo,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject timeline) {
                        try {
                            int status = timeline.getJSONObject("status").getInt("status");
                            if (status == 0) {
                                UserInfo.fillUserInfo(getApplicationContext(), timeline);
                                Log.i("DetailEventFragment", "ReintentLogin");
                                try {
                                    BuyTicketsEvent(evenTicketID,amount);
                                } catch (JSONException e) {
                                    Utililities.handleError(getApplicationContext(), "CheckLogin", e, getResources().getString(R.string.ErrorLogin));
                                }
                            } else {
                                Utililities.Logout(DetailEventFragment.this,getApplicationContext(),true,false);
                            }
                        } catch (JSONException e) {
                            Utililities.handleError(getApplicationContext(), "SessionExpiredValidation", e.getMessage(), getResources().getString(R.string.ErrorCloseSesion));
                        }
                    }

                    @Override
                    public void onFailure(Throwable e,String response) {
                        fa.finish();
                        Intent intent = new Intent(getApplicationContext(), Validation.class);
                        startActivity(intent);
                    }
                });
    }

    /**
     * TargetApi only affects API-level lint checks and adds no runtime check. Builds the ticket
     * selection dialog around lstEventTickets and its running total.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void showEventTicketsDialog() {
        mView = getLayoutInflater().inflate(R.layout.listeventticket_dialog,null);
        if (mView!=null) {
            AlertDialog.Builder d = new AlertDialog.Builder(this);
            d.setView(mView);
            // The listener is null here because the real handler is attached in onShow. Replacing
            // the button's click listener there keeps the dialog open unless the code dismisses
            // it.
            d.setPositiveButton(android.R.string.ok,null);
            d.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            d.create();

            final AlertDialog mAlertDialog = d.create();
            mListView = (ListView) mView.findViewById(R.id.OptionList);
            txtTotal = (TextView) mView.findViewById(R.id.txtImpTotal);
            // The total comes from EventTicket.getTotalAmountFromList over the current list.
            txtTotal.setText(String.valueOf(EventTicket.getTotalAmountFromList(lstEventTickets)));
            ticketUpdateListener = new OnTicketUpdateListener() {
                @Override
                public void OnTicketCountChangerd(ArrayList<EventTicket> items) {
                    // Replaces the field with the adapter's list, so a later purchase sends the
                    // counts the user chose.
                    lstEventTickets= items;
                    mListView.setAdapter(mAdapter);
                    txtTotal.setText(String.valueOf(EventTicket.getTotalAmountFromList(lstEventTickets)));
                }
            };
            // The adapter gets the current list and the update listener, which keeps the total in
            // step with its changes.
            mAdapter = new ListEventTicketsAdapter(this, R.layout.item_listeventtickets_dialog, lstEventTickets,ticketUpdateListener);
            mListView.setAdapter(mAdapter);
            mListView.setOnItemClickListener(this);
            mAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // The button exists only once the dialog is shown, which is why the handler is
                    // attached in onShow.
                    Button b = mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                // A false result from getSelectedCounter means no ticket count was
                                // set, so nothing is sent.
                                if(!mAdapter.getSelectedCounter()) {
                                    Toast.makeText(DetailEventFragment.this, "Debe indicar cantidad de Tickets", Toast.LENGTH_SHORT).show();
                                }else{
                                    BuyTicketsEventList(lstEventTickets);
                                }
                            } catch (JSONException e) {
                                Utililities.handleError(DetailEventFragment.this, "DetailEvent", e, getResources().getString(R.string.ErrorInsertUserEvent));
                            }
                            // rta holds the outcome of the last purchase reply received. The
                            // status 0 path of that reply also finishes the activity.
                            if (rta) {
                                mAlertDialog.dismiss();
                            }
                        }
                    });
                }
            });
            mAlertDialog.show();
        }
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Passes the tapped ticket's limits to the quantity dialog: the per-user maximum, the
		// per-user minimum and the available stock.
		final EventTicket iEventTicket = (EventTicket)parent.getItemAtPosition(position);
		OnCreateAmountTicketsDialog(iEventTicket.getEventTicketID(),iEventTicket.getUserAmount(),iEventTicket.getUserMinlAmount(),iEventTicket.getAvailAmount());
		// mDialog is only created once the share dialog has been opened
		if (mDialog != null) {
			mDialog.cancel();
		}
		}

	
	
	/**
	 * Quantity picker for one ticket type. The plus and minus buttons apply the limits below, and
	 * Accept calls BuyTicketsEvent with the amount shown. setCancelable(false) stops back presses
	 * and outside taps from closing it.
	 */
	public void OnCreateAmountTicketsDialog(final int evenTicketID,final int userAmount,final int userMinAmount,final int availAmount){
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    final View vDialog = getLayoutInflater().inflate(R.layout.dialog_amount_tickets, null);
		final TextView etAmount = (TextView)vDialog.findViewById(R.id.etAmount);
		// Starts at the smaller of stock and minimum. Example: stock 3 and minimum 5 give 3, and
		// stock 10 and minimum 2 give 2.
		if (availAmount<userMinAmount){
            etAmount.setText(String.valueOf(availAmount));
        }else{
		    etAmount.setText(String.valueOf(userMinAmount));
        }
		Button btnAddAmount = (Button) vDialog.findViewById(R.id.btnAddAmount);
		btnAddAmount.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
				final TextView etAmount = (TextView)vDialog.findViewById(R.id.etAmount);
				Integer amount = Integer.parseInt(etAmount.getText().toString());
                // When stock is below the per-user maximum, the stock is the cap. Example: with
                // stock 3, maximum 6 and 3 shown, a tap shows the toast that only 3 are available.
                if (availAmount<userAmount){
                    if ((amount+1 )>availAmount ){
                        Toast.makeText(DetailEventFragment.this,getResources().getString(R.string.there_are_only)+availAmount+ getResources().getString(R.string.available_tickets),Toast.LENGTH_SHORT).show();
                    } else{
                        etAmount.setText(String.valueOf(amount + 1));
                    }
                }else if (userInfo.getUserType()!=6) {
                    if ((amount + 1) <= userAmount) {
                        etAmount.setText(String.valueOf(amount + 1));
                    } else {
                        Toast.makeText(DetailEventFragment.this,getResources().getString(R.string.buy_no_more_than)+userAmount+ getResources().getString(R.string.tickets), Toast.LENGTH_SHORT).show();
                    }
                }else
                    etAmount.setText(String.valueOf(amount + 1));
		    }        
		});
		Button btnRestAmount = (Button) vDialog.findViewById(R.id.btnRestAmount);
		btnRestAmount.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
				final TextView etAmount = (TextView)vDialog.findViewById(R.id.etAmount);
				Integer amount = Integer.parseInt(etAmount.getText().toString());
                // When the minimum fits within the stock, the amount cannot drop below the
                // minimum. Example: with minimum 2, stock 10 and 2 shown, a tap shows the
                // no-less-than-2 toast.
                if (userMinAmount<=availAmount){
                    if ((amount-1)>=userMinAmount ){
                        if ((amount-1)>availAmount){
                            Toast.makeText(DetailEventFragment.this,getResources().getString(R.string.there_are_only) +availAmount+ getResources().getString(R.string.available_tickets), Toast.LENGTH_SHORT).show();
                        }else{
                            etAmount.setText(String.valueOf(amount-1));
                        }
                    }else {
                        Toast.makeText(DetailEventFragment.this, getResources().getString(R.string.buy_no_less_than) + userMinAmount + getResources().getString(R.string.tickets), Toast.LENGTH_SHORT).show();
                    }
                }else if (userInfo.getUserType()!=6) {
                    if ((amount-1)==availAmount) {
                        etAmount.setText(String.valueOf(amount-1));
                    } else {
                        Toast.makeText(DetailEventFragment.this, getResources().getString(R.string.can_buy) + availAmount + getResources().getString(R.string.tickets), Toast.LENGTH_SHORT).show();
                    }
                }else if (amount > 1) {
                    etAmount.setText(String.valueOf(amount-1));
                }
		    }        
		});
		builder.setTitle(getResources().getString(R.string.number_of_tickets));
		builder.setView(vDialog)
		    	.setCancelable(false)
		    	.setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int id) {
		    			TextView etAmount = (TextView)vDialog.findViewById(R.id.etAmount);
	    				try {
							// Sends the displayed count. The purchase reply then decides whether
							// payment opens, a message appears or a re-login runs.
							BuyTicketsEvent(evenTicketID,Integer.parseInt(etAmount.getText().toString()));
						} catch (JSONException e) {
							Utililities.handleError(DetailEventFragment.this, "DetailEvent", e, getResources().getString(R.string.ErrorInsertUserEvent));
						}
		    		 }
		    	})
		    	.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int id) {
		    			dialog.dismiss();
		    		}
		    	});
        Dialog dialog = builder.create();
        dialog.show();
	}

}
