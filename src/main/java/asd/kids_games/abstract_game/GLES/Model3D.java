/*
 * Describes a model whose mesh frames are read from an asset database in the background, starting
 * from the constructor. draw does nothing until the background task sets isLoaded, then picks one
 * frame by number. remove waits for that task before clearing each frame's coordinate buffers.
 */
package asd.kids_games.abstract_game.GLES;

import java.nio.Buffer;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class Model3D {

	float[] ambientColor;
	float[] diffuseColor;
	float scale = 1f;
	boolean needsReload;
	int firstFrame;
	String databaseName;
	String meshName;
	public volatile boolean isLoaded;
	public volatile boolean isLoadInProgress;

	public ArrayList<Mesh> meshs = new ArrayList<Mesh>();
	public Model3D(String databaseName, String meshName, float scale, float[] ambientColor, float[] diffuseColor, int firstFrame) {
		this.databaseName = databaseName;
		this.meshName = meshName;
		
		this.scale = scale;
		this.ambientColor = ambientColor;
		this.diffuseColor = diffuseColor;
		this.firstFrame = firstFrame;
		
		//Start async Loading of mesh
		load();
	}
	
	Future<String> loadTask;
	
	public void draw(float x, float y, float z, float angleX, float angleY, float angleZ, float scaleX, float scaleY, float scaleZ, TexturesCash.Texture texture, int frameNum) {
		if (!isLoaded)
			return;
		if (!meshs.isEmpty()) {
			
			// Frame numbers wrap over the frame count: with 3 frames, 5 gives 2 and -4 gives
			// abs(-1) = 1.
			Mesh mesh = meshs.get(Math.abs(frameNum % meshs.size()));
			mesh.setTexture(texture.getTexture());
			GLES_Programs.currentProgram.drawMesh(mesh, x, y, z, angleX, angleY, angleZ, scaleX, scaleY, scaleZ);
		}
	}
	
	public void load() {
        // The two volatile flags are written by the background task. They stop a second submission
        // while a load is running or after it has succeeded.
        if (!isLoaded && !isLoadInProgress) {  
            // load the mesh frames asynchronously  
        	isLoadInProgress = true ;
        	loadTask = MeshLoader.loadframes(this);

        }  
	}

	public void remove() {
		if (loadTask != null)
			try {
				// Waiting for the task first keeps the buffers from being cleared while frames are
				// still being added.
				loadTask.get();
			} catch (InterruptedException | ExecutionException e) {
				e.printStackTrace();
			}
		for (Mesh m : meshs) {
			try {
			m.mVertexCoords.clear();
			m.mVertexCoords = null;
			m.mNormalCoords.clear();
			m.mNormalCoords = null;
			((Buffer) m.mTextureCoords).clear();
			m.mTextureCoords = null;
			} catch (NullPointerException n) {}
		}
		
	}
}
