/*
 * Writes a seek bar's progress, divided by 100, into Settings.shakeSensitivityText, so progress 84
 * shows 0.84. Float division keeps the fraction, and touch start and stop do nothing.
 */
package pl.telneren.MagicMistress;

import android.widget.SeekBar;

final class SixthSliderListener implements android.widget.SeekBar.OnSeekBarChangeListener {

	final Settings settings;

	SixthSliderListener(Settings settings) {
		this.settings = settings;
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		settings.shakeSensitivityText.setText(String.valueOf(progress / 100F));
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
	}

}
