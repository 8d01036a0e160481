/*
 * Runs the settings screen and the three dialogs under Robolectric, and reads started activities
 * from the shadow application's queue. The settings test checks that stored values reach the
 * sliders and labels, that the preset button restores the defaults, and that pausing hands the
 * slider values to the wallpaper's statics. The license test clicks each dialog button first while
 * the check refuses, and then after a licensed answer, when continue and retry only close their
 * dialogs.
 */
package pl.telneren.MagicMistress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/** The settings screen and the dialogs. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * Its queue of started activities is read by getNextStartedActivity, which takes the oldest
	 * entry each time.
	 */
	private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

	/** Starts the wallpaper (its check refuses) and forgets the no-license dialog it opened. */
	private Wallpaper startUnlicensed() {
		Wallpaper wallpaper = Host.start();
		app.clearNextStartedActivities();
		return wallpaper;
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	@Test
	public void settingsShowStoredValuesAndHandThemToTheWallpaper() {
		// Stored before the service starts, so loadPreferences reads 0.3 instead of the 0.5
		// default.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putFloat("dance", 0.3F).commit();
		startUnlicensed();
		ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class).setup();
		Settings settings = controller.get();
		assertEquals(30, settings.danceSeekBar.getProgress());
		assertEquals("0.3", settings.danceText.getText().toString());
		// No sensitivity is stored, so the 0.84 default shows as 84.
		assertEquals(84, settings.shakeSensitivitySeekBar.getProgress());
		// The refused check left mode at 0, so Settings opens the license error dialog.
		assertEquals(".LicenseErrorDialogActivity", app.getNextStartedActivity().getComponent().getShortClassName());

		settings.danceSeekBar.setProgress(0);
		// The preset also overrides the 0 that was just set on the dance slider.
		click(settings, R.id.preset);
		assertEquals("0.5 0.19 0.85 0.14 0.58 0.84", settings.danceText.getText() + " " + settings.shiftText.getText() + " "
			+ settings.maxStretchText.getText() + " " + settings.grabSizeText.getText() + " "
			+ settings.shakeAmplitudeText.getText() + " " + settings.shakeSensitivityText.getText());

		settings.shiftSeekBar.setProgress(70);
		settings.shakeSensitivitySeekBar.setProgress(10);
		// Pausing commits the slider values, and the wallpaper's statics follow them, so dance
		// keeps the preset's 0.5.
		controller.pause();
		assertEquals(0.7F, Wallpaper.shift, 0F);
		assertEquals(0.1F, Wallpaper.shakeSensitivity, 0F);
		assertEquals(0.5F, Wallpaper.dance, 0F);
	}

	@Test
	public void licenseDialogsOfferTheMarketAndARetryOnlyWhileUnlicensed() {
		Wallpaper wallpaper = startUnlicensed();
		Activity noLicense = Robolectric.setupActivity(NoLicenseDialogActivity.class);
		click(noLicense, R.id.continue_);
		assertTrue(noLicense.isFinishing());
		Intent market = app.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		// The market link is built from the package name.
		assertEquals("market://details?id=pl.telneren.MagicMistress", market.getDataString());

		Activity licenseError = Robolectric.setupActivity(LicenseErrorDialogActivity.class);
		click(licenseError, R.id.continue_);
		assertEquals("market://details?id=pl.telneren.MagicMistress", app.getNextStartedActivity().getDataString());
		licenseError = Robolectric.setupActivity(LicenseErrorDialogActivity.class);
		click(licenseError, R.id.retry);
		assertTrue(licenseError.isFinishing());
		// The checker was asked again, and refused again.
		assertEquals(".NoLicenseDialogActivity", app.getNextStartedActivity().getComponent().getShortClassName());

		for (Class<? extends Activity> dialog : java.util.List.of(NoLicenseDialogActivity.class, LicenseErrorDialogActivity.class)) {
			Activity closed = Robolectric.setupActivity(dialog);
			click(closed, R.id.close);
			assertTrue(closed.isFinishing());
		}
		// The close buttons finish their dialogs without starting anything.
		assertNull(app.getNextStartedActivity());

		// After a licensed answer, continue and retry only finish their dialogs, and nothing is
		// started.
		new LicenseCheckCallback(wallpaper, (byte)0).a();
		noLicense = Robolectric.setupActivity(NoLicenseDialogActivity.class);
		click(noLicense, R.id.continue_);
		licenseError = Robolectric.setupActivity(LicenseErrorDialogActivity.class);
		click(licenseError, R.id.continue_);
		click(Robolectric.setupActivity(LicenseErrorDialogActivity.class), R.id.retry);
		assertTrue(noLicense.isFinishing() && licenseError.isFinishing());
		assertNull(app.getNextStartedActivity());
	}

	@Test
	public void launchInfoCloses() {
		Activity info = Robolectric.setupActivity(LaunchInfoDialogActivity.class);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.launch_info), info.getTitle().toString());
		click(info, R.id.close);
		assertTrue(info.isFinishing());
	}
}
