package app.cave;

import android.opengl.GLES20;
import android.util.Log;
import app.dorverex.princess_dragon_cave.Level6Scene;
import app.dorverex.princess_dragon_cave.Level7Scene;
import app.dorverex.princess_dragon_cave.LevelBase;
import java.util.ArrayList;
import app.render.Mesh;
import app.render.MeshFrame;
import app.render.MeshRenderer;
import app.render.Scene;
import app.render.TextureManager;
import res.ImageRes;

@SuppressWarnings("unused")
public class CaveRenderer extends MeshRenderer {

	/**
	 * RGB tint for the girl's dress meshes, read again on every draw, so changing it takes effect
	 * on the next frame.
	 */
	public float[] clearColor2=new float[]{0.1f, 0.1f, 1.0f, 1.0f};
	private Scene.TexturedShaderProgram backgroundSprites;
	private Scene.SpotLightShaderProgram dragon;
	private RunningGirl runningGirl;



	/**
	 * Base for a per-level drawing mode. Creating one makes it the pending behaviour and releases
	 * the one it replaces. Subclasses say when their assets are loaded, may draw a scene, and must
	 * free what they own in release().
	 */
	public abstract class Behavior {
		public abstract boolean isReady();

		public void render(LevelBase scene) {
		}

		abstract void release();

		// Only one behaviour is pending at a time: a new one releases the previous one.
		public Behavior() {
			if (CaveRenderer.this.pendingScene != null) {
				CaveRenderer.this.pendingScene.release();
			}
			CaveRenderer.this.pendingScene = this;
		}
	}
	/**
	 * Shared meshes and textures for the Level6Scene road and forest. Subclasses provide isReady
	 * and release.
	 */
	abstract class CaveLineRenderer extends Behavior {
		final Crystal crystalRenderer;
		final float[] lineColor;
		final Mesh butterflyModel;
		final ArrayList items;
		final TreeDecorRenderer treeDecor;
		final ForestRoadRenderer forestDecor;
		final TextureManager.Texture leavesTexture;
		final TextureManager.Texture barkTexture;
		final TextureManager.Texture stoneTexture;
		final Horizon horizon;
		final int lineCount;
		final DragonSprite lineOwner;

		public CaveLineRenderer() {
			this.crystalRenderer = new Crystal(null);
			this.lineColor = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
			this.butterflyModel = new Mesh("babochka.db", "butterfly_", 0.3f, this.lineColor, null, 0);
			this.items = new ArrayList<>();
			this.treeDecor = new TreeDecorRenderer();
			this.forestDecor = new ForestRoadRenderer();
			this.leavesTexture = CaveRenderer.caveTextureManager.new Texture(ImageRes.LEAVES);
			this.barkTexture = CaveRenderer.trunkTextureManager.new Texture(ImageRes.BARK);
			this.stoneTexture = CaveRenderer.stoneTextureManager.new Texture(ImageRes.STONE);
			this.horizon = new Horizon();
			this.lineCount = 0;
			this.lineOwner = null;
		}

		public class GirlFallRenderer {
			private final float scale;
			final TextureManager.Texture pantsTexture;
			final TextureManager.Texture dressTexture;
			private final float bodyScale;
			private final float[] colorTint;
			public final Mesh pantsModel;
			public final Mesh bodyModel;

			public GirlFallRenderer() {
				this.scale = 1.0f;
				this.pantsTexture = CaveRenderer.race11TextureManager.new Texture(ImageRes.GIRL_BODY);
				this.dressTexture = CaveRenderer.race2TextureManager.new Texture(ImageRes.GIRL_DRESS);
				this.bodyScale = 0.5f;
				this.colorTint = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
				this.pantsModel = new Mesh("girl_fall_forward.db", "fall_forward_dress_", 0.5f, this.colorTint, null, 0);
				this.bodyModel = new Mesh("girl_fall_forward.db", "fall_forward_body_", 0.5f, null, null, 0);
			}

			@SuppressWarnings("SameParameterValue")
			void drawFall(float x, float y, float z, float angle, float scale, int reverseAnimation) {
				final float alpha = 1.0f;
				// colorTint is the array given to the dress mesh. Its RGB is refreshed from
				// clearColor2 each draw; its alpha stays 1.
				this.colorTint[0] = CaveRenderer.this.clearColor2[0] * alpha;
				this.colorTint[1] = CaveRenderer.this.clearColor2[1] * alpha;
				this.colorTint[2] = CaveRenderer.this.clearColor2[2] * alpha;
				// Both girl meshes are drawn with culling off. Culling is turned back on
				// afterwards, so later draws are culled again.
				GLES20.glDisable(GLES20.GL_CULL_FACE);
				// Yaw is 180 minus angle: angle 0 gives 180 degrees, angle 90 gives 90. The body
				// is drawn before the dress.
				this.bodyModel.draw(x, y, z, 0.0f, 0.0f, -angle + 180, scale, scale, scale, this.pantsTexture, reverseAnimation);
				this.pantsModel.draw(x, y, z, 0.0f, 0.0f, -angle + 180, scale, scale, scale, this.dressTexture, reverseAnimation);
				GLES20.glEnable(GLES20.GL_CULL_FACE);
			}

			public void dispose() {
				this.pantsTexture.release();
				this.dressTexture.release();
				this.bodyModel.release();
				this.pantsModel.release();
			}
		}

		public class GirlSlideRenderer {
			private final float scale;
			final TextureManager.Texture bodyTexture;
			final TextureManager.Texture dressTexture;
			private final float bodyScale;
			private final float[] colorTint;
			public final Mesh pantsModel;
			public final Mesh bodyModel;

			public GirlSlideRenderer() {
				this.scale = 1.0f;
				this.bodyTexture = CaveRenderer.slideTextureManager.new Texture(ImageRes.GIRL_BODY);
				this.dressTexture = CaveRenderer.race1TextureManager.new Texture(ImageRes.GIRL_DRESS);
				this.bodyScale = 0.5f;
				this.colorTint = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
				this.pantsModel = new Mesh("girl_slide.db", "slide_dress_", 0.5f, this.colorTint, null, 0);
				this.bodyModel = new Mesh("girl_slide.db", "slide_body_", 0.5f, null, null, 0);
			}

			@SuppressWarnings("SameParameterValue")
			void drawSlide(float x, float y, float z, float angle, float scale, int reverseAnimation) {
				final float alpha = 1.0f;
				this.colorTint[0] = CaveRenderer.this.clearColor2[0] * alpha;
				this.colorTint[1] = CaveRenderer.this.clearColor2[1] * alpha;
				this.colorTint[2] = CaveRenderer.this.clearColor2[2] * alpha;
				this.bodyModel.draw(x, y, z, 0.0f, 0.0f, -angle + 180, scale, scale, scale, this.bodyTexture, reverseAnimation);
				this.pantsModel.draw(x, y, z, 0.0f, 0.0f, -angle + 180, scale, scale, scale, this.dressTexture, reverseAnimation);
			}

			public void dispose() {
				this.bodyTexture.release();
				this.dressTexture.release();
				this.bodyModel.release();
				this.pantsModel.release();
			}
		}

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

			void drawTreeItem(final Level6Scene roadScene, final int i) {
				Level6Scene.RoadGenerator.RoadSegment item = (Level6Scene.RoadGenerator.RoadSegment) roadScene.roadGenerator.segments.get(i);
				if (item == null) {
					return;
				}
				// Together the tree pass and the decor pass draw a stage-2 plane tree: this pass
				// draws its trunk and the decor pass its leaves. Stage 4 appears only here. Other
				// stages draw nothing.
				GLES20.glDisable(GLES20.GL_CULL_FACE);
				switch (item.stage) {
					case 2:
						// x is shifted by the trajectory's bounce for this segment index, the same
						// offset the decor pass uses.
						this.planeTreeTrunkModel.draw(item.x + roadScene.trajectory.bounce((float) i), item.y, item.z, 0.0f, 0.0f, 0.0f, item.scale, item.scale, item.scale, CaveLineRenderer.this.barkTexture, 0);
						break;
					case 4:
						this.treeLeavesModel.draw(item.x + roadScene.trajectory.bounce((float) i), item.y, item.z, 0.0f, 0.0f, 0.0f, item.scale, item.scale, item.scale, CaveLineRenderer.this.leavesTexture, 0);
						this.treeTrunkModel.draw(item.x + roadScene.trajectory.bounce((float) i), item.y, item.z, 0.0f, 0.0f, 0.0f, item.scale, item.scale, item.scale, CaveLineRenderer.this.barkTexture, 0);
						break;
				}
				GLES20.glEnable(GLES20.GL_CULL_FACE);
			}

			void drawDecorItem(final Level6Scene roadScene, final int i) {
				Level6Scene.RoadGenerator.RoadSegment item = (Level6Scene.RoadGenerator.RoadSegment) roadScene.roadGenerator.segments.get(i);
				if (item == null) {
					return;
				}
				// Face culling is left disabled here.
				GLES20.glDisable(GLES20.GL_CULL_FACE);
				switch (item.stage) {
					case 0:
						this.elkaModel.draw(item.x + roadScene.trajectory.bounce((float) i), item.y, item.z, 0.0f, 0.0f, 0.0f, item.scale, item.scale, item.scale, CaveLineRenderer.this.leavesTexture, 0);
						break;
					case 1:
						this.treeGroupModel.draw(item.x + roadScene.trajectory.bounce((float) i), item.y, item.z, 0.0f, 0.0f, 0.0f, item.scale, item.scale, item.scale, CaveLineRenderer.this.leavesTexture, 0);
						break;
					case 2:
						this.planeTreeLeavesModel.draw(item.x + roadScene.trajectory.bounce((float) i), item.y, item.z, 0.0f, 0.0f, 0.0f, item.scale, item.scale, item.scale, CaveLineRenderer.this.leavesTexture, 0);
						break;
					case 3:
						this.bushModel.draw(item.x + roadScene.trajectory.bounce((float) i), item.y, item.z, 0.0f, 0.0f, 0.0f, item.scale, item.scale, item.scale, CaveLineRenderer.this.leavesTexture, 0);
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

		class GrassRoadRenderer {
			final int tileStep;
			final Mesh grassModel;
			final Mesh roadModel;
			final MeshRenderer.ParticleEmitter compositionEmitter0;
			final TextureManager.Texture grassSprite;
			final TextureManager.Texture roadSprite;

			@SuppressWarnings("deprecation")
			public GrassRoadRenderer() {
				this.grassSprite = CaveRenderer.grassTextureManager.new Texture(ImageRes.GRASS);
				this.roadSprite = CaveRenderer.roadTextureManager.new Texture(ImageRes.ROAD);
				this.tileStep = 50;
				this.grassModel = new Mesh("road.db", "grass_0", 125.0f, null, null, -1);
				this.roadModel = new Mesh("road.db", "road_0", 125.0f, null, null, -1);
				// 10 particles laid out on a 7 by 7 grid of 50-unit cells.
				this.compositionEmitter0 = CaveRenderer.this.new ParticleEmitter(10);
				this.compositionEmitter0.cellSize = this.tileStep;
				this.compositionEmitter0.cols = 7;
				this.compositionEmitter0.rows = 7;
			}

			void drawStrip(int y) {
				// One strip per 25 units of y. The mirroring alternates by strip index: y 50 has
				// index 2 and is drawn with x scale -1, y 75 with 1. For negative y, index -1
				// gives a remainder of -1, not 0, so the alternation still holds.
				if (y % 25 != 0) {
					return;
				}
				GLES20.glDisable(GLES20.GL_CULL_FACE);
				// Every other strip is mirrored.
				int bend = (y / 25) % 2;
				this.grassModel.draw(0.0f, (float) y, 0.3f, 0.0f, 0.0f, 0.0f, bend == 0 ? -1.0f : 1.0f, 1.0f, 1.0f, this.grassSprite, 0);
				this.roadModel.draw(0.0f, (float) y, 0.3f, 0.0f, 0.0f, 0.0f, bend == 0 ? -1.0f : 1.0f, 1.0f, 1.0f, this.roadSprite, 0);
				GLES20.glEnable(GLES20.GL_CULL_FACE);
			}

			void dispose() {
				this.grassModel.release();
				this.roadModel.release();
				this.grassSprite.release();
			}
		}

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

			void drawLogItem(final Level6Scene roadScene, final int i) {
				Level6Scene.RoadGenerator.Obstacle obstacle = (Level6Scene.RoadGenerator.Obstacle) roadScene.roadGenerator.obstacles.get(i);
				if (obstacle == null) {
					return;
				}
				switch (obstacle.kind) {
					case 0:
						// Positions use i + 0.5 so the item sits in the middle of its segment
						// along the trajectory.
						this.logModel.draw(roadScene.trajectory.bouncedX(0.0f, i + 0.5f), roadScene.trajectory.bouncedY(0.0f, i + 0.5f), 0.0f, 0.0f, 0.0f, roadScene.trajectory.swing(obstacle.column + 0.5f), 1.0f, 1.0f, 1.0f, CaveLineRenderer.this.barkTexture, 0);
						break;
					case 1:
						// Even indices put a rooted tree with leaves 2 units to the side; odd
						// indices put a stone 0.5 units to the side. Each branch breaks, so case 1
						// never falls into case 2.
						if (i % 2 == 0) {
							// Kind 1 is turned a further 180 degrees compared with kind 2, whose
							// offsets are mirrored to the other side.
							this.rootTreeModel.draw(roadScene.trajectory.bouncedX(2.0f, i + 0.5f), roadScene.trajectory.bouncedY(2.0f, i + 0.5f), 0.0f, 0.0f, 0.0f, roadScene.trajectory.swing(obstacle.column + 0.5f) + 180.0f, 1.0f, 1.0f, 1.0f, CaveLineRenderer.this.barkTexture, 0);
							CaveLineRenderer.this.treeDecor.treeLeavesModel.draw(roadScene.trajectory.bouncedX(2.0f, i + 0.5f), roadScene.trajectory.bouncedY(2.0f, i + 0.5f), 0.0f, 0.0f, 0.0f, roadScene.trajectory.swing(obstacle.column + 0.5f) + 180.0f, 1.0f, 1.0f, 1.0f, CaveLineRenderer.this.leavesTexture, 0);
							break;
						} else {
							this.stoneModel.draw(roadScene.trajectory.bouncedX(0.5f, i + 0.5f), roadScene.trajectory.bouncedY(0.5f, i + 0.5f), 0.0f, 0.0f, 0.0f, roadScene.trajectory.swing(obstacle.column + 0.5f), 1.0f, 1.0f, 1.0f, CaveLineRenderer.this.stoneTexture, 0);
							break;
						}
					case 2:
						if (i % 2 == 0) {
							this.rootTreeModel.draw(roadScene.trajectory.bouncedX(-2.0f, i + 0.5f), roadScene.trajectory.bouncedY(-2.0f, i + 0.5f), 0.0f, 0.0f, 0.0f, roadScene.trajectory.swing(obstacle.column + 0.5f), 1.0f, 1.0f, 1.0f, CaveLineRenderer.this.barkTexture, 0);
							CaveLineRenderer.this.treeDecor.treeLeavesModel.draw(roadScene.trajectory.bouncedX(-2.0f, i + 0.5f), roadScene.trajectory.bouncedY(-2.0f, i + 0.5f), 0.0f, 0.0f, 0.0f, roadScene.trajectory.swing(obstacle.column + 0.5f), 1.0f, 1.0f, 1.0f, CaveLineRenderer.this.leavesTexture, 0);
							break;
						} else {
							this.stoneModel.draw(roadScene.trajectory.bouncedX(-0.5f, i + 0.5f), roadScene.trajectory.bouncedY(-0.5f, i + 0.5f), 0.0f, 0.0f, 0.0f, roadScene.trajectory.swing(obstacle.column + 0.5f), 1.0f, 1.0f, 1.0f, CaveLineRenderer.this.stoneTexture, 0);
							break;
						}
					case 3:
						this.fallenTreeLeavesModel.draw(roadScene.trajectory.bouncedX(-2.0f, i + 0.5f), roadScene.trajectory.bouncedY(-2.0f, i + 0.5f), 0.0f, 0.0f, 0.0f, roadScene.trajectory.swing(obstacle.column + 0.5f), 1.0f, 1.0f, 1.0f, CaveLineRenderer.this.leavesTexture, 0);
						this.fallenTreeTrunkModel.draw(roadScene.trajectory.bouncedX(-2.0f, i + 0.5f), roadScene.trajectory.bouncedY(-2.0f, i + 0.5f), 0.0f, 0.0f, 0.0f, roadScene.trajectory.swing(obstacle.column + 0.5f), 1.0f, 1.0f, 1.0f, CaveLineRenderer.this.barkTexture, 0);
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
	 * Draws the Level7Scene river: the raft girl, rows of logs, the road beyond the nearest
	 * platform, the horizon and the water.
	 */
	public class BrevnaRenderer extends Behavior {
		final JumpGirl sparkles;
		final Mesh logModel;
		final TextureManager.Texture logTexture;
		final TextureManager.Texture waterTexture;
		final Horizon bubbles;
		public final ParticleEmitter riverEmitter;
		final DragonSprite slide;
		private final float scrollLimit;
		final RoadRenderer roadRenderer;

		public BrevnaRenderer() {
			super();
			this.sparkles = new JumpGirl();
			this.logModel = new Mesh("reka_s_brevnami.db", "brevno0", 1.28f, null, null, -1);
			this.logTexture = CaveRenderer.rekaTextureManager.new Texture(ImageRes.LOG);
			this.waterTexture = CaveRenderer.race5TextureManager.new Texture(ImageRes.WATER);
			this.riverEmitter = CaveRenderer.this.new ParticleEmitter(10);
			this.scrollLimit = 50.0f;
			this.bubbles = new Horizon();
			this.slide = new DragonSprite();
			this.roadRenderer = new RoadRenderer();
			// One column of seven 100-unit cells, for the river surface.
			this.riverEmitter.cellSize = 100;
			this.riverEmitter.cols = 1;
			this.riverEmitter.rows = 7;
			this.riverEmitter.dropX = 20.0f;
			this.riverEmitter.dropY = 1.0f;
			this.riverEmitter.fonHeight = 15.0f;
		}

		class RoadRenderer {
			final int stepCount;
			final Mesh roadModel;
			final TextureManager.Texture roadTexture;

			RoadRenderer() {
				this.stepCount = 4;
				this.roadModel = new Mesh("doroga_s_yamami.db", "road0", 2.668f, null, null, -1);
				this.roadTexture = CaveRenderer.race12TextureManager.new Texture(ImageRes.ROAD_PITS, GLES20.GL_LINEAR_MIPMAP_LINEAR, GLES20.GL_LINEAR);
			}

			void drawRoadSegment(final float centerX, final float y) {
				// Only every fourth row gets a road piece. Row 8 is drawn, rows 9 to 11 are
				// skipped, so one mesh covers four rows.
				if (y % 4 != 0) {
					return;
				}
				this.roadModel.draw(centerX, y, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f, this.roadTexture, 0);
			}

			void dispose() {
				this.roadModel.release();
				this.roadTexture.release();
			}
		}

		private void drawLogColumn(final Level7Scene scene, final int row) {
			Level7Scene.Platform logRow = (Level7Scene.Platform) scene.river.platforms.get(row);
			if (logRow == null) {
				return;
			}
			for (int col = 0; col < logRow.width; col++) {
				// This check sits inside the loop and returns from the whole method. It also keeps
				// the modulo below from ever dividing by a frame count of zero.
				if (!this.logModel.loaded || this.logModel.frames.isEmpty()) {
					return;
				}
				// Math.abs keeps the index in range even if frameCount has gone negative: with
				// frameCount -7 and 5 frames, -7 % 5 is -2, and the index is 2.
				MeshFrame frame = (MeshFrame) this.logModel.frames.get(Math.abs(CaveRenderer.this.frameCount % this.logModel.frames.size()));
				frame.setTextureId(this.logTexture.getTextureId());
				Scene.currentProgram.loadIdentity();
				// Logs of one row lie side by side, the row tilted by its angle.
				Scene.currentProgram.translate(logRow.x, logRow.y - (logRow.width / 2f) + col + 0.5f, (float) ((-logRow.width / 2f + col) * Math.sin(Math.toRadians(logRow.speed))));
				Scene.currentProgram.rotate(logRow.speed, 0, 0);
				// Steps of 72 degrees give five yaw angles in turn, so neighbouring logs differ.
				// For y 3 and col 1 the yaw is 4 * 72 = 288.
				Scene.currentProgram.rotate(0, (logRow.y + col)*72 % 360, 0);
				Scene.currentProgram.draw(frame);
			}
		}

		/**
		 * The eye sits 5 units behind the point on y, at height 4, and looks at height 2. For
		 * centre (3, 20) the eye is (3, 15, 4) and the target (3, 20, 2).
		 */
		private void setPosition(final float centerX, final float centerY) {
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
			// raft; at quality 1 it reaches 300.
			float fogDensity = 1 + CaveRenderer.this.fpsMonitor.quality * 5;
			float visibleRadius = fogDensity * scrollLimit;
			// This behaviour only works with a Level7Scene; any other scene fails at this cast.
			Level7Scene levelScene = (Level7Scene) scene;
			float mx = levelScene.raft.lateral;
			float my = levelScene.raft.progress;
			float mz = levelScene.raft.sway;
			// The light follows the raft, 10 units above it.
			Scene.ambientLightPosition[0] = mx;
			Scene.ambientLightPosition[1] = my;
			Scene.ambientLightPosition[2] = mz + 10;
			this.setPosition(mx, my);
			CaveRenderer.this.backgroundSprites.use();
			// The girl is drawn only once all four of her animations are loaded. Modes 0 and 2 use
			// the running girl, mode 1 the jump; any other mode draws no girl.
			if (this.isReady()) {
				switch (levelScene.raft.mode) {
					case 0:
					case 2:
						CaveRenderer.this.runningGirl.draw(levelScene.raft.lateral, levelScene.raft.progress, levelScene.raft.sway + 0.5f, levelScene.raft.angle, 1.5f, levelScene.raft.frames);
						break;
					case 1:
						this.sparkles.drawJump(levelScene.raft.lateral, levelScene.raft.progress, levelScene.raft.sway + 0.5f, levelScene.raft.angle, 1.5f, levelScene.raft.frames);
						break;
				}
			}

			// Drawing starts 10 rows behind the raft, so logs just passed stay visible.
			int nearestRow = (int) (levelScene.raft.progress - 10);
			for (int row = nearestRow; row < levelScene.raft.progress + visibleRadius; row++) {
				this.drawLogColumn(levelScene, row);
				final Level7Scene.Platform nearestPlatform = levelScene.river.nearest;
				// Road is drawn only past the far end of the nearest platform (its y plus half its
				// width), 2 units to its side.
				if (row > nearestPlatform.y + nearestPlatform.width / 2) {
					this.roadRenderer.drawRoadSegment(nearestPlatform.x + 2, row);
				}
			}

			// The slide, drawn 10 ahead of the raft at height 3, and the horizon, sized by the
			// draw distance, are drawn with culling off. Culling is turned back on for the
			// emitter.
			GLES20.glDisable(GLES20.GL_CULL_FACE);
			this.slide.draw(mx, my + 10, 3);
			this.bubbles.draw(0, my, visibleRadius);
			GLES20.glEnable(GLES20.GL_CULL_FACE);

			// The water emitter needs the face program, so it is switched in after the girl, logs
			// and road, which use the background program.
			CaveRenderer.this.faceSprites.use();
			this.riverEmitter.drawWithTexture(this.waterTexture);
		}

		@Override
		public boolean isReady() {
			return CaveRenderer.this.runningGirl.bodySprite.loaded&&CaveRenderer.this.runningGirl.dressSprite.loaded&&this.sparkles.bodyAnim.loaded&&this.sparkles.dressAnim.loaded;
		}

		@SuppressWarnings("deprecation")
		@Override
		void release() {
			Log.d("SCENE", "Level7_BrevnaRenderer remove");
			// Each release has its own try, so a missing part does not keep the remaining parts
			// from being freed.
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
				this.sparkles.release();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			try {
				this.bubbles.release();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			try {
				this.slide.release();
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

}
