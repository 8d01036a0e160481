/*
 * Closes the license error dialog, then opens the market page, but only when an active wallpaper
 * exists and Wallpaper.mode is 0.
 */
package pl.telneren.MagicMistress;

import android.view.View;

final class LicenseErrorContinueListener implements android.view.View.OnClickListener {

	final LicenseErrorDialogActivity activity;

	LicenseErrorContinueListener(LicenseErrorDialogActivity dialog) {
		activity = dialog;
	}

	@Override
	public final void onClick(View view) {
		activity.finish();
		Wallpaper wallpaper = Wallpaper.getActiveInstance();
		if (wallpaper != null && Wallpaper.mode == 0) {
			wallpaper.openMarketPage();
		}
	}
}
