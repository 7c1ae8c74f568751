/*
 * Shows the signed-in user's event notifications as a list that grows page by page from a web
 * service, and opens a notification after marking it read. onCreate builds the list with a loading
 * footer and asks for the first page. After that, the scroll listener asks for more once the last
 * row is visible, guarded by the loading and lastPage flags. Each reply appends to
 * listEventNotifications, which the adapter reads directly, and advances startRowIndex. A
 * session-expired reply starts a silent re-login that repeats the page request, and row icons come
 * through an ImageFetcher whose pause, exit and cache calls follow the activity lifecycle.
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

/**
 * Activity que despliega las notificaciones del usuario.
 */
public class EventNotificationsFragment extends FragmentActivity implements AdapterView.OnItemClickListener{

    /**
     * Log tag; the log calls below spell the same text inline instead of using it.
     */
    private static final String TAG = "EventNotificatFragment";
    /**
     * Directory name for the icon disk cache, passed to ImageCacheParams in onCreate.
     */
    private static final String IMAGE_CACHE_DIR = "listeventnotifications";
    private ListView mListView;
    private ListNotificationAdapter mAdapter;
    private ApplicationState appState;
    private LocalBroadcastManager lbm;
    /**
     * True while a page request is pending; onScroll starts no request while it is set, and
     * onFinish clears it. onCreate resets it to false before the first request.
     */
    private boolean loading=true;
    /**
     * Set once a reply holds fewer than pageSize entries or none; after that onScroll asks for no
     * more pages.
     */
    private boolean lastPage=false;
    /**
     * Row the next page starts at, advanced by the count each reply returns: with pageSize 5,
     * replies of 5 and then 3 rows move it from 1 to 6 to 9.
     */
    private int startRowIndex=1;
    /**
     * Rows asked for per request; a reply shorter than this marks the last page.
     */
    private int pageSize=5;
    /**
     * Sent with every request. It stays 0 until the first non-empty page arrives, then holds the
     * notificationID of that page's first entry, the anchor that every later page counts from.
     */
    private int lastNotificationID=0;
    /**
     * Loading row at the bottom of the list; it is added again before each scroll-triggered
     * request and removed when the reply is handled.
     */
    private View footerView;
    /**
     * Backing list shared with mAdapter; replies append to it and notifyDataSetChanged redraws the
     * rows.
     */
    private ArrayList<ListNotificationDetail> listEventNotifications;
    /**
     * Static, so it keeps the UserInfo instance taken in onCreate; it is passed to every WcfClient
     * call.
     */
    private static  UserInfo userInfo;
    /**
     * Row that replaces footerView when the first reply comes back empty.
     */
    private View emptyView;
    // Imagefetcher
    private ImageFetcher mImageFetcher;
    /**
     * Pixel size handed to the ImageFetcher for row icons.
     */
    private int mImageThumbSize;
    /**
     * Application context kept for UserInfo.saveInstance in onStop.
     */
    private static Context context;

    //region OnCreate
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loading=false;
        setContentView(R.layout.notifications_fragment);
        RelativeLayout rlConteinerEventNotif = (RelativeLayout)findViewById(R.id.rlConteinerEventNotif);
        rlConteinerEventNotif.setPadding(0,0,0,0);

        RelativeLayout rlListNotif = (RelativeLayout)findViewById(R.id.rlListNotifications);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rlListNotif.getLayoutParams();
        // Places the list below the header row, which is then made visible and given the events
        // title.
        params.addRule(RelativeLayout.BELOW, findViewById(R.id.rlHeaderEventNotif).getId());
        rlListNotif.setLayoutParams(params);
        RelativeLayout rlHeaderNotifications = (RelativeLayout)findViewById(R.id.rlHeaderEventNotif);
        rlHeaderNotifications.setVisibility(View.VISIBLE);
        TextView lblTitle=(TextView) findViewById(R.id.lblTitleMyTickets);
        lblTitle.setText(getResources().getString(R.string.events_messages));

        //Obtenemos la información del usuario que inicio sesión
        userInfo = UserInfo.getInstance(getApplicationContext());
        appState = (ApplicationState) getApplicationContext();
        context = getApplicationContext();
        mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
        listEventNotifications=new ArrayList<ListNotificationDetail>();
        // The adapter holds listEventNotifications by reference, so appending to the list and
        // calling notifyDataSetChanged is enough to show new rows.
        mAdapter = new ListNotificationAdapter(this, R.layout.item_notification, listEventNotifications);

        // Memory and disk cache for icons under IMAGE_CACHE_DIR; addImageCache attaches it through
        // the support fragment manager.
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, IMAGE_CACHE_DIR);
        cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of app memory

        mImageFetcher = new ImageFetcher(this, mImageThumbSize);
        mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
        lbm=LocalBroadcastManager.getInstance(getApplicationContext());
        mListView = (ListView)findViewById(R.id.ListView_Notification);
        // Both footer rows are inflated once here and are swapped in and out of the list later.
        this.footerView = ((LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.loading_row, null, false);
        emptyView=((LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.empty_notifications_row, null, false);
        // Added before setAdapter because older ListView versions accept footers only before an
        // adapter is set; it shows while the first page loads.
        mListView.addFooterView(this.footerView);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Last reported scroll state; onScroll loads nothing while it is idle, so only real
            // scrolling fetches pages.
            int mScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Pause fetcher to ensure smoother scrolling when flinging
                mScrollState=scrollState;
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    // Before Honeycomb pause image loading on scroll to help with performance
                    if (!Utils.hasHoneycomb()) {
                        mImageFetcher.setPauseWork(true);
                    }
                } else {
                    // Any non-fling state resumes image loading, which is harmless on Honeycomb
                    // and later, where work is never paused here.
                    mImageFetcher.setPauseWork(false);
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (mScrollState!=AbsListView.OnScrollListener.SCROLL_STATE_IDLE && !lastPage){
                    if (!loading){
                        // True when the last row is on screen: with 6 items, 4 of them visible and
                        // the first visible at index 2, 6 - 4 <= 2 triggers a load.
                        if (totalItemCount - visibleItemCount <= firstVisibleItem) {
                            // Set before the request so that further scroll events send no
                            // duplicate while it runs.
                            loading = true;
                            mListView.addFooterView(footerView);
                            Log.i("EventNotificatFragment", "AddElements");
                            AddElements();
                        }
                    }
                }
            }
        });

        RelativeLayout btnBackMyticket=(RelativeLayout)findViewById(R.id.btnBackMyticket);
        btnBackMyticket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The first page is requested directly, without waiting for a scroll.
        AddElements();
    }
    //endregion

    //region Estados Activity
    @Override
    public void onResume() {
        super.onResume();
        mImageFetcher.setExitTasksEarly(false);
        // Redraws the rows, for example after returning from an opened notification.
        mAdapter.notifyDataSetChanged();
        // Closes this screen when ApplicationState reports the application is closing.
        if (appState.isClosing())
        {
            Log.i("EventNotificatFragment","onResume.finish");
            finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unpauses the fetcher so no load stays blocked, makes it drop pending tasks while hidden,
        // and writes the cache out.
        mImageFetcher.setPauseWork(false);
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After closing the cache, no more icons can be loaded through this fetcher.
        mImageFetcher.closeCache();
    }

    /**
     * Finishes this activity when a local "onBackPressed" broadcast arrives; it is registered only
     * between onStart and onStop.
     */
    BroadcastReceiver onBackPressed=new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        lbm.registerReceiver(onBackPressed, new IntentFilter("onBackPressed"));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onStart, which runs again on every restart.
        lbm.unregisterReceiver(onBackPressed);
        // Saves the user info on every stop while logged in; a JSON failure is only printed.
        if(appState.isLogged()){
            try {
                UserInfo.saveInstance(context);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    //endregion

    //Al seleccionar una notificación
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A footer added with addFooterView(View) carries no data, so tapping the loading row
        // yields null and nothing is sent.
        ListNotificationDetail selectMsg = (ListNotificationDetail) parent.getItemAtPosition(position);
        if (selectMsg!=null)
        {
            try {
                SetReadNotification(selectMsg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    //region MenuOpciones
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.clear_cache:
                // Menu action that empties the icon caches and confirms it with a toast.
                mImageFetcher.clearCache();
                Toast.makeText(
                        EventNotificationsFragment.this, R.string.clear_cache_complete_toast,
                        Toast.LENGTH_SHORT).show();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }
    //endregion

    //region GetNotificationsByUser

    /**
     * Solicita la siguiente página de notificaciones, que se añaden a la lista
     * al recibir la respuesta.
     */
    protected void AddElements() {
        // Any exception while building the request is printed and swallowed, so the scroll
        // listener never sees it.
        try {
            GetNotificationsByUser();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Se obtienen las notificaciones del usuario
     * @throws JSONException
     */
    private void GetNotificationsByUser() throws JSONException {
        // Sends the anchor ID, start row and page size as query parameters; after a full first
        // page of 5, the second call sends startRowIndex 6 with pageSize 5.
        RequestParams params= new RequestParams();
        params.put("lastNotificationID", Integer.toString(lastNotificationID));
        params.put("startRowIndex", Integer.toString(startRowIndex));
        params.put("pageSize", Integer.toString(pageSize));
        WcfClient.get("/GetEventNotifications", params, userInfo, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject timeline) {
                try {
                    // Status 0 carries data and 3 means an expired session; any other code changes
                    // nothing.
                    int status = timeline.getJSONObject("status").getInt("status");
                    if(status==0) {
                        int n=timeline.getJSONArray("notifications").length();
                        // A short page ends paging: 3 rows with pageSize 5 set lastPage.
                        if (n<pageSize){ lastPage=true; }
                        startRowIndex=startRowIndex+n;
                        int notificationID=0;
                        String title="";
                        String message="";
                        String iconUrl="";
                        boolean isNew=false;
                        for (int i = 0; i < n; i++) {
                            notificationID = timeline.getJSONArray("notifications").getJSONObject(i).getInt("notificationID");
                            title = timeline.getJSONArray("notifications").getJSONObject(i).getString("title");
                            message = timeline.getJSONArray("notifications").getJSONObject(i).getString("msg");
                            String date = timeline.getJSONArray("notifications").getJSONObject(i).getString("dateTime");
                            iconUrl = timeline.getJSONArray("notifications").getJSONObject(i).getString("iconUrl");
                            isNew  = timeline.getJSONArray("notifications").getJSONObject(i).getBoolean ("isNew");
                            // Each entry becomes a ListNotificationDetail holding the date parsed
                            // by Utililities.ParseDate and the isNew flag that picks the row
                            // colour.
                            listEventNotifications.add(new ListNotificationDetail(notificationID,title,message,Utililities.ParseDate(date),true,iconUrl,isNew));
                        }
                        if (n != 0){
                            // Only the first entry of the first non-empty page sets
                            // lastNotificationID, since startRowIndex counts from there.
                            if (lastNotificationID == 0)
                                lastNotificationID = timeline.getJSONArray("notifications").getJSONObject(0).getInt("notificationID");
                        }
                        else {
                            // A child count of 1 means only the loading footer is on screen, so
                            // there are no notifications: the empty row replaces it and item
                            // clicks are switched off.
                            if (mListView.getChildCount()==1){
                                mListView.removeFooterView(footerView);
                                mListView.addFooterView(emptyView);
                                mListView.setOnItemClickListener(null);
                            }
                            lastPage=true;
                        }
                        // Removes the loading row after every status 0 reply, whether or not rows
                        // came in.
                        mListView.removeFooterView(footerView);
                        mAdapter.notifyDataSetChanged();
                    } else if (status==3){
                        //Muestra mensaje donde indica que su sesión ya expiró
                        Utililities.handleError(getApplicationContext(),"ListEventNotifications.GetEventNotifications",timeline.getJSONObject("status").getString("errorMessage") ,getResources().getString(R.string.MsgSessionExpired));
                        // The page counters were not advanced in this branch, so the re-login
                        // repeats the same request.
                        ReintentLogin();
                    }
                } catch (Exception e) {
                    // Missing keys or a failed date parse end up here and are reported with the
                    // generic notifications error.
                    Utililities.handleError(getApplicationContext(),"ListEventNotifications.GetEventNotifications",e,getResources().getString(R.string.ErrorGetNotificationsByUser));
                }
            }
            @Override
            public void onFailure(Throwable error, String content){
                // Network or server failures are reported with the same message; onFinish still
                // clears the loading state.
                Utililities.handleError(getApplicationContext(),"ListEventNotifications.GetEventNotifications",error,getResources().getString(R.string.ErrorGetNotificationsByUser));
            }
            @Override
            public void onFinish(){
                // Runs after both success and failure, so after a failed request the next scroll
                // can try again, adding the loading row once more.
                loading=false;
                mListView.removeFooterView(footerView);
            }
        });
    }
    //endregion

    /**
     * Adapter para el list view de las notificaciones.
     */
    private class ListNotificationAdapter extends BaseAdapter {

        private Context context;
        private ArrayList<?> items;
        private int layoutResId;

        /**
         * Keeps the context for inflating rows and the list the rows are read from; items is cast
         * to ListNotificationDetail in getView.
         */
        public ListNotificationAdapter(Context context, int layoutResId, ArrayList<?> items) {
            super();
            this.context = context;
            this.items = items;
            this.layoutResId = layoutResId;
        }

        public int getCount() {
            // Counts only notifications; ListView adds the footer rows itself.
            return items.size();
        }

        public Object getItem(int position) {
            return items.get(position);
        }

        public long getItemId(int position) {
            // Returns the position as the ID.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Inflates a row only when ListView offers none to reuse; otherwise each field below
            // overwrites the recycled view.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(layoutResId, null);
            }
            Object item = items.get(position);
            if (item != null) {
                // Título
                TextView txtItemNotificationTitle = (TextView) v.findViewById(R.id.txtItemNotificationTitle);
                if (txtItemNotificationTitle != null) {
                    txtItemNotificationTitle.setText(((ListNotificationDetail) item).getTitle());
                }

                // Fecha- hora
                TextView txtItemDateTime = (TextView) v.findViewById(R.id.txtItemDateTime);
                if (txtItemDateTime != null) {
                    // Shows the first 16 characters of the date's string form.
                    txtItemDateTime.setText(((ListNotificationDetail) item).getDatetime().toString().substring(0,16));
                }

                // Mensaje
                TextView txtItemNotificationMsg = (TextView) v.findViewById(R.id.txtItemNotificationMsg);
                if (txtItemNotificationMsg != null) {
                    txtItemNotificationMsg.setText(((ListNotificationDetail) item).getMessage());
                }
                // Icono
                ImageView imgItemNotification = (ImageView) v.findViewById(R.id.imgItemNotification);
                // org.json's getString returns the text "null" for a JSON null, so that text means
                // no icon, and the default drawable is shown instead.
                if ((!((ListNotificationDetail) item).getIconUrl().equals("null"))&& imgItemNotification!=null) {
                    mImageFetcher.loadImage(((ListNotificationDetail) item).getIconUrl(), imgItemNotification);
                } else if (imgItemNotification!=null) {
                    // A reused row would keep the icon of its last notification.
                    imgItemNotification.setImageResource(R.drawable.icon_defult_avisos);
                }

                // New notifications are painted with a white background, the others grey, also
                // in a reused row.
                RelativeLayout rlItemNotification = (RelativeLayout) v.findViewById(R.id.rlItemNotification);
                if (((ListNotificationDetail) item).isNew()) {
                    rlItemNotification.setBackgroundColor(getResources().getColor(R.color.white));
                } else {
                    rlItemNotification.setBackgroundColor(getResources().getColor(R.color.backgraound_grey));
                }
            }
            return v;
        }
    }

    //region SetReadNotification
    /**
     * Marca la notificación como leida por el usuario.
     * @param selectMsg Notificación seleccionada por el usuario.
     * @throws JSONException
     */
    private void SetReadNotification(final ListNotificationDetail selectMsg ) throws JSONException {
        // Body with the ID of the tapped notification, posted to SetReadNotification.
        JSONObject jsonParams = new JSONObject();
        jsonParams.put("notificationID",selectMsg.getId());
        WcfClient.post(getApplicationContext(),"/SetReadNotification",jsonParams, userInfo, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(JSONObject timeline) {
            try {
                int status = timeline.getJSONObject("status").getInt("status");
                // A non-zero status is reported and the notification is not opened.
                if(status!=0) {
                    Utililities.handleError(getApplicationContext(),"ListMessages.SetReadNotification",timeline.getJSONObject("status").getString("errorMessage"), getResources().getString(R.string.ErrorSetReadNotification));
                } else {
                    // Marks the item read, then opens NotificationActivity with title, message,
                    // date and icon URL as extras; the list is redrawn in onResume on return.
                    selectMsg.setRead(true);
                    Intent eventStats = new Intent(getApplicationContext(), NotificationActivity.class);
                    eventStats.putExtra("title",selectMsg.getTitle());
                    eventStats.putExtra("message",selectMsg.getMessage());
                    eventStats.putExtra("calendar",selectMsg.getDatetime());
                    eventStats.putExtra("image",selectMsg.getIconUrl());
                    startActivity(eventStats);
                }
            } catch (Exception e) {
                Utililities.handleError(getApplicationContext(),"ListMessages.SetReadNotification",e,getResources().getString(R.string.ErrorSetReadNotification));
            }
            }

        @Override
        public void onFailure(Throwable error, String content){
            Utililities.handleError(getApplicationContext(),"ListMessages.SetReadNotification",error,getResources().getString(R.string.ErrorSetReadNotification));
        }
        });
    }
    //endregion

    //region ReintentLogin
    private void ReintentLogin() throws JSONException {
        JSONObject jsonParams = new JSONObject();
        // The stored login is read from Utililities.getUserLogin and sent to the session
        // validation call.
        jsonParams.put("userName", Utililities.getUserLogin(getApplicationContext()).getString("userName"));
        jsonParams.put("userPassword",Utililities.getUserLogin(getApplicationContext()).getString("password"));

        String pushDeviceRegistrationID =Utililities.getRegistrationId(getApplicationContext());
        // When no push registration ID is stored, a handshake is started with the current session
        // ID, and the value read before it is the one sent.
        if (pushDeviceRegistrationID.equals("")){
            Utililities.RegistrationIDHandShake(getApplicationContext(),UserInfo.getInstance(getApplicationContext()).getSessionID());
        }
        jsonParams.put("pushDeviceRegistrationID",pushDeviceRegistrationID);
        Log.i("NotificationFragment","SessionExpiredValidation");
        WcfClient.post(getApplicationContext(), "/SessionExpiredValidation", jsonParams,userInfo, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(JSONObject timeline) {
                try {
                    int status = timeline.getJSONObject("status").getInt("status");
                    if (status == 0) {
                        // Refreshes the stored user data from the reply before the page request is
                        // repeated.
                        UserInfo.fillUserInfo(getApplicationContext(), timeline);
                        Log.i("NotificationFragment", "ReintentLogin");

                        try {
                            GetNotificationsByUser();
                        } catch (JSONException e) {
                            Utililities.handleError(getApplicationContext(),"CheckLogin",e,getResources().getString(R.string.ErrorLogin));
                        }
                    } else {
                        // Any other status logs the user out.
                        Utililities.Logout(EventNotificationsFragment.this,getApplicationContext(),true,false);
                    }
                } catch (JSONException e) {
                    // A reply without the expected status keys is reported as a sign-out error.
                    Utililities.handleError(getApplicationContext(),"SessionExpiredValidation",e.getMessage(),getResources().getString(R.string.ErrorCloseSesion));

                }

            }
            @Override
            public void onFailure(Throwable error, String content){
                // A failed validation request opens the Validation activity.
                Intent to = new Intent(getApplicationContext(), Validation.class);
                startActivity(to);
            }
        });
    }
    //endregion
}
