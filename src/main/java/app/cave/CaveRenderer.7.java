package app.cave;

import android.opengl.GLES20;
import android.util.Log;
import app.render.Mesh;
import app.render.MeshRenderer;
import app.render.Scene;
import app.render.TextureManager;
import app.render.TextureManager.Texture;
import res.ImageRes;
import app.dorverex.princess_dragon_cave.Level6Scene;
import app.dorverex.princess_dragon_cave.LevelBase;
import app.dorverex.princess_dragon_cave.StairsDownScene;
import app.dorverex.princess_dragon_cave.StairsDownScene.StairsMap;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public class CaveRenderer extends MeshRenderer{
 
    private Scene.SpotLightShaderProgram dragon;
    private Scene.TexturedShaderProgram backgroundSprites;
    private Scene.DropShaderProgram decor;
    private Transition transition;
    public float[] clearColor2 = new float[]{0.1f, 0.1f, 1.0f, 1.0f};

	public abstract class Behavior{
		public abstract boolean isReady();
		public void render(LevelBase game){};
		// Releases the previously pending behaviour and registers this one in its place.
		public Behavior(){
			if (getPendingScene(CaveRenderer.this) != null){
				getPendingScene(CaveRenderer.this).release();
			}
			// This runs before the subclass's field initializers, so the new behaviour is
			// registered as pending before any of its meshes or textures exist.
			setPendingScene(CaveRenderer.this, this);
		}
		abstract void release();

	}

	public class StairsDownRenderer extends Behavior{

		final float maxHeight = 100f;
		final TextureManager.Texture stepEffect = stepTextures().new Texture(ImageRes.STEP);
		public final Mesh stepSprite = new Mesh("stairs.db", "step", 5, null, null, -1);

		final Crystal heroFx = new Crystal(null);
		final float[] bfColor = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
		final Mesh bf = new Mesh("babochka.db", "butterfly_", 1, bfColor, null, 0);
		final ArrayList<Texture> bBabochkiEffects = new ArrayList<Texture>();
		final Texture roadEffect1 = particleTextures().new Texture(ImageRes.PARTICLE);
		float smoothedY;//for following flight
		final KodiSpriteRenderer kodi = new KodiSpriteRenderer();
		public final ParticleEmitter emitter = new ParticleEmitter(20);
		 class StairsGround{
			
			
			final float[] stairsGroundColor = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
			final Mesh groundMesh1 = new Mesh("stairs.db", "grass", 100, stairsGroundColor, null, -1);
			final Texture groundEffect1 = grassTextures().new Texture(ImageRes.GRASS);
			final Mesh groundMesh2 = new Mesh("stairs.db", "road", 100, stairsGroundColor, null, -1);
			final Texture groundEffect2 = roadTextures().new Texture(ImageRes.ROAD);
			final Mesh groundMesh3 = new Mesh("stairs.db", "trees_stvol", 100, stairsGroundColor, null, -1);
			final Texture groundEffect3 = trunkTextures().new Texture(ImageRes.TREE_TRUNK);
			final Mesh groundMesh4 = new Mesh("stairs.db", "trees", 100, stairsGroundColor, null, -1);
			final Texture groundEffect4 = treeTextures().new Texture(ImageRes.TREES);

			// Draws the ground at the last map point, turned when the last step changes direction.
			void drawGround(StairsDownScene game){
				float angle = 0f;
				// Needs at least two map points, since the second-to-last point is read as well.
				StairsMap.MapPoint point = (StairsMap.MapPoint) game.map.points.get(game.map.pointCount - 1);
				StairsMap.MapPoint lastPoint = (StairsMap.MapPoint) game.map.points.get(game.map.pointCount - 2);
				if (point.x != lastPoint.x){
					angle = -90f;
				}
				// Ground height follows the hero: height 30 gives z 0.4.
				float z = game.hero.height / 100f + 0.1f;
				groundMesh1.draw(point.x,point.y,z, 0, 0, angle,
								2.0f, 2.0f, 2.0f, groundEffect1, 0);
				groundMesh2.draw(point.x,point.y,z, 0, 0, angle,
								2.0f, 2.0f, 2.0f, groundEffect2, 0);
				groundMesh3.draw(point.x,point.y,z, 0, 0, angle,
								1.0f, 1.0f, 1.0f, groundEffect3, 0);
				groundMesh4.draw(point.x,point.y,z, 0, 0, angle,
								1.0f, 1.0f, 1.0f, groundEffect4, 0);
			}
			void release(){
				groundMesh1.release();
				groundEffect1.release();
				groundMesh2.release();
				groundEffect2.release();
				groundMesh3.release();
				groundEffect3.release();
				groundMesh4.release();
				groundEffect4.release();
				
				
			}
		}
		final StairsGround grassLayer = new StairsGround();

		public StairsDownRenderer(){
			emitter.cellSize = 3000;
			emitter.cols = 3;
			emitter.rows = 3;
			emitter.dropX = 50f;
			emitter.dropY = 5f;
			// Texture order matters: the list is indexed by butterfly lifetime when drawing.
			bBabochkiEffects.add(stairsButterflyTextures1().new Texture(ImageRes.BUTTERFLY_1));
			bBabochkiEffects.add(stairsButterflyTextures2().new Texture(ImageRes.BUTTERFLY_2));
			bBabochkiEffects.add(stairsButterflyTextures3().new Texture(ImageRes.BUTTERFLY_3));
			bBabochkiEffects.add(stairsButterflyTextures4().new Texture(ImageRes.BUTTERFLY_4));
			bBabochkiEffects.add(stairsButterflyTextures5().new Texture(ImageRes.BUTTERFLY_5));
			bBabochkiEffects.add(stairsButterflyTextures6().new Texture(ImageRes.BUTTERFLY_6));
			bBabochkiEffects.add(stairsButterflyTextures7().new Texture(ImageRes.BUTTERFLY_7));
			bBabochkiEffects.add(stairsButterflyTextures8().new Texture(ImageRes.BUTTERFLY_8));

			emitter.fonHeight = 15;
			emitter.mesh.setTexture(roadEffect1.getTextureId());
			// Resets the frame count that isReady waits on, so the hero is not drawn for the first
			// 30 frames.
			frameCount = 0;

		}

		// Places the camera behind and above the hero.
		private void updateCamera(StairsDownScene game, float x, float y){
			cameraTarget[0] = x; cameraTarget[1] = y; cameraTarget[2] = game.hero.height + 2.0f;
			// The floor of 10 only takes effect when hero height is below -8. At height 0 the
			// target is at z 2 and the camera at z 18.
			cameraPosition[0] = cameraTarget[0] - 7.0f; cameraPosition[1] = cameraTarget[1] - 7.0f; cameraPosition[2] = Math.max(cameraTarget[2] + 16.0f, 10f);
			updateView();
		}

		public void render(LevelBase game_){
			// Number of map points drawn ahead of the hero. Quality 0 gives 100 and quality 1
			// gives 400.
			float renderDistance = (3.0f * getFpsMonitor(CaveRenderer.this).quality + 1.0f) * 100f;

			StairsDownScene game = (StairsDownScene)game_;
			StairsDownScene.Hero hero = game.hero;
			float x = hero.x, y = hero.y, height = hero.height;
			Scene.ambientLightPosition[0] = x;
			Scene.ambientLightPosition[1] = y;
			Scene.ambientLightPosition[2] = height + 10f;
			updateCamera(game, x, y);
			//draw background
			decor.use();
			emitter.draw();
			backgroundSprites.use();
			if (isReady()) {
				EffectSystem runningGirl = getRunningGirl(CaveRenderer.this);
				runningGirl.draw(x, y, hero.height, hero.angle, 3f, hero.timer);
				// Zero counts as unset, so the smoothed value is seeded from the hero height. A
				// hero height of exactly 0 reseeds it every frame.
				if (smoothedY == 0) smoothedY = hero.height;
				// Moves 5% of the remaining gap per frame; a gap of 10 closes by 0.5.
				smoothedY += (hero.height - smoothedY) * 0.05f;
				kodi.drawFollowingFlight(game, smoothedY);
			}
			// Drawing starts 10 points behind the hero, clamped at the first point.
			int startPoint = Math.max(0, (int)(hero.pathIndex - 10));
			for (int i = startPoint; i < hero.pathIndex + renderDistance; i++){
				if (i >= game.map.pointCount) break;
				StairsMap.MapPoint point = (StairsMap.MapPoint) game.map.points.get(i);
				stepSprite.draw(point.x, point.y, point.height, 0, 0, 0, 1, 1, 1, stepEffect, 0);
				// Extends the stairs backwards before the first point.
				if (i == 0){
					StairsMap.MapPoint point1 = (StairsMap.MapPoint) game.map.points.get(0);
					// Needs at least two points. Nine extra steps are drawn at 1 to 9 times the
					// offset from point 1 back to point 0.
					StairsMap.MapPoint point2 = (StairsMap.MapPoint) game.map.points.get(1);
					float dx = point1.x - point2.x;
					float dy = point1.y - point2.y;
					float dh = point1.height - point2.height;
					for(int j = 1; j < 10; j++){
						stepSprite.draw(point.x + j * dx, point.y + j * dy, point.height + j * dh, 0, 0, 0, 1, 1, 1, stepEffect, 0);
					}
				}
				// Crystals are looked up by map point index; null means that point has none.
				if (game.crystals.get(i) != null) {
					heroFx.drawCrystal((LevelBase.ColoredParticle) game.crystals.get(i));
				}
			}
			// The ground fades out as the hero climbs higher.
			grassLayer.stairsGroundColor[3] = Math.min(1.0f, (15 - (hero.height - 30f)) / 15f);
			// Alpha is (45 - height) / 15, capped at 1. Height 30 or less gives 1 and 37.5 gives
			// 0.5. At 45 or above the alpha is 0 or less and the ground is skipped.
			if (grassLayer.stairsGroundColor[3] > 0f) {
				grassLayer.drawGround(game);
			}
			for(LevelBase.Particle butterfly : (CopyOnWriteArrayList<LevelBase.Particle>) game.butterflies){
				// Alpha falls linearly with age: age 0 gives 1, 50 gives 0.5 and 100 gives 0.
				bfColor[3] = (100 - butterfly.age) * 1.0f / 100f;
				// The butterfly's lifetime selects one of the eight textures, so it must be 0 to
				// 7.
				bf.draw(butterfly.x, butterfly.y, butterfly.depth, 0, 0, -butterfly.angle, 1, 1, 1, bBabochkiEffects.get(butterfly.lifetime), butterfly.age);
			}
		}
		/**
		 * Stays false until the girl models and step mesh are loaded and more than 30 frames have
		 * passed since frameCount was reset.
		 */
		public boolean isReady(){
			return getRunningGirl(CaveRenderer.this).dressModel.loaded
					&& getRunningGirl(CaveRenderer.this).bodyModel.loaded
					&& stepSprite.loaded && frameCount > 30;


		}
		void release(){
			Log.d("SCENE", "Level5_LestnicaVnizRenderer remove");
			// Each release has its own try, so a NullPointerException in one does not skip the
			// rest.
			try{
				stepSprite.release();
			}catch (NullPointerException e){e.printStackTrace();}
			try{
				stepEffect.release();
			}catch (NullPointerException e){e.printStackTrace();}
			try{
				heroFx.release();
			}catch (NullPointerException e){e.printStackTrace();}
			try{
				bf.release();
			}catch (NullPointerException e){e.printStackTrace();}
			try{
				for(Texture texture : bBabochkiEffects){
					texture.release();
				}
			}catch (NullPointerException e){e.printStackTrace();}
			try{
				roadEffect1.release();
			}catch (NullPointerException e){e.printStackTrace();}
			try{
				kodi.release();
			}catch (NullPointerException e){e.printStackTrace();}
			try{
				grassLayer.release();
			}catch (NullPointerException e){e.printStackTrace();}
		}
	}
	class CaveLineRenderer extends Behavior{

		final Crystal fallRenderer = new Crystal(null);
		final float[] bfColor = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
		final Mesh bf = new Mesh("babochka.db", "butterfly_", 0.3f, bfColor, null, 0);
		final ArrayList<Texture> bBabochkiEffects = new ArrayList<Texture>();
		final TreeDecorRenderer lineFirst = new TreeDecorRenderer();
		final GrassRoadRenderer lineSecond = new GrassRoadRenderer();
		final ForestRoadRenderer forestDecor = new ForestRoadRenderer();
		final TextureManager.Texture lightTexture = lightTextures().new Texture(ImageRes.LIGHT);
		final TextureManager.Texture lineFifth = caveTrunkTextures().new Texture(ImageRes.TREE_TRUNK);
		final TextureManager.Texture glowTexture = glowTextures().new Texture(ImageRes.STEP);
		final JumpGirl lineSeventh = new JumpGirl();
		final GirlSlideRenderer lineEighth = new GirlSlideRenderer();
		final GirlFallRenderer lineNinth  = new GirlFallRenderer();
		final FallBackGirl lineTenth = new FallBackGirl();
		final Horizon lineEleventh = new Horizon();
		final int lineCount = 60;
		final KodiSpriteRenderer lineOwner;
		
		public CaveLineRenderer(){
			frameCount = 0;
			// Texture order matters: the list is indexed by butterfly lifetime when drawing.
			bBabochkiEffects.add(caveButterflyTextures1().new Texture(ImageRes.BUTTERFLY_1));
			bBabochkiEffects.add(caveButterflyTextures2().new Texture(ImageRes.BUTTERFLY_2));
			bBabochkiEffects.add(caveButterflyTextures3().new Texture(ImageRes.BUTTERFLY_3));
			bBabochkiEffects.add(caveButterflyTextures4().new Texture(ImageRes.BUTTERFLY_4));
			bBabochkiEffects.add(caveButterflyTextures5().new Texture(ImageRes.BUTTERFLY_5));
			bBabochkiEffects.add(caveButterflyTextures6().new Texture(ImageRes.BUTTERFLY_6));
			bBabochkiEffects.add(caveButterflyTextures7().new Texture(ImageRes.BUTTERFLY_7));
			bBabochkiEffects.add(caveButterflyTextures8().new Texture(ImageRes.BUTTERFLY_8));
			lineOwner = new KodiSpriteRenderer();
		}

		// Places the camera behind the hero, turned by the trajectory angle at the given point.
		private void updateCamera(Level6Scene game, float x, float y){
			cameraTarget[0] = x; cameraTarget[1] = y; cameraTarget[2] = 0.5f;
			// angleAt is in degrees. At angle 0 the camera sits 5 units behind on y and 3 above
			// the fixed target height of 0.5.
			float angle = (float) Math.toRadians(game.trajectory.angleAt(y));
			cameraPosition[0] = (float) (cameraTarget[0] + Math.sin(angle) * 5.0); cameraPosition[1] = (float)(cameraTarget[1] - Math.cos(angle) * 5.0); cameraPosition[2] = cameraTarget[2] + 3.0f;
			updateView();
		}

		public void render(LevelBase game_){
			// Distance drawn ahead of the hero. Quality 0 gives 60 and quality 1 gives 360.
			float renderDistance = (5.0f * getFpsMonitor(CaveRenderer.this).quality + 1.0f) * 60f;

			Level6Scene game = (Level6Scene) game_;
			Level6Scene.Hero hero = game.hero;
			float x = hero.lateral, y = hero.distance, height = hero.speed;
			Scene.ambientLightPosition[0] = x;
			Scene.ambientLightPosition[1] = y;
			Scene.ambientLightPosition[2] = height + 10f;
			float sceneCurvature = game.trajectory.angleAt(y);
			float heroSceneX = game.trajectory.sceneX(x, y);
			float heroSceneY = game.trajectory.sceneY(x, y);
			updateCamera(game, heroSceneX, heroSceneY);

			//draw background
			backgroundSprites.use();
			if (isReady()) {
				float drawX = game.trajectory.centerX(y) + game.trajectory.offsetX(x, y), drawY = y + game.trajectory.offsetY(x, y);
				float drawHeight = hero.speed;
				float heroAngle = -sceneCurvature;
				switch (hero.state){
					case 0:
						EffectSystem runningGirl = getRunningGirl(CaveRenderer.this);
						runningGirl.draw(drawX, drawY, drawHeight, hero.tilt + heroAngle, 1f, hero.timer);
						break;
					case 1:
						int jumpFrame = (int) (hero.timer * 0.7f);
						// The offset peaks at 0.5 on frame 10 and is 0 at frames 0 and 20. Timer
						// 14 gives frame 9 and an offset of 0.45 above height.
						lineSeventh.drawJump(drawX, drawY, 0.5f - Math.abs(jumpFrame - 10) / 20f + height, hero.tilt + heroAngle, 1f, jumpFrame);
						break;
					// Timer 3 shows frame 3, timer 10 shows frame 5 and timer 20 shows frame 10,
					// so the frames stay continuous across the hold.
					case 2:
						// Holds frame 5 while the timer is between 6 and 14.
						lineEighth.drawSlide(drawX, drawY, height, hero.tilt + heroAngle, 1f, (hero.timer < 6 ? hero.timer : (hero.timer > 14 ? hero.timer - 10 : 5)));
						break;
					case 3:
						// Clamped so the timer never selects past the last body frame.
						lineNinth.drawFall(drawX, drawY, height, hero.tilt + heroAngle, 1f, Math.min(game.hero.timer, lineNinth.bodyModel.frames.size() - 1));
						break;
					case 4:
						// Limited to twice the frame count minus 2; with 10 dress frames the timer
						// is capped at 18.
						lineTenth.drawFallBack(drawX, drawY, height, hero.tilt + heroAngle, 1f, Math.min(game.hero.timer, lineTenth.dressAnim.frames.size() * 2 - 2));
						break;
				}
			}
			// Culling stays off for all strip, decor and butterfly draws until the glEnable at the
			// end. A return added in between would leave it off for later draws.
			GLES20.glDisable(GLES20.GL_CULL_FACE);
			lineSecond.stripSprite.bind(lineSecond.grassLight);

			lineEleventh.draw(x, y, renderDistance);
			float renderStart = y - 30f;
			float renderEnd = y + renderDistance;
			// Rows are indexed by integer distance, from 30 behind the hero to renderDistance
			// ahead.
			for (int i = (int) renderStart; i < renderEnd; i++) {
				LevelBase.ColoredParticle crystal = (LevelBase.ColoredParticle) game.crystals.get(i);
				if (crystal != null) fallRenderer.drawCrystal(crystal);
				lineSecond.drawStrip(i);
				forestDecor.drawLogItem(game, i);
				lineFirst.drawTreeItem(game, i);
			}
			// Decor is drawn from far to near.
			for (int i = (int) renderEnd; i > (int) renderStart; i--) {
				lineFirst.drawDecorItem(game, i);
			}
			for (LevelBase.Particle butterfly : (CopyOnWriteArrayList<LevelBase.Particle>) game.butterflies) {
				bfColor[3] = (100 - butterfly.age) * 1.0f / 100f;
				bf.draw(butterfly.x, butterfly.y, butterfly.depth, 0, 0, -butterfly.angle, 2, 2, 2, bBabochkiEffects.get(butterfly.lifetime), butterfly.age);
			}
			GLES20.glEnable(GLES20.GL_CULL_FACE);
		}
		public boolean isReady(){
			return getRunningGirl(CaveRenderer.this).dressModel.loaded && getRunningGirl(CaveRenderer.this).bodyModel.loaded
					&& lineSeventh.dressAnim.loaded && lineSeventh.bodyAnim.loaded
					&& lineEighth.dressModel.loaded && lineEighth.bodyModel.loaded
					&& lineNinth.bodyModel.loaded && lineNinth.dressModel.loaded
					&& lineTenth.dressAnim.loaded && lineTenth.bodyAnim.loaded;
		}
		void release(){
			Log.d("SCENE", "Level2_PescheraLineRenderer remove");
			try{
				fallRenderer.release();
			}catch (NullPointerException e){e.printStackTrace();}
			try{
				bf.release();
			}catch (NullPointerException e){e.printStackTrace();}
			try{
				for(Texture texture : bBabochkiEffects){
					texture.release();
				}
			}catch (NullPointerException e){e.printStackTrace();}
			try{
				lineOwner.release();
			}catch (NullPointerException e){e.printStackTrace();}
			try{
				lightTexture.release();
			}catch (NullPointerException e){e.printStackTrace();}
			try{
				lineFifth.release();
			}catch (NullPointerException e){e.printStackTrace();}
			try{
				glowTexture.release();
			}catch (NullPointerException e){e.printStackTrace();}
			try{
				lineSecond.release();
			}catch (NullPointerException e){e.printStackTrace();}
			try{
				lineFirst.dispose();
			}catch (NullPointerException e){e.printStackTrace();}
			try{
				forestDecor.dispose();
			}catch (NullPointerException e){e.printStackTrace();}
			try{
				lineSeventh.release();
			}catch (NullPointerException e){e.printStackTrace();}
			try{
				lineEighth.dispose();
			}catch (NullPointerException e){e.printStackTrace();}
			try{
				lineNinth.dispose();
			}catch (NullPointerException e){e.printStackTrace();}
			try{
				lineTenth.release();
			}catch (NullPointerException e){e.printStackTrace();}
			try{
				lineEleventh.release();
			}catch (NullPointerException e){e.printStackTrace();}
		}
	}
}
