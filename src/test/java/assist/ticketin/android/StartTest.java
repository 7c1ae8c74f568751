/*
 * Robolectric tests of starting the app from its splash screen. Online, the start ends in
 * MainActivity with the logged-out drawer and the events list in its content frame. With no
 * network, it ends in Validation.
 */
package assist.ticketin.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private Activity startFromLauncher() throws Exception {
		Host.launch(Splash.class);
		// Runs the main looper's tasks due within one second, so the splash's delayed step runs
		// before the next started activity is followed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return Host.follow();
	}

	@Test
	public void onlineStartEndsInTheLoggedOutHomeScreen() throws Exception {
		Activity main = startFromLauncher();

		assertTrue(main instanceof MainActivity);
		assertNotNull(main.findViewById(R.id.drawer_layout));
		assertNotNull(main.findViewById(R.id.txtIdentificate));
		Fragment content = ((MainActivity) main).getSupportFragmentManager().findFragmentById(R.id.content_frame);
		assertTrue(content instanceof EventsFragmentActivity);
		assertNotNull(main.findViewById(R.id.btn_Ingresar_promo));
	}

	@Test
	public void offlineStartEndsInValidation() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network info the device looks offline.
		shadowOf(cm).setActiveNetworkInfo(null);

		Activity screen = startFromLauncher();

		assertEquals(Validation.class, screen.getClass());
	}
}
