/*
 * A plain mutable record of one ticket code. Every field starts at Java's default (0 or null) and
 * is filled one by one through its setter, then read back through its getter; no value is checked
 * or derived here.
 */
package assist.ticketin.android;

/**
 * One ticket code from /GetTicketUser: the code strings and what the viewer's header shows.
 * codeType tells whether qrCode or barCode is drawn.
 */
public class QRCodes {
	/**
	 * QRViewFragment draws barCode when this equals its CODE_TYPE_BAR, 2, and qrCode for any other
	 * value, including the default 0.
	 */
	private int codeType;
	private int eventTicketID;
	private int eventID;
	private String eventName;
	private String eventDate;
	private int eventTicketState;
	/**
	 * QRViewFragment reads only the one of qrCode and barCode that codeType selects, so the other
	 * one may stay null for its page.
	 */
	private String qrCode;
	private String barCode;
	private String eventTicketType;
	private int ticketUserID;
	private int ticketsCount;
	private String address;

	/**
	 * Built empty; the caller fills the fields through the setters.
	 */
	public QRCodes() {
	}

	public int getCodeType() {
		return codeType;
	}

	public void setCodeType(int codeType) {
		this.codeType = codeType;
	}

	public int getEventTicketID() {
		return eventTicketID;
	}

	public void setEventTicketID(int eventTicketID) {
		this.eventTicketID = eventTicketID;
	}

	public void setEventID(int eventID) {
		this.eventID = eventID;
	}

	public String getEventName() {
		return eventName;
	}

	public void setEventName(String eventName) {
		this.eventName = eventName;
	}

	public String getEventDate() {
		return eventDate;
	}

	public void setEventDate(String eventDate) {
		this.eventDate = eventDate;
	}

	public int getEventTicketState() {
		return eventTicketState;
	}

	public void setEventTicketState(int eventTicketState) {
		this.eventTicketState = eventTicketState;
	}

	public String getQrCode() {
		return qrCode;
	}

	public void setQrCode(String qrCode) {
		this.qrCode = qrCode;
	}

	public String getBarCode() {
		return barCode;
	}

	public void setBarCode(String barCode) {
		this.barCode = barCode;
	}

	public String getEventTicketType() {
		return eventTicketType;
	}

	public void setEventTicketType(String eventTicketType) {
		this.eventTicketType = eventTicketType;
	}

	public int getTicketUserID() {
		return ticketUserID;
	}

	public void setTicketUserID(int ticketUserID) {
		this.ticketUserID = ticketUserID;
	}

	public int getTicketsCount() {
		return ticketsCount;
	}

	public void setTicketsCount(int ticketsCount) {
		this.ticketsCount = ticketsCount;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}
}
