package app.cave;

import android.util.Log;

import app.render.Mesh;
import app.render.MeshRenderer;
import app.render.Scene;
import app.render.TextureManager.Texture;
import app.dorverex.princess_dragon_cave.LabyrinthLevel;
import app.dorverex.princess_dragon_cave.LabyrinthLevel.Maze.Crumb;
import app.dorverex.princess_dragon_cave.LabyrinthLevel.Maze.Treasure;
import app.dorverex.princess_dragon_cave.LevelBase;
import res.ImageRes;

/**
 * Renders the dragon cave scenes.
 */
public class CaveRenderer extends MeshRenderer {

	public abstract class Behavior{

		public Behavior() {
			// Any scene still pending is released before this one takes its place, so at most one
			// pending Behavior holds meshes and textures at a time.
			if (getPendingScene(CaveRenderer.this)!=null) getPendingScene(CaveRenderer.this).release();
			setPendingScene(CaveRenderer.this, this);
		}
		
		public void render(LevelBase level){};
		
		public abstract boolean isReady();

		abstract void release();
		
	};
	
	private Behavior currentPhase;

	public static Behavior activeBehavior;


	
	public float clearColor2[] = {0.1f, 0.1f, 1.00f, 1.0f};


	private Scene.TexturedShaderProgram backgroundSprites;
	
	
	class LevelBehavior extends Behavior{
		
		final float tileScale = 0.5f;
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
		
		final Mesh sleepingDragon = new Mesh("dragon.db", "sleep_level0", 1.6f, null, null, -1);
		final Texture dragonTexture = getTextureManager1().new Texture(ImageRes.DRAGON_TEXTURE);

		
		final Mesh fence = new Mesh("decor_zamka.db", "zabor", tileScale, null, null, -1);
		final Mesh door = new Mesh("decor_zamka.db", "door_", tileScale, null, null, 0);
		
		final Texture decorTexture = getTextureManager2().new Texture(ImageRes.DECOR_TEXTURE);
		final Texture roadTexture = getTextureManager3().new Texture(ImageRes.ROAD_TEXTURE);
		float heading;
		
		final float stepSize = 0.1f;
		final float fineStep = 0.01f;
		Mesh tiles[][];
		final RockTrail rockTrail;
		final WallDecor wallDecor; 
		final CastleDecor extraEffects;
		
		public LevelBehavior(LabyrinthLevel level) {
			// The trail must exist before buildTileMap, which reads its atEdge and edgeAngle for
			// the target cell.
			rockTrail = new RockTrail(level);
			
			buildTileMap(level);
			Log.d("SCENE","Level0_LabirintDraconaRenderer create");
			setStayingGirl(CaveRenderer.this, new TextLabel());
			
			wallDecor = new WallDecor();
			extraEffects = new CastleDecor();
			frameCount = 0;
		}
	

		private void applyTileLight(int x, int y, LabyrinthLevel level){
			// Scene spot lights are shared static state, so this must run before each cell is
			// drawn. Only index 3 is cleared when no treasure is near; indices 0–2 keep the
			// previous colour.
			Treasure treasure = level.maze.nearest[x][y];
			if (treasure!=null){
				Scene.spotLight0Position[3] = treasure.scale;
				Scene.spotLight0Position[0] = treasure.colorR;
				Scene.spotLight0Position[1] = treasure.colorG;
				Scene.spotLight0Position[2] = treasure.colorB;
			}else{
				Scene.spotLight0Position[3] = 0;
			}						
			Treasure treasure2 = level.maze.nearestOther[x][y];
			if (treasure2!=null){
				Scene.spotLight1Position[3] = treasure2.scale;
				Scene.spotLight1Position[0] = treasure2.colorR;
				Scene.spotLight1Position[1] = treasure2.colorG;
				Scene.spotLight1Position[2] = treasure2.colorB;
			}else{
				Scene.spotLight1Position[3] = 0;
			}				
		}
		
		/**
		 * Runs once per rendered frame, so the flicker speed follows the frame rate. Scale grows
		 * by 0.03 a frame and drops by 0.4 above 1.1, or above 0.9 with a 10% chance. From 0.7 it
		 * reaches 1.12 after 14 frames and falls back to 0.72.
		 */
		private void updateFlicker(LabyrinthLevel level){
			for(int x1=0; x1< level.maze.generator.grid.width; x1++){
				for(int y1=0; y1< level.maze.generator.grid.height; y1++){
						if (level.maze.treasures[x1][y1]!=null){
							level.maze.treasures[x1][y1].scale+=0.03;
							if (level.maze.treasures[x1][y1].scale>1.1 ||
									(level.maze.treasures[x1][y1].scale>0.9 && Math.random()<0.1))
								level.maze.treasures[x1][y1].scale-=0.4;
						}					
				}
			}

		}
		
		@Override
		public void render(LevelBase gameWorld) {
			LabyrinthLevel level = (LabyrinthLevel) gameWorld;
			Scene.ambientLightPosition[0] = 1000;
			Scene.ambientLightPosition[1] = 700;
			Scene.ambientLightPosition[2] = -1000;
			
			updateCamera(level);
			
			
			getEffectSprites(CaveRenderer.this).use();
			
			// state 1: running, state 0: standing
			switch (level.knight.state){
			case 1	:
				getRunningGirl(CaveRenderer.this).render(level.knight.posX2, level.knight.posY2, 0, level.knight.heading, 0.2f, level.knight.steps);
				break;
			case 0	:
				getStayingGirl(CaveRenderer.this).render(level.knight.posX2, level.knight.posY2, 0, level.knight.heading, 0.2f, 0);
				break;
			}
			
			
			float angleStep = (1f-(float)getFpsMonitor(CaveRenderer.this).quality*0.5f)*0.01f;
			// This local hides the field stepSize; the ray loops use this quality-scaled value. At
			// quality 0 it is 0.1 and angleStep is 0.01; at quality 1 they halve to 0.05 and
			// 0.005.
			float stepSize = (1f-(float)getFpsMonitor(CaveRenderer.this).quality*0.5f)*0.1f;
			updateFlicker(level);
			
			boolean way[][] = new boolean[level.maze.generator.grid.width][level.maze.generator.grid.height]; 
			// With atan2(dx, dy) the angle is measured from the +y axis, which matches the
			// sin-for-x, cos-for-y stepping in the rays below and in updateCamera.
			float radian = (float) Math.atan2(cameraTarget[0]-cameraPosition[0], cameraTarget[1]-cameraPosition[1]);
			// Cast rays from the camera over a quarter turn on each side to mark the visible cells
			for(float r=0; r<Math.PI/4; r+=angleStep){
				float step1 =1;
				// Rays whose r/angleStep comes out as an exact multiple of 5 start one unit out;
				// all others start at stepSize.
				if ((r/angleStep)%5!=0) step1 = stepSize;
				 
				// Ray length is bounded by the grid width only.
				for (float l = step1; l<level.maze.generator.grid.width; l+=stepSize){
					int x = (int) Math.round(cameraPosition[0]+Math.sin(radian+r)*l); 
					int y = (int) Math.round(cameraPosition[1]+Math.cos(radian+r)*l);
					// A closed cell ends the ray only beyond 0.8 units. The camera sits 1.2 units
					// behind the knight and may be inside a wall cell, which must not hide the
					// corridor ahead.
					if (level.maze.generator.grid.isOpen(x, y)){ 
						way[x][y] = true;
					}else if (l>0.8f)break;
				}
			}
			

			// Starting at -angleStep keeps r = 0 from being cast twice.
			for(float r=-angleStep; r>-Math.PI/4; r-=angleStep){
				float step1 = 1;
				if ((r/angleStep)%5!=0) step1 = stepSize;
				 
				for (float l = step1; l<level.maze.generator.grid.width; l+=stepSize){
					int x = (int) Math.round(cameraPosition[0]+Math.sin(radian+r)*l); 
					int y = (int) Math.round(cameraPosition[1]+Math.cos(radian+r)*l);
					if (level.maze.generator.grid.isOpen(x, y)){ 
						way[x][y] = true;
					}else if (l>0.8f)break;
				}
			}
			
						
			for (int x=0; x<level.maze.generator.grid.width; x++){
				for (int y=0; y<level.maze.generator.grid.height; y++){
					if (tiles[x][y]!=null)
					if (way[x][y]){
						applyTileLight(x, y, level);
	
						
						tiles[x][y].drawWithTexture(x, y, 0.0f, 0.0f, 0.0f,  0f,1f, 1f, 1f, roadTexture, 0);
						wallDecor.drawDecor(level,x, y);
						extraEffects.drawTorchCell(level,x,y);
					}
				}
			}
			
			
			if (level.dragon!=null)
			if (way[Math.round(level.dragon.x)][Math.round(level.dragon.y)]){
				applyTileLight(Math.round(level.dragon.x), Math.round(level.dragon.y), level);
				
				
				sleepingDragon.drawWithTexture(level.dragon.x, level.dragon.y, level.dragon.z, 0f, 0f, level.dragon.angle, 1f, 1f, 1f, dragonTexture, 0);
				
				if (level.princess!=null){
					fence.drawWithTexture(level.princess.x, level.princess.y, level.princess.z, 0f, 0f, level.princess.angle+90, 1f, 1f, 1f,decorTexture, 0);			
					door.drawWithTexture(level.princess.x, level.princess.y, level.princess.z, 0f, 0f, level.princess.angle+90, 1f, 1f, 1f,decorTexture, level.princess.frame);
					// The door advances one frame on every even frameCount and stops at its last
					// frame.
					if (frameCount%2==0){
						if (level.princess.frame<door.frames.size()-1)
							level.princess.frame++;
					}
				}	
			}
				
			
			// The trail is drawn only while the target cell is visible.
			if (way[level.maze.generator.grid.target[0]][level.maze.generator.grid.target[1]]){
				rockTrail.drawRoad(level);
			}
		}


		@Override
		public boolean isReady() {
			// frameCount is reset in the constructor, so a new level reports ready only after more
			// than 30 counted frames and once both girl animations are ready.
			return (frameCount>30 && 
					getRunningGirl(CaveRenderer.this).runReady.ready && 
					getRunningGirl(CaveRenderer.this).stayReady.ready);
		}
		
		
		public void buildTileMap(LabyrinthLevel level){
			tiles = new Mesh[level.maze.generator.grid.width][level.maze.generator.grid.height];
			
			for (int ax=0; ax<level.maze.generator.grid.width; ax++){
				for (int ay=0; ay<level.maze.generator.grid.height; ay++){
					
					if (!level.maze.generator.grid.isOpen(ax, ay)) continue;
					boolean bottom = level.maze.generator.grid.isOpen(ax, ay-1);
					boolean left = level.maze.generator.grid.isOpen(ax-1, ay);
					boolean right  = level.maze.generator.grid.isOpen(ax, ay+1);
					boolean top = level.maze.generator.grid.isOpen(ax+1, ay);
					
					// the target cell on the edge also opens towards the rock trail
					if (level.maze.generator.grid.target[0]==ax && level.maze.generator.grid.target[1]==ay)
					if (rockTrail.atEdge){
						switch (rockTrail.edgeAngle){
						case 0:		bottom = true;break;
						case 180:	right = true;break;
						case -90:		left = true;break;
						case 90:		top = true;break;
						}
					}

					
					// An open cell with no open neighbour counts 0 and falls to default, getting
					// openRoom like a four-way cell.
					int connectors = 
							(bottom ? 1:0)+	
							(left ? 1:0)+
							(right ? 1:0)+
							(top ? 1:0);
					
					switch (connectors){
					case 1:{
						if(bottom)	tiles[ax][ay] = deadEndUp;
						else if (left) tiles[ax][ay] = deadEndLeft;
						else if (right)	tiles[ax][ay] = deadEndRight;
						else			tiles[ax][ay] = deadEndDown;
					}break;
					// When bottom is closed, two of left, right and top are open: left+right,
					// left+top, or else right+top.
					case 2:{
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
					// Exactly three are open, so when bottom is closed the other three are all
					// open.
					case 3:{
						if(bottom){
							if (!left)				tiles[ax][ay] = crossroadsC;
							else if (!right)		tiles[ax][ay] = crossroadsD;
							else if (!top)			tiles[ax][ay] = crossroadsA;
						}else{
							tiles[ax][ay] = crossroadsB;
						}
					}break;
					default:
						tiles[ax][ay] = openRoom;
					}

					
				}
			}
			
			Log.d("TMP","allroad create end");
		}
		
		
		class WallDecor{
			final float scale= 0.5f;
			final Mesh picture = new Mesh("decor_zamka.db", "kartina0", tileScale, null, null, -1);
			final Mesh knight = new Mesh("decor_zamka.db", "ritsar0", tileScale, null, null, -1);
			final Mesh fireplace = new Mesh("decor_zamka.db", "kamin0", tileScale, null, null, -1);
			final Mesh shield = new Mesh("decor_zamka.db", "shield0", tileScale, null, null, -1);
			final Texture wallTexture; 
			
			
			WallDecor(){
				wallTexture = getTextureManager4().new Texture(ImageRes.WALL_TEXTURE);

			}
			
			void drawDecor(LabyrinthLevel level, int x, int y){
				Crumb crumb = level.maze.crumbs[x][y];
				if (crumb!=null){
					switch (crumb.variant){
					case 0: picture.drawWithTexture(crumb.posX, crumb.posY, crumb.size, 0, 0, crumb.angle, 1.0f,1.0f,1.0f,wallTexture, 0);break;
					case 1: fireplace.drawWithTexture(crumb.posX, crumb.posY, crumb.size, 0, 0, crumb.angle, 1.0f,1.0f,1.0f,wallTexture, 0);break;
					case 2: knight.drawWithTexture(crumb.posX, crumb.posY, crumb.size, 0, 0, crumb.angle, 1.0f,1.0f,1.0f,wallTexture, 0);break;
					case 3: shield.drawWithTexture(crumb.posX, crumb.posY, crumb.size, 0, 0, crumb.angle, 1.0f,1.0f,1.0f,wallTexture, 0);break;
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

		
		class RockTrail{
			final Mesh rockSprite = new Mesh("flyingRock.db", 
					"rock_road_", 0.125f, null, null, 0);
			final Texture rockTexture;
			final Texture emitterTexture;
			final ParticleEmitter sparkEmitter;
			private final double spacing = 0.2;
			boolean atEdge;
			int edgeAngle;
			
			
			public RockTrail(LabyrinthLevel level){
				rockTexture = getTextureManager5().new Texture(ImageRes.ROCK_TEXTURE);
				emitterTexture = getTextureManager6().new Texture(ImageRes.EMITTER_TEXTURE);
				
				// x is tested before y, so a corner target gets -90 or 90. A target off the edge
				// leaves atEdge false, and no trail is drawn.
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
				

				sparkEmitter = new ParticleEmitter(10);
				sparkEmitter.cellSize = 100;
				sparkEmitter.cols = 3;
				sparkEmitter.rows = 3;
				sparkEmitter.baseZ = -4.0f;
				sparkEmitter.fonHeight = 1.0f;
					
			}
			
			void drawRoad(LabyrinthLevel level){
				
				if (atEdge){
					sparkEmitter.drawWithTexture(emitterTexture);
					// Rocks sit at s × 0.2 from the target for s = 2..29, that is 0.4 to 5.8
					// units. For edgeAngle -90, sin is -1 and the trail runs toward negative x.
					for (int s=2; s<30; s++){
						rockSprite.drawWithTexture((float)(level.maze.generator.grid.target[0]+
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
		
		@Override
		public void release(){
			Log.d("SCENE","Level0_LabirintDraconaRenderer remove");
			// Each release has its own try, so a NullPointerException in one does not skip the
			// rest.
			try{
				wallDecor.release();
			}catch (NullPointerException npe){npe.printStackTrace();}

			try{
				roadTexture.release();
			}catch (NullPointerException npe){npe.printStackTrace();}
			try{
				extraEffects.release();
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

		
		public void updateCamera(LabyrinthLevel level){
			// The heading closes 20% of the remaining gap each frame; a 90° turn moves 18° on the
			// first frame.
			heading+=  0.2f*(level.knight.heading-heading);//интерполяция
			cameraTarget[0] = level.knight.posX2;
			cameraTarget[1] = level.knight.posY2;
			cameraTarget[2] = 0.4f;
			
			// The camera stays 1.2 units behind the knight, against the heading, at height 1.0,
			// and looks at a point 0.4 high.
			cameraPosition[0] = (float) (cameraTarget[0]-(Math.sin(Math.toRadians(heading))*1.2f));
			cameraPosition[1] = (float) (cameraTarget[1]-(Math.cos(Math.toRadians(heading))*1.2f));
			cameraPosition[2] = 1.0f; 
			updateView();
		}

	}
	
}
