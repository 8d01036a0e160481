/*
 * Click handler that closes the launch info dialog by finishing its activity, with no other
 * effect.
 */
package pl.telneren.MagicMistress;

import android.view.View;

final class LaunchInfoCloseListener implements android.view.View.OnClickListener {

	final LaunchInfoDialogActivity activity;

	LaunchInfoCloseListener(LaunchInfoDialogActivity dialog) {
		activity = dialog;
	}

	@Override
	public final void onClick(View view) {
		activity.finish();
	}
}
