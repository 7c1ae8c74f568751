/*
 * Robolectric tests of how screens react when the server no longer knows the session. They cover
 * renewal with the stored credentials and a repeated request, local logout when those credentials
 * fail, and a logout the server refuses. A further test checks the conversion of server dates to
 * the device's zone. Tests make the session expire by clearing backend.server.sessions after
 * logging in.
 */
package assist.ticketin.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.ListView;

import assist.ticketin.android.utils.Utililities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** The rules that every screen's server calls rest on: expired sessions, logout and dates. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
	@Rule
	public Backend backend = new Backend();

	@Test
	public void anExpiredSessionIsRenewedWithTheStoredCredentialsAndTheRequestRepeated() throws Exception {
		Flows.logIn(Flows.JUAN, Flows.JUAN_PASSWORD);
		backend.server.sessions.clear();

		NotificationsFragmentActivity screen = Host.launch(NotificationsFragmentActivity.class);
		ListView list = (ListView) screen.findViewById(R.id.ListView_Notification);
		// The list reaches its 5 rows only after the app logs in again and repeats the request,
		// and the expired-session toast also shows.
		Host.waitUntil("the list after the new session", () -> Host.rows(list) == 5);
		Host.waitForToast(Host.string(R.string.MsgSessionExpired));
		assertEquals(Integer.valueOf(1), backend.server.sessions.get(UserInfo.getInstance(Host.app()).getSessionID()));
	}

	@Test
	public void storedCredentialsThatNoLongerWorkLogOutLocally() throws Exception {
		Flows.logIn(Flows.JUAN, Flows.JUAN_PASSWORD);
		backend.server.sessions.clear();
		// With the server's password changed, renewal fails. The app then logs out locally: home
		// screen, not logged in, no cached user info.
		backend.server.userByEmail(Flows.JUAN).put("password", "cambiada1");

		Host.launch(NotificationsFragmentActivity.class);
		MainActivity home = Host.followTo(MainActivity.class);
		assertNotNull(home.findViewById(R.id.drawer_layout));
		assertFalse(Host.app().isLogged());
		assertFalse(UserInfo.isUserInfoCached(Host.app()));
	}

	@Test
	public void loginRevalidationWithCredentialsThatNoLongerWorkShowsTheForm() throws Exception {
		Flows.logIn(Flows.JUAN, Flows.JUAN_PASSWORD);
		backend.server.userByEmail(Flows.JUAN).put("password", "cambiada1");

		// Here the session still exists, but the Login screen's revalidation fails on the changed
		// password; it shows the error, starts nothing and keeps the form.
		Login login = Host.launch(Login.class);
		Host.waitForToast(Host.string(R.string.ErrorCloseSesion));
		assertNull(Host.peekStarted());
		assertNotNull(login.findViewById(R.id.btn_Ingresar));
	}

	@Test
	public void theCodeViewerLogsOutLocallyWhenTheSessionIsGone() throws Exception {
		Flows.logIn(Flows.JUAN, Flows.JUAN_PASSWORD);
		backend.server.sessions.clear();

		// The viewer gets ticketUserID 1 as an extra; its request meets the missing session and
		// ends in a local logout.
		Host.launch(QRCodeViewer.class, new Intent(Host.app(), QRCodeViewer.class).putExtra("ticketUserID", 1));
		Host.followTo(MainActivity.class);
		assertFalse(Host.app().isLogged());
	}

	@Test
	public void aServerLogoutFailureKeepsTheUserLoggedIn() throws Exception {
		MainActivity home = Flows.logIn(Flows.JUAN, Flows.JUAN_PASSWORD);
		backend.server.sessions.clear();

		// Logout fails without a server session, so the user stays logged in and keeps the session
		// id.
		Host.click(home, R.id.rlCerrarSesion);
		Host.waitForToast(Host.string(R.string.ErrorCloseSesion));
		assertNull(Host.peekStarted());
		assertNotNull(UserInfo.getInstance(Host.app()).getSessionID());
	}

	@Test
	public void notificationDatesMoveFromTheServersOffsetToTheDevicesZone() {
		// The build runs the device in UTC.
		assertEquals("24/04/2014 16:10:36", Utililities.ParseDate("24/04/2014 13:10:36-03"));
		// Worked: 13:10:36 at −03 is 16:10:36 UTC, and at +02 it is 11:10:36; 23:30 at −05 crosses
		// midnight to 04:30 the next day.
		assertEquals("24/04/2014 11:10:36", Utililities.ParseDate("24/04/2014 13:10:36+02"));
		assertEquals("25/04/2014 04:30:00", Utililities.ParseDate("24/04/2014 23:30:00-05"));
	}
}
