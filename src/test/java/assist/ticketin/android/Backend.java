package assist.ticketin.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import assist.ticketin.android.restclient.WcfClient;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import com.loopj.android.http.AsyncHttpClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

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
		ReflectionHelpers.<AsyncHttpClient>getStaticField(WcfClient.class, "client").setThreadPool(new RetainingPool());
		System.setProperty(WcfClient.SERVER_SETTING, server.baseUrl());
		UserInfo.clearUserInfo(RuntimeEnvironment.getApplication());
		// The support library's local broadcast manager is a process-wide singleton that would
		// still deliver to the receivers of earlier tests' screens.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
	}

	@Override
	protected void after() {
		// Requests still on their way would otherwise answer into the next test's screens, which
		// share the app's static state.
		settle();
		requests().shutdown();
		server.stop();
		System.clearProperty(WcfClient.SERVER_SETTING);
	}

	/** Lets every request on its way answer: waits until the HTTP client has been idle a while. */
	public void settle() {
		ThreadPoolExecutor requests = requests();
		long start = System.currentTimeMillis(), quietSince = start;
		while (System.currentTimeMillis() - quietSince < 500 && System.currentTimeMillis() - start < 10000) {
			if (requests.getActiveCount() > 0 || !shadowOf(Looper.getMainLooper()).isIdle()) {
				shadowOf(Looper.getMainLooper()).idle();
				quietSince = System.currentTimeMillis();
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				break;
			}
		}
	}

	/**
	 * Opens the screen and closes it again before the server answers any of its requests, then
	 * lets the replies come. The server answers one request at a time, so holding it keeps them.
	 */
	public void openAndLeaveBeforeItAnswers(Class<? extends Activity> screen) {
		synchronized (server) {
			Robolectric.buildActivity(screen).setup().pause().stop().destroy();
		}
		settle();
	}

	private static ThreadPoolExecutor requests() {
		return ReflectionHelpers.getField(ReflectionHelpers.getStaticField(WcfClient.class, "client"), "threadPool");
	}

	/**
	 * loopj 1.4.4 reaches a response handler only through a weak reference while its messages
	 * wait in the main looper's queue. A device runs them at once; here they wait for the test's
	 * next step, and a garbage collection meanwhile would drop the reply. Like the client's own
	 * pool of ten threads, but it keeps each request, and with it its handler, for the test.
	 */
	static class RetainingPool extends ThreadPoolExecutor {
		private final List<Runnable> requests = Collections.synchronizedList(new ArrayList<Runnable>());

		RetainingPool() {
			super(10, 10, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
		}

		@Override
		protected <T> RunnableFuture<T> newTaskFor(Runnable request, T value) {
			requests.add(request);
			return super.newTaskFor(request, value);
		}
	}
}
