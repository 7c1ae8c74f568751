/*
 * Shows one ticket's event details and lets the user pass that ticket to another person identified
 * by email. The Search button checks the email format and posts it to /ValidateUserEmail. If a
 * user is found, the response fills in name, last name and DNI and disables the email box;
 * otherwise empty fields are shown for the user to complete. The Share button then checks the
 * inputs and opens a dialog that asks for the email again. When both entries match, a POST to
 * /ShareQR sends the ticket id and recipient data. Whether the email box is enabled is the state
 * that tells the Share handler which of the two paths was taken.
 */
package assist.ticketin.android;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import assist.ticketin.android.restclient.WcfClient;
import assist.ticketin.android.utils.Utililities;

import com.beardedhen.androidbootstrap.BootstrapEditText;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareQR extends Activity{
	/**
	 * These header fields and tickerUserID are filled only from the launching intent's extras, and
	 * only when it carries ticketUserID.
	 */
	private String eventDate;
	private String eventTitle;
	private String ticketType;
	private String address;
	RelativeLayout btnBackShareQR;
	private TextView lblResult;
	private BootstrapEditText txtEmail;
	Button btnSearch;
	private TextView lblUserFound;
	private TextView lblDNIUserFound;
	Button btnShare;
	private BootstrapEditText txtName;
	private BootstrapEditText txtLastName;
	private BootstrapEditText txtDNI;
	RelativeLayout rlShare;
	/**
	 * Keeps the int default of 0 when the extra is absent, and is sent as "ticketUserID" by
	 * ShareQRCode.
	 */
	private int tickerUserID;
	private UserInfo userInfo;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		try{
			//Carga el layout asociado para la activity
        	this.setContentView(R.layout.share_qr);
        	// Without this extra every header field stays null; setHeader then throws on
        	// date.split, and the catch below reports it, so initializeButtons is never reached.
        	if (getIntent().hasExtra("ticketUserID")) {
        		tickerUserID = getIntent().getExtras().getInt("ticketUserID");
        		eventDate = getIntent().getExtras().getString("date");
        		eventTitle = getIntent().getExtras().getString("title");
        		ticketType = getIntent().getExtras().getString("ticketType");
        		address = getIntent().getExtras().getString("address");
    		}
        	// The same session object is passed to both WcfClient.post calls so the service can
        	// check the session.
        	userInfo = UserInfo.getInstance(getApplicationContext());	
        	txtEmail = (BootstrapEditText)findViewById(R.id.txtEmailShare);
        	txtName = (BootstrapEditText)findViewById(R.id.txtNameShare);
        	txtLastName = (BootstrapEditText)findViewById(R.id.txtLastNameShare);
        	txtDNI = (BootstrapEditText)findViewById(R.id.txtDNIShare);
			lblResult = (TextView)findViewById(R.id.lblResultShareQR);
			lblUserFound = (TextView)findViewById(R.id.lblUserFound);
			lblDNIUserFound = (TextView)findViewById(R.id.lblDNIUserFound);
			rlShare = (RelativeLayout)findViewById(R.id.rlShareQRCode);
			// Must run after setContentView, because setHeader looks up views in the share_qr
			// layout.
			setHeader(eventDate, eventTitle, ticketType, address);
			//Inicializa los controles
        	initializeButtons();
		}catch(Exception e){
			// Any exception during setup is reported through handleError with the generic error
			// text instead of crashing the activity.
			Utililities.handleError(getApplicationContext(), "Help.onCreate", e, getResources().getString(R.string.GenericError));
		}
	}
	
	@Override
	protected void onResume(){
		super.onResume();
	}
	
	@Override
	protected void onStop(){
		super.onStop();
	}

	@Override
	protected void onPause(){
		super.onPause();
	}
	
	private void initializeButtons(){
		btnBackShareQR = (RelativeLayout)findViewById(R.id.btnBackShareQR);
        btnBackShareQR.setOnClickListener(new View.OnClickListener(){
        	@Override
        	public void onClick(View v){
        		finish();
        	}
        });
        btnSearch = (Button)findViewById(R.id.btn_ValidarEmail);
        btnSearch.setOnClickListener(new View.OnClickListener(){
        	@Override
        	public void onClick(View v){
        		// toString never returns null here, so only the empty check below matters in
        		// practice.
        		String email = txtEmail.getText().toString();
        		boolean e;
        		if ((email!=null )&& (!email.isEmpty())){
    				e = Pattern.matches("(['\"]{1,}.+['\"]{1,}\\s+)?<?[\\w\\.\\-]+@[^\\.][\\w\\.\\-]+\\.[a-z]{2,}>?" , email);
    				if(!e){
    					Toast.makeText(getApplicationContext(), getResources().getString(R.string.MsgInvalidEmail), Toast.LENGTH_SHORT).show();
    					txtEmail.setDanger();
    					txtEmail.requestFocus();
    				} else {
    					// Only a well-formed address reaches the network; the reply decides which
    					// form the user completes.
    					ValidateEmail(email);
    				}    				
        		}else{
        			Toast.makeText(getApplicationContext(), getResources().getString(R.string.MsgMustEnterEmail), Toast.LENGTH_SHORT).show();
        			txtEmail.setDanger();
        			txtEmail.requestFocus();
        		}     	
        	}
        });
        
        btnShare = (Button)findViewById(R.id.btnShareQR);
        btnShare.setOnClickListener(new View.OnClickListener(){
        	@Override
        	public void onClick(View v){
        		boolean e; 
        		String email = txtEmail.getText().toString();
        		String name = txtName.getText().toString();
        		String lastName = txtLastName.getText().toString();
        		String DNI = txtDNI.getText().toString();
        		//Si el campo de Email está Habilitado, entonces se valida.
        		if (txtEmail.isEnabled()){
        			// Checks run in order (email present, email format, name, last name, DNI), and
        			// only the first failure is flagged and focused.
        			if (email.isEmpty()){
        				Toast.makeText(getApplicationContext(), getResources().getString(R.string.MsgEmptyEmail), Toast.LENGTH_SHORT).show();
        			} else {
        				e = Pattern.matches("(['\"]{1,}.+['\"]{1,}\\s+)?<?[\\w\\.\\-]+@[^\\.][\\w\\.\\-]+\\.[a-z]{2,}>?" , email);
        				if(!e){
        					Toast.makeText(getApplicationContext(), getResources().getString(R.string.MsgInvalidEmail), Toast.LENGTH_SHORT).show();
        					txtEmail.setDanger();
        					txtEmail.requestFocus();
        				} else {
        					if(name.isEmpty()){
        						txtName.setDanger();
        						txtName.requestFocus();
        						Toast.makeText(getApplicationContext(), getResources().getString(R.string.MsgEmptyUser), Toast.LENGTH_SHORT).show();
        					} else if (lastName.isEmpty()){
        						txtLastName.setDanger();
        						txtLastName.requestFocus();
        						Toast.makeText(getApplicationContext(), getResources().getString(R.string.MsgEmptyLastName), Toast.LENGTH_SHORT).show();
        					} else if (DNI.isEmpty()){
        						txtDNI.setDanger();
        						txtDNI.requestFocus();
        						Toast.makeText(getApplicationContext(), getResources().getString(R.string.MsgEmptyDNI), Toast.LENGTH_SHORT).show();
        					}else{
        						RepeatEmailDialog();
        					}
        				}
        			}   			
        		} else {
        			//El campo ya no es editable, entonces solo se verifica si el usuario ingresó el mismo
        			//Email 2 veces.
        			RepeatEmailDialog();
        		}
        	}
        });
	}	
	
	/**
	 * A new dialog is built on every call, and the fields are read when Send is pressed, not when
	 * the dialog opens.
	 */
	private void RepeatEmailDialog(){
		View mView = getLayoutInflater().inflate(R.layout.repeat_email,null);
		Dialog mDialog = new Dialog(this);
		mDialog.setTitle(getResources().getString(R.string.repeat_email));
		mDialog.setContentView(mView);
		Button btnSend = (Button)mView.findViewById(R.id.btnSend);
		btnSend.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				String email = txtEmail.getText().toString();
				EditText repeatedEmail = (EditText)mView.findViewById(R.id.repeatedEmail);
				String TxtRepeatedEmail = repeatedEmail.getText().toString();
				String name = txtName.getText().toString();
				String lastName = txtLastName.getText().toString();
				String identityCard = txtDNI.getText().toString();
				if (TxtRepeatedEmail.compareTo("")!=0){
					//Se comparan ambos email
					if (email.compareTo(TxtRepeatedEmail)!=0){
						//Si las cadenas no son iguales, muestro error.
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.ErrorEmailNotMatch), Toast.LENGTH_SHORT).show();
					}else{
						//Llamada al servicio para compartir código QR
						ShareQRCode(email, name, lastName, identityCard);
						// The dialog closes as soon as the request is queued; the outcome arrives
						// later in ShareQRCode's handler.
						mDialog.dismiss();
					}
				}else{
					//No se ingresó el repetir email, muestro error.
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.ErrorMustEnterEmail), Toast.LENGTH_SHORT).show();
				}				
			}
		});
		mDialog.show();
	}
	
	private void ShareQRCode(String email, String name, String lastName, String identityCard){
		JSONObject jsonParams = new JSONObject();
		try {
			// A JSONException on put is only printed, and the request is still sent with whatever
			// keys were added.
			jsonParams.put("ticketUserID", tickerUserID);
			jsonParams.put("email", email);
			jsonParams.put("name", name);
			jsonParams.put("lastName", lastName);
			jsonParams.put("identityCard", identityCard);
		}catch (JSONException e1) {
			e1.printStackTrace();
		}
		// The call is asynchronous, so this method returns at once and the result is handled in
		// the callbacks below.
		WcfClient.post(getApplicationContext(), "/ShareQR", jsonParams, userInfo, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject result) {
				try {
					// The result code is nested inside a "status" object, not at the top level of
					// the response.
					int status = result.getJSONObject("status").getInt("status");
					if (status==0){
						Toast.makeText(getApplicationContext(),
								getResources().getString(R.string.MsgSuccessShared),
								Toast.LENGTH_SHORT).show();
						// On success the activity closes and returns to the screen that opened it.
						finish();
					} else
						if(status==1){
							//Error en el servidor.
							Toast.makeText(getApplicationContext(),
								result.getJSONObject("status").getString("errorMessage"),
								Toast.LENGTH_LONG).show();
							// A server error shows the server's own message for longer, then also
							// closes the activity.
							finish();
						}
						// This is a separate if, not an else-if; status 3 only forces a logout,
						// and any other code leaves the screen unchanged.
						if(status==3){
							//Este status indica que la sesión no es la actual, por lo que se debe
							//hacer logout de la app.
							Utililities.Logout(ShareQR.this, getApplicationContext(), true, false);
						}
				}catch (JSONException e) {
					// A reply missing "status" or its fields lands here and is reported with the
					// request-code error text.
					Utililities.handleError(getApplicationContext(), "RequestNewCode", e, getResources().getString(R.string.ErrorRequestCode));
				}
			}             
			@Override
			public void onFailure(Throwable e, String response) {
				// Network or HTTP failures use the same error report as a malformed reply.
				Utililities.handleError(getApplicationContext(), "RequestNewCode", e, getResources().getString(R.string.ErrorRequestCode));
			}
            
			// Left empty, so nothing runs after either callback.
			@Override
			public void onFinish() {       
			}
		});
	}
	
	/**
	 * Looks up whether the email belongs to a registered user and rearranges the form to match the
	 * answer.
	 */
	private void ValidateEmail(String email){
		JSONObject jsonParams = new JSONObject();
		try {
			jsonParams.put("email", email);
		}catch (JSONException e1) {
			e1.printStackTrace();
		}
		WcfClient.post(getApplicationContext(), "/ValidateUserEmail", jsonParams, userInfo, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject result) {
				try {
					int status = result.getJSONObject("status").getInt("status");
					if (status==0){
						// Joins the two names with a space, so "Ana" and "Pérez" display as "Ana
						// Pérez".
						String UserFound = result.getString("firstName")+" "+result.getString("lastName");
						lblResult.setText(getResources().getString(R.string.user_found));
						lblUserFound.setText(UserFound);
						lblDNIUserFound.setText(result.getString("identityCard"));
						//Completo los campos de texto con nombre y apellido
						txtName.setText(result.getString("firstName"));
						txtLastName.setText(result.getString("lastName"));
						// Filling these from the server lets the Share handler skip its field
						// checks once the email box is disabled.
						txtDNI.setText(result.getString("identityCard"));
						//Este compo ya no obtiene focus al estar deshabilitado.
						txtEmail.setEnabled(false);
						//Hago desaparecer el botón superior y muestro el inferior.
						btnSearch.setVisibility(Button.INVISIBLE);
						// Search is made INVISIBLE, not GONE, so it still holds its place in the
						// RelativeLayout.
						btnShare.setVisibility(Button.VISIBLE);
						//Se ubica el botón de compartir debajo del DNI encontrado.
						RelativeLayout.LayoutParams btnParams = (RelativeLayout.LayoutParams) btnShare.getLayoutParams();
						// The rule is added to the existing params, so the Share button is placed
						// under the found user's DNI without losing its other rules.
						btnParams.addRule(RelativeLayout.BELOW, findViewById(R.id.lblDNIUserFound).getId());
						btnParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
						btnShare.setLayoutParams(btnParams);
					} else
						if(status==1){
							//Usuario no encontrado, se muestran los campos para ingresar sus datos.
							lblResult.setText(getResources().getString(R.string.MsgUserNotFoundToShare));
							//Muestro el campo de texto para el nombre
							txtName.setVisibility(EditText.VISIBLE);
							// Fields are cleared so that text from an earlier lookup is not sent
							// for a new recipient.
							txtName.setText("");
							//Muestro el campo de texto para el apellido
							txtLastName.setVisibility(EditText.VISIBLE);
							txtLastName.setText("");
							//Muestro el campo de texto para DNI
							txtDNI.setVisibility(EditText.VISIBLE);
							txtDNI.setText("");
							btnSearch.setVisibility(Button.INVISIBLE);
							btnShare.setVisibility(Button.VISIBLE);
							//Se ubica el bloque de compartir debajo del mensaje de resultado.
							RelativeLayout.LayoutParams rlShareParams = (RelativeLayout.LayoutParams) rlShare.getLayoutParams();
							// Moves the whole share block under the result message so the newly
							// shown inputs appear below it.
							rlShareParams.addRule(RelativeLayout.BELOW, findViewById(R.id.lblResultShareQR).getId());
							rlShareParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
							rlShare.setLayoutParams(rlShareParams);
						}
						// Independent of the checks above; a stale session logs the user out of
						// the app.
						if(status==3){
							//Este status indica que la sesión no es la actual, por lo que se debe
							//hacer logout de la app.
							Utililities.Logout(ShareQR.this, getApplicationContext(), true, false);
						}
				}catch (JSONException e) {
					Utililities.handleError(getApplicationContext(), "RequestNewCode", e, getResources().getString(R.string.ErrorRequestCode));
				}
			}             
			@Override
			public void onFailure(Throwable e, String response) {
				Utililities.handleError(getApplicationContext(), "RequestNewCode", e, getResources().getString(R.string.ErrorRequestCode));
			}
            
			@Override
			public void onFinish() {       
			}
		});
		
	}
	
	/**
	 * date must hold at least six '/'-separated parts in the order dayName, day, month, year,
	 * hour, minutes; fewer parts throw an index exception.
	 */
	private void setHeader(String date, String title, String ticketType, String address){
		TextView txtEventDate = (TextView)findViewById(R.id.txtEventDateToShare);
		String[] splitter = date.split("/");
		String dayName = splitter[0];
		String day = splitter[1];
		String month = splitter[2];
		String year = splitter[3];
		String hour = splitter[4];
		String minutes = splitter[5];
		// Builds text of the form "dayName, day<of>month<of>year<at>hour:minutes Hs.", where the
		// joining words come from string resources.
		txtEventDate.setText(dayName+", "+day
				+ getResources().getString(R.string.of)
				+ month
				+ getResources().getString(R.string.of)
				+ year+ getResources().getString(R.string.at)
				+ hour+ ":" + minutes+ " Hs.");
		TextView txtDescriptionEventQR	= (TextView)findViewById(R.id.txtDescriptionEventToShare);
		txtDescriptionEventQR .setText(title);
		TextView txtTicketType = (TextView)findViewById(R.id.txtTicketEventToShare);
		// The ticket type is shown upper-cased; a null value would throw here.
		txtTicketType.setText(ticketType.toUpperCase());
		TextView txtLocation = (TextView)findViewById(R.id.txtEventLocationToShare);
		txtLocation .setText(address);
	}
}
