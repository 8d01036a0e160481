package pl.telneren.MagicMistress;

import android.graphics.Bitmap;

/**
 * Adds a held offset to the vertex buffer, weighted per grid point by a 64x128 height field taken
 * from a bitmap. Each onInput call starts a short impulse that lasts one frame per entry of
 * filterCoefficients.
 */
final class MeshDeformer {

	final SceneRenderer owner;
	private float inputDelta;
	private float inputVelocity;
	private float lastInput;
	private float pendingVelocity;
	private float offsetX;
	private float offsetY;
	private float velocityX;
	private float velocityY;
	private final float threshold = 0.001F;
	private int sampleIndex;
	private float[] heightField;
	private int minX;
	private int maxX;
	private int minY;
	private int maxY;
	private float stiffness;
	private float edgeForce;
	private float friction;
	private float edgeThreshold;
	private float edgeLimit;
	private float[] filterCoefficients;

	public MeshDeformer(SceneRenderer sceneRenderer, Bitmap displacementMap, float[] coefficients)  {
		owner = sceneRenderer;
		inputDelta = 0.0F;
		inputVelocity = 0.0F;
		lastInput = 0.0F;
		pendingVelocity = 0.0F;
		offsetX = 0.0F;
		offsetY = 0.0F;
		velocityX = 0.0F;
		velocityY = 0.0F;
		sampleIndex = 0;
		stiffness = 0.8F;
		edgeForce = 0.5F;
		friction = 0.1F;

		if (coefficients == null) {
			coefficients = new float[] {
				0.0F, 0.0F, 0.0F
			};
		}
		filterCoefficients = coefficients;

		// Compute displacement height field from bitmap
		float scaleX = displacementMap.getWidth() / 64F;
		float scaleY = displacementMap.getHeight() / 128F;
		// 8192 = 64 columns × 128 rows. Field row y reads bitmap row 127 - y, so the field is
		// flipped vertically. For example, a 128x256 bitmap gives scales of 2 and 2, and field (3,
		// 0) reads pixel (6, 254).
		heightField = new float[8192];
		for (int y = 0; y < 128; y++) {
			for (int x = 0; x < 64; x++) {
				int px = (int)(x * scaleX);
				int py = (int)((127 - y) * scaleY);
				int pixel = displacementMap.getPixel(px, py);
				// The low byte of the pixel maps to about -0.5..0.5. A byte of 128 gives exactly
				// 0, which means "no displacement here".
				heightField[x + y * 64] = ((pixel & 0xff) - 128F) / 255F;
			}
		}
		// Compute bounding box
		minX = 64;
		maxX = -1;
		minY = 128;
		maxY = -1;
		edgeThreshold = 0.0F;
		edgeLimit = 0.3F;
		// The box is in field points, whatever the bitmap's size.
		// If every height is zero, minX stays above maxX and minY above maxY, so the loops in
		// deform do nothing.
		for (int py = 0; py < 128; py++) {
			for (int px = 0; px < 64; px++) {
				float h = heightField[px + py * 64];
				if (h != 0.0F) {
					if (px < minX) minX = px;
					if (px > maxX) maxX = px;
					if (py < minY) minY = py;
					if (py > maxY) maxY = py;
				}
			}
		}
	}

	public final void deform(float[] vertices) {
		// A dance factor of zero turns the effect off completely.
		if (Wallpaper.dance == 0.0F || filterCoefficients == null) {
			return;
		}

		// Physics step: advance the wave simulation while impulse samples remain
		if (sampleIndex < filterCoefficients.length) {
			float waveX = stiffness * inputDelta * filterCoefficients[sampleIndex];
			float waveY = stiffness * inputVelocity * filterCoefficients[sampleIndex];
			sampleIndex++;

			// Edge boundary correction forces
			if (offsetX < edgeThreshold) {
				waveX += edgeForce * (edgeThreshold - offsetX);
			}

			if (offsetX > edgeLimit) {
				waveX += edgeForce * (edgeLimit - offsetX);
			}

			// Apply forces, damp velocity, integrate position
			velocityX += waveX;
			velocityY += waveY;
			// With friction 0.1, 90% of the velocity is kept each step.
			velocityX *= (1.0F - friction);
			velocityY *= (1.0F - friction);
			offsetX += Wallpaper.dance * 2.0F * velocityX;
			offsetY += Wallpaper.dance * 2.0F * velocityY;
		}

		// Nothing to apply if displacement is negligible
		if (Math.abs(offsetX) < threshold && Math.abs(offsetY) < threshold) {
			return;
		}

		// Apply displacement to vertex buffer
		for (int py = minY; py <= maxY; py++) {
			// There are 2 floats per grid point in the same 64-wide layout as heightField. For
			// example, point (px, py) starts at (py*64 + px)*2.
			int vertexOffset = (py * 64 + minX) * 2;
			for (int px = minX; px <= maxX; px++) {
				float weight = heightField[px + py * 64];
				if (weight == 0.0F) {
					vertexOffset += 2;
				} else {
					vertices[vertexOffset++] += offsetX * weight;
					vertices[vertexOffset++] += offsetY * weight;
				}
			}
		}
	}

	/**
	 * inputDelta is taken against the previous call. Resetting sampleIndex restarts the impulse
	 * from filterCoefficients[0].
	 */
	public final void onInput(float delta) {
		inputDelta = delta - lastInput;
		inputVelocity = 0.0F - pendingVelocity;
		lastInput = delta;
		pendingVelocity = 0.0F;
		sampleIndex = 0;
	}
}
