/*
 * Renderer tying the scene together: it owns the background and model layers, the cloth
 * simulation, the mesh deformer and the touch ripples. Touch calls create, drag and release
 * ripples under the touches lock, and released ripples move to pendingRipples to spring back.
 * onDrawFrame draws the background, then the model with blending, and stores the frame's duration.
 * onTouch and Ripple.moveTo use that duration to refuse new grabs when frames run long. A Handler
 * on the constructing thread repeatedly runs the displacement task.
 */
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

final class SceneRenderer
  implements GLSurfaceView.Renderer
{
  private final int quality = 4;
  /**
   * Maps pointer id to held ripple; guarded by locking the map itself.
   */
  Map<Integer, Ripple> touches = new HashMap<Integer, Ripple>(10);
  List<Ripple> pendingRipples = new ArrayList<Ripple>(10);
  Random random = new Random();
  ModelLayer model;
  BackgroundLayer background;
  public float offset = 0.0F;
  ClothSimulation cloth;
  /**
   * 45 ms in nanoseconds, compared with frameTime.
   */
  final int timeLimit = 45000000;
  final int minPending = 2;
  long frameTime = 0L;
  final Handler handler = new Handler();
  private final float maxShift = 0.3F;
  Runnable displaceTask = new DisplaceTask(this);
  MeshDeformer displacement;
  /**
   * Six vertices of four GL_FIXED values (x, y, s, t), with 65536 as 1.0. They form two triangles
   * over -1..1, with t 1 at the bottom edge.
   */
  final IntBuffer quadBuffer;
  final WallpaperEngine engine;

  public SceneRenderer(WallpaperEngine engine)
  {
    this.engine = engine;
    // The layers load resources through the engine, so it has to be set first.
    this.model = new ModelLayer(this);
    this.background = new BackgroundLayer(this);
    this.cloth = new ClothSimulation(this, this.model.heights);
    int[] quad = new int[24];
    quad[0] = -65536;
    quad[1] = -65536;

    quad[3] = 65536;
    quad[4] = -65536;

    quad[5] = 65536;

    quad[8] = 65536;
    quad[9] = -65536;

    quad[10] = 65536;

    quad[11] = 65536;

    quad[12] = 65536;
    quad[13] = -65536;

    quad[14] = 65536;

    quad[15] = 65536;

    quad[16] = -65536;
    quad[17] = 65536;

    quad[20] = 65536;
    quad[21] = 65536;

    quad[22] = 65536;
    this.quadBuffer = ByteBuffer.allocateDirect(4 * quad.length).order(ByteOrder.nativeOrder()).asIntBuffer();
    this.quadBuffer.put(quad);
    this.quadBuffer.position(0);
    // Handler() is bound to this thread's looper, so the task runs no sooner than this constructor
    // returns, after displacement is set below.
    this.handler.postDelayed(this.displaceTask, this.random.nextInt(100));
    this.displacement = new MeshDeformer(this, loadBitmap(R.drawable.displace1), engine.filterCoefficients);
  }

  // Raises |value| to the given power while keeping the sign of value.
  static float signedPow(float value, float exponent)
  {
    return Math.signum(value) * (float)Math.pow(Math.abs(value), exponent);
  }

  // Holds value within -limit .. limit.
  static float clamp(float value, float limit)
  {
    return Math.max(-limit, Math.min(limit, value));
  }

  // The inverse of ModelLayer's grid layout x = aspect·(2u - 1): gives u in 0..1 across the columns.
  final float transformX(float x, float scale)
  {
    return 0.5F * (1.0F + x / scale);
  }

  // The inverse of y = 2v - 1: gives v in 0..1 up the rows.
  final float transformY(float y)
  {
    return 0.5F * (1.0F + y);
  }

  final Bitmap loadBitmap(int resourceId)
  {
    InputStream stream = this.engine.wallpaper.getResources().openRawResource(resourceId);
    try
    {
      // decodeStream returns null for undecodable data; the stream is closed either way.
      return BitmapFactory.decodeStream(stream);
    }
    finally
    {
      try
      {
        stream.close();
      }
      catch (IOException e)
      {
        // A failed close does not affect the decoded bitmap.
      }
    }
  }

  public final void releaseAll()
  {
    synchronized (this.touches)
    {
      // Every held ripple is moved to pendingRipples to spring back before the map is cleared.
      for (Map.Entry<Integer, Ripple> entry : this.touches.entrySet())
        entry.getValue().requeue();
      this.touches.clear();
    }
  }

  public final void releaseTouch(int pointerId)
  {
    synchronized (this.touches)
    {
      Ripple ripple = this.touches.remove(Integer.valueOf(pointerId));
      if (ripple != null)
        ripple.requeue();
    }
  }

  public final void onTouch(int pointerId, float x, float y)
  {
    // Converts pixels to GL space: y flips and x scales by aspect to match the ortho box from
    // onSurfaceChanged. On a 1080 by 1920 screen, touch (1080, 960) gives (0.5625, 0). The scroll
    // shift is then undone to reach model space.
    float glY = 1.0F - 2.0F * (y / this.engine.height);
    float glX = (2.0F * (x / this.engine.width) - 1.0F) * ((float)this.engine.width / this.engine.height);
    float modelX = glX + this.model.offsetX * this.offset;
    synchronized (this.touches)
    {
      Ripple ripple = this.touches.get(pointerId);
      if (ripple == null)
      {
        // A new grab is refused only when the last frame took over 45 ms and at least two ripples
        // are live.
        if ((this.frameTime <= this.timeLimit) || (this.minPending > this.touches.size() + this.pendingRipples.size()))
        {
          this.touches.put(pointerId, new Ripple(this, modelX, glY));
        }
      }
      else if (!ripple.moveTo(modelX, glY, this.pendingRipples))
      {
        ripple.requeue();
        this.touches.remove(pointerId);
      }
      else if ((ripple.posY >= -0.1F) && (ripple.posY <= 0.3D) && (ripple.posX >= -0.4F) && (ripple.posX <= 0.2F))
      {
        if (this.model.morph < 1.0F)
          this.model.morph = (this.model.morph + 0.1F);
        else if (this.model.morph < 2.0F)
          this.model.morph = (this.model.morph + 0.06F);
        else if (this.model.morph < 3.0F)
          this.model.morph = (this.model.morph + 0.04F);
      }
      else if ((ripple.posY >= 0.45F) && (ripple.posY <= 0.75D) && (ripple.posX >= -0.3F) && (ripple.posX <= 0.0F) && (this.model.morph > -1.0F))
      {
        this.model.morph = (this.model.morph - 0.1F);
      }
    }
  }

  @Override
  public final void onDrawFrame(GL10 gl)
  {
    // In mode 0 nothing is drawn; the engine's frameTask is posted instead.
    if (Wallpaper.mode == 0)
    {
      this.handler.post(this.engine.frameTask);
      return;
    }
    long start = System.nanoTime();
    this.background.draw(gl);
    gl.glEnable(GL10.GL_BLEND);
    this.model.draw(gl);
    // Blending is turned off after the model, so from the second frame on the background draws
    // unblended.
    gl.glDisable(GL10.GL_BLEND);
    this.frameTime = (System.nanoTime() - start);
  }

  @Override
  public final void onSurfaceChanged(GL10 gl, int width, int height)
  {
    gl.glViewport(0, 0, width, height);
    float aspect = (float)width / height;
    gl.glMatrixMode(GL10.GL_PROJECTION);
    gl.glLoadIdentity();
    gl.glOrthof(-aspect, aspect, -1.0F, 1.0F, -1.0F, 1.0F);
  }

  @Override
  public final void onSurfaceCreated(GL10 gl, EGLConfig config)
  {
    gl.glEnable(GL10.GL_DITHER);
    gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
    gl.glEnable(GL10.GL_TEXTURE_2D);
    gl.glEnable(GL10.GL_BLEND);
    gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
    gl.glClearColor(1.0F, 1.0F, 1.0F, 1.0F);
    gl.glEnable(GL10.GL_CULL_FACE);
    // With culling on and clockwise front faces, meshes must wind clockwise on screen to show.
    gl.glFrontFace(GL10.GL_CW);
    gl.glShadeModel(GL10.GL_SMOOTH);
    gl.glDisable(GL10.GL_DEPTH_TEST);
    // Layers load their textures here, where the GL context is current.
    this.background.setup(gl, config);
    this.model.setup(gl, config);
  }
}
