/*
 * Runnable posted on the wallpaper's handler that draws one frame. drawFrame reposts it while the
 * engine is visible.
 */
package pl.telneren.MagicMistress;

final class EngineFrameTask implements Runnable {

	final WallpaperEngine engine;

	EngineFrameTask(WallpaperEngine engine) {
		this.engine = engine;
	}

	@Override
	public final void run() {
		engine.drawFrame();
	}
}
