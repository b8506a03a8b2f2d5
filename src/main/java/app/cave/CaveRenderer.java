package app.cave;

import android.util.Log;
import java.util.LinkedList;

import app.core.BaseGameActivity;
import events.ScreenState;
import images.ImageRes;
import app.dorverex.princess_dragon_cave.DragonLabyrinthScene;
import app.dorverex.princess_dragon_cave.LabyrinthLevel;
import app.dorverex.princess_dragon_cave.LevelBase;
import app.dorverex.princess_dragon_cave.LevelSelect;
import app.render.Mesh;
import app.render.MeshRenderer;
import app.render.Scene;
import app.render.TextureManager;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class CaveRenderer extends MeshRenderer{

    public static LevelSelectionRenderer dragonScene;
	public static Behavior activeBehavior;
	private Scene.DropShaderProgram decor;
	private Scene.TexturedShaderProgram backgroundSprites;
	private Scene.SpotLightShaderProgram dragon;
	private RunningGirl runningGirl;
	private StayingGirl stayingGirl;
	private Behavior currentPhase;
	private final FpsMonitor fpsMonitor;
	
	public CaveRenderer() {
		sceneScale = 0.000005f;
		// With sceneScale 0.000005 this gives a world scale of 0.005.
		Scene.worldScale = sceneScale*1000;
		fpsMonitor = new FpsMonitor();
		// Both are scaled by the same factor, so their ratio is unchanged.
		frustumHalfSize*=7f;
		nearPlane*=7.f;
	}
	
	@Override
	public void drawScene() {
		fpsMonitor.tick();
		ScreenState scene = BaseGameActivity.interstitial;
		// Screen kind selects which stage behavior renders this frame
		switch (scene.kind % 10) {
		
		// The level behavior is released before the selection screen is drawn, so only one of the
		// two holds resources.
		case -1:
            if (activeBehavior != null) {
                activeBehavior.release();
                activeBehavior = null;
            }
			if(dragonScene==null)dragonScene = new LevelSelectionRenderer();
			dragonScene.renderSelection((LevelSelect)scene);
			break;

            case 0:
                // Leaving the selection screen releases it first. The same holds for every level
                // case below.
                if (dragonScene != null) {
                    dragonScene.release();
                    dragonScene = null;
                }

                if (activeBehavior == null) {
                    activeBehavior = new LevelBehavior((LabyrinthLevel)scene);
                }
                activeBehavior.render(((LevelBase)scene));
                break;
            case 1:
                if (dragonScene != null) {
                    dragonScene.release();
                    dragonScene = null;
                }
                if (activeBehavior == null)
                    activeBehavior = new ZigzagStage();
                activeBehavior.render(((LevelBase) scene));
                break;
            case 2:
                if (dragonScene != null) {
                    dragonScene.release();
                    dragonScene = null;
                }

                if (activeBehavior == null)
                    activeBehavior = new CaveStage();
                activeBehavior.render(((LevelBase) scene));
                break;
            case 3:
                if (dragonScene != null) {
                    dragonScene.release();
                    dragonScene = null;
                }
                if (activeBehavior == null)
                    activeBehavior = new CaveLineLayer();
                activeBehavior.render(((LevelBase) scene));
                break;
            case 4:
                if (dragonScene != null) {
                    dragonScene.release();
                    dragonScene = null;
                }
                if (activeBehavior == null)
                    activeBehavior = new LabyrinthPhase((DragonLabyrinthScene)scene);
                activeBehavior.render(((LevelBase) scene));
                break;
            case 5:
                if (dragonScene != null) {
                    dragonScene.release();
                    dragonScene = null;
                }
                if (activeBehavior == null)
                    activeBehavior = new StairsDownRenderer();
                activeBehavior.render(((LevelBase) scene));
                break;
            case 6:
                if (dragonScene != null) {
                    dragonScene.release();
                    dragonScene = null;
                }
                if (activeBehavior == null)
                    activeBehavior = new CaveLineRenderer();
                activeBehavior.render(((LevelBase) scene));
                break;
            case 7:
                if (dragonScene != null) {
                    dragonScene.release();
                    dragonScene = null;
                }
                if (activeBehavior == null)
                    activeBehavior = new BrevnaRenderer();
                activeBehavior.render(((LevelBase) scene));
                break;
            case 8:
                if (dragonScene != null) {
                    dragonScene.release();
                    dragonScene = null;
                }
                if (activeBehavior == null)
                    activeBehavior = new RoadLevelRenderer();
                activeBehavior.render(((LevelBase) scene));
                break;
            case 9:
                if (dragonScene != null) {
                    dragonScene.release();
                    dragonScene = null;
                }
                if (activeBehavior == null) {
                    activeBehavior = new KakIndiaRenderer();
                }
                activeBehavior.render(((LevelBase) scene));
                break;
		}
	}
	
	
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// The shader programs are built before the base setup runs.
		decor = new Scene.DropShaderProgram();
		backgroundSprites = new Scene.TexturedShaderProgram();
		dragon = new Scene.SpotLightShaderProgram();
		super.onSurfaceCreated(gl, config);
		runningGirl = new RunningGirl();
		stayingGirl = new StayingGirl();
		// Both stage holders are reset on every new surface, so drawScene builds fresh ones
		// against it.
		dragonScene = null;
		activeBehavior = null;
		created = true;
		if(isLoaded2())hideLoading();
	}

    public abstract class Behavior{
        /**
         * Only one phase is live at a time. The previous phase is released before this one takes
         * its place, and every subclass goes through this.
         */
        public Behavior(){
            if (currentPhase != null)
                currentPhase.release();
            currentPhase = this;
        }

        public void render(LevelBase scene) {

        }

        public abstract boolean isReady();

        abstract void release();
    }

    public float[] clearColor2 = new float[] {0.1f, 0.1f, 1.f, 1.f};

    class StayingGirl{
        final Mesh dressSprite, bodySprite;
        final float scale = 1f;
        final float[] dressColor = new float[] {1, 1, 1, 1};
        final TextureManager.Texture bodyTint;
        final TextureManager.Texture dressTint;

        public StayingGirl(){
            bodyTint = sharedState.new Texture(ImageRes.girlBodyTexture);
            dressTint = sharedState.new Texture(ImageRes.girlDressTexture);
            dressSprite = new Mesh("girl.db","stay_dress_",scale/2, dressColor, null, 0);
            bodySprite = new Mesh("girl.db","stay_body_",scale/2, null, null, 0);
        }

        void draw(float x, float y, float z, float angle, float scale, int i) {
            // Nothing is drawn until both meshes have finished loading.
            if(bodySprite.loaded && dressSprite.loaded) {
                // The dress is tinted from clearColor2 each draw, and alpha stays at 1.
                dressColor[0]= 1*clearColor2[0];
                dressColor[1]= 1*clearColor2[1];
                dressColor[2]= 1*clearColor2[2];
                dressSprite.draw(x, y, z, 0, 0, -angle + 180, scale, scale, scale, dressTint, i);
                bodySprite.draw(x, y, z, 0, 0, -angle + 180, scale, scale, scale, bodyTint, i);
            }
        }
    }

    public class RunningGirl{
        public final Mesh dressSprite, bodySprite;
        private final float scale = 1f;
        private final float spriteSize = 0.5f;
        private final float[] dressColor = new float[] {1, 1, 1, 1};
        final TextureManager.Texture bodyTint;
        final TextureManager.Texture dressTint;

        public RunningGirl(){
            bodyTint = sharedState.new Texture(ImageRes.girlBodyTexture);
            dressTint = sharedState.new Texture(ImageRes.girlDressTexture);
            dressSprite = new Mesh("girl.db","run_dress_",spriteSize, dressColor, null, 0);
            bodySprite = new Mesh("girl.db","run_body_",spriteSize, null, null, 0);
        }

        void draw(float x, float y, float z, float angle, float scale, int i) {
            // Unlike StayingGirl, this draws without checking that the meshes are loaded.
            dressColor[0]= 1*clearColor2[0];
            dressColor[1]= 1*clearColor2[1];
            dressColor[2]= 1*clearColor2[2];
            dressSprite.draw(x, y, z, 0, 0, -angle + 180, scale, scale, scale, dressTint, i);
            bodySprite.draw(x, y, z, 0, 0, -angle + 180, scale, scale, scale, bodyTint, i);
        }
    }


    // Measures frame rate and eases the rendering quality towards a target that follows it
    class FpsMonitor {
		private final int maxSamples = 200;
		final LinkedList frameTimes = new LinkedList();
		private final float adjustStep = 0.0025f;
		private float targetQuality = 1;
		float quality = 1;
		private final int minFps = 25;
		private final int maxFps = 30;
		
		
		void tick(){
			frameTimes.add(System.currentTimeMillis());
			// The window is capped at maxSamples, so the average covers at most the last 200
			// frames.
			if(frameTimes.size()>maxSamples)frameTimes.removeFirst();
			// Average frame time over the window, from the span between oldest and newest sample
			// divided by the sample count. For example, 200 samples spanning 8000 ms give 40 ms,
			// which is 25 fps. abs keeps it non-negative if the clock steps back.
			int frameMillis = (int)Math.abs(((long)(frameTimes.getFirst()) - (long)(frameTimes.getLast()))/frameTimes.size());
			// A zero average is clamped to 1 ms so there is no division by zero. With a single
			// sample the span is 0, so this reads as 1000 fps.
			int curFps = 1000/(frameMillis <= 0 ? 1 : frameMillis);
			
			if(curFps<minFps){
				targetQuality = Math.max(0, targetQuality-adjustStep);
			}
			else
				if(curFps>maxFps){
					targetQuality = Math.min(1, targetQuality+adjustStep);
				}
			
			// A single gap over 50 ms between the last two frames counts as a hitch. It cuts the
			// target by 0.1 at once instead of the slow 0.0025 step.
			if(frameTimes.size()>2 && (long)frameTimes.get(frameTimes.size()-1)- (long)frameTimes.get(frameTimes.size()-2)>50){
				Log.e("TMP","TIME TROUBLE!!!"+(((long)frameTimes.get(frameTimes.size()-1)- (long)frameTimes.get(frameTimes.size()-2)))+"\nQuality= "+quality+"  fps="+curFps);
				
				targetQuality = Math.max(0, targetQuality-0.1f);
				
				// After a pause of over a second, the history is dropped so the stall does not
				// drag the average down for the next 200 frames.
				if((long)frameTimes.get(frameTimes.size()-1)- (long)frameTimes.get(frameTimes.size()-2)>1000)
				frameTimes.clear();
			}
			// Quality moves 5% of the way to the target each frame. For example, from 1 towards 0
			// it is about 0.95 after one tick, which smooths out sudden target drops.
			quality +=(targetQuality-quality)*0.05f;
		}
	}
}
