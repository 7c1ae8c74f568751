/*
 * Drives the event detail screen against the backend server that the Backend rule starts for each
 * test. Each test first reaches the detail through the app's own screens: it logs in or not, then
 * opens the events tab with a GPS fix and taps an event's row. It then checks what the detail
 * shows and what its favourite, share and location steps send to the server or start on the
 * device.
 */
package assist.ticketin.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EventDetailTest {
	@Rule
	public Backend backend = new Backend();

	/**
	 * Registers a package with Robolectric's package manager, so the app's check for an installed
	 * app finds it; the share test calls it between taps to turn the share buttons from a toast
	 * into a started intent.
	 */
	static void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		shadowOf(Host.app().getPackageManager()).installPackage(info);
	}

	@Test
	public void detailShowsTheEventTogglesTheFavouriteAndShares() throws Exception {
		MainActivity home = Flows.logIn(Flows.JUAN, Flows.JUAN_PASSWORD);
		// Event 1 must be among the first page's rows, or openEvent throws an AssertionError.
		DetailEventFragment detail = Flows.openEvent(Flows.eventsTab(home, -25.28, -57.63), 1);

		assertEquals("Festival de Jazz", Host.text(detail, R.id.lblTitleEvent));
		assertEquals("Sábado/20/02/2027/21/00", Host.text(detail, R.id.txtEventDatePay));
		assertEquals("Teatro Municipal", Host.text(detail, R.id.txtDetailEventAddress));
		assertEquals("jazz@eventos.example", Host.text(detail, R.id.txtEventContact));
		assertTrue(Host.text(detail, R.id.txtDetailEventDescription).startsWith("Tres noches de jazz"));
		ImageView image = (ImageView) detail.findViewById(R.id.imgDetailEventWide);
		// The image comes through the HTTP client's threads, so it is polled while the main looper
		// runs instead of being asserted at once.
		Host.waitUntil("the image", () -> image.getDrawable() != null);

		Host.click(detail, R.id.imgDetSetFavorite);
		Host.waitForToast(Host.string(R.string.MsgEventInFavorites));
		// The favourite is checked in the server's state as well as by the toast, so the request
		// must really have reached the backend.
		assertTrue(backend.server.find("favorites", "eventID", 1) != null);

		Host.click(detail, R.id.shareImg);
		Dialog share = ShadowDialog.getLatestDialog();
		share.findViewById(R.id.rltTweet).performClick();
		// With no share app installed, the tap only shows this toast and starts no activity.
		assertEquals(Host.string(R.string.install_twitter), Host.lastToast());
		install("com.twitter.android");
		install("com.facebook.katana");
		share.findViewById(R.id.rltTweet).performClick();
		// nextStarted takes the intent off Robolectric's queue, so the next share tap's intent is
		// read fresh below.
		Intent tweet = Host.nextStarted();
		assertEquals("com.twitter.android", tweet.getPackage());
		// Juan has used a ticket of this event, so the text says he is there already.
		assertEquals("Ya estoy en Festival de Jazz. ¡Conseguí tu entrada con TicketIn!", tweet.getStringExtra(Intent.EXTRA_TEXT));
		share.findViewById(R.id.rltFace).performClick();
		Intent post = Host.nextStarted();
		assertEquals(Intent.ACTION_SEND, post.getAction());
		assertEquals("com.facebook.katana", post.getPackage());
	}

	@Test
	public void loggedOutFavouriteAsksToLogIn() throws Exception {
		MainActivity home = Host.launch(MainActivity.class);
		DetailEventFragment detail = Flows.openEvent(Flows.eventsTab(home, -25.28, -57.63), 2);

		// Without a login, the favourite tap sends nothing; it shows the toast and routes to
		// Login, and followTo fails if another activity starts.
		Host.click(detail, R.id.imgDetSetFavorite);
		assertEquals("Para esta acción debes identificarte", Host.lastToast());
		Host.followTo(Login.class);
	}

	@Test
	public void eachLocationFixOnTheDetailIsSentToTheServer() throws Exception {
		MainActivity home = Flows.logIn(Flows.JUAN, Flows.JUAN_PASSWORD);
		Flows.openEvent(Flows.eventsTab(home, -25.28, -57.63), 1);

		// The location service the app started is created first, so a listener is in place when
		// the fix is simulated.
		Host.runStartedServices(CurrentLocationService.class);
		Host.locate(-25.3001, -57.6002);
		// optDouble gives NaN while the field is absent, and NaN never equals the target, so the
		// loop keeps waiting until the service's request has updated the user.
		Host.waitUntil("the position on the server", () -> backend.server.userByEmail(Flows.JUAN).optDouble("lastLat") == -25.3001);
		assertEquals(-57.6002, backend.server.userByEmail(Flows.JUAN).getDouble("lastLng"), 0);
	}
}
