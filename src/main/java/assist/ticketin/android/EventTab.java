/*
 * Runs a tab that, for a logged-in user, fetches a promo code, draws it as a QR image and offers a
 * form to send profile data, and for a guest offers buttons to the login and invitation screens.
 * Separate methods load pages of events into a list that ListEventAdapter draws, with each event's
 * distance from the last device location. Each server call goes through WcfClient with the shared
 * userInfo, and replies carry a status object whose status is 0 on success. Several handlers treat
 * status 3 as an expired session and call ReintentGetCode or ReintentLogin, which re-validate the
 * stored credentials and repeat the request. The event loaders share the paging fields, and on
 * success cleanTabs empties the static list before FillListEvent refills it.
 */
package assist.ticketin.android;

import android.annotation.TargetApi;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import assist.ticketin.android.bitmaputils.ImageCache;
import assist.ticketin.android.bitmaputils.ImageFetcher;
import assist.ticketin.android.bitmaputils.Utils;
import assist.ticketin.android.qrcodeutils.QRCodeEncoder;
import assist.ticketin.android.restclient.WcfClient;
import assist.ticketin.android.utils.Utililities;

import com.beardedhen.androidbootstrap.BootstrapEditText;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the item-click callback so a row tap opens the event detail. Most state is per
 * instance, but the list, adapter, list view, empty view, user info and context fields are static
 * and so shared by every instance; each onCreate replaces the list and adapter.
 */
public class EventTab extends Fragment implements AdapterView.OnItemClickListener {

    private static final String TAG = "EventsTab";
    /**
     * Name handed to ImageCacheParams for this screen's image cache; the clear_cache menu entry
     * empties the cache built from it.
     */
    private static final String IMAGE_CACHE_DIR = "listevents";
    private LocalBroadcastManager lbm;
    private View rootView;
    /**
     * Static; set in onCreate from UserInfo.getInstance and passed to each WcfClient call in this
     * class.
     */
    private static UserInfo userInfo;
    private ApplicationState appState;
    /**
     * Static application context set in onCreate; getLocation and getLocation2 obtain the
     * LocationManager through it, so onCreate must have run before either is called.
     */
    private static Context context;
    /**
     * Last user position in degrees, written only by getLocation and getLocation2; getDistance
     * measures each event from this point, and both values stay 0.0 until one of those methods
     * finds a position.
     */
    private double userLat;
    private double userLng;
    private LocationManager locationManager;
    private TextView tvCode;
    private LinearLayout llCode;
    private TextView tvPromoMsg;
    private Button btnEnterData;
    private ProgressBar pbCode;
    private SwipeRefreshLayout swipePromo;
    // Event Tab
    private boolean loading = true;
    /**
     * Location sent with the coordinate query; GetAllEventsByCoords reloads it from appState first
     * and asks the device only when appState holds none.
     */
    private Location locationUser;
    /**
     * Set by FillListEvent when a reply holds fewer events than pageSize; cleared by cleanTabs and
     * by the refresh listener.
     */
    private boolean lastPage = false;
    /**
     * Footer shown instead of footerView when a load returns no events and the list has no child
     * views.
     */
    private static View emptyView;
    /**
     * Backing list shared by reference with mAdapter, so clearing or adding here followed by
     * notifyDataSetChanged is what updates the screen.
     */
    private static ArrayList<ListEventDetail> listEvents;
    /**
     * Paging value sent with each event request; it is only ever assigned 1, by its initializer,
     * cleanTabs and the refresh listener.
     */
    private int startRowIndex = 1;
    /**
     * Starts at 6; FillListEvent grows it by each reply's event count, so 6 becomes 12 after a
     * full page of 6. Only the refresh listener puts it back to 6, because cleanTabs leaves it
     * alone.
     */
    private int pageSize = 6;
    /**
     * ID of the first event in the latest non-empty reply, sent back as lastEventID; 0 means none
     * yet and is restored by cleanTabs and the refresh listener.
     */
    private int lastEventID = 0;
    /**
     * Adapter over listEvents; static, so it is replaced whenever any instance runs onCreate.
     */
    private static ListEventAdapter mAdapter;
    private static ListView mListView;
    private ProgressBar pbEventRefresh;
    private ImageButton imgEventRefresh;
    /**
     * Loading footer; cleanTabs, the refresh listener and FillListEvent swap it with emptyView.
     */
    private View footerView;
    private ImageView imgNewMsgAlarm;
    /**
     * Handler and task created in FillListEvent to poll every 2 seconds until all event images
     * exist.
     */
    private Handler hndImgs;
    private Runnable rnaImgs;
    // Image loading
    private ImageFetcher mImageFetcher;
    /**
     * Thumbnail edge in pixels from the image_thumbnail_size dimension, passed to ImageFetcher.
     */
    private int mImageThumbSize;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Any failure during setup is only logged, so a failed step leaves the later fields unset
        // and other methods may then find them null.
        try {
            super.onCreate(savedInstanceState);
            // Starts false here although the field initializer is true; cleanTabs sets it true and
            // each event request's onFinish sets it false again.
            loading = false;
            lbm = LocalBroadcastManager.getInstance(getActivity().getApplicationContext());
            locationUser = null;
            userInfo = UserInfo.getInstance(getActivity().getApplicationContext());
            appState = ((ApplicationState) getActivity().getApplicationContext());
            context = getActivity().getApplicationContext();
            mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
            // A new list and an adapter bound to it are made on every onCreate; because both
            // fields are static, this replaces what any other instance was showing.
            listEvents = new ArrayList<>();
            mAdapter = new ListEventAdapter(getActivity(), R.layout.item_event, listEvents);
            ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), IMAGE_CACHE_DIR);
            cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of app memory
            mImageFetcher = new ImageFetcher(getActivity(), mImageThumbSize);
            mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
        } catch (Exception e) {
            Log.e("onCreate", e.getMessage());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is chosen by login state when the view is created. Views of the logged-in
        // layout are looked up only in this branch, so for a guest fields such as tvCode, pbCode
        // and swipePromo stay null.
        if(appState.isLogged()) {
            rootView = inflater.inflate(R.layout.promo_monumental_2x1, container, false);
            // Monumental 2x1 Promo
            tvCode = (TextView) rootView.findViewById(R.id.tvCodeMonum);
            tvPromoMsg = (TextView) rootView.findViewById(R.id.tvPromoMsg);
            llCode = (LinearLayout) rootView.findViewById(R.id.llCode);
            btnEnterData = (Button) rootView.findViewById(R.id.btnEnterData);
            pbCode = (ProgressBar) rootView.findViewById(R.id.pbCode);
            swipePromo = (SwipeRefreshLayout) rootView.findViewById(R.id.sf_promo);
            // Opens a dialog that collects phone, document, gender and birth date; Save checks
            // them in that order and stops at the first problem.
            btnEnterData.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        final Dialog dialog = new Dialog(getActivity());
                        dialog.setContentView(R.layout.dialog_user_data);
                        dialog.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_dialog_title);

                        // These views belong to the dialog's own layout, so they are looked up on
                        // the dialog, not on rootView.
                        final Button dialogButton = (Button) dialog.findViewById(R.id.btnSaveUserData);
                        final BootstrapEditText txtDateBorn = (BootstrapEditText) dialog.findViewById(R.id.dateBorn);
                        txtDateBorn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Clears a previous danger style before the picker opens.
                                txtDateBorn.setDefault();
                                Calendar c = Calendar.getInstance();
                                // The picker opens on today's day and month twelve years back,
                                // which is also the latest birth date accepted.
                                final int year = c.get(Calendar.YEAR) - 12;
                                final int month = c.get(Calendar.MONTH);
                                final int day = c.get(Calendar.DAY_OF_MONTH);

                                final DatePickerDialog dpd = new DatePickerDialog(getActivity(),
                                        new DatePickerDialog.OnDateSetListener() {
                                            @Override
                                            public void onDateSet(DatePicker view, int pYear, int pMonth, int pDay) {
                                                // Builds the picked date and moves c to the cutoff
                                                // twelve years before today; a pick after the cutoff
                                                // means the user is under 12, so the field is
                                                // emptied and marked. If today is day D of month M
                                                // in year Y, any pick after D/M/(Y-12) is refused.
                                                Calendar date = Calendar.getInstance();
                                                date.set(pYear, pMonth, pDay);
                                                c.set(year, month, day);
                                                if ((date.getTime().after(c.getTime()))) {
                                                    Toast.makeText(getActivity(), "Debes tenés más de 12 años para poder registrarte", Toast.LENGTH_LONG).show();
                                                    txtDateBorn.setText("");
                                                    txtDateBorn.setDanger();
                                                } else {
                                                    // DatePicker months are 0-based, hence pMonth + 1,
                                                    // and %02d pads: day 5 with pMonth 2 becomes 05/03
                                                    // followed by the year, matching the dd/MM/yyyy
                                                    // pattern parsed on Save.
                                                    txtDateBorn.setText(String.format("%02d", pDay) + "/" + String.format("%02d", pMonth + 1) + "/" + pYear);
                                                }
                                            }
                                        }, year, month, day);
                                dpd.show();
                            }
                        });

                        // Registra a la escucha al botón aceptar.
                        dialogButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                BootstrapEditText txtPhone = (BootstrapEditText) dialog.findViewById(R.id.txtPhone);
                                BootstrapEditText txtDoc = (BootstrapEditText) dialog.findViewById(R.id.txtDoc);
                                RadioButton rdbMasculino = (RadioButton) dialog.findViewById(R.id.rdbMasculino);
                                // True only when the male radio button is checked; any other
                                // choice sends false.
                                Boolean gender = rdbMasculino.isChecked();

                                // Validate Phone
                                String phone = txtPhone.getText().toString().trim();
                                // Phone, then document, then birth date: an empty value gets the
                                // danger style, focus and a toast, and the fields after it are not
                                // checked.
                                if (phone.equals("")) {
                                    setDangerStyle(txtPhone);
                                    Toast.makeText(getActivity(), getResources().getString(R.string.MsgEmptyPhone), Toast.LENGTH_SHORT).show();
                                } else {
                                    setDefaultStyle(txtPhone);
                                    String dni = txtDoc.getText().toString().trim();
                                    if (dni.equals("")) {
                                        setDangerStyle(txtDoc);
                                        Toast.makeText(getActivity(), getResources().getString(R.string.MsgEmptyDNI), Toast.LENGTH_SHORT).show();
                                    } else {
                                        setDefaultStyle(txtDoc);
                                        String dateBorn = txtDateBorn.getText().toString();
                                        if (dateBorn.equals("")) {
                                            Toast.makeText(getActivity(), getResources().getString(R.string.DateBornEmpty), Toast.LENGTH_SHORT).show();
                                            txtDateBorn.setDanger();
                                            txtDateBorn.requestFocus();
                                        } else {
                                            try {
                                                // The text normally comes from the picker in this
                                                // pattern; a parse failure marks the field and
                                                // returns before anything is sent.
                                                SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
                                                format.parse(dateBorn);
                                                txtDateBorn.setDefault();
                                            } catch (Exception ex) {
                                                Toast.makeText(getActivity(), "La fecha es inválida", Toast.LENGTH_LONG).show();
                                                txtDateBorn.setDanger();
                                                txtDateBorn.requestFocus();
                                                return;
                                            }

                                            try {
                                                // The request is asynchronous, so the button is
                                                // disabled and the dialog dismissed at once whatever
                                                // the server later answers; JSON or encoding errors
                                                // here are only printed.
                                                UpdateUserData(dni, phone, gender, dateBorn);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            } catch (UnsupportedEncodingException e) {
                                                e.printStackTrace();
                                            }
                                            dialogButton.setEnabled(false);
                                            dialog.dismiss();
                                        }
                                    }
                                }
                            }
                        });

                        dialog.show();
                    } catch (Exception e) {
                        Log.e("Dialog", e.getMessage());
                    }
                }
            });
            // Pull-to-refresh asks for the code again; GetCode's onFinish stops the swipe
            // indicator.
            swipePromo.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    GetCode();
                }
            });
            // Requests the code as soon as the logged-in layout is built.
            GetCode();
        } else {
            // Guest layout: both buttons only start other activities, and no request is made from
            // this branch.
            rootView = inflater.inflate(R.layout.promo_monumental, container, false);
            //Controls
            Button btn_Ingresar_promo = (Button) rootView.findViewById(R.id.btn_Ingresar_promo);
            btn_Ingresar_promo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getActivity(), Login.class);
                    startActivity(i);
                }
            });

            Button btn_Invitation_promo = (Button) rootView.findViewById(R.id.btn_Invitation_promo);
            btn_Invitation_promo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getActivity(), Invitation.class);
                    startActivity(i);
                }
            });
        }
        return rootView;
    }

    /**
     * Posts the four values as a JSON body to /UpdateUserData; gender goes as a JSON boolean and
     * birthday as the dd/MM/yyyy text from the dialog.
     */
    private void UpdateUserData(String dni, String mobilePhone, Boolean gender, String dateBorn) throws JSONException, UnsupportedEncodingException {
        JSONObject jsonParams = new JSONObject();
        jsonParams.put("dni", dni);
        jsonParams.put("mobilePhone", mobilePhone);
        jsonParams.put("gender", gender);
        jsonParams.put("birthday", dateBorn);

        WcfClient.post(getActivity(), "/UpdateUserData", jsonParams, userInfo, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    // The reply's status is an object whose own status field is 0 on success;
                    // otherwise its errorMessage is shown in a toast.
                    int status = result.getJSONObject("status").getInt("status");
                    if (status == 0) {
                        Log.i("jsonParams", "Status: " + result.getString("status"));
                        Toast.makeText(getActivity(), getResources().getString(R.string.MsgUpdDataUser), Toast.LENGTH_SHORT).show();
                        // Reloads the code so the promo screen reflects the saved data.
                        GetCode();
                    } else {
                        Log.i("jsonParams", result.getString("status"));
                        Toast.makeText(getActivity(), result.getJSONObject("status").getString("errorMessage"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Utililities.handleError(getActivity(), "jsonParams", e, getResources().getString(R.string.ErrorUpdDataUser));
                }
            }

            @Override
            public void onFailure(Throwable e, String response) {
                Utililities.handleError(getActivity(), "jsonParams", e, getResources().getString(R.string.ErrorUpdDataUser));
            }
        });
    }

    /**
     * Shows the progress bar and placeholder text, then asks /GetMonumentalCode. Every view it
     * touches exists only in the logged-in layout, so it must not run for a guest; a failure
     * before the request is only logged.
     */
    private void GetCode() {
        try {
            pbCode.setVisibility(View.VISIBLE);
            tvCode.setText("Obteniendo...");
            RequestParams params = new RequestParams();
            // No query parameters are added; the request carries only what WcfClient takes from
            // userInfo.
            WcfClient.get("/GetMonumentalCode", params, userInfo, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(JSONObject result) {
                    // The screen may be gone by the time the reply comes.
                    if (getActivity() == null)
                        return;
                    try {
                        int status = result.getJSONObject("status").getInt("status");
                        if (status == 0) {
                            String code = result.getString("code");
                            // promoStatus picks what is shown: 1 and 3 are handled the same way
                            // (server message, plus code and QR when the code is non-empty), 2
                            // shows a fixed message and the data form button. Any other value
                            // changes nothing, so the placeholder text stays while the spinner
                            // stops.
                            int promoStatus = result.getInt("promoStatus");
                            String msg = result.getString("promoMessage");

                            switch (promoStatus) {
                                case 1:
                                    btnEnterData.setVisibility(View.GONE);
                                    tvPromoMsg.setText(msg);
                                    // An empty code hides the code row instead of drawing a QR for
                                    // it.
                                    if (!code.isEmpty()) {
                                        tvCode.setText(code);
                                        llCode.setVisibility(View.VISIBLE);
                                        // QR
                                        DrawQR(code);
                                    } else {
                                        llCode.setVisibility(View.GONE);
                                    }
                                    break;
                                case 2:
                                    tvPromoMsg.setText("Ya usaste tu promo inicial, para extender tus beneficios y poder disfrutarlos todos los días, ingresá en...");
                                    llCode.setVisibility(View.GONE);
                                    btnEnterData.setVisibility(View.VISIBLE);
                                    break;
                                case 3:
                                    btnEnterData.setVisibility(View.GONE);
                                    tvPromoMsg.setText(msg);
                                    if (!code.isEmpty()) {
                                        tvCode.setText(code);
                                        llCode.setVisibility(View.VISIBLE);
                                        // QR
                                        DrawQR(code);
                                    } else {
                                        llCode.setVisibility(View.GONE);
                                    }
                                    break;
                            }
                        } else if (status == 3) {
                            // An expired session is re-validated; on success ReintentGetCode calls
                            // GetCode again.
                            ReintentGetCode();
                        } else {
                            Utililities.handleError(getActivity(), "EventTab.GetMonumentalCode",
                                    result.getJSONObject("status").getString("errorMessage"), getResources().getString(R.string.ErrorGetEvents));
                        }
                    } catch (Exception e) {
                        // A malformed reply shows an error and puts a retry hint in the code
                        // field.
                        Utililities.handleError(getActivity().getApplicationContext(), "EventTab.GetMonumentalCode", e, getResources().getString(R.string.ErrorGetNewNotificationsCounter));
                        tvCode.setText("Error: intentá nuevamente");
                    }
                }

                @Override
                public void onFailure(Throwable e, String response) {
                    if (getActivity() == null)
                        return;
                    Utililities.handleError(getActivity().getApplicationContext(), "EventTab.GetMonumentalCode", e, getResources().getString(R.string.ErrorGetNewNotificationsCounter));
                    tvCode.setText("Error: intentá nuevamente");
                }

                @Override
                public void onFinish() {
                    // Runs after both success and failure, so the progress bar and the swipe
                    // indicator stop either way.
                    pbCode.setVisibility(View.GONE);
                    swipePromo.setRefreshing(false);
                }
            });
        } catch (Exception e) {
            Log.e("doBackPressed", e.getMessage());
        }
    }

    /**
     * Encodes code as plain-text QR_CODE at a size from Utils.computeLongestImageSize and puts the
     * bitmap in imgMonuQR. On WriterException the stack trace is printed and the view keeps its
     * previous image.
     */
    private void DrawQR(String code) {
        // Encode the code as a QR bitmap
        int qrCodeDimention = Utils.computeLongestImageSize(getActivity().getWindowManager());
        QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(code, null, "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), qrCodeDimention);
        ImageView imgMonuQR = (ImageView) rootView.findViewById(R.id.imgMonuQR);
        try {
            Bitmap bitmap = qrCodeEncoder.encodeAsBitmap();
            imgMonuQR.setImageBitmap(bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes the refresh icon restart paging: it resets all paging fields including pageSize,
     * empties the list, shows the loading footer and reloads through AddElements. SetFavoriteEvent
     * reaches the same path through performClick.
     */
    private void addEventRefreshListener() {
        try {
            imgEventRefresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stays disabled until an event request's onFinish enables it again, so taps
                    // during a load are ignored.
                    imgEventRefresh.setEnabled(false);
                    pbEventRefresh.setVisibility(View.VISIBLE);
                    imgEventRefresh.setVisibility(View.INVISIBLE);
                    startRowIndex = 1;
                    pageSize = 6;
                    lastEventID = 0;
                    lastPage = false;
                    listEvents.clear();
                    // The empty view is removed before the loading footer is added so the two
                    // never show together.
                    mListView.removeFooterView(emptyView);
                    mListView.addFooterView(footerView);
                    mAdapter.notifyDataSetChanged();
                    AddElements();
                }
            });
        } catch (Exception e) {
            Log.e("addEventRefreshListener", e.getMessage());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Records the first visible row in appState, passes the tapped event as a Serializable extra
     * named EventDetail and starts DetailEventFragment as an activity. A row with no item, such as
     * a footer, does nothing.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        try {
            ListEventDetail selectEvent = (ListEventDetail) parent.getItemAtPosition(position);
            if (selectEvent != null) {
                appState.setDetailScrollIndex(mListView.getFirstVisiblePosition());
                Bundle bundle = new Bundle();
                bundle.putSerializable("EventDetail", selectEvent);
                appState.setMainFragment(false);

                Intent intent = new Intent(getActivity().getApplicationContext(), DetailEventFragment.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        } catch (Exception e) {
            Log.e("onItemClick", e.getMessage());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        try {
            inflater.inflate(R.menu.main_menu, menu);
        } catch (Exception e) {
            Log.e("onCreateOptionsMenu", e.getMessage());
        }
    }

    /**
     * The fragment's tag picks the list: 1 all events, 2 favourites (logged-in users only), 3
     * events near the user. A tag that is not a number throws and is only logged, and other
     * numbers load nothing. Logged-in users also get the unread counter refreshed, whatever the
     * tag.
     */
    protected void AddElements() {
        try {
            switch (Integer.parseInt(getTag())) {
                case 1:
                    GetAllEvents();
                    break;
                case 2:
                    if (appState.isLogged()) {
                        GetMyEvents();
                    }
                    break;
                case 3:
                    GetAllEventsByCoords();
                    break;
            }
            if (appState.isLogged()) {
                GetNewNotificationsCounter();
            }
        } catch (Exception e) {
            Log.e("AddElements", e.getMessage());
        }
    }

    /**
     * The clear_cache item empties the ImageFetcher cache and confirms with a toast; other items
     * go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.clear_cache:
                mImageFetcher.clearCache();
                Toast.makeText(getActivity(), R.string.clear_cache_complete_toast, Toast.LENGTH_SHORT).show();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Limpia elementos de las tabs
     */
    private void cleanTabs() {
        try {
            appState.setDetailScrollIndex(0);
            loading = true;
            pbEventRefresh.setVisibility(View.VISIBLE);
            imgEventRefresh.setVisibility(View.INVISIBLE);
            startRowIndex = 1;
            lastEventID = 0;
            listEvents.clear();
            lastPage = false;
            mListView.removeFooterView(emptyView);
            mListView.addFooterView(footerView);
            mAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            Log.e("cleanTabs", e.getMessage());
        }
    }

    /**
     * Get con la cantidad de notificaciones
     */
    private void GetNewNotificationsCounter() throws JSONException {
        try {
            RequestParams params = new RequestParams();
            WcfClient.get("/GetNewNotificationsCounter", params, userInfo, new JsonHttpResponseHandler() {
                // Kept on the handler between callbacks; it stays 0 on failure or a non-zero
                // status, which hides the badge in onFinish.
                int unreadCount = 0;

                @Override
                public void onSuccess(JSONObject result) {
                    try {
                        int status = result.getJSONObject("status").getInt("status");
                        if (status == 0) {
                            unreadCount = result.getInt("unreadCount");
                        }
                    } catch (Exception e) {
                        Utililities.handleError(getActivity().getApplicationContext(), "EventTab.GetNewNotificationsCounter", e, getResources().getString(R.string.ErrorGetNewNotificationsCounter));
                    }
                }

                @Override
                public void onFailure(Throwable e, String response) {
                    Utililities.handleError(getActivity().getApplicationContext(), "EventTab.GetNewNotificationsCounter", e, getResources().getString(R.string.ErrorGetNewNotificationsCounter));
                }

                @Override
                public void onFinish() {
                    try {
                        // The badge lives in the activity's layout, not in rootView, so it is
                        // looked up through getActivity and skipped when the fragment is detached
                        // or the view is absent.
                        if (getActivity() != null) {
                            TextView txtNewNotifCounter = (TextView) getActivity().findViewById(R.id.txtNewNotifCount);

                            if (txtNewNotifCounter != null) {
                                // A count of 3 shows 3 and makes the badge visible; 0 sets the
                                // text to 0 and hides it.
                                if (unreadCount > 0) {
                                    txtNewNotifCounter.setText(String.valueOf(unreadCount));
                                    txtNewNotifCounter.setVisibility(View.VISIBLE);
                                } else {
                                    txtNewNotifCounter.setText("0");
                                    txtNewNotifCounter.setVisibility(View.INVISIBLE);
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e("onFinish", e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            Log.e("doBackPressed", e.getMessage());
        }
    }

    /**
     * Get para todos los eventos
     */
    private void GetAllEvents() throws JSONException {
        RequestParams params = new RequestParams();
        // All three values go as strings; a first load sends lastEventID 0, startRowIndex 1 and
        // pageSize 6.
        params.put("lastEventID", Integer.toString(lastEventID));
        params.put("startRowIndex", Integer.toString(startRowIndex));
        params.put("pageSize", Integer.toString(pageSize));

        WcfClient.get("/GetAllEvents", params, userInfo, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    int status = result.getJSONObject("status").getInt("status");
                    if (status == 0) {
                        cleanTabs();
                        // cleanTabs has just added footerView, so it is removed before the rows
                        // are filled.
                        mListView.removeFooterView(footerView);
                        FillListEvent(result);
                    } else if (status == 3) {
                        Utililities.handleError(getActivity().getApplicationContext(), "MainFragment.GetAllEvents",
                                result.getJSONObject("status").getString("errorMessage"), getResources().getString(R.string.MsgSessionExpired));
                        //Re-Login Intent
                        ReintentLogin(1);
                    } else {
                        Utililities.handleError(getActivity().getApplicationContext(), "MainFragment.GetAllEvents",
                                result.getJSONObject("status").getString("errorMessage"), getResources().getString(R.string.ErrorGetEvents));
                    }
                } catch (Exception e) {
                    Utililities.handleError(getActivity().getApplicationContext(), "MainFragment.GetAllEvents", e, getResources().getString(R.string.ErrorGetEvents));
                }
            }

            @Override
            public void onFailure(Throwable e, String response) {
                Utililities.handleError(getActivity().getApplicationContext(), "MainFragment.GetAllEvents", e, getResources().getString(R.string.ErrorGetEvents));
                // On a network failure both footers come off, leaving neither a loading nor an
                // empty indicator.
                mListView.removeFooterView(footerView);
                mListView.removeFooterView(emptyView);
            }

            @Override
            public void onFinish() {
                // After success or failure, loading ends and the refresh icon is shown and enabled
                // again.
                loading = false;
                pbEventRefresh.setVisibility(View.INVISIBLE);
                imgEventRefresh.setVisibility(View.VISIBLE);
                imgEventRefresh.setEnabled(true);
            }
        });
    }

    /**
     * Get para mis eventos seguidos
     */
    private void GetMyEvents() throws JSONException {
        RequestParams params = new RequestParams();
        params.put("lastEventID", Integer.toString(lastEventID));
        params.put("startRowIndex", Integer.toString(startRowIndex));
        params.put("pageSize", Integer.toString(pageSize));

        WcfClient.get("/GetFavoritesEvents", params, userInfo, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    int status = result.getJSONObject("status").getInt("status");
                    if (status == 0) {
                        cleanTabs();
                        mListView.removeFooterView(footerView);
                        FillListEvent(result);
                    } else if (status == 3) {
                        Utililities.handleError(getActivity().getApplicationContext(), "MainFragment.GetMyEvents",
                                result.getJSONObject("status").getString("errorMessage"), getResources().getString(R.string.MsgSessionExpired));
                        //Re-Login Intent
                        ReintentLogin(3);
                    } else {
                        Utililities.handleError(getActivity().getApplicationContext(), "MainFragment.GetMyEvents",
                                result.getJSONObject("status").getString("errorMessage"), getResources().getString(R.string.ErrorGetEvents));
                    }
                } catch (Exception e) {
                    Utililities.handleError(getActivity().getApplicationContext(), "MainFragment.GetMyEvents", e, getResources().getString(R.string.ErrorGetEvents));
                }
            }

            @Override
            public void onFailure(Throwable e, String response) {
                Utililities.handleError(getActivity().getApplicationContext(), "MainFragment.GetMyEvents", e, getResources().getString(R.string.ErrorGetEvents));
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
     * Get para todos los eventos por coordenadas
     */
    private void GetAllEventsByCoords() throws JSONException {
        locationUser = appState.getCurrentLoc();
        if (locationUser == null) {
            //Get localización
            try {
                // getLocation2 may return null or throw; an exception is only logged, and in both
                // cases locationUser stays null so the toast branch runs.
                Location loc = getLocation2();
                appState.setCurrentLoc(loc);
                locationUser = appState.getCurrentLoc();
            } catch (Exception e) {
                Log.e("GetAllEventsByCoords", e.getMessage());
            }
        }

        //Si tengo localización, obtengo eventos por coords
        if (locationUser != null) {
            RequestParams params = new RequestParams();
            // Coordinates go as decimal-degree strings together with the same paging values as the
            // other lists; ReintentLogin code 2 retries this query.
            params.put("lat", Double.toString(locationUser.getLatitude()));
            params.put("lng", Double.toString(locationUser.getLongitude()));
            params.put("lastEventID", Integer.toString(lastEventID));
            params.put("startRowIndex", Integer.toString(startRowIndex));
            params.put("pageSize", Integer.toString(pageSize));

            WcfClient.get("/GetAllEventsByCoords", params, userInfo, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(JSONObject result) {
                    try {
                        int status = result.getJSONObject("status").getInt("status");
                        if (status == 0) {
                            cleanTabs();
                            mListView.removeFooterView(footerView);
                            FillListEvent(result);
                        } else if (status == 3) {
                            Utililities.handleError(getActivity().getApplicationContext(), "MainFragment.GetAllEventsByCoords",
                                    result.getJSONObject("status").getString("errorMessage"), getResources().getString(R.string.MsgSessionExpired));
                            //Re-Login Intent
                            ReintentLogin(2);
                        } else {
                            Utililities.handleError(getActivity().getApplicationContext(), "MainFragment.GetAllEventsByCoords",
                                    result.getJSONObject("status").getString("errorMessage"), getResources().getString(R.string.ErrorGetEvents));
                        }
                    } catch (Exception e) {
                        Utililities.handleError(getActivity().getApplicationContext(), "MainFragment.GetAllEventsByCoords", e, getResources().getString(R.string.ErrorGetEvents));
                    }
                }

                @Override
                public void onFailure(Throwable e, String response) {
                    Utililities.handleError(getActivity().getApplicationContext(), "MainFragment.GetAllEventsByCoords", e, getResources().getString(R.string.ErrorGetEvents));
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
        } else {
            Toast.makeText(getActivity(), getResources().getString(R.string.MsgCantGetLocation), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same re-validation as ReintentLogin, but on success only GetCode runs again, with the new
     * session.
     */
    private void ReintentGetCode() throws JSONException {
        JSONObject jsonParams = new JSONObject();

        // Stored credentials come from Utililities.getUserLogin as a JSON object with userName and
        // password; a missing key throws JSONException to the caller.
        String userName = Utililities.getUserLogin(getActivity().getApplicationContext()).getString("userName");
        jsonParams.put("userName", userName);
        String password = Utililities.getUserLogin(getActivity().getApplicationContext()).getString("password");
        jsonParams.put("userPassword", password);
        String pushDeviceRegistrationID = Utililities.getRegistrationId(getActivity().getApplicationContext());
        // With no stored registration ID a handshake is started using the current session ID; the
        // value sent below is the one read before that call.
        if (pushDeviceRegistrationID.equals(""))
            Utililities.RegistrationIDHandShake(getActivity().getApplicationContext(), UserInfo.getInstance(getActivity().getApplicationContext()).getSessionID());
        jsonParams.put("pushDeviceRegistrationID", pushDeviceRegistrationID);
        WcfClient.post(getActivity().getApplicationContext(), "/SessionExpiredValidation", jsonParams, userInfo, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject timeline) {
                // Replies that arrive after the fragment is detached are dropped.
                if (getActivity() == null)
                    return;
                try {
                    int status = timeline.getJSONObject("status").getInt("status");
                    if (status == 0) {
                        // The reply refreshes the stored user data before GetCode sends userInfo
                        // again.
                        UserInfo.fillUserInfo(getActivity().getApplicationContext(), timeline);
                        GetCode();
                    } else {//Error en la re-validación Logout
                        Utililities.Logout(getActivity(), getActivity().getApplicationContext(), true, false);
                    }
                } catch (JSONException e) {
                    Utililities.handleError(getActivity().getApplicationContext(), "SessionExpiredValidation", e.getMessage(), getResources().getString(R.string.ErrorCloseSesion));
                }
            }

            @Override
            public void onFailure(Throwable e, String response) {
                if (getActivity() == null)
                    return;
                Intent intent = new Intent(getActivity().getApplicationContext(), Validation.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Re-validates an expired session with the stored credentials; on status 0 it refreshes
     * UserInfo and reruns the request named by method: 1 GetAllEvents, 2 GetAllEventsByCoords, 3
     * GetMyEvents. These codes differ from the tags AddElements uses. Any other status logs out,
     * and a network failure opens the Validation screen.
     */
    private void ReintentLogin(final int method) throws JSONException {
        JSONObject jsonParams = new JSONObject();

        String userName = Utililities.getUserLogin(getActivity().getApplicationContext()).getString("userName");
        jsonParams.put("userName", userName);
        String password = Utililities.getUserLogin(getActivity().getApplicationContext()).getString("password");
        jsonParams.put("userPassword", password);
        String pushDeviceRegistrationID = Utililities.getRegistrationId(getActivity().getApplicationContext());
        if (pushDeviceRegistrationID.equals(""))
            Utililities.RegistrationIDHandShake(getActivity().getApplicationContext(), UserInfo.getInstance(getActivity().getApplicationContext()).getSessionID());
        jsonParams.put("pushDeviceRegistrationID", pushDeviceRegistrationID);

        Log.i("EventFragment", "SessionExpiredValidation");
        WcfClient.post(getActivity().getApplicationContext(), "/SessionExpiredValidation", jsonParams, userInfo, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject timeline) {
                try {
                    int status = timeline.getJSONObject("status").getInt("status");
                    if (status == 0) {
                        UserInfo.fillUserInfo(getActivity().getApplicationContext(), timeline);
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
                            }
                        } catch (JSONException e) {
                            Utililities.handleError(getActivity().getApplicationContext(), "CheckLogin", e, getResources().getString(R.string.ErrorLogin));
                        }
                    } else {//Error en la re-validación Logout
                        Utililities.Logout(getActivity(), getActivity().getApplicationContext(), true, false);
                    }
                } catch (JSONException e) {
                    Utililities.handleError(getActivity().getApplicationContext(), "SessionExpiredValidation", e.getMessage(), getResources().getString(R.string.ErrorCloseSesion));
                }
            }

            @Override
            public void onFailure(Throwable e, String response) {
                Intent intent = new Intent(getActivity().getApplicationContext(), Validation.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Llena la lista de eventos
     */
    private void FillListEvent(JSONObject result) throws JSONException {
        int length = result.getJSONArray("events").length();
        // newCount is shown as the number followed by the new_events_upp text.
        int newCount = result.getInt("newCount");
        if (getActivity() != null) {
            // Title and subtitle views are in the activity; a missing one throws, and the calling
            // handler reports it as an error.
            TextView txtCustomBarTitle = (TextView) getActivity().findViewById(R.id.txtCustomBarTitle);
            txtCustomBarTitle.setText(getResources().getString(R.string.events));
            TextView txtCustomBarSubTitle = (TextView) getActivity().findViewById(R.id.lblNewEvents);
            txtCustomBarSubTitle.setText(newCount + getResources().getString(R.string.new_events_upp));
            // Fewer events than requested means no later page exists.
            if (length < pageSize) {
                lastPage = true;
            }
            // pageSize grows by the count received: after a full first page of 6 it is 12, so a
            // later reply of 5 would set lastPage.
            pageSize = pageSize + length;

            for (int i = 0; i < length; i++) {

                JSONObject item = result.getJSONArray("events").getJSONObject(i);

                int eventID = item.getInt("eventID");
                String title = item.getString("title");
                boolean isFinish = item.getBoolean("isFinish");
                boolean isNew = item.getBoolean("isNew");
                String dateFormat = item.getString("startDateTime");
                // startDateTime must hold six slash-separated parts, day
                // name/day/month/year/hour/minutes; fewer parts throw
                // ArrayIndexOutOfBoundsException, which the calling handler catches. The text
                // becomes dayName, day, of, month, of, year, at, hour:minutes Hs., using the
                // localized of and at strings.
                String[] date1 = dateFormat.split("/");
                String dayName = date1[0];
                String day = date1[1];
                String month = date1[2];
                String year = date1[3];
                String hour = date1[4];
                String minutes = date1[5];

                String date = dayName + ", " + day + getResources().getString(R.string.of) + month + getResources().getString(R.string.of) + year + getResources().getString(R.string.at) + hour + ":" + minutes + " Hs.";

                boolean isReadQR = item.getBoolean("isReadQR");
                String description = item.getString("description");
                String image = item.getString("image");
                double latitude = item.getDouble("latitude");
                double longitude = item.getDouble("longitude");
                int userFavoriteEventID = item.getInt("userFavEventID");
                // Measured from userLat/userLng, which are 0.0 until getLocation or getLocation2
                // finds a position; a distance of 2.45 km is shown as 2.5 Km. with the default
                // locale's decimal mark.
                float dist = getDistance(latitude, longitude);
                String address = item.getString("address") + " / a " + String.format("%.1f", dist) + " Km.";
                String contact = item.getString("contact");

                listEvents.add(new ListEventDetail(eventID, title, isFinish, isNew, date, isReadQR, description, image, latitude, longitude, userFavoriteEventID, address, contact));
            }
            if (length != 0) {
                // The first event's ID is kept as lastEventID for the next request.
                lastEventID = result.getJSONArray("events").getJSONObject(0).getInt("eventID");
                // checkEventsImg gets the whole list; if any image is still missing, a Handler on
                // the calling thread checks every 2 seconds, starting at delay 0, and refreshes
                // the list once all images exist.
                ListEventDetail.checkEventsImg(getActivity().getApplicationContext(), listEvents);
                if (!ListEventDetail.existAllEventImg(getActivity().getApplicationContext(), listEvents)) {
                    hndImgs = new Handler();
                    rnaImgs = new Runnable() {
                        @Override
                        public void run() {
                            if (ListEventDetail.existAllEventImg(getActivity().getApplicationContext(), listEvents)) {
                                mListView.removeFooterView(footerView);
                                mAdapter.notifyDataSetChanged();
                            } else {
                                hndImgs.postDelayed(this, 2000);
                            }
                        }
                    };
                    hndImgs.postDelayed(rnaImgs, 0);
                }
            } else {
                // An empty reply on an empty list shows emptyView instead of the loading footer;
                // either way any scroll listener is removed.
                if (mListView.getChildCount() == 0) {
                    mListView.removeFooterView(footerView);
                    mListView.addFooterView(emptyView);
                }
                mListView.setOnScrollListener(null);
            }

            // The loading footer is removed and the list redrawn after every fill, empty or not.
            mListView.removeFooterView(footerView);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Marca o desmarca un evento como favorito
     */
    private void SetFavoriteEvent(int eventId, Boolean setFav, final ImageView btnSetFav) throws JSONException {
        RequestParams params = new RequestParams();
        params.put("eventID", Integer.toString(eventId));
        params.put("setFav", Boolean.toString(setFav));

        WcfClient.get("/SetFavoriteEvent", params, userInfo, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    int status = result.getJSONObject("status").getInt("status");
                    if (status == 0) {
                        // performClick runs the refresh listener, so imgEventRefresh and the list
                        // views must already be set.
                        imgEventRefresh.performClick();
                    } else if (status == 3) {
                        Utililities.handleError(getActivity().getApplicationContext().getApplicationContext(), "EventTab.SetFavoriteEvent",
                                result.getJSONObject("status").getString("errorMessage"), getResources().getString(R.string.MsgSessionExpired));
                        //Re-Login Intent
                        ReintentLogin(2);
                    } else {
                        Utililities.handleError(getActivity().getApplicationContext().getApplicationContext(), "EventTab.SetFavoriteEvent",
                                result.getJSONObject("status").getString("errorMessage"), getResources().getString(R.string.ErrorSettingFavEvent));
                    }
                } catch (Exception e) {
                    Utililities.handleError(getActivity().getApplicationContext(), "EventTab.SetFavoriteEvent", e, getResources().getString(R.string.ErrorSettingFavEvent));
                }
            }

            @Override
            public void onFailure(Throwable e, String response) {
                Utililities.handleError(getActivity().getApplicationContext(), "EventTab.SetFavoriteEvent", e, getResources().getString(R.string.ErrorSettingFavEvent));
            }

            @Override
            public void onFinish() {
                btnSetFav.setEnabled(true);
            }
        });
    }

    //devuelve distancia entre los dos puntos en kilómetros
    private float getDistance(double eventLat, double eventLng) {
        // The provider strings are only labels; the point comes from userLat/userLng.
        Location userLoc = new Location("point A");
        userLoc.setLatitude(userLat);
        userLoc.setLongitude(userLng);

        Location eventLoc = new Location("point B");
        eventLoc.setLatitude(eventLat);
        eventLoc.setLongitude(eventLng);

        // distanceTo gives meters, so dividing by 1000 gives kilometers: 1500 m becomes 1.5.
        float distance = (userLoc.distanceTo(eventLoc) / 1000);
        return distance;
    }

    /**
     * Picks the first enabled provider in the order GPS, network, passive and copies its last
     * known fix into userLat/userLng. No update is requested, so with no stored fix location is
     * null, the exception is printed and the fields keep their old values.
     */
    public void getLocation() {
        try {
            locationManager = (LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                // getting GPS status
                boolean isGPSEnabled = locationManager
                        .isProviderEnabled(LocationManager.GPS_PROVIDER);

                // getting network status
                boolean isNetworkEnabled = locationManager
                        .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                Location location;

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

                userLat = location.getLatitude();
                userLng = location.getLongitude();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same provider order as getLocation, but returns the last known fix, which may be null, and
     * updates userLat/userLng only when it is non-null. Exceptions such as a missing location
     * permission are not caught here; GetAllEventsByCoords catches them.
     */
    public android.location.Location getLocation2() {

        locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        Location location = null;
        if (locationManager != null) {
            // getting GPS status
            boolean isGPSEnabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);

            // getting network status
            boolean isNetworkEnabled = locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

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

            // No last known position for the provider
            if (location != null) {
                userLat = location.getLatitude();
                userLng = location.getLongitude();
            }
        }
        return location;
    }

    /**
     * Adapter over the list passed in, which onCreate makes the same object as listEvents; row IDs
     * are simply positions.
     */
    private class ListEventAdapter extends BaseAdapter {
        private Context context;
        private int layoutId;
        private ArrayList<?> items;

        public ListEventAdapter(Context context, int layoutId, ArrayList<?> items) {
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
        public View getView(int position, View convertView, ViewGroup parent) {

            // Recycled rows are reused and only refilled; new rows are inflated without a parent.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(layoutId, null);
            }

            // Items are cast to ListEventDetail, so the list may hold only that type.
            final Object item = items.get(position);
            if (item != null) {

                TextView txtEventDate = (TextView) convertView
                        .findViewById(R.id.txtEventDate0);
                // Each text view is optional in the row layout; imgSignNew and imgSetFavorite
                // below are used without a null check, so the layout must contain them.
                if (txtEventDate != null) {
                    txtEventDate.setText(((ListEventDetail) (item)).getStartDateTime());
                }

                TextView txtAddress = (TextView) convertView
                        .findViewById(R.id.txtEventLocation);
                if (txtAddress != null) {
                    txtAddress.setText(((ListEventDetail) (item)).getAddress());
                }

                TextView txtTitleEvent = (TextView) convertView
                        .findViewById(R.id.txtTitleEvent0);
                if (txtTitleEvent != null) {
                    txtTitleEvent.setText(((ListEventDetail) (item)).getTitle());
                }

                TextView txtDescriptionEvent = (TextView) convertView
                        .findViewById(R.id.txtDescriptionEvent0);
                if (txtDescriptionEvent != null) {
                    txtDescriptionEvent.setText(((ListEventDetail) (item)).getDescription());
                }

                ImageView imgEvent = (ImageView) convertView
                        .findViewById(R.id.imgEvent);
                if (imgEvent != null) {
                    // The bitmap is looked up by event ID through ListEventDetail.getEventImg, not
                    // through mImageFetcher.
                    imgEvent.setImageBitmap(ListEventDetail.getEventImg(((ListEventDetail) (item)).getEventID(), getActivity().getApplicationContext()));
                }

                ImageView imgNewEvent = (ImageView) convertView
                        .findViewById(R.id.imgSignNew);
                // Reset to INVISIBLE first because a recycled row keeps the previous item's state.
                imgNewEvent.setVisibility(View.INVISIBLE);
                if (((ListEventDetail) (item)).isNew()) {
                    imgNewEvent.setVisibility(View.VISIBLE);
                }
                final ImageView imgFavorite = (ImageView) convertView.findViewById(R.id.imgSetFavorite);
                // A positive userFavoriteEventID marks the event as a favourite.
                if (((ListEventDetail) (item)).getUserFavoriteEventID() > 0) {
                    imgFavorite.setVisibility(View.VISIBLE);
                } else {
                    imgFavorite.setVisibility(View.INVISIBLE);
                }
                // Rebinding sets a new listener, so a tap acts on the item bound last; the icon
                // stays disabled until SetFavoriteEvent's onFinish.
                imgFavorite.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imgFavorite.setEnabled(false);
                        try {
                            // Toggles: a favourite is removed with setFav false and any other
                            // event added with true; the icon changes at once, before the server
                            // answers, and a successful answer reloads the list.
                            if (((ListEventDetail) (item)).getUserFavoriteEventID() > 0) {
                                imgFavorite.setImageResource(R.drawable.ic_evento_favorito_quitar);
                                SetFavoriteEvent(((ListEventDetail) (item)).getEventID(), false, imgFavorite);
                            } else {
                                imgFavorite.setImageResource(R.drawable.ic_evento_favorito_agregar);
                                SetFavoriteEvent(((ListEventDetail) (item)).getEventID(), true, imgFavorite);
                            }
                        } catch (Exception e) {
                            Utililities.handleError(getActivity().getApplicationContext(), "EventTab.ListEventAdapter", e, getResources().getString(R.string.ErrorSettingFavEvent));
                        }
                    }
                });
            }
            return convertView;
        }
    }

    /**
     * Marks a field that failed validation and moves focus to it.
     */
    private void setDangerStyle(BootstrapEditText object) {
        object.setDanger();
        object.requestFocus();
    }

    /**
     * Clears the danger style once a field passes validation.
     */
    private void setDefaultStyle(BootstrapEditText object) {
        object.setDefault();
    }
}
