// Stand-in for the store licensing library's checker and its licence server, which can't be had
// here. It always refuses: no key, no network, and nothing lets a start, a setting or a test pass it.
package com.android.vending.licensing;

public final class LicenseChecker {

	/** The reason of the last answer; 1 means not licensed. */
	public int b;

	public void checkAccess(l callback) {
		b = 1;
		callback.b();
	}
}
