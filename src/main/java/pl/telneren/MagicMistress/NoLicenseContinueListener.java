/*
 * Closes the no-license dialog, then opens the market page, but only when an active wallpaper
 * exists and Wallpaper.mode is 0.
 */
package pl.telneren.MagicMistress;

import android.view.View;

final class NoLicenseContinueListener implements android.view.View.OnClickListener {

	final NoLicenseDialogActivity activity;

	NoLicenseContinueListener(NoLicenseDialogActivity dialog) {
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
