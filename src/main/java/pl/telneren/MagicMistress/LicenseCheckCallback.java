/*
 * a() stores license result 1. b() stores 0 and shows the no-license dialog only when the
 * checker's b field is 1. c() runs checkLicense again after 10 seconds through LicenseRetryTask.
 */
package pl.telneren.MagicMistress;

final class LicenseCheckCallback implements com.android.vending.licensing.l {

	final Wallpaper wallpaper;

	private LicenseCheckCallback(Wallpaper wallpaper) {
		this.wallpaper = wallpaper;
	}

	@Override
	public final void a() {
		Wallpaper.saveLicenseCheckResult(1);
	}

	@Override
	public final void b() {
		if (wallpaper.licenseChecker.b == 1) {
			Wallpaper.saveLicenseCheckResult(0);
			wallpaper.showNoLicenseDialog();
		}
	}

	@Override
	public final void c() {
		wallpaper.handler.postDelayed(new LicenseRetryTask(this), 10000L);
	}

	/**
	 * The byte argument is ignored. It only supplies a constructor that is not private.
	 */
	LicenseCheckCallback(Wallpaper wallpaper, byte b) {
		this(wallpaper);
	}
}
