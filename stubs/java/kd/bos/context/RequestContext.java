/*
 * Stand-in for the platform's request context: the account of the run comes from the settings.
 */
package kd.bos.context;

public class RequestContext {

	private static final RequestContext CONTEXT = new RequestContext();

	public static RequestContext get() {
		return CONTEXT;
	}

	public String getAccountId() {
		return Settings.get("account.id");
	}
}
