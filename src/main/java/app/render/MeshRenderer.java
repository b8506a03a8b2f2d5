package app.render;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import app.core.BaseGameActivity;
import app.overlay.LevelMenu;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Base renderer: GL state, camera and projection, the frame counter and the texture cache. A
 * subclass draws its scene in drawScene. World is z up, angles in degrees.
 */
public abstract class MeshRenderer implements GLSurfaceView.Renderer {
	private static final float FAR = 1000f;
	/** Screen sides divided by the shorter side. */
	public static float aspectX = 1f, aspectY = 1f;
	public float sceneScale = 1e-6f;
	/** Half extent of the near-plane window on the shorter screen side. */
	public float frustumHalfSize = 0.006f;
	public float nearPlane = 0.01f;
	public final float[] cameraPosition = new float[3];
	public final float[] cameraTarget = new float[3];
	public volatile boolean created;
	public final TextureManager textureManager = new TextureManager();
	public int frameCount;
	private final float[] projection = new float[16];
	private final float[] view = new float[16];

	/** True when no mesh load is pending. */
	public static boolean isLoaded() {
		return MeshLoader.pendingLoads.isEmpty();
	}

	/**
	 * Builds the buffers of every frame of one mesh on the loader thread (no GL calls). Each face
	 * holds position, uv and normal row per corner; positions are dequantised with the frame's
	 * scale and offset, then scaled by scale and Scene.worldScale.
	 */
	public static void createBuffers(ArrayList frames, float scale, float[] color, float[] unused, float[] rotation, boolean dirty) {
		for (Object item : frames) {
			MeshFrame frame = (MeshFrame) item;
			ArrayList[] rows = {new ArrayList(), new ArrayList(), new ArrayList()};
			for (Object data : frame.vertexData) {
				rows[((MeshFrame.VertexData) data).type].add(((MeshFrame.VertexData) data).values);
			}
			int count = frame.faces.size() * 3;
			float[] positions = new float[count * 3], normals = new float[count * 3], uvs = new float[count * 2];
			float k = scale * Scene.worldScale;
			int corner = 0;
			for (Object face : frame.faces) {
				short[] indices = ((MeshFrame.Face) face).indices;
				for (int c = 0; c < 9; c += 3, corner++) {
					short[] p = (short[]) rows[0].get(indices[c]);
					short[] t = (short[]) rows[2].get(indices[c + 1]);
					short[] n = (short[]) rows[1].get(indices[c + 2]);
					for (int a = 0; a < 3; a++) {
						positions[corner * 3 + a] = (p[a] * frame.positionScale + frame.positionOffset) * k;
						// the shaders normalize
						normals[corner * 3 + a] = n[a] / 32767f;
					}
					uvs[corner * 2] = t[0] / 32767f;
					uvs[corner * 2 + 1] = t[1] / 32767f;
				}
			}
			frame.vertexCount = count;
			frame.color = color != null ? color : ColorConstants.defaultColor;
			frame.normalBuffer = floatBuffer(normals);
			frame.texCoordBuffer = floatBuffer(uvs);
			frame.vertexBuffer = floatBuffer(positions);
			frame.faces.clear();
			frame.vertexData.clear();
		}
	}

	/** A direct native-order buffer holding values, at position 0. */
	static FloatBuffer floatBuffer(float[] values) {
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		for (int i = 0; i < values.length; i++) {
			buffer.put(i, values[i]);
		}
		return buffer;
	}

	/** Call on the GL thread after writing cameraPosition and cameraTarget. */
	public void updateView() {
		Matrix.setLookAtM(view, 0, cameraPosition[0], cameraPosition[1], cameraPosition[2],
			cameraTarget[0], cameraTarget[1], cameraTarget[2], 0, 0, 1);
		Matrix.multiplyMM(Scene.viewProjection, 0, projection, 0, view, 0);
	}

	public void hideLoading() {
		LevelMenu ui = BaseGameActivity.getInstance().ui;
		if (ui != null) ui.cancelLoading();
	}

	/** Runs on the loader thread; before the surface exists, the subclass hides loading itself. */
	public void onMeshesLoaded() {
		if (created) hideLoading();
	}

	public abstract void drawScene();

	/** A new context has none of the old textures, so they upload again when next used. */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		GLES20.glClearColor(0f, 0f, 0f, 1f);
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		GLES20.glEnable(GLES20.GL_CULL_FACE);
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		textureManager.textureIds.clear();
		TextureHelper.fallbackTexture = 0;
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		GLES20.glViewport(0, 0, width, height);
		float side = Math.min(width, height);
		aspectX = width / side;
		aspectY = height / side;
		float h = frustumHalfSize;
		Matrix.frustumM(projection, 0, -aspectX * h, aspectX * h, -aspectY * h, aspectY * h, nearPlane, FAR);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		try {
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
			frameCount++;
			drawScene();
		} catch (Exception | Error error) {
			BaseGameActivity.getErrorHandler().printError(error, "GLThread");
		}
	}

	/**
	 * A tiled water plane: cols x rows square tiles of cellSize, centred on cameraTarget and
	 * snapped to cellSize so the texture does not slide, with ripples of up to three drops.
	 */
	public class ParticleEmitter {
		public int cellSize;
		public int cols, rows;
		public float baseZ;
		/** Background wave length, in texture repeats. */
		public float fonWaveLength = 1f;
		/** Drop ripple reach and ripple wave length, in world units. */
		public float dropReach = 50f, dropWaveLength = 5f;
		public final MeshFrame mesh = new MeshFrame();
		// x, y and start time in ms of each drop, the oldest replaced first
		private final long[] dropTimes = new long[3];
		private final float[] dropPlaces = new float[6];
		private int nextDrop;

		/** The tile is one quad facing +z; its texture repeats n times along each side. */
		public ParticleEmitter(int n) {
			float[] corners = {0, 0, 1, 0, 1, 1, 0, 0, 1, 1, 0, 1};
			float[] positions = new float[18], normals = new float[18], uvs = new float[12];
			for (int c = 0; c < 6; c++) {
				positions[c * 3] = corners[c * 2] - 0.5f;
				positions[c * 3 + 1] = corners[c * 2 + 1] - 0.5f;
				normals[c * 3 + 2] = 1f;
				uvs[c * 2] = corners[c * 2] * n;
				uvs[c * 2 + 1] = corners[c * 2 + 1] * n;
			}
			mesh.vertexCount = 6;
			mesh.color = ColorConstants.defaultColor;
			mesh.normalBuffer = floatBuffer(normals);
			mesh.texCoordBuffer = floatBuffer(uvs);
			mesh.vertexBuffer = floatBuffer(positions);
		}

		/** May be called from any thread. */
		public void addDrop(float x, float y) {
			synchronized (dropTimes) {
				dropPlaces[nextDrop * 2] = x;
				dropPlaces[nextDrop * 2 + 1] = y;
				dropTimes[nextDrop] = System.currentTimeMillis();
				nextDrop = (nextDrop + 1) % 3;
			}
		}

		/** Draws with the current program and the texture set on mesh. */
		public void draw() {
			long now = System.currentTimeMillis();
			synchronized (dropTimes) {
				for (int i = 0; i < 3; i++) {
					Scene.drops[i * 3] = dropPlaces[i * 2];
					Scene.drops[i * 3 + 1] = dropPlaces[i * 2 + 1];
					// ages stop at 10 s, long after a ripple has faded
					Scene.drops[i * 3 + 2] = Math.min((now - dropTimes[i]) / 1000f, 10f);
				}
			}
			// one background wave period is 2 pi seconds
			Scene.time = (now % 6283) / 1000f;
			Scene.dropReach = dropReach;
			Scene.dropWaveLength = dropWaveLength;
			Scene.bgWaveLength = fonWaveLength;
			float x0 = Math.round(cameraTarget[0] / cellSize) * cellSize - (cols - 1) * cellSize / 2f;
			float y0 = Math.round(cameraTarget[1] / cellSize) * cellSize - (rows - 1) * cellSize / 2f;
			for (int i = 0; i < cols; i++) {
				for (int j = 0; j < rows; j++) {
					Scene.meshDrawer.drawMesh(mesh, x0 + i * cellSize, y0 + j * cellSize, baseZ, 0, 0, 0, cellSize, cellSize, 1);
				}
			}
		}

		public void drawWithTexture(TextureManager.Texture texture) {
			mesh.setTextureId(texture.getTextureId());
			draw();
		}
	}
}
