package asd.kids_games.abstract_game.GLES;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

public class TextureHelper {
	/**
	 * The first texture created becomes the fallback. It is returned when a later load gets no
	 * texture name, or no bitmap while this is set.
	 */
	public static int defTexture;
    /**
     * Loads a texture from a drawable resource.
     * 
     * @return An OpenGL texture handle, or -1 if no texture name could be generated.
     */
    public static int loadTexture(Context c, int resourceId, int minFilter, int magFilter) {
    	// This name is only checked for being nonzero and then deleted; the handle returned comes
    	// from the bitmap overload, which generates its own.
    	int[] tex = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        int errno = GLES20.glGetError();
        if (errno != GLES20.GL_NO_ERROR) {
    	    Log.d("GLES", "glGenTextures.error:"+errno);

        }
        int returns = -1;
		if (tex[0] != 0) {
			GLES20.glDeleteTextures(1, tex, 0);
	        BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inScaled = false;   // No pre-scaling
	        Bitmap bitmap = null;
			try {
				// Decode failures, OutOfMemoryError included, leave bitmap null, so the overload
				// returns the fallback if one exists.
				bitmap = BitmapFactory.decodeResource(c.getResources(), resourceId, options);
			} catch (Error | Exception e) {
				e.printStackTrace();
			}
	        returns = loadTexture(bitmap,  minFilter, magFilter);
		}
		return returns;
    }

    /**
     * Uploads a bitmap into a new OpenGL texture.
     * 
     * @return An OpenGL texture handle; the default texture is returned when none could be created.
     */
    public static int loadTexture(Bitmap bitmap, int minFilter, int magFilter, boolean bitmapShouldBeRecycled) {
        int[] tex = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        int errno = GLES20.glGetError();
        if (errno != GLES20.GL_NO_ERROR) {
    	    Log.d("GLES", "glGenTextures.error:"+errno);
        }
        if (tex[0] != 0) {
    	    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex[0]);
    	    errno = GLES20.glGetError();
            if (errno != GLES20.GL_NO_ERROR) {
        	    Log.d("GLES", "glBindTexture.error:"+errno);
            }
    	    // Parameters apply to the bound texture, so binding has to come first.
    	    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, minFilter);
    	    errno = GLES20.glGetError();
            if (errno != GLES20.GL_NO_ERROR) {
        	    Log.d("GLES", "glBindTexture.GL_TEXTURE_MIN_FILTER" + "error:"+errno);
            }
    	    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, magFilter);
    	    errno = GLES20.glGetError();
            if (errno != GLES20.GL_NO_ERROR) {
        	    Log.d("GLES", "glBindTexture.GL_TEXTURE_MAG_FILTER" + " error:"+errno);
            }
    	    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
    	    errno = GLES20.glGetError();
            if (errno != GLES20.GL_NO_ERROR) {
        	    Log.d("GLES", "glBindTexture.GL_TEXTURE_WRAP_S" + " error:"+errno);
            }
    	    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
    	    errno = GLES20.glGetError();
            if (errno != GLES20.GL_NO_ERROR) {
        	    Log.d("GLES", "glBindTexture.GL_TEXTURE_WRAP_T" + " error:"+errno);
            }
		    if (bitmap != null) {
		        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
	    	    errno = GLES20.glGetError();
	            if (errno != GLES20.GL_NO_ERROR) {
	        	    Log.d("GLES", "texImage2D.error:"+errno);
	            }
		        // After recycling, the caller must not use the bitmap. The three-argument overload
		        // always recycles.
		        if (bitmapShouldBeRecycled)
		        	bitmap.recycle();
		        // Mipmaps come from level 0, so they are generated after the upload and only for
		        // these two min filters.
		        if (minFilter == GLES20.GL_LINEAR_MIPMAP_LINEAR || minFilter == GLES20.GL_LINEAR_MIPMAP_NEAREST) {
					GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
		        }
		    }
		    else {
		    	// With no bitmap and no fallback yet, the empty new texture is returned and
		    	// becomes the fallback; with a fallback, the new texture is deleted.
		    	if (defTexture != 0) {
		    		GLES20.glDeleteTextures(1, tex, 0);
		    		return defTexture;
		    	}
		    }
        }
        if (tex[0] == 0 && defTexture != 0) {
        	tex[0] = defTexture;
        } else {
        	if (defTexture == 0)
        		defTexture = tex[0];
        }
        return tex[0];
    }
    public static int loadTexture(Bitmap bitmap, int minFilter, int magFilter) {


		return loadTexture(bitmap, minFilter, magFilter, true);
    }
}
