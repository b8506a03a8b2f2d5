/*
 * Caches OpenGL texture handles keyed by resource id and filter pair. Texture is an inner class,
 * so all its instances from one TexturesCash share the textureIds map. getTexture loads a handle
 * through TextureHelper on first use, and remove deletes it from GL and from the map.
 */
package asd.kids_games.abstract_game.GLES;

import android.opengl.GLES20;
import android.util.Log;

import asd.kids_games.abstract_game.ActivityAbstract;

import java.util.ArrayList;
import java.util.HashMap;

public class TexturesCash {

	public class Texture {
		int resourceId;
		int minFilter;
		int magFilter;

		public Texture(int resourceId, int minFilter, int magFilter) {
			this.resourceId = resourceId;
			this.minFilter = minFilter;
			this.magFilter = magFilter;
		}
		public Texture(int resourceId) {
			this(resourceId, GLES20.GL_LINEAR, GLES20.GL_LINEAR);
		}
		
		@Override
		public boolean equals(Object object) {
			 
	        return ((Texture)object).resourceId == resourceId &&
	        		((Texture)object).minFilter == minFilter &&
	        		((Texture)object).magFilter == magFilter;
		}
		
		@Override
		public int hashCode() {
			// The hash is built from the same three fields equals compares, so equal textures hash
			// alike. For example, id 7 with filters 1 and 2 gives 7 + 1000 + 200000 = 201007.
			return resourceId +1000 * minFilter + 100000 * magFilter;
	    }
		
	    public int getTexture() {
	    	Integer texId = textureIds.get(this);
	    	if (texId == null) {
	    		loadAndCache();
	    		texId = textureIds.get(this);
	    	}
	        return texId;
	    }
	    private void loadAndCache() {
	    	Log.d("Loading", "loading texture:" + this.resourceId);
	        int textureHandle = TextureHelper.loadTexture(ActivityAbstract.getActivity(), this.resourceId, this.minFilter, this.magFilter);	    	
	        // -1 means TextureHelper could not generate a texture name. In that case nothing is
	        // stored, and the next getTexture call tries to load again.
	        if (textureHandle != -1) {
	            textureIds.put(this, textureHandle);
	        }    	
	    }
		public void remove() {

	    	Integer texId = textureIds.get(this);
	    	if (texId != null) {
	    		if (texId > 0) { 
					GLES20.glDeleteTextures(1, new int[] {texId}, 0);
					texId = 0;
	    		}
    			textureIds.remove(this);
	    	}
		}
	}
	HashMap<Texture, Integer> textureIds = new HashMap<Texture, Integer>();
	
	ArrayList<Texture> textures = new ArrayList<Texture>();

}
