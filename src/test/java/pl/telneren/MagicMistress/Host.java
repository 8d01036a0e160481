package pl.telneren.MagicMistress;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;
import pl.telneren.render.GLStandIn;

/** Starts the wallpaper the way Android does; Robolectric plays Android, GLStandIn the GPU. */
final class Host {

	static Wallpaper start() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf((SensorManager)app.getSystemService("sensor")).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		return Robolectric.buildService(Wallpaper.class).create().get();
	}

	/** Android's steps after onCreateEngine: create, surface created, sized 480x800, shown. */
	static WallpaperEngine show(Wallpaper wallpaper) {
		WallpaperEngine engine = (WallpaperEngine)wallpaper.onCreateEngine();
		SurfaceHolder holder = engine.getSurfaceHolder();
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, 0, 480, 800);
		engine.onVisibilityChanged(true);
		return engine;
	}

	static SceneRenderer scene(WallpaperEngine engine) {
		return ReflectionHelpers.getField(engine, "scene");
	}

	/** Plays the GL thread's first steps on a new context. */
	static GLStandIn glThread(SceneRenderer scene) {
		GLStandIn gl = new GLStandIn();
		scene.onSurfaceCreated(gl.gl, null);
		scene.onSurfaceChanged(gl.gl, 480, 800);
		return gl;
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** A touch event with one pointer per id at the given x, y pairs. */
	static MotionEvent touch(int action, int[] ids, float... xy) {
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
		for (int i = 0; i < ids.length; i++) {
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(0, 0, action, ids.length, ids, coords, 0, 1, 1, 0, 0, 0, 0);
	}
}
