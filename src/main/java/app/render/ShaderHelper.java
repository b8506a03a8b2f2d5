/*
 * Wraps the GLES 2.0 steps to compile a shader and link a program, returning the GL handle or
 * throwing a RuntimeException carrying the info log. Both need a current GL context on the calling
 * thread. A shader or program that fails is deleted before the exception, so the caller has
 * nothing to clean up.
 */
package app.render;

import android.opengl.GLES20;
import android.util.Log;

public abstract class ShaderHelper {
	public static int compileShader(int shaderType, String shaderSource) {
		int shaderHandle = GLES20.glCreateShader(shaderType);

		String errormsg = null;
		if (shaderHandle != 0) {
			GLES20.glShaderSource(shaderHandle, shaderSource);
			GLES20.glCompileShader(shaderHandle);
			final int[] compileStatus = new int[1];
			GLES20.glGetShaderiv(shaderHandle,
				GLES20.GL_COMPILE_STATUS, compileStatus, 0);
			if (compileStatus[0] == 0) {
				errormsg = "Error compiling shader " + shaderType + ":" + GLES20.glGetShaderInfoLog(shaderHandle);
				Log.e("ShaderHelper", errormsg);

				GLES20.glDeleteShader(shaderHandle);
				shaderHandle = 0;
			}
		}

		// Also reached when glCreateShader returns 0; errormsg is then still null and the
		// exception has no message.
		if (shaderHandle == 0) {
			throw new RuntimeException (errormsg);
		}

		return shaderHandle;
	}

	public static int linkProgram(int vertexShaderHandle, int fragmentShaderHandle, String[] attributeArr) {
		String errormsg = null;
		int programHandle = GLES20.glCreateProgram();
		if (programHandle != 0) {
			GLES20.glAttachShader(programHandle, vertexShaderHandle);
			GLES20.glAttachShader(programHandle, fragmentShaderHandle);
			if (attributeArr != null) {
				final int size = attributeArr.length;

				// Attribute i of attributeArr is bound to location i before linking, because
				// bindings take effect only when the program links.
				for (int i = 0; i < size; i++) {
					GLES20.glBindAttribLocation(programHandle, i, attributeArr[i]);
				}
			}

			GLES20.glLinkProgram(programHandle);

			final int[] linkStatus = new int[1];
			GLES20.glGetProgramiv(programHandle, GLES20.GL_LINK_STATUS, linkStatus, 0);
			if (linkStatus[0] == 0) {
				errormsg = "Error creating program:" + GLES20.glGetProgramInfoLog(programHandle);
				Log.e("ShaderHelper", errormsg);

				GLES20.glDeleteProgram(programHandle);
				programHandle = 0;
			}
		}

		if (programHandle == 0) {
			throw new RuntimeException (errormsg);
		}

		return programHandle;
	}
}
