/*
 * Checks the home screen's events list against the backend server: the first page, paging on
 * scroll, reloading, and the my-events and near-events filters. Both helpers read the list's
 * adapter and pick out ListEventDetail items, so that other rows do not count as events.
 */
package assist.ticketin.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {
	@Rule
	public Backend backend = new Backend();

	/**
	 * Throws ClassCastException if the item at this position is not an event row.
	 */
	static int eventAt(ListView list, int position) {
		return ((ListEventDetail) list.getAdapter().getItem(position)).getEventID();
	}

	/**
	 * The adapter's count can include items that are not events, so getCount alone could be too
	 * high; only ListEventDetail items are counted.
	 */
	static int events(ListView list) {
		int count = 0;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			count += list.getAdapter().getItem(i) instanceof ListEventDetail ? 1 : 0;
		}
		return count;
	}

	@Test
	public void browseShowsTheEventsPagesOnScrollAndReloads() throws Exception {
		MainActivity home = Flows.logIn(Flows.JUAN, Flows.JUAN_PASSWORD);
		ListView list = Flows.eventsTab(home, -25.2827, -57.6355);

		assertEquals(4, events(list));
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Festival de Jazz", ((TextView) row.findViewById(R.id.txtTitleDetailEvent)).getText().toString());
		assertEquals("Teatro Municipal / a 0.0 Km.", ((TextView) row.findViewById(R.id.txtEventLocation)).getText().toString());
		assertEquals("Sábado/20/", ((TextView) row.findViewById(R.id.txtEventDate0)).getText().toString());
		assertEquals("2" + Host.string(R.string.new_events_upp), Host.text(home, R.id.lblNewEvents));
		ImageView image = (ImageView) row.findViewById(R.id.imgEvent);
		Host.waitUntil("the event's image", () -> image.getDrawable() != null);

		// Robolectric does not scroll the list by itself, so its scroll listener is taken by
		// reflection and fed a touch, a position and an idle state. With first visible 1, 4
		// visible and 5 in total, 1 + 4 = 5 puts the last row in view, and the test expects this
		// to load the next page, taking the list from 4 events to 7.
		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		scroll.onScroll(list, 1, 4, 5);
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		Host.waitUntil("the next page", () -> events(list) == 7);

		Host.click(home, R.id.imgEventRefresh);
		// The reload drops the later pages, so the count goes back to the first page's 4.
		Host.waitUntil("the reload", () -> events(list) == 4);
	}

	@Test
	public void myAndNearFiltersListTheFavouritesAndTheClosestEvents() throws Exception {
		MainActivity home = Flows.logIn(Flows.JUAN, Flows.JUAN_PASSWORD);
		ListView list = Flows.eventsTab(home, -25.2827, -57.6355);

		Host.click(home, R.id.btnMyEvents);
		// The my-events filter lists only the user's favourite, event 2.
		Host.waitUntil("my events", () -> events(list) == 1 && eventAt(list, 0) == 2);

		Host.click(home, R.id.btnNearEvents);
		assertEquals(Host.string(R.string.searching_close_events), Host.lastToast());
		// A reload before the position comes sends nothing, and leaves the button usable.
		Host.click(home, R.id.imgEventRefresh);
		assertTrue(home.findViewById(R.id.imgEventRefresh).isEnabled());
		Host.runStartedServices(CurrentLocationService.class);
		Host.locate(-25.2640, -57.5760);
		// Once the fix arrives, the near filter lists the events closest to the new place, with
		// event 3 first.
		Host.waitUntil("the nearest events", () -> events(list) == 4 && eventAt(list, 0) == 3);
		assertEquals(2, eventAt(list, 1));
		// A favourite's row, reused for another event, shows that event's plain heart.
		View favourite = list.getAdapter().getView(1, null, list);
		// Passing the favourite's row as the convertView reuses it for row 0, so the adapter must
		// reset the heart icon instead of keeping the favourite one.
		View reused = list.getAdapter().getView(0, favourite, list);
		assertEquals(R.drawable.ic_evento_favorito_agregar, shadowOf(((ImageView) reused.findViewById(R.id.imgSetFavorite)).getDrawable()).getCreatedFromResId());

		// No favourites left: the empty page, then all events page on scroll as before.
		backend.server.state.put("favorites", new JSONArray());
		Host.click(home, R.id.btnMyEvents);
		backend.settle();
		assertEquals(0, events(list));
		Host.click(home, R.id.btnAllEvents);
		Host.waitUntil("all events", () -> events(list) == 4);
		TicketsTest.scrollToTheEnd(list);
		Host.waitUntil("the next page", () -> events(list) == 7);
	}
}
