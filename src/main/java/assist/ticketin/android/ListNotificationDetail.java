package assist.ticketin.android;

/**
 * One row of a notification list. datetime is already converted to device time by
 * Utililities.ParseDate, in the form dd/MM/yyyy HH:mm:ss. A row stops being new once it is read.
 */
public class ListNotificationDetail {
	private int id;
	private String title;
	private String message;
	private String datetime;
	private boolean read = false;
	private String iconUrl;
	private boolean isNew;

	/**
	 * listed is true at every caller and changes nothing here.
	 */
	public ListNotificationDetail(int id, String title, String message, String datetime, boolean listed, String iconUrl, boolean isNew) {
		this.id = id;
		this.title = title;
		this.message = message;
		this.datetime = datetime;
		this.iconUrl = iconUrl;
		this.isNew = isNew;
	}

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getMessage() {
		return message;
	}

	public String getDatetime() {
		return datetime;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public boolean isNew() {
		return isNew && !read;
	}
}
