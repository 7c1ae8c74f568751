/*
 * Stand-in for the store's licence policy (not served by any registry); it keeps no licence
 * state, since the stand-in licence server never grants one.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {

	public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
	}
}
