/*
 * Tests push registration, push handling and the two notification lists against the backend
 * server. The tests read the server's JSON state to see what the app sent. They deliver pushes as
 * broadcasts and run GcmIntentService by hand, and they page lists by driving the scroll listener.
 * Other tests steer the app through the server: they clear its sessions to force a refusal, stop
 * it to fail a page, or add messages to its state. The helpers read or extend that state, or hold
 * steps that more than one test or step repeats.
 */
package assist.ticketin.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import assist.ticketin.android.utils.Utililities;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
	@Rule
	public Backend backend = new Backend();

	/**
	 * Scans the server's acknowledgements for this id. getLong reads the id whether it was stored
	 * as a number or as a numeric string, since org.json converts both, so the comparison is
	 * numeric.
	 */
	boolean pushAcknowledged(long pushEventID) throws Exception {
		JSONArray received = backend.server.state.getJSONArray("pushEventsReceived");
		for (int i = 0; i < received.length(); i++) {
			if (received.getJSONObject(i).getLong("pushEventID") == pushEventID) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void loggingInRegistersForPushAndTheServerKeepsTheIdForTheUser() throws Exception {
		Flows.logIn(Flows.JUAN, Flows.JUAN_PASSWORD);
		// getJSONArray returns the array held in the server's state, so the lambda sees entries
		// added later. The wait also needs the app to have stored its id locally.
		JSONArray registrations = backend.server.state.getJSONArray("registrations");
		Host.waitUntil("the registration", () -> registrations.length() == 1 && !Utililities.getRegistrationId(Host.app()).isEmpty());
		String id = registrations.getJSONObject(0).getString("pushDeviceRegistrationID");
		assertEquals(id, Utililities.getRegistrationId(Host.app()));

		// The handshake started before the login had a session; the next revalidation carries the id.
		Host.launch(Login.class);
		Host.followTo(MainActivity.class);
		// The revalidation has put the same id on the user's record on the server.
		assertEquals(id, backend.server.userByEmail(Flows.JUAN).getString("pushDeviceRegistrationID"));

		// A new build has no id yet. The server refuses the save with the expired session, so
		// the app keeps none and the next handshake sends it again.
		Utililities.storeRegistrationId(Host.app(), "");
		backend.server.sessions.clear();
		Host.launch(Login.class);
		// The refused save shows this toast, and the app still moves on to home.
		Host.waitForToast(Host.string(R.string.ErrorSavePushDeviceRegistrationID));
		Host.followTo(MainActivity.class);
		// The stored id is still empty, so the refused save was not kept.
		assertEquals("", Utililities.getRegistrationId(Host.app()));
		Host.launch(Login.class);
		// With a valid session again, the next handshake adds a second registration and stores the
		// id.
		Host.waitUntil("the id saved again", () -> registrations.length() == 2 && !Utililities.getRegistrationId(Host.app()).isEmpty());
	}

	@Test
	public void pushesAreAcknowledgedFlaggedAndShownWhileTheAppIsClosing() throws Exception {
		Flows.logIn(Flows.JUAN, Flows.JUAN_PASSWORD);
		// The pushes are handled with the application's closing flag set.
		Host.app().setClosing(true);

		Host.push("notification", "{\"pushEventID\":\"77\",\"notificationID\":6}");
		// The push broadcast only starts GcmIntentService; the service does its work once
		// runStartedServices creates it.
		Host.runStartedServices(GcmIntentService.class);
		// Two acknowledgements are checked: the push id recorded by the server and the received
		// flag on notification 6.
		Host.waitUntil("the acknowledgements", () -> pushAcknowledged(77) && backend.server.find("notifications", "notificationID", 6).getBoolean("received"));
		assertTrue(Utililities.getNewNotification(Host.app()));
		NotificationManager notices = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The payload's notificationID, 6, is the id of the system notification.
		assertEquals(Host.string(R.string.event_new), shadowOf(notices).getNotification(6).extras.getCharSequence(Notification.EXTRA_TEXT));

		Host.push("event", "{\"pushEventID\":\"78\",\"eventID\":1,\"eventName\":\"Festival de Jazz\",\"message\":\"Calificá el festival\",\"messageID\":90}");
		Host.runStartedServices(GcmIntentService.class);
		Host.waitUntil("the event push's acknowledgement", () -> pushAcknowledged(78));
		// The event push is kept as a pending rating for event 1, and its messageID, 90, is the id
		// of the system notification.
		assertEquals(1, Utililities.getNewCalificationEvent(Host.app()).getInt("eventID"));
		assertEquals("Calificá el festival", shadowOf(notices).getNotification(90).extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	@Test
	public void theHomeScreenOffersTheNewNotificationAndOpensTheList() throws Exception {
		MainActivity home = Flows.logIn(Flows.JUAN, Flows.JUAN_PASSWORD);
		Host.push("notification", "{\"pushEventID\":\"79\",\"notificationID\":6}");
		Host.runStartedServices(GcmIntentService.class);
		Host.waitUntil("the flag", () -> Utililities.getNewNotification(Host.app()));

		// A dialog over the screen pauses it; on resume the check starts over, once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
		// Three seconds pass before the pause, then four after the resume, and the flag is still
		// set. Two seconds more bring the prompt, so the restarted check ends between four and six
		// seconds after the resume.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertTrue(Utililities.getNewNotification(Host.app()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Host.string(R.string.MsgNewNotificationEvent), shadowOf(prompt).getMessage().toString());
		// Showing the prompt clears the flag.
		assertFalse(Utililities.getNewNotification(Host.app()));
		Host.press(prompt, DialogInterface.BUTTON_POSITIVE);
		Host.followTo(NotificationsFragmentActivity.class);
	}

	@Test
	public void theNotificationsListPagesMarksNewOnesAndOpensOne() throws Exception {
		Flows.logIn(Flows.JUAN, Flows.JUAN_PASSWORD);
		NotificationsFragmentActivity screen = Host.launch(NotificationsFragmentActivity.class);
		assertEquals(Host.string(R.string.notices), Host.text(screen, R.id.lblTitleMyTickets));
		ListView list = (ListView) screen.findViewById(R.id.ListView_Notification);
		// Host.rows leaves out the footer, so 5 counts only the first page's notifications.
		Host.waitUntil("the first page", () -> Host.rows(list) == 5);

		View newest = list.getAdapter().getView(0, null, list);
		assertEquals("Cambio de horario", ((TextView) newest.findViewById(R.id.txtItemNotificationTitle)).getText().toString());
		// The server's time at -03, on a device in UTC.
		assertEquals("15/12/2026 11:05 Hs.", ((TextView) newest.findViewById(R.id.txtItemDateTime)).getText().toString());
		// A new notification's row is white, and a read one's is grey.
		assertEquals(Host.app().getResources().getColor(R.color.white), ((ColorDrawable) newest.getBackground()).getColor());
		// The newest row's view, with its icon, reused for a read notification without one.
		ImageView newestIcon = (ImageView) newest.findViewById(R.id.imgItemNotification);
		// The icon loads in the background, so the wait ends once the drawable is no longer the
		// default icon.
		Host.waitUntil("the newest icon", () -> shadowOf(newestIcon.getDrawable()).getCreatedFromResId() != R.drawable.icon_defult_avisos);
		// Reusing the newest row for position 4 checks that the adapter resets both the background
		// and the icon.
		View read = list.getAdapter().getView(4, newest, list);
		assertEquals(Host.app().getResources().getColor(R.color.backgraound_grey), ((ColorDrawable) read.getBackground()).getColor());
		assertEquals(R.drawable.icon_defult_avisos, shadowOf(((ImageView) read.findViewById(R.id.imgItemNotification)).getDrawable()).getCreatedFromResId());

		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		// First visible 2 plus 4 visible reaches the total of 6 items, the 5 rows plus the footer,
		// so the last item is in view. The test expects one more notification, making 6 rows.
		scroll.onScroll(list, 2, 4, 6);
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		Host.waitUntil("the next page", () -> Host.rows(list) == 6);

		// Opening a notification marks it read both on the server and in the list's item.
		list.performItemClick(null, 0, 0);
		NotificationActivity detail = Host.followTo(NotificationActivity.class);
		assertEquals("Cambio de horario", Host.text(detail, R.id.txtDetailNotificationTitle));
		assertEquals("El clásico de fútbol empieza a las 16:00.", Host.text(detail, R.id.txtDetailNotificationMsg));
		assertEquals("15/12/2026 11:05 Hs.", Host.text(detail, R.id.txtDetailNotificationDateTime));
		ImageView icon = (ImageView) detail.findViewById(R.id.imgDetailNotification);
		Host.waitUntil("the icon", () -> icon.getDrawable() != null);
		assertFalse(backend.server.find("notifications", "notificationID", 6).getBoolean("isNew"));
		assertFalse(((ListNotificationDetail) list.getAdapter().getItem(0)).isNew());

		// The second row has no icon, so the detail shows the default one.
		list.performItemClick(null, 1, 1);
		NotificationActivity noIcon = Host.followTo(NotificationActivity.class);
		assertEquals(R.drawable.icon_defult_avisos, shadowOf(((ImageView) noIcon.findViewById(R.id.imgDetailNotification)).getDrawable()).getCreatedFromResId());
	}

	/** More read messages without an icon of the jazz festival for Juan, newer than the seed's. */
	void giveJuanEventMessages(int count) throws Exception {
		JSONArray notifications = backend.server.state.getJSONArray("notifications");
		// Ids run from 9 to 9 + count - 1, so 9 messages take ids 9 to 17. userID 1 and eventID 1
		// tie them to the user and the event.
		for (int id = 9; id < 9 + count; id++) {
			notifications.put(new JSONObject().put("notificationID", id).put("userID", 1).put("eventID", 1).put("title", "Aviso " + id)
					.put("msg", "Mensaje " + id).put("dateTime", "17/12/2026 10:00:00-03").put("icon", "").put("isNew", false).put("received", true));
		}
	}

	@Test
	public void eventMessagesListTheMessagesOfTheUsersEvents() throws Exception {
		giveJuanEventMessages(9);
		Flows.logIn(Flows.JUAN, Flows.JUAN_PASSWORD);
		ActivityController<EventNotificationsFragment> turned;
		// Turned before the first page comes, which the server holds: the page shows once.
		synchronized (backend.server) {
			// While the server's lock is held, no reply can reach either instance of the screen
			// before recreate has run.
			turned = Robolectric.buildActivity(EventNotificationsFragment.class).setup();
			turned.recreate();
		}
		EventNotificationsFragment screen = turned.get();
		assertEquals(Host.string(R.string.events_messages), Host.text(screen, R.id.lblTitleMyTickets));
		ListView list = (ListView) screen.findViewById(R.id.ListView_Notification);
		Host.waitUntil("the first page", () -> Host.rows(list) == 5);
		// settle lets any further reply arrive; the count must still be 5, so the page was not
		// added twice.
		backend.settle();
		assertEquals(5, Host.rows(list));
		// Every page counts from the first page's newest message.
		TicketsTest.scrollToTheEnd(list);
		Host.waitUntil("the second page", () -> Host.rows(list) == 10);
		TicketsTest.scrollToTheEnd(list);
		// 11 rows are the 9 added messages plus 2 more from the seed, shown in pages of 5: 5, 10,
		// then 11.
		Host.waitUntil("the third page", () -> Host.rows(list) == 11);

		// The oldest, with an icon and new, then its view reused for a read one without an icon.
		View withIcon = list.getAdapter().getView(10, null, list);
		ImageView icon = (ImageView) withIcon.findViewById(R.id.imgItemNotification);
		Host.waitUntil("the icon", () -> shadowOf(icon.getDrawable()).getCreatedFromResId() != R.drawable.icon_defult_avisos);
		View read = list.getAdapter().getView(0, withIcon, list);
		assertEquals(Host.app().getResources().getColor(R.color.backgraound_grey), ((ColorDrawable) read.getBackground()).getColor());
		assertEquals(R.drawable.icon_defult_avisos, shadowOf(((ImageView) read.findViewById(R.id.imgItemNotification)).getDrawable()).getCreatedFromResId());

		// Row 10 is notification 7; opening it marks it read on the server.
		list.performItemClick(null, 10, 10);
		NotificationActivity detail = Host.followTo(NotificationActivity.class);
		assertEquals("Apertura de puertas", Host.text(detail, R.id.txtDetailNotificationTitle));
		assertFalse(backend.server.find("notifications", "notificationID", 7).getBoolean("isNew"));
	}

	/** The list's next page fails: the loading row goes, and the next scroll adds it once. */
	void aFailedPageLeavesOneLoadingRow(ListView list) throws Exception {
		Host.waitUntil("the first page", () -> Host.rows(list) == 5);
		// With the server stopped, the next page fails. settle waits for that failure, so the
		// footer is not checked too early.
		backend.server.stop();
		TicketsTest.scrollToTheEnd(list);
		backend.settle();
		assertEquals(0, list.getFooterViewsCount());
		TicketsTest.scrollToTheEnd(list);
		// The second scroll must add exactly one loading row, not one for each failed try.
		assertEquals(1, list.getFooterViewsCount());
	}

	@Test
	public void aFailedPageOfNotificationsLeavesOneLoadingRow() throws Exception {
		Flows.logIn(Flows.JUAN, Flows.JUAN_PASSWORD);
		NotificationsFragmentActivity screen = Host.launch(NotificationsFragmentActivity.class);
		aFailedPageLeavesOneLoadingRow((ListView) screen.findViewById(R.id.ListView_Notification));
	}

	@Test
	public void aFailedPageOfEventMessagesLeavesOneLoadingRow() throws Exception {
		// Three added messages plus the user's seeded ones fill a first page of 5.
		giveJuanEventMessages(3);
		Flows.logIn(Flows.JUAN, Flows.JUAN_PASSWORD);
		EventNotificationsFragment screen = Host.launch(EventNotificationsFragment.class);
		aFailedPageLeavesOneLoadingRow((ListView) screen.findViewById(R.id.ListView_Notification));
	}

	/** Starts the location service again and lets its GPS wait pass without a fix. */
	static void restartLocationServiceAndWaitForGps() throws Exception {
		Host.app().startService(new Intent(Host.app(), CurrentLocationService.class));
		Host.runStartedServices(CurrentLocationService.class);
		long start = System.currentTimeMillis();
		// 2500 ms of wall time pass while waitUntil keeps idling the main looper, and no fix is
		// reported.
		Host.waitUntil("the GPS wait", () -> System.currentTimeMillis() - start > 2500);
	}

	@Test
	public void theLocationServiceBroadcastsTheFirstGpsFixOrANetworkOneAfterItsWait() throws Exception {
		Host.launch(MainActivity.class);
		Host.runStartedServices(CurrentLocationService.class);
		Host.locate(-25.2827, -57.6355);
		// The first GPS fix becomes the application's current location.
		assertEquals(-25.2827, Host.app().getCurrentLoc().getLatitude(), 0);

		restartLocationServiceAndWaitForGps();
		// With no fix during the wait and no network provider enabled, the service shows this
		// toast.
		assertEquals(Host.string(R.string.MsgCouldNotGetLocation), Host.lastToast());

		LocationManager locations = (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
		// With the network provider enabled, a network fix after the GPS wait becomes the current
		// location.
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		restartLocationServiceAndWaitForGps();
		Host.locate(LocationManager.NETWORK_PROVIDER, -25.3000, -57.6300);
		assertEquals(LocationManager.NETWORK_PROVIDER, Host.app().getCurrentLoc().getProvider());
		assertEquals(-25.3000, Host.app().getCurrentLoc().getLatitude(), 0);
	}
}
