/*
 * Registration screen that collects name, surname, email, password and optional details, validates
 * them in a fixed order, and posts the account to /CreateAccount. validateCreateAccount stops at
 * the first failing field, marking it with the danger style and a toast. It calls createAccount
 * only when every check passes and the terms checkbox is ticked. The server reply either opens
 * Login and finishes this activity through the static fa reference, or shows the server's error
 * message. addListenerOnButton runs again after several failures and after every reply.
 */
package assist.ticketin.android;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import assist.ticketin.android.restclient.WcfClient;
import assist.ticketin.android.utils.Utililities;

import com.beardedhen.androidbootstrap.BootstrapEditText;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Invitation extends Activity {
	/**
	 * Points at the current instance and is set at the end of onCreate. The back button and a
	 * successful registration finish the screen through it.
	 */
	public static Activity fa;
	private RelativeLayout  RequestCode;
	private RelativeLayout  whitCode;
	private BootstrapEditText txtName;
	private BootstrapEditText txtLastName;
	private BootstrapEditText txtEmail;
	private BootstrapEditText txtPhone;
	private BootstrapEditText txtAddress;
	private BootstrapEditText txtPassword;
	private BootstrapEditText txtRepeatPassword;
	private BootstrapEditText txtIdentityCard;
	private RadioGroup radioGender;
	private Button btnRegister;
	private RelativeLayout btnBackInvitation;
	private RelativeLayout rlProgressFacebook;
	private BootstrapEditText txtDateBorn;
	private RadioButton radioMale;
	private RadioButton radioFemale;
	private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
	/**
	 * Matches letters, including accented vowels and ñ, and whitespace, any number of times:
	 * "María José" matches, while "Ana2" does not. An empty string would also match, which is why
	 * emptiness is checked first.
	 */
	String regLetters="[[a-zA-ZZáéíóúñÁÉÍÓÚÑ][\\s]]*";
	String regLettersAndDigit="[[\\w][a-zA-ZZáéíóúñÁÉÍÓÚÑ][\\s]]*";
	String reDni="[0-9]{7,8}";
	/**
	 * Filled from the form during validation and then passed to createAccount.
	 */
	String name = "";
	String lastName = "";
	String email = "";
	String phone = "";
	String address = "";
	String password = "";
	String repeatPassword = "";
	String identityCard = "";
	String dateBorn="";
	/**
	 * Set from the gender buttons before the account is created: true is male, false female.
	 */
	Boolean gender = true;
	TextView txtTerms;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invitation);
		RequestCode = (RelativeLayout)findViewById(R.id.rlShareCode);
		whitCode = (RelativeLayout)findViewById(R.id.rlWithCode);
		txtName = (BootstrapEditText) findViewById(R.id.txtFirstName);
		txtLastName = (BootstrapEditText)findViewById(R.id.txtLastName);
		txtEmail = (BootstrapEditText)findViewById(R.id.txtEmail);
		txtPhone = (BootstrapEditText)findViewById(R.id.txtPhone);
		txtAddress = (BootstrapEditText)findViewById(R.id.txtAddress);
		txtPassword = (BootstrapEditText)findViewById(R.id.txtPassword);
		txtRepeatPassword = (BootstrapEditText)findViewById(R.id.txtRepeatPass);
		txtIdentityCard = (BootstrapEditText)findViewById(R.id.txtDoc);
		radioGender = (RadioGroup)findViewById(R.id.radioGender);
		radioMale = (RadioButton)findViewById(R.id.rdbMasculino);
		btnRegister = (Button)findViewById(R.id.btnRegister);		
		rlProgressFacebook = (RelativeLayout)findViewById(R.id.rlProgressFacebook);
		txtTerms = (TextView) findViewById(R.id.txt_terms);
		txtDateBorn = (BootstrapEditText)findViewById(R.id.dateBorn);		
		addListenerOnButton();
		fa = this;
	}

	@Override
	protected void onResume() {
		super.onResume();		
	}

	/**
	 * Can run more than once. Each setOnClickListener call replaces the previous listener, so
	 * repeated calls still leave one handler per view.
	 */
	private void addListenerOnButton() {
		btnRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				validateCreateAccount();
			}
		});
		btnBackInvitation = (RelativeLayout)findViewById(R.id.btnBackInvitation);
		btnBackInvitation.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(final View v) {				
				fa.finish();
			}
		});	
		txtDateBorn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears any danger style left by a rejected date before the picker opens, and the
				// picker starts on today's date.
				txtDateBorn.setDefault();
				Calendar c = Calendar.getInstance();
				int year = c.get(Calendar.YEAR);
				int month = c.get(Calendar.MONTH);
				int day = c.get(Calendar.DAY_OF_MONTH);

				DatePickerDialog dpd = new DatePickerDialog(Invitation.this, new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int pYear, int pMonth, int pDay) {

						Calendar date = Calendar.getInstance();
						date.set(pYear,pMonth,pDay);

						// Birth dates in the future are rejected
						if(date.getTime().after(Calendar.getInstance().getTime())){
							Toast.makeText(Invitation.this, "La fecha es inválida", Toast.LENGTH_LONG).show();
							txtDateBorn.setDanger();
						}else{
							// DatePicker months are zero-based
							txtDateBorn.setText(	String.format("%02d", pDay) + "/" +
									String.format("%02d", pMonth + 1)  + "/" +
									pYear);
						}



					}
				}, year, month, day);
				dpd.show();

			}
		});		
		
		txtTerms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Invitation.this,TermsActivity.class);
				startActivity(i); 
			}
		});
	}

	/**
	 * Checks run in this order: name, last name, email, password pattern, password, repeat
	 * password, match, terms. The first failure shows a toast and stops, so later fields are not
	 * examined. Phone, address, identity card, birth date and gender are taken as entered, with no
	 * checks.
	 */
	private void validateCreateAccount() {
		try{
			name = txtName.getText().toString().trim();
			if (name.equals("")){
				setDangerStyle(txtName);
				Toast.makeText(this, getResources().getString(R.string.MsgEmptyUser), Toast.LENGTH_SHORT).show();
				return;
			}
			setDefaultStyle(txtName);
			if(!name.matches(regLetters)){
				Toast.makeText(this, getResources().getString(R.string.MsgInvalidUserName), Toast.LENGTH_SHORT).show();
				setDangerStyle(txtName);
				return;
			}
			
			lastName =  txtLastName.getText().toString().trim();
			if (lastName.equals("")){
				setDangerStyle(txtLastName);
				Toast.makeText(this, getResources().getString(R.string.MsgEmptyLastName), Toast.LENGTH_SHORT).show();
				return;
			}
			setDefaultStyle(txtLastName);
			if(!lastName.matches(regLetters)){
				Toast.makeText(this, getResources().getString(R.string.MsgInvalidUserLastName), Toast.LENGTH_SHORT).show();
				setDangerStyle(txtLastName);
				return;
			}
			
			email = txtEmail.getText().toString().trim();
			if (email.equals("")){	
				setDangerStyle(txtEmail);														
				Toast.makeText(this, getResources().getString(R.string.MsgEmptyEmail), Toast.LENGTH_SHORT).show();								
				return;
			}
			setDefaultStyle(txtEmail);
			boolean e = 
					Pattern.matches("(['\"]{1,}.+['\"]{1,}\\s+)?<?[\\w\\.\\-]+@[^\\.][\\w\\.\\-]+\\.[a-z]{2,}>?", 
							email);
			if(e==false){
			    Toast.makeText(this, getResources().getString(R.string.MsgInvalidEmail), Toast.LENGTH_SHORT).show();
				setDangerStyle(txtEmail);
				return;
			}
			
			phone = txtPhone.getText().toString().trim();
			address = txtAddress.getText().toString().trim();	
			identityCard = txtIdentityCard.getText().toString().trim();	
			dateBorn = txtDateBorn.getText().toString();
			// Only the male button is read: checked gives true, and anything else gives false.
			gender = radioMale.isChecked();

			// At least one digit and one letter, 6 to 100 characters
			boolean m = Pattern.matches("^(?=.*[0-9])(?=.*[a-zA-Z])^[a-zA-Z0-9@*#\\-_?\u00bf%&!]{6,100}$", txtPassword.getText().toString());

			if(m==false){				
				setDangerStyle(txtPassword);
				Toast.makeText(this, getResources().getString(R.string.MsgInvalidPassword), Toast.LENGTH_SHORT).show();			
			}
			else{
				password = txtPassword.getText().toString().trim();
				if(password.equals("")){
					setDangerStyle(txtRepeatPassword);
					Toast.makeText(this, getResources().getString(R.string.MsgEmptyPass), Toast.LENGTH_SHORT).show();				
				}
				else{
					repeatPassword = txtRepeatPassword.getText().toString().trim();
					if(repeatPassword.equals("")){
						setDangerStyle(txtRepeatPassword);
						Toast.makeText(this, getResources().getString(R.string.MsgEmptyValidationNewPassword), Toast.LENGTH_SHORT).show();					
					}
					else{
						// Compares the untrimmed password text with the trimmed repeat value, and
						// marks both fields when they differ.
						if(!txtPassword.getText().toString().equals(repeatPassword)){
							setDangerStyle(txtPassword);
							txtRepeatPassword.setDanger();
							Toast.makeText(this, getResources().getString(R.string.MsgPasswordNotMatch), Toast.LENGTH_SHORT).show();
						}
						else{
							setDefaultStyle(txtPassword);
							CheckBox chkTerms = (CheckBox)findViewById(R.id.chk_terms);
							// The terms checkbox is the last gate before the request, and the
							// listeners are bound again before the reminder toast.
							if ( !chkTerms.isChecked() ){
								addListenerOnButton();
								Toast.makeText(this, getResources().getString(R.string.MsgReadTerms), Toast.LENGTH_SHORT).show();
							}
							else{
							  createAccount(name, lastName, email, identityCard, password, phone, address, gender, dateBorn);		
							}
						}
					}
				}
			}	
		}
		catch(Exception e){
			// Any other exception, including encoding or JSON errors thrown by createAccount, is
			// reported with the new-account error message.
			addListenerOnButton();
			Utililities.handleError(this, "newAccount", e, getResources().getString(R.string.ErrorNewAccount));
		}
	}
	
	/**
	 * firstName, lastName and address are URL-encoded as UTF-8 before going into the JSON, so
	 * "José Pérez" is sent as "Jos%C3%A9+P%C3%A9rez". Email, password, phone, identity card and
	 * birthday go in unchanged, and gender goes in as a JSON boolean. Null is passed where the
	 * GcmIntentService calls pass UserInfo.
	 */
	private void createAccount(String firstName,String lastName,
						String email,String identityCard,
						String password,String mobilePhone,
						String address,Boolean gender,String dateBorn) 
					throws JSONException,UnsupportedEncodingException {
		
		JSONObject jsonParams = new JSONObject();
		jsonParams.put("firstName", URLEncoder.encode(firstName,"UTF-8"));
		jsonParams.put("lastName", URLEncoder.encode(lastName,"UTF-8"));
		jsonParams.put("email",email);
		jsonParams.put("identityCard", identityCard);
		jsonParams.put("password", password);
		jsonParams.put("mobilePhone", mobilePhone);
		jsonParams.put("address",URLEncoder.encode(address,"UTF-8"));
		jsonParams.put("gender", gender);
		jsonParams.put("birthday",dateBorn);
		Log.d("Gender",gender+""); 

		WcfClient.post(getApplicationContext(), "/CreateAccount", jsonParams, null,
				new JsonHttpResponseHandler() {
					@Override
				    public void onSuccess(JSONObject result) {
				        try {
				            int status = result.getJSONObject("status").getInt("status");
				            // Status 0 shows the success toast, opens Login and finishes this
				            // screen. Any other status shows the server's errorMessage and leaves
				            // the form open for another try.
				            if (status == 0) {
				                Log.i("CreateAccount","Status: "+result.getString("status"));
				            	Toast.makeText(Invitation.this, getResources().getString(R.string.MsgNewAccount), Toast.LENGTH_SHORT).show();
				            	Intent i = new Intent(getApplicationContext(),Login.class);
								startActivity(i);
				            	fa.finish();
				            } else {
				            	Log.i("CreateAccount",result.getString("status")); 
				            	Toast.makeText(Invitation.this, result.getJSONObject("status").getString("errorMessage"), Toast.LENGTH_SHORT).show();
				            }
				        } catch (JSONException e) {
				        	Utililities.handleError(getApplicationContext(), "CreateAccount", e, getResources().getString(R.string.ErrorNewAccount));
				        }
				    }

				    @Override
				    public void onFailure(Throwable e, String response) {
				    	Utililities.handleError(getApplicationContext(), "CreateAccount", e, getResources().getString(R.string.ErrorNewAccount));
				    }

				    // Runs after both success and failure, binding the button listeners again.
				    @Override
				    public void onFinish() {
				    	addListenerOnButton();
				    }
				});
	}	

	/**
	 * Marks a field invalid and moves focus to it, so the user lands on the field that failed.
	 */
	private void setDangerStyle(BootstrapEditText object){
		object.setDanger();
		object.requestFocus();			
	}
	
	private void setDefaultStyle(BootstrapEditText object){
		object.setDefault();			
	}	
	
	/**
	 * The system back key closes the screen just as the back button view does.
	 */
	@Override
	  public void onBackPressed() {
	    finish();
	  }
}
