/*
 * Builds a 64 by 128 vertex grid over the model image, with heights sampled from model_map, plus a
 * face sub-grid and a triangle-strip index list. Each frame, draw clears the offsets array, adds
 * displacements from held and settling ripples, runs the cloth and displacement passes over it and
 * copies the result into the vertex buffer. It then draws the whole grid as one strip and draws
 * the face region twice, cross-fading two face textures chosen by morph, with the necklace on top.
 * setup has to load every texture on the GL thread before the first draw.
 */
package pl.telneren.MagicMistress;

import android.graphics.Bitmap;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

final class ModelLayer extends SpriteLayer
{
  /**
   * Mood value. onTouch raises it toward about 3 or lowers it toward about -1, and draw pulls it
   * back toward zero each frame.
   */
  float morph = 0.5F;
  /**
   * 8192 = 64·128 heights in 0..1, one per grid vertex, with row 0 taken from the bottom of
   * model_map.
   */
  float[] heights;
  private NecklaceStrand necklace;
  FloatBuffer vertices;
  float[] offsets;
  FloatBuffer zeroBuffer;
  FloatBuffer texCoords;
  private int rowStart;
  private int gridWidth;
  private int gridHeight;
  ShortBuffer quadIndices;
  FloatBuffer faceTexCoords;
  ShortBuffer stripIndices;
  int texBad;
  int texIdle;
  int texOk1;
  int texOk2;
  int texOk3;

  ModelLayer(SceneRenderer renderer)
  {
    super(renderer, (byte)0);
    this.resId = R.drawable.model;
    this.offsetX = 0.5F;
    Bitmap map = renderer.loadBitmap(R.drawable.model_map);
    this.heights = new float[8192];
    float stepX = map.getWidth() / 64.0F;
    float stepY = map.getHeight() / 128.0F;
    this.scaleX = 0.54678005F;
    this.necklace = new NecklaceStrand(this);
    int heightIndex = 0;
    for (int row = 0; row < 128; row++)
    {
      for (int col = 0; col < 64; col++)
      {
        // Only the low byte of the ARGB pixel (blue) is used, scaled to 0..1. The 127 - row term
        // flips the image, so grid row 0 samples the bottom.
        this.heights[heightIndex] = ((0xFF & map.getPixel((int)(stepX * col), (int)(stepY * (127 - row)))) / 255.0F);
        heightIndex++;
      }
    }
    this.vertices = ByteBuffer.allocateDirect(65536).order(ByteOrder.nativeOrder()).asFloatBuffer();
    this.offsets = new float[16384];
    this.zeroBuffer = ByteBuffer.allocateDirect(65536).order(ByteOrder.nativeOrder()).asFloatBuffer();
    for (int n = 0; n < this.zeroBuffer.limit(); n++)
      this.zeroBuffer.put(n, 0.0F);
    this.texCoords = ByteBuffer.allocateDirect(65536).order(ByteOrder.nativeOrder()).asFloatBuffer();
    int vertexIndex = 0;
    for (int row = 0; row < 128; row++)
    {
      int col = 0;
      while (col < 64)
      {
        // 0.031746034 is 2/63 and 0.015748031 is 2/127, so x and y each span -1..1 before x is
        // scaled by scaleX. t is flipped so the top row gets t 0.
        float x = -1.0F + 0.031746034F * col;
        float y = -1.0F + 0.015748031F * row;
        this.vertices.put(vertexIndex, 0.54678005F * x);
        this.texCoords.put(vertexIndex, 0.5F + 0.5F * x);
        vertexIndex++;
        this.vertices.put(vertexIndex, y);
        this.texCoords.put(vertexIndex, 0.5F - 0.5F * y);
        vertexIndex++;
        col++;
      }
    }
    // The bounds come out as columns 13..30 and rows 91..110, giving a face region 17 cells wide
    // and 19 cells high.
    int firstCol = (int)Math.ceil(12.879999160766602);
    int lastCol = (int)Math.floor(30.799999237060547);
    this.rowStart = (int)Math.ceil(90.736328125);
    int lastRow = (int)Math.floor(110.48845672607422);
    Log.i("ModelWallpaper", "" + firstCol);
    Log.i("ModelWallpaper", "" + lastCol);
    Log.i("ModelWallpaper", "" + this.rowStart);
    Log.i("ModelWallpaper", "" + lastRow);
    this.gridWidth = (lastCol - firstCol);
    this.gridHeight = (lastRow - this.rowStart);
    // Six shorts per cell, 1938 in all. faceTexCoords keeps the full grid's row·64 + col layout
    // for 20 rows.
    this.quadIndices = ByteBuffer.allocateDirect(2 * (2 * (3 * (this.gridWidth * this.gridHeight)))).order(ByteOrder.nativeOrder()).asShortBuffer();
    this.faceTexCoords = ByteBuffer.allocateDirect(4 * (2 * (64 * (1 + this.gridHeight)))).order(ByteOrder.nativeOrder()).asFloatBuffer();
    int quadIndex = 0;
    for (int row = 0; row < lastRow - this.rowStart; row++)
      for (int col = firstCol; col < lastCol; col++)
      {
        // Indices count rows from rowStart, since draw starts the vertex pointer at that row. Both
        // triangles of a cell wind clockwise, the front face set in onSurfaceCreated, so culling
        // keeps them.
        this.quadIndices.put(quadIndex, (short)(col + row * 64));
        quadIndex++;
        this.quadIndices.put(quadIndex, (short)(col + 1 + (row + 1) * 64));
        quadIndex++;
        this.quadIndices.put(quadIndex, (short)(col + 1 + row * 64));
        quadIndex++;
        this.quadIndices.put(quadIndex, (short)(col + 1 + (row + 1) * 64));
        quadIndex++;
        this.quadIndices.put(quadIndex, (short)(col + row * 64));
        quadIndex++;
        this.quadIndices.put(quadIndex, (short)(col + (row + 1) * 64));
        quadIndex++;
      }
    float faceS = -(0.20444444F - firstCol / 63.0F) / 0.28444445F;
    float faceT = -(0.7144593F - this.rowStart / 127.0F) / 0.15552855F + 0.01F;
    for (int row = this.rowStart; row <= lastRow; row++)
    {
      // Rows are written in reverse: grid row lastRow goes to slot 0 and rowStart to slot 19.
      // Since draw pairs slot k with mesh row rowStart + k, t grows downward; the bottom face row
      // gets faceT + 19·0.0506.
      int faceIndex = (64 * (lastRow - row) + firstCol) * 2;
      for (int col = firstCol; col <= lastCol; col++)
      {
        this.faceTexCoords.put(faceIndex, faceS + 0.05580357F * (col - firstCol));
        faceIndex++;
        this.faceTexCoords.put(faceIndex, faceT + 0.050627466F * (row - this.rowStart));
        faceIndex++;
      }
    }
    // 32260 bytes are 16130 shorts. That is a starting 0 plus 127 per band (one joining index and
    // 63 pairs) over 127 bands, the same count draw passes.
    this.stripIndices = ByteBuffer.allocateDirect(32260).order(ByteOrder.nativeOrder()).asShortBuffer();
    this.stripIndices.put(0, (short)0);
    int stripIndex = 1;
    for (int row = 0; row < 127; row++)
    {
      this.stripIndices.put(stripIndex, (short)(64 * (1 + row)));
      stripIndex++;
      for (int col = 1; col < 64; col++)
      {
        this.stripIndices.put(stripIndex, (short)(col + row * 64));
        stripIndex++;
        this.stripIndices.put(stripIndex, (short)(col + 64 * (row + 1)));
        stripIndex++;
      }
      // Advances to the next band, so each pass lays one rightward and one leftward band. When row
      // reaches 127, all 127 bands are laid and the constructor returns.
      row++;
      if (row == 127)
        return;
      this.stripIndices.put(stripIndex, (short)(63 + 64 * (1 + row)));
      stripIndex++;
      for (int col = 62; col >= 0; col--)
      {
        this.stripIndices.put(stripIndex, (short)(col + row * 64));
        stripIndex++;
        this.stripIndices.put(stripIndex, (short)(col + 64 * (row + 1)));
        stripIndex++;
      }
    }
  }

  @Override
  public final void draw(GL10 gl)
  {
    // Both tests run in the same frame, so from 0.5 morph falls 0.42, 0.34 … 0.02. After that,
    // each frame lowers it below zero and raises it straight back. A value in -0.08..0 is lifted
    // once into that resting band.
    if (this.morph > 0.0F)
      this.morph += -0.08F;
    if (this.morph < 0.0F)
      this.morph += 0.08F;
    Arrays.fill(this.offsets, 0.0F);
    // Held ripples add their pull under the touches lock; one whose window lies off the grid is
    // dropped.
    synchronized (this.renderer.touches)
    {
      Iterator<Map.Entry<Integer, Ripple>> held = this.renderer.touches.entrySet().iterator();
      while (held.hasNext())
      {
        Ripple ripple = held.next().getValue();
        if (!ripple.accumulate(this.offsets, this.scaleX))
          held.remove();
      }
    }
    // Released ripples take one spring step first; one that has come to rest is removed without
    // adding anything.
    synchronized (this.renderer.pendingRipples)
    {
      Iterator<Ripple> pending = this.renderer.pendingRipples.iterator();
      while (pending.hasNext())
      {
        Ripple ripple = pending.next();
        if (!ripple.step())
          pending.remove();
        else
          ripple.accumulate(this.offsets, this.scaleX);
      }
    }
    // The cloth and displacement passes work on offsets, and the result then replaces the whole
    // vertex buffer.
    this.renderer.cloth.deform(this.offsets, this.scaleX);
    this.renderer.displacement.deform(this.offsets);
    this.vertices.rewind();
    this.vertices.put(this.offsets);
    gl.glMatrixMode(GL10.GL_MODELVIEW);
    gl.glLoadIdentity();
    gl.glTranslatef(-this.offsetX * this.renderer.offset, 0.0F, 0.0F);
    gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
    gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    gl.glEnable(GL10.GL_TEXTURE_2D);
    gl.glActiveTexture(GL10.GL_TEXTURE0);
    gl.glBindTexture(GL10.GL_TEXTURE_2D, this.textureId);
    gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
    gl.glVertexPointer(2, GL10.GL_FLOAT, 8, this.vertices.position(0));
    gl.glTexCoordPointer(2, GL10.GL_FLOAT, 8, this.texCoords.position(0));
    gl.glDrawElements(GL10.GL_TRIANGLE_STRIP, 16130, GL10.GL_UNSIGNED_SHORT, this.stripIndices.position(0));
    // Pick the two face textures to cross-fade between for the current mood.
    int fromTexture;
    int toTexture;
    float fade;
    // Below 0, morph blends bad into idle; from 0 to 1, idle into ok1; from 1 to 2, ok1 into ok2;
    // from 2 up, ok2 into ok3. For example, 1.3 draws ok1 then ok2 at fade 0.3.
    if (this.morph < 0.0F)
    {
      fromTexture = this.texBad;
      toTexture = this.texIdle;
      fade = this.morph + 1.0F;
    }
    else if (this.morph < 1.0F)
    {
      fromTexture = this.texIdle;
      toTexture = this.texOk1;
      fade = this.morph;
    }
    else if (this.morph < 2.0F)
    {
      fromTexture = this.texOk1;
      toTexture = this.texOk2;
      fade = this.morph - 1.0F;
    }
    else
    {
      fromTexture = this.texOk2;
      toTexture = this.texOk3;
      fade = this.morph - 2.0F;
    }
    gl.glBindTexture(GL10.GL_TEXTURE_2D, fromTexture);
    gl.glColor4f(0.0F, 0.0F, 0.0F, 1.0F);
    // 64·2·rowStart floats skips to the first vertex of row rowStart (float 11648 for row 91),
    // which is where the quad indices count from.
    gl.glVertexPointer(2, GL10.GL_FLOAT, 8, this.vertices.position(64 * (2 * this.rowStart)));
    gl.glTexCoordPointer(2, GL10.GL_FLOAT, 8, this.faceTexCoords.position(0));
    gl.glDrawElements(GL10.GL_TRIANGLES, 2 * (this.gridWidth * this.gridHeight * 3), GL10.GL_UNSIGNED_SHORT, this.quadIndices.position(0));
    // The second pass blends by the source alpha, which modulate mode takes from the colour's fade
    // (replace would take the texture's own); the original function and mode are restored
    // afterwards for the other layers.
    gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
    gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
    gl.glBindTexture(GL10.GL_TEXTURE_2D, toTexture);
    gl.glColor4f(1.0F, 1.0F, 1.0F, fade);
    gl.glVertexPointer(2, GL10.GL_FLOAT, 8, this.vertices.position(64 * (2 * this.rowStart)));
    gl.glTexCoordPointer(2, GL10.GL_FLOAT, 8, this.faceTexCoords.position(0));
    gl.glDrawElements(GL10.GL_TRIANGLES, 2 * (this.gridWidth * this.gridHeight * 3), GL10.GL_UNSIGNED_SHORT, this.quadIndices.position(0));
    gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
    gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
    this.necklace.draw(gl);
  }

  @Override
  public final void setup(GL10 gl, EGLConfig config)
  {
    // The base call loads the body texture from resId, and the five face textures and the
    // necklace's follow. All of this needs the GL context current, as it is in onSurfaceCreated.
    super.setup(gl, config);
    this.texBad = loadTexture(gl, R.drawable.face_bad);
    this.texIdle = loadTexture(gl, R.drawable.face_idle);
    this.texOk1 = loadTexture(gl, R.drawable.face_ok1);
    this.texOk2 = loadTexture(gl, R.drawable.face_ok2);
    this.texOk3 = loadTexture(gl, R.drawable.face_ok3);
    this.necklace.loadTexture(gl);
  }
}
