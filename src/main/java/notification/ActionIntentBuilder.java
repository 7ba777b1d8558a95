package notification;

/**
 * Collects the title and the intent action of one notification button.
 */
public class ActionIntentBuilder {

	private String title;
	private String actionName;

	public ActionIntentBuilder setTitle(String title) {
		this.title = title;
		return this;
	}

	public String getTitle() {
		return title;
	}

	public ActionIntentBuilder setActionName(String actionName) {
		this.actionName = actionName;
		return this;
	}

	public String getActionName() {
		return actionName;
	}
}
