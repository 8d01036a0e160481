/*
 * Live wallpaper engine that drives a RenderSurface with a SceneRenderer, feeds accelerometer
 * readings and touches into the scene, and schedules frames on the wallpaper's handler. Becoming
 * visible registers the sensor, resumes the surface and calls drawFrame, which reposts frameTask
 * while visible. Hiding, destroying the surface or destroying the engine removes pending frames.
 * When Wallpaper.mode is nonzero, drawFrame renders through the surface. In mode 0 it releases the
 * surface and draws a text message on a canvas instead. Other classes read sensorValues and
 * display.
 */
package pl.telneren.MagicMistress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import pl.telneren.render.RenderSurface;

final class WallpaperEngine extends WallpaperService.Engine {

	private Sensor accelerometer;
	private SensorManager sensorManager;
	final Wallpaper wallpaper;
	private RenderSurface renderSurface;
	private SceneRenderer scene;
	private SensorEventListener sensorListener;
	public boolean running = true;
	/**
	 * This mirrors the last visibility change and is cleared in onSurfaceDestroyed. drawFrame
	 * reposts the next frame only while it is true.
	 */
	private boolean visible = false;
	/**
	 * One shared Runnable, so removeCallbacks can find and cancel any queued frame by identity.
	 */
	final Runnable frameTask = new EngineFrameTask(this);
	/**
	 * Holds the latest accelerometer array, rotated to the display by AccelerometerListener. It is
	 * null until the first reading, which ClothSimulation checks for.
	 */
	float[] sensorValues;
	/**
	 * Width and height come from onSurfaceChanged and center the mode 0 message.
	 */
	int width;
	int height;
	final float[] filterCoefficients = {
		0.0009868421F, 0.008952003F, 0.012674527F, 0.0065642595F, -0.004702408F, 0.002419494F, 0.0059121475F, 0.010762371F, -0.006250009F, -0.0007352233F, 0.00751926F, 0.0030860007F, -0.00014790893F, -0.004112959F, -0.0032132268F, 0.006454259F,
		-0.001470536F, -0.0028435588F, -0.0027686954F, -0.00091707706F, -0.00420326F, -0.00033271313F, -0.006303549F, -0.0055680275F, -0.0033620596F, -0.002994895F, -0.005792856F, -0.0011028051F, -0.0037011504F, -0.010178208F, 0.0009313822F, -0.0046878457F,
		-0.00048577785F, -0.0054388046F, -0.0052762628F, -0.0011031032F, -0.007111609F, -0.009512663F, 0.0014708042F, -0.0022060275F, 0.0008842349F, 0.008141637F, 0.005402744F, 0.015776992F, 0.013987124F, 0.004832685F, 0.008083165F, 0.0041826963F,
		0.006303489F, -0.0025635362F, -0.0026266575F, 0.0015670657F, -0.00014996529F, 0.003272891F, 0.0011122227F, -0.0031804442F, -0.00078457594F, -0.008460164F, -0.0054086447F, -0.0069596767F, -0.004623413F, -0.0050957203F, -0.007091105F, -0.0066710114F,
		-0.0069841743F, 0.0007351637F, -0.003892064F, -0.0080605745F, -0.0040977F, 0.000690341F, -0.0029494166F, 0.0060590506F, 0.007911563F, -0.0048329234F, -0.003775984F, 0.0058628917F, -0.0039976835F, -0.0011371374F, 0.003376633F, 0.0033622086F,
		0.008623332F, 0.0065836757F, 0.0055681914F, 0.0024328083F, 0.0057355016F, 0.009739563F, 0.007793516F, 0.005381182F, 0.005701691F, 0.001824826F, 0.0033622384F, 0.0051600635F, 0.00073590875F, -0.0014711916F, 0.008209109F, -0.007887721F,
		-0.0035299659F, 0.014264762F, -0.003676653F, -0.0028264523F, -0.0023471713F, -0.005392909F, -0.0006106496F, -0.003533125F, -0.0056169033F, 0.00073581934F, -0.006763935F, -0.008095086F, -0.0028684735F, -0.0030941963F, -0.0035501122F, 0.0F,
		-0.0006007552F, -0.005935669F, 0.0005195141F, -0.00057315826F, -0.0037574172F, -0.0040431023F, -0.0029945374F, -0.0029423237F, -0.0033878684F, -0.0059357285F, -0.0071712136F, -0.0031464696F, 0.0030400157F, -0.0042491555F, 0.002149105F, -0.0071411133F,
		-0.0020551085F, -0.0039772987F, 0.008585125F, 0.0074005127F, -0.0021734536F, 0.0022001863F, 0.0026593208F, -0.00028297305F, 0.00044812262F, 0.00839746F, 0.0013315827F, 0.0018385947F, 0.0009804294F, 0.0023550391F, 0.0050780624F, 0.0016083419F,
		0.0017538704F, 0.0059585646F, 0.009199243F, -0.00396809F, 0.0039146915F, -0.0001848191F, -0.00045900047F, 0.0049508214F, 0.004097447F, 0.0038728416F, 0.0020895824F, 0.0041872114F, 0.0014075488F, 0.0052368194F, 0.0076923966F, 0.008196652F,
		-0.007765442F, 0.004133135F, -0.0012453496F, -0.0061784983F, 0.0014699697F, 0.004412383F, 0.000939101F, 0.009843051F, 0.00337857F, -0.0045492053F, -0.0042980313F, -0.010769188F, -0.005259514F, 0.0029406548F, -0.004360914F, 0.00018948317F,
		-0.0054136515F, -0.0019689202F, -0.008876801F, -0.009428561F
	};

	WallpaperEngine(Wallpaper wallpaper) {
		// Qualified superclass call: Engine is an inner class of WallpaperService, so it needs the
		// enclosing service instance.
		wallpaper.super();
		this.wallpaper = wallpaper;
		sensorManager = (SensorManager)wallpaper.getSystemService(Context.SENSOR_SERVICE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		WindowManager windowManager = (WindowManager)wallpaper.getSystemService(Context.WINDOW_SERVICE);
		// The display must be set before the sensor listener is registered, because
		// AccelerometerListener reads its rotation on every event.
		display = windowManager.getDefaultDisplay();
		scene = new SceneRenderer(this);
		sensorListener = new AccelerometerListener(this);
		colorMask = 65280;
		channelShift = 8;
	}

	final void drawFrame() {
		// Creating the surface lazily covers a frame requested before onCreate or onSurfaceCreated
		// has built it.
		if (Wallpaper.mode != 0) {
			if (renderSurface == null) {
				renderSurface = new RenderSurface(wallpaper, getSurfaceHolder());
				renderSurface.setRenderer(scene);
				renderSurface.start();
			}
			renderSurface.requestRender();
		}

		// Mode 0 releases the render surface before locking a canvas on the same holder, and it
		// repeats this on every mode 0 frame.
		if (Wallpaper.mode == 0) {
			// Precondition: the render surface already exists. onCreate and onSurfaceCreated both create
			// it.
			renderSurface.surfaceDestroyed(getSurfaceHolder());
			// Any exception is swallowed, including the crash from a null canvas when lockCanvas
			// fails, so the scheduling below still runs.
			try {
				Canvas canvas = getSurfaceHolder().lockCanvas();
				Paint paint = new Paint();
				paint.setTextAlign(Paint.Align.CENTER);
				paint.setColor(Color.WHITE);
				paint.setTextSize(20F);
				// CENTER alignment makes x the text's midpoint. y is the baseline, so the text
				// sits just above the exact center.
				canvas.drawText("License error!", width / 2, height / 2, paint);
				getSurfaceHolder().unlockCanvasAndPost(canvas);
			} catch (Exception e) {
			}
		}

		// A queued frame is cancelled first, so the repost below replaces it rather than adding
		// another.
		wallpaper.handler.removeCallbacks(frameTask);
		if (visible) {
			// Integer math: mode 0 gives 30 * 1000 / 30 = 1000 ms, and mode 1 gives 1 * 1000 / 30
			// = 33 ms.
			int delay = (30 - Wallpaper.mode * 29) * 1000 / 30;
			wallpaper.handler.postDelayed(frameTask, delay);
		}
	}

	/**
	 * Nonzero flags restore the surface and restart frames after 33 ms. Zero hides the engine and
	 * releases the surface. The render surface must already exist.
	 */
	public final void setActive(int flags) {
		if (flags != 0) {
			renderSurface.surfaceCreated(getSurfaceHolder());
			// onVisibilityChanged(true) registers the sensor, resumes the surface and draws a
			// frame. The post below then schedules one more frame after 33 ms.
			onVisibilityChanged(true);
			wallpaper.handler.postDelayed(frameTask, 33L);
		} else {
			// Visibility is turned off first, which removes queued frames, pauses the surface and
			// drops the sensor, and only then is the surface destroyed.
			onVisibilityChanged(false);
			renderSurface.surfaceDestroyed(getSurfaceHolder());
		}
	}

	/**
	 * Builds and starts the render surface if absent, so that setActive and mode 0 drawFrame find
	 * it. It then enables touch events so onTouchEvent receives motion.
	 */
	@Override
	public final void onCreate(SurfaceHolder surfaceHolder) {
		super.onCreate(surfaceHolder);
		if (renderSurface == null) {
			renderSurface = new RenderSurface(wallpaper, getSurfaceHolder());
			renderSurface.setRenderer(scene);
			renderSurface.start();
		}

		setTouchEventsEnabled(true);
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		// Drops any queued frame so the handler does not draw on a destroyed engine, then clears
		// running.
		wallpaper.handler.removeCallbacks(frameTask);
		running = false;
	}

	@Override
	public final void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
		super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
		// Shift is centered on the middle page. xOffset 0.5 gives 0, while xOffset 1 with shift
		// 0.19 gives 0.5 * 0.19 * 5 = 0.475.
		scene.offset = (xOffset - 0.5F) * Wallpaper.shift * 5F;
	}

	@Override
	public final void onSurfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
		super.onSurfaceChanged(surfaceHolder, format, width, height);
		// The size is stored before drawFrame so the mode 0 message centers on the new dimensions.
		this.width = width;
		this.height = height;
		drawFrame();
	}

	@Override
	public final void onSurfaceCreated(SurfaceHolder surfaceHolder) {
		super.onSurfaceCreated(surfaceHolder);
		// This is the same lazy creation as onCreate and drawFrame, so whichever runs first builds
		// and starts the surface once.
		if (renderSurface == null) {
			renderSurface = new RenderSurface(wallpaper, getSurfaceHolder());
			renderSurface.setRenderer(scene);
			renderSurface.start();
		}
	}

	@Override
	public final void onSurfaceDestroyed(SurfaceHolder surfaceHolder) {
		super.onSurfaceDestroyed(surfaceHolder);
		// Clearing visible stops drawFrame from reposting, and removing callbacks drops a frame
		// that is already queued.
		visible = false;
		wallpaper.handler.removeCallbacks(frameTask);
	}

	@Override
	public final void onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		int action = event.getAction();
		int maskedAction = action & MotionEvent.ACTION_MASK;
		// The index of the pointer that changed is packed into the action's upper bits. It is used
		// only for POINTER_UP.
		int pointerIndex = (MotionEvent.ACTION_POINTER_INDEX_MASK & action) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		// ACTION_UP releases every pointer, while POINTER_UP releases only the one lifting. DOWN
		// events are ignored, so a pointer first reaches the scene on its next MOVE.
		if (action == MotionEvent.ACTION_UP) {
			scene.releaseAll();
		} else if (maskedAction == MotionEvent.ACTION_POINTER_UP) {
			scene.releaseTouch(event.getPointerId(pointerIndex));
		} else if (action == MotionEvent.ACTION_MOVE) {
			int pointerCount = event.getPointerCount();
			// A MOVE event carries every active pointer. Each is forwarded with its stable id
			// rather than its index, which can shift as pointers leave.
			for (int i = 0; i < pointerCount; i++) {
				scene.onTouch(event.getPointerId(i), event.getX(i), event.getY(i));
			}
		}
	}

	@Override
	public final void onVisibilityChanged(boolean visible) {
		super.onVisibilityChanged(visible);
		this.visible = visible;
		if (visible) {
			// The sensor is registered only while visible, at UI rate, and unregistered on hide,
			// so it stays off when the wallpaper is not shown.
			sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
			if (renderSurface != null) {
				renderSurface.onResume();
			}
			// With visible now true, drawFrame starts the self-reposting frame loop.
			drawFrame();
		} else {
			wallpaper.handler.removeCallbacks(frameTask);
			if (renderSurface != null) {
				renderSurface.onPause();
			}
			sensorManager.unregisterListener(sensorListener);
		}
	}

	private final int channelShift;
	private final int colorMask;
	/**
	 * The default display, whose rotation AccelerometerListener reads on each sensor event.
	 */
	Display display;
}
