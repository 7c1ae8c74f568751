/*
 * Stand-in for the store's licence checker (not served by any registry). There is no licence
 * server here, so nothing is ever allowed: the checker offers no check that could answer "allow".
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {

	public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
	}

	/** Releases the checker; it holds nothing. */
	public void onDestroy() {
	}
}
