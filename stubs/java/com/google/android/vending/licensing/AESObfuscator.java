/*
 * Stand-in for the store's licence data obfuscator (not served by any registry); the stand-in
 * policy stores nothing, so there is nothing to obfuscate.
 */
package com.google.android.vending.licensing;

public class AESObfuscator {

	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
