/*
 * Runs a password-recovery screen with two modes chosen by radio buttons: ask the server to email
 * a recovery code, or send that code with a new password. Picking a mode shows or hides the code
 * section, moves the submit button and relabels it. A click on the submit button first removes its
 * own listener, then checks the inputs and posts JSON to the server through WcfClient.
 * addListenerOnButton attaches the listener again after any rejected input and from the request's
 * failure and finish callbacks. The view fields are filled by onCreate and addListenerOnButton,
 * and validateRadio depends on both having run.
 */
package assist.ticketin.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import assist.ticketin.android.restclient.WcfClient;
import assist.ticketin.android.utils.Utililities;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RecoverPassword extends Activity {

	/**
	 * The view fields are looked up once per call to onCreate or addListenerOnButton; the two
	 * radio buttons are only set once addListenerOnButton has run.
	 */
	private ProgressBar pbRecoverPass;
	private RelativeLayout btn_Validar_recoverPass;
	private RelativeLayout rlCodePass;
	private RadioButton radioWithCode;
	private RadioButton radioWithOutCode;
	private TextView txtRecoverPass;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			Log.i("RecoverPassword", "onCreate");
			setContentView(R.layout.recover_password);

			pbRecoverPass = (ProgressBar) this.findViewById(R.id.pb_recoverPass);
			btn_Validar_recoverPass = (RelativeLayout) this.findViewById(R.id.btn_Validar_recoverPass);

			// This call also finds the radio buttons and code section, so validateRadio cannot
			// work before it has run.
			addListenerOnButton();

		} catch (Exception e) {
			Utililities.handleError(getApplicationContext(), "RecoverPassword.onCreate", e, this.getResources().getString(R.string.GenericError));
		}
	}

	private void addListenerOnButton() {

		// Listener validar boton
		if (btn_Validar_recoverPass != null) {
			btn_Validar_recoverPass.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						validateRadio(btn_Validar_recoverPass, v);
					} catch (Exception e) {
						// validateRadio removes the button's listener before it can fail, so the
						// listener is attached again here or the button would stop responding.
						addListenerOnButton();
						Utililities.handleError(getApplicationContext(), "RecoverPassword.addListenerOnButton", e, getResources().getString(R.string.GenericError));
					}
				}
			});
		}

		// These lookups run on every call to this method, and each call replaces the radio
		// listeners rather than adding to them.
		rlCodePass = (RelativeLayout) this.findViewById(R.id.rlWithCode);
		txtRecoverPass = (TextView) this.findViewById(R.id.txtValidar_recoverPass);

		// Handle without code radio button click
		radioWithOutCode = (RadioButton) findViewById(R.id.radio_with_out_code);
		radioWithOutCode.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				rlCodePass.setVisibility(View.INVISIBLE);
				RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) btn_Validar_recoverPass.getLayoutParams();
				// RelativeLayout keeps one anchor per rule type, so this replaces the BELOW anchor
				// set by the other radio and puts the button under the radio group.
				params2.addRule(RelativeLayout.BELOW, findViewById(R.id.rgOption).getId());
				params2.addRule(RelativeLayout.CENTER_HORIZONTAL);
				btn_Validar_recoverPass.setLayoutParams(params2);
				txtRecoverPass.setText(getResources().getString(R.string.txt_validar));
			}
		});

		// Handle with code radio button click
		radioWithCode = (RadioButton) findViewById(R.id.radio_with_code);
		radioWithCode.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				rlCodePass.setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) btn_Validar_recoverPass.getLayoutParams();
				// This anchors the button under the code section, which is visible in this mode.
				params2.addRule(RelativeLayout.BELOW, findViewById(R.id.rlWithCode).getId());
				params2.addRule(RelativeLayout.CENTER_HORIZONTAL);
				btn_Validar_recoverPass.setLayoutParams(params2);
				txtRecoverPass.setText(getResources().getString(R.string.txt_guardar));
			}
		});
	}

	private void validateRadio(final RelativeLayout btn_Validar_recoverPass, View v) throws JSONException {
		// With no listener, taps made while the inputs are checked or a request is running do
		// nothing, so no duplicate request is sent.
		btn_Validar_recoverPass.setOnClickListener(null);

		EditText txtEmail_recoverPass = (EditText) this.findViewById(R.id.txtEmail_recoverPass);
		String email = txtEmail_recoverPass.getText().toString();

		// An empty field is rejected before the pattern is tried; each rejected input shows a
		// message and attaches the listener again.
		if (email.equals("")) {
			Toast.makeText(this, this.getResources().getString(R.string.MsgEmptyEmail), Toast.LENGTH_SHORT).show();
			addListenerOnButton();
		} else {
			// Validate email pattern
			boolean m = Pattern.matches("(['\"]{1,}.+['\"]{1,}\\s+)?<?[\\w\\.\\-]+@[^\\.][\\w\\.\\-]+\\.[a-z]{2,}>?", email);
			if (!m) {
				Toast.makeText(this, this.getResources().getString(R.string.MsgInvalidEmail), Toast.LENGTH_SHORT).show();
				addListenerOnButton();
			} else {

				// Stays 0 when neither radio button is checked; then no request is sent and the
				// button is enabled again.
				int option = 0;

				if (radioWithOutCode.isChecked()) {
					option = 1;
				}

				// If both radios report checked, the later check wins and the code path runs.
				if (radioWithCode.isChecked()) {
					option = 2;
				}

				if (option == 0) {
					addListenerOnButton();
				}

				// The checks run in a fixed order: code, new password, confirmation, strength,
				// then match. Only the first failure is shown, and return skips the request and
				// the keyboard hiding below.
				if (option == 2) {
					EditText txtValidationCode = (EditText) this.findViewById(R.id.txtValidationCode);
					String token = txtValidationCode.getText().toString();
					if (token.equals("")) {
						Toast.makeText(this, this.getResources().getString(R.string.MsgEmptyToken), Toast.LENGTH_SHORT).show();
						addListenerOnButton();
						return;
					}

					EditText txtNewPassword = (EditText) this.findViewById(R.id.txtNewPassword);
					String pass = txtNewPassword.getText().toString();
					if (pass.equals("")) {
						Toast.makeText(this, this.getResources().getString(R.string.MsgEmptyNewPassword), Toast.LENGTH_SHORT).show();
						addListenerOnButton();
						return;
					}

					EditText txtConfirmNewPassword = (EditText) this.findViewById(R.id.txtConfirmNewPassword);
					String pass2 = txtConfirmNewPassword.getText().toString();
					if (pass2.equals("")) {
						Toast.makeText(this, this.getResources().getString(R.string.MsgEmptyValidationNewPassword), Toast.LENGTH_SHORT).show();
						addListenerOnButton();
						return;
					}

					// Validate password strength
					boolean p = Pattern.matches("^(?=.*[0-9])(?=.*[a-zA-Z])^[a-zA-Z0-9@*#\\-_?¿%&!]{6,100}$", pass);
					if (!p) {
						Toast.makeText(this, this.getResources().getString(R.string.MsgInvalidPassword), Toast.LENGTH_SHORT).show();
						addListenerOnButton();
						return;
					}

					// The match is checked after the strength check, so a weak password is
					// reported as weak even when the two fields differ.
					if (!pass.equals(pass2)) {
						Toast.makeText(this, this.getResources().getString(R.string.MsgPasswordNotMatch), Toast.LENGTH_SHORT).show();
						addListenerOnButton();
						return;
					}

					pbRecoverPass.setVisibility(View.VISIBLE);
					changePassword(pass, token, email);
				}

				if (option == 1) {
					pbRecoverPass.setVisibility(View.VISIBLE);
					recoverPassword(email);
				}

				//Hide keyboard
				InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Activity.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		}
	}

	// Send email to recovery pass
	private void recoverPassword(String email) throws JSONException {
		JSONObject jsonParams = new JSONObject();
		jsonParams.put("email", email);

		// The server puts a code in status.status: 0 means success, 1 means the server's
		// errorMessage is shown to the user, and any other value shows a generic local message.
		WcfClient.post(this.getApplicationContext(), "/RecoverPassword", jsonParams, null, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject result) {

				try {
					int status = result.getJSONObject("status").getInt("status");

					if (status == 0) {
						// Notify the user and open the new password screen
						Toast.makeText(RecoverPassword.this, getResources().getString(R.string.MsgRecoveryPass), Toast.LENGTH_LONG).show();
						// The new screen gets the email that was entered, and this screen closes
						// so the back button does not return to it.
						Intent intent = new Intent(getApplicationContext(), NewPassword.class);
						intent.putExtra("email", email);
						startActivity(intent);
						finish();
					} else {
						// Hide progressbar
						pbRecoverPass.setVisibility(View.INVISIBLE);

						if (status == 1) {
							// Handle error
							Utililities.handleError(getApplicationContext(), "RecoverPassword.recoverPassword", result.getJSONObject("status").getString("errorMessage"),
									result.getJSONObject("status").getString("errorMessage"));
						} else {
							// Handle error
							Utililities.handleError(getApplicationContext(), "RecoverPassword.recoverPassword", result.getJSONObject("status").getString("errorMessage"),
									getResources().getString(R.string.ErrorRecoverPass));
						}
					}
				} catch (JSONException e) {
					// Handle unexpected error
					Utililities.handleError(getApplicationContext(), "RecoverPassword.recoverPassword", e, getResources().getString(R.string.ErrorRecoverPass));
					// The progress bar is hidden here, but the listener is attached again only by
					// onFinish.
					pbRecoverPass.setVisibility(View.INVISIBLE);
				}

			}

			@Override
			public void onFailure(Throwable e, String response) {
				// Handle unexpected error
				Utililities.handleError(getApplicationContext(), "RecoverPassword.recoverPassword", e, getResources().getString(R.string.ErrorRecoverPass));

				// Hide progressbar
				pbRecoverPass.setVisibility(View.INVISIBLE);

				// The onFinish callback below also attaches the listener again.
				addListenerOnButton();
			}

			// Finish connection
			@Override
			public void onFinish() {
				// Runs after both success and failure, so the button works again whatever the
				// server returned.
				addListenerOnButton();
			}

		});
	}

	// Change the password using the received code
	private void changePassword(String pass, String token, String email) throws JSONException {
		JSONObject jsonParams = new JSONObject();
		jsonParams.put("password", pass);
		jsonParams.put("token", token);
		jsonParams.put("email", email);

		// This sends the email, the code and the new password together, and the status codes are
		// read the same way as for /RecoverPassword.
		WcfClient.post(this.getApplicationContext(), "/ChangePassword", jsonParams, null, new JsonHttpResponseHandler() {

			// Handle if the connection was correct
			@Override
			public void onSuccess(JSONObject result) {

				try {

					// Get the status of web server
					int status = result.getJSONObject("status").getInt("status");

					if (status == 0) {
						// Show message that the password was changed
						Toast.makeText(RecoverPassword.this, getResources().getString(R.string.pass_created), Toast.LENGTH_LONG).show();

						// After a change succeeds, this screen closes and the user is returned to
						// the previous activity.
						finish();

					} else {
						// Hide progressbar
						pbRecoverPass.setVisibility(View.INVISIBLE);

						if (status == 1) {
							// Handle web service error
							Utililities.handleError(getApplicationContext(), "RecoverPassword.changePassword", result.getJSONObject("status").getString("errorMessage"),
									result.getJSONObject("status").getString("errorMessage"));
						} else {
							// Handle unexpected error
							Utililities.handleError(getApplicationContext(), "RecoverPassword.changePassword", result.getJSONObject("status").getString("errorMessage"),
									getResources().getString(R.string.ErrorNewPass));
						}
					}
				} catch (JSONException e) {
					// Handle unexpected error
					Utililities.handleError(getApplicationContext(), "RecoverPassword.changePassword", e, getResources().getString(R.string.ErrorNewPass));
					// The progress bar is hidden when the server's reply cannot be parsed;
					// onFinish attaches the button's listener again.
					pbRecoverPass.setVisibility(View.INVISIBLE);
				}
			}

			// Handle error when can not connect
			@Override
			public void onFailure(Throwable e, String response) {
				// Handle unexpected error
				Utililities.handleError(getApplicationContext(), "RecoverPassword.changePassword", e, getResources().getString(R.string.ErrorNewPass));

				// Hide progressbar
				pbRecoverPass.setVisibility(View.INVISIBLE);

				addListenerOnButton();

			}

			// Finish connection
			@Override
			public void onFinish() {
				// The listener is attached again even after a successful change, but by then this
				// screen is already closing.
				addListenerOnButton();
			}

		});
	}
}
