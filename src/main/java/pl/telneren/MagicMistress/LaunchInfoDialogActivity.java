package pl.telneren.MagicMistress;

import android.app.Activity;
import android.os.Bundle;

/**
 * The launcher's entry. Its title tells how to pick the live wallpaper.
 */
public final class LaunchInfoDialogActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.launch_info);
		findViewById(R.id.close).setOnClickListener(new LaunchInfoCloseListener(this));
	}
}
