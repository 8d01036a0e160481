/*
 * Repeating task that kicks the renderer's displacement with a random strength in 0..0.3, then
 * reposts itself after a random delay scaled by the filter length.
 */
package pl.telneren.MagicMistress;

final class DisplaceTask
  implements Runnable
{
  final SceneRenderer renderer;

  DisplaceTask(SceneRenderer renderer)
  {
    this.renderer = renderer;
  }

  @Override
  public final void run()
  {
    float strength = 0.3F * this.renderer.random.nextFloat();
    this.renderer.displacement.onInput(strength);
    // The delay bound is 1000·length/30 ms, so 60 coefficients give delays of 0 to 1999 ms.
    this.renderer.handler.postDelayed(this.renderer.displaceTask, this.renderer.random.nextInt(1000 * this.renderer.engine.filterCoefficients.length / 30));
  }
}
