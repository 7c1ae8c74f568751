package assist.ticketin.android;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import assist.ticketin.android.restclient.WcfClient;
import assist.ticketin.android.utils.Utililities;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class QRCodeViewer extends FragmentActivity {

    ApplicationState appState;
    UserInfo userInfo;

    RelativeLayout rlCodeQR;
    private RelativeLayout btnBackQRCode;
    private TextView lblTitlle;
    private ImageView imgCheckQR;
    private RelativeLayout rlSpinner;
    private int ticketUserID;

    private static ViewPager _mViewPager;
    private static Context context;
    private static ViewPagerAdapter _adapter;
    private static ArrayList<QRCodes> lstQRCodes = new ArrayList<>();

    private int resultado;
    private LocalBroadcastManager lbm;

    private double userLat;
    private double userLng;
    // Without a known position the distance is left out, as in the events list.
    private boolean located;
    private LocationManager locationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            userInfo = UserInfo.getInstance(getApplicationContext());

            appState = ((ApplicationState) getApplicationContext());
            lbm = LocalBroadcastManager.getInstance(getApplicationContext());

            setContentView(R.layout.qrcode_viewer);

            rlCodeQR = (RelativeLayout) findViewById(R.id.rlCodeQR);
            imgCheckQR = (ImageView) findViewById(R.id.imgCheckQR);
            lblTitlle = (TextView) findViewById(R.id.lblTitleQRCode);
            btnBackQRCode = (RelativeLayout) findViewById(R.id.btnBackQRCode);
            btnBackQRCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            if (getIntent().hasExtra("ticketUserID"))
                ticketUserID = getIntent().getExtras().getInt("ticketUserID");

            getLocation();

            setUpView();

        } catch (Exception ex) {
            Utililities.handleError(getApplicationContext(), "QRCodeViewer.onCreate", ex, getResources().getString(R.string.GenericError));
        }
    }

    @Override
    public void onPause() {
        lstQRCodes.clear();

        if (_mViewPager != null)
            _mViewPager.removeAllViews();
        if (_adapter != null)
            _adapter.notifyDataSetChanged();

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            GetQRByTicket( ticketUserID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setUpView() {
        _mViewPager = (ViewPager) findViewById(R.id.viewPager);
        _adapter = new ViewPagerAdapter(
                getApplicationContext(),
                getSupportFragmentManager(), lstQRCodes);
        _mViewPager.setAdapter(_adapter);
        _mViewPager.setCurrentItem(0);

        _mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                QRCodes firstQr = lstQRCodes.get(position);

                setHeader(firstQr.getEventDate(), firstQr.getEventName(), firstQr.getEventTicketState(), firstQr.getEventTicketType(), firstQr.getTicketUserID(), position + 1, firstQr.getTicketsCount(), firstQr.getAddress());
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

        });
        _adapter.notifyDataSetChanged();
    }

    public void goToPage(int page) {
        _mViewPager.setCurrentItem(page);
    }

    private void setHeader(final String date, final String title, int state, final String ticketType, final int ticketUserID, int position, int ticketsCount, final String address) {
        // Location
        TextView txtLocation = (TextView) findViewById(R.id.txtEventLocationQR);
        txtLocation.setText(address);

        // Date
        TextView txtEventDate = (TextView) findViewById(R.id.txtEventDateQR);

        String[] ticketDate = date.split("/");
        String dayName = ticketDate[0].substring(0, 1).toUpperCase() + ticketDate[0].substring(1).toLowerCase();
        String day = ticketDate[1];
        String month = ticketDate[2].substring(0, 1).toUpperCase() + ticketDate[2].substring(1).toLowerCase();
        String year = ticketDate[3];
        String hour = ticketDate[4];
        String minutes = ticketDate[5];
        txtEventDate.setText(dayName + ", " + day + getResources().getString(R.string.of) + month + getResources().getString(R.string.of) + year + getResources().getString(R.string.at) + hour + ":" + minutes + " Hs.");

        // Description
        TextView txtDescriptionEventQR = (TextView) findViewById(R.id.txtDescriptionEventQR);
        txtDescriptionEventQR.setText(title);

        // Ticket Type
        TextView txtTicketType = (TextView) findViewById(R.id.txtTicketEventQR);
        txtTicketType.setText(ticketType.toUpperCase());

        //Ticket Number
        TextView lblTicketNumber = (TextView) findViewById(R.id.lblTicketNumberID);
        lblTicketNumber.setText(String.valueOf(ticketUserID));

        // Used
        Button btnShareCodeQR = (Button) findViewById(R.id.btnShareCodeQR);
        if (state == appState.getCheckinStatusIngresado()) {
            rlCodeQR.setEnabled(false);
            imgCheckQR.setImageResource(R.drawable.ic_navbar_code_used);
            lblTitlle.setText(getResources().getString(R.string.used_code));
            btnShareCodeQR.setEnabled(false);
            btnShareCodeQR.setBackgroundColor(getApplication().getResources().getColor(R.color.red));
        }


        else if (state == appState.getCheckinStatusNoingresado()) {
            rlCodeQR.setEnabled(true);
            imgCheckQR.setImageResource(R.drawable.ic_navbar_code_unused);
            lblTitlle.setText(getResources().getString(R.string.enable_code));
            btnShareCodeQR.setEnabled(true);
            btnShareCodeQR.setBackgroundColor(getApplication().getResources().getColor(R.color.green));
            btnShareCodeQR.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent i = new Intent(QRCodeViewer.this, ShareQR.class);
                    i.putExtra("ticketUserID", ticketUserID);
                    i.putExtra("date", date);
                    i.putExtra("title", title);
                    i.putExtra("ticketType", ticketType);
                    i.putExtra("address", address);
                    startActivity(i);

                }
            });
        }
    }

    // Metodo que se utiliza cuando se tiene el id del event
    private void GetQRs(int eventID) throws JSONException {
        rlSpinner = (RelativeLayout) findViewById(R.id.rlSpinner);
        rlSpinner.setVisibility(View.VISIBLE);

        // Preparamos el request
        RequestParams params = new RequestParams();
        params.put("eventID", Integer.toString(eventID));

        // RELLENAMOS LA LISTA DE QR
        WcfClient.get("/GetEventTickets", params, this.userInfo, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    int status = result.getJSONObject("status").getInt("status");
                    if (status == 0) {

                        // The reply holds all the codes; one that arrives after a pause and
                        // resume replaces the list instead of adding to it.
                        lstQRCodes.clear();
                        int length = result.getJSONArray("eventTickets").length();
                        for (int i = 0; i < length; i++) {

                            QRCodes qr = new QRCodes();
                            JSONObject item = result.getJSONArray("eventTickets").getJSONObject(i);

                            // agrego datos a qrcode
                            qr.setEventTicketID(item.getInt("eventTicketID"));
                            qr.setEventID(item.getInt("eventID"));
                            qr.setEventName(item.getString("eventName"));
                            qr.setEventDate(item.getString("eventDate"));
                            qr.setEventTicketState(item.getInt("eventTicketState"));
                            qr.setQrCode(item.getString("qrCode"));
                            qr.setBarCode(item.getString("barCode"));
                            qr.setEventTicketType(item.getString("ticketTypeName"));
                            qr.setTicketUserID(item.getInt("ticketUserID"));
                            qr.setTicketsCount(result.getInt("ticketCount"));

                            float dist = getDistance(item.getDouble("latitude"), item.getDouble("longitude"));
                            String address = item.getString("address") + (located ? " / a " + String.format("%.1f", dist) + " Km." : "");
                            qr.setAddress(address);

                            lstQRCodes.add(qr);
                            _adapter.notifyDataSetChanged();
                        }

                        if (!lstQRCodes.isEmpty()) {
                            QRCodes firstQr = lstQRCodes.get(0);
                            setHeader(firstQr.getEventDate(), firstQr.getEventName(), firstQr.getEventTicketState(), firstQr.getEventTicketType(), firstQr.getTicketUserID(), 1, firstQr.getTicketsCount(), firstQr.getAddress());
                        } else {
                            resultado = 1;
                            finish();
                        }
                    } else if (status == 3) {
                        Utililities.handleError(getApplicationContext(), "QRCodeViewer.GetEventTickets", result.getJSONObject("status").getString("errorMessage"), getResources().getString(R.string.MsgSessionExpired));
                        Utililities.Logout(QRCodeViewer.this, getApplicationContext(), true, false);
                    } else {
                        Utililities.handleError(getApplicationContext(), "QRCodeViewer.GetEventTickets", result.getJSONObject("status").getString("errorMessage"), getResources().getString(R.string.ErrorGetTickets));
                    }
                } catch (Exception ex) {
                    Utililities.handleError(getApplicationContext(), "QRCodeViewer.GetEventTickets", ex, getResources().getString(R.string.ErrorGetTickets));
                }

            }

            @Override
            public void onFailure(Throwable e, String s) {
                Utililities.handleError(getApplicationContext(), "QRCodeViewer.GetEventTickets", e, getResources().getString(R.string.ErrorGetTickets));
            }

            @Override
            public void onFinish() {
                rlSpinner.setVisibility(View.INVISIBLE);
            }
        });
    }

    private void GetQRByTicket( int ticketUserID) throws JSONException{
        rlSpinner = (RelativeLayout) findViewById(R.id.rlSpinner);
        rlSpinner.setVisibility(View.VISIBLE);

        // Preparamos el request
        RequestParams params = new RequestParams();
        params.put("ticketUserID", Integer.toString(ticketUserID));

        // RELLENAMOS LA LISTA DE QR
        WcfClient.get("/GetTicketUser", params, this.userInfo, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    int status = result.getJSONObject("status").getInt("status");
                    if (status == 0) {

                        // The reply holds all the codes; one that arrives after a pause and
                        // resume replaces the list instead of adding to it.
                        lstQRCodes.clear();
                        int length = result.getJSONArray("eventTickets").length();
                        for (int i = 0; i < length; i++) {

                            QRCodes qr = new QRCodes();
                            JSONObject item = result.getJSONArray("eventTickets").getJSONObject(i);

                            // agrego datos a qrcode
                            qr.setCodeType(item.getInt("codeType"));
                            qr.setEventTicketID(item.getInt("eventTicketID"));
                            qr.setEventID(item.getInt("eventID"));
                            qr.setEventName(item.getString("eventName"));
                            qr.setEventDate(item.getString("eventDate"));
                            qr.setEventTicketState(item.getInt("eventTicketState"));
                            qr.setQrCode(item.getString("qrCode"));
                            qr.setBarCode(item.getString("barCode"));
                            qr.setEventTicketType(item.getString("ticketTypeName"));
                            qr.setTicketUserID(item.getInt("ticketUserID"));
                            qr.setTicketsCount(result.getInt("ticketCount"));

                            float dist = getDistance(item.getDouble("latitude"), item.getDouble("longitude"));
                            String address = item.getString("address") + (located ? " / a " + String.format("%.1f", dist) + " Km." : "");
                            qr.setAddress(address);

                            lstQRCodes.add(qr);
                            _adapter.notifyDataSetChanged();
                        }
                        if (!lstQRCodes.isEmpty()) {
                            QRCodes firstQr = lstQRCodes.get(0);
                            setHeader(firstQr.getEventDate(), firstQr.getEventName(), firstQr.getEventTicketState(), firstQr.getEventTicketType(), firstQr.getTicketUserID(), 1, firstQr.getTicketsCount(), firstQr.getAddress());
                        } else {
                            resultado = 1;
                            finish();
                        }
                    } else if (status == 3) {
                        Utililities.handleError(getApplicationContext(), "QRCodeViewer.GetEventTickets", result.getJSONObject("status").getString("errorMessage"), getResources().getString(R.string.MsgSessionExpired));
                        Utililities.Logout(QRCodeViewer.this, getApplicationContext(), true, false);
                    } else {
                        Utililities.handleError(getApplicationContext(), "QRCodeViewer.GetEventTickets", result.getJSONObject("status").getString("errorMessage"), getResources().getString(R.string.ErrorGetTickets));
                    }
                } catch (Exception ex) {
                    Utililities.handleError(getApplicationContext(), "QRCodeViewer.GetEventTickets", ex, getResources().getString(R.string.ErrorGetTickets));
                }

            }

            @Override
            public void onFailure(Throwable e, String s) {
                Utililities.handleError(getApplicationContext(), "QRCodeViewer.GetEventTickets", e, getResources().getString(R.string.ErrorGetTickets));
            }

            @Override
            public void onFinish() {
             rlSpinner.setVisibility(View.INVISIBLE);
            }
        });
    }

    public static void DestroyViewPage() {
        lstQRCodes.clear();

        if (_mViewPager != null)
            _mViewPager.removeAllViews();
        if (_adapter != null)
            _adapter.notifyDataSetChanged();
    }

    @Override
    public void finish() {
        Log.v("QRCodeViewer", "finish");

        // Prepare data intent
        Intent data = new Intent();
        setResult(resultado, data);
        super.finish();
    }

    private float getDistance( double eventLat, double eventLng ) {
        Location userLoc = new Location("point A");
        userLoc.setLatitude(userLat);
        userLoc.setLongitude(userLng);

        Location eventLoc = new Location("point B");
        eventLoc.setLatitude(eventLat);
        eventLoc.setLongitude(eventLng);

        float distance = (userLoc.distanceTo(eventLoc) / 1000);
        return distance;
    }

    public void getLocation() {
        try {
            locationManager = (LocationManager) getApplicationContext().getSystemService(LOCATION_SERVICE);

            Location location = null;
            if (locationManager != null) {
                // getting GPS status
                boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

                // getting network status
                boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                if (isGPSEnabled) {
                    Log.i("GPS", "GPS Enabled");
                    location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                } else if (isNetworkEnabled) {
                    Log.i("Network", "Network Enabled");
                    location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                } else {
                    Log.i("PassiveProvider", "PassiveProvider Enabled");
                    location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                }
                if (location == null) {
                    location = appState.getCurrentLoc();
                }
                if (location != null) {
                    located = true;
                    userLat = location.getLatitude();
                    userLng = location.getLongitude();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
