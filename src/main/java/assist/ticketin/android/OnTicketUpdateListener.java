/*
 * Declares one callback that receives a list of EventTicket objects.
 */
package assist.ticketin.android;

import java.util.ArrayList;

public interface OnTicketUpdateListener {
	public void OnTicketCountChangerd(ArrayList<EventTicket> tickets);
}
