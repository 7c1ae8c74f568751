/*
 * Shows the card payment page for a processID in a WebView and polls the backend about every 3
 * seconds until the transaction is settled. Then it opens either the cancel screen or the result
 * screen. onCreate loads the page and picks the URL fragment used for polling. onStart starts an
 * AsyncTask that creates and starts the shared WaitTimer once. Each timer tick checks the
 * WebView's last URL and, on the main thread, calls GetTransactionState. That call stops the timer
 * for any state other than 2, and then opens a screen directly or through GetTransaction.
 * onDestroy cancels the task and the timer.
 */
package assist.ticketin.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import assist.ticketin.android.bitmaputils.AsyncTask;
import assist.ticketin.android.restclient.WcfClient;
import assist.ticketin.android.utils.Utililities;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class VPosWebView  extends FragmentActivity {

    String processID;
    /**
     * Updated only when a link is loaded through the WebViewClient below. Starting as "" means
     * polling waits until the page has moved to a URL containing pageLinkPart.
     */
    String currentUrl = "";
    int transactionID;
    private WebView wbVPos;
    private static UserInfo userInfo;
    WaitAndGetTransactions wag;
    /**
     * Static reference to the current screen, used by the reply handlers to finish it before
     * opening the next screen.
     */
    public static Activity fa;

    /**
     * Set from WcfClient in GetVPosWebView; it decides both the payment host and the polling
     * fragment.
     */
    private Boolean isDemo = false;
    /**
     * Polling runs only while currentUrl contains this fragment, which is set in onCreate.
     */
    String pageLinkPart = "";

    private ListEventDetail EventDetail;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            // Cleared before anything else, so that a new screen never reuses a previous timer.
            tim = null;
            super.onCreate(savedInstanceState);
            setContentView(R.layout.vpos_wb);
            userInfo = UserInfo.getInstance(getApplicationContext());
            processID = getIntent().getStringExtra("processID");
            // Defaults to 0 when the extra is missing; this value is sent in every state request.
            transactionID = getIntent().getIntExtra("transactionID", 0);
            EventDetail = (ListEventDetail) getIntent().getExtras().getSerializable("EventDetail");
            GetVPosWebView();
            // Runs after GetVPosWebView on purpose, because that method sets isDemo, which this
            // choice reads.
            if(!isDemo){
                pageLinkPart = "www.eventshop.example/TransactionsSites/";
            }else{
                pageLinkPart = "demo-shop.example/BancardSite";
            }

            fa = this;
        }catch (Exception ex){
            // Any exception during setup is only logged, so the screen can stay open without a
            // loaded page.
            Log.e("VPosWebView - onCreate", ex.getMessage());
        }
    }

    @Override
    protected void onStart() {
        try {
            super.onStart();
            // onStart runs on every return to the foreground, but only the first call starts the
            // polling task.
            if(wag == null){
                wag = new WaitAndGetTransactions();
                wag.execute(new String[] { "" });
            }
        }catch (Exception ex){
            Log.e("VPosWebView - onStart", ex.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(wag != null) {
            wag.cancel(true);
        }
        // The checks stop with the screen, so a dead screen opens no result screen.
        if(tim != null) {
            tim.Stop();
        }
    }

    private void GetVPosWebView() {
        try {

            wbVPos = (WebView)findViewById(R.id.wvVPos);


            wbVPos.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url){
                    // Every link opens inside the same WebView and is recorded as currentUrl;
                    // returning true tells the WebView the app handled the load.
                    view.loadUrl(url);
                    currentUrl = url;
                    return true;
                }
            });

            //Activamos javascript
            wbVPos.getSettings().setJavaScriptEnabled(true);

            // Read here, before the page loads, so the matching host can be chosen.
            isDemo = WcfClient.IsDemo();

            //Load VPos page
            if(!isDemo){
                wbVPos.loadUrl("https://vpos.infonet.com.py/payment/single_buy?process_id=" + processID);
            }else{
                wbVPos.loadUrl("https://vpos.infonet.com.py:8888/payment/single_buy?process_id=" + processID);
            }



        } catch (Exception e) {
            Utililities.handleError(getApplicationContext(), "VPosWebView.GetVPosWebView", e, getResources().getString(R.string.ErrorVPosWebView));
        }
    }

    /**
     * Fetches the final transaction details and starts the result screen with the six extras that
     * TransactionResultActivity reads. Each field uses getString, so a missing key throws inside
     * onSuccess. The catch reports it and no screen opens.
     */
    private void GetTransaction(int _transactionID) throws JSONException {
        JSONObject params = new JSONObject();
        params.put("transactionID", _transactionID);

        WcfClient.post(getApplicationContext(),"/GetTransactionByID" , params, userInfo, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject timeline) {

                try {

                    String transactionID = timeline.getString("transactionID");
                    String endDate = timeline.getString("endDate");
                    String authorization_number = timeline.getString("authorization_number");
                    String amount = timeline.getString("amount");
                    String response_description = timeline.getString("response_description");
                    String currency = timeline.getString("currency");

                    Bundle extras = new Bundle();
                    extras.putSerializable("EventDetail", EventDetail);
                    Intent intent = new Intent(getApplicationContext(), TransactionResultActivity.class);
                    intent.putExtra("transactionID", transactionID);
                    intent.putExtra("endDate", endDate);
                    intent.putExtra("authorization_number", authorization_number);
                    intent.putExtra("amount", amount);
                    intent.putExtra("response_description", response_description);
                    intent.putExtra("currency", currency);
                    intent.putExtras(extras);
                    // Finishing first does not stop this method, so the result screen still
                    // starts. It gets the event detail through the extras bundle.
                    fa.finish();
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);

                }catch(Exception ex){
                    Log.e("GetTransaction", ex.getMessage());
                    Utililities.handleError(getApplicationContext(), "DetailEvent.BuyTicketsEvent", ex, getResources().getString(R.string.ErrorInsertUserEvent));
                }
            }

            @Override
            public void onFailure(Throwable throwable, String json)
            {
                Utililities.handleError(getApplicationContext(), "DetailEvent.BuyTicketsEvent", throwable, getResources().getString(R.string.ErrorInsertUserEvent));
            }

            @Override
            public void onFinish()
            {

            }
        });
    }

    /**
     * Sends transactionID as a string, whereas GetTransaction sends it as an int. The reply's
     * transactionStateID decides whether polling continues.
     */
    private void GetTransactionState() throws JSONException {
        JSONObject params = new JSONObject();
        params.put("transactionID", String.valueOf(transactionID));
        WcfClient.post(getApplicationContext(), "/GetTransactionState", params, userInfo, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject result) {
                try {


                    Integer transactionStateID = result.getInt("transactionStateID");

                    // State 5, or the WebView sitting on the cancel page, leads to the cancel
                    // screen once polling has stopped.
                    if (transactionStateID == 5 || currentUrl.equals("http://www.eventshop.example/TransactionsSites/CancelSuccess.html")) {

                        if (tim != null) {
                            tim.Stop();
                            tim.timer.cancel();
                        }

                        fa.finish();
                        Intent intent = new Intent(getApplicationContext(), TransactionCancelActivity.class);//CANCELED
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);

                    } else if(transactionStateID == 2) {
                        // State 2: keep polling
                    }
                    else {

                        if(tim != null)
                        {
                            tim.Stop();
                        }

                        if(currentUrl != null && currentUrl.contains("CancelSuccess")){
                            Intent intent = new Intent(getApplicationContext(), TransactionCancelActivity.class);//CANCELED
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            fa.finish();
                        }else {
                            // The int field is passed here, so the details request uses the same
                            // transaction the page was opened for.
                            GetTransaction(transactionID);
                        }
                    }

                } catch (Exception ex) {
                    Utililities.handleError(getApplicationContext(), "ListEventNotifications.GetEventNotifications", ex, getResources().getString(R.string.ErrorGetNotificationsByUser));
                }
            }

            @Override
            public void onFailure(Throwable throwable, String json)

            {
                Log.e("GetTransactionState", throwable.getMessage());
                // The throwable's own message is passed as the user-facing text, unlike the other
                // handlers here, which use string resources.
                Utililities.handleError(getApplicationContext(), "GetTransactionState", throwable, throwable.getMessage());
            }

            @Override
            public void onFinish() {

            }
        });
    }

    /**
     * Created once, by WaitAndGetTransactions, and shared by the reply handlers and onDestroy so
     * any of them can stop polling.
     */
    WaitTimer tim = null;

    /**
     * Wraps a java.util.Timer. A cancelled Timer cannot be scheduled again, so Start builds a new
     * one each time.
     */
    public class WaitTimer {

        private Timer timer = new Timer();

        public void Start() {
            timer = new Timer();
            // The first check runs 3000 ms after Start and then repeats every 3000 ms, on the
            // Timer's own background thread.
            timer.schedule(new GetTransactionStateDel(), 3000, 3000);
        }

        public void Stop() {
            // No further ticks run after this, but a tick already running finishes, so one more
            // state request can still go out.
            timer.cancel();
        }

        class GetTransactionStateDel extends TimerTask {
            @Override
            public void run() {

                // A null URL also triggers a check; otherwise the page must be inside the fragment
                // picked in onCreate.
                if (currentUrl == null || currentUrl.contains(pageLinkPart)) {
                    // Sent from the main thread: the HTTP library hands replies back only to a
                    // thread with a looper, and this timer's thread has none.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                GetTransactionState();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }

            }
        }
    }

    /**
     * Its only work is to create and start the shared timer once; the string parameters and the
     * result are unused.
     */
    public class WaitAndGetTransactions extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            try {

               // Together with the guard in onStart, this check keeps a second timer from starting
               // while one exists.
               if (tim == null) {
                    tim = new WaitTimer();
                    tim.Start();
                }

            } catch(Exception ex){
                Log.e("onPostExecute", ex.getMessage());
                Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }

    }
}
