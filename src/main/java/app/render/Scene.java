package app.render;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import app.core.BaseGameActivity;
import app.dorverex.princess_dragon_cave.R;

import java.nio.FloatBuffer;

/**
 * Shared drawing state: the world scale, the lights, the view-projection matrix and the three
 * shader programs. meshDrawer is the program last used; every draw goes through it.
 */
public final class Scene {
	/** Model units to world units, applied when mesh buffers are built. */
	public static float worldScale;
	/** World position of the main light. */
	public static final float[] ambientLightPosition = {0, 0, 10};
	/** x, y, z and strength (0 = off) of the two spot lights. */
	public static final float[] spotLight0Position = new float[4];
	public static final float[] spotLight1Position = new float[4];
	public static ShaderProgram meshDrawer;
	static final float[] viewProjection = new float[16];
	// water state of the ParticleEmitter being drawn: x, y and age in s of three drops
	static final float[] drops = new float[9];
	static float time, dropReach, dropWaveLength, bgWaveLength;
	private static final float[] model = new float[16];
	private static final float[] mvp = new float[16];

	/**
	 * A linked program with attributes a_Position, a_Normal, a_TexCoord at locations 0, 1, 2.
	 * Uniforms a program lacks have location -1, and GL ignores uploads to them.
	 */
	public abstract static class ShaderProgram {
		final int program;
		final int mvpMatrix, modelMatrix, color, lightPos, spotLight0, spotLight1;
		final int dropsUniform, timeUniform, dropReachUniform, dropWaveLengthUniform, bgWaveLengthUniform;

		/** Builds the program from two raw GLSL resources; call on the GL thread. */
		ShaderProgram(int vertexShader, int fragmentShader) {
			Context context = BaseGameActivity.getInstance();
			program = ShaderHelper.linkProgram(
				ShaderHelper.compileShader(GLES20.GL_VERTEX_SHADER, ResourceReader.readRawResource(context, vertexShader)),
				ShaderHelper.compileShader(GLES20.GL_FRAGMENT_SHADER, ResourceReader.readRawResource(context, fragmentShader)),
				new String[] {"a_Position", "a_Normal", "a_TexCoord"});
			mvpMatrix = GLES20.glGetUniformLocation(program, "u_MVPMatrix");
			modelMatrix = GLES20.glGetUniformLocation(program, "u_MMatrix");
			color = GLES20.glGetUniformLocation(program, "u_Color");
			lightPos = GLES20.glGetUniformLocation(program, "u_LightPos");
			spotLight0 = GLES20.glGetUniformLocation(program, "u_SpotLight0");
			spotLight1 = GLES20.glGetUniformLocation(program, "u_SpotLight1");
			dropsUniform = GLES20.glGetUniformLocation(program, "u_Drops");
			timeUniform = GLES20.glGetUniformLocation(program, "u_Time");
			dropReachUniform = GLES20.glGetUniformLocation(program, "u_DropReach");
			dropWaveLengthUniform = GLES20.glGetUniformLocation(program, "u_DropWaveLength");
			bgWaveLengthUniform = GLES20.glGetUniformLocation(program, "u_BgWaveLength");
		}

		public void use() {
			GLES20.glUseProgram(program);
			meshDrawer = this;
		}

		public void drawMesh(MeshFrame frame, float x, float y, float z, float rx, float ry, float rz, float sx, float sy, float sz) {
			loadIdentity();
			translate(x, y, z);
			rotate(rx, ry, rz);
			Matrix.scaleM(model, 0, sx, sy, sz);
			draw(frame);
		}

		public void loadIdentity() {
			Matrix.setIdentityM(model, 0);
		}

		public void translate(float x, float y, float z) {
			Matrix.translateM(model, 0, x, y, z);
		}

		/** Degrees about x, then y, then z. */
		public void rotate(float ax, float ay, float az) {
			Matrix.rotateM(model, 0, ax, 1, 0, 0);
			Matrix.rotateM(model, 0, ay, 0, 1, 0);
			Matrix.rotateM(model, 0, az, 0, 0, 1);
		}

		/** Draws frame with the model matrix built so far; a released frame draws nothing. */
		public void draw(MeshFrame frame) {
			FloatBuffer vertices = frame.vertexBuffer;
			if (vertices == null) return;
			Matrix.multiplyMM(mvp, 0, viewProjection, 0, model, 0);
			GLES20.glUniformMatrix4fv(mvpMatrix, 1, false, mvp, 0);
			GLES20.glUniformMatrix4fv(modelMatrix, 1, false, model, 0);
			GLES20.glUniform4fv(color, 1, frame.color, 0);
			GLES20.glUniform3fv(lightPos, 1, ambientLightPosition, 0);
			GLES20.glUniform4fv(spotLight0, 1, spotLight0Position, 0);
			GLES20.glUniform4fv(spotLight1, 1, spotLight1Position, 0);
			GLES20.glUniform3fv(dropsUniform, 3, drops, 0);
			GLES20.glUniform1f(timeUniform, time);
			GLES20.glUniform1f(dropReachUniform, dropReach);
			GLES20.glUniform1f(dropWaveLengthUniform, dropWaveLength);
			GLES20.glUniform1f(bgWaveLengthUniform, bgWaveLength);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frame.textureId);
			attribute(0, 3, vertices);
			attribute(1, 3, frame.normalBuffer);
			attribute(2, 2, frame.texCoordBuffer);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, frame.vertexCount);
		}

		private static void attribute(int location, int size, FloatBuffer buffer) {
			GLES20.glVertexAttribPointer(location, size, GLES20.GL_FLOAT, false, 0, buffer);
			GLES20.glEnableVertexAttribArray(location);
		}
	}

	/** Textured water with a travelling background wave and up to three drop ripples, unlit. */
	public static class DropShaderProgram extends ShaderProgram {
		public DropShaderProgram() {
			super(R.raw.drop_vertex, R.raw.drop_fragment);
		}
	}

	/** Textured, lit by ambientLightPosition. */
	public static class TexturedShaderProgram extends ShaderProgram {
		public TexturedShaderProgram() {
			super(R.raw.mesh_vertex, R.raw.textured_fragment);
		}
	}

	/** Textured, lit by ambientLightPosition and the two spot lights. */
	public static class SpotLightShaderProgram extends ShaderProgram {
		public SpotLightShaderProgram() {
			super(R.raw.mesh_vertex, R.raw.spotlight_fragment);
		}
	}
}
