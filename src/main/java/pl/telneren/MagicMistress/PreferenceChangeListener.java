package pl.telneren.MagicMistress;

import android.content.SharedPreferences;

/**
 * Calls Wallpaper.loadPreferences on every shared preference change, whichever key changed.
 */
final class PreferenceChangeListener implements android.content.SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Wallpaper.loadPreferences();
	}
}
