package pl.telneren.MagicMistress;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renders the background layer and then the model. touches maps a pointer id to its held Ripple;
 * pendingRipples holds released ripples that are springing back. Code that needs both takes
 * touches first and pendingRipples second.
 */
final class SceneRenderer
  implements GLSurfaceView.Renderer
{
  private final int quality = 4;
  Map<Integer, Ripple> touches = new HashMap<Integer, Ripple>(10);
  List<Ripple> pendingRipples = new ArrayList<Ripple>(10);
  Random random = new Random();
  ModelLayer model;
  BackgroundLayer background;
  public float offset = 0.0F;
  ClothSimulation waves;
  final int timeLimit = 45000000;
  final int minPending = 2;
  long frameTime = 0L;
  final Handler handler = new Handler();
  private final float maxShift = 0.3F;
  Runnable displaceTask = new DisplaceTask(this);
  MeshDeformer displacement;
  final IntBuffer indexBuffer;
  final WallpaperEngine wallpaper;

  public SceneRenderer(WallpaperEngine paramWallpaperEngine)
  {
    this.wallpaper = paramWallpaperEngine;
    // The layers load resources through the engine, so it has to be set first.
    this.model = new ModelLayer(this);
    this.background = new BackgroundLayer(this);
    this.waves = new ClothSimulation(this, this.model.heights);
    // Two triangles covering [-1,1]² in 16.16 fixed point (65536 = 1.0). Each vertex is x,y,s,t,
    // so 6 vertices × 4 = 24 ints; entries left unset stay 0. Vertex 0 is (-1,-1) with tex (0,1),
    // so the bitmap's top row lands at y = 1.
    int[] arrayOfInt = new int[24];
    arrayOfInt[0] = -65536;
    arrayOfInt[1] = -65536;

    arrayOfInt[3] = 65536;
    arrayOfInt[4] = -65536;

    arrayOfInt[5] = 65536;

    arrayOfInt[8] = 65536;
    arrayOfInt[9] = -65536;

    arrayOfInt[10] = 65536;

    arrayOfInt[11] = 65536;

    arrayOfInt[12] = 65536;
    arrayOfInt[13] = -65536;

    arrayOfInt[14] = 65536;

    arrayOfInt[15] = 65536;

    arrayOfInt[16] = -65536;
    arrayOfInt[17] = 65536;

    arrayOfInt[20] = 65536;
    arrayOfInt[21] = 65536;

    arrayOfInt[22] = 65536;
    // GL reads this from native code, so the buffer must be direct and in native order; the size
    // is 4 bytes per int.
    this.indexBuffer = ByteBuffer.allocateDirect(4 * arrayOfInt.length).order(ByteOrder.nativeOrder()).asIntBuffer();
    this.indexBuffer.put(arrayOfInt);
    this.indexBuffer.position(0);
    // The first kick comes within 100 ms. The task runs later on this thread's looper, so
    // displacement is assigned before it first runs.
    this.handler.postDelayed(this.displaceTask, this.random.nextInt(100));
    this.displacement = new MeshDeformer(this, loadBitmap(R.drawable.displace1), paramWallpaperEngine.filterCoefficients);
  }

  // Raises |value| to the given power while keeping the sign of value.
  static float signedPow(float paramFloat1, float paramFloat2)
  {
    return Math.signum(paramFloat1) * (float)Math.pow(Math.abs(paramFloat1), paramFloat2);
  }

  // Holds paramFloat1 within -paramFloat2 .. paramFloat2.
  static float clamp(float paramFloat1, float paramFloat2)
  {
    return Math.max(-paramFloat2, Math.min(paramFloat2, paramFloat1));
  }

  // The inverse of ModelLayer's grid layout x = aspect·(2u - 1): gives u in 0..1 across the columns.
  final float transformX(float paramFloat1, float paramFloat2)
  {
    return 0.5F * (1.0F + paramFloat1 / paramFloat2);
  }

  // The inverse of y = 2v - 1: gives v in 0..1 up the rows.
  final float transformY(float paramFloat)
  {
    return 0.5F * (1.0F + paramFloat);
  }

  final Bitmap loadBitmap(int paramInt)
  {
    InputStream localInputStream = this.wallpaper.wallpaper.getResources().openRawResource(paramInt);
    try
    {
      // BitmapFactory returns null when the resource cannot be decoded.
      return BitmapFactory.decodeStream(localInputStream);
    }
    finally
    {
      try
      {
        localInputStream.close();
      }
      catch (IOException localIOException)
      {
        // A failed close does not affect the decoded bitmap.
      }
    }
  }

  /**
   * Every held ripple is handed to pendingRipples so it springs back instead of vanishing.
   */
  public final void releaseAll()
  {
    synchronized (this.touches)
    {
      for (Map.Entry<Integer, Ripple> localEntry : this.touches.entrySet())
        localEntry.getValue().requeue();
      this.touches.clear();
    }
  }

  /**
   * A pointer id with no ripple is ignored.
   */
  public final void releaseTouch(int paramInt)
  {
    synchronized (this.touches)
    {
      Ripple localRipple = this.touches.remove(Integer.valueOf(paramInt));
      if (localRipple != null)
        localRipple.requeue();
    }
  }

  public final void onTouch(int paramInt, float paramFloat1, float paramFloat2)
  {
    // Maps pixels to GL space, with y up in [-1,1] and x scaled by width/height to match glOrthof.
    // For example, at 480×800 a touch at x = 480 gives x = 0.6.
    float f1 = 1.0F - 2.0F * (paramFloat2 / this.wallpaper.height);
    float f2 = (2.0F * (paramFloat1 / this.wallpaper.width) - 1.0F) * ((float)this.wallpaper.width / this.wallpaper.height);
    // The model is drawn shifted by -offsetX*offset, so the shift is added back here to land in
    // model coordinates.
    float f3 = f2 + this.model.offsetX * this.offset;
    synchronized (this.touches)
    {
      Ripple localRipple = this.touches.get(paramInt);
      if (localRipple == null)
      {
        // A new ripple is made only if the last frame took at most 45 ms, or fewer than 2 ripples
        // are live. Otherwise the touch is dropped and later moves try again.
        if ((this.frameTime <= this.timeLimit) || (this.minPending > this.touches.size() + this.pendingRipples.size()))
        {
          this.touches.put(paramInt, new Ripple(this, f3, f1));
        }
      }
      else if (!localRipple.moveTo(f3, f1, this.pendingRipples))
      {
        localRipple.requeue();
        this.touches.remove(paramInt);
      }
      else if ((localRipple.posY >= -0.1F) && (localRipple.posY <= 0.3D) && (localRipple.posX >= -0.4F) && (localRipple.posX <= 0.2F))
      {
        if (this.model.morph < 1.0F)
          this.model.morph = (this.model.morph + 0.1F);
        else if (this.model.morph < 2.0F)
          this.model.morph = (this.model.morph + 0.06F);
        else if (this.model.morph < 3.0F)
          this.model.morph = (this.model.morph + 0.04F);
      }
      else if ((localRipple.posY >= 0.45F) && (localRipple.posY <= 0.75D) && (localRipple.posX >= -0.3F) && (localRipple.posX <= 0.0F) && (this.model.morph > -1.0F))
      {
        this.model.morph = (this.model.morph - 0.1F);
      }
    }
  }

  @Override
  public final void onDrawFrame(GL10 paramGL10)
  {
    // In mode 0 nothing is drawn; the engine's frameTask is posted instead.
    if (Wallpaper.mode == 0)
    {
      this.handler.post(this.wallpaper.frameTask);
      return;
    }
    long l = System.nanoTime();
    this.background.draw(paramGL10);
    // Blending is on only around the model, so the background is drawn opaque on every frame after
    // the first.
    paramGL10.glEnable(GL10.GL_BLEND);
    this.model.draw(paramGL10);
    paramGL10.glDisable(GL10.GL_BLEND);
    // This is the time to issue this frame's calls, in ns; onTouch and Ripple.moveTo compare it
    // with 45,000,000.
    this.frameTime = (System.nanoTime() - l);
  }

  @Override
  public final void onSurfaceChanged(GL10 paramGL10, int paramInt1, int paramInt2)
  {
    paramGL10.glViewport(0, 0, paramInt1, paramInt2);
    // The aspect ratio sets the x range, so one unit is the same length on both axes; at 480×800,
    // x spans ±0.6.
    float f = (float)paramInt1 / paramInt2;
    paramGL10.glMatrixMode(GL10.GL_PROJECTION);
    paramGL10.glLoadIdentity();
    paramGL10.glOrthof(-f, f, -1.0F, 1.0F, -1.0F, 1.0F);
  }

  @Override
  public final void onSurfaceCreated(GL10 paramGL10, EGLConfig paramEGLConfig)
  {
    paramGL10.glEnable(GL10.GL_DITHER);
    paramGL10.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
    paramGL10.glEnable(GL10.GL_TEXTURE_2D);
    paramGL10.glEnable(GL10.GL_BLEND);
    // ModelLayer.draw changes the blend function and restores this one afterwards.
    paramGL10.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
    paramGL10.glClearColor(1.0F, 1.0F, 1.0F, 1.0F);
    // With culling on, any new geometry must keep the winding the existing meshes use or it
    // disappears.
    paramGL10.glEnable(GL10.GL_CULL_FACE);
    paramGL10.glFrontFace(GL10.GL_CW);
    paramGL10.glShadeModel(GL10.GL_SMOOTH);
    // Depth testing is off, so draw order alone decides what ends up on top.
    paramGL10.glDisable(GL10.GL_DEPTH_TEST);
    // Texture ids belong to the GL context, which is new on each call here, so textures are
    // reloaded every time.
    this.background.setup(paramGL10, paramEGLConfig);
    this.model.setup(paramGL10, paramEGLConfig);
  }
}
