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

/**
 * A 64×128 deformable grid. heights comes from the low byte of model_map, with rows flipped so row
 * 0 is the bitmap's bottom. The face is a sub-rectangle drawn over it with cross-faded textures.
 */
final class ModelLayer extends SpriteLayer
{
  final SceneRenderer renderer3;
  float morph = 0.5F;
  float[] heights;
  private NecklaceStrand blinker;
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
    this.renderer3 = renderer;
    this.resId = R.drawable.model;
    this.offsetX = 0.5F;
    Bitmap localBitmap = renderer.loadBitmap(R.drawable.model_map);
    this.heights = new float[8192];
    float f1 = localBitmap.getWidth() / 64.0F;
    float f2 = localBitmap.getHeight() / 128.0F;
    this.scaleX = 0.54678005F;
    this.blinker = new NecklaceStrand(this);
    int j = 0;
    for (int k = 0; k < 128; k++)
    {
      for (int m = 0; m < 64; m++)
      {
        this.heights[j] = ((0xFF & localBitmap.getPixel((int)(f1 * m), (int)(f2 * (127 - k)))) / 255.0F);
        j++;
      }
    }
    // 65536 bytes = 16384 floats = 8192 vertices × (x,y); offsets uses the same layout.
    this.vertices = ByteBuffer.allocateDirect(65536).order(ByteOrder.nativeOrder()).asFloatBuffer();
    this.offsets = new float[16384];
    this.zeroBuffer = ByteBuffer.allocateDirect(65536).order(ByteOrder.nativeOrder()).asFloatBuffer();
    for (int n = 0; n < this.zeroBuffer.limit(); n++)
      this.zeroBuffer.put(n, 0.0F);
    this.texCoords = ByteBuffer.allocateDirect(65536).order(ByteOrder.nativeOrder()).asFloatBuffer();
    int i = 0;
    for (int i2 = 0; i2 < 128; i2++)
    {
      int i3 = 0;
      while (i3 < 64)
      {
        // 2/63 and 2/127 spread 64 columns and 128 rows over [-1,1]. The texture t coordinate is
        // flipped, so y = 1 maps to t = 0.
        float f3 = -1.0F + 0.031746034F * i3;
        float f4 = -1.0F + 0.015748031F * i2;
        this.vertices.put(i, 0.54678005F * f3);
        this.texCoords.put(i, 0.5F + 0.5F * f3);
        i++;
        this.vertices.put(i, f4);
        this.texCoords.put(i, 0.5F - 0.5F * f4);
        i++;
        i3++;
      }
    }
    // These give columns 13..30 and rows 91..110, so gridWidth is 17 and gridHeight is 19.
    int i4 = (int)Math.ceil(12.879999160766602);
    int i5 = (int)Math.floor(30.799999237060547);
    this.rowStart = (int)Math.ceil(90.736328125);
    int i6 = (int)Math.floor(110.48845672607422);
    Log.i("ModelWallpaper", "" + i4);
    Log.i("ModelWallpaper", "" + i5);
    Log.i("ModelWallpaper", "" + this.rowStart);
    Log.i("ModelWallpaper", "" + i6);
    this.gridWidth = (i5 - i4);
    this.gridHeight = (i6 - this.rowStart);
    this.quadIndices = ByteBuffer.allocateDirect(2 * (2 * (3 * (this.gridWidth * this.gridHeight)))).order(ByteOrder.nativeOrder()).asShortBuffer();
    // Rows are a full 64 wide so this lines up with vertices offset to rowStart; there are
    // gridHeight+1 rows.
    this.faceTexCoords = ByteBuffer.allocateDirect(4 * (2 * (64 * (1 + this.gridHeight)))).order(ByteOrder.nativeOrder()).asFloatBuffer();
    int i7 = 0;
    for (int i8 = 0; i8 < i6 - this.rowStart; i8++)
      for (int i9 = i4; i9 < i5; i9++)
      {
        // Indices are relative to row rowStart, because draw starts the vertex pointer there. Each
        // cell gives two triangles.
        this.quadIndices.put(i7, (short)(i9 + i8 * 64));
        i7++;
        this.quadIndices.put(i7, (short)(i9 + 1 + (i8 + 1) * 64));
        i7++;
        this.quadIndices.put(i7, (short)(i9 + 1 + i8 * 64));
        i7++;
        this.quadIndices.put(i7, (short)(i9 + 1 + (i8 + 1) * 64));
        i7++;
        this.quadIndices.put(i7, (short)(i9 + i8 * 64));
        i7++;
        this.quadIndices.put(i7, (short)(i9 + (i8 + 1) * 64));
        i7++;
      }
    float f5 = -(0.20444444F - i4 / 63.0F) / 0.28444445F;
    float f6 = -(0.7144593F - this.rowStart / 127.0F) / 0.15552855F + 0.01F;
    for (int i10 = this.rowStart; i10 <= i6; i10++)
    {
      // Rows are written in reverse, so the lowest mesh row gets the largest t.
      int i11 = (64 * (i6 - i10) + i4) * 2;
      for (int i12 = i4; i12 <= i5; i12++)
      {
        this.faceTexCoords.put(i11, f5 + 0.05580357F * (i12 - i4));
        i11++;
        this.faceTexCoords.put(i11, f6 + 0.050627466F * (i10 - this.rowStart));
        i11++;
      }
    }
    // Rows alternate direction, so one strip covers the grid without restarts. That is 1 + 127·127
    // = 16130 indices, or 32260 bytes.
    this.stripIndices = ByteBuffer.allocateDirect(32260).order(ByteOrder.nativeOrder()).asShortBuffer();
    this.stripIndices.put(0, (short)0);
    int i13 = 1;
    for (int i14 = 0; i14 < 127; i14++)
    {
      this.stripIndices.put(i13, (short)(64 * (1 + i14)));
      i13++;
      for (int i15 = 1; i15 < 64; i15++)
      {
        this.stripIndices.put(i13, (short)(i15 + i14 * 64));
        i13++;
        this.stripIndices.put(i13, (short)(i15 + 64 * (i14 + 1)));
        i13++;
      }
      i14++;
      // This return ends the constructor, so nothing may be placed after this loop.
      if (i14 == 127)
        return;
      this.stripIndices.put(i13, (short)(63 + 64 * (1 + i14)));
      i13++;
      for (int i16 = 62; i16 >= 0; i16--)
      {
        this.stripIndices.put(i13, (short)(i16 + i14 * 64));
        i13++;
        this.stripIndices.put(i13, (short)(i16 + 64 * (i14 + 1)));
        i13++;
      }
    }
  }

  @Override
  public final void draw(GL10 paramGL10)
  {
    // morph is pulled toward 0 by 0.08 per frame.
    if (this.morph > 0.0F)
      this.morph += -0.08F;
    if (this.morph < 0.0F)
      this.morph += 0.08F;
    // Offsets are rebuilt from zero every frame, and each source adds to them.
    Arrays.fill(this.offsets, 0.0F);
    synchronized (this.renderer3.touches)
    {
      Iterator<Map.Entry<Integer, Ripple>> localIterator1 = this.renderer3.touches.entrySet().iterator();
      while (localIterator1.hasNext())
      {
        Ripple localRipple = localIterator1.next().getValue();
        // A held ripple that is wholly off the grid is dropped without being requeued.
        if (!localRipple.accumulate(this.offsets, this.scaleX))
          localIterator1.remove();
      }
    }
    synchronized (this.renderer3.pendingRipples)
    {
      Iterator<Ripple> localIterator2 = this.renderer3.pendingRipples.iterator();
      while (localIterator2.hasNext())
      {
        Ripple localRipple2 = localIterator2.next();
        if (!localRipple2.step())
          localIterator2.remove();
        else
          localRipple2.accumulate(this.offsets, this.scaleX);
      }
    }
    this.renderer3.waves.deform(this.offsets, this.scaleX);
    this.renderer3.displacement.deform(this.offsets);
    this.vertices.rewind();
    // The whole vertex array is replaced by offsets, so offsets must hold final positions by this
    // point.
    this.vertices.put(this.offsets);
    paramGL10.glMatrixMode(GL10.GL_MODELVIEW);
    paramGL10.glLoadIdentity();
    paramGL10.glTranslatef(-this.offsetX * this.renderer3.offset, 0.0F, 0.0F);
    paramGL10.glEnableClientState(GL10.GL_VERTEX_ARRAY);
    paramGL10.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    paramGL10.glEnable(GL10.GL_TEXTURE_2D);
    paramGL10.glActiveTexture(GL10.GL_TEXTURE0);
    paramGL10.glBindTexture(GL10.GL_TEXTURE_2D, this.textureId);
    paramGL10.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
    paramGL10.glVertexPointer(2, GL10.GL_FLOAT, 8, this.vertices.position(0));
    paramGL10.glTexCoordPointer(2, GL10.GL_FLOAT, 8, this.texCoords.position(0));
    // 16130 matches the number of strip indices built in the constructor.
    paramGL10.glDrawElements(GL10.GL_TRIANGLE_STRIP, 16130, GL10.GL_UNSIGNED_SHORT, this.stripIndices.position(0));
    // Pick the two face textures to cross-fade between for the current mood.
    int j;
    int k;
    float f1;
    // For example, morph 1.25 fades from texOk1 to texOk2 at 0.25.
    if (this.morph < 0.0F)
    {
      j = this.texBad;
      k = this.texIdle;
      f1 = this.morph + 1.0F;
    }
    else if (this.morph < 1.0F)
    {
      j = this.texIdle;
      k = this.texOk1;
      f1 = this.morph;
    }
    else if (this.morph < 2.0F)
    {
      j = this.texOk1;
      k = this.texOk2;
      f1 = this.morph - 1.0F;
    }
    else
    {
      j = this.texOk2;
      k = this.texOk3;
      f1 = this.morph - 2.0F;
    }
    paramGL10.glBindTexture(GL10.GL_TEXTURE_2D, j);
    paramGL10.glColor4f(0.0F, 0.0F, 0.0F, 1.0F);
    // This skips rowStart rows of 64 (x,y) pairs; rowStart 91 gives 11648 floats.
    paramGL10.glVertexPointer(2, GL10.GL_FLOAT, 8, this.vertices.position(64 * (2 * this.rowStart)));
    paramGL10.glTexCoordPointer(2, GL10.GL_FLOAT, 8, this.faceTexCoords.position(0));
    paramGL10.glDrawElements(GL10.GL_TRIANGLES, 2 * (this.gridWidth * this.gridHeight * 3), GL10.GL_UNSIGNED_SHORT, this.quadIndices.position(0));
    // The second pass blends by the source alpha, which modulate mode takes from the colour's f1
    // (replace would take the texture's own); the original function and mode are restored
    // afterwards for the other layers.
    paramGL10.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
    paramGL10.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
    paramGL10.glBindTexture(GL10.GL_TEXTURE_2D, k);
    paramGL10.glColor4f(1.0F, 1.0F, 1.0F, f1);
    paramGL10.glVertexPointer(2, GL10.GL_FLOAT, 8, this.vertices.position(64 * (2 * this.rowStart)));
    paramGL10.glTexCoordPointer(2, GL10.GL_FLOAT, 8, this.faceTexCoords.position(0));
    paramGL10.glDrawElements(GL10.GL_TRIANGLES, 2 * (this.gridWidth * this.gridHeight * 3), GL10.GL_UNSIGNED_SHORT, this.quadIndices.position(0));
    paramGL10.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
    paramGL10.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
    // Drawn last, so it sits on top.
    this.blinker.draw(paramGL10);
  }

  @Override
  public final void setup(GL10 paramGL10, EGLConfig paramEGLConfig)
  {
    super.setup(paramGL10, paramEGLConfig);
    // Face textures are loaded with the base texture on every surface creation.
    this.texBad = loadTexture(paramGL10, R.drawable.face_bad);
    this.texIdle = loadTexture(paramGL10, R.drawable.face_idle);
    this.texOk1 = loadTexture(paramGL10, R.drawable.face_ok1);
    this.texOk2 = loadTexture(paramGL10, R.drawable.face_ok2);
    this.texOk3 = loadTexture(paramGL10, R.drawable.face_ok3);
    this.blinker.loadTexture(paramGL10);
  }
}
