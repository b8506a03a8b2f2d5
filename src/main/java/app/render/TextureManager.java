/*
 * Caches GL texture names per Texture description, uploading a drawable resource on first use and
 * deleting it on release. textureIds maps a Texture, compared by resource and both filters, to its
 * GL name, so two equal Texture objects share one upload.
 */
package app.render;

import android.opengl.GLES20;
import android.util.Log;

import app.core.BaseGameActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class TextureManager {
	HashMap textureIds = new HashMap();
	ArrayList textures = new ArrayList();


	/*
	@param resourceId テクスチャリソースのR.drawable.*
	@param minFilter 画像を縮小する際の補間方法
	@param magFilter 画像を拡大する際の補間方法
	 */
	public class Texture {
		int resourceId;
		int minFilter;
		int magFilter;

		public Texture(int resourceId) {
			this(resourceId, GLES20.GL_LINEAR, GLES20.GL_LINEAR);
		}

		public Texture(int resourceId, int minFilter, int magFilter) {
			this.resourceId = resourceId;
			this.minFilter = minFilter;
			this.magFilter = magFilter;
		}
		public int getTextureId() {
			Integer id = (Integer) textureIds.get(this);
			if (id == null) {
				upload();
				id = (Integer) textureIds.get(this);
			}
			return id;
		}
		public void release() {
			Integer id = (Integer) textureIds.get(this);
			if (id == null) return;
			// Only positive names are deleted; the entry is removed either way, so the next
			// getTextureId uploads again.
			if (id > 0) {
				int[] t = {
					id
				};
				GLES20.glDeleteTextures(1, t, 0);
			}
			textureIds.remove(this);
		}
		private void upload() {
			Log.d("Loading", "loading texture:" + resourceId);
			int id = TextureHelper.loadTextureResource(BaseGameActivity.getInstance(), resourceId, minFilter, magFilter);
			if (id != -1) {
				textureIds.put(this, id);
			}
		}
		public boolean equals(Object other) {
			Texture t = (Texture) other;
			return t.resourceId == resourceId &&
				t.minFilter == minFilter &&
				t.magFilter == magFilter;
		}
		public int hashCode() {
			// Example: resourceId 5, minFilter 2, magFilter 3 give 5 + 2000 + 300000 = 302005; for
			// large values the sum may overflow, which only changes the hash, since equals decides
			// matches.
			return resourceId + minFilter * 1000 + magFilter * 100000;
		}
	}

}
