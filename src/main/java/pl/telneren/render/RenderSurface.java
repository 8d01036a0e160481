package pl.telneren.render;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * The GL thread that draws the renderer into a wallpaper's SurfaceHolder with EGL. It draws one
 * frame per request while it has a surface with a size and is not paused, and waits otherwise.
 * The EGL surface and context live from the first frame on a surface until that surface goes.
 */
public final class RenderSurface extends Thread implements SurfaceHolder.Callback {

	private final SurfaceHolder holder;
	private GLSurfaceView.Renderer renderer;
	private boolean hasSurface;
	private boolean paused;
	private boolean requested;
	private boolean sizeChanged;
	private int width;
	private int height;
	private EGL10 egl;
	private EGLDisplay display;
	private EGLConfig config;
	private EGLContext context;
	private EGLSurface surface;

	public RenderSurface(Context context, SurfaceHolder holder) {
		this.holder = holder;
		holder.addCallback(this);
	}

	public void setRenderer(GLSurfaceView.Renderer renderer) {
		this.renderer = renderer;
	}

	public synchronized void requestRender() {
		requested = true;
		notifyAll();
	}

	public synchronized void onPause() {
		paused = true;
		notifyAll();
	}

	public synchronized void onResume() {
		paused = false;
		requested = true;
		notifyAll();
	}

	@Override
	public synchronized void surfaceCreated(SurfaceHolder surfaceHolder) {
		hasSurface = true;
		notifyAll();
	}

	@Override
	public synchronized void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
		this.width = width;
		this.height = height;
		sizeChanged = true;
		requested = true;
		notifyAll();
	}

	/**
	 * Returns once the thread has let go of its EGL surface, so the caller may draw on the holder
	 * or let the surface go.
	 */
	@Override
	public synchronized void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		hasSurface = false;
		notifyAll();
		try {
			while (surface != null && isAlive()) {
				wait();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public void run() {
		try {
			while (true) {
				boolean created = false;
				boolean changed;
				int w;
				int h;
				synchronized (this) {
					while (!hasSurface || paused || !requested || width == 0) {
						if (!hasSurface && surface != null) {
							release();
							notifyAll();
						}
						wait();
					}
					requested = false;
					changed = sizeChanged;
					sizeChanged = false;
					w = width;
					h = height;
					// Made under the lock, so surfaceDestroyed sees the surface and waits for it.
					if (surface == null) {
						create();
						created = true;
					}
				}
				GL10 gl = (GL10)context.getGL();
				if (created) {
					renderer.onSurfaceCreated(gl, config);
				}
				if (created || changed) {
					renderer.onSurfaceChanged(gl, w, h);
				}
				renderer.onDrawFrame(gl);
				egl.eglSwapBuffers(display, surface);
			}
		} catch (InterruptedException e) {
			// The thread ends.
		}
	}

	private void create() {
		egl = (EGL10)EGLContext.getEGL();
		display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		egl.eglInitialize(display, new int[2]);
		EGLConfig[] configs = new EGLConfig[1];
		egl.eglChooseConfig(display, new int[] {EGL10.EGL_RED_SIZE, 5, EGL10.EGL_GREEN_SIZE, 6, EGL10.EGL_BLUE_SIZE, 5, EGL10.EGL_NONE}, configs, 1, new int[1]);
		config = configs[0];
		context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, null);
		surface = egl.eglCreateWindowSurface(display, config, holder, null);
		egl.eglMakeCurrent(display, surface, surface, context);
	}

	private void release() {
		egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
		egl.eglDestroySurface(display, surface);
		egl.eglDestroyContext(display, context);
		egl.eglTerminate(display);
		surface = null;
		context = null;
	}
}
