/*
 * Robolectric tests of the logged-in user's tickets: events with tickets, an event's tickets and
 * its rating, the code viewer's pages, sharing a ticket, and the list of all tickets with paging
 * and rating. Tests add tickets to the server state with giveJuanATicket and reach screens through
 * myEvents and eventTickets. They trigger paging by replaying the list's own scroll listener with
 * scrollToTheEnd. Holding the server's lock, or pausing and resuming an activity, lets a test
 * control when replies arrive. Results are checked both on screen and in the Backend's server
 * state.
 */
package assist.ticketin.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TicketsTest {
	@Rule
	public Backend backend = new Backend();

	/** Another ticket of Juan's, as a purchase would have left it. */
	void giveJuanATicket(int ticketUserID, int eventTicketID) throws Exception {
		// Appends a ticket owned by userID 1 with state 2, code type 1 and ticketCalification 0.
		// Its QR text is "TKT-" plus the id, and its bar code ends in the id's last digit, so id
		// 12 gives a code ending in 2.
		backend.server.state.getJSONArray("tickets").put(new JSONObject().put("ticketUserID", ticketUserID).put("userID", 1)
				.put("eventTicketID", eventTicketID).put("eventTicketState", 2).put("codeType", 1)
				.put("qrCode", "TKT-" + ticketUserID).put("barCode", "779000000000" + ticketUserID % 10).put("ticketCalification", 0));
	}

	static void scrollToTheEnd(ListView list) {
		// The listener sits in AbsListView's private mOnScrollListener field and is read by
		// reflection. The test then replays a touch scroll, a scroll whose single visible row is
		// the last one, and the return to idle. With 6 rows the middle call is onScroll(list, 5,
		// 1, 6), so first visible plus visible count reaches the total.
		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		scroll.onScroll(list, list.getAdapter().getCount() - 1, 1, list.getAdapter().getCount());
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** Juan's home, then the drawer's "my tickets" row. */
	static ListMyEvents myEvents() throws Exception {
		MainActivity home = Flows.logIn(Flows.JUAN, Flows.JUAN_PASSWORD);
		// Runs the started location service and then sets a fix; from this position the rows below
		// show the venue at 0.0 Km.
		Host.runStartedServices(CurrentLocationService.class);
		Host.locate(-25.2827, -57.6355);
		Host.click(home, R.id.rlListMyTicketsEvent);
		return Host.followTo(ListMyEvents.class);
	}

	/** The tickets screen of the event in the given row of my events. */
	static DetailEventTicketsFragment eventTickets(ListMyEvents myEvents, int position) throws Exception {
		ListView list = (ListView) myEvents.findViewById(R.id.ListView_Event);
		// The list fills only after the server answers, so the row must exist before the click;
		// the opened screen is then awaited until it lists at least one ticket.
		Host.waitUntil("my events", () -> Host.rows(list) > position);
		list.performItemClick(null, position, position);
		DetailEventTicketsFragment tickets = Host.followTo(DetailEventTicketsFragment.class);
		ListView ticketList = (ListView) tickets.findViewById(R.id.ListView_MyTickets);
		Host.waitUntil("the tickets", () -> Host.rows(ticketList) > 0);
		return tickets;
	}

	@Test
	public void myEventsListsTheEventsWithTicketsAndPagesOnScroll() throws Exception {
		for (int id = 10; id < 14; id++) {
			// Adds tickets 10 to 13 for ticket types 5, 6, 8 and 9; the first page then shows 6
			// rows and scrolling to its end adds a seventh.
			giveJuanATicket(id, new int[] {5, 6, 8, 9}[id - 10]);
		}
		ListMyEvents screen = myEvents();
		ListView list = (ListView) screen.findViewById(R.id.ListView_Event);
		Host.waitUntil("the first page", () -> Host.rows(list) == 6);

		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Festival de Jazz", ((TextView) row.findViewById(R.id.txtTitleEvent0)).getText().toString());
		assertEquals("Sábado, 20 de 02 de 2027 a las 21:00 Hs.", ((TextView) row.findViewById(R.id.txtEventDate0)).getText().toString());
		assertEquals("Teatro Municipal / a 0.0 Km.", ((TextView) row.findViewById(R.id.txtEventLocation)).getText().toString());
		// Images arrive after the text, so the test waits until a fresh view of row 0 has a
		// drawable.
		Host.waitUntil("the images", () -> ((ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.imgEvent)).getDrawable() != null);

		scrollToTheEnd(list);
		Host.waitUntil("the next page", () -> Host.rows(list) == 7);
		list.performItemClick(null, 0, 0);
		// The opened screen carries the event as a Serializable extra, and row 0's event is 1.
		assertEquals(1, ((ListEventDetail) Host.followTo(DetailEventTicketsFragment.class).getIntent().getSerializableExtra("EventDetail")).getEventID());
	}

	@Test
	public void myEventsWithoutAPositionThenWithoutTickets() throws Exception {
		backend.server.find("transactions", "transactionID", 1).put("displayed", true);
		Flows.logIn(Flows.ANA, Flows.ANA_PASSWORD);
		ListMyEvents screen;
		// Holding the server, which answers one request at a time, keeps the page from coming.
		synchronized (backend.server) {
			screen = Host.launch(ListMyEvents.class);
			// While the lock is held the page has not come and the list shows one footer; the
			// footer goes once the page arrives and the backend settles.
			assertEquals(1, ((ListView) screen.findViewById(R.id.ListView_Event)).getFooterViewsCount());
		}
		ListView list = (ListView) screen.findViewById(R.id.ListView_Event);
		Host.waitUntil("her event", () -> Host.rows(list) == 1);
		backend.settle();
		assertEquals(0, list.getFooterViewsCount());
		// No position was set in this test, so the row shows the event's address instead of a
		// distance; the event is found through ticket type 5's eventID.
		int eventID = backend.server.find("ticketTypes", "eventTicketID", 5).getInt("eventID");
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(backend.server.find("events", "eventID", eventID).getString("address"), ((TextView) row.findViewById(R.id.txtEventLocation)).getText().toString());

		// Her only ticket is gone when she comes back: the empty row shows.
		backend.server.state.getJSONArray("tickets").remove(4);
		// Pausing and resuming makes the screen ask again; with no ticket left the adapter holds
		// one row, the empty-events text.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);
		backend.settle();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(Host.string(R.string.lbl_empty_events), ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
	}

	@Test
	public void leavingMyEventsBeforeTheSessionIsRefusedIsQuiet() throws Exception {
		Flows.logIn(Flows.JUAN, Flows.JUAN_PASSWORD);
		backend.server.sessions.clear();
		// No assertion: the test passes as long as opening the screen and leaving it before the
		// refused request answers throws nothing.
		backend.openAndLeaveBeforeItAnswers(ListMyEvents.class);
	}

	@Test
	public void anEventsTicketsShowTheirStateAndTheEventCanBeRatedOnce() throws Exception {
		DetailEventTicketsFragment tickets = eventTickets(myEvents(), 0);
		ListView list = (ListView) tickets.findViewById(R.id.ListView_MyTickets);
		// The first event has two tickets: row 0 is the used VIP and row 1 an unused one.
		assertEquals(2, Host.rows(list));
		View vip = list.getAdapter().getView(0, null, list);
		assertEquals("VIP", ((TextView) vip.findViewById(R.id.txtTicketType)).getText().toString());
		assertEquals(Host.string(R.string.used_upp), ((TextView) vip.findViewById(R.id.txtState)).getText().toString());
		assertEquals(Host.string(R.string.unused_upp), ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.txtState)).getText().toString());

		LinearLayout rate = (LinearLayout) tickets.findViewById(R.id.llCalificar);
		// The rating row appears only after loading, so it is awaited before the click.
		Host.waitUntil("the rating row", () -> rate.getVisibility() == View.VISIBLE);
		rate.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.ratingButtonOK).performClick();
		// OK with no stars is refused and the dialog stays open, so the same dialog is then filled
		// in and sent.
		assertEquals(Host.string(R.string.MsgMustRate), Host.lastToast());
		((RatingBar) dialog.findViewById(R.id.rating_Bar)).setRating(4);
		((EditText) dialog.findViewById(R.id.rating_comment)).setText("Excelente sonido, 10 €");
		dialog.findViewById(R.id.ratingButtonOK).performClick();

		Host.waitForToast(Host.string(R.string.MsgSuccessRate));
		assertEquals(4, backend.server.find("ratings", "eventID", 1).getInt("calificacion"));
		// The server keeps the stars under calificacion and the comment as typed, non-ASCII
		// characters included.
		assertEquals("Excelente sonido, 10 €", backend.server.find("ratings", "eventID", 1).getString("comment"));
		Host.waitUntil("the rating shown", () -> ((RatingBar) tickets.findViewById(R.id.ratingItemTicket)).getRating() == 4);
		// Once rated, the row loses its click listener, so the event can't be rated a second time
		// here.
		assertFalse(tickets.findViewById(R.id.llCalificar).hasOnClickListeners());
	}

	@Test
	public void aTicketsCodesArePagesWithTheirHeaderAndState() throws Exception {
		DetailEventTicketsFragment tickets = eventTickets(myEvents(), 0);
		ListView list = (ListView) tickets.findViewById(R.id.ListView_MyTickets);
		// Row 1 is the unused ticket, and its button opens the code viewer.
		list.getAdapter().getView(1, null, list).findViewById(R.id.btnShowCode).performClick();
		QRCodeViewer viewer = Host.followTo(QRCodeViewer.class);
		// Paused and resumed before the codes come: both replies arrive, and the codes show once.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(viewer);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(viewer);
		backend.settle();

		Host.waitUntil("the codes", () -> "1".equals(Host.text(viewer, R.id.lblTicketNumberID)));
		assertEquals("Festival de Jazz", Host.text(viewer, R.id.txtDescriptionEventQR));
		assertEquals("Sábado, 20 de 02 de 2027 a las 21:00 Hs.", Host.text(viewer, R.id.txtEventDateQR));
		assertEquals("Teatro Municipal / a 0.0 Km.", Host.text(viewer, R.id.txtEventLocationQR));
		assertEquals("GENERAL", Host.text(viewer, R.id.txtTicketEventQR));
		// The first page is ticket 1, unused, so its code is shown as enabled and share is on.
		assertEquals(Host.string(R.string.enable_code), Host.text(viewer, R.id.lblTitleQRCode));
		assertTrue(viewer.findViewById(R.id.btnShareCodeQR).isEnabled());
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.viewPager);
		// Two pages, one for each of the event's tickets.
		assertEquals(2, pager.getAdapter().getCount());
		Host.waitUntil("the QR code", () -> codeShown(pager, "TKT-1-JAZZ-0001"));

		// Page 1 switches the header to ticket 2, the used VIP, with share off and its bar code
		// drawn.
		pager.setCurrentItem(1);
		Host.idle();
		assertEquals("2", Host.text(viewer, R.id.lblTicketNumberID));
		assertEquals("VIP", Host.text(viewer, R.id.txtTicketEventQR));
		assertEquals(Host.string(R.string.used_code), Host.text(viewer, R.id.lblTitleQRCode));
		assertFalse(viewer.findViewById(R.id.btnShareCodeQR).isEnabled());
		Host.waitUntil("the bar code", () -> codeShown(pager, "7790001000028"));
	}

	/** A page of the pager shows this code, drawn, with its text under it. */
	static boolean codeShown(ViewPager pager, String code) {
		// Only pages the pager currently holds as children are checked, in child order: child 1 of
		// a page holds the code text and child 0 its image. The first page whose text matches
		// decides and gives true only for a BitmapDrawable; no match gives false.
		for (int i = 0; i < pager.getChildCount(); i++) {
			LinearLayout page = (LinearLayout) pager.getChildAt(i);
			if (code.equals(((TextView) page.getChildAt(1)).getText().toString())) {
				return ((ImageView) page.getChildAt(0)).getDrawable() instanceof BitmapDrawable;
			}
		}
		return false;
	}

	/** The share screen of Juan's unused jazz ticket, opened from its code viewer. */
	static ShareQR shareScreen(DetailEventTicketsFragment tickets) throws Exception {
		ListView list = (ListView) tickets.findViewById(R.id.ListView_MyTickets);
		list.getAdapter().getView(1, null, list).findViewById(R.id.btnShowCode).performClick();
		QRCodeViewer viewer = Host.followTo(QRCodeViewer.class);
		// The share button gets its listener once the codes have loaded.
		Host.waitUntil("the codes", () -> viewer.findViewById(R.id.btnShareCodeQR).hasOnClickListeners());
		Host.click(viewer, R.id.btnShareCodeQR);
		return Host.followTo(ShareQR.class);
	}

	/** Repeats the e-mail in the dialog that the share button opens, and sends. */
	static void repeatAndSend(ShareQR share, String email) {
		Host.click(share, R.id.btnShareQR);
		// The send button opens a dialog asking for the address again; sharing goes on only when
		// both match.
		Dialog repeat = ShadowDialog.getLatestDialog();
		((EditText) repeat.findViewById(R.id.repeatedEmail)).setText(email);
		repeat.findViewById(R.id.btnSend).performClick();
	}

	@Test
	public void shareAnUnusedTicketWithAKnownUser() throws Exception {
		DetailEventTicketsFragment tickets = eventTickets(myEvents(), 0);
		ShareQR share = shareScreen(tickets);
		assertEquals("Festival de Jazz", Host.text(share, R.id.txtDescriptionEventToShare));
		Host.click(share, R.id.btn_ValidarEmail);
		assertEquals(Host.string(R.string.MsgMustEnterEmail), Host.lastToast());
		Host.type(share, R.id.txtEmailShare, "ana@ticketin");
		Host.click(share, R.id.btn_ValidarEmail);
		// Checks run in order: an empty address is refused, then one the app rejects as invalid,
		// and only a valid one reaches the server lookup.
		assertEquals(Host.string(R.string.MsgInvalidEmail), Host.lastToast());

		Host.type(share, R.id.txtEmailShare, Flows.ANA);
		Host.click(share, R.id.btn_ValidarEmail);
		Host.waitUntil("the user found", () -> "Ana Gómez".equals(Host.text(share, R.id.lblUserFound)));
		assertEquals("3987654", Host.text(share, R.id.lblDNIUserFound));
		// A known address fills in the user's name and document number and locks the address
		// field.
		assertFalse(share.findViewById(R.id.txtEmailShare).isEnabled());

		repeatAndSend(share, "otra@ticketin.example");
		// A different repeated address is refused on the device; the matching one shares and
		// finishes the screen.
		assertEquals(Host.string(R.string.ErrorEmailNotMatch), Host.lastToast());
		repeatAndSend(share, Flows.ANA);
		Host.waitForToast(Host.string(R.string.MsgSuccessShared));
		assertTrue(share.isFinishing());

		JSONObject ticket = backend.server.find("tickets", "ticketUserID", 1);
		assertEquals(2, ticket.getInt("userID"));
		// On the server the ticket moves to userID 2 with a new QR code; reopening the event's
		// tickets shows one left.
		assertFalse("TKT-1-JAZZ-0001".equals(ticket.getString("qrCode")));
		DetailEventTicketsFragment again = Host.launch(DetailEventTicketsFragment.class, tickets.getIntent());
		ListView left = (ListView) again.findViewById(R.id.ListView_MyTickets);
		Host.waitUntil("the tickets left", () -> Host.rows(left) == 1);
	}

	@Test
	public void shareWithSomeoneWithoutAnAccountAsksForTheirData() throws Exception {
		ShareQR share = shareScreen(eventTickets(myEvents(), 0));
		Host.type(share, R.id.txtEmailShare, "pedro@ticketin.example");
		Host.click(share, R.id.btn_ValidarEmail);
		Host.waitUntil("the data fields", () -> share.findViewById(R.id.txtNameShare).getVisibility() == View.VISIBLE);
		// An unknown address shows the fields for a new user's data, and sending without a name is
		// refused.
		assertEquals(Host.string(R.string.MsgUserNotFoundToShare), Host.text(share, R.id.lblResultShareQR));

		Host.click(share, R.id.btnShareQR);
		assertEquals(Host.string(R.string.MsgEmptyUser), Host.lastToast());
		Host.type(share, R.id.txtNameShare, "Pedro");
		Host.type(share, R.id.txtLastNameShare, "Ruiz");
		Host.type(share, R.id.txtDNIShare, "5123456");
		repeatAndSend(share, "pedro@ticketin.example");
		Host.waitForToast(Host.string(R.string.MsgSuccessShared));

		JSONObject pedro = backend.server.userByEmail("pedro@ticketin.example");
		assertEquals("Ruiz", pedro.getString("lastName"));
		// The share creates the new user on the server from the typed data and gives ticket 1 to
		// that user.
		assertEquals(pedro.getInt("userID"), backend.server.find("tickets", "ticketUserID", 1).getInt("userID"));
	}

	@Test
	public void allMyTicketsPageRateOnceAndShowTheirCode() throws Exception {
		for (int id = 10; id < 15; id++) {
			// Tickets 10 to 14, all of type 9, make 9 in the list: 8 on the first page and one on
			// the next, as the counts below show.
			giveJuanATicket(id, 9);
		}
		Flows.logIn(Flows.JUAN, Flows.JUAN_PASSWORD);
		// The first page comes after a new login.
		backend.server.sessions.clear();
		ListMyTickets screen = Host.launch(ListMyTickets.class);
		ListView list = (ListView) screen.findViewById(R.id.ListView_MyTickets);
		Host.waitUntil("the first page", () -> Host.rows(list) == 8);
		scrollToTheEnd(list);
		Host.waitUntil("the next page", () -> Host.rows(list) == 9);
		// The one ticket on the second page is remembered so it can be deleted later.
		int last = ((ListItemMyTicket) list.getAdapter().getItem(8)).getTicketUserID();

		// Newest first: the concert's ticket 3, rated already, is the seventh row.
		int rated = 6;
		assertEquals(3, ((ListItemMyTicket) list.getAdapter().getItem(rated)).getTicketUserID());
		list.performItemClick(null, rated, rated);
		assertEquals(Host.string(R.string.MsgEventAlreadyRated), Host.lastToast());

		// Row 0 is the newest, ticket 14. Rating it 5 stores ticketCalification 5 and reloads the
		// list from its first page, hence 8 rows again.
		list.performItemClick(null, 0, 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((RatingBar) dialog.findViewById(R.id.rating_Bar)).setRating(5);
		dialog.findViewById(R.id.ratingButtonOK).performClick();
		Host.waitForToast(Host.string(R.string.MsgSuccessRate));
		assertEquals(5, backend.server.find("tickets", "ticketUserID", 14).getInt("ticketCalification"));
		Host.waitUntil("the list reloaded", () -> Host.rows(list) == 8 && ((ListItemMyTicket) list.getAdapter().getItem(0)).getTicketCalification() == 5);

		// Eight tickets now: the page after a full one is empty, and the list stays as it is.
		JSONArray tickets = backend.server.state.getJSONArray("tickets");
		for (int i = 0; i < tickets.length(); i++) {
			// Every entry with the remembered id is removed from the server state, leaving 8
			// tickets, exactly one full page.
			if (tickets.getJSONObject(i).getInt("ticketUserID") == last) {
				tickets.remove(i);
			}
		}
		scrollToTheEnd(list);
		backend.settle();
		assertEquals(8, list.getAdapter().getCount());
		// Row 0 now carries its rating from the server, so a second click is refused.
		list.performItemClick(null, 0, 0);
		assertEquals(Host.string(R.string.MsgEventAlreadyRated), Host.lastToast());

		// No position is known yet, so the code viewer shows the place without a distance.
		list.getAdapter().getView(0, null, list).findViewById(R.id.btnShowCode).performClick();
		QRCodeViewer viewer = Host.followTo(QRCodeViewer.class);
		// The viewer opens on ticket 14 and, with no position, shows the address of type 9's
		// event.
		assertEquals(14, viewer.getIntent().getIntExtra("ticketUserID", 0));
		Host.waitUntil("the code", () -> !Host.text(viewer, R.id.txtEventLocationQR).isEmpty());
		int eventID = backend.server.find("ticketTypes", "eventTicketID", 9).getInt("eventID");
		assertEquals(backend.server.find("events", "eventID", eventID).getString("address"), Host.text(viewer, R.id.txtEventLocationQR));
	}

	@Test
	public void leavingWhileARatingIsSentKeepsTheRating() throws Exception {
		giveJuanATicket(10, 9);
		Flows.logIn(Flows.JUAN, Flows.JUAN_PASSWORD);
		// Built through an ActivityController so the test can destroy the screen right after the
		// rating is sent.
		ActivityController<ListMyTickets> screen = Robolectric.buildActivity(ListMyTickets.class).setup();
		ListView list = (ListView) screen.get().findViewById(R.id.ListView_MyTickets);
		Host.waitUntil("the tickets", () -> Host.rows(list) == 5);
		list.performItemClick(null, 0, 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((RatingBar) dialog.findViewById(R.id.rating_Bar)).setRating(3);
		dialog.findViewById(R.id.ratingButtonOK).performClick();
		Host.click(screen.get(), R.id.btnBackMyticket);
		screen.pause().stop().destroy();
		backend.settle();
		// The screen is left and destroyed before the reply, yet once the backend settles the
		// server holds rating 3 for ticket 10.
		assertEquals(3, backend.server.find("tickets", "ticketUserID", 10).getInt("ticketCalification"));
	}
}
