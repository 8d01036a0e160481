/*
 * Click handler that closes the no-license dialog by finishing its activity, with no other effect.
 */
package pl.telneren.MagicMistress;

import android.view.View;

final class NoLicenseCloseListener implements android.view.View.OnClickListener {

	final NoLicenseDialogActivity activity;

	NoLicenseCloseListener(NoLicenseDialogActivity dialog) {
		activity = dialog;
	}

	@Override
	public final void onClick(View view) {
		activity.finish();
	}
}
