package app.cave;

import android.opengl.GLES20;
import android.util.Log;
import app.dorverex.princess_dragon_cave.LevelBase;
import app.dorverex.princess_dragon_cave.LevelOneScene;
import app.dorverex.princess_dragon_cave.LevelTwoScene;
import geom.PathPoint;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import app.render.Mesh;
import app.render.MeshRenderer;
import render.Shaders;
import app.render.TextureManager;
import res.ImageRes;

/**
 * Scene renderer that draws the current level through a per-level
 * {@link Behavior}.
 */
public class CaveRenderer extends MeshRenderer {

    /**
     * Per-level drawing strategy. Creating one releases the behavior that was
     * registered before it and registers itself in its place.
     */
    public abstract class Behavior {

        /**
         * Runs before any subclass field or resource is created, so the previous behavior's
         * resources are freed before the new behavior loads its own.
         */
        public Behavior() {
            if (getPendingScene(CaveRenderer.this) != null)
                getPendingScene(CaveRenderer.this).release();
            setPendingScene(CaveRenderer.this, this);
        }

        /**
         * Called from the constructor of the next Behavior that replaces this one.
         */
        abstract void release();

        /** Whether everything this behavior draws has loaded. */
        public abstract boolean isReady();

        public void render(LevelBase scene) {

        }
    }


    /**
     * Level-one renderer: the rock path with a mountain at its end, far
     * segments faded out, and flying butterflies.
     */
    public class ZigzagStage extends Behavior {
        final float[] whiteColor = {1f,1f,1f,1f};
        /** Frames to wait before the stage counts as ready. */
        private final int maxFrames;
        public final Mesh rockSprite;
        final TextureManager.Texture rockAnimation;
        final float[] butterflyTint = {1f,1f,1f,1f};
        final Mesh butterflySprite;
        final ArrayList animations = new ArrayList();
        final TextureManager.Texture butterflyAnimation;
        final Mesh mountainSprite;
        final TextureManager.Texture stoneAnimation;

        final DragonSprite pathRenderer;

        final Crystal glowEffect;

        final Horizon trailEffect;

        public final ParticleEmitter hero;

        public ZigzagStage() {
            rockSprite = new Mesh("flyingRock.db","rock_road_",0.625f,whiteColor,null,0);
            rockAnimation = rockTextures().new Texture(ImageRes.rock_road_00000);
            butterflySprite = new Mesh("babochka.db","butterfly_",1f,butterflyTint,null,0);
            butterflyAnimation = butterflyTextures().new Texture(ImageRes.butterfly_00);
            mountainSprite = new Mesh("mountain.db","mountain",10f,whiteColor,null,-1);
            stoneAnimation = mountainTextures().new Texture(ImageRes.mountain);
            maxFrames = 30;
            glowEffect = new Crystal(whiteColor);
            trailEffect = new Horizon();
            hero = new ParticleEmitter(10);
            hero.cols = 5;
            hero.rows = 5;
            hero.fonHeight = 1f;
            hero.cellSize = 100;
            animations.add(flowerOn00Textures().new Texture(ImageRes.flower_on_00));
            animations.add(flowerOn01Textures().new Texture(ImageRes.flower_on_01));
            animations.add(flowerOn02Textures().new Texture(ImageRes.flower_on_02));
            animations.add(flowerOn03Textures().new Texture(ImageRes.flower_on_03));
            animations.add(flowerOn04Textures().new Texture(ImageRes.flower_on_04));
            animations.add(flowerOn05Textures().new Texture(ImageRes.flower_on_05));
            animations.add(flowerOn06Textures().new Texture(ImageRes.flower_on_06));
            animations.add(flowerOn07Textures().new Texture(ImageRes.flower_on_07));
            frameCount = 0;
            pathRenderer = new DragonSprite();
        }

        @Override
        public void render(LevelBase scene) {
            // Draw distances grow with quality. With quality 0 the factor is 1, so distanceFar is
            // 30 and distanceShort is 36. With quality 0.2 the factor is 2, giving 60 and 72.
            float qualityFactor = (float)((float)getFpsMonitor(CaveRenderer.this).quality * 5f)+1f;
            int distanceFar = (int)(qualityFactor * 30f);
            int distanceShort = (int)(distanceFar * 1.2f);
            LevelOneScene levelOneScene = (LevelOneScene) scene;
            float centerX = levelOneScene.dragon.x;
            float centerY = levelOneScene.dragon.y;

            // This writes into the shared Shaders array itself, not a copy, so the light follows
            // the dragon for every later draw.
            float[] lightPos = Shaders.ambientLightPosition;
            lightPos[0] = centerX;
            lightPos[1] = centerY;
            lightPos[2] = levelOneScene.dragon.speed+10f;

            updateCamera(levelOneScene,centerX, centerY);

            getFaceSprites(CaveRenderer.this).use();
            hero.drawWithTexture(butterflyAnimation);
            getBackgroundSprites(CaveRenderer.this).use();
            if (isReady()) {
                pathRenderer.drawFollowingPath(levelOneScene);
                getRunningGirl(CaveRenderer.this).draw(centerX,centerY,levelOneScene.dragon.speed, levelOneScene.dragon.heading,1f,levelOneScene.dragon.tick);
            }
            // Drawing starts two segments behind the dragon, clamped to the first point.
            int renderFromIndex = Math.max(0,(levelOneScene.dragon.index-2));
            // The fade loop below leaves alpha lowered from the previous frame, so it is reset
            // before the near segments draw.
            whiteColor[3] = 1;
            for (int i= renderFromIndex ;i<levelOneScene.dragon.index+distanceFar && i< levelOneScene.path.length; i++){
                drawSegment(levelOneScene, i);
            }

            trailEffect.drawScaled(centerX,centerY,60f,distanceShort*2f);

            // Clamped to the last point. Near the end of the path this can fall below
            // index+distanceFar, and then the fade loop draws nothing.
            int drawFromLast = Math.min(levelOneScene.path.length-1,(int)(distanceShort+levelOneScene.dragon.index));

            // Far segments are drawn back to front, fading out with distance.
            for (int i = drawFromLast; i>= levelOneScene.dragon.index+distanceFar ;i--){
                // The dragon's offset from its current path point, as dx+dy rather than a true
                // distance, so the fade shifts smoothly between points.
                float curDistance =(float) ((centerX -((PathPoint)levelOneScene.path.points.get(levelOneScene.dragon.index)).x) + (centerY -((PathPoint)levelOneScene.path.points.get(levelOneScene.dragon.index)).y));
                float distanceFlow = (float) ((float)i*1f-(float)levelOneScene.dragon.index-distanceFar-curDistance);

                // Alpha falls across the band between distanceFar and distanceShort. With far 30
                // and short 36 the band is 6; at i = index+33 and curDistance 0, flow is 3 and
                // alpha is 0.5. Because short is always at least 6 above far, the divisor is never
                // zero.
                whiteColor[3] = 1f- distanceFlow/(float)(distanceShort-distanceFar);
                whiteColor[3] = Math.min(1f,whiteColor[3]);
                drawSegment(levelOneScene, i);
            }

            // Iterating a CopyOnWriteArrayList walks a snapshot, so particles added or removed
            // meanwhile do not throw.
            for (LevelBase.Particle p : (CopyOnWriteArrayList<LevelBase.Particle>) levelOneScene.particles){
                // Age 0 is opaque and age 100 is fully transparent.
                int alpha = (100-p.age);
                butterflyTint[3] = 1f*alpha/100f;
                // p.lifetime indexes the eight flower textures, so it must stay within 0 to 7.
                butterflySprite.draw(p.x,p.y,p.depth,0,0,-p.angle,1,1,1,(TextureManager.Texture)animations.get(p.lifetime),p.age);
            }

        }

        private void drawSegment(LevelOneScene scene, int i) {

            // The rock animation frame grows as the dragon passes the point. With dx+dy of 2, the
            // index is 15*2.1, which is 31. Points still ahead give a negative sum and are clamped
            // to frame 0.
            int rockIndex = (int)Math.max(0f,(15*((float)(scene.dragon.x-((PathPoint)scene.path.points.get(i)).x)+(float)(scene.dragon.y-((PathPoint)scene.path.points.get(i)).y)+0.1f)));

            float angle = 0;
            // The first point has no predecessor, so its direction is taken from the next point.
            // This needs a path of at least two points.
            if (i==0 && ((PathPoint)scene.path.points.get(i+1)).x-((PathPoint)scene.path.points.get(i)).x>0){
                angle = -90;
            }
            if (i>0 && ((PathPoint)scene.path.points.get(i)).x-((PathPoint)scene.path.points.get(i-1)).x>0f){
                angle = -90f;
            }
            // The last point also gets the mountain, in addition to its rock.
            if (i==scene.path.length-1){
                mountainSprite.draw(((PathPoint)scene.path.points.get(i)).x,((PathPoint)scene.path.points.get(i)).y,
                        2.5f,0,0,angle, 1, 1, 1, stoneAnimation,0);
            }
            // Once the dragon is far enough past a point that the index runs beyond the animation,
            // the rock is no longer drawn.
            if (rockIndex<rockSprite.frames.size())
                rockSprite.draw(((PathPoint)scene.path.points.get(i)).x,((PathPoint)scene.path.points.get(i)).y,2.5f,0,0,angle, 1, 1, 1, rockAnimation,rockIndex);
            if (scene.bursts.get(i)!=null){
                glowEffect.drawCrystal((LevelBase.Burst) scene.bursts.get(i));
            }
        }


        @Override
        public boolean isReady() {
            // frameCount is reset to 0 at construction, so the stage reports ready only after it
            // exceeds 30, even when everything has loaded.
            return rockSprite.loaded && frameCount>maxFrames && getRunningGirl(CaveRenderer.this).bodySprite.loaded && getRunningGirl(CaveRenderer.this).dressSprite.loaded;
        }

        /**
         * The camera sits 3 units back on x and y, and at least 2 above the target and never below
         * 5. At speed 0 the target z is 2 and the camera z is 5; at speed 4 they are 6 and 8.
         */
        private void updateCamera(LevelOneScene scene, float centerX, float centerY) {
            cameraTarget[0] = centerX;
            cameraTarget[1] = centerY;
            cameraTarget[2] = (float) (2f+scene.dragon.speed );
            cameraPosition[0] = centerX-3f;
            cameraPosition[1] = centerY-3f;
            cameraPosition[2] =  Math.max(cameraTarget[2]+2f,5f);
            updateView();
        }

        /**
         * Each release is wrapped on its own so that one null resource does not stop the rest from
         * being freed.
         */
        @Override
        void release() {
            Log.d("SCENE","Level1_ZigzagRenderer remove");
            try {
                rockSprite.release();
            } catch (NullPointerException npe) { npe.printStackTrace(); }
            try {
                rockAnimation.release();
            } catch (NullPointerException npe) { npe.printStackTrace(); }
            try {
                glowEffect.release();
            } catch (NullPointerException npe) { npe.printStackTrace(); }
            try {
                butterflySprite.release();
            } catch (NullPointerException npe) { npe.printStackTrace(); }
            try {
                for (TextureManager.Texture a : ((ArrayList<TextureManager.Texture>)animations)){
                    a.release();
                }
            } catch (NullPointerException npe) { npe.printStackTrace(); }
            try {
                butterflyAnimation.release();
            } catch (NullPointerException npe) { npe.printStackTrace(); }
            try {
                mountainSprite.release();
            } catch (NullPointerException npe) { npe.printStackTrace(); }
            try {
                stoneAnimation.release();
            } catch (NullPointerException npe) { npe.printStackTrace(); }
            try {
                pathRenderer.release();
            } catch (NullPointerException npe) { npe.printStackTrace(); }
            try {
                trailEffect.release();
            } catch (NullPointerException npe) { npe.printStackTrace(); }
        }
    }

    /**
     * Level-two renderer: the cave line with its obstacles and per-segment
     * lights, ending in a bridge once the line runs out.
     */
    class CaveStage extends Behavior{

        final Mesh lineSprite;
        final TextureManager.Texture caveAnimation;
        final float[] whiteColor = {1f,1f,1f,1f};
        final int visibleMargin = 5;

        final Mesh kirkaSprite;

        final Mesh tachkaSprite;

        final TextureManager.Texture obstacleAnimation;

        public final ParticleEmitter hero;
        final TextureManager.Texture ropeAnimation;

        final Mesh stalactiteSprite;

        final FallBackGirl lanternEffect;

        final CastleDecor spikeEffect;

        final TextureManager.Texture bridgeAnimation;
        final Mesh bridgeSprite;

        final int stepCount;

        final Horizon shadowEffect;

        /** Set once the bridge start has been drawn in the current frame. */
        boolean bridgeShown;

        final private int maxFrames;

        /**
         * The superclass constructor releases the previous behavior, so its meshes are gone before
         * any of this stage's meshes and textures are created.
         */
        public CaveStage() {
            super();

            caveAnimation = caveLineTextures().new Texture(ImageRes.mountain);
            lineSprite = new Mesh("cave_line.db","cave1_",8.3333f,whiteColor,null,0);
            maxFrames = 30;
            kirkaSprite = new Mesh("cave_line.db","kirka",7.5f,whiteColor,null,-1);
            tachkaSprite = new Mesh("cave_line.db","tachka",7.5f,whiteColor,null,-1);
            obstacleAnimation = caveObjectTextures().new Texture(ImageRes.objects);
            stalactiteSprite = new Mesh("cave_line.db","stalactity",8.3f,whiteColor,null,-1);
            lanternEffect = new FallBackGirl();
            spikeEffect = new CastleDecor();
            ropeAnimation = ropeTextures().new Texture(ImageRes.butterfly_00);
            bridgeAnimation = bridgeTextures().new Texture(ImageRes.dvizhShar);
            bridgeSprite = new Mesh("most.db","bridge_animated_",0.5f,whiteColor,null,0);
            hero = new ParticleEmitter(10);
            stepCount = 3;

            shadowEffect = new Horizon();

            hero.cellSize = 100;
            hero.cols = 1;
            hero.rows = 7;
            hero.mesh.setTexture(ropeAnimation.getTextureId());

            frameCount = 0;
            getEffectSprites(CaveRenderer.this).use();


        }

        @Override
        public void render(LevelBase scene) {
            // Reset every frame, so the bridge's one-off parts draw exactly once per frame.
            bridgeShown = false;
            float qualityFactor = (float)((float)getFpsMonitor(CaveRenderer.this).quality * 5f)+1f;
            int distanceFar = (int)(qualityFactor * 30f);
            // Here the fade band is as wide as distanceFar: with quality 0, far is 30 and short is
            // 60.
            int distanceShort = (int)(distanceFar * 2f);

            LevelTwoScene levelTwoScene = (LevelTwoScene) scene;

            float centerX = levelTwoScene.hero.x;
            float centerY = levelTwoScene.hero.y;

            float[] lightPos = Shaders.ambientLightPosition;
            lightPos[0] = centerX;
            lightPos[1] = centerY;
            lightPos[2] = levelTwoScene.hero.scroll +10f;

            updateCamera(levelTwoScene, centerY);


            if (isReady()) {
                // Only state 0 (running) and state 5 (falling back) draw the girl; other states
                // draw no hero.
                switch (levelTwoScene.hero.state){
                    case 0:
                        getRunningGirl(CaveRenderer.this).draw(centerX,centerY,levelTwoScene.hero.scroll, levelTwoScene.hero.heading,1.5f,levelTwoScene.hero.tick);
                        break;

                    case 5:
                        lanternEffect.drawFallBack(centerX,centerY,levelTwoScene.hero.scroll, levelTwoScene.hero.heading,1.5f,levelTwoScene.hero.tick);
                        break;

                }
            }
            whiteColor[3] = 1f;
            int renderFromIndex = (int)(levelTwoScene.hero.y-10f);

            // Culling stays off for the line, bridge and fire draws and is turned back on at the
            // end of render; the two calls must stay paired.
            GLES20.glDisable(GLES20.GL_CULL_FACE);

            // Not bounded by the map length: rows past the end draw the bridge instead.
            for (int i= renderFromIndex ;i<levelTwoScene.hero.y+distanceFar ; i++){
                drawLine(levelTwoScene, i, distanceShort);
            }

            int drawFromLast = (int)(distanceShort+levelTwoScene.hero.y);

            // Far segments are drawn back to front, fading out with distance.
            for (int i = drawFromLast; i>= levelTwoScene.hero.y+distanceFar ;i--){
                // With far 30 and short 60, row y+45 gives flow 15 and alpha 0.5.
                float distanceFlow = (float) ((float)i*1f-(levelTwoScene.hero.y+distanceFar));
                float distanceGone = (float)(distanceShort-distanceFar);
                whiteColor[3] = 1f- distanceFlow/distanceGone;
                whiteColor[3] = Math.min(1f,whiteColor[3]);
                drawLine(levelTwoScene, i, distanceShort);
            }

            // Fire is limited to the last map row and runs down to 3 rows behind the hero.
            int fireFromLast = (int)Math.min(levelTwoScene.map.length-1, distanceShort+levelTwoScene.hero.y);

            for (int i = fireFromLast; i>= levelTwoScene.hero.y-3 ;i--){
                float distanceFlow = (float) ((float)i*1f-(levelTwoScene.hero.y+distanceFar));
                float a = distanceShort-distanceFar;
                // Rows nearer than distanceFar give negative flow, so alpha is clamped to the
                // range 0 to 1.
                whiteColor[3] = Math.max(0f,1f- distanceFlow/a);
                whiteColor[3] = Math.min(1f,whiteColor[3]);
                spikeEffect.drawFireAt(levelTwoScene, i);
            }
            GLES20.glEnable(GLES20.GL_CULL_FACE);


        }

        private void drawLine(LevelTwoScene scene, int i, float distanceShort) {
            // The spot lights are set for this row before any of its meshes draw.
            updatePoints(i,scene);
            if (i< scene.map.length) {
                // One line mesh covers five rows, and the row number is its frame index.
                if (i%5==0)
                    lineSprite.draw(0f, i, scene.zoom, 0, 0, 0, 1f, 1f, 1f, caveAnimation, i);
                int[] item = (int[]) scene.map.gates.get(i);
                if (item != null) {
                    // item[0] selects the obstacle kind and item[1] its sideways offset. Each row
                    // is turned a further 16 degrees.
                    switch (item[0]) {
                        case 0:
                            tachkaSprite.draw(item[1] * 0.85f, i, scene.zoom, 0, 0, i * 16, 1f, 1f, 1f, obstacleAnimation, 0);
                            break;
                        case 1:
                            kirkaSprite.draw(item[1] * 0.85f, i, scene.zoom, 0, 0, i * 16, 1f, 1f, 1f, obstacleAnimation, 0);
                            break;
                        case 2:
                            stalactiteSprite.draw(item[1] * 0.85f, i, scene.zoom, 0, 0, i * 16, 1f, 1f, 1f, caveAnimation, 0);
                            break;
                    }

                }

                spikeEffect.drawFlameAt(scene, i);
            } else{
                // Past the end of the line: the bridge.
                if (!bridgeShown) {
                    bridgeShown =true;
                    hero.draw();
                    shadowEffect.draw(0,scene.hero.y,distanceShort);
                }
                // Bridge pieces are placed every stepCount rows, shifted 2.5 back.
                if (i %stepCount==0)
                    bridgeSprite.draw(0, i-2.5f, scene.zoom, 0, 0, 0, 3.0f, 3.0f, 3.0f, bridgeAnimation, 0);


            }

        }

        private void updatePoints(int curIndex, LevelTwoScene scene) {
            LevelTwoScene.FishMap.Fish top = (LevelTwoScene.FishMap.Fish) scene.map.topFish.get(curIndex);


            if (top!=null){
                // The w component takes the strength times 4.
                Shaders.spotLight0Position[3] = top.strength*4f;
                Shaders.spotLight0Position[0] =  top.x;
                Shaders.spotLight0Position[1] = top.y;
                Shaders.spotLight0Position[2] = top.z;
            } else {
                // The w component is set to 0 when the row has no entry, so the previous row's
                // light values do not carry over.
                Shaders.spotLight0Position[3] = 0;
            }

            LevelTwoScene.FishMap.Fish bottom = (LevelTwoScene.FishMap.Fish) scene.map.bottomFish.get(curIndex);
            if (bottom!=null) {

                Shaders.spotLight1Position[3] = bottom.strength*4f;
                Shaders.spotLight1Position[0] =  bottom.x;
                Shaders.spotLight1Position[1] = bottom.y;
                Shaders.spotLight1Position[2] = bottom.z;
            } else {
                Shaders.spotLight1Position[3] = 0;
            }

        }

        @Override
        public boolean isReady() {
            return getRunningGirl(CaveRenderer.this).bodySprite.loaded && getRunningGirl(CaveRenderer.this).dressSprite.loaded && lanternEffect.bodyAnim.loaded && lanternEffect.dressAnim.loaded && lineSprite.loaded && stalactiteSprite.loaded;
        }

        /**
         * The camera stays on x = 0, visibleMargin rows behind the hero and 2 above the target.
         */
        private void updateCamera(LevelTwoScene scene, float centerY) {
            cameraTarget[0] = 0f;
            cameraTarget[1] = centerY;
            cameraTarget[2] = (float) (2f+scene.hero.scroll );
            cameraPosition[0] = 0f;
            cameraPosition[1] = centerY - visibleMargin;
            cameraPosition[2] = cameraTarget[2]+2f;
            updateView();
        }


        @Override
        void release() {
            Log.d("SCENE","Level2_PescheraLineRenderer remove");
            try {
                ropeAnimation.release();
            } catch (NullPointerException npe) { npe.printStackTrace(); }
            try {
                bridgeAnimation.release();
            } catch (NullPointerException npe) { npe.printStackTrace(); }
            try {
                bridgeSprite.release();
            } catch (NullPointerException npe) { npe.printStackTrace(); }
            try {
                caveAnimation.release();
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
                obstacleAnimation.release();
            } catch (NullPointerException npe) { npe.printStackTrace(); }
            try {
                spikeEffect.release();
            } catch (NullPointerException npe) { npe.printStackTrace(); }
            try {
                stalactiteSprite.release();
            } catch (NullPointerException npe) { npe.printStackTrace(); }
            try {
                lanternEffect.release();
            } catch (NullPointerException npe) { npe.printStackTrace(); }
            try {
                shadowEffect.release();
            } catch (NullPointerException npe) { npe.printStackTrace(); }
        }
    }
}
