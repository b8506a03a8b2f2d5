package app.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

/**
 * Every method here needs a current GL context on the calling thread.
 */
public abstract class TextureHelper {
	public static int loadTextureResource(Context context, int resourceId, int minFilter, int magFilter) {
		final int[] textureHandle = new int[1];

		GLES20.glGenTextures(1, textureHandle, 0);
		int errno = GLES20.glGetError();
		if(errno != GLES20.GL_NO_ERROR) {
			Log.d("GLES", "glGenTextures.error:" + errno);
		}
		if (textureHandle[0] != 0) {
			// This name only shows that GL can make one; uploadTexture generates the texture's own.
			GLES20.glDeleteTextures(1, textureHandle, 0);
			Bitmap bitmap = null;
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inScaled = false; //原寸大で読み込むための指定
			try {
				// Decode failures, including OutOfMemoryError, are caught. The bitmap stays null
				// and the upload falls back.
				bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId, options);
			} catch (Error e) {
				e.printStackTrace();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return loadTexture(bitmap, minFilter, magFilter);
		} else {
			// TextureManager treats -1 as "no id" and caches nothing for it.
			return -1;
		}
	}

	/**
	 * The first handle uploadTexture returns while this is 0 becomes the fallback. That can be a
	 * texture whose bitmap was null, which holds no image.
	 */
	public static int fallbackTexture = 0;
	public static int loadTexture(Bitmap bitmap, int minFilter, int magFilter) {
		return uploadTexture(bitmap, minFilter, magFilter, true);
	}
	/**
	 * With recycle true the bitmap is freed after upload. Pass false to keep using it afterwards.
	 */
	public static int uploadTexture(Bitmap bitmap, int minFilter, int magFilter, boolean recycle) {
		int textureHandle[] = new int[1];
		GLES20.glGenTextures(1, textureHandle, 0);
		int errno = GLES20.glGetError();
		if(errno != GLES20.GL_NO_ERROR) {
			Log.d("GLES", "glGenTextures.error:" + errno);
		}
		if (textureHandle[0] != 0) {
			// Bind to the texture in OpenGL
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle[0]);
			errno = GLES20.glGetError();
			if(errno != GLES20.GL_NO_ERROR) {
				Log.d("GLES", "glBindTexture.error:" + errno);
			}

			// Set filtering
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, minFilter);
			errno = GLES20.glGetError();
			if(errno != GLES20.GL_NO_ERROR) {
				Log.d("GLES", "glBindTexture.GL_TEXTURE_MIN_FILTERerror:" + errno);
			}
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, magFilter);
			errno = GLES20.glGetError();
			if(errno != GLES20.GL_NO_ERROR) {
				Log.d("GLES", "glBindTexture.GL_TEXTURE_MAG_FILTER error:" + errno);
			}
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
			errno = GLES20.glGetError();
			if(errno != GLES20.GL_NO_ERROR) {
				Log.d("GLES", "glBindTexture.GL_TEXTURE_WRAP_S error:" + errno);
			}
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
			errno = GLES20.glGetError();
			if(errno != GLES20.GL_NO_ERROR) {
				Log.d("GLES", "glBindTexture.GL_TEXTURE_WRAP_T error:" + errno);
			}

			if (bitmap != null) {
				// Load the bitmap into the bound texture.
				GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
				errno = GLES20.glGetError();
				if(errno != GLES20.GL_NO_ERROR) {
					Log.d("GLES", "texImage2D.error:" + errno);
				}

				// Recycle the bitmap, since its data has been loaded into OpenGL.
				if (recycle) {
					bitmap.recycle();
				}

				// 画像を縮小する場合、ミップマッピングを使うと良い
				if (minFilter == GLES20.GL_LINEAR_MIPMAP_LINEAR ||
					minFilter == GLES20.GL_LINEAR_MIPMAP_NEAREST)
				{
					GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
				}
			} else {
				// With a null bitmap, the fallback is returned instead of the new empty texture,
				// which is deleted, whenever a fallback exists.
				if(TextureHelper.fallbackTexture != 0) {
					GLES20.glDeleteTextures(1, textureHandle, 0);
					return TextureHelper.fallbackTexture;
				}
			}
		}

		// glGenTextures gave no handle.
		if (textureHandle[0] == 0 && TextureHelper.fallbackTexture != 0) {
			return TextureHelper.fallbackTexture;
		}
		// if fallbackTexture is not set, set here to the loaded texture
		if (TextureHelper.fallbackTexture == 0) {
			TextureHelper.fallbackTexture = textureHandle[0];
		}

		return textureHandle[0];
	}
}
