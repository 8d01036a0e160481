package pl.telneren.MagicMistress;

import java.util.List;

/**
 * A grab point: anchor is the rest position and pos is the dragged position. pos - anchor is
 * spread over the 64×128 offset grid with a Gaussian falloff.
 */
final class Ripple
{
  final SceneRenderer renderer;
  private long steps;
  private float velX;
  private float velY;
  private float anchorX;
  private float anchorY;
  float posX;
  float posY;

  public Ripple(SceneRenderer renderer, float paramFloat1, float paramFloat2)
  {
    this.renderer = renderer;
    this.steps = 0L;
    this.velX = 0.0F;
    this.velY = 0.0F;
    this.anchorX = paramFloat1;
    this.anchorY = paramFloat2;
    this.posX = this.anchorX;
    this.posY = this.anchorY;
  }

  private Ripple(SceneRenderer renderer, float paramFloat1, float paramFloat2, float paramFloat3, float paramFloat4, float paramFloat5, float paramFloat6)
  {
    this.renderer = renderer;
    this.steps = 0L;
    this.velX = 0.0F;
    this.velY = 0.0F;
    this.anchorX = paramFloat1;
    this.anchorY = paramFloat2;
    this.posX = paramFloat3;
    this.posY = paramFloat4;
    this.velX = paramFloat5;
    this.velY = paramFloat6;
  }

  private static float gaussian(float paramFloat)
  {
    return (float)Math.exp(-(paramFloat * paramFloat));
  }

  // Damped spring towards the anchor; returns false once it has come to rest.
  public final boolean step()
  {
    if ((Math.abs(this.anchorX - this.posX) < 0.01F) && (Math.abs(this.anchorY - this.posY) < 0.01F) && (Math.abs(this.velX) < 0.01F) && (Math.abs(this.velY) < 0.01F))
      return false;
    // Spring 1.2, then damping 0.7. Starting at pos 0, anchor 1 and vel 0, one step gives vel 0.84
    // and pos 0.84.
    this.velX = (1.2F * (this.anchorX - this.posX) + this.velX);
    this.velY = (1.2F * (this.anchorY - this.posY) + this.velY);
    this.velX = (0.7F * this.velX);
    this.velY = (0.7F * this.velY);
    this.posX += this.velX;
    this.posY += this.velY;
    return true;
  }

  public final boolean moveTo(float paramFloat1, float paramFloat2, List<Ripple> paramList)
  {
    this.velX = (paramFloat1 - this.posX);
    this.velY = (paramFloat2 - this.posY);
    this.posX = paramFloat1;
    this.posY = paramFloat2;
    // This is the squared stretch limit. Past it, pos is pulled back onto a circle of radius
    // maxStretch·√0.1 around the anchor, and vel takes the same shift.
    float f1 = Wallpaper.maxStretch * Wallpaper.maxStretch * 0.1F;
    float f2 = this.posX - this.anchorX;
    float f3 = this.posY - this.anchorY;
    float f4 = f2 * f2 + f3 * f3;
    if (f4 > f1)
    {
      float f5 = (float)Math.sqrt(f1 / f4);
      float f6 = f5 * f2;
      float f7 = f5 * f3;
      this.velX -= this.posX;
      this.velY -= this.posY;
      this.posX = (this.anchorX + f6);
      this.posY = (this.anchorY + f7);
      this.velX += this.posX;
      this.velY += this.posY;
      // steps counts drawn frames; a split happens only after 2 frames since the last one.
      if (this.steps < 2L)
        return true;
      if ((this.renderer.frameTime > this.renderer.timeLimit) && (this.renderer.minPending <= this.renderer.touches.size() + this.renderer.pendingRipples.size()))
        return false;
      this.steps = 0L;
      // Two settling ripples are made with zero velocity: one at the old anchor and one mirrored
      // about the new anchor. The anchor then moves 90% toward the clamped point, so a long drag
      // walks it along. The caller passes pendingRipples as paramList.
      Ripple localRipple2 = new Ripple(this.renderer, this.anchorX, this.anchorY, this.posX, this.posY, 0.0F * f6, 0.0F * f7);
      synchronized (this.renderer.pendingRipples)
      {
        paramList.add(localRipple2);
        this.anchorX += 0.9F * f6;
        this.anchorY += 0.9F * f7;
        float f8 = this.posX - this.anchorX;
        float f9 = this.posY - this.anchorY;
        Ripple localRipple3 = new Ripple(this.renderer, this.anchorX, this.anchorY, this.anchorX - f8, this.anchorY - f9, -f8 * 0.0F, -f9 * 0.0F);
        paramList.add(localRipple3);
      }
    }
    return true;
  }

  public final boolean accumulate(float[] paramArrayOfFloat, float paramFloat)
  {
    // Columns span x in [-scale, scale] over 0..63; rows span y in [-1,1] over 0..127. The window
    // is anchor ± 2.5·grabSize. With anchorX 0, grabSize 0.1 and scale 0.5468, i = 17.
    int i = (int)(63.0F * (0.5F * (1.0F + (this.anchorX - 2.5F * Wallpaper.grabSize) / paramFloat)));
    int j = 1 + (int)(63.0F * (0.5F * (1.0F + (this.anchorX + 2.5F * Wallpaper.grabSize) / paramFloat)));
    int k = (int)(127.0F * (0.5F * (1.0F + (this.anchorY - 2.5F * Wallpaper.grabSize))));
    int m = 1 + (int)(127.0F * (0.5F * (1.0F + (this.anchorY + 2.5F * Wallpaper.grabSize))));
    if (i < 0)
      i = 0;
    if (j > 63)
      j = 63;
    if (k < 0)
      k = 0;
    if (m > 127)
      m = 127;
    // A window lying wholly off the grid returns false, and draw then drops the held touch.
    if ((i > j) || (k > m))
      return false;
    float f1 = 1.0F / (2.5F * Wallpaper.grabSize);
    float f2 = 2.0F * paramFloat / 63.0F;
    float f3 = -1.0F * paramFloat;
    for (int n = k; n <= m; n++)
    {
      // Offsets are interleaved x,y and row-major at 64 per row.
      int i1 = 2 * (n * 64 + i);
      for (int i2 = i; i2 <= j; i2++)
      {
        float f5 = f3 + f2 * i2;
        float f6 = -1.0F + 0.015748031F * n;
        // The weight is separable per axis: exp(-(2d/(2.5g))²), which equals e^-1 at d = 1.25g.
        float f7 = gaussian((f5 - this.anchorX) * (2.0F * f1));
        float f8 = gaussian((f6 - this.anchorY) * (2.0F * f1));
        float f9 = 1.0F * (f7 * f8);
        paramArrayOfFloat[i1] += f9 * (this.posX - this.anchorX);
        i1++;
        paramArrayOfFloat[i1] += f9 * (this.posY - this.anchorY);
        i1++;
      }
    }
    this.steps = (1L + this.steps);
    return true;
  }

  /**
   * The caller must also remove this ripple from touches.
   */
  public final void requeue()
  {
    synchronized (this.renderer.pendingRipples)
    {
      this.renderer.pendingRipples.add(this);
      return;
    }
  }
}
