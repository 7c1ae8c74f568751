package assist.ticketin.android;

import android.support.v4.app.FragmentTabHost;
import android.widget.ListView;

/** The app's own ways to the screens that several tests start from. */
public final class Flows {
	public static final String JUAN = "juan@ticketin.example", JUAN_PASSWORD = "clave123";
	public static final String ANA = "ana@ticketin.example", ANA_PASSWORD = "clave456";

	private Flows() {
	}

	/** The home screen's events tab, with the first page loaded; the GPS reports a fix first. */
	public static ListView eventsTab(MainActivity home, double latitude, double longitude) throws Exception {
		Host.runStartedServices(CurrentLocationService.class);
		Host.locate(latitude, longitude);
		((FragmentTabHost) home.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		Host.waitUntil("the events", () -> {
			ListView list = (ListView) home.findViewById(R.id.ListView_Event);
			return list != null && list.getAdapter().getCount() >= 4;
		});
		return (ListView) home.findViewById(R.id.ListView_Event);
	}

	/** Taps the list's row of the event and opens its detail. */
	public static DetailEventFragment openEvent(ListView list, int eventID) throws Exception {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof ListEventDetail && ((ListEventDetail) item).getEventID() == eventID) {
				list.performItemClick(null, i, i);
				return Host.followTo(DetailEventFragment.class);
			}
		}
		throw new AssertionError("no event " + eventID + " in the list");
	}

	/** Logs in on the Login screen and opens the home screen it leads to. */
	public static MainActivity logIn(String email, String password) throws Exception {
		Login login = Host.launch(Login.class);
		Host.type(login, R.id.txtLoginName, email);
		Host.type(login, R.id.txtLoginPassword, password);
		Host.click(login, R.id.btn_Ingresar);
		return Host.followTo(MainActivity.class);
	}
}
