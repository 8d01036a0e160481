/*
 * Click handler that closes the license error dialog by finishing its activity, with no other
 * effect.
 */
package pl.telneren.MagicMistress;

import android.view.View;

final class LicenseErrorCloseListener implements android.view.View.OnClickListener {

	final LicenseErrorDialogActivity activity;

	LicenseErrorCloseListener(LicenseErrorDialogActivity dialog) {
		activity = dialog;
	}

	@Override
	public final void onClick(View view) {
		activity.finish();
	}
}
