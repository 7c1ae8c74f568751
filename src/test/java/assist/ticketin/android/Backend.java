package assist.ticketin.android;

import assist.ticketin.android.restclient.WcfClient;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import ticketserver.BackendServer;

/**
 * Runs the stand-in backend from its seed for one test, points the app at it, and starts the app's
 * process state fresh, as a new process would.
 */
public class Backend extends ExternalResource {
	public BackendServer server;

	@Override
	protected void before() throws Throwable {
		server = BackendServer.start();
		System.setProperty(WcfClient.SERVER_SETTING, server.baseUrl());
		UserInfo.clearUserInfo(RuntimeEnvironment.getApplication());
	}

	@Override
	protected void after() {
		server.stop();
		System.clearProperty(WcfClient.SERVER_SETTING);
	}
}
