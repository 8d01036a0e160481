/*
 * Drives the service and its engine under Robolectric. It measures the frame loop through the main
 * looper's next scheduled task and through the calls that GLStandIn records. quiet empties the
 * handlers of the dance kick and the delayed notification, so only the frame task is left to time.
 * The tests cover loading stored settings, the frame period and sensor listener with and without a
 * license, how license answers change the stored mode, and the one-time notification.
 */
package pl.telneren.MagicMistress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import pl.telneren.render.GLStandIn;

/** The service, its engine's frame loop and the license check. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {

	private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

	private static long nextFrameIn() {
		// Returns the milliseconds from the looper's current time to its next scheduled task.
		return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
	}

	private static String startedActivity(ShadowApplication app) {
		return app.getNextStartedActivity().getComponent().getShortClassName();
	}

	/** The engine's scene, with the dance kick and the notification taken off the looper. */
	private static SceneRenderer quiet(Wallpaper wallpaper, WallpaperEngine engine) {
		SceneRenderer scene = Host.scene(engine);
		scene.handler.removeCallbacks(scene.displaceTask);
		wallpaper.handler.removeCallbacksAndMessages(null);
		return scene;
	}

	@Test
	public void serviceStartsWithStoredSettingsAndMakesItsEngine() {
		// Stored first, so the service's onCreate loads shift 0.3; the unset amplitude falls back
		// to 0.58.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putFloat("shift", 0.3F).putInt("mode", 0).commit();
		Wallpaper wallpaper = Host.start();
		assertEquals(0.3F, Wallpaper.shift, 0F);
		assertEquals(0.58F, Wallpaper.shakeAmplitude, 0F);
		SceneRenderer scene = Host.scene((WallpaperEngine)wallpaper.onCreateEngine());
		// model_map is white: every grid point takes the whole sway.
		assertEquals(1F, scene.model.heights[4000], 0F);
		Host.glThread(scene);
		assertTrue(scene.background.textureId != 0 && scene.model.texOk3 != 0);
	}

	@Test
	public void licensedFramesComeEvery33msWhileVisible() {
		Wallpaper wallpaper = Host.start();
		WallpaperEngine engine = Host.show(wallpaper);
		SceneRenderer scene = quiet(wallpaper, engine);
		new LicenseCheckCallback(wallpaper, (byte)0).a();
		SensorManager sensors = (SensorManager)wallpaper.getSystemService("sensor");
		// When licensed and visible, the engine registers one accelerometer listener.
		assertEquals(1, shadowOf(sensors).getListeners().size());
		Host.idle(99);
		// Frames come every 33 ms: after 99 ms, which is three periods, the next frame is another
		// 33 ms away.
		assertEquals(33, nextFrameIn());

		GLStandIn gl = Host.glThread(scene);
		scene.onDrawFrame(gl.gl);
		assertTrue(gl.calls.contains("glBindTexture[3553, " + scene.background.textureId + "]"));
		assertTrue(gl.calls.contains("glBindTexture[3553, " + scene.model.textureId + "]"));

		engine.onVisibilityChanged(false);
		assertFalse(wallpaper.handler.hasCallbacks(engine.frameTask));
		// Hiding the wallpaper stops both the frame task and the sensor listener.
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		engine.onVisibilityChanged(true);
		engine.onSurfaceDestroyed(engine.getSurfaceHolder());
		Host.idle(100);
		// A destroyed surface stops frames even while the wallpaper is visible.
		assertFalse(wallpaper.handler.hasCallbacks(engine.frameTask));
	}

	@Test
	public void unlicensedFramesComeOnceASecondAndDrawNothing() {
		Wallpaper wallpaper = Host.start();
		WallpaperEngine engine = Host.show(wallpaper);
		SceneRenderer scene = quiet(wallpaper, engine);
		engine.onVisibilityChanged(true);
		// When unlicensed, the loop keeps a 1000 ms period after each tick.
		assertEquals(1000, nextFrameIn());
		Host.idle(1000);
		assertEquals(1000, nextFrameIn());

		GLStandIn gl = Host.glThread(scene);
		gl.calls.clear();
		scene.onDrawFrame(gl.gl);
		// Nothing is drawn when unlicensed, yet the frame task stays scheduled.
		assertTrue(gl.calls.isEmpty());
		assertTrue(scene.handler.hasCallbacks(engine.frameTask));
	}

	@Test
	public void licenseAnswersReachTheWallpaper() {
		Wallpaper wallpaper = Host.start();
		assertEquals(0, Wallpaper.preferences.getInt("mode", -1));
		// The refused check stores mode 0 and opens the no-license dialog.
		assertEquals(".NoLicenseDialogActivity", startedActivity(app));
		WallpaperEngine engine = Host.show(wallpaper);
		wallpaper.handler.removeCallbacksAndMessages(null);

		LicenseCheckCallback callback = new LicenseCheckCallback(wallpaper, (byte)0);
		callback.a();
		assertEquals(1, Wallpaper.preferences.getInt("mode", -1));
		assertTrue(wallpaper.handler.hasCallbacks(engine.frameTask));

		wallpaper.licenseChecker.b = 2;
		callback.b();
		assertEquals(1, Wallpaper.mode);
		// This answer keeps mode 1 and starts no dialog.
		assertNull(app.getNextStartedActivity());

		callback.c();
		// The switch to unlicensed comes exactly 10000 ms later: mode is still 1 at 9999 ms and 0
		// at 10000 ms, when the dialog opens and frames stop.
		Host.idle(9999);
		assertEquals(1, Wallpaper.mode);
		Host.idle(1);
		assertEquals(0, Wallpaper.preferences.getInt("mode", -1));
		assertEquals(".NoLicenseDialogActivity", startedActivity(app));
		assertFalse(wallpaper.handler.hasCallbacks(engine.frameTask));
	}

	@Test
	public void notificationIsPostedOnceWhenLicensed() {
		NotificationManager manager = (NotificationManager)RuntimeEnvironment.getApplication().getSystemService("notification");
		Host.start();
		Host.idle(60000);
		// When unlicensed, nothing is posted even after the minute has passed.
		assertEquals(0, shadowOf(manager).size());

		Wallpaper wallpaper = Host.start();
		new LicenseCheckCallback(wallpaper, (byte)0).a();
		Host.idle(60000);
		Notification notification = shadowOf(manager).getNotification(123);
		assertEquals(".Settings", shadowOf(notification.contentIntent).getSavedIntent().getComponent().getShortClassName());
		// Posting sets the flag, so a later onCreate schedules no notification.
		assertTrue(Wallpaper.preferences.getBoolean(Wallpaper.NOTIFICATION_KEY, false));
		manager.cancelAll();
		// A third start, with the flag already set, posts nothing even when licensed.
		Host.start();
		new LicenseCheckCallback(wallpaper, (byte)0).a();
		Host.idle(60000);
		assertEquals(0, shadowOf(manager).size());
	}
}
