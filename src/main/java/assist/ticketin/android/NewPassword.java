/*
 * Sets a new password from a validation code for the email passed in the starting intent. The
 * button's click handler checks the code, the password and its confirmation in turn, and
 * re-attaches its listener after each failed check. A form that passes every check shows the
 * progress bar and calls changePassword. On status 0 a toast is shown and the activity closes;
 * other outcomes hide the progress bar and report the error, and onFinish re-attaches the listener
 * after the reply.
 */
package assist.ticketin.android;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import assist.ticketin.android.restclient.WcfClient;
import assist.ticketin.android.utils.Utililities;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class NewPassword extends Activity {

	/**
	 * Read from the "email" extra; it is null when the extra is missing and is posted as read.
	 */
	String email;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try
		{
			Log.i("NewPassword", "onCreate");
			// Se carga el layout
			setContentView(R.layout.new_password);
			email = getIntent().getStringExtra("email");

			addListenerOnButton();
		}
		catch (Exception e)
		{
			Utililities.handleError(getApplicationContext(),
					"NewPassword.onCreate", e,
					getResources().getString(R.string.GenericError));
		}
	}


	// Validates the form and sends the new password; the listener is removed while a click is handled
	private void addListenerOnButton() {
		final RelativeLayout btn_NewPassword = (RelativeLayout) findViewById(R.id.btn_NewPassword);
		if (btn_NewPassword != null)
			btn_NewPassword.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					try
					{
						// The listener is detached first so further taps do nothing while this
						// click is handled. Every failed check and the catch below re-attach it,
						// while a valid form waits for the reply's onFinish.
						btn_NewPassword.setOnClickListener(null);
						EditText txtValidationCode = (EditText) findViewById(R.id.txtValidationCode);
						final String token = txtValidationCode.getText().toString();


						if (token.equals(""))
						{
							Toast.makeText(NewPassword.this,
									getResources().getString(R.string.MsgEmptyToken),
									Toast.LENGTH_SHORT).show();
							addListenerOnButton();
						}
						else
						{	
							EditText txtNewPassword = (EditText) findViewById(R.id.txtNewPassword);
							final String pass = txtNewPassword.getText().toString();

							if (pass.equals(""))
							{
								Toast.makeText(NewPassword.this,
										getResources().getString(R.string.MsgEmptyNewPassword),
										Toast.LENGTH_SHORT).show();
								addListenerOnButton();
							}
							else
							{
								EditText txtConfirmNewPassword = (EditText) findViewById(R.id.txtConfirmNewPassword);
								final String pass2 = txtConfirmNewPassword.getText().toString();

								if (pass2.equals(""))
								{
									Toast.makeText(NewPassword.this,
											getResources().getString(R.string.MsgEmptyValidationNewPassword),
											Toast.LENGTH_SHORT).show();
									addListenerOnButton();
								}
								else
								{
									// Needs at least one digit and one ASCII letter, 6 to 100
									// characters, and only letters, digits and the listed symbols,
									// e.g. "abc123" passes, "abcdef" fails (no digit) and "ab1"
									// fails (too short).
									boolean m = Pattern.matches("^(?=.*[0-9])(?=.*[a-zA-Z])^[a-zA-Z0-9@*#\\-_?¿%&!]{6,100}$", pass);	

									if (!m) 
									{
										Toast.makeText(NewPassword.this, 
												getResources().getString(R.string.MsgInvalidPassword),	
												Toast.LENGTH_SHORT).show();
										addListenerOnButton();
									}
									else										
									{
										// The confirmation is compared only after the password has
										// passed the pattern check.
										if (!pass.equals(pass2))	{
											Toast.makeText(NewPassword.this,
													getResources().getString(R.string.MsgPasswordNotMatch),
													Toast.LENGTH_SHORT).show();
											addListenerOnButton();
										}
										else
										{
											ProgressBar pbNewPass = (ProgressBar) findViewById(R.id.pb_NewPass);
											pbNewPass.setVisibility(View.VISIBLE);
											// The progress bar stays visible on success, since the
											// activity then finishes; the error paths in the reply
											// handler hide it.
											changePassword(pass, token, email);
											InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
											inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
										}
									}
								}
							}
						}
					}
					catch (Exception e)
					{
						addListenerOnButton();
						Utililities.handleError(getApplicationContext(),
								"NewPassword.addListenerOnButton", e,
								getResources().getString(R.string.ErrorNewPass));
					}

				}
			});
	}

	private void changePassword(String pass, String token, String email)
			throws JSONException {

		JSONObject jsonParams = new JSONObject();
		jsonParams.put("password", pass);
		jsonParams.put("token", token);
		jsonParams.put("email", email);

		// null is passed where the fragment passes UserInfo.
		WcfClient.post(getApplicationContext(), "/ChangePassword", jsonParams, null,
				new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject result) {

				try {
					JSONObject jsStatus;
					jsStatus = result.getJSONObject("status");
					int status = jsStatus.getInt("status");

					if (status == 0)
					{
						Toast.makeText(NewPassword.this,
								getResources().getString(R.string.pass_created),
								Toast.LENGTH_LONG).show();
						NewPassword.this.finish();

					}
					else{				
						ProgressBar pbNewPass = (ProgressBar) findViewById(R.id.pb_NewPass);
						pbNewPass.setVisibility(View.INVISIBLE);			

						// On status 1 the server's errorMessage is also the text shown to the
						// user; other nonzero statuses show the generic ErrorNewPass text.
						if (status == 1)
						{
							Utililities
							.handleError(
									getApplicationContext(),
									"NewPassword.changePassword",
									result.getJSONObject("status")
									.getString("errorMessage"),
									result.getJSONObject("status")
									.getString("errorMessage"));
						}
						else
						{
							Utililities
							.handleError(
									getApplicationContext(),
									"NewPassword.changePassword",
									result.getJSONObject("status")
									.getString("errorMessage"),
									getResources().getString(R.string.ErrorNewPass));
						}
					}
				} catch (JSONException e) {
					Utililities.handleError(getApplicationContext(),
							"NewPassword.changePassword", e,
							getResources().getString(R.string.ErrorNewPass));

				}
			}

			public void onFailure(Throwable e, String response) {
				Utililities.handleError(getApplicationContext(),
						"NewPassword.changePassword", e,
						getResources().getString(R.string.ErrorNewPass));

				// The progress bar is hidden and the listener re-attached so the form can be sent
				// again after a failed request.
				ProgressBar pbNewPass = (ProgressBar) findViewById(R.id.pb_NewPass);
				pbNewPass.setVisibility(View.INVISIBLE);
				addListenerOnButton();
			}
			@Override
			public void onFinish() {
				// Runs after every reply, so the button works again after any error status.
				addListenerOnButton();
			}
		});
	}
}
