/*
 * Runs the sign-in screen: it builds the form, fills in saved credentials from shared preferences
 * when the remember flag is set, and on resume checks an existing session with the server before
 * moving on. A button press checks that both fields are non-empty, shows a progress bar and posts
 * the credentials to the login endpoint. On success the credentials and remember flag are stored,
 * the user singleton is filled and the application state is marked as logged in. Both paths end on
 * the main screen or, when the server reports a transaction ID above zero, on a fetch of that
 * transaction followed by its result screen. The button listener is detached while a request is
 * pending and reattached on empty input, failure or finish, so repeated taps start no second
 * request.
 */
package assist.ticketin.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import assist.ticketin.android.restclient.WcfClient;
import assist.ticketin.android.utils.Utililities;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends Activity {
	CheckBox chkRecordarDatos;
	/**
	 * Session holder fetched in onCreate; onResume reads its session ID to decide whether to
	 * revalidate, and every server call passes it to WcfClient.
	 */
	UserInfo userInfo;
	TextView user;
	TextView pass;
	Parameter parameters;
	ApplicationState appState;
	/**
	 * Reference to this activity, used by the GetTransaction callback to finish the login screen
	 * before the result screen starts.
	 */
	Activity fa;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			Log.i("Login", "onCreate");
			// This must run first because it inflates the layout and assigns user, pass and
			// chkRecordarDatos, which the prefill below writes to.
			initializeLogin();

			final SharedPreferences prefs = getApplicationContext()
					.getSharedPreferences(
							"assist.ticketin.android.SHARED_PREFERENCES", 0);
			// The defaults are an empty string and false, so on a first launch the form stays
			// blank and the checkbox unchecked.
			String userPref = prefs.getString(
					"assist.ticketin.android.LOGIN_USERNAME", "");
			String passPref = prefs.getString(
					"assist.ticketin.android.LOGIN_PASSWORD", "");
			Boolean rememberPref = prefs.getBoolean(
					"assist.ticketin.android.LOGIN_CHKREMEMBER", false);
			// Only the saved flag decides the prefill, because storeUserLogin writes the name and
			// password whether or not the box was ticked.
			if (rememberPref) {
				user.setText(userPref);
				pass.setText(passPref);
				chkRecordarDatos.setChecked(true);
			}
			userInfo = UserInfo.getInstance(getApplicationContext());
			parameters = Parameter.getInstance(getApplicationContext());

			// The cast requires the application object to be an ApplicationState; a
			// ClassCastException would be reported by the catch below.
			appState = ((ApplicationState) getApplicationContext());
			if (appState.isExternalStorageEnabled()) {
				Log.i("Login", "SD Enabled. Configuring Log.");
				Utililities.configureLog();
			}
			fa = this;
		} catch (Exception ex) {
			// Any exception during setup is reported with the generic error text instead of
			// letting the activity crash.
			Utililities.handleError(getApplicationContext(), "Login.onCreate",
					ex,
					getResources().getString(R.string.GenericError));
		}
	}

	/**
	 * Called from onCreate and again from onResume and CheckLogin when a session can't be
	 * restored. Each call replaces the whole view hierarchy, so the fields fall back to the layout
	 * defaults and the saved-credential prefill from onCreate is not applied again.
	 */
	private void initializeLogin() {
		setContentView(R.layout.login);
		addListenerOnButton();
		addFontStyle();
		chkRecordarDatos = (CheckBox) findViewById(R.id.cbRememberMe);
		user = (TextView) findViewById(R.id.txtLoginName);
		pass = (TextView) findViewById(R.id.txtLoginPassword);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		TextView lbl_About = (TextView) findViewById(R.id.lbl_About);
		lbl_About.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent intent = new Intent(getApplicationContext(),
						AboutAsFragment.class);
				// With CLEAR_TOP, an About screen already in the task is brought forward and the
				// activities above it are removed, rather than a second copy being stacked.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);

			}
		});

		TextView txtRecoverPassword = (TextView) findViewById(R.id.txtRecoverPassword);
		txtRecoverPassword.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),
						RecoverPassword.class);
				startActivity(intent);
			}
		});
	}
	
	private void addFontStyle() {
		EditText text = (EditText) findViewById(R.id.txtLoginName);
		EditText text1 = (EditText) findViewById(R.id.txtLoginPassword);
		CheckBox box = (CheckBox) findViewById(R.id.cbRememberMe);
	}

	@Override
	protected void onResume() {
		try {
			Log.i("Login", "onResume");
			super.onResume();
			appState = ((ApplicationState) getApplicationContext());
			if (appState.isClosing()) {
				Log.i("Login", "onResume.finish");
				finish();
			} else if (userInfo.getSessionID() != null) {
				// getUserLogin yields a JSON object; one with no keys means there are no stored
				// credentials to resend, so the form is rebuilt instead.
				if (Utililities.getUserLogin(getApplicationContext()).length() > 0) {
					JSONObject jsonParams = new JSONObject();
					jsonParams.put("userName", Utililities
							.getUserLogin(getApplicationContext()).getString(
									"userName"));
					jsonParams.put("userPassword", Utililities
							.getUserLogin(getApplicationContext()).getString(
									"password"));

					// An empty stored registration ID starts a handshake with the current session
					// ID; the request below carries the value read on this line.
					String pushDeviceRegistrationID = Utililities
							.getRegistrationId(getApplicationContext());
					if (pushDeviceRegistrationID.equals("")) {
						Utililities.RegistrationIDHandShake(
								getApplicationContext(),
								UserInfo.getInstance(getApplicationContext())
										.getSessionID());
					}
					jsonParams.put("pushDeviceRegistrationID",
							pushDeviceRegistrationID);

					Log.i("Login", "SessionExpiredValidation");

					WcfClient.post(getApplicationContext(),
							"/SessionExpiredValidation", jsonParams, userInfo,
							new JsonHttpResponseHandler() {
								@Override
								public void onSuccess(JSONObject timeline) {
									try {
										int status = timeline.getJSONObject(
												"status").getInt("status");
										// getInt throws when the key is absent, and the catch
										// below then shows the close-session error for the whole
										// response.
										int transactionToDisplay = timeline
												.getInt("TransactionIDToDisplayResult");
										// Status 0 refreshes the user info from this response
										// before CheckLogin; status 4 goes straight to CheckLogin
										// with the data already held; any other status shows the
										// server's error message and rebuilds the form.
										if (status == 0) {
											UserInfo.fillUserInfo(
													getApplicationContext(),
													timeline);
											Log.i("Login",
													"onResume.CheckLogin");
											try {
												CheckLogin();
											} catch (JSONException e) {
												Utililities
														.handleError(
																getApplicationContext(),
																"CheckLogin",
																e,
																getResources()
																		.getString(
																				R.string.ErrorLogin));
											}
										} else if (status == 4) {
											try {
												CheckLogin();
											} catch (JSONException e) {
												Utililities
														.handleError(
																getApplicationContext(),
																"CheckLogin",
																e,
																getResources()
																		.getString(
																				R.string.ErrorLogin));
											}
										} else {
											Utililities
													.handleError(
															getApplicationContext(),
															"SessionExpiredValidation",
															timeline.getJSONObject(
																	"status")
																	.getString(
																			"errorMessage")
																	.toString(),
															getResources()
																	.getString(
																			R.string.ErrorCloseSesion));
											initializeLogin();
										}
									} catch (JSONException e) {
										Utililities
												.handleError(
														getApplicationContext(),
														"SessionExpiredValidation",
														e.getMessage(),
														getResources()
																.getString(
																		R.string.ErrorCloseSesion));
									}
								}

								@Override
								public void onFailure(Throwable e,
										String response) {
									// A transport failure sends the user to the Validation screen
									// instead of showing the form.
									Intent intent = new Intent(
											getApplicationContext(),
											Validation.class);
									startActivity(intent);
								}
							});
				} else {
					initializeLogin();
				}
			}
		} catch (Exception ex) {
			Utililities
					.handleError(
							getApplicationContext(),
							"Login.onResume",
							ex,
							getResources().getString(
									R.string.GenericError));
		}
	}

	/**
	 * When fillUserInfo reports success, the app is marked as logged in and CheckTransaction is
	 * called with the stored user ID, which picks the next screen; otherwise the form is rebuilt
	 * for a manual login.
	 */
	private void CheckLogin() throws JSONException {
		int transactionToDisplay = 0;
		if (UserInfo.fillUserInfo(getApplicationContext())) {
			final int userID = UserInfo.getInstance(getApplicationContext())
					.getUserID();
			appState.setLogged(true);
			if (transactionToDisplay > 0) {
				GetTransaction(transactionToDisplay);
			} else {
				CheckTransaction(userID);
			}

		} else {
			initializeLogin();
		}
	}

	/**
	 * Called at setup and again after each aborted or finished attempt; setOnClickListener
	 * replaces any earlier listener, so repeated calls still leave one handler per button.
	 */
	private void addListenerOnButton() {
		Button btnIngresar = (Button) findViewById(R.id.btn_Ingresar);
		btnIngresar.setOnClickListener(new OnClickListener() {
			// The button is captured when the listener is created, so the handler can detach
			// itself on the first tap.
			final Button btnIngresar = (Button) findViewById(R.id.btn_Ingresar);

			@Override
			public void onClick(View arg0) {
				try {
					// Detaching first makes later taps do nothing until a path reattaches it:
					// empty input, an exception, or login's onFailure or onFinish.
					btnIngresar.setOnClickListener(null);
					boolean result = false;
					EditText etUserName = (EditText) findViewById(R.id.txtLoginName);
					String userName = etUserName.getText().toString();
					// For example, an empty name shows MsgEmptyUser, reattaches the listener and
					// leaves result false, so the password is never read.
					if (userName.equals("")) {
						Toast.makeText(
								Login.this,
								getResources().getString(R.string.MsgEmptyUser),
								Toast.LENGTH_SHORT)
								.show();
						addListenerOnButton();
					} else {
						result = true;
					}
					if (result) {
						EditText etPassword = (EditText) findViewById(R.id.txtLoginPassword);
						String password = etPassword.getText().toString();
						// result is reset so that a non-empty name alone can't start the request.
						result = false;
						if (password.equals("")) {
							addListenerOnButton();
							Toast.makeText(
									Login.this,
									getResources().getString(
											R.string.MsgEmptyPass),
									Toast.LENGTH_SHORT).show();
						} else {
							result = true;
						}
						if (result) {
							ProgressBar pb_Login = (ProgressBar) Login.this
									.findViewById(R.id.pb_Login);
							pb_Login.setVisibility(View.VISIBLE);
							// The progress bar stays visible until a callback in login hides it or
							// a new screen opens.
							login(userName, password);
						}
					}

				} catch (Exception ex) {
					addListenerOnButton();
					Utililities
							.handleError(
									getApplicationContext(),
									"login",
									ex,
									getResources().getString(
											R.string.ErrorLogin));
				}

			}
		});

		final Button btnInvitation = (Button) findViewById(R.id.btn_Invitation);
		btnInvitation.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent invIntent = new Intent(getApplicationContext(),
						Invitation.class);
				startActivity(invIntent);
			}
		});
	}

	/**
	 * Writes all three keys on every successful login, and commit saves them at once, before the
	 * next screen starts.
	 */
	private void storeUserLogin(Context context, String userName,
			String password, Boolean chkRemember) {

		SharedPreferences prefs = context.getSharedPreferences(
				appState.SHARED_PREFERENCES, Activity.MODE_PRIVATE);

		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putString("assist.ticketin.android.LOGIN_USERNAME",
				userName);
		prefsEditor.putString("assist.ticketin.android.LOGIN_PASSWORD",
				password);
		prefsEditor.putBoolean("assist.ticketin.android.LOGIN_CHKREMEMBER",
				chkRemember);
		prefsEditor.commit();
	}

	private void login(final String userName, final String password) throws JSONException {

		JSONObject jsonParams = new JSONObject();
		jsonParams.put("userName", userName);
		jsonParams.put("userPassword", password);

		String pushDeviceRegistrationID = Utililities
				.getRegistrationId(getApplicationContext());
		if (pushDeviceRegistrationID.equals("")) {
			Utililities
					.RegistrationIDHandShake(getApplicationContext(),
							UserInfo.getInstance(getApplicationContext())
									.getSessionID());
		}
		jsonParams.put("pushDeviceRegistrationID", pushDeviceRegistrationID);

		// The response status selects the outcome: 0 is success, 1 means wrong credentials, and
		// anything else carries a server error message.
		WcfClient.post(getApplicationContext(), "/Login", jsonParams, userInfo,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(JSONObject result) {
						try {
							int status = result.getJSONObject("status").getInt(
									"status");
							if (status == 0) {
								// the session id must be present, but is not written to the log
								result.getString("sessionID");
								Log.i("Login", "sessionID received");
								// The checkbox state at response time is saved as the remember
								// flag that onCreate reads on the next launch.
								if (chkRecordarDatos.isChecked())
									storeUserLogin(getApplicationContext(),
											userName, password, true);
								else
									storeUserLogin(getApplicationContext(),
											userName, password, false);

								UserInfo.fillUserInfo(
										getApplicationContext(), result);
								appState.setLogged(true);
								int transactionToDisplay = result
										.getInt("TransactionIDToDisplayResult");
								// For example, a value of 57 calls GetTransaction(57), while 0 or
								// a negative value opens MainActivity with CLEAR_TOP.
								if (transactionToDisplay > 0) {
									GetTransaction(transactionToDisplay);
								} else {
									Intent intent = new Intent(
											getApplicationContext(),
											MainActivity.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
								}
							} else if (status == 1) {
								ProgressBar pb_Login = (ProgressBar) Login.this
										.findViewById(R.id.pb_Login);
								pb_Login.setVisibility(View.INVISIBLE);
								Toast.makeText(
										getApplicationContext(),
										getResources().getString(
												R.string.MsgInvalidUserOrPass),
										Toast.LENGTH_SHORT).show();
							} else {
								ProgressBar pb_Login = (ProgressBar) Login.this
										.findViewById(R.id.pb_Login);
								pb_Login.setVisibility(View.INVISIBLE);
								Utililities
										.handleError(
												getApplicationContext(),
												"login",
												result.getJSONObject("status")
														.getString(
																"errorMessage"),
												getResources()
														.getString(
																R.string.ErrorLogin));
							}
						} catch (JSONException e) {
							// A malformed success response is reported like a login error, and the
							// spinner is hidden so the form is usable again.
							Utililities
									.handleError(
											getApplicationContext(),
											"login",
											e,
											getResources().getString(
													R.string.ErrorLogin));
							((ProgressBar) Login.this.findViewById(R.id.pb_Login))
									.setVisibility(View.INVISIBLE);
						}
					}

					@Override
					public void onFailure(Throwable e, String response) {

						Utililities.handleError(getApplicationContext(),
								"Login", e,
										getResources().getString(
												R.string.ErrorLogin));
						ProgressBar pb_Login = (ProgressBar) Login.this
								.findViewById(R.id.pb_Login);
						pb_Login.setVisibility(View.INVISIBLE);
						// onFinish runs after this as well, so the listener is set twice; the
						// second set replaces the first.
						addListenerOnButton();

					}

					@Override
					public void onFinish() {
						// Runs after success and failure alike, so the button can be pressed again
						// even when a new screen was opened.
						addListenerOnButton();
					}
				});
	}

	/**
	 * Fetches one transaction by ID and hands its fields as string extras to
	 * TransactionResultActivity.
	 */
	private void GetTransaction(int transactionID) throws JSONException {
		JSONObject jsonParams = new JSONObject();
		jsonParams.put("transactionID", transactionID);

		WcfClient.post(getApplicationContext(), "/GetTransactionByID",
				jsonParams, userInfo, new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(JSONObject timeline) {
						try {
							// Each of the six fields is read with getString, so a single missing
							// key throws, the error is reported, and no screen change happens.
							String transactionID = timeline.getString("transactionID");
							String endDate = timeline.getString("endDate");
							String authorization_number = timeline.getString("authorization_number");
							String amount = timeline.getString("amount");
							String response_description = timeline.getString("response_description");
							String currency = timeline.getString("currency");

							Intent intent = new Intent(getApplicationContext(),
									TransactionResultActivity.class);
							intent.putExtra("transactionID", transactionID);
							intent.putExtra("endDate", endDate);
							intent.putExtra("authorization_number", authorization_number);
							intent.putExtra("amount", amount);
							intent.putExtra("response_description", response_description);
							intent.putExtra("currency", currency);
							// The login screen is finished before the result screen starts, so
							// Back from the result does not return to the form.
							fa.finish();
							startActivity(intent);

						} catch (Exception e) {
							Utililities
									.handleError(
											getApplicationContext(),
											"Login.GetTransaction",
											e,
											getResources().getString(
													R.string.ErrorGetTransaction));
						}
					}

					@Override
					public void onFailure(Throwable e, String response) {
						Utililities
								.handleError(
										getApplicationContext(),
										"Login.GetTransaction",
										e,
										getResources().getString(
												R.string.ErrorGetTransaction));

					}

					@Override
					public void onFinish() {
					}
				});
	}

	@Override
	public void onBackPressed() {
		// Back closes the login screen directly.
		finish();
	}

	/**
	 * Asks the server whether this user has a transaction to show, then opens its result through
	 * GetTransaction or falls through to the main screen.
	 */
	private void CheckTransaction(int userID) throws JSONException {
		JSONObject jsonParams = new JSONObject();
		jsonParams.put("userID", userID);

		WcfClient.post(getApplicationContext(), "/CheckTransaction",
				jsonParams, userInfo, new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(JSONObject timeline) {

						try {
							int transactionToDisplay = timeline
									.getInt("TransactionIDToDisplayResult");
							// A positive ID such as 12 leads to GetTransaction(12); zero or a
							// negative value opens MainActivity.
							if (transactionToDisplay > 0) {
								GetTransaction(transactionToDisplay);
							} else {
								Intent intent = new Intent(
										getApplicationContext(),
										MainActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
							}
						} catch (Exception e) {
							// Here the exception's own message is passed as the text shown to the
							// user, not a localized string.
							Utililities
									.handleError(getApplicationContext(),
											"Login.CheckTransaction",
											e, e.getMessage());
						}
					}

					@Override
					public void onFailure(Throwable e, String response) {
						Utililities
								.handleError(getApplicationContext(),
										"Login.CheckTransaction", e,
										e.getMessage());
					}

					@Override
					public void onFinish() {

					}
				});
	}
}
