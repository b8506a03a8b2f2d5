package app.cave;

import static android.opengl.GLES20.GL_CULL_FACE;
import static android.opengl.GLES20.GL_LINEAR;
import static android.opengl.GLES20.GL_LINEAR_MIPMAP_LINEAR;
import static android.opengl.GLES20.glDisable;
import static android.opengl.GLES20.glEnable;
import static java.lang.Math.abs;

import android.util.Log;
import app.dorverex.princess_dragon_cave.DragonLevel;
import app.dorverex.princess_dragon_cave.Level8Scene;
import app.dorverex.princess_dragon_cave.LevelBase;
import app.render.Mesh;
import app.render.MeshRenderer;
import app.render.Scene;
import app.render.TextureManager;
import res.ImageRes;
import java.util.ArrayList;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

public class CaveRenderer extends MeshRenderer {
    public float[] clearColor2 = {0.1f, 0.1f, 1.0f, 1.0f};
    private final FpsMonitor fpsMonitor;
    private Scene.DropShaderProgram decor;
    private EffectSystem effects;

    /**
     * Constructing any Behavior releases the behavior already pending on the outer renderer and
     * then registers itself, so at most one behavior holds resources at a time. A Behavior that is
     * built but never used still replaces the pending one.
     */
    public abstract class Behavior {
        public Behavior() {
            if (getPendingScene(CaveRenderer.this) != null) {
                getPendingScene(CaveRenderer.this).release();
            }
            setPendingScene(CaveRenderer.this, this);
        }

        public void render(LevelBase theLevel) {
        }

        public abstract boolean isReady();

        abstract void release();
    }

    public class RoadLevelRenderer extends Behavior {
        // ROAD LEVEL
        final Mesh roadSegment0;
        final Mesh roadSegment1;
        final Mesh roadSegment2;
        final Mesh roadSegment3;
        final TextureManager.Texture roadTexture;
        final TextureManager.Texture groundTexture = getGroundTextures()
                .new Texture(ImageRes.ground, GL_LINEAR_MIPMAP_LINEAR, GL_LINEAR);
        final float[] white = {1, 1, 1, 1};
        final Mesh butterflies;
        final ArrayList<TextureManager.Texture> animals;
        final int segmentCount = 30;
        final float roadScale = 0.636f;
        public final ParticleEmitter camera = new ParticleEmitter(20);
        final Horizon horizon;
        final Crystal particles;
        final Stairs stairs;
        final DragonSprite sparkles;

        public RoadLevelRenderer() {
            roadSegment0 = new Mesh("doroga_s_yamami.db", "road0", roadScale, null, null, -1);

            roadSegment1 = new Mesh("doroga_s_yamami.db", "road1", roadScale, null, null, -1);

            roadSegment2 = new Mesh("doroga_s_yamami.db", "road2", roadScale, null, null, -1);

            roadSegment3 = new Mesh("doroga_s_yamami.db", "road3", roadScale, null, null, -1);

            roadTexture = getRoadLevelTextures()
                    .new Texture(ImageRes.road, GL_LINEAR_MIPMAP_LINEAR, GL_LINEAR);

            butterflies = new Mesh("babochka.db", "butterfly_", 0.3f, white, null, 0);

            animals = new ArrayList<>();

            particles = new Crystal(null);

            horizon = new Horizon();

            stairs = new Stairs();

            // The ground emitter uses a 1 by 5 grid of 100-unit cells.
            camera.cellSize = 100;
            camera.cols = 1;
            camera.rows = 5;
            frameCount = 0;

            // The order matters, because particle lifetime values index this list directly.
            animals.add(getSkyTextures().new Texture(ImageRes.butterfly0));
            animals.add(getMountainTextures().new Texture(ImageRes.butterfly1));
            animals.add(getHillTextures().new Texture(ImageRes.butterfly2));
            animals.add(getTreeTextures().new Texture(ImageRes.butterfly3));
            animals.add(getBushTextures().new Texture(ImageRes.butterfly4));
            animals.add(getRockTextures().new Texture(ImageRes.butterfly5));
            animals.add(getFlowerTextures().new Texture(ImageRes.butterfly6));
            animals.add(getHeroTextures().new Texture(ImageRes.butterfly7));

            sparkles = new DragonSprite();
        }

        private void updateCamera(Level8Scene theLevel, float progress) {
            // The camera sits 2 units behind the car at height 1.45 and looks at a point 0.5 above
            // the car.
            cameraTarget[0] = 0;
            cameraTarget[1] = progress;
            cameraTarget[2] = theLevel.car.height + 0.5f;
            cameraPosition[0] = 0;
            cameraPosition[1] = progress - 2;
            cameraPosition[2] = 1.45f;
            updateView();
        }

        @Override
        public void render(LevelBase theLevelBase) {
            // The look-ahead grows with render quality: quality 0 gives 30 segments, quality 1
            // gives (5 + 1) * 30 = 180. The horizon is scaled by the same value.
            float ROAD_RUN_AHEAD = (getFpsMonitor(CaveRenderer.this).quality * 5 + 1) * segmentCount;

            Level8Scene theLevel = (Level8Scene) theLevelBase;
            float carPosition = theLevel.car.lateral;
            float progress = theLevel.car.progress;

            Scene.ambientLightPosition[0] = carPosition;
            Scene.ambientLightPosition[1] = progress;
            Scene.ambientLightPosition[2] = theLevel.car.height + 10;

            updateCamera(theLevel, progress);
            getFaceSprites(CaveRenderer.this).use();
            camera.drawWithTexture(groundTexture);

            getBackgroundSprites(CaveRenderer.this).use();
            if (isReady()) {
                // Only car states 0 and 5 draw the character; every other state draws none.
                switch (theLevel.car.state) {
                    case 0:
                        getRunningGirl(CaveRenderer.this).draw(carPosition, progress, theLevel.car.height, theLevel.car.steerAngle, 0.5f, theLevel.car.ticks);
                        break;
                    case 5:
                        getRunningGirl(CaveRenderer.this).draw(carPosition, progress, theLevel.car.height, theLevel.car.steerAngle, 0.5f, theLevel.car.ticks);
                        break;
                }
                // The sparkle sprite stays 15 units ahead of the car, 2 above the level's hover
                // height.
                sparkles.draw(carPosition, progress + 15, theLevel.hoverHeight + 2);
            }


            // Culling stays off for the road, particles and horizon, and is switched on again at
            // the end of this method.
            glDisable(GL_CULL_FACE);

            // сегменты дороги
            for (int i = (int) (progress - 3); i < progress + ROAD_RUN_AHEAD; i++) {
                // One road segment is drawn per integer position, from 3 behind the car up to the
                // run-ahead. A position with no entry in nearest gets the plain segment, and the
                // stairs appear only at exactly terrain.length.
                if (theLevel.terrain.nearest.get(i) == null) {
                    roadSegment0.draw(0f, i, 0f, 1f, 0f, 0f, 1f, 1f, 1f, roadTexture, 0);
                    if (i == theLevel.terrain.length) {
                        stairs.drawAt(0, i);
                    }
                } else {
                    // Values outside 0..3 draw no road at that position. For a negative odd i, i %
                    // 2 is -1, so case 1 rotates by -180, which faces the same way as 180.
                    switch ((Integer) theLevel.terrain.nearest.get(i)) {
                        case 0:
                            roadSegment0.draw(0f, i, 0f, 1f, 0f, 0f, 1f, 1f, 1f, roadTexture, 0);
                            break;
                        case 1:
                            roadSegment1.draw(0f, i, 0f, 0f, 0f, (i % 2) * 180, 1f, 1f, 1f, roadTexture, 0);
                            break;
                        case 2:
                            // Types 2 and 3 alternate two meshes by parity. Type 3 is type 2 with
                            // the rotations swapped.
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
                    particles.drawCrystal((LevelBase.Burst) theLevel.bursts.get(i));
                }
            }

            for (LevelBase.Particle p : (CopyOnWriteArrayList<LevelBase.Particle>) theLevel.particles) {
                // Alpha falls linearly with age. Age 0 gives 1, age 50 gives 0.5, and age 100
                // gives 0; past 100 it goes negative.
                white[3] = (100 - p.age) * 1f / 100;
                // p.lifetime indexes the eight textures added in the constructor, so it must stay
                // in 0..7.
                butterflies.draw(p.x, p.y, p.depth, 0, 0, -p.angle, 1, 1, 1, animals.get(p.lifetime), p.age);
            }

            horizon.draw(0, progress, ROAD_RUN_AHEAD);

            glEnable(GL_CULL_FACE);
        }

        @Override
        public boolean isReady() {
            // Readiness depends only on the shared running-girl model and texture, not on this
            // level's own meshes.
            return getRunningGirl(CaveRenderer.this).model.loaded && getRunningGirl(CaveRenderer.this).texture.loaded;
        }

        @Override
        void release() {
            // Each release sits in its own try, so a NullPointerException in one does not skip the
            // rest. Any other exception still aborts the remaining releases.
            Log.d("SCENE", "Level8_DorogaSYamamiRenderer remove");
            try {
                groundTexture.release();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            try {
                particles.release();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            try {
                butterflies.release();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            try {
                for (TextureManager.Texture t : animals) {
                    t.release();
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            try {
                sparkles.release();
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
                stairs.release();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        class Stairs {
            final Mesh grass = new Mesh("stairs.db", "grass", 80, null, null, -1);

            final TextureManager.Texture grassTexture = getStairTextures().new Texture(ImageRes.grass);

            void drawAt(float x, float y) {
                // The stairs are lifted 0.01 above the road plane so they do not share its depth.
                grass.draw(x, y, 0.01f, 0.f, 0.f, 0.f, 1.f, 1f, 1.f, grassTexture, 0);
            }

            void release() {
                grass.release();
                grassTexture.release();
            }
        }
    }

    class KakIndiaRenderer extends Behavior {
        final float[] white = {1, 1, 1, 1};

        final int houseCount = 5;
        final int spacing = 20;

        /**
         * Indices 0 and 1 load the same model.
         */
        final Mesh[] houses = {
                new Mesh("kak_india.db", "house_1", 40, white, null, -1),
                new Mesh("kak_india.db", "house_1", 40, white, null, -1),
                new Mesh("kak_india.db", "house_2", 40, white, null, -1),
                new Mesh("kak_india.db", "house_3", 40, white, null, -1),
                new Mesh("kak_india.db", "house_4", 40, white, null, -1),
        };

        final TextureManager.Texture sideTexture = getFenceTextures().new Texture(ImageRes.houses);
        final Mesh grass = new Mesh("kak_india.db", "grass_0", 25, white, null, -1);
        final Mesh border = new Mesh("kak_india.db", "bordur_0", 25, white, null, -1);
        final Mesh road = new Mesh("kak_india.db", "road_0", 25, white, null, -1);

        final TextureManager.Texture grassTexture = getGrassTextures()
                .new Texture(ImageRes.grass, GL_LINEAR_MIPMAP_LINEAR, GL_LINEAR);
        final TextureManager.Texture roadTexture = getRoadTextures()
                .new Texture(ImageRes.cityRoad, GL_LINEAR_MIPMAP_LINEAR, GL_LINEAR);
        final TextureManager.Texture borderTexture = getBorderTextures()
                .new Texture(ImageRes.border, GL_LINEAR_MIPMAP_LINEAR, GL_LINEAR);

        final Mesh castle = new Mesh("kak_india.db", "castle", 40, white, null, -1);
        final TextureManager.Texture castleTexture = getCastleTextures()
                .new Texture(ImageRes.castle);

        private final int gridStep = 30;

        final Fire fire;

        final DragonSprite sunRig;

        final Horizon horizon;

        public KakIndiaRenderer() {
            fire = new Fire();
            sunRig = new DragonSprite();
            horizon = new Horizon();
            frameCount = 0;
            getEffectSprites(CaveRenderer.this).use();
        }

        private void drawColumn(DragonLevel theLevel, int c) {
            setLightColors(c, theLevel);

            // Grass, road and border are laid only on every fifth column.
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

            if (theLevel.terrain.spikes.get(c) != null)
                ((DragonLevel.Terrain.Spike) theLevel.terrain.spikes.get(c)).adjust();

            // Houses line both sides every 20 columns until the castle column.
            if (c < theLevel.terrain.length + spacing) {
                if (c % spacing == 0) {
                    // Java float % keeps the dividend's sign, so abs is needed for columns behind
                    // zero. For example, c = 20 gives 27 % 5 = 2 on the right and 22 % 5 = 2 on
                    // the left.
                    houses[abs((int) (c * 1.35f % houses.length))]
                            .draw(6.5f, c, 0, 0, 0, -90, 1, 1, 1,
                                    sideTexture, 0);
                    houses[abs((int) (c * 1.1f % houses.length))]
                            .draw(-6.5f, c, 0, 0, 0, 90, 1, 1, 1,
                                    sideTexture, 0);
                }
            }

            // The castle appears only when this exact column is inside a drawn range, and it sits
            // a further spacing ahead at length + 2 * spacing.
            if (c == theLevel.terrain.length + spacing)
                castle.draw(
                        0, c + spacing, 0.1f, 0, 0, 180, 1, 1, 1,
                        castleTexture, 0);
        }

        /**
         * The camera stays 5 units behind and 2 above a target at height 2 on the dragon's forward
         * position.
         */
        private void updateCamera(DragonLevel theLevel) {
            cameraTarget[0] = 0;
            cameraTarget[1] = theLevel.dragon.x;
            cameraTarget[2] = 2;
            cameraPosition[0] = cameraTarget[0];
            cameraPosition[1] = cameraTarget[1] - 5f;
            cameraPosition[2] = cameraTarget[2] + 2f;
            updateView();
        }

        /**
         * The two spot lights are overwritten for every column drawn, so they follow the spikes of
         * whichever column is drawn next. With no spike, the fourth component is 0.
         */
        private void setLightColors(int i, DragonLevel theLevel) {
            DragonLevel.Terrain.Spike sp1 = (DragonLevel.Terrain.Spike) theLevel.terrain.nearest.get(i);
            DragonLevel.Terrain.Spike sp2 = (DragonLevel.Terrain.Spike) theLevel.terrain.secondNearest.get(i);
            if (sp1 != null) {
                Scene.spotLight0Position[3] = sp1.height * 4;
                Scene.spotLight0Position[0] = sp1.x;
                Scene.spotLight0Position[1] = sp1.y;
                Scene.spotLight0Position[2] = sp1.z;
            } else {
                Scene.spotLight0Position[3] = 0;
            }
            if (sp2 != null) {
                Scene.spotLight1Position[3] = sp2.height * 4;
                Scene.spotLight1Position[0] = sp2.x;
                Scene.spotLight1Position[1] = sp2.y;
                Scene.spotLight1Position[2] = sp2.z;
            } else {
                Scene.spotLight1Position[3] = 0;
            }
        }

        @Override
        public void render(LevelBase base) {
            float drawDistance = 30 * (1 + getFpsMonitor(CaveRenderer.this).quality * 5);
            DragonLevel theLevel = (DragonLevel) base;

            // The level's forward axis is dragon.x, which maps to world y, while dragon.y is the
            // lateral world x.
            Scene.ambientLightPosition[0] = theLevel.dragon.y;
            Scene.ambientLightPosition[1] = theLevel.dragon.x - 3;
            Scene.ambientLightPosition[2] = 10;

            updateCamera(theLevel);
            if (isReady()) {
                getRunningGirl(CaveRenderer.this).draw(theLevel.dragon.y, theLevel.dragon.x, 0, theLevel.dragon.angle, 1.5f, theLevel.dragon.frames);
            }
            white[3] = 1;

            glDisable(GL_CULL_FACE);

            for (int i = (int) (theLevel.dragon.x - 10); i < theLevel.dragon.x + drawDistance; i++) {
                drawColumn(theLevel, i);
            }

            // columns beyond the draw distance fade out up to twice that distance
            for (int i = (int) (theLevel.dragon.x + 2 * drawDistance); i >= theLevel.dragon.x + drawDistance; --i) {
                white[3] = Math.min(1f, 1f - (i * 1f - (theLevel.dragon.x + drawDistance)) / (2 * drawDistance - drawDistance));
                drawColumn(theLevel, i);
            }

            // horizon.draw turns culling back on when it finishes, so the sun rig and flames below
            // are drawn with culling enabled.
            horizon.draw(0, theLevel.dragon.x, 2 * drawDistance);

            // The shooter's rotation is converted from radians to degrees and negated.
            sunRig.drawRotated(theLevel.shooter.x, theLevel.shooter.y, theLevel.shooter.z, -(float) Math.toDegrees(theLevel.shooter.rotation));

            // Iteration holds the set's own lock, and this guards the TreeSet only if every writer
            // synchronizes on the same object.
            synchronized (theLevel.sparks) {
                for (DragonLevel.Spark s : (TreeSet<DragonLevel.Spark>) theLevel.sparks) {
                    fire.drawFlame(s);
                }
            }

            glEnable(GL_CULL_FACE);
        }

        @Override
        public boolean isReady() {
            return getRunningGirl(CaveRenderer.this).model.loaded && getRunningGirl(CaveRenderer.this).texture.loaded;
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
                sideTexture.release();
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
                sunRig.release();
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

        class Fire {
            final float[] fireColor = {3, 3, 3, 1};

            final Mesh fireModel = new Mesh("decor_zamka.db", "fire", 1, fireColor, null, -1);

            final TextureManager.Texture[] fireTextures;

            public Fire() {
                int[] fireDrawables = {ImageRes.fire0, ImageRes.fire1};
                fireTextures = new TextureManager.Texture[fireDrawables.length];
                int ix = 0;
                for (int id : fireDrawables) {
                    fireTextures[ix++] = getFireTextures().new Texture(id);
                }
            }

            void drawFlame(DragonLevel.Spark spark) {
                // Spark age is expected in 0..1. Age 0 draws at alpha 1, scale 1 and z - 1, and
                // age 0.5 draws at alpha 0.5, scale 1.5 and z + 0. A negative kind would give a
                // negative texture index.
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

    class Horizon {
        final float[] colors = {3, 3, 3, 1};

        final Mesh sky = new Mesh("horizont.db", "nebo", 0.2f, colors, null, -1);

        final Mesh hills = new Mesh("horizont.db", "gori", 0.2f, colors, null, -1);

        final TextureManager.Texture horizonTexture = getHorizonTextures()
                .new Texture(ImageRes.horizon);

        /**
         * The third argument becomes the scale, and the hills' z is always 0 here, so through this
         * path the hills are turned by a fixed -30.
         */
        void draw(float x, float y, float z) {
            drawScaled(x, y, 0, z);
        }

        void drawScaled(float x, float y, float z, float s) {
            // Culling is always re-enabled on return, whatever state the caller had.
            glDisable(GL_CULL_FACE);

            // The millisecond clock wraps every 10000 seconds before the float conversion, which
            // keeps the value small enough to hold sub-second steps. The sky's turn jumps back at
            // each wrap.
            float time = (System.currentTimeMillis() % 10000000L) / 1000f;
            sky.draw(x, y, 0, 0, 0, time, s, s, 0.8f * s,
                    horizonTexture, 0);

            hills.draw(x, y, 0, 0, 0, z - 30, s, s, 0.8f * s,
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

}
