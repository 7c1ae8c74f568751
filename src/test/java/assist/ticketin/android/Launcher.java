package assist.ticketin.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;

/**
 * Starts the app as Android does, from its launcher activity, and runs it until the first screen
 * that waits for the user; prints that screen's activity and texts and writes it to
 * target/start-screen.png. The backend stand-in runs for it. Run with: mvn test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Rule
	public Backend backend = new Backend();

	@Test
	public void start() throws Exception {
		System.out.println("Backend stand-in at " + backend.server.baseUrl());
		Host.launch(Splash.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Activity screen = Host.follow();
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("Showing: " + screen.getClass().getSimpleName());
		for (String text : Host.shownTexts(screen.getWindow().getDecorView())) {
			System.out.println("  " + text);
		}
		File png = new File("target/start-screen.png");
		Screens.save(screen, png);
		System.out.println("Screen written to " + png.getPath());
	}
}
