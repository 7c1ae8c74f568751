/*
 * Hosts the app's main screen: a navigation drawer whose layout and entries depend on whether the
 * user is logged in, a custom action bar, and a content frame that onCreate fills with the events
 * list fragment. onCreate builds the views and wires each drawer entry to another activity or to a
 * fragment swap. It also prepares a repeating check for new notifications, which onResume starts
 * and onPause stops. Back navigation is split: while the events list is not showing, a local
 * "onBackPressed" broadcast is sent; otherwise doBackPressed asks before exiting. Which fragment
 * is showing and whether the app is closing are kept in the shared ApplicationState object.
 */
package assist.ticketin.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import assist.ticketin.android.utils.Utililities;

import org.json.JSONException;

public class MainActivity extends ActionBarActivity {

	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	/**
	 * Titles shown in the action bar when the drawer closes (mTitle) or opens (mDrawerTitle).
	 */
	private CharSequence mDrawerTitle;
	private CharSequence mTitle;
	/**
	 * Static, so every instance of this activity shares the instance returned by
	 * UserInfo.getInstance.
	 */
	private static UserInfo userInfo;
	ApplicationState appState;
	Parameter parameters;
	/**
	 * Set by the exit drawer entry before it triggers back handling, and reset to false when the
	 * user declines the exit dialog.
	 */
	private boolean Closing = false;
	/**
	 * Created on the UI thread in onCreate, so rnaNewCalification runs there too, where it can
	 * build and show the dialog.
	 */
	Handler hndNewCalification;
	Runnable rnaNewCalification = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i("BUILD", "RELEASE");

		userInfo = UserInfo.getInstance(getApplicationContext());
		parameters = Parameter.getInstance(getApplicationContext());
		// The application context is cast to ApplicationState, so the manifest must declare that
		// class as the application; otherwise the cast throws.
		appState = ((ApplicationState) getApplicationContext());

		if (appState.isExternalStorageEnabled()) {
			Log.i("MainActivity", "SD Enabled. Configuring Log.");
			Utililities.configureLog();
		}

		// The logged-in state picks both the layout and the drawer id. The logged-only views
		// looked up later sit under the same check.
		if (appState.isLogged()) {
			setContentView(R.layout.activity_main_logged);
			mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout_logged);
		} else {
			setContentView(R.layout.activity_main);
			mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		}

		// set a custom shadow that overlays the main content when the drawer
		// opens
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
				GravityCompat.START);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		// Passing only DISPLAY_SHOW_CUSTOM replaces the whole option set, so the custom_action_bar
		// view takes over the bar.
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setCustomView(R.layout.custom_action_bar);

		TextView customBarTitle = (TextView) findViewById(R.id.txtCustomBarTitle);

		// The anonymous subclass swaps the action bar title on drawer open and close, and
		// invalidates the options menu so it is rebuilt for the new state.
		mDrawerToggle = new ActionBarDrawerToggle(this, /*
														 * host Activity
														 */
				mDrawerLayout, /*
								 * DrawerLayout object
								 */
				R.drawable.ic_drawer, /*
										 * nav drawer image to replace 'Up'
										 * caret
										 */
				R.string.drawer_open, /*
										 * "open drawer" description for
										 * accessibility
										 */
				R.string.drawer_close /*
										 * "close drawer" description for
										 * accessibility
										 */
		) {
			public void onDrawerClosed(View view) {

				getSupportActionBar().setTitle(mTitle);
				supportInvalidateOptionsMenu();
			}

			public void onDrawerOpened(View drawerView) {
				getSupportActionBar().setTitle(mDrawerTitle);
				supportInvalidateOptionsMenu();
			}
		};
		// Registering the toggle as the listener is what makes its open and close callbacks run.
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		if (appState.isLogged()) {
			TextView txtMenuUserName = (TextView) findViewById(R.id.txtMenuUserName);
			TextView txtMenuEmail = (TextView) findViewById(R.id.txtMenuEmail);

			// Each name part is trimmed before joining with a single space, so " Ana " and "Ruiz "
			// display as "Ana Ruiz".
			txtMenuUserName.setText(userInfo.getFirstName().trim() + " "
					+ userInfo.getLastName().trim());
			txtMenuEmail.setText(userInfo.getEmail());
		}

		RelativeLayout imgActionMenu = (RelativeLayout) findViewById(R.id.imgActionMenu);

		// The custom view replaces the standard home button, so this button opens or closes the
		// left drawer itself.
		imgActionMenu.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
					mDrawerLayout.closeDrawer(Gravity.LEFT);
				} else {
					mDrawerLayout.openDrawer(Gravity.LEFT);
				}

			}
		});
		hndNewCalification = new Handler();
		// Periodically checks for new notifications while the user is logged in
		rnaNewCalification = new Runnable() {

			@Override
			public void run() {
				// The runnable reposts itself only while the user is logged in. After a logout the
				// loop stops until the next onResume posts it again.
				if (appState.isLogged()) {
					boolean newNotification = false;
					try {
						// The boolean read here is not kept. If it throws JSONException,
						// getNewNotification is skipped and newNotification stays false.
						Utililities
								.getNewCalificationEvent(getApplicationContext())
								.getBoolean("calification");
						newNotification = Utililities
								.getNewNotification(getApplicationContext());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (newNotification) {
						final AlertDialog alertDialog = new AlertDialog.Builder(
								MainActivity.this).create();
						alertDialog.setTitle(R.string.app_name);
							alertDialog
									.setMessage(getResources().getString(
											R.string.MsgNewNotificationEvent));
						// Not cancelable, so the dialog closes only through one of its two
						// buttons.
						alertDialog.setCancelable(false);
							alertDialog
									.setButton(
											getResources().getString(
													R.string.yes_upp),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													Intent i = new Intent(MainActivity.this,
															NotificationsFragmentActivity.class);
													startActivity(i);
												}
											});
							alertDialog
									.setButton2(
											getResources().getString(
													R.string.no_upp),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													alertDialog.dismiss();
												}
											});
						alertDialog.show();
						// The stored flag is cleared once the dialog is shown, so the next tick
						// does not prompt again for the same notification.
						Utililities.storeNewNotification(
								getApplicationContext(), false);
					}
					// Reposts after 60000 ms, giving one check per minute after the first run.
					hndNewCalification.postDelayed(this, 60000);
				}
			}
		};

		if (appState.isLogged()) {
			LinearLayout llCuenta = (LinearLayout) findViewById(R.id.LinearLayoutCuenta);
			llCuenta.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getApplicationContext(),
							DatosPersonales.class);
					// FLAG_ACTIVITY_CLEAR_TOP: if DatosPersonales is already in the task, the
					// activities above it are finished and it is brought forward instead of
					// stacking a new copy.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			});

			RelativeLayout rlListReservations = (RelativeLayout) findViewById(R.id.rlListMyTicketsEvent);
			rlListReservations.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getApplicationContext(),
							ListMyEvents.class);

					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			});

			RelativeLayout rlCerrarSesion = (RelativeLayout) findViewById(R.id.rlCerrarSesion);
			rlCerrarSesion.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Utililities.Logout(MainActivity.this,
								getApplicationContext(), true, true);
					} catch (JSONException e) {
						Utililities
								.handleError(
										getApplicationContext(),
										"Logout",
										e,
										getResources().getString(
												R.string.ErrorCloseSesion));
					}
				}
			});

		} else {
			TextView txtIdentificate = (TextView) findViewById(R.id.txtIdentificate);
			txtIdentificate.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getApplicationContext(),
							Login.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			});
		}

		RelativeLayout rlListEvent = (RelativeLayout) findViewById(R.id.rlListEvent);
		rlListEvent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only rebuilds the events list when another fragment is showing. When it is
				// already the main fragment, the drawer just closes.
				if (!appState.isMainFragment()) {
					appState.setMainFragment(true);
					mDrawerLayout.closeDrawer(Gravity.LEFT);
					addDeviceFragment();
				} else
					mDrawerLayout.closeDrawer(Gravity.LEFT);

			}
		});

		RelativeLayout rlAyuda = (RelativeLayout) findViewById(R.id.rlAyuda);
		rlAyuda.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),
						Help.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		
		RelativeLayout rlAcercaDe = (RelativeLayout) findViewById(R.id.rlAcercaDe);
		rlAcercaDe.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),
						AboutAsFragment.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);

			}
		});

		RelativeLayout rlSalir = (RelativeLayout) findViewById(R.id.rlSalir);
		rlSalir.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Goes through onBackPressed, so from the events list this shows the exit
				// confirmation. From another fragment it only sends the back broadcast.
				Closing = true;
				onBackPressed();
			}
		});

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Device font size factor
		switch (metrics.densityDpi) {
		case DisplayMetrics.DENSITY_LOW:
			appState.setSmallDevice(true);
			break;
		}

		Utililities.EnableGcmBroadcastReceiver(getApplicationContext(), true);
		// Loads the events list as the initial content.
		addDeviceFragment();
	}

	private void StartTimers() {
		// The first check runs 6 seconds after resume; after that the runnable reposts itself
		// every minute.
		hndNewCalification.postDelayed(rnaNewCalification, 6000);
	}

	private void StopTimers() {
		// Removes every pending post of this runnable, so no check fires while the activity is
		// paused, and each resume starts one loop.
		hndNewCalification.removeCallbacks(rnaNewCalification);
	}

	@Override
	protected void onResume() {
		super.onResume();
		StartTimers();
	}

	@Override
	protected void onPause() {
		super.onPause();
		StopTimers();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware menu key toggles the drawer and is consumed. If toggling throws, the error
		// is reported and the key falls through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			try {
				if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
					mDrawerLayout.closeDrawer(Gravity.LEFT);
				} else {
					mDrawerLayout.openDrawer(Gravity.LEFT);
				}
				return true;
			} catch (Exception ex) {
				Utililities.handleError(getApplicationContext(),
						"MainActivity.onKeyDown", ex, getResources()
								.getString(R.string.GenericError));
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {

		try {
			// When a fragment other than the events list is showing, the back press is handed to
			// whatever has registered for the "onBackPressed" local broadcast. The activity itself
			// does nothing further.
			if (!appState.isMainFragment()) {
				Intent intent = new Intent("onBackPressed");
				LocalBroadcastManager lbm = LocalBroadcastManager
						.getInstance(getApplicationContext());
				lbm.sendBroadcast(intent);
			} else {
				doBackPressed();
			}
		} catch (Exception ex) {
			Utililities.handleError(getApplicationContext(),
					"MainActivity.onBackPressed", ex,
					getResources().getString(R.string.GenericError));
		}

	}

	/**
	 * From the events list, asks for confirmation before exiting. Otherwise it marks the events
	 * list as main and shows it again.
	 */
	public void doBackPressed() {
		try {
			final Context context = this;
			if (appState.isMainFragment()) {
				new AlertDialog.Builder(context)
						.setTitle(R.string.app_name)
						.setMessage(R.string.ask_exit_app)
						.setNegativeButton(android.R.string.no,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										Closing = false;
									}
								})
						.setPositiveButton(android.R.string.yes,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										try {
											// Marks the app as closing before finishing; onDestroy
											// resets the flag to false.
											appState.setClosing(true);
											// Calls the superclass back handling directly,
											// bypassing this class's override, which would route
											// back here and show the dialog again.
											MainActivity.super.onBackPressed();
											finish();
										} catch (Exception e) {
											Log.e("Finish", e.getMessage());
										}
									}
								}).create().show();
			} else {
				appState.setMainFragment(true);
				addDeviceFragment();
			}
		} catch (Exception ex) {
			Log.e("doBackPressed", ex.getMessage());
		}

	}

	@Override
	protected void onDestroy() {
		try {
			Log.i("MainActivity", "onDestroy");
			super.onDestroy();
			// Runs after super.onDestroy, so the closing flag is cleared once this activity is
			// torn down.
			appState.setClosing(false);
		} catch (Exception ex) {
			Utililities.handleError(getApplicationContext(),
					"MainActivity.onDestroy", ex,
					getResources().getString(R.string.GenericError));
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggls
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * Swaps fragments in the main content view
	 */
	public void addDeviceFragment() {
		// A new instance is made on each call, so returning to the list reloads it rather than
		// reusing a previous fragment.
		EventsFragmentActivity fragment = new EventsFragmentActivity();
		callFragment(fragment);

	}

	public void callFragment(Fragment fragment) {
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		// replace removes whatever fragment currently occupies content_frame before adding the new
		// one.
		ft.replace(R.id.content_frame, fragment);
		setTitleBar(fragment);
		// Allows the commit even after the activity has saved its state, as can happen when called
		// from a dialog button. The change is lost if the activity is later restored from that
		// saved state.
		ft.commitAllowingStateLoss();
	}

	private void setTitleBar(Fragment fragment) {
	}

}
