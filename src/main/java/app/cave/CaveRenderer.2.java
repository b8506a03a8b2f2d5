package app.cave;

import android.util.Log;
import app.dorverex.princess_dragon_cave.LevelBase;
import app.dorverex.princess_dragon_cave.LevelSelect;
import app.core.BaseGameActivity;
import app.render.Mesh;
import app.render.MeshRenderer;
import app.render.Scene;
import app.render.TextureManager;
import resource.ImageRes;

public class CaveRenderer extends MeshRenderer {

	private Behavior currentPhase;


	public static LevelSelectionRenderer dragonScene = null;
    public class LevelSelectionRenderer extends Behavior {
	
    	public LevelSelectionRenderer() {
			Log.d("SCENE", "LevelSelectionRenderer create");

		}
	
	
		@Override
		public boolean isReady() {
			return getRunningGirl(CaveRenderer.this).firstMesh.loaded && getRunningGirl(CaveRenderer.this).secondMesh.loaded;
		}
	
		@Override
		public void release() {
			Log.d("SCENE", "LevelSelectionRenderer remove");

	        // Each release has its own try, so a null resource does not skip releasing the others.
	        try {
	        	planeMotion.release();
	        }
	        catch (NullPointerException e) {
	            e.printStackTrace();
	        }
	        try {
	        	planeShadow.release();
	        }
	        catch (NullPointerException e) {
	            e.printStackTrace();
	        }
	        try {
	        	planeModel.release();
	        }
	        catch (NullPointerException e) {
	            e.printStackTrace();
	        }
	        try {
	        	polusferaModel.release();
	        }
	        catch (NullPointerException e) {
	            e.printStackTrace();
	        }
	        try {
	        	polusferaAnim.release();
	        }
	        catch (NullPointerException e) {
	            e.printStackTrace();
	        }
	        try {
	        	markerModel.release();
	        }
	        catch (NullPointerException e) {
	            e.printStackTrace();
	        }
	        try {
	        	markerAnim.release();
	        }
	        catch (NullPointerException e) {
	            e.printStackTrace();
	        }
		}
	
		final TextureManager.Texture planeMotion = getTexturesC().new Texture(ImageRes.planeMotionImage);
		final TextureManager.Texture planeShadow = getTexturesA().new Texture(ImageRes.planeShadowImage);
	
		final Mesh planeModel = new Mesh("menu.db", "plane", 600.f, null, null, -1);
	
		final float[] polusferaTint = new float[] {0.f, 0.f, 0.f, 1.f};
		final Mesh polusferaModel = new Mesh("menu.db", "polusfera", 5.f, polusferaTint, null, -1);
	
		final TextureManager.Texture polusferaAnim = getTexturesD().new Texture(ImageRes.animImage);

		final float[] markerTint = new float[] {0.f, 1.f, 0.f, 1.f};
		final Mesh markerModel = new Mesh("menu.db", "v", 3.f, markerTint, null, -1);
	
		final TextureManager.Texture markerAnim = getTexturesB().new Texture(ImageRes.animImage);
	
	
		void renderSelection(LevelSelect levelSelect) {

			getBackgroundSprites(CaveRenderer.this).use();
			posX = levelSelect.girl.posX;
	        posY = levelSelect.girl.posY;
	
	        // The light follows the girl at a fixed height of 2.
	        Scene.ambientLightPosition[0] = posX;
	        Scene.ambientLightPosition[1] = posY;
	        Scene.ambientLightPosition[2] = 2.f;
	        
	        updateCamera();
	        
	        //draw sprites
	        if(isReady()) {
		        // State 0 always draws frame 0; states other than 0 and 1 draw no girl.
		        switch(levelSelect.girl.state) {
				case 0:
					getStayingGirl(CaveRenderer.this).draw(levelSelect.girl.posX, levelSelect.girl.posY, 0, levelSelect.girl.heading, 0.6f, 0);
					break;
				case 1:
					getRunningGirl(CaveRenderer.this).draw(levelSelect.girl.posX, levelSelect.girl.posY, 0, levelSelect.girl.heading, 0.6f, levelSelect.girl.frame);
					break;
		        }
	        }
	
	        //draw maps
	        planeModel.draw(0.f, 0.f, -0.01f,																					0.f, 0.f, 0.f, 2.f, 2.f, 2.f, planeShadow, 0);
	        // The shadow pass sits 0.01 lower at double scale, so this layer is drawn over it.
	        planeModel.draw(0.f, 0.f, 0.f,																						0.f, 0.f, 0.f, 1.f, 0.5f, 1.f, planeMotion, 0);
	       
	        int[] levelRew = new int[10];
	        
	        // Counts levels below the current id by index modulo 10; e.g. id 23 gives entries 0 to
	        // 2 a count of 3 and the rest 2.
	        for(int i = 0; i < BaseGameActivity.getLevelId(); i++){
	        	levelRew[i % 10]++;
	        }
	        
	        // tint the dome green for open levels, red for locked ones
	        for(int i = 0; i < LevelSelect.levelPositions.length; i++) {
	        	// Levels up to and including the current id count as open.
	        	if(BaseGameActivity.getLevelId() >= i) {
		        	if(levelRew[i] == 0) {
		        		polusferaTint[0] = 0.f;
		        		polusferaTint[1] = 1.f;
		        		polusferaModel.draw(LevelSelect.levelX(i), LevelSelect.levelY(i), 0.f,				0.f, 0.f, 0.f, 1, 1, 1, polusferaAnim, 0);
		        	}
		
		        	else {
		        		for(int j = 0; j < levelRew[i]; j++) {
		        			// Markers step by 0.3 divided by their count, capped at 0.05; e.g. 3
		        			// markers step 0.05, 10 markers step 0.03.
		        			markerModel.draw(j * Math.min(0.3f / levelRew[i], 0.05f) + LevelSelect.levelX(i), LevelSelect.levelY(i), 0.f,				0.f, 0.f, 0.f, 1, 1, 1, polusferaAnim, 0);
		        		}
		        	}
	        	}
	        	else {
	        		polusferaTint[0] = 1.f;
	        		polusferaTint[1] = 0.f;
	        		polusferaModel.draw(LevelSelect.levelX(i), LevelSelect.levelY(i), 0.f,				0.f, 0.f, 0.f, 1, 1, 1, polusferaAnim, 0);
	
	        	}
	        }

		}
		
	    public void updateCamera() {
			// The view looks one unit ahead of the girl from 3 units behind and 4 up; e.g. girl at
			// (2, 5) gives target (2, 6, 0) and camera (2, 3, 4).
			cameraTarget[0] = posX;
			cameraTarget[1] = posY + 1;
			cameraTarget[2] = 0;
			cameraPosition[0] = cameraTarget[0];
			cameraPosition[1] = cameraTarget[1] - 3;
			cameraPosition[2] = 4;
		        
			updateView();
	    }

		float posX;
		float posY;
	}

    abstract public class Behavior {

    	public Behavior() {
    		// Any scene still pending is released before this one takes its place, so only one
    		// pending scene holds GPU resources at a time.
    		if(getPendingScene(CaveRenderer.this) != null) {
        		getPendingScene(CaveRenderer.this).release();
    		}
    		setPendingScene(CaveRenderer.this, this);
		}
	

		public abstract boolean isReady();

		abstract void release();

		public void render(LevelBase levelSelect) {
		}

    }

    private Scene.DropShaderProgram decor;

}
