package pl.telneren.MagicMistress;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * A textured quad from the renderer's shared fixed-point buffer. It is scaled by scaleX and
 * shifted by -offsetX·offset for parallax. resId must be set before setup.
 */
class SpriteLayer
{
  protected int textureId = 0;
  final SceneRenderer renderer;
  protected int resId = 0;
  public float scaleX = 1.0F;
  protected float offsetX = 0.0F;

  private SpriteLayer(SceneRenderer renderer)
  {
    this.renderer = renderer;
  }

  SpriteLayer(SceneRenderer renderer, byte marker)
  {
    this(renderer);
  }

  protected final int loadTexture(GL10 paramGL10, int paramInt)
  {
    int[] arrayOfInt = new int[1];
    paramGL10.glGenTextures(1, arrayOfInt, 0);
    int i = arrayOfInt[0];
    paramGL10.glBindTexture(GL10.GL_TEXTURE_2D, i);
    // Linear filtering, clamped at the edges so border texels never wrap to the opposite side.
    paramGL10.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
    paramGL10.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
    paramGL10.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
    paramGL10.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
    InputStream localInputStream = this.renderer.wallpaper.wallpaper.getResources().openRawResource(paramInt);
    Bitmap localBitmap;
    try
    {
      localBitmap = BitmapFactory.decodeStream(localInputStream);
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
    GLUtils.texImage2D(3553, 0, localBitmap, 0);
    // The pixels now live in the bound GL texture, so the bitmap can be freed.
    localBitmap.recycle();
    return i;
  }

  public void draw(GL10 paramGL10)
  {
    paramGL10.glMatrixMode(GL10.GL_MODELVIEW);
    paramGL10.glLoadIdentity();
    paramGL10.glTranslatef(-this.offsetX * this.renderer.offset, 0.0F, 0.0F);
    paramGL10.glScalef(this.scaleX, 1.0F, 0.0F);
    paramGL10.glEnableClientState(GL10.GL_VERTEX_ARRAY);
    paramGL10.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    paramGL10.glEnable(GL10.GL_TEXTURE_2D);
    paramGL10.glActiveTexture(GL10.GL_TEXTURE0);
    paramGL10.glBindTexture(GL10.GL_TEXTURE_2D, this.textureId);
    // The stride is 16 bytes, four fixed values per vertex, and position(2) selects s,t. Both
    // pointers read the shared buffer's position at call time. limit/4 = 6 vertices.
    paramGL10.glVertexPointer(2, GL10.GL_FIXED, 16, this.renderer.indexBuffer.position(0));
    paramGL10.glTexCoordPointer(2, GL10.GL_FIXED, 16, this.renderer.indexBuffer.position(2));
    paramGL10.glDrawArrays(GL10.GL_TRIANGLES, 0, this.renderer.indexBuffer.limit() / 4);
  }

  public void setup(GL10 paramGL10, EGLConfig paramEGLConfig)
  {
    this.textureId = loadTexture(paramGL10, this.resId);
  }
}
