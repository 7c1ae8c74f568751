package assist.ticketin.android;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadows fake the tabs and looks the tab widget up in the activity,
 * which a fragment's tab host is not yet part of when it is built; this shadow lets the platform's
 * TabHost run as it does on a device.
 */
@Implements(TabHost.class)
public class RealTabHostShadow extends ShadowViewGroup {

	/** Likewise for the tab specs, whose indicators the real TabHost builds. */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpecShadow {
	}
}
