package assist.ticketin.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import assist.ticketin.android.restclient.WcfClient;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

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
		// The support library's local broadcast manager is a process-wide singleton that would
		// still deliver to the receivers of earlier tests' screens.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
	}

	@Override
	protected void after() {
		// Replies still on their way would otherwise reach the next test's screens.
		long start = System.currentTimeMillis(), quietSince = start;
		while (System.currentTimeMillis() - quietSince < 300 && System.currentTimeMillis() - start < 3000) {
			if (!shadowOf(Looper.getMainLooper()).isIdle()) {
				shadowOf(Looper.getMainLooper()).idle();
				quietSince = System.currentTimeMillis();
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				break;
			}
		}
		server.stop();
		System.clearProperty(WcfClient.SERVER_SETTING);
	}
}
