package pl.telneren.MagicMistress;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shown by Settings while the license is not confirmed. Its title is the message.
 */
public final class LicenseErrorDialogActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.license_error);
		findViewById(R.id.continue_).setOnClickListener(new LicenseErrorContinueListener(this));
		findViewById(R.id.retry).setOnClickListener(new LicenseErrorRetryListener(this));
		findViewById(R.id.close).setOnClickListener(new LicenseErrorCloseListener(this));
	}
}
