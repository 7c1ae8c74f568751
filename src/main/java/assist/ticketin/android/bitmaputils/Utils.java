package assist.ticketin.android.bitmaputils;

import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * Helpers for the image screens.
 */
public class Utils {

	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	/**
	 * The longest side, in pixels, that an image may have and still fit the screen in either
	 * orientation: three quarters of the display's shorter side.
	 */
	public static int computeLongestImageSize(WindowManager windowManager) {
		DisplayMetrics metrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(metrics);
		return Math.min(metrics.widthPixels, metrics.heightPixels) * 3 / 4;
	}
}
