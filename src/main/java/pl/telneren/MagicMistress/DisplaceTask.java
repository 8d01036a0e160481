package pl.telneren.MagicMistress;

final class DisplaceTask
  implements Runnable
{
  final SceneRenderer renderer;

  DisplaceTask(SceneRenderer paramSceneRenderer)
  {
    this.renderer = paramSceneRenderer;
  }

  @Override
  public final void run()
  {
    // The strength is in [0, 0.3). The task re-posts itself after a random delay under length/30
    // seconds; 60 coefficients give under 2000 ms.
    float f = 0.3F * this.renderer.random.nextFloat();
    this.renderer.displacement.onInput(f);
    this.renderer.handler.postDelayed(this.renderer.displaceTask, this.renderer.random.nextInt(1000 * this.renderer.wallpaper.filterCoefficients.length / 30));
  }
}
