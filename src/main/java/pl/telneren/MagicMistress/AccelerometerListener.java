/*
 * Receives accelerometer readings, stores them on the engine as sensorValues, and rotates the x
 * and y axes in place to match the display's current rotation, so ClothSimulation reads values
 * relative to the screen.
 */
package pl.telneren.MagicMistress;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.view.Surface;

final class AccelerometerListener implements SensorEventListener {

	final WallpaperEngine engine;

	AccelerometerListener(WallpaperEngine parent) {
		engine = parent;
	}

	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public final void onSensorChanged(SensorEvent event) {
		// This keeps a reference to the event's own array rather than a copy, and the switch below
		// rewrites that array in place.
		engine.sensorValues = event.values;

		// ROTATION_0 has no case, so its values stay as reported. The 90 and 270 cases swap x and
		// y and flip one sign, and 180 negates both.
		switch (engine.display.getOrientation()) {
			case Surface.ROTATION_90: {
				float temp = engine.sensorValues[0];
				engine.sensorValues[0] = -engine.sensorValues[1];
				engine.sensorValues[1] = temp;
				break;
			}

			case Surface.ROTATION_180:
				engine.sensorValues[0] = -engine.sensorValues[0];
				engine.sensorValues[1] = -engine.sensorValues[1];
				break;

			case Surface.ROTATION_270: {
				float temp = engine.sensorValues[0];
				engine.sensorValues[0] = engine.sensorValues[1];
				engine.sensorValues[1] = -temp;
				break;
			}
		}
	}
}
