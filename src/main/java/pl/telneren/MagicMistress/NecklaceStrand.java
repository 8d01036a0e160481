/*
 * Animates and draws a textured strip hanging between two points of a deformed model layer. The
 * constructor maps image coordinates into model space, finds both ends' cells in the layer's
 * offset grid and stores rest spacings. Each draw pins the ends to the interpolated grid offsets,
 * takes one damped spring and gravity step, and renders the strip. loadTexture must run first so
 * that a texture id is bound.
 */
package pl.telneren.MagicMistress;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

final class NecklaceStrand {

	/**
	 * Number of vertex pairs, so points holds 44 floats.
	 */
	private static final int COUNT = 11;

	public final void loadTexture(GL10 gl) {
		textureId = model.loadTexture(gl, R.drawable.necklace);
	}

	final ModelLayer model;
	float[] points = { 813,22, 981,150, 770,200, 970,352, 749,297, 915,551,
					   700,400, 830,713, 621,491, 721,875, 527,531, 574,996,
					   457,525, 389,994, 384,499, 207,919, 325,440, 116,711,
					   267,361, 60,534, 182,122, 18,188
	};
	/**
	 * Fixed vector from each pair's first vertex to its second, which keeps the strip's width and
	 * slant while the first vertices move.
	 */
	float[] offsetX = new float[COUNT];
	float[] offsetY = new float[COUNT];

	{
		for (int i = 0; i < points.length; ++i) {
			points[i] *= 0.001f;
		}

	}
	FloatBuffer vertexBuffer = ByteBuffer.allocateDirect(points.length*4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	FloatBuffer texCoordBuffer = ByteBuffer.allocateDirect(4 * points.length)
		.order(ByteOrder.nativeOrder()).asFloatBuffer();
	{
		// Runs after the 0.001 scaling but before the constructor, so texture coordinates stay in
		// image space while points moves to model space.
		texCoordBuffer.put(points);
	}

	private int textureId;

	NecklaceStrand(ModelLayer modelLayer) {
		model = modelLayer;

		for (int i = 0; i < points.length; i+=2) {
			points[i] *= 0.79555553f;
			points[i] += -0.56;
			points[i] *= model.scaleX;
			points[i+1] = 1 - points[i+1];
			points[i+1] *= 0.27217498f;
			points[i+1] += -0.12029159f;
		}

		// grid cells and fractions used to pin both ends of the strand
		float cxf = model.renderer.transformX(points[0], model.scaleX) * 63;
		cellX = (int)cxf;
		fracX = cxf - cellX;
		float cyf = model.renderer.transformY(points[1]) * 127;
		cellY = (int)cyf;
		fracY = cyf - cellY;

		// Vertex 20, the first vertex of the last pair, is the second pinned end.
		float cxf2 = model.renderer.transformX(points[40], model.scaleX) * 63;
		cellX2 = (int)cxf2;
		fracX2 = cxf2 - cellX2;
		float cyf2 = model.renderer.transformY(points[41]) * 127;
		cellY2 = (int)cyf2;
		fracY2 = cyf2 - cellY2;

		for (int i = 0; i < COUNT; ++i) {
			offsetX[i] = points[i*4+2] - points[i*4];
			offsetY[i] = points[i*4+3] - points[i*4+1];
		}

		// Rest vectors between successive first vertices, so the springs restore each difference
		// vector rather than a length.
		for (int i = 0; i < COUNT-1; ++i) {
			restLengthX[i] = points[i*4] - points[(i+1)*4];
			restLengthY[i] = points[i*4+1] - points[(i+1)*4+1];
		}
	}

	float[] velocityX = new float[COUNT];
	float[] velocityY = new float[COUNT];
	float[] restLengthX = new float[COUNT-1];
	float[] restLengthY = new float[COUNT-1];

	int cellX, cellY;
	float fracX, fracY;
	int cellX2, cellY2;
	float fracX2, fracY2;

	public final void draw(GL10 gl) {
		// Each end is resampled from the 64-column grid, with x blended along the row and y down
		// the column. For example, fracX 0.25 takes 75% of this cell and 25% of the next.
		points[0] = model.offsets[(cellY*64 + cellX)*2] * (1-fracX) + model.offsets[(cellY*64 + cellX + 1)*2] * fracX;
		points[1] = model.offsets[(cellY*64 + cellX)*2+1] * (1-fracY) + model.offsets[((cellY+1)*64 + cellX)*2+1] * fracY;

		points[40] = model.offsets[(cellY2*64 + cellX2)*2] * (1-fracX2) + model.offsets[(cellY2*64 + cellX2 + 1)*2] * fracX2;
		points[41] = model.offsets[(cellY2*64 + cellX2)*2+1] * (1-fracY2) + model.offsets[((cellY2+1)*64 + cellX2)*2+1] * fracY2;

		{
			float dx = points[0] - points[4];
			float dy = points[1] - points[5];
			// Node 0 is pinned, so only node 1 is pushed. A 0.05 stretch beyond rest adds 0.01 to
			// its velocity.
			velocityX[1] += (dx - restLengthX[0]) * 0.2f;
			velocityY[1] += (dy - restLengthY[0]) * 0.2f;
		}
		for (int i = 1; i < COUNT-2; ++i) {
			float dx = points[i*4] - points[(i+1)*4];
			float dy = points[i*4+1] - points[(i+1)*4+1];
			velocityX[i]   -= (dx - restLengthX[i]) * 0.2f;
			velocityY[i]   -= (dy - restLengthY[i]) * 0.2f;
			velocityX[i+1] += (dx - restLengthX[i]) * 0.2f;
			velocityY[i+1] += (dy - restLengthY[i]) * 0.2f;
		}

		{
			float dx = points[36] - points[40];
			float dy = points[37] - points[41];
			velocityX[9] -= (dx - restLengthX[9]) * 0.2f;
			velocityY[9] -= (dy - restLengthY[9]) * 0.2f;
		}

		// Gravity acts on the inner nodes only. Nodes 0 and 10 never gain velocity, so the
		// integration below leaves them where the pinning put them.
		for (int i = 1; i < COUNT-1; ++i) {
			velocityY[i] -= 0.001f;
		}

		for (int i = 0; i < COUNT; ++i) points[i*4]   += velocityX[i];
		for (int i = 0; i < COUNT; ++i) points[i*4+1] += velocityY[i];
		for (int i = 0; i < COUNT; ++i) velocityX[i] *= 0.9f;
		for (int i = 0; i < COUNT; ++i) velocityY[i] *= 0.9f;

		for (int i = 0; i < COUNT; ++i) points[i*4+2] = points[i*4  ] + offsetX[i];
		for (int i = 0; i < COUNT; ++i) points[i*4+3] = points[i*4+1] + offsetY[i];

		// put advances the buffer position, and the position(0) calls below rewind it for drawing
		// and for the next frame's put.
		vertexBuffer.put(points);

		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 2 * 4, vertexBuffer.position(0));
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 2 * 4, texCoordBuffer.position(0));
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 2 * COUNT);
	}



}
