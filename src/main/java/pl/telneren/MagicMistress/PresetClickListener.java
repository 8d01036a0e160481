/*
 * Sets the six settings seek bars to fixed preset values. Read divided by 100, as the slider
 * listeners do, dance becomes 0.5, shift 0.19 and shake sensitivity 0.84.
 */
package pl.telneren.MagicMistress;

import android.view.View;

final class PresetClickListener implements android.view.View.OnClickListener {

	final Settings settings;

	PresetClickListener(Settings settings) {
		this.settings = settings;
	}

	@Override
	public final void onClick(View view) {
		settings.danceSeekBar.setProgress(50);
		settings.shiftSeekBar.setProgress(19);
		settings.maxStretchSeekBar.setProgress(85);
		settings.grabSizeSeekBar.setProgress(14);
		settings.shakeAmplitudeSeekBar.setProgress(58);
		settings.shakeSensitivitySeekBar.setProgress(84);
	}
}
