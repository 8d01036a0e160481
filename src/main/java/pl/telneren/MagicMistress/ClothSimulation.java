/*
 * Turns device motion into a damped spring offset that deform writes into the vertex buffer each
 * frame. The x push comes from the gap between a fast and a slow low-pass of sensor x. The y push
 * comes from how far the filtered y-z magnitude differs from 9.81. Each push passes through
 * SceneRenderer.clamp with a limit set by Wallpaper.shakeSensitivity and is scaled by
 * Wallpaper.shakeAmplitude. The offset is then pulled back, damped and integrated before it is
 * applied.
 */
package pl.telneren.MagicMistress;

/**
 * Applies a spring-damped offset, driven by the accelerometer, to a 64x128 grid. Each point scales
 * the offset by its entry in heights.
 */
final class ClothSimulation {

	final SceneRenderer owner;
	/**
	 * Each frame this adds -offset * 1.201 to the velocity.
	 */
	private final float stiffness = 1.201F;
	private final float unusedDamping = 0.201F;
	private final float scale = 0.1F;
	private float offsetX = 0.0F;
	private float offsetY = 0.0F;
	private float velocityX = 0.0F;
	private float velocityY = 0.0F;
	private float[] heights;
	/**
	 * Per-axis low-pass filter that keeps 80% of the old value and takes 20% of the new reading.
	 * smoothedAccel is a slower 85/15 filter on x only.
	 */
	private float[] filteredAccel;
	float smoothedAccel;

	public ClothSimulation(SceneRenderer sceneRenderer, float[] modelHeights) {
		owner = sceneRenderer;
		filteredAccel = new float[3];
		smoothedAccel = 0.0F;
		heights = modelHeights;
	}

	public final void deform(float[] vertices, float aspectRatio) {
		// Low-pass filter accelerometer readings
		float accelX = 0.0F;
		if (owner.engine.sensorValues != null) {
			filteredAccel[0] = filteredAccel[0] * 0.8F + owner.engine.sensorValues[0] * 0.19999999F;
			smoothedAccel = smoothedAccel * 0.85F + owner.engine.sensorValues[0] * 0.14999998F;
			// The fast filter minus the slow one acts as a high-pass. A steady tilt settles to 0,
			// but a jump of x from 0 to 5 gives 1.0 - 0.75 = 0.25 on the first frame.
			accelX = filteredAccel[0] - smoothedAccel;
			filteredAccel[1] = filteredAccel[1] * 0.8F + owner.engine.sensorValues[1] * 0.19999999F;
			filteredAccel[2] = filteredAccel[2] * 0.8F + owner.engine.sensorValues[2] * 0.19999999F;
		}

		// Apply inertial forces from acceleration deltas
		float shakeScale = 5F * (1.0F - Wallpaper.shakeSensitivity);
		// A sensitivity of 0.84 gives a limit of 5 * (1 - 0.84) = 0.8. The negated jolt is clamped
		// with that limit, then scaled by 0.1 and the amplitude.
		float shakeForce = SceneRenderer.clamp(-accelX, shakeScale) * scale * Wallpaper.shakeAmplitude;
		velocityX += shakeForce * 1.6F;

		// At rest this magnitude is near gravity, so 9.81 minus it is near zero and pushes only
		// while the phone moves.
		float gravityAccel = (float)Math.sqrt(filteredAccel[1] * filteredAccel[1] + filteredAccel[2] * filteredAccel[2]);
		shakeScale = 5F * (1.0F - Wallpaper.shakeSensitivity);
		shakeForce = SceneRenderer.clamp(9.81F - gravityAccel, shakeScale) * scale * Wallpaper.shakeAmplitude;
		velocityY += shakeForce;

		// Spring restoring force
		velocityX += -offsetX * stiffness;
		velocityY += -offsetY * stiffness;

		// Damping
		velocityX *= 0.799F;
		// Keeping 79.9% of the velocity each frame lets the spring settle instead of ringing.
		velocityY *= 0.799F;

		// Integrate position
		offsetX += velocityX;
		offsetY += velocityY;

		// Apply deformation to vertices
		int vertexOffset = 0;
		// The vertices array holds x,y pairs in row-major order, 64 per row and 128 rows, indexed
		// the same way as heights.
		for (int row = 0; row < 128; row++) {
			for (int col = 0; col < 64; col++) {
				float height = heights[col + row * 64];
				float posX = vertices[vertexOffset++] + offsetX;
				float posY = vertices[vertexOffset++] + offsetY;
				// This steps back two so the writes below overwrite the same pair just read. The
				// last frame's value therefore feeds into this one.
				vertexOffset -= 2;
				posX *= 0.4F;
				posY *= 0.4F;
				// Rest position on a 64x128 grid spanning [-1, 1]
				float baseX = (-1.0F + col * 0.031746034F) * aspectRatio;
				float baseY = -1.0F + row * 0.015748031F;
				// When the scaled pair is exactly zero, the point snaps to its rest position
				// without the height multiply.
				if (posX == 0.0F && posY == 0.0F) {
					vertices[vertexOffset++] = baseX;
					vertices[vertexOffset++] = baseY;
				} else {
					vertices[vertexOffset++] = baseX + posX * height;
					vertices[vertexOffset++] = baseY + posY * height;
				}
			}
		}
	}

}
