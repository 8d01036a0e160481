/*
 * Runs the live wallpaper service. onCreate points the shared preferences at this context, loads
 * the six slider values and the license mode into static fields, starts a license check and, while
 * the notification key is unset, schedules a notification for a minute later. Other classes read
 * the statics without an instance. saveLicenseCheckResult stores a new mode, commits it and hands
 * it to the most recently created engine while the service is alive.
 */
package pl.telneren.MagicMistress;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import com.android.vending.licensing.LicenseChecker;

/**
 * The live wallpaper service. It holds the six settings and the license mode that the engine, the
 * renderer and the activities read, runs the license check and posts the one-time notification.
 */
public final class Wallpaper extends WallpaperService {

	static final String NOTIFICATION_KEY = "notificationShown";

	// 0 is not licensed, 1 licensed.
	static int mode;
	static float dance;
	static float shift;
	static float maxStretch;
	static float grabSize;
	static float shakeAmplitude;
	static float shakeSensitivity;
	static SharedPreferences preferences;
	/**
	 * Set in onCreate and cleared in onDestroy, so a license result that arrives after destruction
	 * reaches no engine.
	 */
	private static Wallpaper activeInstance;

	final Handler handler = new Handler();
	final LicenseChecker licenseChecker = new LicenseChecker();
	// SharedPreferences holds its listeners weakly, so this field keeps the listener alive.
	private final PreferenceChangeListener preferenceListener = new PreferenceChangeListener();
	/**
	 * Only the latest engine from onCreateEngine is kept, so only that engine receives setActive
	 * from saveLicenseCheckResult.
	 */
	private WallpaperEngine engine;

	static Wallpaper getActiveInstance() {
		return activeInstance;
	}

	/**
	 * Needs preferences to be set first; onCreate and Settings both assign it before calling.
	 */
	static void loadPreferences() {
		// The defaults are the preset button's values.
		dance = preferences.getFloat("dance", 0.5F);
		shift = preferences.getFloat("shift", 0.19F);
		maxStretch = preferences.getFloat("maxStretch", 0.85F);
		grabSize = preferences.getFloat("grabSize", 0.14F);
		shakeAmplitude = preferences.getFloat("shakeAmplitude", 0.58F);
		shakeSensitivity = preferences.getFloat("shakeSensitivity", 0.84F);
		mode = preferences.getInt("mode", 0);
	}

	static void saveLicenseCheckResult(int result) {
		mode = result;
		preferences.edit().putInt("mode", result).commit();
		Wallpaper wallpaper = activeInstance;
		if (wallpaper != null && wallpaper.engine != null) {
			wallpaper.engine.setActive(result);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		activeInstance = this;
		// Must come before loadPreferences, which reads through this static.
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		preferences.registerOnSharedPreferenceChangeListener(preferenceListener);
		loadPreferences();
		checkLicense();
		if (!preferences.getBoolean(NOTIFICATION_KEY, false)) {
			PendingIntent settings = PendingIntent.getActivity(this, 0, new Intent(this, Settings.class), 0);
			// Delayed by 60000 ms, one minute, on this service's handler, so removing that
			// handler's callbacks also cancels it.
			handler.postDelayed(new NotificationPoster(this, getString(R.string.notification_message), getString(R.string.notification_title), settings, NOTIFICATION_KEY), 60000L);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		activeInstance = null;
	}

	@Override
	public Engine onCreateEngine() {
		engine = new WallpaperEngine(this);
		return engine;
	}

	final void checkLicense() {
		licenseChecker.checkAccess(new LicenseCheckCallback(this, (byte)0));
	}

	final void showNoLicenseDialog() {
		// FLAG_ACTIVITY_NEW_TASK is required because a service, not an activity, starts these
		// screens.
		startActivity(new Intent(this, NoLicenseDialogActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	final void openMarketPage() {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
}
