/*
 * Draws every game screen with OpenGL ES 2.0. Each frame drawScene ticks the frame-rate monitor,
 * reads the current screen from BaseGameActivity and picks a scene renderer by levelId % 10,
 * building it on first use and then calling its render. At most one scene renderer holds meshes
 * and textures at a time, because the SceneRenderer constructor releases the previous renderer and
 * drawScene releases the level or selection renderer when switching between them. Each renderer
 * writes the shared camera and Scene light arrays, switches shader programs and draws meshes from
 * its game state; most of them draw the hero only once their isReady test passes. The FpsMonitor's
 * quality value, from 0 to 1, scales draw distances and ray-casting steps. Helper classes for girl
 * poses, the dragon, horizon, crystals and torches are built by the renderers that use them and
 * freed in those renderers' release methods.
 */
package app.cave;

import android.util.Log;
import java.util.LinkedList;

import app.core.BaseGameActivity;
import game.Level;
import res.ImageRes;
import app.dorverex.princess_dragon_cave.DragonLabyrinthScene;
import app.dorverex.princess_dragon_cave.LabyrinthLevel;
import app.dorverex.princess_dragon_cave.LevelBase;
import app.dorverex.princess_dragon_cave.LevelSelect;
import app.render.Mesh;
import app.render.MeshRenderer;
import app.render.Scene;
import app.render.TextureManager;
import android.opengl.GLES20;
import app.dorverex.princess_dragon_cave.DragonLevel;
import app.dorverex.princess_dragon_cave.LabyrinthLevel.MazeGrid.Decor;
import app.dorverex.princess_dragon_cave.LabyrinthLevel.MazeGrid.Torch;
import app.dorverex.princess_dragon_cave.Level6Scene;
import app.dorverex.princess_dragon_cave.Level7Scene;
import app.dorverex.princess_dragon_cave.Level8Scene;
import app.dorverex.princess_dragon_cave.LevelOneScene;
import app.dorverex.princess_dragon_cave.LevelThreeScene;
import app.dorverex.princess_dragon_cave.LevelTwoScene;
import app.dorverex.princess_dragon_cave.StairsDownScene;
import app.dorverex.princess_dragon_cave.StairsDownScene.StairsMap;
import app.download.PathGenerator;
import app.render.MeshFrame;
import app.render.TextureManager.Texture;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import objects.GameObject;
import static android.opengl.GLES20.GL_CULL_FACE;
import static android.opengl.GLES20.GL_LINEAR;
import static android.opengl.GLES20.GL_LINEAR_MIPMAP_LINEAR;
import static android.opengl.GLES20.glDisable;
import static android.opengl.GLES20.glEnable;
import static java.lang.Math.abs;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Every scene renderer below is an inner class, so it reads and writes this object's cameraTarget,
 * cameraPosition, frameCount, textureManager and shader programs directly, and calls updateView.
 * Whatever one renderer leaves in these shared values is what the next draw sees.
 */
public class CaveRenderer extends MeshRenderer{

    /**
     * Static and shared. After each drawScene call at most one of levelSelectionRenderer and
     * levelRenderer is non-null, and onSurfaceCreated sets both to null.
     */
    public static LevelSelectionRenderer levelSelectionRenderer;
	public static SceneRenderer levelRenderer;
	/**
	 * The three shader programs are made in onSurfaceCreated. Renderers call use() on one before
	 * drawing: dropProgram around most particle emitters, texturedProgram for ordinary meshes, and
	 * spotLightProgram in the scenes that set the two Scene spot lights.
	 */
	private Scene.DropShaderProgram dropProgram;
	private Scene.TexturedShaderProgram texturedProgram;
	private Scene.SpotLightShaderProgram spotLightProgram;
	/**
	 * One running and one standing girl are shared by every scene renderer, and both are rebuilt
	 * in onSurfaceCreated.
	 */
	private RunningGirl runningGirl;
	private StayingGirl stayingGirl;
	/**
	 * The live SceneRenderer, assigned in the SceneRenderer constructor. Whichever renderer is
	 * constructed next calls release on it first.
	 */
	private SceneRenderer currentRenderer;
	/**
	 * Ticked at the top of every drawScene. Its quality field, from 0 to 1, scales draw distances
	 * and ray steps in the renderers.
	 */
	private final FpsMonitor fpsMonitor;
	
	public CaveRenderer() {
		// A sceneScale of 0.000005 makes Scene.worldScale 0.005. The frustum half-size and the
		// near plane are both multiplied by 7, so their ratio stays the same.
		sceneScale = 0.000005f;
		Scene.worldScale = sceneScale*1000;
		fpsMonitor = new FpsMonitor();
		frustumHalfSize*=7f;
		nearPlane*=7.f;
	}
	
	@Override
	public void drawScene() {
		fpsMonitor.tick();
		// The screen object is cast to the scene class of the chosen renderer. If the last digit
		// of levelId does not match the screen's class, the cast throws ClassCastException.
		Level scene = BaseGameActivity.currentScreen;
		// Screen kind selects which scene renderer draws this frame
		switch (scene.levelId % 10) {
		
		// The level renderer is released before the selection screen is drawn, so only one of the
		// two holds resources.
		case -1:
            // Java's remainder keeps the sign of the dividend, so levelId -1, -11 or -21 gives -1
            // and selects this case. Ids 0 to 9 and their multiples of ten pick cases 0 to 9; for
            // example, 13 picks the bridge case. Any other negative remainder matches no case, so
            // nothing is drawn that frame.
            if (levelRenderer != null) {
                levelRenderer.release();
                levelRenderer = null;
            }
			// Built on first use. Its SceneRenderer constructor releases currentRenderer before
			// any of the selection meshes or textures are created.
			if(levelSelectionRenderer==null)levelSelectionRenderer = new LevelSelectionRenderer();
			levelSelectionRenderer.renderSelection((LevelSelect)scene);
			break;

            // Every level case follows the same order: free the selection renderer, build a level
            // renderer only when none exists, then render. While levelRenderer stays set, the same
            // instance is reused whatever levelId the next screen has. It is dropped only by the
            // selection case or by a new surface.
            case 0:
                if (levelSelectionRenderer != null) {
                    levelSelectionRenderer.release();
                    levelSelectionRenderer = null;
                }

                if (levelRenderer == null) {
                    // The castle labyrinth renderer needs the LabyrinthLevel when it is built,
                    // because it derives its tile map and exit trail from the maze grid once, in
                    // its constructor.
                    levelRenderer = new CastleLabyrinthRenderer((LabyrinthLevel)scene);
                }
                levelRenderer.render(((LevelBase)scene));
                break;
            case 1:
                if (levelSelectionRenderer != null) {
                    levelSelectionRenderer.release();
                    levelSelectionRenderer = null;
                }
                if (levelRenderer == null)
                    levelRenderer = new ZigzagStage();
                levelRenderer.render(((LevelBase) scene));
                break;
            case 2:
                if (levelSelectionRenderer != null) {
                    levelSelectionRenderer.release();
                    levelSelectionRenderer = null;
                }

                if (levelRenderer == null)
                    levelRenderer = new CaveStage();
                levelRenderer.render(((LevelBase) scene));
                break;
            case 3:
                if (levelSelectionRenderer != null) {
                    levelSelectionRenderer.release();
                    levelSelectionRenderer = null;
                }
                if (levelRenderer == null)
                    levelRenderer = new BridgeRenderer();
                levelRenderer.render(((LevelBase) scene));
                break;
            case 4:
                if (levelSelectionRenderer != null) {
                    levelSelectionRenderer.release();
                    levelSelectionRenderer = null;
                }
                if (levelRenderer == null)
                    levelRenderer = new CaveLabyrinthRenderer((DragonLabyrinthScene)scene);
                levelRenderer.render(((LevelBase) scene));
                break;
            case 5:
                if (levelSelectionRenderer != null) {
                    levelSelectionRenderer.release();
                    levelSelectionRenderer = null;
                }
                if (levelRenderer == null)
                    levelRenderer = new StairsDownRenderer();
                levelRenderer.render(((LevelBase) scene));
                break;
            case 6:
                if (levelSelectionRenderer != null) {
                    levelSelectionRenderer.release();
                    levelSelectionRenderer = null;
                }
                if (levelRenderer == null)
                    levelRenderer = new ForestRenderer();
                levelRenderer.render(((LevelBase) scene));
                break;
            case 7:
                if (levelSelectionRenderer != null) {
                    levelSelectionRenderer.release();
                    levelSelectionRenderer = null;
                }
                if (levelRenderer == null)
                    levelRenderer = new BrevnaRenderer();
                levelRenderer.render(((LevelBase) scene));
                break;
            case 8:
                if (levelSelectionRenderer != null) {
                    levelSelectionRenderer.release();
                    levelSelectionRenderer = null;
                }
                if (levelRenderer == null)
                    levelRenderer = new RoadLevelRenderer();
                levelRenderer.render(((LevelBase) scene));
                break;
            case 9:
                if (levelSelectionRenderer != null) {
                    levelSelectionRenderer.release();
                    levelSelectionRenderer = null;
                }
                if (levelRenderer == null) {
                    levelRenderer = new KakIndiaRenderer();
                }
                levelRenderer.render(((LevelBase) scene));
                break;
		}
	}
	
	
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Runs for each new GL surface. The programs and the two shared girls are recreated, and
		// both renderer references are cleared, so the next drawScene builds a renderer whose
		// meshes and textures are created after this point.
		dropProgram = new Scene.DropShaderProgram();
		texturedProgram = new Scene.TexturedShaderProgram();
		spotLightProgram = new Scene.SpotLightShaderProgram();
		// The superclass setup runs after the three programs are built and before the girls are
		// created.
		super.onSurfaceCreated(gl, config);
		runningGirl = new RunningGirl();
		stayingGirl = new StayingGirl();
		// The old renderers are not released here. currentRenderer still refers to the last one
		// built, so the next SceneRenderer constructor calls release on it.
		levelSelectionRenderer = null;
		levelRenderer = null;
		created = true;
		// created is set first, and the loading screen is hidden only when isLoaded also reports
		// true at this moment.
		if(isLoaded())hideLoading();
	}

    /**
     * Base of the per-screen renderers. A subclass's field initialisers and constructor body run
     * after this constructor, so the previous renderer is released before the new one creates
     * anything. render draws one frame, isReady is the subclass's own test before drawing its
     * hero, and release frees its meshes and textures.
     */
    public abstract class SceneRenderer{
        /**
         * Only one scene renderer is live at a time. The previous one is released before this one
         * takes its place, and every subclass goes through this.
         */
        public SceneRenderer(){
            if (currentRenderer != null)
                currentRenderer.release();
            currentRenderer = this;
        }

        /**
         * Draws nothing by default. Every level renderer overrides it; LevelSelectionRenderer is
         * driven through renderSelection instead.
         */
        public void render(LevelBase scene) {

        }

        public abstract boolean isReady();

        /**
         * Called from drawScene or from the next renderer's constructor. Every implementation
         * wraps each resource release in its own catch for NullPointerException, so one failed
         * release does not skip the rest.
         */
        abstract void release();
    }

    /**
     * Shared dress colour, RGB 0.1, 0.1, 1. Every girl class copies only its first three entries
     * into its dress tint before drawing, so changing dressColor[3] has no effect on the girls.
     */
    public float[] dressColor = new float[] {0.1f, 0.1f, 1.f, 1.f};

    /**
     * The standing girl: a body mesh and a dress mesh from girl.db, each with its own texture,
     * drawn at the same spot, turn and frame.
     */
    class StayingGirl{
        final Mesh dressSprite, bodySprite;
        /**
         * The meshes are built at scale/2, that is 0.5, the same size as RunningGirl's spriteSize.
         */
        final float scale = 1f;
        /**
         * The array handed to the dress mesh. Its RGB entries are rewritten from dressColor before
         * each draw, and the body mesh gets no tint array.
         */
        final float[] dressTint = new float[] {1, 1, 1, 1};
        final TextureManager.Texture bodyTexture;
        final TextureManager.Texture dressTexture;

        public StayingGirl(){
            bodyTexture = textureManager.new Texture(ImageRes.girlBodyTexture);
            dressTexture = textureManager.new Texture(ImageRes.girlDressTexture);
            dressSprite = new Mesh("girl.db","stay_dress_",scale/2, dressTint, null, 0);
            bodySprite = new Mesh("girl.db","stay_body_",scale/2, null, null, 0);
        }

        /**
         * Draws nothing until both meshes report loaded, so it may be called while loading is
         * still going on. The heading angle becomes -angle + 180 for the mesh, scale applies to
         * all three axes, and i is the mesh frame.
         */
        void draw(float x, float y, float z, float angle, float scale, int i) {
            if(bodySprite.loaded && dressSprite.loaded) {
                // The dress is tinted from dressColor each draw, and alpha stays at 1.
                dressTint[0]= 1*dressColor[0];
                dressTint[1]= 1*dressColor[1];
                dressTint[2]= 1*dressColor[2];
                dressSprite.draw(x, y, z, 0, 0, -angle + 180, scale, scale, scale, dressTexture, i);
                bodySprite.draw(x, y, z, 0, 0, -angle + 180, scale, scale, scale, bodyTexture, i);
            }
        }
    }

    /**
     * The running girl. Its draw does not test loaded; most renderers call it only after their
     * isReady has found dressSprite and bodySprite loaded.
     */
    public class RunningGirl{
        /**
         * Public so that the renderers' isReady methods can read the loaded flags of these two
         * meshes.
         */
        public final Mesh dressSprite, bodySprite;
        private final float scale = 1f;
        private final float spriteSize = 0.5f;
        private final float[] dressTint = new float[] {1, 1, 1, 1};
        final TextureManager.Texture bodyTexture;
        final TextureManager.Texture dressTexture;

        public RunningGirl(){
            bodyTexture = textureManager.new Texture(ImageRes.girlBodyTexture);
            dressTexture = textureManager.new Texture(ImageRes.girlDressTexture);
            dressSprite = new Mesh("girl.db","run_dress_",spriteSize, dressTint, null, 0);
            bodySprite = new Mesh("girl.db","run_body_",spriteSize, null, null, 0);
        }

        /**
         * Same layout as StayingGirl.draw: the dress is drawn first, then the body, both turned to
         * -angle + 180 and sharing frame i.
         */
        void draw(float x, float y, float z, float angle, float scale, int i) {
            dressTint[0]= 1*dressColor[0];
            dressTint[1]= 1*dressColor[1];
            dressTint[2]= 1*dressColor[2];
            dressSprite.draw(x, y, z, 0, 0, -angle + 180, scale, scale, scale, dressTexture, i);
            bodySprite.draw(x, y, z, 0, 0, -angle + 180, scale, scale, scale, bodyTexture, i);
        }
    }


    // Measures frame rate and eases the rendering quality towards a target that follows it
    class FpsMonitor {
		/**
		 * Only the latest 200 frame timestamps are kept, so the frame rate is an average over
		 * roughly the last 200 frames.
		 */
		private final int maxSamples = 200;
		/**
		 * A raw list of Long millisecond timestamps. Each element is cast back to long when read.
		 */
		final LinkedList frameTimes = new LinkedList();
		/**
		 * Outside the 25 to 30 fps band, targetQuality moves 0.0025 per frame, so falling from 1
		 * to 0 takes 400 consecutive slow frames.
		 */
		private final float adjustStep = 0.0025f;
		private float targetQuality = 1;
		/**
		 * The value the renderers read. It trails targetQuality and, like it, stays between 0 and
		 * 1.
		 */
		float quality = 1;
		/**
		 * Between minFps and maxFps inclusive, the target is left unchanged.
		 */
		private final int minFps = 25;
		private final int maxFps = 30;
		
		
		/**
		 * Called once per frame from drawScene. It appends the current time, trims the history to
		 * maxSamples and updates both quality values.
		 */
		void tick(){
			frameTimes.add(System.currentTimeMillis());
			if(frameTimes.size()>maxSamples)frameTimes.removeFirst();
			// The span between the oldest and newest timestamps is divided by the sample count.
			// For example, 200 stamps over 6000 ms give 30 ms, so curFps is 33 and the target
			// rises. With a single stamp the span is 0, which is taken as 1 ms, that is 1000 fps.
			int frameMillis = (int)Math.abs(((long)(frameTimes.getFirst()) - (long)(frameTimes.getLast()))/frameTimes.size());
			int curFps = 1000/(frameMillis <= 0 ? 1 : frameMillis);
			
			// Below 25 fps the target drops by adjustStep, and above 30 fps it rises by the same
			// step; both are clamped to the range 0 to 1.
			if(curFps<minFps){
				targetQuality = Math.max(0, targetQuality-adjustStep);
			}
			else
				if(curFps>maxFps){
					targetQuality = Math.min(1, targetQuality+adjustStep);
				}
			
			// A single gap of more than 50 ms between the last two timestamps cuts the target by
			// 0.1 at once, on top of the average test. This needs more than two stored timestamps.
			if(frameTimes.size()>2 && (long)frameTimes.get(frameTimes.size()-1)- (long)frameTimes.get(frameTimes.size()-2)>50){
				Log.e("TMP","TIME TROUBLE!!!"+(((long)frameTimes.get(frameTimes.size()-1)- (long)frameTimes.get(frameTimes.size()-2)))+"\nQuality= "+quality+"  fps="+curFps);
				
				targetQuality = Math.max(0, targetQuality-0.1f);
				
				// A gap of more than one second clears the whole history, so the next tick
				// averages only frames that come after it. The clear happens after this tick's
				// rate has already been used.
				if((long)frameTimes.get(frameTimes.size()-1)- (long)frameTimes.get(frameTimes.size()-2)>1000)
				frameTimes.clear();
			}
			// quality closes 5% of the gap to the target each frame. With target 0.5 and quality 1
			// it becomes 0.975, then 0.95125.
			quality +=(targetQuality-quality)*0.05f;
		}
	}
    /**
     * Level-select screen: the girl standing or running, a ground plane drawn twice, and for each
     * level position either a tinted polusferaModel or a row of markers whose count comes from the
     * current level id.
     */
    public class LevelSelectionRenderer extends SceneRenderer {
	
    	public LevelSelectionRenderer() {
			Log.d("SCENE", "LevelSelectionRenderer create");

		}
	
	
		@Override
		public boolean isReady() {
			// Checks only the running girl's meshes; the standing girl's draw checks its own
			// meshes.
			return runningGirl.dressSprite.loaded && runningGirl.bodySprite.loaded;
		}
	
		@Override
		public void release() {
			Log.d("SCENE", "LevelSelectionRenderer remove");

	        // Each release sits in its own try block, so a NullPointerException from one resource
	        // still lets the others be released.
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
	        	polusferaTexture.release();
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
	        	markerTexture.release();
	        }
	        catch (NullPointerException e) {
	            e.printStackTrace();
	        }
		}
	
		/**
		 * Field initialisers run after the SceneRenderer constructor, so these textures and meshes
		 * are created after the previous renderer has been released.
		 */
		final TextureManager.Texture planeMotion = textureManager.new Texture(ImageRes.planeMotionImage);
		final TextureManager.Texture planeShadow = textureManager.new Texture(ImageRes.planeShadowImage);
	
		/**
		 * Drawn twice per frame, once with planeShadow and once with planeMotion.
		 */
		final Mesh planeModel = new Mesh("menu.db", "plane", 600.f, null, null, -1);
	
		/**
		 * Shared by every polusferaModel draw and rewritten before each one. Red and green are set
		 * per level position, blue stays 0 and alpha stays 1.
		 */
		final float[] polusferaTint = new float[] {0.f, 0.f, 0.f, 1.f};
		final Mesh polusferaModel = new Mesh("menu.db", "polusfera", 5.f, polusferaTint, null, -1);
	
		final TextureManager.Texture polusferaTexture = textureManager.new Texture(ImageRes.animImage);

		/**
		 * Green marker tint; it is never changed.
		 */
		final float[] markerTint = new float[] {0.f, 1.f, 0.f, 1.f};
		final Mesh markerModel = new Mesh("menu.db", "v", 3.f, markerTint, null, -1);
	
		/**
		 * markerTexture and polusferaTexture are separate Texture objects for the same image, and
		 * each is released on its own.
		 */
		final TextureManager.Texture markerTexture = textureManager.new Texture(ImageRes.animImage);
	
	
		void renderSelection(LevelSelect levelSelect) {

			// The selection screen draws everything with the textured program.
			texturedProgram.use();
			// posX and posY are set first because both the light and updateCamera read them.
			posX = levelSelect.girl.posX;
	        posY = levelSelect.girl.posY;
	
	        Scene.ambientLightPosition[0] = posX;
	        Scene.ambientLightPosition[1] = posY;
	        // The light sits 2 units above the girl.
	        Scene.ambientLightPosition[2] = 2.f;
	        
	        updateCamera();
	        
	        //draw sprites
	        if(isReady()) {
		        // State 0 draws the standing girl at frame 0 and state 1 the running girl at its
		        // own frame, both at scale 0.6. Any other state draws no girl.
		        switch(levelSelect.girl.state) {
				case 0:
					stayingGirl.draw(levelSelect.girl.posX, levelSelect.girl.posY, 0, levelSelect.girl.heading, 0.6f, 0);
					break;
				case 1:
					runningGirl.draw(levelSelect.girl.posX, levelSelect.girl.posY, 0, levelSelect.girl.heading, 0.6f, levelSelect.girl.frame);
					break;
		        }
	        }
	
	        //draw maps
	        planeModel.draw(0.f, 0.f, -0.01f,																					0.f, 0.f, 0.f, 2.f, 2.f, 2.f, planeShadow, 0);
	        // The map itself is drawn at half size along y.
	        planeModel.draw(0.f, 0.f, 0.f,																						0.f, 0.f, 0.f, 1.f, 0.5f, 1.f, planeMotion, 0);
	       
	        // levelRew[k] counts the ids below the current level id whose last digit is k. With
	        // level id 13, ids 0 to 12 give 2 to slots 0, 1 and 2, and 1 to slots 3 to 9.
	        int[] levelRew = new int[10];
	        
	        for(int i = 0; i < BaseGameActivity.getLevelId(); i++){
	        	levelRew[i % 10]++;
	        }
	        
	        // tint the dome green for open levels, red for locked ones
	        for(int i = 0; i < LevelSelect.levelPositions.length; i++) {
	        	// Position i is open when i is at most the current level id. With level id 3,
	        	// positions 0 to 2 each have a count of 1 and show one marker, position 3 has a
	        	// count of 0 and gets the green polusferaModel, and positions 4 and up get the red
	        	// one.
	        	if(BaseGameActivity.getLevelId() >= i) {
		        	if(levelRew[i] == 0) {
		        		polusferaTint[0] = 0.f;
		        		polusferaTint[1] = 1.f;
		        		polusferaModel.draw(LevelSelect.levelX(i), LevelSelect.levelY(i), 0.f,				0.f, 0.f, 0.f, 1, 1, 1, polusferaTexture, 0);
		        	}
		
		        	else {
		        		for(int j = 0; j < levelRew[i]; j++) {
		        			// Markers of one position are spaced along x by min(0.3 / n, 0.05).
		        			// Two markers sit 0.05 apart and ten sit 0.03 apart, so a row always
		        			// spans less than 0.3.
		        			markerModel.draw(j * Math.min(0.3f / levelRew[i], 0.05f) + LevelSelect.levelX(i), LevelSelect.levelY(i), 0.f,				0.f, 0.f, 0.f, 1, 1, 1, markerTexture, 0);
		        		}
		        	}
	        	}
	        	else {
	        		polusferaTint[0] = 1.f;
	        		polusferaTint[1] = 0.f;
	        		polusferaModel.draw(LevelSelect.levelX(i), LevelSelect.levelY(i), 0.f,				0.f, 0.f, 0.f, 1, 1, 1, polusferaTexture, 0);
	
	        	}
	        }

		}
		
	    /**
	     * Looks at a point 1 unit ahead of the girl on y, from 3 units behind that point and 4
	     * units up, then rebuilds the view.
	     */
	    public void updateCamera() {
			cameraTarget[0] = posX;
			cameraTarget[1] = posY + 1;
			cameraTarget[2] = 0;
			cameraPosition[0] = cameraTarget[0];
			cameraPosition[1] = cameraTarget[1] - 3;
			cameraPosition[2] = 4;
		        
			updateView();
	    }

		/**
		 * The girl's position, copied in renderSelection and read by updateCamera.
		 */
		float posX;
		float posY;
	}
	/**
	 * Level kind 0: a torch-lit castle maze seen from just behind the hero. The constructor builds
	 * one tile per open cell. Each frame the renderer casts rays from the camera to find visible
	 * cells and draws only those, lighting each with its two nearest torches. The sleeping dragon
	 * with its gate, and the rock trail leading out of the exit cell, appear only when their cells
	 * are visible.
	 */
	class CastleLabyrinthRenderer extends SceneRenderer{
		
		/**
		 * Cells are one world unit apart, and tileScale 0.5 is passed to every maze mesh.
		 */
		final float tileScale = 0.5f;
		/**
		 * The fifteen tile meshes are shared: tiles holds references to them, chosen per cell by
		 * which neighbours are open.
		 */
		final Mesh deadEndUp = new Mesh("dekor_zamka_poSectoram.db", "sector1_0", tileScale, null, null, -1);
		final Mesh deadEndLeft = new Mesh("dekor_zamka_poSectoram.db", "sector1_90", tileScale, null, null, -1);
		final Mesh deadEndRight = new Mesh("dekor_zamka_poSectoram.db", "sector1_180", tileScale, null, null, -1);
		final Mesh deadEndDown = new Mesh("dekor_zamka_poSectoram.db", "sector1_270", tileScale, null, null, -1);
	
		final Mesh elbowNorthWest = new Mesh("dekor_zamka_poSectoram.db", "sector2_0", tileScale, null, null, -1);
		final Mesh elbowNorthEast = new Mesh("dekor_zamka_poSectoram.db", "sector2_90", tileScale, null, null, -1);
		final Mesh elbowSouthEast = new Mesh("dekor_zamka_poSectoram.db", "sector2_180", tileScale, null, null, -1);
		final Mesh elbowSouthWest = new Mesh("dekor_zamka_poSectoram.db", "sector2_270", tileScale, null, null, -1);
		
		final Mesh straightNorth = new Mesh("dekor_zamka_poSectoram.db", "sector3_0", tileScale, null, null, -1);
		final Mesh straightEast = new Mesh("dekor_zamka_poSectoram.db", "sector3_90", tileScale, null, null, -1);
		final Mesh crossroadsA = new Mesh("dekor_zamka_poSectoram.db", "sector4_0", tileScale, null, null, -1);
		final Mesh crossroadsB = new Mesh("dekor_zamka_poSectoram.db", "sector4_90", tileScale, null, null, -1);
		final Mesh crossroadsC = new Mesh("dekor_zamka_poSectoram.db", "sector4_180", tileScale, null, null, -1);
		final Mesh crossroadsD = new Mesh("dekor_zamka_poSectoram.db", "sector4_270", tileScale, null, null, -1);
		final Mesh openRoom = new Mesh("dekor_zamka_poSectoram.db", "sector5_0", tileScale, null, null, -1);
		
		/**
		 * Drawn only while the dragon's rounded cell is visible.
		 */
		final Mesh sleepingDragon = new Mesh("dragon.db", "sleep_level0", 1.6f, null, null, -1);
		final Texture dragonTexture = textureManager.new Texture(ImageRes.DRAGON_TEXTURE);

		
		final Mesh fence = new Mesh("decor_zamka.db", "zabor", tileScale, null, null, -1);
		final Mesh door = new Mesh("decor_zamka.db", "door_", tileScale, null, null, 0);
		
		final Texture decorTexture = textureManager.new Texture(ImageRes.DECOR_TEXTURE);
		final Texture roadTexture = textureManager.new Texture(ImageRes.ROAD_TEXTURE);
		/**
		 * Camera heading, eased towards the hero's heading by updateCamera.
		 */
		float heading;
		
		/**
		 * Base ray length step and angle step; render shrinks both as quality rises.
		 */
		final float stepSize = 0.1f;
		final float fineStep = 0.01f;
		/**
		 * One entry per grid cell, null for closed cells, filled once by buildTileMap.
		 */
		Mesh tiles[][];
		final RockTrail rockTrail;
		final WallDecor wallDecor; 
		final CastleDecor torches;
		
		/**
		 * rockTrail is built first because buildTileMap reads its atEdge and edgeAngle for the
		 * exit cell.
		 */
		public CastleLabyrinthRenderer(LabyrinthLevel level) {
			rockTrail = new RockTrail(level);
			
			buildTileMap(level);
			Log.d("SCENE","Level0_LabirintDraconaRenderer create");
			// Replaces the outer stayingGirl with a new instance.
			stayingGirl = new StayingGirl();
			
			wallDecor = new WallDecor();
			torches = new CastleDecor();
			// frameCount restarts at 0, so isReady waits for more than 30 frames after this
			// renderer is built.
			frameCount = 0;
		}
	

		private void applyTileLight(int x, int y, LabyrinthLevel level){
			// Scene spot lights are shared static state, so this must run before each cell is
			// drawn. Only index 3 is cleared when no torch is near; indices 0–2 keep the
			// previous colour.
			Torch torch = level.maze.nearest[x][y];
			if (torch!=null){
				Scene.spotLight0Position[3] = torch.scale;
				Scene.spotLight0Position[0] = torch.posX;
				Scene.spotLight0Position[1] = torch.posY;
				Scene.spotLight0Position[2] = torch.z;
			}else{
				Scene.spotLight0Position[3] = 0;
			}						
			// Spot light 1 follows the same pattern, using nearestOther for the cell.
			Torch otherTorch = level.maze.nearestOther[x][y];
			if (otherTorch!=null){
				Scene.spotLight1Position[3] = otherTorch.scale;
				Scene.spotLight1Position[0] = otherTorch.posX;
				Scene.spotLight1Position[1] = otherTorch.posY;
				Scene.spotLight1Position[2] = otherTorch.z;
			}else{
				Scene.spotLight1Position[3] = 0;
			}				
		}
		
		/**
		 * Each torch's scale, which becomes a spot light's fourth value, rises by 0.03 per frame.
		 * Above 0.9 it drops by 0.4 with a 10% chance per frame, and above 1.1 it always drops.
		 * From 0.71 it passes 0.9 after seven frames, so after each check it stays roughly between
		 * 0.5 and 1.1. The torch objects belong to the level, so the change persists.
		 */
		private void updateFlicker(LabyrinthLevel level){
			for(int x1=0; x1< level.maze.generator.grid.width; x1++){
				for(int y1=0; y1< level.maze.generator.grid.height; y1++){
						if (level.maze.torches[x1][y1]!=null){
							level.maze.torches[x1][y1].scale+=0.03;
							if (level.maze.torches[x1][y1].scale>1.1 ||
									(level.maze.torches[x1][y1].scale>0.9 && Math.random()<0.1))
								level.maze.torches[x1][y1].scale-=0.4;
						}					
				}
			}

		}
		
		@Override
		public void render(LevelBase gameWorld) {
			// A fixed, distant ambient light with z at -1000, unlike the running levels, which
			// place the light over the hero.
			LabyrinthLevel level = (LabyrinthLevel) gameWorld;
			Scene.ambientLightPosition[0] = 1000;
			Scene.ambientLightPosition[1] = 700;
			Scene.ambientLightPosition[2] = -1000;
			
			// The camera is placed before the rays below, which start from cameraPosition.
			updateCamera(level);
			
			
			spotLightProgram.use();
			
			// state 1: running, state 0: standing
			switch (level.hero.state){
			case 1	:
				// The hero is drawn at scale 0.2; the running pose uses the hero's step count as
				// its frame.
				runningGirl.draw(level.hero.posX, level.hero.posY, 0, level.hero.heading, 0.2f, level.hero.steps);
				break;
			case 0	:
				stayingGirl.draw(level.hero.posX, level.hero.posY, 0, level.hero.heading, 0.2f, 0);
				break;
			}
			
			
			// At quality 1 both steps are halved, to an angle step of 0.005 radians (about 157
			// rays per side) and a length step of 0.05. At quality 0 they are 0.01 and 0.1.
			float angleStep = (1f-fpsMonitor.quality*0.5f)*fineStep;
			float stepSize = (1f-fpsMonitor.quality*0.5f)*this.stepSize;
			updateFlicker(level);
			
			// Visibility is rebuilt every frame; way[x][y] marks each open cell that some ray
			// reached.
			boolean way[][] = new boolean[level.maze.generator.grid.width][level.maze.generator.grid.height]; 
			// View heading in radians, measured from +y towards +x, to match the sin-for-x and
			// cos-for-y ray steps below.
			float radian = (float) Math.atan2(cameraTarget[0]-cameraPosition[0], cameraTarget[1]-cameraPosition[1]);
			// Cast rays from the camera over a quarter turn on each side to mark the visible cells
			for(float r=0; r<Math.PI/4; r+=angleStep){
				// When r/angleStep is a multiple of 5, as at r = 0, the ray starts 1 unit out;
				// otherwise it starts one length step out.
				float rayStart =1;
				if ((r/angleStep)%5!=0) rayStart = stepSize;
				 
				// A ray steps stepSize at a time until its length reaches the grid width. It marks
				// every open cell it crosses and stops at the first closed cell beyond 0.8.
				for (float l = rayStart; l<level.maze.generator.grid.width; l+=stepSize){
					// Each sample rounds to the nearest cell, so a sample at (2.4, 3.6) tests cell
					// (2, 4).
					int x = (int) Math.round(cameraPosition[0]+Math.sin(radian+r)*l); 
					int y = (int) Math.round(cameraPosition[1]+Math.cos(radian+r)*l);
					// A closed cell ends the ray only beyond 0.8 units. The camera sits 1.2 units
					// behind the hero and may be inside a wall cell, which must not hide the
					// corridor ahead.
					if (level.maze.generator.grid.isOpen(x, y)){ 
						way[x][y] = true;
					}else if (l>0.8f)break;
				}
			}
			

			// The second fan starts one angle step to the side, so the centre ray is not cast
			// twice, and sweeps the other π/4.
			for(float r=-angleStep; r>-Math.PI/4; r-=angleStep){
				float rayStart = 1;
				if ((r/angleStep)%5!=0) rayStart = stepSize;
				 
				for (float l = rayStart; l<level.maze.generator.grid.width; l+=stepSize){
					int x = (int) Math.round(cameraPosition[0]+Math.sin(radian+r)*l); 
					int y = (int) Math.round(cameraPosition[1]+Math.cos(radian+r)*l);
					if (level.maze.generator.grid.isOpen(x, y)){ 
						way[x][y] = true;
					}else if (l>0.8f)break;
				}
			}
			
						
			// Only cells that have a tile and were reached by a ray are drawn, each after its own
			// lights are set.
			for (int x=0; x<level.maze.generator.grid.width; x++){
				for (int y=0; y<level.maze.generator.grid.height; y++){
					if (tiles[x][y]!=null)
					if (way[x][y]){
						applyTileLight(x, y, level);
	
						
						// Tiles sit at integer cell positions, one world unit per cell, and all
						// use the road texture.
						tiles[x][y].draw(x, y, 0.0f, 0.0f, 0.0f,  0f,1f, 1f, 1f, roadTexture, 0);
						// Wall decor and torches of the same cell are drawn under the lights just
						// set for it.
						wallDecor.drawDecor(level,x, y);
						torches.drawTorchCell(level,x,y);
					}
				}
			}
			
			
			if (level.dragon!=null)
			if (way[Math.round(level.dragon.x)][Math.round(level.dragon.y)]){
				// The dragon is lit by the torches nearest its rounded cell.
				applyTileLight(Math.round(level.dragon.x), Math.round(level.dragon.y), level);
				
				
				sleepingDragon.draw(level.dragon.x, level.dragon.y, level.dragon.z, 0f, 0f, level.dragon.rotation, 1f, 1f, 1f, dragonTexture, 0);
				
				if (level.gate!=null){
					fence.draw(level.gate.x, level.gate.y, level.gate.z, 0f, 0f, level.gate.rotation+90, 1f, 1f, 1f,decorTexture, 0);			
					door.draw(level.gate.x, level.gate.y, level.gate.z, 0f, 0f, level.gate.rotation+90, 1f, 1f, 1f,decorTexture, level.gate.frame);
					// The door advances one frame on every even frameCount until its last frame,
					// then stays there. With 20 door frames it finishes in about 38 frames. The
					// frame is stored in level.gate, so it survives between frames.
					if (frameCount%2==0){
						if (level.gate.frame<door.frames.size()-1)
							level.gate.frame++;
					}
				}	
			}
				
			
			// The rock trail is drawn only while the exit cell is visible.
			if (way[level.maze.generator.grid.target[0]][level.maze.generator.grid.target[1]]){
				rockTrail.drawRoad(level);
			}
		}


		@Override
		public boolean isReady() {
			// Ready once more than 30 frames have passed since construction and both running-girl
			// meshes have loaded.
			return (frameCount>30 && 
					runningGirl.dressSprite.loaded && 
					runningGirl.bodySprite.loaded);
		}
		
		
		/**
		 * Runs once, from the constructor. For border cells, isOpen is asked about cells one step
		 * outside the grid, so it must answer for out-of-range coordinates.
		 */
		public void buildTileMap(LabyrinthLevel level){
			tiles = new Mesh[level.maze.generator.grid.width][level.maze.generator.grid.height];
			
			for (int ax=0; ax<level.maze.generator.grid.width; ax++){
				for (int ay=0; ay<level.maze.generator.grid.height; ay++){
					
					if (!level.maze.generator.grid.isOpen(ax, ay)) continue;
					// In this method, bottom and right are the y-1 and y+1 neighbours, and left
					// and top are the x-1 and x+1 neighbours.
					boolean bottom = level.maze.generator.grid.isOpen(ax, ay-1);
					boolean left = level.maze.generator.grid.isOpen(ax-1, ay);
					boolean right  = level.maze.generator.grid.isOpen(ax, ay+1);
					boolean top = level.maze.generator.grid.isOpen(ax+1, ay);
					
					// the target cell on the edge also opens towards the rock trail
					if (level.maze.generator.grid.target[0]==ax && level.maze.generator.grid.target[1]==ay)
					if (rockTrail.atEdge){
						// Each angle opens the side that faces off the grid: edgeAngle 0 (exit on
						// the last row in y) opens right, 180 (first row) opens bottom, -90 (first
						// column in x) opens left, and 90 (last column) opens top.
						switch (rockTrail.edgeAngle){
						case 0:		right = true;break;
						case 180:	bottom = true;break;
						case -90:		left = true;break;
						case 90:		top = true;break;
						}
					}

					
					// Number of open sides, from 0 to 4.
					int connectors = 
							(bottom ? 1:0)+	
							(left ? 1:0)+
							(right ? 1:0)+
							(top ? 1:0);
					
					switch (connectors){
					case 1:{
						// One opening: the first open side in the order bottom, left, right picks
						// the tile; if none of those is open, the opening is top.
						if(bottom)	tiles[ax][ay] = deadEndUp;
						else if (left) tiles[ax][ay] = deadEndLeft;
						else if (right)	tiles[ax][ay] = deadEndRight;
						else			tiles[ax][ay] = deadEndDown;
					}break;
					case 2:{
						// Two openings: bottom+right and left+top are opposite pairs and get
						// straightNorth and straightEast. The other four pairs get an elbow; for
						// example, bottom+left gives elbowNorthWest and right+top gives
						// elbowSouthEast.
						if(bottom){
							if (left)		tiles[ax][ay] = elbowNorthWest;
							else if (top)	tiles[ax][ay] = elbowSouthWest;
							else			tiles[ax][ay] = straightNorth;
						}else{
							if (left){
								if (right)	tiles[ax][ay] = elbowNorthEast;
								else		tiles[ax][ay] = straightEast;
							}else			tiles[ax][ay] = elbowSouthEast;
						}
					}break;
					case 3:{
						// Three openings: with bottom open, the missing side picks the tile,
						// crossroadsC for left, D for right or A for top. With bottom closed, the
						// other three sides are open and crossroadsB is used.
						if(bottom){
							if (!left)				tiles[ax][ay] = crossroadsC;
							else if (!right)		tiles[ax][ay] = crossroadsD;
							else if (!top)			tiles[ax][ay] = crossroadsA;
						}else{
							tiles[ax][ay] = crossroadsB;
						}
					}break;
					default:
						// Zero or four open sides fall through to openRoom, so an isolated open
						// cell gets openRoom too.
						tiles[ax][ay] = openRoom;
					}

					
				}
			}
			
			Log.d("TMP","allroad create end");
		}
		
		
		/**
		 * Wall decorations of the castle maze, drawn in the cells of level.maze.decor with one
		 * shared wall texture.
		 */
		class WallDecor{
			final float scale= 0.5f;
			final Mesh picture = new Mesh("decor_zamka.db", "kartina0", tileScale, null, null, -1);
			final Mesh knight = new Mesh("decor_zamka.db", "ritsar0", tileScale, null, null, -1);
			final Mesh fireplace = new Mesh("decor_zamka.db", "kamin0", tileScale, null, null, -1);
			final Mesh shield = new Mesh("decor_zamka.db", "shield0", tileScale, null, null, -1);
			final Texture wallTexture; 
			
			
			WallDecor(){
				wallTexture = textureManager.new Texture(ImageRes.WALL_TEXTURE);

			}
			
			/**
			 * variant 0 to 3 picks picture, fireplace, knight or shield; any other variant, or a
			 * null entry, draws nothing. Position and angle come from the Decor entry itself, not
			 * from the cell index.
			 */
			void drawDecor(LabyrinthLevel level, int x, int y){
				Decor decor = level.maze.decor[x][y];
				if (decor!=null){
					switch (decor.variant){
					case 0: picture.draw(decor.posX, decor.posY, decor.z, 0, 0, decor.angle, 1.0f,1.0f,1.0f,wallTexture, 0);break;
					case 1: fireplace.draw(decor.posX, decor.posY, decor.z, 0, 0, decor.angle, 1.0f,1.0f,1.0f,wallTexture, 0);break;
					case 2: knight.draw(decor.posX, decor.posY, decor.z, 0, 0, decor.angle, 1.0f,1.0f,1.0f,wallTexture, 0);break;
					case 3: shield.draw(decor.posX, decor.posY, decor.z, 0, 0, decor.angle, 1.0f,1.0f,1.0f,wallTexture, 0);break;
					}
				}
			}
			
			void release(){
				picture.release();
				knight.release();
				fireplace.release();
				shield.release();
				wallTexture.release();
			}
		}

		
		/**
		 * Exit trail. When the maze exit lies on the grid border, a row of rock meshes leads
		 * outward from it, drawn over a particle emitter.
		 */
		class RockTrail{
			final Mesh rockSprite = new Mesh("flyingRock.db", 
					"rock_road_", 0.125f, null, null, 0);
			final Texture rockTexture;
			final Texture emitterTexture;
			final ParticleEmitter waterEmitter;
			/**
			 * Distance between neighbouring rocks along the trail.
			 */
			private final double spacing = 0.2;
			boolean atEdge;
			/**
			 * Direction of the trail in degrees. It is set only when atEdge becomes true;
			 * otherwise it stays 0.
			 */
			int edgeAngle;
			
			
			public RockTrail(LabyrinthLevel level){
				rockTexture = textureManager.new Texture(ImageRes.ROCK_TEXTURE);
				emitterTexture = textureManager.new Texture(ImageRes.EMITTER_TEXTURE);
				
				// x borders are tested before y borders, so a corner exit at x = 0 gets -90. An
				// exit inside the grid leaves atEdge false, and drawRoad then draws nothing.
				if (level.maze.generator.grid.target[0]==0){
					atEdge = true;
					edgeAngle = -90;
				}else if (level.maze.generator.grid.target[0]==level.maze.generator.grid.width-1){
					atEdge = true;
					edgeAngle = 90;
				}else if (level.maze.generator.grid.target[1]==0){
					atEdge = true;
					edgeAngle = 180;
				}else if (level.maze.generator.grid.target[1]==level.maze.generator.grid.height-1){
					atEdge = true;
					edgeAngle = 0;
				}
				

				waterEmitter = new ParticleEmitter(10);
				waterEmitter.cellSize = 100;
				waterEmitter.cols = 3;
				waterEmitter.rows = 3;
				waterEmitter.baseZ = -4.0f;
				waterEmitter.fonWaveLength = 1.0f;
					
			}
			
			/**
			 * Draws rocks for s = 2 to 29 at s × 0.2 from the exit, that is 0.4 to 5.8 units out.
			 * Each step moves sin(edgeAngle) in x and cos(edgeAngle) in y, so edgeAngle 90 lays
			 * the rocks along +x and 180 along -y. The emitter is drawn before the rocks.
			 */
			void drawRoad(LabyrinthLevel level){
				
				if (atEdge){
					waterEmitter.drawWithTexture(emitterTexture);
					for (int s=2; s<30; s++){
						rockSprite.draw((float)(level.maze.generator.grid.target[0]+
								Math.sin(Math.toRadians(edgeAngle))*(s*spacing)), 
								(float)(level.maze.generator.grid.target[1]+
								(s*spacing)*Math.cos(Math.toRadians(edgeAngle))), -0.1f, 0, 0, 
								edgeAngle, 1.0f, 1.0f, 1.0f, rockTexture, 0);														
					}
				}										
			}
			
			
			void release(){
				rockSprite.release();
				rockTexture.release();
				emitterTexture.release();
			}
			
		}
		
		/**
		 * Frees the tile meshes, wall decor, torches, dragon, gate meshes, textures and rock
		 * trail, each in its own try block.
		 */
		@Override
		public void release(){
			Log.d("SCENE","Level0_LabirintDraconaRenderer remove");
			try{
				wallDecor.release();
			}catch (NullPointerException npe){npe.printStackTrace();}

			try{
				roadTexture.release();
			}catch (NullPointerException npe){npe.printStackTrace();}
			try{
				torches.release();
			}catch (NullPointerException npe){npe.printStackTrace();}
			try{
		deadEndUp.release();
			}catch (NullPointerException npe){npe.printStackTrace();}
			try{
		deadEndLeft.release();
			}catch (NullPointerException npe){npe.printStackTrace();}
			try{
		deadEndRight.release();
			}catch (NullPointerException npe){npe.printStackTrace();}
			try{
		deadEndDown.release();
			}catch (NullPointerException npe){npe.printStackTrace();}
				
			try{		
		elbowNorthWest.release();
			}catch (NullPointerException npe){npe.printStackTrace();}
			try{
		elbowNorthEast.release();
			}catch (NullPointerException npe){npe.printStackTrace();}
			try{
		elbowSouthEast.release();
			}catch (NullPointerException npe){npe.printStackTrace();}
			try{
		elbowSouthWest.release();
			}catch (NullPointerException npe){npe.printStackTrace();}
				
			try{
		straightNorth.release();
			}catch (NullPointerException npe){npe.printStackTrace();}
			try{
		straightEast.release();
			}catch (NullPointerException npe){npe.printStackTrace();}
			try{
		crossroadsA.release();
			}catch (NullPointerException npe){npe.printStackTrace();}
			try{
		crossroadsB.release();
			}catch (NullPointerException npe){npe.printStackTrace();}
			try{
		crossroadsC.release();
			}catch (NullPointerException npe){npe.printStackTrace();}
			try{
		crossroadsD.release();
			}catch (NullPointerException npe){npe.printStackTrace();}
			try{
		openRoom.release();
			}catch (NullPointerException npe){npe.printStackTrace();}
				
			try{
		sleepingDragon.release();
			}catch (NullPointerException npe){npe.printStackTrace();}
			try{
		dragonTexture.release();
			}catch (NullPointerException npe){npe.printStackTrace();}
				
			try{
		fence.release();
			}catch (NullPointerException npe){npe.printStackTrace();}
			try{
		door.release();
			}catch (NullPointerException npe){npe.printStackTrace();}
			
			try{
		decorTexture.release();
			}catch (NullPointerException npe){npe.printStackTrace();}
			
			try{
		rockTrail.release();
			}catch (NullPointerException npe){npe.printStackTrace();}
			
		
		}

		
		/**
		 * Eases heading 20% of the way to the hero's heading each frame; turning from 0 to 90
		 * gives 18, then 32.4, then 43.9.
		 */
		public void updateCamera(LabyrinthLevel level){
			heading+=  0.2f*(level.hero.heading-heading);//интерполяция
			cameraTarget[0] = level.hero.posX;
			cameraTarget[1] = level.hero.posY;
			cameraTarget[2] = 0.4f;
			
			// The camera stays 1.2 units behind the hero, against the heading, at height 1.0,
			// and looks at a point 0.4 high.
			cameraPosition[0] = (float) (cameraTarget[0]-(Math.sin(Math.toRadians(heading))*1.2f));
			cameraPosition[1] = (float) (cameraTarget[1]-(Math.cos(Math.toRadians(heading))*1.2f));
			cameraPosition[2] = 1.0f; 
			updateView();
		}

	}

    /**
     * Level-one renderer: the rock path with a mountain at its end, far
     * segments faded out, and flying butterflies.
     */
    public class ZigzagStage extends SceneRenderer {
        /**
         * Shared tint for the rocks, the mountain and the crystals. render sets its alpha to fade
         * far segments, so all three fade together.
         */
        final float[] whiteColor = {1f,1f,1f,1f};
        /** Frames to wait before the stage counts as ready. */
        private final int maxFrames;
        public final Mesh rockSprite;
        final TextureManager.Texture rockTexture;
        /**
         * The butterfly tint; its alpha is set per butterfly from the particle's age.
         */
        final float[] butterflyTint = {1f,1f,1f,1f};
        final Mesh butterflySprite;
        /**
         * Eight textures indexed by each particle's lifetime, so lifetime must stay in the range 0
         * to 7.
         */
        final ArrayList butterflyTextures = new ArrayList();
        final TextureManager.Texture waterTexture;
        final Mesh mountainSprite;
        final TextureManager.Texture stoneTexture;

        final DragonSprite dragonSprite;

        final Crystal crystalRenderer;

        final Horizon horizon;

        /**
         * Set up as a 5 by 5 grid of 100-unit cells and drawn first each frame with waterTexture.
         */
        public final ParticleEmitter waterEmitter;

        public ZigzagStage() {
            rockSprite = new Mesh("flyingRock.db","rock_road_",0.625f,whiteColor,null,0);
            rockTexture = textureManager.new Texture(ImageRes.rock_road_00000);
            butterflySprite = new Mesh("babochka.db","butterfly_",1f,butterflyTint,null,0);
            waterTexture = textureManager.new Texture(ImageRes.butterfly_00);
            mountainSprite = new Mesh("mountain.db","mountain",10f,whiteColor,null,-1);
            stoneTexture = textureManager.new Texture(ImageRes.mountain);
            maxFrames = 30;
            crystalRenderer = new Crystal(whiteColor);
            horizon = new Horizon();
            waterEmitter = new ParticleEmitter(10);
            waterEmitter.cols = 5;
            waterEmitter.rows = 5;
            waterEmitter.fonWaveLength = 1f;
            waterEmitter.cellSize = 100;
            butterflyTextures.add(textureManager.new Texture(ImageRes.flower_on_00));
            butterflyTextures.add(textureManager.new Texture(ImageRes.flower_on_01));
            butterflyTextures.add(textureManager.new Texture(ImageRes.flower_on_02));
            butterflyTextures.add(textureManager.new Texture(ImageRes.flower_on_03));
            butterflyTextures.add(textureManager.new Texture(ImageRes.flower_on_04));
            butterflyTextures.add(textureManager.new Texture(ImageRes.flower_on_05));
            butterflyTextures.add(textureManager.new Texture(ImageRes.flower_on_06));
            butterflyTextures.add(textureManager.new Texture(ImageRes.flower_on_07));
            // frameCount restarts, so isReady waits for more than maxFrames frames.
            frameCount = 0;
            dragonSprite = new DragonSprite();
        }

        @Override
        public void render(LevelBase scene) {
            // qualityFactor runs from 1 to 6, so distanceFar is 30 to 180 segments and
            // distanceShort, at 1.2 times, is 36 to 216.
            float qualityFactor = (fpsMonitor.quality * 5f)+1f;
            int distanceFar = (int)(qualityFactor * 30f);
            int distanceShort = (int)(distanceFar * 1.2f);
            LevelOneScene levelOneScene = (LevelOneScene) scene;
            float centerX = levelOneScene.hero.x;
            float centerY = levelOneScene.hero.y;

            // This writes into the shared Scene array itself, not a copy, so the light follows
            // the dragon for every later draw.
            float[] lightPos = Scene.ambientLightPosition;
            lightPos[0] = centerX;
            lightPos[1] = centerY;
            // The light sits over the hero's x and y, 10 units above the hero's height.
            lightPos[2] = levelOneScene.hero.height+10f;

            // The camera is set before drawing, so every mesh below uses this frame's view.
            updateCamera(levelOneScene,centerX, centerY);

            // The emitter is drawn under dropProgram; the textured program is switched in for
            // everything after it.
            dropProgram.use();
            waterEmitter.drawWithTexture(waterTexture);
            texturedProgram.use();
            if (isReady()) {
                // The dragon and the girl appear only once isReady passes; before that the path is
                // still drawn.
                dragonSprite.drawFollowingPath(levelOneScene);
                runningGirl.draw(centerX,centerY,levelOneScene.hero.height, levelOneScene.hero.heading,1f,levelOneScene.hero.tick);
            }
            // Near segments run from two behind the hero's path index up to distanceFar ahead, at
            // full alpha.
            int renderFromIndex = Math.max(0,(levelOneScene.hero.index-2));
            whiteColor[3] = 1;
            for (int i= renderFromIndex ;i<levelOneScene.hero.index+distanceFar && i< levelOneScene.path.length; i++){
                drawSegment(levelOneScene, i);
            }

            // The horizon gets turn 60, so its hills are turned 60 - 30 = 30, and it is scaled to
            // twice distanceShort.
            horizon.drawScaled(centerX,centerY,60f,distanceShort*2f);

            // Far segments start at the path end or at distanceShort ahead, whichever is nearer.
            int drawFromLast = Math.min(levelOneScene.path.length-1,distanceShort+levelOneScene.hero.index);

            // Far segments are drawn back to front, fading out with distance.
            for (int i = drawFromLast; i>= levelOneScene.hero.index+distanceFar ;i--){
                // curDistance is how far the hero has moved past its current path point, with the
                // x and y differences added together.
                float curDistance =(centerX -levelOneScene.path.points.get(levelOneScene.hero.index).x) + (centerY -levelOneScene.path.points.get(levelOneScene.hero.index).y);
                // With distanceFar 180 and distanceShort 216, segment index + 198 with curDistance
                // 0 gives distanceFlow 18 and alpha 1 - 18/36 = 0.5. Segment index + 216 reaches
                // alpha 0.
                float distanceFlow = (float)i*1f-(float)levelOneScene.hero.index-distanceFar-curDistance;

                whiteColor[3] = 1f- distanceFlow/(float)(distanceShort-distanceFar);
                // Segments just past distanceFar can give a value above 1, so alpha is capped at
                // 1.
                whiteColor[3] = Math.min(1f,whiteColor[3]);
                drawSegment(levelOneScene, i);
            }

            // Butterfly alpha is (100 - age)/100: age 0 is opaque and age 75 gives 0.25. The age
            // is also the mesh frame.
            for (LevelBase.Particle p : levelOneScene.particles){
                int alpha = (100-p.age);
                butterflyTint[3] = 1f*alpha/100f;
                butterflySprite.draw(p.x,p.y,p.depth,0,0,-p.angle,1,1,1,(TextureManager.Texture)butterflyTextures.get(p.lifetime),p.age);
            }

        }

        private void drawSegment(LevelOneScene scene, int i) {

            // rockIndex grows by 15 frames per unit the hero has moved past this point (x and y
            // summed, plus 0.1). Points ahead give a negative value, clamped to frame 0; a point
            // the hero is 0.5 past gives 15 × 0.6 = 9.
            int rockIndex = (int)Math.max(0f,(15*((scene.hero.x-scene.path.points.get(i).x)+(scene.hero.y-scene.path.points.get(i).y)+0.1f)));

            // A segment whose x grows from the previous point is turned -90, and for the first
            // point the next point decides; all others keep 0. Reading point 1 for the first
            // segment needs a path of at least two points.
            float angle = 0;
            if (i==0 && scene.path.points.get(i+1).x-scene.path.points.get(i).x>0){
                angle = -90;
            }
            if (i>0 && scene.path.points.get(i).x-scene.path.points.get(i-1).x>0f){
                angle = -90f;
            }
            // The mountain marks the last path point and uses the same turn.
            if (i==scene.path.length-1){
                mountainSprite.draw(scene.path.points.get(i).x,scene.path.points.get(i).y,
                        2.5f,0,0,angle, 1, 1, 1, stoneTexture,0);
            }
            // Once the hero is far enough past a point that rockIndex runs past the rock
            // animation, that rock is no longer drawn.
            if (rockIndex<rockSprite.frames.size())
                rockSprite.draw(scene.path.points.get(i).x,scene.path.points.get(i).y,2.5f,0,0,angle, 1, 1, 1, rockTexture,rockIndex);
            // bursts is looked up by path index; a non-null entry is a crystal drawn at that
            // point.
            if (scene.bursts.get(i)!=null){
                crystalRenderer.drawCrystal(scene.bursts.get(i));
            }
        }


        @Override
        public boolean isReady() {
            // Needs the rock mesh and both running-girl meshes loaded, and more than 30 frames
            // since construction.
            return rockSprite.loaded && frameCount>maxFrames && runningGirl.bodySprite.loaded && runningGirl.dressSprite.loaded;
        }

        /**
         * The target is 2 above the hero. The camera sits 3 back in both x and y, and 2 above the
         * target or at 5, whichever is higher.
         */
        private void updateCamera(LevelOneScene scene, float centerX, float centerY) {
            cameraTarget[0] = centerX;
            cameraTarget[1] = centerY;
            cameraTarget[2] = 2f+scene.hero.height;
            cameraPosition[0] = centerX-3f;
            cameraPosition[1] = centerY-3f;
            cameraPosition[2] =  Math.max(cameraTarget[2]+2f,5f);
            updateView();
        }

        @Override
        void release() {
            Log.d("SCENE","Level1_ZigzagRenderer remove");
            try {
                rockSprite.release();
            } catch (NullPointerException npe) { npe.printStackTrace(); }
            try {
                rockTexture.release();
            } catch (NullPointerException npe) { npe.printStackTrace(); }
            try {
                crystalRenderer.release();
            } catch (NullPointerException npe) { npe.printStackTrace(); }
            try {
                butterflySprite.release();
            } catch (NullPointerException npe) { npe.printStackTrace(); }
            try {
                for (TextureManager.Texture a : ((ArrayList<TextureManager.Texture>)butterflyTextures)){
                    a.release();
                }
            } catch (NullPointerException npe) { npe.printStackTrace(); }
            try {
                waterTexture.release();
            } catch (NullPointerException npe) { npe.printStackTrace(); }
            try {
                mountainSprite.release();
            } catch (NullPointerException npe) { npe.printStackTrace(); }
            try {
                stoneTexture.release();
            } catch (NullPointerException npe) { npe.printStackTrace(); }
            try {
                dragonSprite.release();
            } catch (NullPointerException npe) { npe.printStackTrace(); }
            try {
                horizon.release();
            } catch (NullPointerException npe) { npe.printStackTrace(); }
        }
    }

    /**
     * Level-two renderer: the cave line with its obstacles and per-segment
     * lights, ending in a bridge once the line runs out.
     */
    class CaveStage extends SceneRenderer{

        final Mesh lineSprite;
        final TextureManager.Texture stoneTexture;
        /**
         * Shared tint for the line, obstacle, stalactite and bridge meshes; render changes its
         * alpha to fade far rows.
         */
        final float[] whiteColor = {1f,1f,1f,1f};
        /**
         * The camera sits this many rows behind the hero.
         */
        final int visibleMargin = 5;

        final Mesh kirkaSprite;

        final Mesh tachkaSprite;

        final TextureManager.Texture obstacleTexture;

        public final ParticleEmitter waterEmitter;
        final TextureManager.Texture waterTexture;

        final Mesh stalactiteSprite;

        final FallBackGirl fallBackGirl;

        final CastleDecor torches;

        final TextureManager.Texture bridgeTexture;
        final Mesh bridgeSprite;

        /**
         * A bridge mesh is drawn on every third row past the end of the line.
         */
        final int stepCount;

        final Horizon horizon;

        /** Set once the bridge start has been drawn in the current frame. */
        boolean bridgeShown;

        final private int maxFrames;

        /**
         * The superclass constructor releases the previous renderer, so its meshes are gone before
         * any of this stage's meshes and textures are created.
         */
        public CaveStage() {
            super();

            stoneTexture = textureManager.new Texture(ImageRes.mountain);
            lineSprite = new Mesh("cave_line.db","cave1_",8.3333f,whiteColor,null,0);
            maxFrames = 30;
            kirkaSprite = new Mesh("cave_line.db","kirka",7.5f,whiteColor,null,-1);
            tachkaSprite = new Mesh("cave_line.db","tachka",7.5f,whiteColor,null,-1);
            obstacleTexture = textureManager.new Texture(ImageRes.objects);
            stalactiteSprite = new Mesh("cave_line.db","stalactity",8.3f,whiteColor,null,-1);
            fallBackGirl = new FallBackGirl();
            torches = new CastleDecor();
            waterTexture = textureManager.new Texture(ImageRes.butterfly_00);
            bridgeTexture = textureManager.new Texture(ImageRes.dvizhShar);
            bridgeSprite = new Mesh("most.db","bridge_animated_",0.5f,whiteColor,null,0);
            waterEmitter = new ParticleEmitter(10);
            stepCount = 3;

            horizon = new Horizon();

            waterEmitter.cellSize = 100;
            waterEmitter.cols = 1;
            waterEmitter.rows = 7;
            // render calls waterEmitter.draw() with no texture, so the texture id is put on the
            // emitter's mesh here.
            waterEmitter.mesh.setTextureId(waterTexture.getTextureId());

            // frameCount restarts at 0 for this renderer.
            frameCount = 0;
            spotLightProgram.use();


        }

        @Override
        public void render(LevelBase scene) {
            // Cleared each frame, so drawLine draws the water and horizon once, at the first row
            // past the end of the line.
            bridgeShown = false;
            float qualityFactor = (fpsMonitor.quality * 5f)+1f;
            int distanceFar = (int)(qualityFactor * 30f);
            // distanceFar is 30 to 180 rows and distanceShort twice that, so the fade band is as
            // long as distanceFar.
            int distanceShort = (int)(distanceFar * 2f);

            LevelTwoScene levelTwoScene = (LevelTwoScene) scene;

            float centerX = levelTwoScene.hero.x;
            float centerY = levelTwoScene.hero.y;

            float[] lightPos = Scene.ambientLightPosition;
            lightPos[0] = centerX;
            lightPos[1] = centerY;
            lightPos[2] = levelTwoScene.hero.height +10f;

            // The camera stays at x 0, so the view follows the hero only along the line.
            updateCamera(levelTwoScene, centerY);


            if (isReady()) {
                // State 0 runs and state 5 falls back, both at scale 1.5; other states draw no
                // girl.
                switch (levelTwoScene.hero.state){
                    case 0:
                        runningGirl.draw(centerX,centerY,levelTwoScene.hero.height, levelTwoScene.hero.heading,1.5f,levelTwoScene.hero.tick);
                        break;

                    case 5:
                        fallBackGirl.drawFallBack(centerX,centerY,levelTwoScene.hero.height, levelTwoScene.hero.heading,1.5f,levelTwoScene.hero.tick);
                        break;

                }
            }
            whiteColor[3] = 1f;
            // Rows are drawn from 10 behind the hero; a row's index is its y position.
            int renderFromIndex = (int)(levelTwoScene.hero.y-10f);

            // Culling stays off for all rows and sparkles and is turned back on at the end of
            // render.
            GLES20.glDisable(GLES20.GL_CULL_FACE);

            for (int i= renderFromIndex ;i<levelTwoScene.hero.y+distanceFar ; i++){
                drawLine(levelTwoScene, i, distanceShort);
            }

            int drawFromLast = (int)(distanceShort+levelTwoScene.hero.y);

            // Far segments are drawn back to front, fading out with distance.
            for (int i = drawFromLast; i>= levelTwoScene.hero.y+distanceFar ;i--){
                // With distanceFar 30 and distanceShort 60, row hero.y + 45 gets alpha 1 - 15/30 =
                // 0.5 and row hero.y + 60 gets 0.
                float distanceFlow = (float)i*1f-(levelTwoScene.hero.y+distanceFar);
                float distanceGone = (float)(distanceShort-distanceFar);
                whiteColor[3] = 1f- distanceFlow/distanceGone;
                whiteColor[3] = Math.min(1f,whiteColor[3]);
                drawLine(levelTwoScene, i, distanceShort);
            }

            // Sparkles are drawn back to front, from the last row within reach (capped at the end
            // of the line) down to 3 rows behind the hero.
            int fireFromLast = (int)Math.min(levelTwoScene.map.length-1, distanceShort+levelTwoScene.hero.y);

            for (int i = fireFromLast; i>= levelTwoScene.hero.y-3 ;i--){
                float distanceFlow = (float)i*1f-(levelTwoScene.hero.y+distanceFar);
                float distanceGone = distanceShort-distanceFar;
                whiteColor[3] = Math.max(0f,1f- distanceFlow/distanceGone);
                whiteColor[3] = Math.min(1f,whiteColor[3]);
                torches.drawFireAt(levelTwoScene, i);
            }
            GLES20.glEnable(GLES20.GL_CULL_FACE);


        }

        /**
         * Sets the lights for row i, then draws the line, its obstacle and its torch. Past the end
         * of the line it draws the bridge instead.
         */
        private void drawLine(LevelTwoScene scene, int i, float distanceShort) {
            applyRowLight(i,scene);
            if (i< scene.map.length) {
                // The line mesh is drawn only on multiples of 5, with the row index passed as its
                // frame.
                if (i%5==0)
                    lineSprite.draw(0f, i, scene.roadHeight, 0, 0, 0, 1f, 1f, 1f, stoneTexture, i);
                // An obstacle entry is {kind, lane}: kind 0 is tachkaSprite, 1 is kirkaSprite and
                // 2 is stalactiteSprite. lane × 0.85 gives x, so lane -1 puts the obstacle at
                // -0.85. Each is turned i × 16 degrees, so row 10 turns 160.
                int[] item = scene.map.obstacles.get(i);
                if (item != null) {
                    switch (item[0]) {
                        case 0:
                            tachkaSprite.draw(item[1] * 0.85f, i, scene.roadHeight, 0, 0, i * 16, 1f, 1f, 1f, obstacleTexture, 0);
                            break;
                        case 1:
                            kirkaSprite.draw(item[1] * 0.85f, i, scene.roadHeight, 0, 0, i * 16, 1f, 1f, 1f, obstacleTexture, 0);
                            break;
                        case 2:
                            stalactiteSprite.draw(item[1] * 0.85f, i, scene.roadHeight, 0, 0, i * 16, 1f, 1f, 1f, stoneTexture, 0);
                            break;
                    }

                }

                // Draws the torch mesh and may spawn a sparkle for this row; the sparkles
                // themselves are drawn in render's last loop.
                torches.drawFlameAt(scene, i);
            } else{
                // Past the end of the line: the bridge.
                if (!bridgeShown) {
                    bridgeShown =true;
                    // Water and horizon are drawn once per frame, the first time a row past the
                    // end of the line is reached.
                    waterEmitter.draw();
                    horizon.draw(0,scene.hero.y,distanceShort);
                }
                // The bridge is drawn every third row, 2.5 back from the row and at three times
                // scale.
                if (i %stepCount==0)
                    bridgeSprite.draw(0, i-2.5f, scene.roadHeight, 0, 0, 0, 3.0f, 3.0f, 3.0f, bridgeTexture, 0);


            }

        }

        /**
         * Row lights: strength × 4 becomes the fourth value, so strength 0.25 gives 1. When there
         * is no torch, that light is turned off.
         */
        private void applyRowLight(int curIndex, LevelTwoScene scene) {
            LevelTwoScene.TorchMap.Torch nearest = scene.map.nearest.get(curIndex);


            if (nearest!=null){
                Scene.spotLight0Position[3] = nearest.strength*4f;
                Scene.spotLight0Position[0] =  nearest.x;
                Scene.spotLight0Position[1] = nearest.y;
                Scene.spotLight0Position[2] = nearest.z;
            } else {
                Scene.spotLight0Position[3] = 0;
            }

            LevelTwoScene.TorchMap.Torch secondNearest = scene.map.secondNearest.get(curIndex);
            if (secondNearest!=null) {

                Scene.spotLight1Position[3] = secondNearest.strength*4f;
                Scene.spotLight1Position[0] =  secondNearest.x;
                Scene.spotLight1Position[1] = secondNearest.y;
                Scene.spotLight1Position[2] = secondNearest.z;
            } else {
                Scene.spotLight1Position[3] = 0;
            }

        }

        @Override
        public boolean isReady() {
            // Ready once the running and fall-back girls, the line and the stalactite meshes have
            // loaded; there is no frame wait here.
            return runningGirl.bodySprite.loaded && runningGirl.dressSprite.loaded && fallBackGirl.bodyAnim.loaded && fallBackGirl.dressAnim.loaded && lineSprite.loaded && stalactiteSprite.loaded;
        }

        /**
         * The target is 2 above the hero; the camera is visibleMargin rows behind and 2 above the
         * target, both at x 0.
         */
        private void updateCamera(LevelTwoScene scene, float centerY) {
            cameraTarget[0] = 0f;
            cameraTarget[1] = centerY;
            cameraTarget[2] = 2f+scene.hero.height;
            cameraPosition[0] = 0f;
            cameraPosition[1] = centerY - visibleMargin;
            cameraPosition[2] = cameraTarget[2]+2f;
            updateView();
        }


        @Override
        void release() {
            Log.d("SCENE","Level2_PescheraLineRenderer remove");
            try {
                waterTexture.release();
            } catch (NullPointerException npe) { npe.printStackTrace(); }
            try {
                bridgeTexture.release();
            } catch (NullPointerException npe) { npe.printStackTrace(); }
            try {
                bridgeSprite.release();
            } catch (NullPointerException npe) { npe.printStackTrace(); }
            try {
                stoneTexture.release();
            } catch (NullPointerException npe) { npe.printStackTrace(); }
            try {
                lineSprite.release();
            } catch (NullPointerException npe) { npe.printStackTrace(); }
            try {
                kirkaSprite.release();
            } catch (NullPointerException npe) { npe.printStackTrace(); }
            try {
                tachkaSprite.release();
            } catch (NullPointerException npe) { npe.printStackTrace(); }
            try {
                obstacleTexture.release();
            } catch (NullPointerException npe) { npe.printStackTrace(); }
            try {
                torches.release();
            } catch (NullPointerException npe) { npe.printStackTrace(); }
            try {
                stalactiteSprite.release();
            } catch (NullPointerException npe) { npe.printStackTrace(); }
            try {
                fallBackGirl.release();
            } catch (NullPointerException npe) { npe.printStackTrace(); }
            try {
                horizon.release();
            } catch (NullPointerException npe) { npe.printStackTrace(); }
        }
    }
    /**
     * Level kind 3: the girl runs along a row of bridge meshes, with the dragon circling,
     * crystals, butterflies, a mountain at the end and a particle emitter behind.
     */
    public class BridgeRenderer extends SceneRenderer {
        /**
         * Rows drawn ahead of the hero at quality 0; render multiplies this by 1 to 6.
         */
        final int visibleCount = 15;
        final DragonSprite dragonSprite;
        final TextureManager.Texture waterTexture;
        final TextureManager.Texture bridgeTexture;
        final Mesh bridgeAnim;
        final Crystal crystalRenderer;
        final float[] butterflyTint;
        final Mesh butterflyAnim;
        final ArrayList butterflyTextures;
        final float[] mountainTint;
        final Mesh mountainAnim;
        final TextureManager.Texture stoneTexture;
        public final ParticleEmitter particleSystem;

        public BridgeRenderer() {
            waterTexture = textureManager.new Texture(ImageRes.PARTICLE);
            bridgeTexture = textureManager.new Texture(ImageRes.BRIDGE);
            bridgeAnim = new Mesh("most.db", "bridge_animated_", 0.5f, null, null, 0);
            crystalRenderer = new Crystal(null);
            butterflyTint = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
            butterflyAnim = new Mesh("babochka.db", "butterfly_", 0.3f, butterflyTint, null, 0);
            butterflyTextures = new ArrayList();
            // The mountain's alpha starts at 0 and rises 0.01 per frame once the last row is
            // drawn, so it fades in over 100 frames.
            mountainTint = new float[]{1.0f, 1.0f, 1.0f, 0.0f};
            mountainAnim = new Mesh("mountain.db", "mountain", 10.0f, mountainTint, null, -1);
            stoneTexture = textureManager.new Texture(ImageRes.MOUNTAIN);
            particleSystem = new ParticleEmitter(5);
            particleSystem.cellSize = 100;
            particleSystem.cols = 1;
            particleSystem.rows = 7;
            // waterTexture must be created before this line, because the emitter takes its texture id.
            particleSystem.mesh.setTextureId(waterTexture.getTextureId());
            frameCount = 0;
            butterflyTextures.add(textureManager.new Texture(ImageRes.BUTTERFLY_0));
            butterflyTextures.add(textureManager.new Texture(ImageRes.BUTTERFLY_1));
            butterflyTextures.add(textureManager.new Texture(ImageRes.BUTTERFLY_2));
            butterflyTextures.add(textureManager.new Texture(ImageRes.BUTTERFLY_3));
            butterflyTextures.add(textureManager.new Texture(ImageRes.BUTTERFLY_4));
            butterflyTextures.add(textureManager.new Texture(ImageRes.BUTTERFLY_5));
            butterflyTextures.add(textureManager.new Texture(ImageRes.BUTTERFLY_6));
            butterflyTextures.add(textureManager.new Texture(ImageRes.BUTTERFLY_7));
            dragonSprite = new DragonSprite();
        }

        /**
         * The target is 0.5 above the hero at x 0; the camera is 2 rows behind and at least 7.5
         * high.
         */
        private void updateCamera(LevelThreeScene scene, float vy) {
            cameraTarget[0] = 0.0f;
            cameraTarget[1] = vy;
            cameraTarget[2] = scene.hero.height + 0.5f;
            cameraPosition[0] = 0.0f;
            cameraPosition[1] = vy - 2.0f;
            // requireNonNull throws NullPointerException at once if the scene has no map.
            Objects.requireNonNull(scene.map);
            cameraPosition[2] = Math.max(7.5f, cameraTarget[2] + 1.45f);
            updateView();
        }

        @Override
        public void render(LevelBase scene) {
            float quality = fpsMonitor.quality;
            // How many rows ahead of the hero are drawn grows with the rendering quality.
            float count = (int) ((quality * 5.0f + 1.0f) * visibleCount);
            // count is 15 at quality 0 and 90 at quality 1.
            LevelThreeScene levelThreeScene = (LevelThreeScene) scene;
            float heroX = levelThreeScene.hero.x;
            float heroY = levelThreeScene.hero.y;
            Scene.ambientLightPosition[0] = heroX;
            Scene.ambientLightPosition[1] = heroY;
            Scene.ambientLightPosition[2] = levelThreeScene.hero.height + 10.0f;
            updateCamera(levelThreeScene, heroY);
            // The emitter is drawn under dropProgram, then the textured program is used for the
            // rest.
            dropProgram.use();
            particleSystem.draw();
            texturedProgram.use();
            // The girl and the dragon are drawn only once the meshes checked by isReady
            // have loaded.
            if (isReady()) {
                runningGirl.draw(heroX, heroY, levelThreeScene.hero.height, levelThreeScene.hero.heading, 0.5f, levelThreeScene.hero.tick);
                dragonSprite.drawFollowingRoute(levelThreeScene);
            }
            GLES20.glDisable(GLES20.GL_CULL_FACE);
            // Rows run from 3 behind the hero to count ahead, stopping at the map's length.
            for (int i = (int) (heroY - 3.0f); (float) i < heroY + count && i < levelThreeScene.map.length; i++) {
                if (levelThreeScene.map.turns.get(i) == null) {
                    Objects.requireNonNull(levelThreeScene.map);
                    // A row with no turn entry is a plain bridge at frame 0, turned 180 on odd
                    // rows.
                    bridgeAnim.draw(0.0f, i, 8.0f, 0.0f, 0.0f, (i % 2) * 180, 1.0f, 1.0f, 1.0f, bridgeTexture, 0);
                } else {
                    Objects.requireNonNull(levelThreeScene.map);
                    int frame = 0;
                    if (levelThreeScene.map.turns.get(i) != null) {
                        // Turn rows animate as the hero comes near: frame = 55 - 10 × (rows
                        // ahead), clamped to the range 0 to the last frame. 5.5 or more rows ahead
                        // gives 0, 3 rows ahead gives 25, and at the hero it gives 55.
                        frame = (int) Math.min(Math.max(0.0f, 55.0f - (i - heroY) * 10.0f), (float) (bridgeAnim.frames.size() - 1));
                    }
                    // A positive turn keeps 0 degrees; zero or negative turns the mesh 180.
                    bridgeAnim.draw(0.0f, i, 8.0f, 0.0f, 0.0f, levelThreeScene.map.turns.get(i).intValue() > 0 ? 0.0f : 180.0f, 1.0f, 1.0f, 1.0f, bridgeTexture, frame);
                }
                if (levelThreeScene.bursts.get(i) != null) {
                    crystalRenderer.drawCrystal(levelThreeScene.bursts.get(i));
                }
                // At the last row the mountain is drawn and its alpha is raised.
                if (i == levelThreeScene.map.length - 1) {
                    Objects.requireNonNull(levelThreeScene.map);
                    mountainAnim.draw(0.0f, i, 8.0f, 0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f, stoneTexture, 0);
                    mountainTint[3] = Math.min(1.0f, mountainTint[3] + 0.01f);
                }
            }
            // butterflyCount feeds only the log line below.
            int butterflyCount = 0;
            Iterator it = levelThreeScene.particles.iterator();
            while (it.hasNext()) {
                LevelBase.Particle p = (LevelBase.Particle) it.next();
                butterflyCount++;
                butterflyTint[3] = ((float) (100 - p.age)) * 1.0f;
                butterflyTint[3] = butterflyTint[3] / 100.0f;
                // p.lifetime indexes butterflyTextures, so it must be in 0..7. p.age is also used as the
                // mesh frame.
                butterflyAnim.draw(p.x, p.y, p.depth, 0.0f, 0.0f, -p.angle, 1.0f, 1.0f, 1.0f, (TextureManager.Texture) butterflyTextures.get(p.lifetime), p.age);
            }
            if (butterflyCount > 0) {
                Log.e("TMP", "b=" + butterflyCount);
            }
            GLES20.glEnable(GLES20.GL_CULL_FACE);
        }

        @Override
        public boolean isReady() {
            // Needs the running girl and the bridge mesh; the dragon draws once its own mesh has
            // loaded.
            return runningGirl.dressSprite.loaded && runningGirl.bodySprite.loaded && bridgeAnim.loaded;
        }

        @Override
        void release() {
            Log.d("SCENE", "Level2_PescheraLineRenderer remove");
            try {
                waterTexture.release();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            try {
                bridgeTexture.release();
            } catch (NullPointerException e2) {
                e2.printStackTrace();
            }
            try {
                bridgeAnim.release();
            } catch (NullPointerException e3) {
                e3.printStackTrace();
            }
            try {
                crystalRenderer.release();
            } catch (NullPointerException e4) {
                e4.printStackTrace();
            }
            try {
                butterflyAnim.release();
            } catch (NullPointerException e5) {
                e5.printStackTrace();
            }
            try {
                Iterator it = butterflyTextures.iterator();
                while (it.hasNext()) {
                    ((TextureManager.Texture) it.next()).release();
                }
            } catch (NullPointerException e6) {
                e6.printStackTrace();
            }
            try {
                dragonSprite.release();
            } catch (NullPointerException e7) {
                e7.printStackTrace();
            }
            try {
                mountainAnim.release();
            } catch (NullPointerException e8) {
                e8.printStackTrace();
            }
            try {
                stoneTexture.release();
            } catch (NullPointerException e9) {
                e9.printStackTrace();
            }
        }
    }
    /**
     * Level kind 4: a cave maze drawn like the castle maze. Tiles are chosen per open cell, rays
     * from the camera find the lit cells, and torch-lit blocks flicker. Stalactites and an exit
     * marker are drawn too, and cells next to a lit cell are drawn as well.
     */
    class CaveLabyrinthRenderer extends SceneRenderer {


        final Mesh sector1Tile0;
        final Mesh sector1Tile90;
        final Mesh sector1Tile180;
        final Mesh sector1Tile270;
        final Mesh sector2Tile0;
        final Mesh sector2Tile90;
        final Mesh sector2Tile180;
        final Mesh sector2Tile270;
        final Mesh sector3Tile0;
        final Mesh sector3Tile90;
        final Mesh sector4Tile0;
        final Mesh sector4Tile90;
        final Mesh sector4Tile180;
        final Mesh sector4Tile270;
        final Mesh sector5Tile;
        final TextureManager.Texture stoneTexture;
        /**
         * Scale passed to every cave mesh.
         */
        final float halfScale = 1f / 2;
        /**
         * One tile per open cell, null elsewhere, built once by selectTiles.
         */
        Mesh[][] tileGrid;
        final Mesh stalactiteTile;
        final float stepSize = 0.1f;
        final float fineStep = 0.01f;
        final ExitMarker exitMarker;
        final CastleDecor torches;

        /**
         * exitMarker is built before selectTiles, which reads its onEdge and edgeAngle for the
         * exit cell.
         */
        public CaveLabyrinthRenderer(final DragonLabyrinthScene scene) {

            sector1Tile0 = new Mesh("cave_labirint.db", "sector1_0", halfScale, null, null, -1);
            sector1Tile90 = new Mesh("cave_labirint.db", "sector1_90", halfScale, null, null, -1);
            sector1Tile180 = new Mesh("cave_labirint.db", "sector1_180", halfScale, null, null, -1);
            sector1Tile270 = new Mesh("cave_labirint.db", "sector1_270", halfScale, null, null, -1);
            sector2Tile0 = new Mesh("cave_labirint.db", "sector2_0", halfScale, null, null, -1);
            sector2Tile90 = new Mesh("cave_labirint.db", "sector2_90", halfScale, null, null, -1);
            sector2Tile180 = new Mesh("cave_labirint.db", "sector2_180", halfScale, null, null, -1);
            sector2Tile270 = new Mesh("cave_labirint.db", "sector2_270", halfScale, null, null, -1);
            sector3Tile0 = new Mesh("cave_labirint.db", "sector3_0", halfScale, null, null, -1);
            sector3Tile90 = new Mesh("cave_labirint.db", "sector3_90", halfScale, null, null, -1);
            sector4Tile0 = new Mesh("cave_labirint.db", "sector4_0", halfScale, null, null, -1);
            sector4Tile90 = new Mesh("cave_labirint.db", "sector4_90", halfScale, null, null, -1);
            sector4Tile180 = new Mesh("cave_labirint.db", "sector4_180", halfScale, null, null, -1);
            sector4Tile270 = new Mesh("cave_labirint.db", "sector4_270", halfScale, null, null, -1);
            sector5Tile = new Mesh("cave_labirint.db", "sector5", halfScale, null, null, -1);
            stoneTexture = textureManager.new Texture(ImageRes.caveMaze);
            stalactiteTile = new Mesh("cave_labirint.db", "stalaktit", halfScale, null, null, -1);
            exitMarker = new ExitMarker(scene);
            selectTiles(scene);
            Log.d("SCENE", "Level4_Labirint_Peschera_Renderer create");

            stayingGirl = new StayingGirl();
            torches = new CastleDecor();
            frameCount = 0;
        }

        /**
         * Points spot light 0 at the nearest block and spot light 1 at the second nearest for this
         * cell, or sets a light's fourth value to 0 when there is none. It must run before each
         * cell's tile is drawn, because the lights are shared Scene state.
         */
        private void applyTileLight(int col, int row, DragonLabyrinthScene scene) {
            DragonLabyrinthScene.MazeBoard board = scene.maze;
            DragonLabyrinthScene.MazeBoard.Wall nearest = board.nearestBlocks[col][row];
            if (nearest != null) {
                Scene.spotLight0Position[3] = nearest.scale;
                Scene.spotLight0Position[0] = nearest.posX;
                Scene.spotLight0Position[1] = nearest.posY;
                Scene.spotLight0Position[2] = nearest.z;
            } else {
                Scene.spotLight0Position[3] = 0f;
            }
            nearest = board.secondNearestBlocks[col][row];
            if (nearest != null) {
                Scene.spotLight1Position[3] = nearest.scale;
                Scene.spotLight1Position[0] = nearest.posX;
                Scene.spotLight1Position[1] = nearest.posY;
                Scene.spotLight1Position[2] = nearest.z;
            } else {
                Scene.spotLight1Position[3] = 0f;
            }
        }

        /**
         * Same flicker as the castle torches: each block's scale rises 0.03 per frame and drops
         * 0.4 when it passes 1.1, or when it passes 0.9 with a 10% chance. The blocks belong to
         * the scene, so the change persists.
         */
        private void animateTiles(DragonLabyrinthScene scene) {
            for (int col = 0; col < scene.maze.generator.grid.width; col++) {
                for (int row = 0; row < scene.maze.generator.grid.height; row++) {
                    DragonLabyrinthScene.MazeBoard.Wall wall = scene.maze.blocks[col][row];
                    if (wall != null) {
                        //блок анимируется
                        wall.scale += 0.03;
                        if (wall.scale > 1.10
                                || (wall.scale > 0.90 && Math.random() < 0.1)) {
                            wall = scene.maze.blocks[col][row];
                            wall.scale -= 0.40;
                        }
                    }
                }
            }
        }

        /**
         * Camera heading, eased in updateCamera.
         */
        float angle;

        @Override
        public void render(LevelBase level) {
            DragonLabyrinthScene scene = ((DragonLabyrinthScene) level);
            // A fixed, distant light with z at +1000, where the castle maze uses -1000.
            Scene.ambientLightPosition[0] = 1000;
            Scene.ambientLightPosition[1] = 700;
            Scene.ambientLightPosition[2] = 1000;
            float heroX = scene.hero.posX;
            float heroY = scene.hero.posY;

            // The camera is placed before the rays, which start at cameraPosition.
            updateCamera(scene, heroX, heroY);

            spotLightProgram.use();

            // State 0 stands and state 1 runs with its step count as frame, both at scale 0.2.
            switch (scene.hero.state) {

                case 0:
                    stayingGirl.draw(heroX, heroY, 0.0f,
                            scene.hero.heading,
                            0.20f,
                            0
                    );
                    break;
                case 1:
                    runningGirl.draw(heroX, heroY, 0.0f,
                            scene.hero.heading,
                            0.20f,
                            scene.hero.steps
                    );
                    break;
            }
            // Анимируем блоки
            animateTiles(scene);

            // определяем, какие ячейки освещены
            boolean[][] lights
                    = new boolean[scene.maze.generator.grid.width]
                    [scene.maze.generator.grid.height];
            final float angleOffset = (float) (Math.PI / 4);
            //чем меньше тем плавнее будет трассировка лучей
            final float traceAngleStep = (1f - fpsMonitor.quality * 0.50f) * fineStep;
            // At quality 1 the angle step is 0.005 radians and the length step 0.05; at quality 0
            // they are 0.01 and 0.1.
            final float traceLengthStep = (1f - fpsMonitor.quality * 0.50f) * stepSize;
            float cursorAngle = 0f;
            // View heading measured from +y towards +x, matching sin for the column and cos for
            // the row below.
            float viewAngle = (float) Math.atan2(
                    cameraTarget[0]
                            - cameraPosition[0],
                    cameraTarget[1]
                            - cameraPosition[1]
            );
            float traceLength;
            while (cursorAngle < angleOffset) {
                // начальная дальность луча чередуется через каждые пять шагов
                float i = (cursorAngle / traceAngleStep) % 5;
                // When cursorAngle/traceAngleStep is a multiple of 5, as for the centre ray, the
                // ray starts one length step out. Otherwise it starts at 1 plus the remainder, so
                // a ray whose remainder is 3 starts 4 units out.
                if (i == 0) {
                    traceLength = traceLengthStep;
                } else {
                    traceLength = 1 + (i);
                }
                // The ray marks open cells and ends at the first closed cell beyond 0.8 units, or
                // at the grid width.
                while (traceLength < scene.maze.generator.grid.width) {
                    int col = (int) Math.round(cameraPosition[0] + Math.sin(viewAngle + cursorAngle) * traceLength);
                    int row = (int) Math.round(cameraPosition[1] + Math.cos(viewAngle + cursorAngle) * traceLength);
                    if (scene.maze.generator.grid.isOpen(col, row)) {
                        lights[col][row] = true;
                    } else if (traceLength > 0.8f)
                    {
                        break;
                    }

                    traceLength += traceLengthStep;
                }
                cursorAngle += traceAngleStep;
            }
            // The second fan sweeps the other side, starting one step off the centre.
            cursorAngle = -traceAngleStep;
            viewAngle = (float) Math.atan2(
                    cameraTarget[0]
                            - cameraPosition[0],
                    cameraTarget[1]
                            - cameraPosition[1]
            );
            while (cursorAngle > -angleOffset) {
                // Java's remainder keeps the sign, so i is negative here and 1 - i equals 1 + |i|.
                // Both fans therefore start their rays at the same distances.
                float i = (cursorAngle / traceAngleStep) % 5;
                if (i == 0) {
                    traceLength = traceLengthStep;
                } else {
                    traceLength = 1 - (i);
                }
                while (traceLength < scene.maze.generator.grid.width) {
                    int col = (int) Math.round(cameraPosition[0] + Math.sin(viewAngle + cursorAngle) * traceLength);
                    int row = (int) Math.round(cameraPosition[1] + Math.cos(viewAngle + cursorAngle) * traceLength);
                    if (scene.maze.generator.grid.isOpen(col, row)) {
                        lights[col][row] = true;
                    } else if (traceLength > 0.8f)
                    {
                        break;
                    }

                    traceLength += traceLengthStep;
                }
                cursorAngle -= traceAngleStep;
            }

            // Culling is off for tiles, fires and stalactites and is turned on again after them.
            GLES20.glDisable(GLES20.GL_CULL_FACE);
            /*
             * Рисуем тайлы освещённых ячеек
             * и их соседей
             */
            for (int col = 0; col < scene.maze.generator.grid.width; col++) {
                for (int row = 0; row < scene.maze.generator.grid.height; row++) {
                    if (tileGrid[col][row] != null) {
                        // A cell counts as seen when it is lit or when one of its four neighbours
                        // is lit; the bounds checks keep border cells from reading outside the
                        // lights array.
                        boolean seen = false;
                        if (lights[col][row] == true) {
                            seen = true;
                        } else {
                            seen = (col > 0 && lights[col - 1][row] == true)
                                    || (col < scene.maze.generator.grid.width - 1 && lights[col + 1][row] == true)
                                    || (row > 0 && lights[col][row - 1] == true)
                                    || (row < scene.maze.generator.grid.height - 1 && lights[col][row + 1] == true);
                        }
                        if (seen) {
                            applyTileLight(col, row, scene);
                            tileGrid[col][row]
                                    .draw(col, row, 0,
                                            0, 0, 0,
                                            1f, 1f, 1f,
                                            stoneTexture,
                                            0
                                    );
                        }
                    }
                }
            }
            /*
             * Рисуем оформление и сталактиты
             * в тех же ячейках
             */
            for (int col = 0; col < scene.maze.generator.grid.width; col++) {
                for (int row = 0; row < scene.maze.generator.grid.height; row++) {
                    if (tileGrid[col][row] != null) {
                        boolean seen = false;
                        if (lights[col][row] == true) {
                            seen = true;
                        } else {
                            seen
                                    = (col > 0 && lights[col - 1][row] == true)
                                    || (col < scene.maze.generator.grid.width - 1 && lights[col + 1][row] == true)
                                    || (row > 0 && lights[col][row - 1] == true)
                                    || (row < scene.maze.generator.grid.height - 1 && lights[col][row + 1] == true);
                        }
                        if (seen) {
                            torches.drawFireCell(scene, col, row);
                            DragonLabyrinthScene.MazeBoard.Sprite coins = scene.maze.coins[col][row];
                            // Only coins entries of variant 0 draw a stalactite, placed at the
                            // entry's own position and turned col × 17 + row × 24 degrees; cell
                            // (2, 3) gives 106.
                            if (
                                    (coins != null)
                                            && coins.variant == 0
                                    ) {
                                stalactiteTile.draw(coins.posX, coins.posY, coins.z, 0f, 0f,
                                                col * 17 + row * 24,
                                                1f, 1f, 1f,
                                                stoneTexture
                                                , 0
                                        );
                            }
                        }
                    }
                }
            }
            GLES20.glEnable(GLES20.GL_CULL_FACE);
            // маркер выхода, если ячейка выхода освещена
            final int[] target = scene.maze.generator.grid.target;
            // The exit marker is drawn only when the exit cell itself was reached by a ray, not
            // just one of its neighbours.
            if (lights[target[0]][target[1]]) {
                exitMarker.draw();
            }


        }

        @Override
        public boolean isReady() {
            // Ready after 30 frames since construction; no mesh is checked.
            return frameCount > 30;
        }

        /**
         * Frees the stone texture, torches, all tile meshes, the stalactite and the exit marker's
         * texture, each in its own try block.
         */
        @Override
        public void release() {
            Log.d("SCENE", "Level0_LabirintDraconaRenderer remove");
            /*
             * Удаляем все GL ресурсы,
             * которые мы явно создали.
             */
            try {
                stoneTexture.release();
            } catch (NullPointerException ignore) {
                ignore.printStackTrace();

            }
            try {
                torches.release();
            } catch (NullPointerException ignore) {
                ignore.printStackTrace();
            }

            try {
                sector1Tile0.release();
            } catch (NullPointerException ignore) {
                ignore.printStackTrace();
            }
            try {
                sector1Tile90.release();
            } catch (NullPointerException ignore) {
                ignore.printStackTrace();
            }
            try {
                sector1Tile180.release();
            } catch (NullPointerException ignore) {
                ignore.printStackTrace();
            }
            try {
                sector1Tile270.release();
            } catch (NullPointerException ignore) {
                ignore.printStackTrace();
            }
            try {
                sector2Tile0.release();
            } catch (NullPointerException ignore) {
                ignore.printStackTrace();
            }
            try {
                sector2Tile90.release();
            } catch (NullPointerException ignore) {
                ignore.printStackTrace();
            }
            try {
                sector2Tile180.release();
            } catch (NullPointerException ignore) {
                ignore.printStackTrace();
            }
            try {
                sector2Tile270.release();
            } catch (NullPointerException ignore) {
                ignore.printStackTrace();
            }
            try {
                sector3Tile0.release();
            } catch (NullPointerException ignore) {
                ignore.printStackTrace();
            }
            try {
                sector3Tile90.release();
            } catch (NullPointerException ignore) {
                ignore.printStackTrace();
            }
            try {
                sector4Tile0.release();
            } catch (NullPointerException ignore) {
                ignore.printStackTrace();
            }
            try {
                sector4Tile90.release();
            } catch (NullPointerException ignore) {
                ignore.printStackTrace();
            }
            try {
                sector4Tile180.release();
            } catch (NullPointerException ignore) {
                ignore.printStackTrace();
            }
            try {
                sector4Tile270.release();
            } catch (NullPointerException ignore) {
                ignore.printStackTrace();
            }
            try {
                sector5Tile.release();
            } catch (NullPointerException ignore) {
                ignore.printStackTrace();
            }
            try {
                stalactiteTile.release();
            } catch (NullPointerException ignore) {
                ignore.printStackTrace();
            }
            try {
                exitMarker.dispose();
            } catch (NullPointerException ignore) {
                ignore.printStackTrace();
            }
        }


        /**
         * In this method, top and bottom are the row -1 and row +1 neighbours, and left and right
         * are column -1 and column +1. As in the castle maze, isOpen is asked about cells just
         * outside the grid.
         */
        public void selectTiles(DragonLabyrinthScene scene) {
            tileGrid = new Mesh
                    [scene.maze.generator.grid.width]
                    [scene.maze.generator.grid.height];
            for (int col = 0; col < scene.maze.generator.grid.width; col++) {
                for (int row = 0; row < scene.maze.generator.grid.height; row++) {
                    if (scene.maze.generator.grid.isOpen(col, row)) {
                        boolean top
                                = scene.maze.generator.grid.isOpen(col, row - 1);
                        boolean left
                                = scene.maze.generator.grid.isOpen(col - 1, row);
                        boolean bottom
                                = scene.maze.generator.grid.isOpen(col, row + 1);
                        boolean right
                                = scene.maze.generator.grid.isOpen(col + 1, row);
                        // ячейка выхода на краю открыта наружу
                        if (scene.maze.generator.grid.target[0] == col
                                && scene.maze.generator.grid.target[1] == row
                                && exitMarker.onEdge
                                ) {
                            // Each angle opens the side facing off the grid: edgeAngle 0 (exit on
                            // the last row) opens bottom, -90 (first column) opens left, 90 (last
                            // column) opens right, and 180 (first row) opens top.
                            switch (exitMarker.edgeAngle) {
                                case 0:
                                    bottom = true;
                                    break;
                                case -90:
                                    left = true;
                                    break;
                                case 90:
                                    right = true;
                                    break;
                                case 180:
                                    top = true;
                                    break;
                                default:
                                    break;

                            }
                        }
                        int ways = 0;
                        if (top)
                            ways++;
                        if (left)
                            ways++;
                        if (bottom)
                            ways++;
                        if (right)
                            ways++;
                        // Zero or four open sides use sector5Tile.
                        switch (ways) {
                            default:
                                tileGrid[col][row] = sector5Tile;
                                break;
                            case 3:
                                // Three openings: the missing side picks the tile. Top missing
                                // gives sector4Tile90, left gives 180, bottom gives 270 and right
                                // gives 0.
                                if (!top)
                                    tileGrid[col][row] = sector4Tile90;
                                else if (!left)
                                    tileGrid[col][row] = sector4Tile180;
                                else if (!bottom)
                                    tileGrid[col][row] = sector4Tile270;
                                else if (!right)
                                    tileGrid[col][row] = sector4Tile0;
                                break;
                            case 2:
                                // Two openings: top+bottom and left+right are straight
                                // (sector3Tile0 and sector3Tile90). Corners use sector2; for
                                // example, top+left gives sector2Tile0 and bottom+right gives
                                // sector2Tile180.
                                if (top) {
                                    if (left) {
                                        tileGrid[col][row] = sector2Tile0;
                                    } else if (right) {
                                        tileGrid[col][row] = sector2Tile270;
                                    } else {
                                        tileGrid[col][row] = sector3Tile0;
                                    }
                                } else {
                                    if (left) {
                                        if (bottom) {
                                            tileGrid[col][row] = sector2Tile90;
                                        } else {
                                            tileGrid[col][row] = sector3Tile90;
                                        }
                                    } else {
                                        tileGrid[col][row] = sector2Tile180;
                                    }
                                }
                                break;
                            case 1:
                                // One opening, checked in the order top, left, bottom, else right,
                                // gives sector1Tile0, 90, 180 or 270.
                                if (top) {
                                    tileGrid[col][row] = sector1Tile0;
                                } else if (left) {
                                    tileGrid[col][row] = sector1Tile90;
                                } else if (bottom) {
                                    tileGrid[col][row] = sector1Tile180;
                                } else {
                                    tileGrid[col][row] = sector1Tile270;
                                }
                                break;
                        }
                    }
                }
            }
            Log.d("TMP", "allroad create end");
        }

        /**
         * Heading eases 20% per frame as in the castle maze. The camera sits 1 unit behind the
         * hero at height 0.8 and looks at a point 0.4 high.
         */
        public void updateCamera(DragonLabyrinthScene scene, float heroX, float heroY) {
            angle += (scene.hero.heading - angle) * 0.2f;
            cameraTarget[0]
                    = heroX;
            cameraTarget[1]
                    = heroY;
            cameraTarget[2]
                    = 0.4f;
            cameraPosition[0]
                    = (float) (heroX - Math.sin(Math.toRadians(angle)) * 1);
            cameraPosition[1]
                    = (float) (cameraTarget[1] - Math.cos(Math.toRadians(angle)) * 1);
            cameraPosition[2]
                    = 0.8f;
            updateView();
        }

        /**
         * Exit marker: a particle emitter drawn only when the maze exit lies on the grid border.
         * onEdge and edgeAngle also steer selectTiles.
         */
        class ExitMarker {
            final ParticleEmitter marker;
            final TextureManager.Texture waterTexture
                    = textureManager.new Texture(ImageRes.exitMarker);
            int edgeAngle;
            boolean onEdge;

            public ExitMarker(DragonLabyrinthScene scene) {
                final PathGenerator.Grid g = scene.maze.generator.grid;
                int exitX = g.target[0];
                int exitY = g.target[1];
                // Column borders are tested before row borders, so a corner exit at column 0 gets
                // -90. An exit inside the grid leaves onEdge false.
                if (exitX == 0) {
                    edgeAngle = -90;
                    onEdge = true;
                } else if (exitX == g.width - 1) {
                    edgeAngle = 90;
                    onEdge = true;
                } else if (exitY == 0) {
                    edgeAngle = 180;
                    onEdge = true;
                } else if (exitY == g.height - 1) {
                    edgeAngle = 0;
                    onEdge = true;
                }
                marker = CaveRenderer.this.new ParticleEmitter(10);
                marker.cellSize = 100;
                marker.cols = 3;
                marker.rows = 3;
                marker.baseZ = -4f;
                marker.fonWaveLength = 1;
            }

            void draw() {
                if (!onEdge)
                    return;
                marker.drawWithTexture(waterTexture);
            }

            /**
             * Releases only the marker's texture.
             */
            void dispose() {
                waterTexture.release();
            }
        }

    }
	/**
	 * Level kind 5: a long stair of step meshes that the girl runs along. It adds a dragon,
	 * crystals, butterflies and a particle background, plus a ground patch at the last step that
	 * fades as the hero's height grows.
	 */
	public class StairsDownRenderer extends SceneRenderer{

		final float maxHeight = 100f;
		final TextureManager.Texture stepTexture = textureManager.new Texture(ImageRes.STEP);
		public final Mesh stepSprite = new Mesh("stairs.db", "step", 5, null, null, -1);

		final Crystal crystalRenderer = new Crystal(null);
		final float[] butterflyColor = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
		final Mesh butterflyModel = new Mesh("babochka.db", "butterfly_", 1, butterflyColor, null, 0);
		/**
		 * Eight butterfly textures, indexed by each particle's lifetime.
		 */
		final ArrayList<Texture> butterflyTextures = new ArrayList<Texture>();
		final Texture waterTexture = textureManager.new Texture(ImageRes.PARTICLE);
		/**
		 * Smoothed hero height for the dragon's flight. 0 means it is not set yet, so the first
		 * ready frame seeds it from the hero.
		 */
		float smoothedY;//for following flight
		final DragonSprite dragonSprite = new DragonSprite();
		/**
		 * The background emitter, set up in the constructor as 3 by 3 cells of 3000 units.
		 */
		public final ParticleEmitter emitter = new ParticleEmitter(20);
		 /**
		  * Ground patch at the stair's last point: grass, road, trunks and trees sharing one tint,
		  * whose alpha render sets.
		  */
		 class StairsGround{
			
			
			final float[] stairsGroundColor = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
			final Mesh grassMesh = new Mesh("stairs.db", "grass", 100, stairsGroundColor, null, -1);
			final Texture grassTexture = textureManager.new Texture(ImageRes.GRASS);
			final Mesh roadMesh = new Mesh("stairs.db", "road", 100, stairsGroundColor, null, -1);
			final Texture roadTexture = textureManager.new Texture(ImageRes.ROAD);
			final Mesh trunkMesh = new Mesh("stairs.db", "trees_stvol", 100, stairsGroundColor, null, -1);
			final Texture trunkTexture = textureManager.new Texture(ImageRes.TREE_TRUNK);
			final Mesh treesMesh = new Mesh("stairs.db", "trees", 100, stairsGroundColor, null, -1);
			final Texture treesTexture = textureManager.new Texture(ImageRes.TREES);

			// Draws the ground at the last map point, turned when the last step changes direction.
			void drawGround(StairsDownScene game){
				// Needs at least two map points. The last two decide the turn: -90 when their x
				// differs, otherwise 0.
				float angle = 0f;
				StairsMap.MapPoint point = game.map.points.get(game.map.pointCount - 1);
				StairsMap.MapPoint lastPoint = game.map.points.get(game.map.pointCount - 2);
				if (point.x != lastPoint.x){
					angle = -90f;
				}
				// The ground's height is hero.height/100 + 0.1, so at hero height 50 it sits at
				// 0.6.
				float z = game.hero.height / 100f + 0.1f;
				grassMesh.draw(point.x,point.y,z, 0, 0, angle,
								2.0f, 2.0f, 2.0f, grassTexture, 0);
				roadMesh.draw(point.x,point.y,z, 0, 0, angle,
								2.0f, 2.0f, 2.0f, roadTexture, 0);
				trunkMesh.draw(point.x,point.y,z, 0, 0, angle,
								1.0f, 1.0f, 1.0f, trunkTexture, 0);
				treesMesh.draw(point.x,point.y,z, 0, 0, angle,
								1.0f, 1.0f, 1.0f, treesTexture, 0);
			}
			void release(){
				grassMesh.release();
				grassTexture.release();
				roadMesh.release();
				roadTexture.release();
				trunkMesh.release();
				trunkTexture.release();
				treesMesh.release();
				treesTexture.release();
				
				
			}
		}
		/**
		 * Built as a field, so it is created after the superclass constructor has released the
		 * previous renderer.
		 */
		final StairsGround ground = new StairsGround();

		public StairsDownRenderer(){
			emitter.cellSize = 3000;
			emitter.cols = 3;
			emitter.rows = 3;
			emitter.dropReach = 50f;
			emitter.dropWaveLength = 5f;
			butterflyTextures.add(textureManager.new Texture(ImageRes.BUTTERFLY_0));
			butterflyTextures.add(textureManager.new Texture(ImageRes.BUTTERFLY_1));
			butterflyTextures.add(textureManager.new Texture(ImageRes.BUTTERFLY_2));
			butterflyTextures.add(textureManager.new Texture(ImageRes.BUTTERFLY_3));
			butterflyTextures.add(textureManager.new Texture(ImageRes.BUTTERFLY_4));
			butterflyTextures.add(textureManager.new Texture(ImageRes.BUTTERFLY_5));
			butterflyTextures.add(textureManager.new Texture(ImageRes.BUTTERFLY_6));
			butterflyTextures.add(textureManager.new Texture(ImageRes.BUTTERFLY_7));

			emitter.fonWaveLength = 15;
			// render calls emitter.draw() without a texture, so the texture id is set on the
			// emitter's mesh here.
			emitter.mesh.setTextureId(waterTexture.getTextureId());
			frameCount = 0;

		}

		// Places the camera behind and above the hero.
		private void updateCamera(StairsDownScene game, float x, float y){
			cameraTarget[0] = x; cameraTarget[1] = y; cameraTarget[2] = game.hero.height + 2.0f;
			// The camera is 7 back in x and y and 16 above the target, but never below 10. With
			// the hero at height 2, the target is at 4 and the camera at 20.
			cameraPosition[0] = cameraTarget[0] - 7.0f; cameraPosition[1] = cameraTarget[1] - 7.0f; cameraPosition[2] = Math.max(cameraTarget[2] + 16.0f, 10f);
			updateView();
		}

		public void render(LevelBase game_){
			// renderDistance is 100 steps at quality 0 and 400 at quality 1.
			float renderDistance = (3.0f * fpsMonitor.quality + 1.0f) * 100f;

			StairsDownScene game = (StairsDownScene)game_;
			StairsDownScene.Hero hero = game.hero;
			float x = hero.x, y = hero.y, height = hero.height;
			Scene.ambientLightPosition[0] = x;
			Scene.ambientLightPosition[1] = y;
			Scene.ambientLightPosition[2] = height + 10f;
			updateCamera(game, x, y);
			//draw background
			dropProgram.use();
			emitter.draw();
			texturedProgram.use();
			if (isReady()) {
				// The girl is drawn at scale 3, turned by hero.angle, with hero.timer as frame.
				runningGirl.draw(x, y, hero.height, hero.angle, 3f, hero.timer);
				// smoothedY then eases 5% per frame towards the hero's height. The dragon flies at
				// that height, but never below 50.
				if (smoothedY == 0) smoothedY = hero.height;
				smoothedY += (hero.height - smoothedY) * 0.05f;
				dragonSprite.drawFollowingFlight(game, smoothedY);
			}
			// Steps run from 10 behind the hero's path index up to renderDistance ahead; the loop
			// stops at the last point.
			int startPoint = Math.max(0, hero.pathIndex - 10);
			for (int i = startPoint; i < hero.pathIndex + renderDistance; i++){
				if (i >= game.map.pointCount) break;
				StairsMap.MapPoint point = game.map.points.get(i);
				stepSprite.draw(point.x, point.y, point.height, 0, 0, 0, 1, 1, 1, stepTexture, 0);
				// Extends the stairs backwards before the first point.
				if (i == 0){
					StairsMap.MapPoint point1 = game.map.points.get(0);
					StairsMap.MapPoint point2 = game.map.points.get(1);
					// The first two points give a step vector that is repeated 9 times backwards.
					// Points (0, 0, height 100) and (1, 0, height 99) add steps at x -1 to -9 with
					// heights 101 to 109.
					float dx = point1.x - point2.x;
					float dy = point1.y - point2.y;
					float dh = point1.height - point2.height;
					for(int j = 1; j < 10; j++){
						stepSprite.draw(point.x + j * dx, point.y + j * dy, point.height + j * dh, 0, 0, 0, 1, 1, 1, stepTexture, 0);
					}
				}
				if (game.bursts.get(i) != null) {
					crystalRenderer.drawCrystal(game.bursts.get(i));
				}
			}
			// The ground fades out as the hero climbs higher.
			ground.stairsGroundColor[3] = Math.min(1.0f, (15 - (hero.height - 30f)) / 15f);
			// The ground alpha equals (45 - height)/15, capped at 1. It is full up to height 30,
			// 0.5 at 37.5, and from 45 upward the ground is not drawn.
			if (ground.stairsGroundColor[3] > 0f) {
				ground.drawGround(game);
			}
			for(LevelBase.Particle butterfly : game.particles){
				// Alpha is (100 - age)/100, the frame is the age, and the texture is chosen by
				// lifetime.
				butterflyColor[3] = (100 - butterfly.age) * 1.0f / 100f;
				butterflyModel.draw(butterfly.x, butterfly.y, butterfly.depth, 0, 0, -butterfly.angle, 1, 1, 1, butterflyTextures.get(butterfly.lifetime), butterfly.age);
			}
		}
		public boolean isReady(){
			// Needs the running girl and step meshes loaded, and more than 30 frames since
			// construction.
			return runningGirl.dressSprite.loaded
					&& runningGirl.bodySprite.loaded
					&& stepSprite.loaded && frameCount > 30;


		}
		void release(){
			Log.d("SCENE", "Level5_LestnicaVnizRenderer remove");
			try{
				stepSprite.release();
			}catch (NullPointerException e){e.printStackTrace();}
			try{
				stepTexture.release();
			}catch (NullPointerException e){e.printStackTrace();}
			try{
				crystalRenderer.release();
			}catch (NullPointerException e){e.printStackTrace();}
			try{
				butterflyModel.release();
			}catch (NullPointerException e){e.printStackTrace();}
			try{
				for(Texture texture : butterflyTextures){
					texture.release();
				}
			}catch (NullPointerException e){e.printStackTrace();}
			try{
				waterTexture.release();
			}catch (NullPointerException e){e.printStackTrace();}
			try{
				dragonSprite.release();
			}catch (NullPointerException e){e.printStackTrace();}
			try{
				ground.release();
			}catch (NullPointerException e){e.printStackTrace();}
		}
	}
	/**
	 * Level kind 6: a forest road bent by the scene's trajectory. The girl is drawn in one of five
	 * poses. Each road row gets crystals, grass strips, obstacles and trees, and the leafy decor
	 * is drawn from far to near after them.
	 */
	class ForestRenderer extends SceneRenderer{

		final Crystal crystalRenderer = new Crystal(null);
		final float[] butterflyColor = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
		final Mesh butterflyModel = new Mesh("babochka.db", "butterfly_", 0.3f, butterflyColor, null, 0);
		final ArrayList<Texture> butterflyTextures = new ArrayList<Texture>();
		final TreeDecorRenderer treeDecor = new TreeDecorRenderer();
		final GrassRoadRenderer grassRoad = new GrassRoadRenderer();
		final ForestRoadRenderer forestRoad = new ForestRoadRenderer();
		final TextureManager.Texture leavesTexture = textureManager.new Texture(ImageRes.LIGHT);
		final TextureManager.Texture barkTexture = textureManager.new Texture(ImageRes.TREE_TRUNK);
		final TextureManager.Texture stoneTexture = textureManager.new Texture(ImageRes.STEP);
		final JumpGirl jumpGirl = new JumpGirl();
		final GirlSlideRenderer slideGirl = new GirlSlideRenderer();
		final GirlFallRenderer fallGirl  = new GirlFallRenderer();
		final FallBackGirl fallBackGirl = new FallBackGirl();
		final Horizon horizon = new Horizon();
		/**
		 * Rows drawn ahead at quality 0; render multiplies this by 1 to 6.
		 */
		final int lineCount = 60;
		final DragonSprite dragonSprite;
		
		public ForestRenderer(){
			frameCount = 0;
			butterflyTextures.add(textureManager.new Texture(ImageRes.BUTTERFLY_0));
			butterflyTextures.add(textureManager.new Texture(ImageRes.BUTTERFLY_1));
			butterflyTextures.add(textureManager.new Texture(ImageRes.BUTTERFLY_2));
			butterflyTextures.add(textureManager.new Texture(ImageRes.BUTTERFLY_3));
			butterflyTextures.add(textureManager.new Texture(ImageRes.BUTTERFLY_4));
			butterflyTextures.add(textureManager.new Texture(ImageRes.BUTTERFLY_5));
			butterflyTextures.add(textureManager.new Texture(ImageRes.BUTTERFLY_6));
			butterflyTextures.add(textureManager.new Texture(ImageRes.BUTTERFLY_7));
			dragonSprite = new DragonSprite();
		}

		// Places the camera behind the hero, turned by the trajectory angle at the given point.
		private void updateCamera(Level6Scene game, float x, float y){
			cameraTarget[0] = x; cameraTarget[1] = y; cameraTarget[2] = 0.5f;
			// swing is in degrees. At angle 0 the camera sits 5 units behind on y and 3 above
			// the fixed target height of 0.5.
			float angle = (float) Math.toRadians(game.trajectory.swing(y));
			// With a swing of 30 degrees, the camera moves 2.5 towards +x and 4.33 back.
			cameraPosition[0] = (float) (cameraTarget[0] + Math.sin(angle) * 5.0); cameraPosition[1] = (float)(cameraTarget[1] - Math.cos(angle) * 5.0); cameraPosition[2] = cameraTarget[2] + 3.0f;
			updateView();
		}

		public void render(LevelBase game_){
			// 60 rows at quality 0 and 360 at quality 1.
			float renderDistance = (5.0f * fpsMonitor.quality + 1.0f) * lineCount;

			Level6Scene game = (Level6Scene) game_;
			Level6Scene.Hero hero = game.hero;
			// lateral is the position across the road, and distance is the position along it.
			float x = hero.lateral, y = hero.distance, height = hero.height;
			Scene.ambientLightPosition[0] = x;
			Scene.ambientLightPosition[1] = y;
			Scene.ambientLightPosition[2] = height + 10f;
			float sceneCurvature = game.trajectory.swing(y);
			// The camera follows the hero's bounced position, which the trajectory computes from
			// the lateral x at distance y.
			float heroSceneX = game.trajectory.bouncedX(x, y);
			float heroSceneY = game.trajectory.bouncedY(x, y);
			updateCamera(game, heroSceneX, heroSceneY);

			//draw background
			texturedProgram.use();
			if (isReady()) {
				// The girl's position uses bounce(y) plus the trajectory offsets. She is turned
				// against the curve by -swing plus her own tilt.
				float drawX = game.trajectory.bounce(y) + game.trajectory.offsetX(x, y), drawY = y + game.trajectory.offsetY(x, y);
				float drawHeight = hero.height;
				float heroAngle = -sceneCurvature;
				switch (hero.state){
					case 0:
						runningGirl.draw(drawX, drawY, drawHeight, hero.tilt + heroAngle, 1f, hero.timer);
						break;
					case 1:
						// The jump frame is timer × 0.7, and the height adds 0.5 - |frame -
						// 10|/20. Frame 0 gives 0, frame 10 the peak of 0.5, and frame 20 gives 0
						// again.
						int jumpFrame = (int) (hero.timer * 0.7f);
						jumpGirl.drawJump(drawX, drawY, 0.5f - Math.abs(jumpFrame - 10) / 20f + height, hero.tilt + heroAngle, 1f, jumpFrame);
						break;
					// After the hold, timer 15 maps to frame 5 again, and the frame rises from
					// there.
					case 2:
						// Holds frame 5 while the timer is between 6 and 14.
						slideGirl.drawSlide(drawX, drawY, height, hero.tilt + heroAngle, 1f, (hero.timer < 6 ? hero.timer : (hero.timer > 14 ? hero.timer - 10 : 5)));
						break;
					case 3:
						// The forward fall stops on the body mesh's last frame.
						fallGirl.drawFall(drawX, drawY, height, hero.tilt + heroAngle, 1f, Math.min(game.hero.timer, fallGirl.bodyModel.frames.size() - 1));
						break;
					case 4:
						// The fall-back frame is capped at twice the frame count minus 2, which
						// drawFallBack halves to its last frame.
						fallBackGirl.drawFallBack(drawX, drawY, height, hero.tilt + heroAngle, 1f, Math.min(game.hero.timer, fallBackGirl.dressAnim.frames.size() * 2 - 2));
						break;
				}
			}
			GLES20.glDisable(GLES20.GL_CULL_FACE);
			// The grass emitter is drawn while the textured program is active.
			grassRoad.grassEmitter.drawWithTexture(grassRoad.grassTexture);

			// The horizon's scale follows the draw distance.
			horizon.draw(x, y, renderDistance);
			// Rows run from 30 behind the hero to renderDistance ahead.
			float renderStart = y - 30f;
			float renderEnd = y + renderDistance;
			for (int i = (int) renderStart; i < renderEnd; i++) {
				LevelBase.ColoredParticle crystal = game.bursts.get(i);
				if (crystal != null) crystalRenderer.drawCrystal(crystal);
				grassRoad.drawStrip(i);
				forestRoad.drawLogItem(game, i);
				treeDecor.drawTreeItem(game, i);
			}
			// Decor is drawn from far to near.
			for (int i = (int) renderEnd; i > (int) renderStart; i--) {
				treeDecor.drawDecorItem(game, i);
			}
			for (LevelBase.Particle butterfly : game.particles) {
				butterflyColor[3] = (100 - butterfly.age) * 1.0f / 100f;
				// Butterflies here are drawn at twice scale.
				butterflyModel.draw(butterfly.x, butterfly.y, butterfly.depth, 0, 0, -butterfly.angle, 2, 2, 2, butterflyTextures.get(butterfly.lifetime), butterfly.age);
			}
			GLES20.glEnable(GLES20.GL_CULL_FACE);
		}
		/**
		 * Needs every girl pose's meshes loaded, since any of the five may be drawn.
		 */
		public boolean isReady(){
			return runningGirl.dressSprite.loaded && runningGirl.bodySprite.loaded
					&& jumpGirl.dressAnim.loaded && jumpGirl.bodyAnim.loaded
					&& slideGirl.dressModel.loaded && slideGirl.bodyModel.loaded
					&& fallGirl.bodyModel.loaded && fallGirl.dressModel.loaded
					&& fallBackGirl.dressAnim.loaded && fallBackGirl.bodyAnim.loaded;
		}
		void release(){
			Log.d("SCENE", "Level2_PescheraLineRenderer remove");
			try{
				crystalRenderer.release();
			}catch (NullPointerException e){e.printStackTrace();}
			try{
				butterflyModel.release();
			}catch (NullPointerException e){e.printStackTrace();}
			try{
				for(Texture texture : butterflyTextures){
					texture.release();
				}
			}catch (NullPointerException e){e.printStackTrace();}
			try{
				dragonSprite.release();
			}catch (NullPointerException e){e.printStackTrace();}
			try{
				leavesTexture.release();
			}catch (NullPointerException e){e.printStackTrace();}
			try{
				barkTexture.release();
			}catch (NullPointerException e){e.printStackTrace();}
			try{
				stoneTexture.release();
			}catch (NullPointerException e){e.printStackTrace();}
			try{
				grassRoad.dispose();
			}catch (NullPointerException e){e.printStackTrace();}
			try{
				treeDecor.dispose();
			}catch (NullPointerException e){e.printStackTrace();}
			try{
				forestRoad.dispose();
			}catch (NullPointerException e){e.printStackTrace();}
			try{
				jumpGirl.release();
			}catch (NullPointerException e){e.printStackTrace();}
			try{
				slideGirl.dispose();
			}catch (NullPointerException e){e.printStackTrace();}
			try{
				fallGirl.dispose();
			}catch (NullPointerException e){e.printStackTrace();}
			try{
				fallBackGirl.release();
			}catch (NullPointerException e){e.printStackTrace();}
			try{
				horizon.release();
			}catch (NullPointerException e){e.printStackTrace();}
		}
		/**
		 * Forward-fall pose: body and dress meshes from girl_fall_forward.db, drawn with culling
		 * off and the body first.
		 */
		public class GirlFallRenderer {
			private final float scale;
			final TextureManager.Texture bodyTexture;
			final TextureManager.Texture dressTexture;
			private final float bodyScale;
			private final float[] colorTint;
			public final Mesh dressModel;
			public final Mesh bodyModel;

			public GirlFallRenderer() {
				this.scale = 1.0f;
				this.bodyTexture = textureManager.new Texture(ImageRes.GIRL_BODY);
				this.dressTexture = textureManager.new Texture(ImageRes.GIRL_DRESS);
				this.bodyScale = 0.5f;
				this.colorTint = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
				this.dressModel = new Mesh("girl_fall_forward.db", "fall_forward_dress_", 0.5f, this.colorTint, null, 0);
				this.bodyModel = new Mesh("girl_fall_forward.db", "fall_forward_body_", 0.5f, null, null, 0);
			}

			@SuppressWarnings("SameParameterValue")
			void drawFall(float x, float y, float z, float angle, float scale, int frame) {
				final float alpha = 1.0f;
				// colorTint is the array given to the dress mesh. Its RGB is refreshed from
				// dressColor each draw; its alpha stays 1.
				this.colorTint[0] = CaveRenderer.this.dressColor[0] * alpha;
				this.colorTint[1] = CaveRenderer.this.dressColor[1] * alpha;
				this.colorTint[2] = CaveRenderer.this.dressColor[2] * alpha;
				GLES20.glDisable(GLES20.GL_CULL_FACE);
				// The body is drawn before the dress; both share position, turn and frame.
				this.bodyModel.draw(x, y, z, 0.0f, 0.0f, -angle + 180, scale, scale, scale, this.bodyTexture, frame);
				this.dressModel.draw(x, y, z, 0.0f, 0.0f, -angle + 180, scale, scale, scale, this.dressTexture, frame);
				GLES20.glEnable(GLES20.GL_CULL_FACE);
			}

			public void dispose() {
				this.bodyTexture.release();
				this.dressTexture.release();
				this.bodyModel.release();
				this.dressModel.release();
			}
		}

		/**
		 * Slide pose, laid out like the fall pose, except that this class does not change culling.
		 */
		public class GirlSlideRenderer {
			private final float scale;
			final TextureManager.Texture bodyTexture;
			final TextureManager.Texture dressTexture;
			private final float bodyScale;
			private final float[] colorTint;
			public final Mesh dressModel;
			public final Mesh bodyModel;

			public GirlSlideRenderer() {
				this.scale = 1.0f;
				this.bodyTexture = textureManager.new Texture(ImageRes.GIRL_BODY);
				this.dressTexture = textureManager.new Texture(ImageRes.GIRL_DRESS);
				this.bodyScale = 0.5f;
				this.colorTint = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
				this.dressModel = new Mesh("girl_slide.db", "slide_dress_", 0.5f, this.colorTint, null, 0);
				this.bodyModel = new Mesh("girl_slide.db", "slide_body_", 0.5f, null, null, 0);
			}

			@SuppressWarnings("SameParameterValue")
			void drawSlide(float x, float y, float z, float angle, float scale, int frame) {
				final float alpha = 1.0f;
				this.colorTint[0] = CaveRenderer.this.dressColor[0] * alpha;
				this.colorTint[1] = CaveRenderer.this.dressColor[1] * alpha;
				this.colorTint[2] = CaveRenderer.this.dressColor[2] * alpha;
				this.bodyModel.draw(x, y, z, 0.0f, 0.0f, -angle + 180, scale, scale, scale, this.bodyTexture, frame);
				this.dressModel.draw(x, y, z, 0.0f, 0.0f, -angle + 180, scale, scale, scale, this.dressTexture, frame);
			}

			public void dispose() {
				this.bodyTexture.release();
				this.dressTexture.release();
				this.bodyModel.release();
				this.dressModel.release();
			}
		}

		/**
		 * Tree meshes from forest_road_decor.db, drawn per road row from the scene's segments.
		 * Trunks come in the near pass, and leaves and bushes in the far-to-near pass.
		 */
		class TreeDecorRenderer {
			final Mesh elkaModel;
			final Mesh treeGroupModel;
			final Mesh planeTreeLeavesModel;
			final Mesh planeTreeTrunkModel;
			final Mesh bushModel;
			final Mesh treeLeavesModel;
			final Mesh treeTrunkModel;

			TreeDecorRenderer() {
				this.elkaModel = new Mesh("forest_road_decor.db", "elka", 10.0f, null, null, -1);
				this.treeGroupModel = new Mesh("forest_road_decor.db", "tree_plane_group", 10.0f, null, null, -1);
				this.planeTreeLeavesModel = new Mesh("forest_road_decor.db", "tree_plane_stvol_listva", 10.0f, null, null, -1);
				this.planeTreeTrunkModel = new Mesh("forest_road_decor.db", "tree_plane_stvol_stvol", 10.0f, null, null, -1);
				this.bushModel = new Mesh("forest_road_decor.db", "kust", 10.0f, null, null, -1);
				this.treeLeavesModel = new Mesh("forest_road_decor.db", "derevo_listva", 10.0f, null, null, -1);
				this.treeTrunkModel = new Mesh("forest_road_decor.db", "derevo_stvol", 10.0f, null, null, -1);
			}

			/**
			 * Stage 2 draws the plane tree's trunk, and stage 4 a tree's leaves and trunk; other
			 * stages draw nothing here. x is shifted by the trajectory's bounce at this row.
			 */
			void drawTreeItem(final Level6Scene roadScene, final int i) {
				Level6Scene.RoadGenerator.RoadSegment item = (Level6Scene.RoadGenerator.RoadSegment) roadScene.roadGenerator.segments.get(i);
				if (item == null) {
					return;
				}
				GLES20.glDisable(GLES20.GL_CULL_FACE);
				switch (item.stage) {
					case 2:
						this.planeTreeTrunkModel.draw(item.x + roadScene.trajectory.bounce((float) i), item.y, item.z, 0.0f, 0.0f, 0.0f, item.scale, item.scale, item.scale, ForestRenderer.this.barkTexture, 0);
						break;
					case 4:
						this.treeLeavesModel.draw(item.x + roadScene.trajectory.bounce((float) i), item.y, item.z, 0.0f, 0.0f, 0.0f, item.scale, item.scale, item.scale, ForestRenderer.this.leavesTexture, 0);
						this.treeTrunkModel.draw(item.x + roadScene.trajectory.bounce((float) i), item.y, item.z, 0.0f, 0.0f, 0.0f, item.scale, item.scale, item.scale, ForestRenderer.this.barkTexture, 0);
						break;
				}
				GLES20.glEnable(GLES20.GL_CULL_FACE);
			}

			/**
			 * Stages 0 to 3 draw elka, the tree group, the plane tree's leaves and the bush, all
			 * with the leaves texture. The stage 2 trunk comes from drawTreeItem.
			 */
			void drawDecorItem(final Level6Scene roadScene, final int i) {
				Level6Scene.RoadGenerator.RoadSegment item = (Level6Scene.RoadGenerator.RoadSegment) roadScene.roadGenerator.segments.get(i);
				if (item == null) {
					return;
				}
				// Face culling is left disabled here.
				GLES20.glDisable(GLES20.GL_CULL_FACE);
				switch (item.stage) {
					case 0:
						this.elkaModel.draw(item.x + roadScene.trajectory.bounce((float) i), item.y, item.z, 0.0f, 0.0f, 0.0f, item.scale, item.scale, item.scale, ForestRenderer.this.leavesTexture, 0);
						break;
					case 1:
						this.treeGroupModel.draw(item.x + roadScene.trajectory.bounce((float) i), item.y, item.z, 0.0f, 0.0f, 0.0f, item.scale, item.scale, item.scale, ForestRenderer.this.leavesTexture, 0);
						break;
					case 2:
						this.planeTreeLeavesModel.draw(item.x + roadScene.trajectory.bounce((float) i), item.y, item.z, 0.0f, 0.0f, 0.0f, item.scale, item.scale, item.scale, ForestRenderer.this.leavesTexture, 0);
						break;
					case 3:
						this.bushModel.draw(item.x + roadScene.trajectory.bounce((float) i), item.y, item.z, 0.0f, 0.0f, 0.0f, item.scale, item.scale, item.scale, ForestRenderer.this.leavesTexture, 0);
						break;
				}
			}

			void dispose() {
				this.elkaModel.release();
				this.treeGroupModel.release();
				this.planeTreeLeavesModel.release();
				this.planeTreeTrunkModel.release();
				this.bushModel.release();
				this.treeLeavesModel.release();
				this.treeTrunkModel.release();
			}
		}

		/**
		 * Grass and road strips every 25 rows, plus the grass emitter that render draws.
		 */
		class GrassRoadRenderer {
			final int tileStep;
			final Mesh grassModel;
			final Mesh roadModel;
			final MeshRenderer.ParticleEmitter grassEmitter;
			final TextureManager.Texture grassTexture;
			final TextureManager.Texture roadTexture;

			@SuppressWarnings("deprecation")
			public GrassRoadRenderer() {
				this.grassTexture = textureManager.new Texture(ImageRes.GRASS);
				this.roadTexture = textureManager.new Texture(ImageRes.ROAD);
				// A 50-unit step, used as the emitter's cell size.
				this.tileStep = 50;
				this.grassModel = new Mesh("road.db", "grass_0", 125.0f, null, null, -1);
				this.roadModel = new Mesh("road.db", "road_0", 125.0f, null, null, -1);
				this.grassEmitter = CaveRenderer.this.new ParticleEmitter(10);
				this.grassEmitter.cellSize = this.tileStep;
				this.grassEmitter.cols = 7;
				this.grassEmitter.rows = 7;
			}

			/**
			 * Only multiples of 25 draw. The x scale is -1 for rows 0, 50 and 100 and 1 for rows
			 * 25 and 75; row -25 also gets 1, because its remainder is -1.
			 */
			void drawStrip(int y) {
				if (y % 25 != 0) {
					return;
				}
				GLES20.glDisable(GLES20.GL_CULL_FACE);
				// Every other strip is mirrored.
				int bend = (y / 25) % 2;
				this.grassModel.draw(0.0f, (float) y, 0.3f, 0.0f, 0.0f, 0.0f, bend == 0 ? -1.0f : 1.0f, 1.0f, 1.0f, this.grassTexture, 0);
				this.roadModel.draw(0.0f, (float) y, 0.3f, 0.0f, 0.0f, 0.0f, bend == 0 ? -1.0f : 1.0f, 1.0f, 1.0f, this.roadTexture, 0);
				GLES20.glEnable(GLES20.GL_CULL_FACE);
			}

			void dispose() {
				this.grassModel.release();
				this.roadModel.release();
				this.grassTexture.release();
				this.roadTexture.release();
			}
		}

		/**
		 * Obstacle meshes from forest_road.db, placed through the trajectory at row i + 0.5.
		 */
		class ForestRoadRenderer {
			final Mesh logModel;
			final Mesh rootTreeModel;
			final Mesh stoneModel;
			final Mesh fallenTreeLeavesModel;
			final Mesh fallenTreeTrunkModel;


			ForestRoadRenderer() {
				this.logModel = new Mesh("forest_road.db", "brevno_0", 15.0f, null, null, -1);
				this.rootTreeModel = new Mesh("forest_road.db", "derevo_s_kornem", 15.0f, null, null, -1);
				this.stoneModel = new Mesh("forest_road.db", "stone_0", 7.0f, null, null, -1);
				this.fallenTreeLeavesModel = new Mesh("forest_road.db", "derevo_lezhit_s_listvoi_listva", 15.0f, null, null, -1);
				this.fallenTreeTrunkModel = new Mesh("forest_road.db", "derevo_lezhit_s_listvoi_stvol", 15.0f, null, null, -1);
			}

			/**
			 * kind 0 is a log in the middle. kind 1 is, on even rows, a rooted tree with leaves at
			 * lateral +2 turned a further 180, and on odd rows a stone at +0.5. kind 2 is the same
			 * at -2 and -0.5 without the 180 turn, and kind 3 a fallen tree at -2. All turn by
			 * swing at the obstacle's column + 0.5.
			 */
			void drawLogItem(final Level6Scene roadScene, final int i) {
				Level6Scene.RoadGenerator.Obstacle obstacle = (Level6Scene.RoadGenerator.Obstacle) roadScene.roadGenerator.obstacles.get(i);
				if (obstacle == null) {
					return;
				}
				switch (obstacle.kind) {
					case 0:
						this.logModel.draw(roadScene.trajectory.bouncedX(0.0f, i + 0.5f), roadScene.trajectory.bouncedY(0.0f, i + 0.5f), 0.0f, 0.0f, 0.0f, roadScene.trajectory.swing(obstacle.column + 0.5f), 1.0f, 1.0f, 1.0f, ForestRenderer.this.barkTexture, 0);
						break;
					case 1:
						if (i % 2 == 0) {
							this.rootTreeModel.draw(roadScene.trajectory.bouncedX(2.0f, i + 0.5f), roadScene.trajectory.bouncedY(2.0f, i + 0.5f), 0.0f, 0.0f, 0.0f, roadScene.trajectory.swing(obstacle.column + 0.5f) + 180.0f, 1.0f, 1.0f, 1.0f, ForestRenderer.this.barkTexture, 0);
							ForestRenderer.this.treeDecor.treeLeavesModel.draw(roadScene.trajectory.bouncedX(2.0f, i + 0.5f), roadScene.trajectory.bouncedY(2.0f, i + 0.5f), 0.0f, 0.0f, 0.0f, roadScene.trajectory.swing(obstacle.column + 0.5f) + 180.0f, 1.0f, 1.0f, 1.0f, ForestRenderer.this.leavesTexture, 0);
							break;
						} else {
							this.stoneModel.draw(roadScene.trajectory.bouncedX(0.5f, i + 0.5f), roadScene.trajectory.bouncedY(0.5f, i + 0.5f), 0.0f, 0.0f, 0.0f, roadScene.trajectory.swing(obstacle.column + 0.5f), 1.0f, 1.0f, 1.0f, ForestRenderer.this.stoneTexture, 0);
							break;
						}
					case 2:
						if (i % 2 == 0) {
							this.rootTreeModel.draw(roadScene.trajectory.bouncedX(-2.0f, i + 0.5f), roadScene.trajectory.bouncedY(-2.0f, i + 0.5f), 0.0f, 0.0f, 0.0f, roadScene.trajectory.swing(obstacle.column + 0.5f), 1.0f, 1.0f, 1.0f, ForestRenderer.this.barkTexture, 0);
							ForestRenderer.this.treeDecor.treeLeavesModel.draw(roadScene.trajectory.bouncedX(-2.0f, i + 0.5f), roadScene.trajectory.bouncedY(-2.0f, i + 0.5f), 0.0f, 0.0f, 0.0f, roadScene.trajectory.swing(obstacle.column + 0.5f), 1.0f, 1.0f, 1.0f, ForestRenderer.this.leavesTexture, 0);
							break;
						} else {
							this.stoneModel.draw(roadScene.trajectory.bouncedX(-0.5f, i + 0.5f), roadScene.trajectory.bouncedY(-0.5f, i + 0.5f), 0.0f, 0.0f, 0.0f, roadScene.trajectory.swing(obstacle.column + 0.5f), 1.0f, 1.0f, 1.0f, ForestRenderer.this.stoneTexture, 0);
							break;
						}
					case 3:
						this.fallenTreeLeavesModel.draw(roadScene.trajectory.bouncedX(-2.0f, i + 0.5f), roadScene.trajectory.bouncedY(-2.0f, i + 0.5f), 0.0f, 0.0f, 0.0f, roadScene.trajectory.swing(obstacle.column + 0.5f), 1.0f, 1.0f, 1.0f, ForestRenderer.this.leavesTexture, 0);
						this.fallenTreeTrunkModel.draw(roadScene.trajectory.bouncedX(-2.0f, i + 0.5f), roadScene.trajectory.bouncedY(-2.0f, i + 0.5f), 0.0f, 0.0f, 0.0f, roadScene.trajectory.swing(obstacle.column + 0.5f), 1.0f, 1.0f, 1.0f, ForestRenderer.this.barkTexture, 0);
						break;
				}
			}

			void dispose() {
				this.logModel.release();
				this.rootTreeModel.release();
				this.stoneModel.release();
				this.fallenTreeLeavesModel.release();
				this.fallenTreeTrunkModel.release();
			}
		}
	}
	/**
	 * Draws the Level7Scene river: the girl, rows of logs, the road beyond the nearest
	 * platform, the horizon and the water.
	 */
	public class BrevnaRenderer extends SceneRenderer {
		final JumpGirl jumpGirl;
		final Mesh logModel;
		final TextureManager.Texture logTexture;
		final TextureManager.Texture waterTexture;
		final Horizon horizon;
		public final ParticleEmitter riverEmitter;
		final DragonSprite dragonSprite;
		/**
		 * Rows of river drawn ahead at quality 0, multiplied by 1 to 6 in render.
		 */
		private final float scrollLimit;
		final RoadRenderer roadRenderer;

		public BrevnaRenderer() {
			super();
			this.jumpGirl = new JumpGirl();
			this.logModel = new Mesh("reka_s_brevnami.db", "brevno0", 1.28f, null, null, -1);
			this.logTexture = textureManager.new Texture(ImageRes.LOG);
			this.waterTexture = textureManager.new Texture(ImageRes.WATER);
			this.riverEmitter = CaveRenderer.this.new ParticleEmitter(10);
			this.scrollLimit = 50.0f;
			this.horizon = new Horizon();
			this.dragonSprite = new DragonSprite();
			this.roadRenderer = new RoadRenderer();
			this.riverEmitter.cellSize = 100;
			this.riverEmitter.cols = 1;
			this.riverEmitter.rows = 7;
			this.riverEmitter.dropReach = 20.0f;
			this.riverEmitter.dropWaveLength = 1.0f;
			this.riverEmitter.fonWaveLength = 15.0f;
		}

		/**
		 * Road past the river's last platform: one road0 mesh every fourth row.
		 */
		class RoadRenderer {
			final int stepCount;
			final Mesh roadModel;
			final TextureManager.Texture roadTexture;

			RoadRenderer() {
				this.stepCount = 4;
				this.roadModel = new Mesh("doroga_s_yamami.db", "road0", 2.668f, null, null, -1);
				this.roadTexture = textureManager.new Texture(ImageRes.ROAD_PITS, GLES20.GL_LINEAR_MIPMAP_LINEAR, GLES20.GL_LINEAR);
			}

			void drawRoadSegment(final float centerX, final float y) {
				// y is a float row, and only whole multiples of 4 draw; for example, 8 draws but 9
				// does not.
				if (y % this.stepCount != 0) {
					return;
				}
				this.roadModel.draw(centerX, y, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f, this.roadTexture, 0);
			}

			void dispose() {
				this.roadModel.release();
				this.roadTexture.release();
			}
		}

		/**
		 * Draws every log of the platform at this row, or nothing when the row has none. It uses
		 * Scene.meshDrawer directly, so each log gets its own transform.
		 */
		private void drawLogColumn(final Level7Scene scene, final int row) {
			Level7Scene.Platform logRow = (Level7Scene.Platform) scene.river.platforms.get(row);
			if (logRow == null) {
				return;
			}
			for (int col = 0; col < logRow.width; col++) {
				// Stops at the first column if the log mesh has not loaded or has no frames.
				if (!this.logModel.loaded || this.logModel.frames.isEmpty()) {
					return;
				}
				// All logs share frame frameCount modulo the number of frames, with the log
				// texture set on that frame.
				MeshFrame frame = (MeshFrame) this.logModel.frames.get(Math.abs(CaveRenderer.this.frameCount % this.logModel.frames.size()));
				frame.setTextureId(this.logTexture.getTextureId());
				// The transform is reset for each log, so each one starts from identity.
				Scene.meshDrawer.loadIdentity();
				// Logs of one row lie side by side, the row tilted by its angle.
				Scene.meshDrawer.translate(logRow.x, logRow.y - (logRow.width / 2f) + col + 0.5f, (float) ((-logRow.width / 2f + col) * Math.sin(Math.toRadians(logRow.rockAngle))));
				// With width 4 and rockAngle 30, column 0 sits 1.5 before the row centre at height
				// -1, and column 3 sits 1.5 after it at height 0.5. Each log is then spun by (y +
				// col) × 72 degrees.
				Scene.meshDrawer.rotate(logRow.rockAngle, 0, 0);
				Scene.meshDrawer.rotate(0, (logRow.y + col)*72 % 360, 0);
				Scene.meshDrawer.draw(frame);
			}
		}

		/**
		 * The target is at height 2 over the hero; the eye is 5 behind and at height 4.
		 */
		private void updateCamera(final float centerX, final float centerY) {
			float eyeX = centerX;
			float eyeY = centerY - 5;
			float eyeZ = 2 + 2;
			CaveRenderer.this.cameraTarget[0] = centerX;
			CaveRenderer.this.cameraTarget[1] = centerY;
			CaveRenderer.this.cameraTarget[2] = 2;
			CaveRenderer.this.cameraPosition[0] = eyeX;
			CaveRenderer.this.cameraPosition[1] = eyeY;
			CaveRenderer.this.cameraPosition[2] = eyeZ;
			CaveRenderer.this.updateView();
		}

		@Override
		public void render(final LevelBase scene) {
			// The draw distance grows with quality. At quality 0 the loop reaches 50 rows past the
			// hero; at quality 1 it reaches 300.
			float fogDensity = 1 + CaveRenderer.this.fpsMonitor.quality * 5;
			float visibleRadius = fogDensity * scrollLimit;
			// This renderer only works with a Level7Scene; any other scene fails at this cast.
			Level7Scene levelScene = (Level7Scene) scene;
			// lateral is x, progress is y, and sway is the height.
			float mx = levelScene.hero.lateral;
			float my = levelScene.hero.progress;
			float mz = levelScene.hero.sway;
			// The light follows the hero, 10 units above it.
			Scene.ambientLightPosition[0] = mx;
			Scene.ambientLightPosition[1] = my;
			Scene.ambientLightPosition[2] = mz + 10;
			this.updateCamera(mx, my);
			CaveRenderer.this.texturedProgram.use();
			if (this.isReady()) {
				// Modes 0 and 2 run and mode 1 jumps; the girl is drawn 0.5 above sway at scale
				// 1.5.
				switch (levelScene.hero.mode) {
					case 0:
					case 2:
						CaveRenderer.this.runningGirl.draw(levelScene.hero.lateral, levelScene.hero.progress, levelScene.hero.sway + 0.5f, levelScene.hero.angle, 1.5f, levelScene.hero.frames);
						break;
					case 1:
						this.jumpGirl.drawJump(levelScene.hero.lateral, levelScene.hero.progress, levelScene.hero.sway + 0.5f, levelScene.hero.angle, 1.5f, levelScene.hero.frames);
						break;
				}
			}

			// Drawing starts 10 rows behind the hero, so logs just passed stay visible.
			int nearestRow = (int) (levelScene.hero.progress - 10);
			for (int row = nearestRow; row < levelScene.hero.progress + visibleRadius; row++) {
				this.drawLogColumn(levelScene, row);
				final Level7Scene.Platform nearestPlatform = levelScene.river.lastPlatform;
				// Road segments start past the far end of the last platform, offset 2 in x from
				// it. lastPlatform is read on every row, so it must be non-null.
				if (row > nearestPlatform.y + nearestPlatform.width / 2) {
					this.roadRenderer.drawRoadSegment(nearestPlatform.x + 2, row);
				}
			}

			// The dragon, drawn 10 ahead of the hero at height 3, and the horizon, sized by the
			// draw distance, are drawn with culling off. Culling is turned back on for the
			// emitter.
			GLES20.glDisable(GLES20.GL_CULL_FACE);
			this.dragonSprite.draw(mx, my + 10, 3);
			this.horizon.draw(0, my, visibleRadius);
			GLES20.glEnable(GLES20.GL_CULL_FACE);

			// The water emitter needs the drop program, so it is switched in after the girl, logs
			// and road, which use the textured program.
			CaveRenderer.this.dropProgram.use();
			this.riverEmitter.drawWithTexture(this.waterTexture);
		}

		@Override
		public boolean isReady() {
			// Needs both the running girl's and the jumping girl's meshes.
			return CaveRenderer.this.runningGirl.bodySprite.loaded&&CaveRenderer.this.runningGirl.dressSprite.loaded&&this.jumpGirl.bodyAnim.loaded&&this.jumpGirl.dressAnim.loaded;
		}

		@SuppressWarnings("deprecation")
		@Override
		void release() {
			Log.d("SCENE", "Level7_BrevnaRenderer remove");
			try {
				this.logModel.release();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			try {
				this.logTexture.release();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			try {
				this.waterTexture.release();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			try {
				this.jumpGirl.release();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			try {
				this.horizon.release();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			try {
				this.dragonSprite.release();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			try {
				this.roadRenderer.dispose();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}

	}
    /**
     * Level kind 8: a straight road of pit segments with a water emitter, crystals, butterflies,
     * the dragon ahead and a grass tile at the road's end.
     */
    public class RoadLevelRenderer extends SceneRenderer {
        // ROAD LEVEL
        final Mesh roadSegment0;
        final Mesh roadSegment1;
        final Mesh roadSegment2;
        final Mesh roadSegment3;
        final TextureManager.Texture roadTexture;
        final TextureManager.Texture waterTexture = textureManager
                .new Texture(ImageRes.ground, GL_LINEAR_MIPMAP_LINEAR, GL_LINEAR);
        /**
         * Butterfly tint; its alpha is set per particle.
         */
        final float[] white = {1, 1, 1, 1};
        final Mesh butterflies;
        final ArrayList<TextureManager.Texture> butterflyTextures;
        /**
         * Segments drawn ahead at quality 0; render multiplies this by 1 to 6, giving 30 to 180.
         */
        final int segmentCount = 30;
        final float roadScale = 0.636f;
        public final ParticleEmitter waterEmitter = new ParticleEmitter(20);
        final Horizon horizon;
        final Crystal crystalRenderer;
        final GrassTile grassTile;
        final DragonSprite dragonSprite;

        public RoadLevelRenderer() {
            roadSegment0 = new Mesh("doroga_s_yamami.db", "road0", roadScale, null, null, -1);

            roadSegment1 = new Mesh("doroga_s_yamami.db", "road1", roadScale, null, null, -1);

            roadSegment2 = new Mesh("doroga_s_yamami.db", "road2", roadScale, null, null, -1);

            roadSegment3 = new Mesh("doroga_s_yamami.db", "road3", roadScale, null, null, -1);

            roadTexture = textureManager
                    .new Texture(ImageRes.road, GL_LINEAR_MIPMAP_LINEAR, GL_LINEAR);

            butterflies = new Mesh("babochka.db", "butterfly_", 0.3f, white, null, 0);

            butterflyTextures = new ArrayList<>();

            crystalRenderer = new Crystal(null);

            horizon = new Horizon();

            grassTile = new GrassTile();

            // The water emitter uses a 1 by 5 grid of 100-unit cells.
            waterEmitter.cellSize = 100;
            waterEmitter.cols = 1;
            waterEmitter.rows = 5;
            frameCount = 0;

            butterflyTextures.add(textureManager.new Texture(ImageRes.butterfly0));
            butterflyTextures.add(textureManager.new Texture(ImageRes.butterfly1));
            butterflyTextures.add(textureManager.new Texture(ImageRes.butterfly2));
            butterflyTextures.add(textureManager.new Texture(ImageRes.butterfly3));
            butterflyTextures.add(textureManager.new Texture(ImageRes.butterfly4));
            butterflyTextures.add(textureManager.new Texture(ImageRes.butterfly5));
            butterflyTextures.add(textureManager.new Texture(ImageRes.butterfly6));
            butterflyTextures.add(textureManager.new Texture(ImageRes.butterfly7));

            dragonSprite = new DragonSprite();
        }

        private void updateCamera(Level8Scene theLevel, float progress) {
            // The camera sits 2 units behind the hero at height 1.45 and looks at a point 0.5 above
            // the hero.
            cameraTarget[0] = 0;
            cameraTarget[1] = progress;
            cameraTarget[2] = theLevel.hero.height + 0.5f;
            cameraPosition[0] = 0;
            cameraPosition[1] = progress - 2;
            cameraPosition[2] = 1.45f;
            updateView();
        }

        @Override
        public void render(LevelBase theLevelBase) {
            // ROAD_RUN_AHEAD is 30 at quality 0 and 180 at quality 1.
            float ROAD_RUN_AHEAD = (fpsMonitor.quality * 5 + 1) * segmentCount;

            Level8Scene theLevel = (Level8Scene) theLevelBase;
            float lateral = theLevel.hero.lateral;
            float progress = theLevel.hero.progress;

            Scene.ambientLightPosition[0] = lateral;
            Scene.ambientLightPosition[1] = progress;
            Scene.ambientLightPosition[2] = theLevel.hero.height + 10;

            updateCamera(theLevel, progress);
            // The water is drawn first under the drop program, then the textured program takes
            // over.
            dropProgram.use();
            waterEmitter.drawWithTexture(waterTexture);

            texturedProgram.use();
            if (isReady()) {
                // Only hero states 0 and 5 draw the character; every other state draws none.
                switch (theLevel.hero.state) {
                    case 0:
                        runningGirl.draw(lateral, progress, theLevel.hero.height, theLevel.hero.steerAngle, 0.5f, theLevel.hero.ticks);
                        break;
                    case 5:
                        runningGirl.draw(lateral, progress, theLevel.hero.height, theLevel.hero.steerAngle, 0.5f, theLevel.hero.ticks);
                        break;
                }
                // The dragon stays 15 units ahead of the hero, 2 above the level's hover
                // height.
                dragonSprite.draw(lateral, progress + 15, theLevel.roadHeight + 2);
            }


            // Culling stays off for the road, crystals and horizon, and is switched on again at
            // the end of this method.
            glDisable(GL_CULL_FACE);

            // сегменты дороги
            for (int i = (int) (progress - 3); i < progress + ROAD_RUN_AHEAD; i++) {
                // One road segment is drawn per integer position, from 3 behind the hero up to the
                // run-ahead. A position with no entry in pits gets the plain segment, and the
                // grass tile appears only at exactly terrain.length.
                if (theLevel.terrain.pits.get(i) == null) {
                    roadSegment0.draw(0f, i, 0f, 1f, 0f, 0f, 1f, 1f, 1f, roadTexture, 0);
                    if (i == theLevel.terrain.length) {
                        grassTile.drawAt(0, i);
                    }
                } else {
                    // Pit kind 0 is the plain segment, and kind 1 adds a 180 turn on odd rows.
                    // Kinds 2 and 3 alternate segment2 and segment3 by row parity, with the turns
                    // swapped between the two kinds.
                    switch ((Integer) theLevel.terrain.pits.get(i)) {
                        case 0:
                            roadSegment0.draw(0f, i, 0f, 1f, 0f, 0f, 1f, 1f, 1f, roadTexture, 0);
                            break;
                        case 1:
                            roadSegment1.draw(0f, i, 0f, 0f, 0f, (i % 2) * 180, 1f, 1f, 1f, roadTexture, 0);
                            break;
                        case 2:
                            if ((i % 2) == 0) {
                                roadSegment2.draw(0f, i, 0f, 0f, 0f, 0f, 1f, 1f, 1f, roadTexture, 0);
                            } else {
                                roadSegment3.draw(0f, i, 0f, 0f, 0f, 180f, 1f, 1f, 1f, roadTexture, 0);
                            }
                            break;
                        case 3:
                            if ((i % 2) == 0) {
                                roadSegment2.draw(0f, i, 0f, 0f, 0f, 180f, 1f, 1f, 1f, roadTexture, 0);
                            } else {
                                roadSegment3.draw(0f, i, 0f, 0f, 0f, 0f, 1f, 1f, 1f, roadTexture, 0);
                            }
                            break;
                    }
                }
                if (theLevel.bursts.get(i) != null) {
                    crystalRenderer.drawCrystal(theLevel.bursts.get(i));
                }
            }

            // Alpha is (100 - age)/100, the frame is the age, and the texture is chosen by
            // lifetime.
            for (LevelBase.Particle p : theLevel.particles) {
                white[3] = (100 - p.age) * 1f / 100;
                butterflies.draw(p.x, p.y, p.depth, 0, 0, -p.angle, 1, 1, 1, butterflyTextures.get(p.lifetime), p.age);
            }

            // The horizon is scaled by the run-ahead distance.
            horizon.draw(0, progress, ROAD_RUN_AHEAD);

            glEnable(GL_CULL_FACE);
        }

        @Override
        public boolean isReady() {
            // Only the running girl is checked; the dragon draws once its own mesh has loaded.
            return runningGirl.dressSprite.loaded && runningGirl.bodySprite.loaded;
        }

        @Override
        void release() {
            Log.d("SCENE", "Level8_DorogaSYamamiRenderer remove");
            try {
                waterTexture.release();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            try {
                crystalRenderer.release();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            try {
                butterflies.release();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            try {
                for (TextureManager.Texture t : butterflyTextures) {
                    t.release();
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            try {
                dragonSprite.release();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            try {
                roadTexture.release();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            try {
                roadSegment0.release();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            try {
                roadSegment1.release();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            try {
                roadSegment2.release();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            try {
                roadSegment3.release();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            try {
                horizon.release();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            try {
                grassTile.release();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        /**
         * Grass patch from stairs.db, drawn at the road's end.
         */
        class GrassTile {
            final Mesh grass = new Mesh("stairs.db", "grass", 80, null, null, -1);

            final TextureManager.Texture grassTexture = textureManager.new Texture(ImageRes.grass);

            void drawAt(float x, float y) {
                // The grass tile is lifted 0.01 above the road plane so it does not share its depth.
                grass.draw(x, y, 0.01f, 0.f, 0.f, 0.f, 1.f, 1f, 1.f, grassTexture, 0);
            }

            void release() {
                grass.release();
                grassTexture.release();
            }
        }
    }

    /**
     * Level kind 9: a street of grass, road and border meshes with rows of houses on both sides
     * and a castle past the end. It also draws spike lights, the dragon at the shooter and its
     * sparks. The hero's x runs along the street and is used as world y.
     */
    class KakIndiaRenderer extends SceneRenderer {
        /**
         * Shared tint for all meshes; render sets its alpha to fade far columns.
         */
        final float[] white = {1, 1, 1, 1};

        final int houseCount = 5;
        /**
         * Houses stand every 20 columns, and the castle comes 20 past the end of the terrain.
         */
        final int spacing = 20;

        /**
         * Five meshes, with house_1 used twice; drawColumn picks the index from the column.
         */
        final Mesh[] houses = {
                new Mesh("kak_india.db", "house_1", 40, white, null, -1),
                new Mesh("kak_india.db", "house_1", 40, white, null, -1),
                new Mesh("kak_india.db", "house_2", 40, white, null, -1),
                new Mesh("kak_india.db", "house_3", 40, white, null, -1),
                new Mesh("kak_india.db", "house_4", 40, white, null, -1),
        };

        final TextureManager.Texture houseTexture = textureManager.new Texture(ImageRes.houses);
        final Mesh grass = new Mesh("kak_india.db", "grass_0", 25, white, null, -1);
        final Mesh border = new Mesh("kak_india.db", "bordur_0", 25, white, null, -1);
        final Mesh road = new Mesh("kak_india.db", "road_0", 25, white, null, -1);

        final TextureManager.Texture grassTexture = textureManager
                .new Texture(ImageRes.grass, GL_LINEAR_MIPMAP_LINEAR, GL_LINEAR);
        final TextureManager.Texture roadTexture = textureManager
                .new Texture(ImageRes.cityRoad, GL_LINEAR_MIPMAP_LINEAR, GL_LINEAR);
        final TextureManager.Texture borderTexture = textureManager
                .new Texture(ImageRes.border, GL_LINEAR_MIPMAP_LINEAR, GL_LINEAR);

        final Mesh castle = new Mesh("kak_india.db", "castle", 40, white, null, -1);
        final TextureManager.Texture castleTexture = textureManager
                .new Texture(ImageRes.castle);

        private final int gridStep = 30;

        final Fire fire;

        final DragonSprite dragonSprite;

        final Horizon horizon;

        public KakIndiaRenderer() {
            fire = new Fire();
            dragonSprite = new DragonSprite();
            horizon = new Horizon();
            frameCount = 0;
            spotLightProgram.use();
        }

        /**
         * Draws column c of the street: it sets the column's two lights, draws ground every 5th
         * column, lets a spike adjust itself, and adds houses and the castle.
         */
        private void drawColumn(DragonLevel theLevel, int c) {
            applyColumnLight(c, theLevel);

            if (c % 5 == 0) {
                grass.draw(
                        0, c, 0, 0, 0, 0, 1, 1, 1,
                        grassTexture, 0);

                road.draw(
                        0, c, 0, 0, 0, 0, 1, 1, 1,
                        roadTexture, 0);

                border.draw(
                        0, c, 0, 0, 0, 0, 1, 1, 1,
                        borderTexture, 0);
            }

            // A spike in this column has adjust() called each time the column is drawn, that is,
            // once per frame while it is in range.
            if (theLevel.terrain.spikes.get(c) != null)
                theLevel.terrain.spikes.get(c).adjust();

            // Houses stop 20 columns past the end of the terrain.
            if (c < theLevel.terrain.length + spacing) {
                if (c % spacing == 0) {
                    // Column 20 gives 27 % 5 = 2 on the right and 22 % 5 = 2 on the left; column
                    // 40 gives 4 and 4, and column 60 gives 1 and 1. abs keeps negative columns
                    // valid, so -20 gives index 2.
                    houses[abs((int) (c * 1.35f % houses.length))]
                            .draw(6.5f, c, 0, 0, 0, -90, 1, 1, 1,
                                    houseTexture, 0);
                    houses[abs((int) (c * 1.1f % houses.length))]
                            .draw(-6.5f, c, 0, 0, 0, 90, 1, 1, 1,
                                    houseTexture, 0);
                }
            }

            // At exactly terrain length + 20, the castle is drawn another 20 further on, 0.1 up
            // and turned 180.
            if (c == theLevel.terrain.length + spacing)
                castle.draw(
                        0, c + spacing, 0.1f, 0, 0, 180, 1, 1, 1,
                        castleTexture, 0);
        }

        /**
         * The camera tracks hero.x along y, with the target at height 2 and the eye 5 behind and 4
         * up.
         */
        private void updateCamera(DragonLevel theLevel) {
            cameraTarget[0] = 0;
            cameraTarget[1] = theLevel.hero.x;
            cameraTarget[2] = 2;
            cameraPosition[0] = cameraTarget[0];
            cameraPosition[1] = cameraTarget[1] - 5f;
            cameraPosition[2] = cameraTarget[2] + 2f;
            updateView();
        }

        /**
         * Spike height × 4 is the light's fourth value, so height 0.5 gives 2. When there is no
         * spike, that light is turned off.
         */
        private void applyColumnLight(int i, DragonLevel theLevel) {
            DragonLevel.Terrain.Spike nearest = theLevel.terrain.nearest.get(i);
            DragonLevel.Terrain.Spike secondNearest = theLevel.terrain.secondNearest.get(i);
            if (nearest != null) {
                Scene.spotLight0Position[3] = nearest.height * 4;
                Scene.spotLight0Position[0] = nearest.x;
                Scene.spotLight0Position[1] = nearest.y;
                Scene.spotLight0Position[2] = nearest.z;
            } else {
                Scene.spotLight0Position[3] = 0;
            }
            if (secondNearest != null) {
                Scene.spotLight1Position[3] = secondNearest.height * 4;
                Scene.spotLight1Position[0] = secondNearest.x;
                Scene.spotLight1Position[1] = secondNearest.y;
                Scene.spotLight1Position[2] = secondNearest.z;
            } else {
                Scene.spotLight1Position[3] = 0;
            }
        }

        @Override
        public void render(LevelBase base) {
            // drawDistance is 30 at quality 0 and 180 at quality 1.
            float drawDistance = 30 * (1 + fpsMonitor.quality * 5);
            DragonLevel theLevel = (DragonLevel) base;

            // The light is 3 behind the hero along the street at height 10, with hero.y across the
            // street.
            Scene.ambientLightPosition[0] = theLevel.hero.y;
            Scene.ambientLightPosition[1] = theLevel.hero.x - 3;
            Scene.ambientLightPosition[2] = 10;

            updateCamera(theLevel);
            if (isReady()) {
                // hero.y is the position across the street and hero.x the position along it.
                runningGirl.draw(theLevel.hero.y, theLevel.hero.x, 0, theLevel.hero.angle, 1.5f, theLevel.hero.frames);
            }
            white[3] = 1;

            glDisable(GL_CULL_FACE);

            for (int i = (int) (theLevel.hero.x - 10); i < theLevel.hero.x + drawDistance; i++) {
                drawColumn(theLevel, i);
            }

            // columns beyond the draw distance fade out up to twice that distance
            for (int i = (int) (theLevel.hero.x + 2 * drawDistance); i >= theLevel.hero.x + drawDistance; --i) {
                // With hero.x 0 and drawDistance 30, column 45 gets alpha 0.5 and column 60 gets
                // 0.
                white[3] = Math.min(1f, 1f - (i * 1f - (theLevel.hero.x + drawDistance)) / (2 * drawDistance - drawDistance));
                drawColumn(theLevel, i);
            }

            // horizon.draw turns culling back on when it finishes, so the dragon and flames below
            // are drawn with culling enabled.
            horizon.draw(0, theLevel.hero.x, 2 * drawDistance);

            // The dragon sits at the shooter; the shooter's rotation in radians is converted to
            // degrees and negated.
            dragonSprite.drawRotated(theLevel.shooter.x, theLevel.shooter.y, theLevel.shooter.z, -(float) Math.toDegrees(theLevel.shooter.rotation));

            // The loop holds the sparks list's lock, so other code that changes the list while
            // holding the same lock cannot run during it.
            synchronized (theLevel.sparks) {
                for (DragonLevel.Spark s : theLevel.sparks) {
                    fire.drawFlame(s);
                }
            }

            glEnable(GL_CULL_FACE);
        }

        @Override
        public boolean isReady() {
            return runningGirl.dressSprite.loaded && runningGirl.bodySprite.loaded;
        }

        @Override
        void release() {
            Log.d("SCENE", "Level9_KakIndiaRenderer remove");

            try {
                for (Mesh m : houses) {
                    m.release();
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            try {
                houseTexture.release();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            try {
                grass.release();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            try {
                border.release();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            try {
                road.release();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            try {
                grassTexture.release();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            try {
                roadTexture.release();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            try {
                borderTexture.release();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            try {
                fire.release();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            try {
                dragonSprite.release();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            try {
                castle.release();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            try {
                castleTexture.release();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            try {
                horizon.release();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

        }

        /**
         * A flame drawn for each spark; it rises, grows and fades with the spark's age.
         */
        class Fire {
            /**
             * fireColor starts at 3, 3, 3; its alpha is rewritten for each spark.
             */
            final float[] fireColor = {3, 3, 3, 1};

            final Mesh fireModel = new Mesh("decor_zamka.db", "fire", 1, fireColor, null, -1);

            final TextureManager.Texture[] fireTextures;

            public Fire() {
                int[] fireDrawables = {ImageRes.fire0, ImageRes.fire1};
                fireTextures = new TextureManager.Texture[fireDrawables.length];
                int ix = 0;
                for (int id : fireDrawables) {
                    fireTextures[ix++] = textureManager.new Texture(id);
                }
            }

            void drawFlame(DragonLevel.Spark spark) {
                // Age 0.5 gives alpha 0.5, height z + 0 and scale 1.5; age 0 gives full alpha at z
                // - 1 and scale 1. kind % 2 picks one of the two textures.
                fireColor[3] = 1 - spark.age;
                fireModel.draw(
                        spark.x,
                        spark.y,
                        spark.z + 2 * spark.age - 1,
                        0, 0, 0,
                        1 + spark.age, 1 + spark.age, 1 + spark.age,
                        fireTextures[spark.kind % fireTextures.length], 0);

            }

            void release() {
                fireModel.release();
                for (TextureManager.Texture t : fireTextures) {
                    t.release();
                }
            }
        }
    }

    /**
     * Sky and hill meshes around a point, scaled by a distance; several renderers draw it behind
     * their scene.
     */
    class Horizon {
        /**
         * Tint 3, 3, 3, 1, shared by the sky and the hills.
         */
        final float[] colors = {3, 3, 3, 1};

        final Mesh sky = new Mesh("horizont.db", "nebo", 0.2f, colors, null, -1);

        final Mesh hills = new Mesh("horizont.db", "gori", 0.2f, colors, null, -1);

        final TextureManager.Texture horizonTexture = textureManager
                .new Texture(ImageRes.horizon);

        /**
         * The third argument becomes the scale, and the hills' turn is always 0 here, so
         * through this path the hills are turned by a fixed -30.
         */
        void draw(float x, float y, float scale) {
            drawScaled(x, y, 0, scale);
        }

        /**
         * Draws with culling off and turns it back on at the end, so callers find culling enabled
         * afterwards. The z scale is 0.8 of s.
         */
        void drawScaled(float x, float y, float turn, float s) {
            glDisable(GL_CULL_FACE);

            // Milliseconds modulo 10,000,000, turned into seconds; the sky turns by that many
            // degrees, one per second.
            float time = (System.currentTimeMillis() % 10000000L) / 1000f;
            sky.draw(x, y, 0, 0, 0, time, s, s, 0.8f * s,
                    horizonTexture, 0);

            hills.draw(x, y, 0, 0, 0, turn - 30, s, s, 0.8f * s,
                    horizonTexture, 0);

            glEnable(GL_CULL_FACE);
        }

        void release() {
            try {
                sky.release();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            try {
                hills.release();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            try {
                horizonTexture.release();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * A flying dragon mesh that circles a target point, moving 20% of the way towards its spot on
     * the circle each frame. Its x, y and z come from GameObject.
     */
    class DragonSprite extends GameObject {
        final Mesh dragonAnim = new Mesh("dragon.db", "dragon_fly_", 10f, null, null, 0);
        final TextureManager.Texture dragonTexture = textureManager.new Texture(ImageRes.dragon);
        /**
         * Heading in radians; the mesh turn is -degrees(angle) + 90.
         */
        float angle;

        /**
         * Starts on a radius-10 circle around the camera target, at height 3.5. The circle angle
         * is the time in whole 2-second units, modulo 2π.
         */
        public DragonSprite() {
            super(
                    (float) (cameraTarget[0] + Math.sin((System.currentTimeMillis() / 2000) % (Math.PI * 2)) * 10),
                    (float) (cameraTarget[1] + Math.cos((System.currentTimeMillis() / 2000) % (Math.PI * 2)) * 10),
                    3.5f
            );
        }


        /**
         * Circles (cx, cy) and draws at height cz, with culling off only for this mesh. Before the
         * mesh loads nothing is drawn, but the position still moves.
         */
        void draw(float cx, float cy, float cz) {
            flyTowards(cx, cy);
            if (dragonAnim.loaded) {
                GLES20.glDisable(GLES20.GL_CULL_FACE);
                dragonAnim.draw(
                        x, y, cz, 0, 0, (float) Math.toDegrees(-angle) + 90,
                        1f, 1f, 1f,
                        dragonTexture, frameCount
                );
                GLES20.glEnable(GLES20.GL_CULL_FACE);
            }
        }

        /**
         * Draws at a given position and turn without moving the sprite's own coordinates.
         */
        void drawRotated(float x, float y, float z, float rot) {
            if (dragonAnim.loaded) {
                GLES20.glDisable(GLES20.GL_CULL_FACE);
                dragonAnim.draw(
                        x, y, z, 0, 0, rot + 90,
                        1f, 1f, 1f,
                        dragonTexture, frameCount
                );
                GLES20.glEnable(GLES20.GL_CULL_FACE);
            }
        }
        /**
         * Moves above the level-one path, then draws at the sprite's own z.
         */
        void drawFollowingPath(LevelOneScene level) {
            moveAboveTrack(level);
            if (dragonAnim.loaded) {
                GLES20.glDisable(GLES20.GL_CULL_FACE);
                dragonAnim.draw(
                        x, y, z, 0, 0, (float) Math.toDegrees(-angle) + 90,
                        1f, 1f, 1f,
                        dragonTexture, frameCount
                );
                GLES20.glEnable(GLES20.GL_CULL_FACE);
            }
        }

        void drawFollowingRoute(LevelThreeScene level) {
            moveAboveLine(level);
            if (dragonAnim.loaded) {
                GLES20.glDisable(GLES20.GL_CULL_FACE);
                dragonAnim.draw(
                        x, y, z, 0, 0, (float) Math.toDegrees(-angle) + 90,
                        1f, 1f, 1f,
                        dragonTexture, frameCount
                );
                GLES20.glEnable(GLES20.GL_CULL_FACE);
            }
        }

        /**
         * The height is cz, but at least 50.
         */
        void drawFollowingFlight(StairsDownScene level, float cz) {
            moveAboveCurve(level);
            if (dragonAnim.loaded) {
                GLES20.glDisable(GLES20.GL_CULL_FACE);
                dragonAnim.draw(
                        x, y, Math.max(50f, cz), 0, 0, (float) Math.toDegrees(-angle) + 90,
                        1f, 1f, 1f,
                        dragonTexture, frameCount
                );
                GLES20.glEnable(GLES20.GL_CULL_FACE);
            }
        }


        void release() {
            try {
                dragonAnim.release();
            } catch (NullPointerException e1) {
                e1.printStackTrace();
            }
            try {
                dragonTexture.release();
            } catch (NullPointerException e1) {
                e1.printStackTrace();
            }

        }

        // Circles around the given point while easing towards it
        void flyTowards(float cx, float cy) {
            // timer completes a circle every 1500 × 2π ms, about 9.4 seconds. At timer 0 the
            // target is (cx, cy + 10) and the mesh turn is 0.
            double div = 1500D;
            double timer = (System.currentTimeMillis() % 1_000_000_000 / div) % (Math.PI * 2);
            final double circleRadius = 10;
            double targetX = cx + Math.sin(timer) * circleRadius;
            double targetY = cy + Math.cos(timer) * circleRadius;
            angle = (float) (timer + Math.PI / 2);
            float velUpdate = 0.20f;
            // The sprite moves 20% of the remaining distance on each call: 10 units away becomes
            // 8, then 6.4.
            x += (float) ((targetX - x) * velUpdate);
            y += (float) ((targetY - y) * velUpdate);
        }

        void moveAboveTrack(LevelOneScene level) {
            double div = 1500D;
            double timer = (System.currentTimeMillis() % 1_000_000_000 / div) % (Math.PI * 2);
            angle = (float) (Math.PI / 2 + timer);
            final double circleRadius = 10;
            // The circle centre is the camera target, capped on each axis at the last path point's
            // coordinate minus 20, so near the end the dragon circles in place.
            double targetX = Math.min(cameraTarget[0], level.path.points.get(level.path.length - 1).x - 20) + Math.sin(timer) * circleRadius;
            double targetY = Math.min(cameraTarget[1], level.path.points.get(level.path.length - 1).y - 20) + Math.cos(timer) * circleRadius;
            float velUpdate = 0.20f;
            x += (targetX - x) * velUpdate;
            y += (targetY - y) * velUpdate;
        }

        void moveAboveLine(LevelThreeScene level) {
            double div = 1500D;
            double timer = (System.currentTimeMillis() % 1_000_000_000 / div) % (Math.PI * 2);
            final double circleRadius = 10;
            double targetX = Math.sin(timer) * circleRadius;
            // The centre's x is 0; its y is the camera target, capped at the map length minus 20.
            double targetY = Math.min(cameraTarget[1], level.map.length - 20) + Math.cos(timer) * circleRadius;
            angle = (float) (timer + Math.PI / 2);
            float velUpdate = 0.20f;
            x += (targetX - x) * velUpdate;
            y += (targetY - y) * velUpdate;
        }

        void moveAboveCurve(StairsDownScene level) {
            double div = 1500D;
            double timer = (System.currentTimeMillis() % 1_000_000_000 / div) % (Math.PI * 2);
            final double circleRadius = 10;
            // The centre follows the camera target, capped on each axis at the last stair point
            // minus 20.
            double targetX = Math.min(cameraTarget[0], level.map.points.get(level.map.pointCount - 1).x - 20) + Math.sin(timer) * circleRadius;
            double targetY = Math.min(cameraTarget[1], level.map.points.get(level.map.pointCount - 1).y - 20) + Math.cos(timer) * circleRadius;
            angle = (float) (timer + Math.PI / 2);
            float velUpdate = 0.20f;
            x += (float) ((targetX - x) * velUpdate);
            y += (float) ((targetY - y) * velUpdate);
        }
    }


    /**
     * Animated crystal mesh, tinted per crystal and used by the renderers that draw bursts.
     */
    class Crystal {
        final Mesh crystalAnim;
        final TextureManager.Texture crystalTexture;

        public Crystal(float[] tintColor) {
            crystalAnim = new Mesh("cristal.db", "cristal_", 0.2f, tintColor, null, 0);
            crystalTexture = textureManager.new Texture(ImageRes.crystal);
        }

        /**
         * The frame advances once every 3 frameCount steps and is offset by the crystal's y.
         * frameCount 30 and y 7.6 give 10 + 7.6 = 17.6, so frame 17 modulo the number of frames.
         * The crystal's colour is stored on that frame before drawing.
         */
        void drawCrystal(LevelBase.ColoredParticle cristal) {
            if (crystalAnim != null && crystalAnim.frames != null && !crystalAnim.frames.isEmpty()) {
                int frameIndx = (int) (frameCount / 3 + cristal.y) % crystalAnim.frames.size();
                ((MeshFrame) crystalAnim.frames.get(frameIndx)).color = cristal.color;
                crystalAnim.draw(cristal.x, cristal.y, cristal.z, 0, 0, 0, cristal.scale, cristal.scale, cristal.scale, crystalTexture, frameIndx);
            }
        }

        void release() {
            try {
                crystalAnim.release();
            } catch (NullPointerException e1) {
                e1.printStackTrace();
            }
            try {
                crystalTexture.release();
            } catch (NullPointerException e1) {
                e1.printStackTrace();
            }

        }
    }

    /**
     * Torch and fire meshes drawn on maze cells and bank torches, with short-lived spark effects on top.
     */
    class CastleDecor {
        /**
         * Torch meshes for the maze cells and the bank torches.
         */
        final Mesh torch;
        /**
         * Tint 3, 3, 3 for the fire mesh; its alpha is set per sparkle.
         */
        final float[] tintColor;
        final Mesh fire;
        final TextureManager.Texture torchTexture;
        /**
         * Two spark textures; each new sparkle gets one at random.
         */
        final TextureManager.Texture[] sparks = new TextureManager.Texture[2];

        /**
         * Mesh scale 0.05; bank torches are then drawn at 5 times that.
         */
        final float scale = 0.05f;


        public CastleDecor() {
            torch = new Mesh("decor_zamka.db", "fakel0", scale, null, null, -1);
            tintColor = new float[]{3f, 3f, 3f, 1f};
            fire = new Mesh("decor_zamka.db", "fire", scale, tintColor, null, -1);
            torchTexture = textureManager.new Texture(ImageRes.torch);
            final int[] sparksIds = new int[]{ImageRes.spark1, ImageRes.spark2};
            for (int i = 0; i < sparksIds.length; i++) {
                sparks[i] = textureManager.new Texture(sparksIds[i]);
            }
        }

        /**
         * Draws the castle torch at cell (i, j), if there is one, spawns sparkles, and draws each
         * sparkle as a growing, fading fire.
         */
        void drawTorchCell(LabyrinthLevel level, int i, int j) {
            if (level.maze.torches[i][j] != null) {
                torch.draw(
                        level.maze.torches[i][j].posX, level.maze.torches[i][j].posY,
                        level.maze.torches[i][j].z,
                        0, 0,
                        level.maze.torches[i][j].angle,
                        1, 1, 1,
                        torchTexture, 0);
                // every fifth frame per cell a new sparkle is spawned
                if ((frameCount + i + j) % 5 == 0) {
                    // (int)(random × 2) is 0 or 1. The Sparkle is built on the torch, and its
                    // return value is not kept here.
                    level.maze.torches[i][j].new Sparkle(sparks[(int) (Math.random() * sparks.length)]);
                }
                // sparkles is a CopyOnWriteArrayList, so the loop runs over a snapshot and the
                // list may change while it runs.
                for (LabyrinthLevel.MazeGrid.Torch.Sparkle sparkle : (CopyOnWriteArrayList<LabyrinthLevel.MazeGrid.Torch.Sparkle>) level.maze.torches[i][j].sparkles) {
                    sparkle.fade();
                    // fade() runs before alpha is read. A sparkle alpha of 0.3 gives a tint alpha
                    // of 0.7, a scale of 1.3 and a height of 1.6.
                    tintColor[3] = 1f - sparkle.alpha;
                    fire.draw(
                            level.maze.torches[i][j].posX, level.maze.torches[i][j].posY,
                            level.maze.torches[i][j].z,
                            0, 0,
                            level.maze.torches[i][j].angle,
                            (1f + sparkle.alpha), (1f + sparkle.alpha), (1f + 2f * sparkle.alpha),
                            sparkle.texture, 0);
                }
            }
        }

        /**
         * The same pattern for cave blocks, using WallEffect and advance().
         */
        void drawFireCell(DragonLabyrinthScene level, int i, int j) {
            if (level.maze.blocks[i][j] != null) {
                torch.draw(level.maze.blocks[i][j].posX, level.maze.blocks[i][j].posY, level.maze.blocks[i][j].z,
                        0, 0,
                        level.maze.blocks[i][j].angle,
                        1, 1, 1,
                        torchTexture, 0);
                if ((frameCount + i + j) % 5 == 0) {
                    level.maze.blocks[i][j].new WallEffect(sparks[(int) (Math.random() * sparks.length)]);
                }
                for (DragonLabyrinthScene.MazeBoard.Wall.WallEffect burst : level.maze.blocks[i][j].effects) {
                    burst.advance();
                    tintColor[3] = 1f - burst.alpha;
                    fire.draw(level.maze.blocks[i][j].posX, level.maze.blocks[i][j].posY, level.maze.blocks[i][j].z,
                            0, 0,
                            level.maze.blocks[i][j].angle,
                            (1f + burst.alpha), (1f + burst.alpha), (1f + 2f * burst.alpha),
                            burst.texture, 0);
                }
            }
        }

        /**
         * Draws the bank torch i and may spawn a sparkle. drawFireAt draws the sparkles. Nothing
         * is drawn until the fire mesh is loaded, and i must be a valid index into torches.
         */
        void drawFlameAt(LevelTwoScene level, int i) {
            LevelTwoScene.TorchMap.Torch bankTorch = level.map.torches.get(i);
            if (bankTorch != null && fire.loaded) {
                bankTorch.fluctuate();
                // Bank torches are drawn five times the size of maze torches.
                torch.draw(bankTorch.x, bankTorch.y, bankTorch.z,
                        0, 0,
                        bankTorch.rotation,
                        5, 5, 5,
                        torchTexture, 0);
                if ((frameCount + i) % 5 == 0) {
                    bankTorch.new Sparkle(sparks[(int) (Math.random() * sparks.length)]);
                }
            }
        }

        /**
         * Draws the sparkles of bank torch i, each advanced by update(). Size is 5 × (1 + age), 5
         * × (1 + 2 × age) in height, with alpha 1 - age; age 0.2 gives 6, 6, 7 and alpha 0.8.
         */
        void drawFireAt(LevelTwoScene level, int i) {
            LevelTwoScene.TorchMap.Torch bankTorch = level.map.torches.get(i);
            if (bankTorch != null && fire.loaded) {
                for (LevelTwoScene.TorchMap.Torch.Sparkle sparkle : bankTorch.sparkles) {
                    sparkle.update();
                    tintColor[3] = 1f - sparkle.age;
                    fire.draw(
                            bankTorch.x, bankTorch.y, bankTorch.z,
                            0, 0,
                            bankTorch.rotation,
                            5 * (1f + sparkle.age), 5 * (1f + sparkle.age), 5 * (1f + 2f * sparkle.age),
                            sparkle.texture, 0);
                }
            }
        }

        void release() {
            try {
                torch.release();
            } catch (NullPointerException e1) {
                e1.printStackTrace();
            }
            try {
                fire.release();
            } catch (NullPointerException e1) {
                e1.printStackTrace();
            }
            try {
                for (TextureManager.Texture spark : sparks) {
                    spark.release();
                }
            } catch (NullPointerException e1) {
                e1.printStackTrace();
            }
            try {
                torchTexture.release();
            } catch (NullPointerException e1) {
                e1.printStackTrace();
            }

        }
    }


    /**
     * Jump-pose meshes from girl_jump.db; the caller chooses the frame.
     */
    public class JumpGirl {
        public final Mesh dressAnim;
        public final Mesh bodyAnim;
        final TextureManager.Texture dressTexture;
        final TextureManager.Texture bodyTexture;
        private final float dressScale = 0.5f;
        private final float dressAlpha = 1f;
        private final float[] tintColors = {1, 1, 1, 1};

        public JumpGirl() {
            bodyTexture = textureManager.new Texture(ImageRes.girlBody);
            dressTexture = textureManager.new Texture(ImageRes.girlDress);
            dressAnim = new Mesh("girl_jump.db", "jump_dress_", dressScale, tintColors, null, 0);
            bodyAnim = new Mesh("girl_jump.db", "jump_body_", dressScale, null, null, 0);
        }

        void drawJump(float x, float y, float z, float angle, float scale, int frame) {
            // The dress tint takes dressColor's RGB, times dressAlpha (1), so by default the
            // dress is drawn with 0.1, 0.1, 1.0.
            tintColors[0] = dressAlpha * dressColor[0];
            tintColors[1] = dressAlpha * dressColor[1];
            tintColors[2] = dressAlpha * dressColor[2];
            // The rotation is -angle + 180 degrees, and the dress is drawn before the body.
            dressAnim.draw(x, y, z, 0, 0, -angle + 180, scale, scale, scale, dressTexture, frame);
            bodyAnim.draw(x, y, z, 0, 0, -angle + 180, scale, scale, scale, bodyTexture, frame);
        }


        public void release() {
            try {
                bodyTexture.release();
            } catch (NullPointerException e1) {
                e1.printStackTrace();
            }
            try {
                dressTexture.release();
            } catch (NullPointerException e1) {
                e1.printStackTrace();
            }
            try {
                bodyAnim.release();
            } catch (NullPointerException e1) {
                e1.printStackTrace();
            }
            try {
                dressAnim.release();
            } catch (NullPointerException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Fall-back pose from girl_fall_back.db; the caller's frame is halved.
     */
    public class FallBackGirl {
        public final Mesh dressAnim;
        public final Mesh bodyAnim;
        final TextureManager.Texture dressTexture;
        final TextureManager.Texture bodyTexture;
        private final float dressScale = 0.5f;
        private final float dressAlpha = 1f;
        private final float[] tintColors = {1, 1, 1, 1};

        public FallBackGirl() {
            bodyTexture = textureManager.new Texture(ImageRes.girlBody);
            dressTexture = textureManager.new Texture(ImageRes.girlDress);
            dressAnim = new Mesh("girl_fall_back.db", "fall_back_dress_", dressScale, tintColors, null, 0);
            bodyAnim = new Mesh("girl_fall_back.db", "fall_back_body_", dressScale, null, null, 0);
        }

        void drawFallBack(float x, float y, float z, float angle, float scale, int frame) {
            // the animation advances one mesh frame every two frames and stops at the last one
            frame = Math.min(frame, bodyAnim.frames.size() * 2 - 2);
            // With 10 body frames, any frame above 18 is clamped to 18 and drawn as mesh frame 9.
            tintColors[0] = dressAlpha * dressColor[0];
            tintColors[1] = dressAlpha * dressColor[1];
            tintColors[2] = dressAlpha * dressColor[2];
            // Culling is off for both meshes and is turned on again afterwards.
            GLES20.glDisable(GLES20.GL_CULL_FACE);
            dressAnim.draw(x, y, z, 0, 0, -angle + 180, scale, scale, scale, dressTexture, frame / 2);
            bodyAnim.draw(x, y, z, 0, 0, -angle + 180, scale, scale, scale, bodyTexture, frame / 2);
            GLES20.glEnable(GLES20.GL_CULL_FACE);

        }


        public void release() {
            try {
                bodyTexture.release();
            } catch (NullPointerException e1) {
                e1.printStackTrace();
            }
            try {
                dressTexture.release();
            } catch (NullPointerException e1) {
                e1.printStackTrace();
            }
            try {
                bodyAnim.release();
            } catch (NullPointerException e1) {
                e1.printStackTrace();
            }
            try {
                dressAnim.release();
            } catch (NullPointerException e1) {
                e1.printStackTrace();
            }
        }
    }
}
