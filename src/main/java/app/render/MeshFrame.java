package app.render;

import java.nio.FloatBuffer;
import java.util.ArrayList;

/**
 * One animation frame of a Mesh: the rows MeshLoader reads (faces, vertexData), then the three
 * buffers MeshRenderer.createBuffers builds from them (one entry per triangle corner).
 */
public class MeshFrame {
	public final ArrayList faces = new ArrayList();
	public final ArrayList vertexData = new ArrayList();
	public float positionScale = 1f, positionOffset = 0f;
	// vertexBuffer is written last, so a draw that sees it also sees the others.
	public volatile FloatBuffer vertexBuffer, normalBuffer, texCoordBuffer;
	public float[] color;
	int vertexCount;
	int textureId;

	/** Position, uv and normal row of each of the three corners. */
	public class Face {
		public short[] indices;
	}

	/** type 0 position (3 values), 1 normal (3), 2 uv (2). */
	public class VertexData {
		public short[] values;
		public int type;
	}

	public void setTextureId(int id) {
		textureId = id;
	}
}
