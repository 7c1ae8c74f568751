package assist.ticketin.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The host's part under Robolectric: it starts the activities that the app asks for, as Android
 * would, and lets the main looper run while the app waits for its server.
 */
public final class Host {
	private Host() {
	}

	public static <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
		return Robolectric.buildActivity(activityClass, intent).setup().get();
	}

	public static <T extends Activity> T launch(Class<T> activityClass) {
		return launch(activityClass, new Intent(RuntimeEnvironment.getApplication(), activityClass));
	}

	/** The next activity the app started, left in the queue; null if none. */
	public static Intent peekStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
	}

	/** Waits until the app starts an activity, which must be of the given class, and starts it. */
	public static <T extends Activity> T followTo(Class<T> activityClass) throws Exception {
		waitUntil(activityClass.getSimpleName(), () -> peekStarted() != null);
		Activity next = follow();
		if (!activityClass.isInstance(next)) {
			throw new AssertionError("expected " + activityClass.getSimpleName() + " but the app started " + next.getClass().getSimpleName());
		}
		return activityClass.cast(next);
	}

	/** The next activity the app started, or null. */
	public static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Starts the next activity the app asked for, and returns it. */
	public static Activity follow() throws ClassNotFoundException {
		Intent intent = nextStarted();
		if (intent == null) {
			throw new AssertionError("the app started no activity");
		}
		Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return launch(activityClass, intent);
	}

	/**
	 * Runs the services of this class that the app started, as Android would; other started
	 * services stay unstarted. The app targets API 22, so it holds the permissions of its manifest
	 * from install on.
	 */
	public static void runStartedServices(Class<? extends Service> serviceClass) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
				android.Manifest.permission.ACCESS_COARSE_LOCATION);
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
			if (intent.getComponent().getClassName().equals(serviceClass.getName())) {
				Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
			}
		}
	}

	/** The device's GPS reports a fix at this place. */
	public static void locate(double latitude, double longitude) {
		locate(LocationManager.GPS_PROVIDER, latitude, longitude);
	}

	/** A location provider of the device reports a fix at this place. */
	public static void locate(String provider, double latitude, double longitude) {
		Location fix = new Location(provider);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The push service delivers a data message with this payload, as the device would. */
	public static void push(String key, String json) {
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
		message.addCategory(app().getPackageName());
		message.putExtra(key, json);
		app().sendBroadcast(message);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds; the server's replies arrive meanwhile. */
	public static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	public static ApplicationState app() {
		return (ApplicationState) RuntimeEnvironment.getApplication();
	}

	/** The rows of a list, without its loading or empty footer. */
	public static int rows(ListView list) {
		return list.getAdapter().getCount() - list.getFooterViewsCount();
	}

	public static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Waits until a toast says the given text. */
	public static void waitForToast(final String text) throws Exception {
		waitUntil("the toast \"" + text + "\"", () -> ShadowToast.showedToast(text));
	}

	public static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	public static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	public static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	/** Lets the main looper run what is due, as the device's main thread would. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses a dialog button; the dialog hands the press on through the main looper. */
	public static void press(android.app.AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Every non-empty text on the screen that is shown, in layout order. */
	public static List<String> shownTexts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
