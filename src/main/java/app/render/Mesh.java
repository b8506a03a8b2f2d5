/*
 * Holds the frames of one model read from a bundled database and draws one of them per call. The
 * constructor stores the load settings and starts an asynchronous load through MeshLoader, which
 * fills frames and sets loaded; draw does nothing until that has happened. release waits for any
 * pending load before clearing each frame's buffers.
 */
package app.render;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class Mesh {
	float[] color;
	float[] rotation;
	float scale;
	String meshName;
	String databaseName;
	public ArrayList frames;
	int firstFrame;
	/**
	 * Written by the loader's worker thread and read on the drawing thread, hence volatile.
	 */
	public volatile boolean loading;
	public volatile boolean loaded;
	Future loadTask;
	boolean dirty;
	public Mesh(String databaseName, String meshName, float scale, float[] color, float[] rotation, int firstFrame) {
		frames = new ArrayList();
		this.databaseName = databaseName;
		this.meshName = meshName;
		this.scale = scale;
		this.color = color;
		this.rotation = rotation;
		this.firstFrame = firstFrame;
		startLoad();
	}


	public void draw(float x, float y, float z, float rx, float ry, float rz, float scaleX, float scaleY, float scaleZ, TextureManager.Texture tex, int frameNumber) {
		if(!loaded) {
			return;
		}
		if (!frames.isEmpty()) {
			// Math.abs keeps negative frame numbers in range. For example, frameNumber -5 with 3 frames
			// gives -5 % 3 = -2, which becomes frame 2.
			MeshFrame m = (MeshFrame) frames.get(Math.abs(frameNumber % frames.size()));
			m.setTextureId(tex.getTextureId());
			Scene.meshDrawer.drawMesh(m, x, y, z, rx, ry, rz, scaleX, scaleY, scaleZ);
		}
	}

	public void startLoad() {
		// The two flags stop a second call from queuing another load while one runs or after one
		// succeeded; a failed load leaves both false, so calling this again retries.
		if (!loaded &&!loading) {
			loading = true;
			loadTask = MeshLoader.loadAsync(this);
		}
	}



	public void release() {
		if (loadTask != null) {
			try {
				// Blocks until the worker finishes, so buffers are not cleared while the loader is
				// still filling frames.
				loadTask.get();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
		}
		Iterator<MeshFrame> i = frames.iterator();
		while(i.hasNext()) {
			MeshFrame m = i.next();
			try {
				m.vertexBuffer.clear();
				m.vertexBuffer = null;
				m.normalBuffer.clear();
				m.normalBuffer = null;
				m.texCoordBuffer.clear();
				m.texCoordBuffer = null;
			} catch (NullPointerException ex) {
			}
		}
	}
}
