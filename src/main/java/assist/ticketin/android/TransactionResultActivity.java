/*
 * Shows the outcome of a payment whose details arrive as intent extras, and sends the user onward
 * when they accept. onCreate copies the extras into fields, looks up the views and wires the
 * button, then fills the views from a layout listener. Whether authorization_number is empty
 * decides two things: success or failure styling, and whether the button returns to the event
 * screen or to MainActivity. Two backend posts go out, GetSingleConfirmation at creation and
 * SetDisplayedToUser on accept. Their replies are ignored and only failures are reported.
 */
package assist.ticketin.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import assist.ticketin.android.restclient.WcfClient;
import assist.ticketin.android.utils.Utililities;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class TransactionResultActivity extends AppCompatActivity {

	/**
	 * Shared with every instance of this screen; it comes from the UserInfo singleton and is
	 * passed to each WcfClient.post for the session.
	 */
	private static UserInfo userInfo;

	/**
	 * Carried through from the payment screen so that a successful purchase can reopen the event's
	 * ticket screen with the same event.
	 */
	private ListEventDetail EventDetail;

	String transactionID;
	String endDate;
	/**
	 * An empty string marks a failed purchase; the layout listener and the button handler both
	 * expect this extra to be non-null.
	 */
	String authorization_number;
	String amount;
	String currency;
	String response_description;
	TextView txtDateTimeValue;
	TextView txtOrderNumberValue;
	TextView txtAmountValue;
	TextView txtResultValue;
	TextView txtAuthNumberValue;
	TextView txtTitle1;
	TextView txtTitle2;
	TextView txtTitle3;
	Button btn_AceptarFinTransaccion;
	Activity fa;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transaction_result);
		userInfo = UserInfo.getInstance(getApplicationContext());
		transactionID = getIntent().getStringExtra("transactionID");
		endDate = getIntent().getStringExtra("endDate");
		authorization_number = getIntent().getStringExtra("authorization_number");
		amount = getIntent().getStringExtra("amount");
		response_description = getIntent().getStringExtra("response_description");
		currency = getIntent().getStringExtra("currency");
		// Read with getExtras(), so the launching intent must carry an extras bundle; VPosWebView
		// always puts one there.
		EventDetail = (ListEventDetail) getIntent().getExtras().getSerializable("EventDetail");

		txtDateTimeValue = (TextView)findViewById(R.id.txtDateTimeValue);
		txtOrderNumberValue = (TextView)findViewById(R.id.txtOrderNumberValue);
		txtAmountValue = (TextView)findViewById(R.id.txtAmountValue);
		txtResultValue = (TextView)findViewById(R.id.txtResultValue);
		txtAuthNumberValue = (TextView)findViewById(R.id.txtAuthNumberValue);
		txtTitle1 = (TextView)findViewById(R.id.txtTitle1);
		txtTitle2 = (TextView)findViewById(R.id.txtTitle2);
		txtTitle3 = (TextView)findViewById(R.id.txtTitle3);

		btn_AceptarFinTransaccion = (Button)findViewById(R.id.btn_AceptarFinTransaccion);

		// The button is wired before the views are filled, but its handler reads only fields that
		// are already set above.
		AsignarEventos();

		// Obtenemos datos despues de que se haga el setContentView
		View v = getWindow().getDecorView().getRootView();
		ViewTreeObserver vto = v.getViewTreeObserver();
		// The listener is never removed, so it runs again on every global layout pass and rewrites
		// the same values each time.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				txtDateTimeValue.setText(endDate);
				txtOrderNumberValue.setText(transactionID);
				// Currency and amount are joined with one space, so "PYG" and "150000" show as
				// "PYG 150000"; a missing extra would show as "null".
				txtAmountValue.setText(currency + " " + amount);
				txtResultValue.setText(response_description);
				txtAuthNumberValue.setText(authorization_number);

				// A non-empty authorization number counts as success: the result turns green and
				// the second and third titles are shown.
				if(authorization_number.length()>0){
					txtTitle2.setVisibility(View.VISIBLE);
					txtResultValue.setTextColor(getResources().getColor(R.color.green));
					txtTitle3.setVisibility(View.VISIBLE);
				}else{
					// On failure the first title is replaced by a red message, and the second and
					// third titles are hidden.
					txtTitle1.setText("COMPRA NO REALIZADA");
					txtTitle1.setTextColor(getResources().getColor(R.color.red));
					txtTitle2.setVisibility(View.INVISIBLE);
					txtTitle3.setText("");
					txtTitle3.setVisibility(View.INVISIBLE);
					txtResultValue.setTextColor(getResources().getColor(R.color.red));
				}
				txtResultValue.setTypeface(null, Typeface.BOLD);

			}
		});

		// Kept so the back and button handlers can finish this screen by reference.
		fa = this;

		try {
			// Any JSONException from building the request is only printed; the screen still shows
			// the values from the extras.
			GetSingleConfirmation();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Calls finish after the default back handling, so this screen is finished either way.
		fa.finish();
	}

	private void AsignarEventos(){
		if (btn_AceptarFinTransaccion != null) {
			btn_AceptarFinTransaccion.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					try {
						// The post is asynchronous, so the navigation below does not wait for it,
						// and a failure only reaches the error handler.
						SetDisplayed();
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// Si la transaccion fue exitosa
					if (authorization_number.length() > 0 && EventDetail != null) {
						// Success path: the event detail is sent back through a fresh bundle, so
						// the event screen reopens for the same event.
						Bundle extras = new Bundle();
						extras.putSerializable("EventDetail", EventDetail);
						Intent intent = new Intent(getApplicationContext(), DetailEventTicketsFragment.class);
						intent.putExtras(extras);
						// With CLEAR_TOP, if the target screen is already in the back stack, the
						// screens above it are cleared instead of another copy being stacked.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						fa.finish();
					} else {
						Intent intent = new Intent(getApplicationContext(), MainActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						fa.finish();
					}

				}
			});
		}
	}

	/**
	 * Tells the backend that this transaction's result has been shown, keyed by transactionID with
	 * displayed=true.
	 */
	private void SetDisplayed() throws JSONException {
		JSONObject params = new JSONObject();
		params.put("transactionID", transactionID);
		params.put("displayed",true);

		WcfClient.post(getApplicationContext(),"/SetDisplayedToUser" , params, userInfo, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject timeline) {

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
	 * Asks the backend to confirm this single transaction. A success reply is discarded, and only
	 * a failure produces an error message.
	 */
	private void GetSingleConfirmation() throws JSONException {

		JSONObject params = new JSONObject();
		params.put("transactionID", transactionID);

		WcfClient.post(getApplicationContext(),"/GetSingleConfirmation" , params, userInfo, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject timeline) {

			}

			@Override
			public void onFailure(Throwable throwable, String json)
			{
				Utililities.handleError(getApplicationContext(), "TransactionResultActivity.GetSingleConfirmation", throwable, getResources().getString(R.string.ErrorInsertUserEvent));
			}

			@Override
			public void onFinish()
			{

			}
		});

	}

}
