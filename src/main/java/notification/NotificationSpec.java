package notification;

/**
 * What a shown notification was built from: its id, texts, icons and buttons.
 */
public class NotificationSpec {

	public final int id;
	public final String title;
	public final String text;
	public final int largeIcon;
	public final int smallIcon;
	public final ActionIntentBuilder[] actions;

	public NotificationSpec(int id, String title, String text, int largeIcon, int smallIcon,
			ActionIntentBuilder[] actions) {
		this.id = id;
		this.title = title;
		this.text = text;
		this.largeIcon = largeIcon;
		this.smallIcon = smallIcon;
		this.actions = actions;
	}
}
