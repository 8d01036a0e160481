/*
 * Checks how the licensed, visible wallpaper's figure responds to scrolling, touches, tilt, dance
 * kicks, the necklace and stretch limits. It feeds events to the engine and draws frames by hand
 * on GLStandIn. setUp starts and shows the wallpaper through Host, runs the license callback,
 * replays the GL thread's first steps and records one frame's grid offsets, unshaken, as the rest
 * pose. Each test then changes the static settings or sends events, and compares later offsets or
 * the recorded GL calls against that pose.
 */
package pl.telneren.MagicMistress;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.Surface;
import java.util.List;
import java.util.Random;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.util.ReflectionHelpers;
import pl.telneren.render.GLStandIn;

/** The figure on a licensed, shown wallpaper, drawn with the GPU stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FigureTest {

	// The grid's middle point (column 32, row 64) and its corner, far from it.
	private static final int MIDDLE = (64 * 64 + 32) * 2;
	/**
	 * Offsets hold an x,y pair per grid point, so each index here is an x and the next index is
	 * its y.
	 */
	private static final int CORNER = 0;

	private Wallpaper wallpaper;
	private WallpaperEngine engine;
	private SceneRenderer scene;
	private GLStandIn gl;
	private float[] rest;

	@Before
	public void setUp() {
		wallpaper = Host.start();
		engine = Host.show(wallpaper);
		new LicenseCheckCallback(wallpaper, (byte)0).a();
		scene = Host.scene(engine);
		gl = Host.glThread(scene);
		// Still unless a test shakes it; no dance kick comes while the looper is not run.
		Wallpaper.shakeAmplitude = 0F;
		rest = frames(1);
	}

	private float[] frames(int count) {
		for (int i = 0; i < count; i++) {
			scene.onDrawFrame(gl.gl);
		}
		// Cloned so that a returned result stays fixed while later frames change the model's
		// array.
		return scene.model.offsets.clone();
	}

	private void touch(int action, int[] ids, float... xy) {
		engine.onTouchEvent(Host.touch(action, ids, xy));
	}

	@Test
	public void scrollingPansBackgroundSlowerThanModel() {
		Wallpaper.shift = 0.2F;
		// xOffset 1 with a step of 0.25 gives a scene offset of 0.5; the next frame must then
		// translate by two different amounts, -0.05 and -0.25.
		engine.onOffsetsChanged(1F, 0F, 0.25F, 0F, 0, 0);
		assertEquals(0.5F, scene.offset, 1e-6F);
		gl.calls.clear();
		frames(1);
		assertTrue(gl.calls.contains("glTranslatef[-0.05, 0.0, 0.0]"));
		assertTrue(gl.calls.contains("glTranslatef[-0.25, 0.0, 0.0]"));
	}

	@Test
	public void dragHoldsARipplePerPointerAndReleaseSpringsBack() {
		int[] both = {0, 1};
		touch(MotionEvent.ACTION_MOVE, both, 240, 400, 480, 400);
		assertEquals(0.6F, scene.touches.get(1).posX, 1e-6F);
		// The action's second byte carries pointer index 1, so only pointer id 1 lifts and its
		// touch is removed.
		touch(MotionEvent.ACTION_POINTER_UP | (1 << 8), both, 240, 400, 480, 400);
		assertEquals(1, scene.touches.size());
		assertTrue(scene.touches.containsKey(0));

		touch(MotionEvent.ACTION_MOVE, new int[] {0}, 260, 380);
		float[] held = frames(1);
		assertTrue(held[MIDDLE] > rest[MIDDLE] && held[MIDDLE + 1] > rest[MIDDLE + 1]);
		// The tolerance is zero: the far corner must stay exactly where it was, out of the drag's
		// reach.
		assertEquals(rest[CORNER], held[CORNER], 0F);
		assertEquals(rest[CORNER + 1], held[CORNER + 1], 0F);

		touch(MotionEvent.ACTION_UP, new int[] {0}, 260, 380);
		assertTrue(scene.touches.isEmpty());
		assertEquals(1, scene.pendingRipples.size());
		// Forty frames after the release, the released ripple has brought the grid back to rest
		// and has been dropped.
		assertArrayEquals(rest, frames(40), 1e-6F);
		assertTrue(scene.pendingRipples.isEmpty());
	}

	@Test
	public void faceTouchesRaiseTheMoodAndLowerTouchesDropIt() {
		int[] one = {0};
		float morph = scene.model.morph;
		for (int i = 0; i < 3; i++) {
			touch(MotionEvent.ACTION_MOVE, one, 200, 360);
		}
		assertEquals(morph + 0.2F, scene.model.morph, 1e-5F);
		gl.calls.clear();
		frames(1);
		// One frame takes 0.08 off, so 0.2 above the start becomes 0.12.
		assertEquals(morph + 0.12F, scene.model.morph, 1e-5F);
		assertTrue(gl.calls.contains("glBindTexture[3553, " + scene.model.texIdle + "]"));
		assertTrue(gl.calls.contains("glBindTexture[3553, " + scene.model.texOk1 + "]"));
		// The second face fades in by the colour's alpha, which only modulate mode passes on; the
		// layers after it draw in replace mode again.
		int restored = gl.calls.indexOf("glBlendFunc[1, 771]");
		List<String> fade = gl.calls.subList(gl.calls.indexOf("glBlendFunc[770, 771]"), restored);
		assertTrue(fade.contains("glTexEnvf[8960, 8704, 8448.0]") && fade.contains("glColor4f[1.0, 1.0, 1.0, " + scene.model.morph + "]"));
		assertTrue(gl.calls.subList(restored, gl.calls.size()).contains("glTexEnvf[8960, 8704, 7681.0]"));
		touch(MotionEvent.ACTION_UP, one, 200, 360);

		for (int i = 0; i < 10; i++) {
			touch(MotionEvent.ACTION_MOVE, one, 200, 160);
		}
		// Ten moves at y 160 push the mood below -0.3, and the next frame binds the bad face.
		assertTrue(scene.model.morph < -0.3F);
		gl.calls.clear();
		frames(1);
		assertTrue(gl.calls.contains("glBindTexture[3553, " + scene.model.texBad + "]"));
		frames(10);
		// Ten more frames bring the mood back to zero, within 0.08.
		assertEquals(0F, scene.model.morph, 0.08F);
	}

	@Test
	public void tiltReachesTheEngineTurnedAndShakingSwaysTheGrid() {
		shadowOf(engine.display).setRotation(Surface.ROTATION_90);
		SensorManager sensors = (SensorManager)wallpaper.getSystemService("sensor");
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {9.81F, 2F, 0F}).build());
		// At ROTATION_90 the sensor's x and y are turned, so (9.81, 2) arrives as (-2, 9.81).
		assertArrayEquals(new float[] {-2F, 9.81F, 0F}, engine.sensorValues, 0F);
		// The amplitude is still 0, so the tilt alone leaves the grid exactly at rest.
		assertArrayEquals(rest, frames(5), 0F);

		// Sensitivity 1 clamps every force to 0.
		Wallpaper.shakeAmplitude = 0.58F;
		Wallpaper.shakeSensitivity = 1F;
		engine.sensorValues[0] = 5F;
		assertArrayEquals(rest, frames(3), 0F);
		Wallpaper.shakeSensitivity = 0.84F;
		float[] shaken = frames(3);
		assertNotEquals(rest[CORNER], shaken[CORNER], 1e-4F);
		assertNotEquals(rest[MIDDLE], shaken[MIDDLE], 1e-4F);
	}

	@Test
	public void danceKicksMoveTheMappedGridUnlessDanceIsZero() {
		scene.random = new Random(7);
		// Running the main looper for 100 ms lets the posted dance kick fire.
		Host.idle(100);
		float[] danced = frames(30);
		assertNotEquals(rest[MIDDLE], danced[MIDDLE], 1e-4F);
		Wallpaper.dance = 0F;
		// Setting dance to 0 puts the grid back at rest on the very next frame.
		assertArrayEquals(rest, frames(1), 0F);

		// A map twice the field's size is read at the field's 64x128 points and moves the grid too.
		Wallpaper.dance = 0.5F;
		scene.displacement = new MeshDeformer(scene, Bitmap.createBitmap(128, 256, Bitmap.Config.ARGB_8888), engine.filterCoefficients);
		Host.idle(6000);
		assertNotEquals(rest[MIDDLE], frames(30)[MIDDLE], 1e-4F);
	}

	@Test
	public void necklaceEndsStayPinnedWhileFreeNodesSag() {
		NecklaceStrand strand = ReflectionHelpers.getField(scene.model, "necklace");
		// At rest the ends sit where the strand was laid out.
		NecklaceStrand laidOut = new NecklaceStrand(scene.model);
		// Indices 0,1 and 40,41 are the first and last node; index 21 is the y of node 10, the
		// middle of the 21 nodes.
		float[] ends = {strand.points[0], strand.points[1], strand.points[40], strand.points[41]};
		assertArrayEquals(new float[] {laidOut.points[0], laidOut.points[1], laidOut.points[40], laidOut.points[41]}, ends, 1e-5F);
		float middleY = strand.points[21];
		Wallpaper.shakeAmplitude = 0.58F;
		float[] moved = frames(20);
		float dx = moved[CORNER] - rest[CORNER];
		float dy = moved[CORNER + 1] - rest[CORNER + 1];
		assertTrue(Math.abs(dy) > 1e-3F);
		// Both ends move by exactly the corner's shift, so they follow the grid.
		assertArrayEquals(new float[] {ends[0] + dx, ends[1] + dy, ends[2] + dx, ends[3] + dy},
			new float[] {strand.points[0], strand.points[1], strand.points[40], strand.points[41]}, 1e-5F);
		// The middle falls more than 0.01 below where the grid's shift alone would put it.
		assertTrue(strand.points[21] < middleY + dy - 0.01F);
	}

	@Test
	public void stretchIsLimitedAndLongDragsSplitIntoSettlingRipples() {
		Wallpaper.maxStretch = 1F;
		Ripple ripple = new Ripple(scene, 0F, 0F);
		assertTrue(ripple.moveTo(1F, 0F, scene.pendingRipples));
		// With maxStretch 1, the move to x 1 is cut to the limit sqrt(0.1), about 0.316.
		assertEquals(Math.sqrt(0.1), ripple.posX, 1e-6);
		assertTrue(scene.pendingRipples.isEmpty());

		ripple.accumulate(scene.model.offsets, scene.model.scaleX);
		ripple.accumulate(scene.model.offsets, scene.model.scaleX);
		assertTrue(ripple.moveTo(1F, 0F, scene.pendingRipples));
		// After two accumulate calls, the same over-long move adds two pending ripples.
		assertEquals(2, scene.pendingRipples.size());
		// The anchor walked 90% of the way: the ripple now sits a tenth of the limit from it.
		assertTrue(ripple.moveTo(1F, 0F, scene.pendingRipples));
		assertEquals(0.9 * Math.sqrt(0.1) + Math.sqrt(0.1), ripple.posX, 1e-5);
	}

	@Test
	public void slowFramesDropNewTouchesAndSplitsPastTwoRipples() {
		touch(MotionEvent.ACTION_MOVE, new int[] {0, 1}, 240, 400, 300, 400);
		frames(2);
		scene.frameTime = 50000000L;
		// With a long frame time, pointer 0 jumps from 240 to 479 and loses its touch, the new
		// pointer 2 gets none, and pointer 1, which stays put, keeps its own.
		touch(MotionEvent.ACTION_MOVE, new int[] {0, 1, 2}, 479, 400, 300, 400, 100, 100);
		assertFalse(scene.touches.containsKey(0));
		assertFalse(scene.touches.containsKey(2));
		assertTrue(scene.touches.containsKey(1));
		assertEquals(1, scene.pendingRipples.size());
	}
}
