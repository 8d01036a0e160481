/*
 * Base layer that draws one textured quad from the renderer's shared quadBuffer, stretched by
 * scaleX and shifted by -offsetX times the scroll offset. Subclasses set resId, scaleX and offsetX
 * in their constructors, and setup must load the texture on the GL thread before draw.
 */
package pl.telneren.MagicMistress;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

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

  /**
   * The marker byte is ignored.
   */
  SpriteLayer(SceneRenderer renderer, byte marker)
  {
    this(renderer);
  }

  protected final int loadTexture(GL10 gl, int resourceId)
  {
    int[] names = new int[1];
    gl.glGenTextures(1, names, 0);
    int texture = names[0];
    // Uses linear filtering with edge clamping; the new texture is left bound when this returns.
    gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
    gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
    gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
    gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
    gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
    Bitmap bitmap = this.renderer.loadBitmap(resourceId);
    GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
    // GL keeps its own copy after the upload, so the bitmap is recycled.
    bitmap.recycle();
    return texture;
  }

  public void draw(GL10 gl)
  {
    gl.glMatrixMode(GL10.GL_MODELVIEW);
    gl.glLoadIdentity();
    gl.glTranslatef(-this.offsetX * this.renderer.offset, 0.0F, 0.0F);
    gl.glScalef(this.scaleX, 1.0F, 0.0F);
    gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
    gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    gl.glEnable(GL10.GL_TEXTURE_2D);
    gl.glActiveTexture(GL10.GL_TEXTURE0);
    gl.glBindTexture(GL10.GL_TEXTURE_2D, this.textureId);
    // A 16-byte stride steps over each x, y, s, t group, and position 2 starts the texture pointer
    // at s. limit/4 gives 6 vertices.
    gl.glVertexPointer(2, GL10.GL_FIXED, 16, this.renderer.quadBuffer.position(0));
    gl.glTexCoordPointer(2, GL10.GL_FIXED, 16, this.renderer.quadBuffer.position(2));
    gl.glDrawArrays(GL10.GL_TRIANGLES, 0, this.renderer.quadBuffer.limit() / 4);
  }

  public void setup(GL10 gl, EGLConfig config)
  {
    this.textureId = loadTexture(gl, this.resId);
  }
}
