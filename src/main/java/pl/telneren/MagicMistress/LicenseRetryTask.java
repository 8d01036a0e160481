/*
 * Runnable that reruns the license check on the callback's wallpaper. LicenseCheckCallback.c posts
 * it with a ten-second delay.
 */
package pl.telneren.MagicMistress;

final class LicenseRetryTask implements Runnable {

	final LicenseCheckCallback parent;

	LicenseRetryTask(LicenseCheckCallback licenseCheckCallback) {
		parent = licenseCheckCallback;
	}

	@Override
	public final void run() {
		parent.wallpaper.checkLicense();
	}
}
