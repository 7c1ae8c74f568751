/*
 * Holds the values for one row of the user's ticket list: event name, ticket type, integer price,
 * and integer state, user ID and rating codes.
 */
package assist.ticketin.android;

public class ListItemMyTicket {
	private String eventName;
	private String ticketType;
	private int price;
	private int ticketState;
	private int ticketUserID;
	private int ticketCalification;
	
	/**
	 * The constructor sets each field through its setter and checks none of the values, so null
	 * names and any integer codes are stored unchanged.
	 */
	public ListItemMyTicket(String eventName, String ticketType, int price, int ticketState, int ticketUserID, int ticketCalification){
		this.setEventName(eventName);
		this.setTicketType(ticketType);
		this.setPrice(price);
		this.setTicketState(ticketState);
		this.setTicketUserID(ticketUserID);
		this.setTicketCalification(ticketCalification);
		
	}
	
	public void setTicketCalification(int ticketCalification) {
		this.ticketCalification = ticketCalification;
	}

	public int getTicketCalification() {
		return ticketCalification;
	}
	
	public void setTicketUserID(int ticketUserID) {
		this.ticketUserID = ticketUserID;
	}

	public int getTicketUserID() {
		return ticketUserID;
	}

	public String getEventName() {
		return eventName;
	}

	public void setEventName(String eventName) {
		this.eventName = eventName;
	}
	
	public String getTicketType() {
		return ticketType;
	}

	public void setTicketType(String ticketType) {
		this.ticketType = ticketType;
	}

	public int getPrice() {
		return price;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public int getTicketState() {
		return ticketState;
	}

	public void setTicketState(int ticketState) {
		this.ticketState = ticketState;
	}
}
