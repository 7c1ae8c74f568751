/*
 * Shows a form, filled from the stored user profile, where the user edits name, last name, email,
 * phone, identity card, address, gender and password, then sends the changes to the server. On a
 * button press, validateUpdateAccount checks the fields in a fixed order and stops at the first
 * failure with a toast and a highlighted field. Only when every check passes does updateAccount
 * post a JSON body to /UpdateUser through WcfClient. On a success status, the same JSON object is
 * rebuilt with plain values and profile fields from UserInfo and written back through
 * UserInfo.fillUserInfo. The email and password are then saved to shared preferences, MainActivity
 * is started, and this activity closes itself through the static fa reference.
 */
package assist.ticketin.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import assist.ticketin.android.restclient.WcfClient;
import assist.ticketin.android.utils.Utililities;

import com.beardedhen.androidbootstrap.BootstrapEditText;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class DatosPersonales extends Activity {
	private BootstrapEditText txtName, txtLastName, txtEmail, txtPhone,
			txtAddress, txtPassword, txtRepeatPassword, txtIdentityCard;
	private Button btnModificar;
	/**
	 * Profile singleton obtained in onCreate; the response handler in updateAccount reads it again
	 * after the request returns.
	 */
	private static UserInfo userInfo;
	private RadioButton radioMale, radioFemale;
	private RadioGroup radioGender;
	private RelativeLayout btnBackDatosPersonales;
	/**
	 * Holds the most recently created instance so the back button listener and the server callback
	 * can finish it.
	 */
	public static Activity fa;

	/**
	 * Accepts ASCII letters, accented Spanish vowels, ñ/Ñ and whitespace, zero or more times, and
	 * matches() needs the whole string to fit: "José Luis" passes, "Ana2" fails.
	 */
	String regLetters = "[[a-zA-ZZáéíóúñÁÉÍÓÚÑ][\\s]]*";
	/**
	 * Filled during validation, then passed as arguments to updateAccount.
	 */
	String name = "", lastName = "", email = "", phone = "", address = "",
			password = "", repeatPassword = "", identityCard = "";
	/**
	 * True stands for the male radio button and false for female; it starts as true.
	 */
	Boolean gender = true;
	int intGender = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.datos_personales);
		txtName = (BootstrapEditText) findViewById(R.id.txtFirstName);
		txtLastName = (BootstrapEditText) findViewById(R.id.txtLastName);
		txtEmail = (BootstrapEditText) findViewById(R.id.txtEmail);
		txtIdentityCard = (BootstrapEditText) findViewById(R.id.txtDoc);
		txtPhone = (BootstrapEditText) findViewById(R.id.txtPhone);
		txtPassword = (BootstrapEditText) findViewById(R.id.txtPassword);
		txtRepeatPassword = (BootstrapEditText) findViewById(R.id.txtRepeatPass);
		txtAddress = (BootstrapEditText) findViewById(R.id.txtAddress);
		btnModificar = (Button) findViewById(R.id.btnModificar);
		radioGender = (RadioGroup) findViewById(R.id.radioGender);
		radioMale = (RadioButton) findViewById(R.id.rdbMasculino);
		radioFemale = (RadioButton) findViewById(R.id.rdbFemenino);

		userInfo = UserInfo.getInstance(getApplicationContext());
		// The form is filled and both button listeners are attached only when a session ID exists;
		// without one the fields stay empty and neither button responds.
		if (userInfo.getSessionID() != null) {
			txtName.setText(userInfo.getFirstName().trim());
			// Moves the cursor to the end of the prefilled text; the same step follows each field
			// below.
			txtName.setSelection(txtName.getText().length());
			txtLastName.setText(userInfo.getLastName().trim());
			txtLastName.setSelection(txtLastName.getText().length());
			txtEmail.setText(userInfo.getEmail().trim());
			txtEmail.setSelection(txtEmail.getText().length());
			txtPhone.setText(userInfo.getMobilePhone().trim());
			txtPhone.setSelection(txtPhone.getText().length());
			txtIdentityCard.setText(userInfo.getIdentityCard().trim());
			txtIdentityCard.setSelection(txtIdentityCard.getText().length());
			txtAddress.setText(userInfo.getAddress().trim());
			txtAddress.setSelection(txtAddress.getText().length());
			intGender = userInfo.getGender();
			// A stored gender of 0 selects female; any other value selects male.
			if (intGender == 0) {
				gender = false;
				radioFemale.setChecked(true);
			} else {
				gender = true;
				radioMale.setChecked(true);
			}
			// Reads the password from the same preferences file and key that
			// saveUserNameAndPassword writes, defaulting to empty. Both password fields get it, so
			// an unchanged password passes the match check.
			String passPref = getApplicationContext()
					.getSharedPreferences(
							"assist.ticketin.android.SHARED_PREFERENCES", 0)
					.getString("assist.ticketin.android.LOGIN_PASSWORD", "");
			txtPassword.setText(passPref);
			txtPassword.setSelection(txtPassword.getText().length());
			txtRepeatPassword.setText(passPref);
			txtRepeatPassword.setSelection(txtRepeatPassword.getText().length());
			addListenerOnButton();
		}
		// Set whether or not a session exists.
		fa = this;
	}

	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		// Closes the screen without sending anything.
		finish();
	}

	/**
	 * Runs from onCreate, from the catch in validateUpdateAccount and from onFinish. Each
	 * setOnClickListener call replaces the earlier listener on that view.
	 */
	private void addListenerOnButton() {
		btnModificar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				validateUpdateAccount();
			}
		});
		btnBackDatosPersonales = (RelativeLayout) findViewById(R.id.btnBackDatosPersonales);
		btnBackDatosPersonales.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				fa.finish();
			}
		});
	}

	/**
	 * Checks run in this order: name, last name, email, password pattern, password not empty,
	 * repeat not empty, passwords equal. Phone, address and identity card are read but not
	 * checked.
	 */
	private void validateUpdateAccount() {
		try {
			name = txtName.getText().toString().trim();
			// Clears any earlier danger highlight before this field is checked again.
			if (!name.equals("")) {
				setDefaultStyle(txtName);
				if (!name.matches(regLetters)) { // Nombre tiene caracteres no
													// v?lidos
					Toast.makeText(this,
							getResources().getString(R.string.MsgInvalidUserName), 
							Toast.LENGTH_SHORT).show();
					setDangerStyle(txtName);
				} else {
					lastName = txtLastName.getText().toString().trim();
					if (!lastName.equals("")) {
						setDefaultStyle(txtLastName);
						if (!lastName.matches(regLetters)) { // Apellido tiene
																// caracteres no
																// v?lidos
							Toast.makeText(
									this,
									getResources().getString(
											R.string.MsgInvalidUserLastName), 
									Toast.LENGTH_SHORT).show();
							setDangerStyle(txtLastName);
						} else {
							email = txtEmail.getText().toString().trim();
							if (!email.equals("")) {
								setDefaultStyle(txtEmail);
								boolean e = Pattern
										.matches(
												"(['\"]{1,}.+['\"]{1,}\\s+)?<?[\\w\\.\\-]+@[^\\.][\\w\\.\\-]+\\.[a-z]{2,}>?",
												email);
								if (!e) {
									Toast.makeText(
											this,
											getResources().getString(
													R.string.MsgInvalidEmail),
											Toast.LENGTH_SHORT).show();
									setDangerStyle(txtEmail);
								} else {
									phone = txtPhone.getText().toString().trim();
									address = txtAddress.getText().toString()
											.trim();
									identityCard = txtIdentityCard.getText()
											.toString().trim();

									// Looks the radio buttons up again. If neither is checked,
									// gender keeps the value set in onCreate.
									radioMale = (RadioButton) findViewById(R.id.rdbMasculino);
									if (radioMale.isChecked()) { // Masculino
										gender = true;
									}
									radioFemale = (RadioButton) findViewById(R.id.rdbFemenino);
									if (radioFemale.isChecked()) { // FEMENINO
										gender = false;
									}
									// Needs at least one digit and one letter, and 6 to 100
									// characters drawn from letters, digits and @*#-_?¿%&!. For
									// example, "abc123" passes, "abcdef" fails for lack of a
									// digit, and "ab1" is too short. The match runs on the
									// untrimmed text, so any space makes it fail.
									boolean m = Pattern
											.matches(
													"^(?=.*[0-9])(?=.*[a-zA-Z])^[a-zA-Z0-9@*#\\-_?¿%&!]{6,100}$",
													txtPassword.getText()
															.toString());
									if (!m) { // Password tiene caracteres no
												// v?lidos
										setDangerStyle(txtPassword);
										Toast.makeText(
												this,
												getResources()
														.getString(
																R.string.MsgInvalidPassword),
												Toast.LENGTH_SHORT).show();
									} else {
										password = txtPassword.getText()
												.toString().trim();
										if (!password.equals("")) {
											repeatPassword = txtRepeatPassword
													.getText().toString()
													.trim();
											if (!repeatPassword.equals("")) {
												// Compares the untrimmed password text with the
												// trimmed repeat value.
												if (txtPassword.getText()
														.toString()
														.equals(repeatPassword)) {
													setDefaultStyle(txtPassword);
													updateAccount(name,
															lastName, email,
															identityCard,
															password, phone,
															address, gender);
												} else {
													setDangerStyle(txtPassword);
													txtRepeatPassword
															.setDanger();
													Toast.makeText(
															this,
															getResources()
																	.getString(
																			R.string.MsgPasswordNotMatch),
															Toast.LENGTH_SHORT)
															.show();
												}
											} else {
												setDangerStyle(txtRepeatPassword);
												Toast.makeText(
														this,
														getResources()
																.getString(
																		R.string.MsgEmptyValidationNewPassword),
														Toast.LENGTH_SHORT)
														.show();
											}
										} else {
											setDangerStyle(txtRepeatPassword);
											Toast.makeText(
													this,
													getResources()
															.getString(
																	R.string.MsgEmptyPass),
													Toast.LENGTH_SHORT).show();
										}
									}
								}
							} else {
								setDangerStyle(txtEmail);
								Toast.makeText(
										this,
										getResources().getString(
												R.string.MsgEmptyEmail),
										Toast.LENGTH_SHORT).show();
							}
						}
					} else { // Apellido vac?o
						setDangerStyle(txtLastName);
						Toast.makeText(this,
								getResources().getString(
										R.string.MsgEmptyLastName),
								Toast.LENGTH_SHORT).show();
					}
				}
			} else { // Apodo vac?o
				setDangerStyle(txtName);
				Toast.makeText(this,
						getResources().getString(R.string.MsgEmptyUser),
						Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			// Encoding or JSON errors thrown by updateAccount land here too. The listeners are
			// reattached and the error is reported under the ErrorUpdateAccount message.
			addListenerOnButton();
			Utililities.handleError(
					this,
					"updateAccount",
					e,
					getResources().getString(R.string.ErrorUpdateAccount));
		}
	}

	/**
	 * First name, last name and address are URL-encoded as UTF-8, so "José Pérez" is sent as
	 * "Jos%C3%A9+P%C3%A9rez". The phone goes under both "mobile" and "mobilePhone", and gender
	 * goes as a boolean.
	 */
	private void updateAccount(final String firstName, final String lastName,
			final String email, final String identityCard,
			final String password, final String mobilePhone,
			final String address, final Boolean gender) throws JSONException,
			UnsupportedEncodingException {
		final JSONObject jsonParams = new JSONObject();
		jsonParams.put("firstName", URLEncoder.encode(firstName, "UTF-8"));
		jsonParams.put("lastName", URLEncoder.encode(lastName, "UTF-8"));
		jsonParams.put("email", email);
		jsonParams.put("identityCard", identityCard);
		jsonParams.put("password", password);
		jsonParams.put("mobile", mobilePhone);
		jsonParams.put("mobilePhone", mobilePhone);
		jsonParams.put("address", URLEncoder.encode(address, "UTF-8"));
		jsonParams.put("gender", gender);
		Log.d("Gender", "" + gender);
		WcfClient.post(getApplicationContext(), "/UpdateUser", jsonParams,
				userInfo, new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(JSONObject result) {
						try {
							// Success is read from the int "status" inside the "status" object,
							// and 0 means success. Any other value shows that object's
							// errorMessage in a toast.
							int status = result.getJSONObject("status").getInt(
									"status");
							if (status == 0) {
								Log.i("UpdateAccount",
										"Status: " + result.getString("status"));
								// This is the same object as the request body, not a copy. The
								// URL-encoded fields and the boolean gender are removed and put
								// back as raw text and as 1 or 0, the format onCreate reads.
								// Fields taken from userInfo are added so fillUserInfo receives a
								// full profile.
								JSONObject jsonNuevosDatos = jsonParams;
								jsonNuevosDatos.remove("firstName");
								jsonNuevosDatos.remove("lastName");
								jsonNuevosDatos.remove("address");
								jsonNuevosDatos.remove("gender");
								jsonNuevosDatos.put("profilePicture",userInfo.getprofilePicture());
								jsonNuevosDatos.put("userID",userInfo.getUserID());
								jsonNuevosDatos.put("lastLogin",userInfo.getLastLogin());
								jsonNuevosDatos.put("userTypeID",userInfo.getUserType());
								jsonNuevosDatos.put("firstName", firstName);
								jsonNuevosDatos.put("lastName", lastName);
								jsonNuevosDatos.put("address", address);							
								if (gender) {
									jsonNuevosDatos.put("gender", 1);
								} else {
									jsonNuevosDatos.put("gender", 0);
								}
								UserInfo.fillUserInfo(getApplicationContext(),jsonNuevosDatos);
								// The email is stored as the login username, next to the new
								// password that onCreate reads back.
								saveUserNameAndPassword(email, password);		
								Toast.makeText(
										DatosPersonales.this,
										getResources().getString(
												R.string.MsgUpdateAccount),
										Toast.LENGTH_SHORT).show();
								// Opens MainActivity first, then finishes this screen through fa.
								Intent i = new Intent(getApplicationContext(),
										MainActivity.class);
								startActivity(i);
								DatosPersonales.fa.finish();								
							} else {
								Log.i("UpdateAccount", result.getString("status"));
								Toast.makeText(DatosPersonales.this,
										result.getJSONObject("status").getString("errorMessage"),Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							// Catches JSON errors from parsing the response or from rebuilding the
							// profile.
							Utililities.handleError(
									getApplicationContext(),
									"UpdateAccount",
									e,
									getResources().getString(
											R.string.ErrorUpdateAccount));
						}
					}

					@Override
					public void onFailure(Throwable e, String response) {
						Utililities.handleError(
								getApplicationContext(),
								"UpdateAccount",
								e,
								getResources().getString(
										R.string.ErrorUpdateAccount));
					}

					@Override
					public void onFinish() {
						// Runs after both success and failure, so the buttons respond again either
						// way.
						addListenerOnButton();
					}
				});
	}

	/**
	 * Highlights the field and moves focus to it; the field that failed last keeps the focus.
	 */
	private void setDangerStyle(BootstrapEditText object) {
		object.setDanger();
		object.requestFocus();
	}

	private void setDefaultStyle(BootstrapEditText object) {
		object.setDefault();
	}

	private void saveUserNameAndPassword(String userName, String password) {
		SharedPreferences prefs = getApplicationContext()
				.getSharedPreferences(
						"assist.ticketin.android.SHARED_PREFERENCES", 0);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putString("assist.ticketin.android.LOGIN_USERNAME",
				userName);
		prefsEditor.putString("assist.ticketin.android.LOGIN_PASSWORD",
				password);
		// commit writes the preferences synchronously before returning.
		prefsEditor.commit();
	}
}
