/*
 * A grab point on the model mesh: anchor is where it was taken and pos is where it is now dragged.
 * While held, moveTo follows the finger within a distance limit, and accumulate adds a
 * Gaussian-weighted copy of pos - anchor to the mesh offsets around the anchor. Once released into
 * the renderer's pendingRipples, step springs pos back to the anchor until it rests. steps counts
 * accumulate calls and decides when moveTo may spawn settling ripples.
 */
package pl.telneren.MagicMistress;

import java.util.List;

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

  public Ripple(SceneRenderer renderer, float x, float y)
  {
    this.renderer = renderer;
    this.steps = 0L;
    this.velX = 0.0F;
    this.velY = 0.0F;
    this.anchorX = x;
    this.anchorY = y;
    this.posX = this.anchorX;
    this.posY = this.anchorY;
  }

  private Ripple(SceneRenderer renderer, float anchorX, float anchorY, float posX, float posY, float velX, float velY)
  {
    this.renderer = renderer;
    this.steps = 0L;
    this.velX = 0.0F;
    this.velY = 0.0F;
    this.anchorX = anchorX;
    this.anchorY = anchorY;
    this.posX = posX;
    this.posY = posY;
    this.velX = velX;
    this.velY = velY;
  }

  /**
   * exp(-x²): 1 at 0 and about 0.018 at 2.
   */
  private static float gaussian(float x)
  {
    return (float)Math.exp(-(x * x));
  }

  // Damped spring towards the anchor; returns false once it has come to rest.
  public final boolean step()
  {
    if ((Math.abs(this.anchorX - this.posX) < 0.01F) && (Math.abs(this.anchorY - this.posY) < 0.01F) && (Math.abs(this.velX) < 0.01F) && (Math.abs(this.velY) < 0.01F))
      return false;
    // Example: with anchor 0, pos 0.1 and no velocity, velocity becomes 1.2·(-0.1)·0.7 = -0.084.
    // pos moves to 0.016, and the next step overshoots below zero.
    this.velX = (1.2F * (this.anchorX - this.posX) + this.velX);
    this.velY = (1.2F * (this.anchorY - this.posY) + this.velY);
    this.velX = (0.7F * this.velX);
    this.velY = (0.7F * this.velY);
    this.posX += this.velX;
    this.posY += this.velY;
    return true;
  }

  public final boolean moveTo(float x, float y, List<Ripple> pending)
  {
    // Velocity becomes the move delta. If the point is clamped below, velocity is corrected to the
    // delta to the clamped point.
    this.velX = (x - this.posX);
    this.velY = (y - this.posY);
    this.posX = x;
    this.posY = y;
    // Limits the pull to maxStretch·√0.1 from the anchor; maxStretch 1 allows about 0.316.
    float maxDistanceSq = Wallpaper.maxStretch * Wallpaper.maxStretch * 0.1F;
    float dx = this.posX - this.anchorX;
    float dy = this.posY - this.anchorY;
    float distanceSq = dx * dx + dy * dy;
    if (distanceSq > maxDistanceSq)
    {
      float factor = (float)Math.sqrt(maxDistanceSq / distanceSq);
      float limitedDx = factor * dx;
      float limitedDy = factor * dy;
      this.velX -= this.posX;
      this.velY -= this.posY;
      this.posX = (this.anchorX + limitedDx);
      this.posY = (this.anchorY + limitedDy);
      this.velX += this.posX;
      this.velY += this.posY;
      // Until two accumulate calls have passed since the last spawn, the clamped ripple is simply
      // kept.
      if (this.steps < 2L)
        return true;
      // When the last frame took over 45 ms and at least two ripples are live, returning false
      // tells the caller to release this one.
      if ((this.renderer.frameTime > this.renderer.timeLimit) && (this.renderer.minPending <= this.renderer.touches.size() + this.renderer.pendingRipples.size()))
        return false;
      this.steps = 0L;
      // Two settling ripples are made with zero velocity: one at the old anchor and one mirrored
      // about the new anchor. The anchor then moves 90% toward the clamped point, so a long drag
      // walks it along. The caller passes pendingRipples as pending.
      Ripple settling = new Ripple(this.renderer, this.anchorX, this.anchorY, this.posX, this.posY, 0.0F * limitedDx, 0.0F * limitedDy);
      synchronized (this.renderer.pendingRipples)
      {
        pending.add(settling);
        this.anchorX += 0.9F * limitedDx;
        this.anchorY += 0.9F * limitedDy;
        float newDx = this.posX - this.anchorX;
        float newDy = this.posY - this.anchorY;
        Ripple mirrored = new Ripple(this.renderer, this.anchorX, this.anchorY, this.anchorX - newDx, this.anchorY - newDy, -newDx * 0.0F, -newDy * 0.0F);
        pending.add(mirrored);
      }
    }
    return true;
  }

  public final boolean accumulate(float[] offsets, float scale)
  {
    // Columns span x in [-scale, scale] over 0..63; rows span y in [-1,1] over 0..127. The window
    // is anchor ± 2.5·grabSize. With anchorX 0, grabSize 0.1 and scale 0.5468, firstCol = 17.
    int firstCol = (int)(63.0F * (0.5F * (1.0F + (this.anchorX - 2.5F * Wallpaper.grabSize) / scale)));
    // The +1 rounds the far edges up. Clamping keeps the window on the 64 by 128 grid, and an
    // empty window returns false.
    int lastCol = 1 + (int)(63.0F * (0.5F * (1.0F + (this.anchorX + 2.5F * Wallpaper.grabSize) / scale)));
    int firstRow = (int)(127.0F * (0.5F * (1.0F + (this.anchorY - 2.5F * Wallpaper.grabSize))));
    int lastRow = 1 + (int)(127.0F * (0.5F * (1.0F + (this.anchorY + 2.5F * Wallpaper.grabSize))));
    if (firstCol < 0)
      firstCol = 0;
    if (lastCol > 63)
      lastCol = 63;
    if (firstRow < 0)
      firstRow = 0;
    if (lastRow > 127)
      lastRow = 127;
    if ((firstCol > lastCol) || (firstRow > lastRow))
      return false;
    float inverseRadius = 1.0F / (2.5F * Wallpaper.grabSize);
    float colStep = 2.0F * scale / 63.0F;
    float leftX = -1.0F * scale;
    for (int row = firstRow; row <= lastRow; row++)
    {
      int index = 2 * (row * 64 + firstCol);
      for (int col = firstCol; col <= lastCol; col++)
      {
        float x = leftX + colStep * col;
        float y = -1.0F + 0.015748031F * row;
        // The argument is 2·d over the window radius, so the weight falls to exp(-4), about 0.018,
        // at the window edge.
        float weightX = gaussian((x - this.anchorX) * (2.0F * inverseRadius));
        float weightY = gaussian((y - this.anchorY) * (2.0F * inverseRadius));
        float weight = 1.0F * (weightX * weightY);
        // Offsets use the vertex layout 2·(row·64 + col), x then y.
        offsets[index] += weight * (this.posX - this.anchorX);
        index++;
        offsets[index] += weight * (this.posY - this.anchorY);
        index++;
      }
    }
    this.steps = (1L + this.steps);
    return true;
  }

  public final void requeue()
  {
    // SceneRenderer calls this while holding the touches lock, so the lock order is touches then
    // pendingRipples.
    synchronized (this.renderer.pendingRipples)
    {
      this.renderer.pendingRipples.add(this);
      return;
    }
  }
}
