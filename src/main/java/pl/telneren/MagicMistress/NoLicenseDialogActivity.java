package pl.telneren.MagicMistress;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shown when the license check says that there is no license. Its title is the message.
 */
public final class NoLicenseDialogActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.no_license);
		findViewById(R.id.continue_).setOnClickListener(new NoLicenseContinueListener(this));
		findViewById(R.id.close).setOnClickListener(new NoLicenseCloseListener(this));
	}
}
