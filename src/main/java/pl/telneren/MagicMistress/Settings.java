package pl.telneren.MagicMistress;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * The wallpaper's settings: six sliders from 0 to 100 that stand for 0..1, each with a label
 * showing its value. The values are stored when the screen is left.
 */
public final class Settings extends Activity {

	TextView danceText;
	TextView shiftText;
	TextView maxStretchText;
	TextView grabSizeText;
	TextView shakeAmplitudeText;
	TextView shakeSensitivityText;
	SeekBar danceSeekBar;
	SeekBar shiftSeekBar;
	SeekBar maxStretchSeekBar;
	SeekBar grabSizeSeekBar;
	SeekBar shakeAmplitudeSeekBar;
	SeekBar shakeSensitivitySeekBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		danceText = (TextView)findViewById(R.id.danceText);
		shiftText = (TextView)findViewById(R.id.shiftText);
		maxStretchText = (TextView)findViewById(R.id.maxStretchText);
		grabSizeText = (TextView)findViewById(R.id.grabSizeText);
		shakeAmplitudeText = (TextView)findViewById(R.id.shakeAmplitudeText);
		shakeSensitivityText = (TextView)findViewById(R.id.shakeSensitivityText);
		// The wallpaper may not be running (the notification opens this screen too).
		Wallpaper.preferences = PreferenceManager.getDefaultSharedPreferences(this);
		Wallpaper.loadPreferences();
		danceSeekBar = slider(R.id.danceSeekBar, new FirstSliderListener(this), Wallpaper.dance);
		shiftSeekBar = slider(R.id.shiftSeekBar, new SecondSliderListener(this), Wallpaper.shift);
		maxStretchSeekBar = slider(R.id.maxStretchSeekBar, new ThirdSliderListener(this), Wallpaper.maxStretch);
		grabSizeSeekBar = slider(R.id.grabSizeSeekBar, new FourthSliderListener(this), Wallpaper.grabSize);
		shakeAmplitudeSeekBar = slider(R.id.shakeAmplitudeSeekBar, new FifthSliderListener(this), Wallpaper.shakeAmplitude);
		shakeSensitivitySeekBar = slider(R.id.shakeSensitivitySeekBar, new SixthSliderListener(this), Wallpaper.shakeSensitivity);
		findViewById(R.id.preset).setOnClickListener(new PresetClickListener(this));
		if (Wallpaper.mode == 0) {
			startActivity(new Intent(this, LicenseErrorDialogActivity.class));
		}
	}

	/**
	 * Binds a slider, sets its listener and puts it at the stored value; the listener then shows
	 * the value on its label.
	 */
	private SeekBar slider(int id, SeekBar.OnSeekBarChangeListener listener, float value) {
		SeekBar seekBar = (SeekBar)findViewById(id);
		seekBar.setOnSeekBarChangeListener(listener);
		seekBar.setProgress(Math.round(value * 100F));
		return seekBar;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The wallpaper's PreferenceChangeListener reloads the values from here.
		Wallpaper.preferences.edit()
			.putFloat("dance", danceSeekBar.getProgress() / 100F)
			.putFloat("shift", shiftSeekBar.getProgress() / 100F)
			.putFloat("maxStretch", maxStretchSeekBar.getProgress() / 100F)
			.putFloat("grabSize", grabSizeSeekBar.getProgress() / 100F)
			.putFloat("shakeAmplitude", shakeAmplitudeSeekBar.getProgress() / 100F)
			.putFloat("shakeSensitivity", shakeSensitivitySeekBar.getProgress() / 100F)
			.commit();
	}
}
