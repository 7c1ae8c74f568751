package assist.ticketin.android;

import java.util.ArrayList;

/**
 * One ticket type of an event in the purchase dialogs. ticketCount is the quantity the user chose
 * with the row's minus and plus buttons; the adapter checks the limits before a step.
 */
public class EventTicket {
	private int eventTicketID;
	private double price;
	private int ticketTypeID;
	private String ticketTypeName;
	private int totalAmount;
	private int userAmount;
	private int userMinAmount;
	private int availAmount;
	private String contact;
	private int ticketCount;
	private int userBuy;
	private String currency;
	private String messageError;

	public EventTicket() {
	}

	/**
	 * The amount to pay for the chosen quantities: the sum of price times ticketCount.
	 */
	public static double getTotalAmountFromList(ArrayList<EventTicket> tickets) {
		double total = 0;
		for (EventTicket ticket : tickets) {
			total += ticket.getPrice() * ticket.getTicketCount();
		}
		return total;
	}

	/** The plus button; the caller has already checked the user limit and the stock. */
	public void addTicketCount() {
		ticketCount++;
	}

	/** The minus button; the count never goes below 0. */
	public void resTicketCount() {
		if (ticketCount > 0) {
			ticketCount--;
		}
	}

	public int getEventTicketID() {
		return eventTicketID;
	}

	public void setEventTicketID(int eventTicketID) {
		this.eventTicketID = eventTicketID;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public int getTicketTypeID() {
		return ticketTypeID;
	}

	public void setTicketTypeID(int ticketTypeID) {
		this.ticketTypeID = ticketTypeID;
	}

	public String getTicketTypeName() {
		return ticketTypeName;
	}

	public void setTicketTypeName(String ticketTypeName) {
		this.ticketTypeName = ticketTypeName;
	}

	public int getTotalAmount() {
		return totalAmount;
	}

	public void setTotalAmount(int totalAmount) {
		this.totalAmount = totalAmount;
	}

	public int getUserAmount() {
		return userAmount;
	}

	public void setUserAmount(int userAmount) {
		this.userAmount = userAmount;
	}

	public int getUserMinlAmount() {
		return userMinAmount;
	}

	public void setUserMinAmount(int userMinAmount) {
		this.userMinAmount = userMinAmount;
	}

	public int getAvailAmount() {
		return availAmount;
	}

	public void setAvailAmount(int availAmount) {
		this.availAmount = availAmount;
	}

	public String getContact() {
		return contact;
	}

	public void setContact(String contact) {
		this.contact = contact;
	}

	public int getTicketCount() {
		return ticketCount;
	}

	public void setTicketCount(int ticketCount) {
		this.ticketCount = ticketCount;
	}

	public int getUserBuy() {
		return userBuy;
	}

	public void setUserBuy(int userBuy) {
		this.userBuy = userBuy;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public void setMessageError(String messageError) {
		this.messageError = messageError;
	}
}
