/*
 * Sprite layer for the bg image. It is drawn 2.25 wide and scrolls at a tenth of the renderer
 * offset.
 */
package pl.telneren.MagicMistress;

final class BackgroundLayer extends SpriteLayer
{

  public BackgroundLayer(SceneRenderer renderer)
  {
    super(renderer, (byte)0);
    this.scaleX = 2.25F;
    this.resId = R.drawable.bg;
    this.offsetX = 0.1F;
  }
}
